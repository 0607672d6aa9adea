/*
 * Runs an API request either from a response cache or on a new worker thread, and turns the HTTP
 * result into a typed result through a deserializer. execute takes the instance lock, clears the
 * cancelled flag and tries the cache first. On a hit it calls onCacheHit and starts no thread;
 * otherwise it calls prepare and runs the task on a new thread. onResponse takes the HTTP result,
 * records its status flags, deserializes the body, writes the cache and calls onFinished unless
 * cancel came first. The task and deserializer must be set before execute, while the cache and
 * batch are optional.
 */
package unnamed;

import print.io.ActivitySideMenu;

/**
 * Generic handler for API requests, that uses a deserializer to deserialize the server response
 * into a specified result type
 */
public abstract class BaseRequest<R> {

    protected static final TaggedLogger log = new TaggedLogger(BaseRequest.class);

    protected RequestTask task;


    protected boolean connected;
    protected boolean serverError;
    protected boolean responseValid;
    protected int responseCode;

    protected R result;

    protected ApiRequestBatch.BatchCallbacks batch;
    protected Deserializer<R> deserializer;

    protected ResponseCache cache;
    protected boolean cancelled = false;

    protected String tag;
    protected ActivitySideMenu activity;


    /**
     * A cache entry counts as handled even when deserialization throws: result becomes null, yet
     * onCacheHit still runs and true is returned, so execute starts no network request.
     */
    private boolean loadFromCache() {
        if (cache != null && cache.hasEntry()) {

            try {
                result = deserializer.deserialize(cache.read());
            } catch (Exception e) {
                result = null;
            }
            log.info("API cache hit. " + describe());
            onCacheHit();
            return true;
        } else {
            return false;
        }

    }

    /**
     * The batch prefix only changes log lines and is added only when this request belongs to a
     * batch.
     */
    private String describe() {
        String description = toString();
        if (batch != null) {
            description = "[batch: " + batch.toString() + "] " + description;
        }
        return description;
    }

    public void setTask(RequestTask task) {
        this.task = task;
    }

    public void setDeserializer(Deserializer<R> deserializer) {
        this.deserializer = deserializer;
    }

    /**
     * serverError is taken from response.timedOut. Deserialization runs only for a connected,
     * valid, error-free response, and a null result marks the response invalid. Only a
     * successfully deserialized body is written to the cache.
     */
    public void onResponse(HttpRequests.HttpResult response) {
        this.connected = response.connected;
        this.serverError = response.timedOut;
        this.responseValid = response.successful;
        this.responseCode = response.statusCode;

        // A deserializer exception is reported and leaves result null, which then sets
        // responseValid to false. For example, a successful response whose body fails to parse is
        // logged as unsuccessful and is not cached.
        if(connected && responseValid && !serverError) {
            try {
                result = deserializer.deserialize(response.body);
            } catch (Exception e) {
                result = null;
                CrashReporter.reportException(activity, e);
            }
            responseValid = result != null;
        }

        if (connected && !serverError && responseValid) {
            log.info("Handler request finished successfully. " + describe());
            if (cache != null) {
                cache.write(response.body);
            }
        } else {
            // The reason is chosen in order: no connection first, then the timeout flag, then an
            // invalid or undeserializable response.
            String reason;
            if (!connected) {
                reason = "No Internet connection";
            } else if (serverError) {
                reason = "Server not responding";
            } else {
                reason = "Failed to deserialize response or server has not returned expected result";
            }
            log.info("Handler request finished unsuccessfully. Reason: " + reason + " " + describe());
        }

        // Shares the lock with cancel, so onFinished and onCancel never interleave. A cancel that
        // lands before this block only suppresses onFinished; deserialization and the cache write
        // have already happened.
        synchronized (this) {
            if (!cancelled) {
                onFinished();
            }
        }
    }

    protected abstract void prepare();

    protected abstract void onFinished();

    protected abstract void onCacheHit();

    protected abstract void onCancel();

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setActivity(ActivitySideMenu activity) {
        this.activity = activity;
    }

    public void setBatch(ApiRequestBatch.BatchCallbacks batch) {
        this.batch = batch;
    }

    public void setCache(ResponseCache cache) {
        this.cache = cache;
    }

    public void cancel() {
        synchronized (this) {
            cancelled = true;
            onCancel();
        }
    }

    public void execute() {
        synchronized (this) {
            // Resetting the flag on every execute lets a cancelled request run again. Because
            // execute holds the lock, a concurrent cancel waits until the cache check and the
            // thread start are done.
            cancelled = false;
            if (!loadFromCache()) {
                log.info("Executing handler. " + describe());
                prepare();
                new Thread(task).start();
            }
        }
    }

    @Override
    public String toString() {
        String prefix = "";
        if (tag != null) {
            prefix = "[" + tag + "] ";
        }

        // With tag "feed" the result looks like "[feed] @1b6d3586"; without a tag it is only "@"
        // followed by the hash code in hex.
        return prefix + '@' + Integer.toHexString(hashCode());
    }
}
