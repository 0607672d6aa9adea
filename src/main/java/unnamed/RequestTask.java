/*
 * Runs one HTTP exchange and routes its result. It holds the request, an optional callback, the
 * product id the request belongs to, and a volatile flag that lets another thread keep the result
 * from the callback.
 */
package unnamed;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Sends one ApiRequest on the thread it runs on (BaseRequest starts it on a new one) through
 * HttpRequests and hands the result to its callback, which parses it and reports on the main
 * thread. A task without a callback just sends its request.
 */
public class RequestTask implements Runnable {
	private static final TaggedLogger log = new TaggedLogger(RequestTask.class);

	private final ApiRequest request;
	private final BaseRequest<?> callback;
	private final int productId;
	/**
	 * Volatile because cancel is called from a thread other than the one in run, and run reads the
	 * flag after the network call.
	 */
	private volatile boolean cancelled;

	public RequestTask(ApiRequest request, BaseRequest<?> callback, int productId) {
		this.request = request;
		this.callback = callback;
		this.productId = productId;
	}

	public BaseRequest<?> getCallback() {
		return callback;
	}

	public int getProductId() {
		return productId;
	}

	@Override
	public void run() {
		cancelled = false;
		log.info("Sending " + request);
		HttpRequests.HttpResult result;
		if (request.getMethod() == ApiRequest.Method.GET) {
			result = HttpRequests.httpGet(request.getUrl());
		} else {
			// A POST always sends a JSON entity; a null body goes out as an empty string instead
			// of being passed as null.
			result = HttpRequests.httpPost(request.getUrl(),
					new StringEntity(request.getBody() == null ? "" : request.getBody(), ContentType.APPLICATION_JSON));
		}
		// The factory is told before the callback runs, whether or not the task was cancelled.
		ApiRequestFactory.finished(this);
		// The flag is checked only after the network call, so a cancel made while the request was
		// in flight still keeps the result from the callback.
		if (!cancelled && callback != null) {
			callback.onResponse(result);
		}
	}

	/**
	 * Stops the callback from reporting; the request itself may still reach the server.
	 */
	public void cancel() {
		cancelled = true;
		if (callback != null) {
			callback.cancel();
		}
	}
}
