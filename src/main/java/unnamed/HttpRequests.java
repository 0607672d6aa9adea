/*
 * Performs blocking HTTP GET and POST calls through HttpURLConnection and returns each outcome as
 * an HttpResult of connection, timeout, success, status code and body. It also runs a GET on a new
 * thread through one shared AndroidHttpClient and reports to a ResultCallback. appendParams builds
 * the query string that getAsync sends. getClient creates the shared client lazily with the
 * 20-second TIMEOUT for both connecting and reading. The synchronous methods open and disconnect a
 * fresh connection per call and keep no state between calls.
 */
package unnamed;

import android.net.http.AndroidHttpClient;
import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求
 *
 */
public class HttpRequests {
    /**
     * Milliseconds, so 20 seconds; used by the default httpGet and httpPost and by the shared
     * client's connection and socket timeouts.
     */
    private static final int TIMEOUT = 20000;//超时时间

    /**
     * Created once by getClient and shared by every getAsync thread; nothing here closes it.
     */
    private static AndroidHttpClient client = null;

    /**
     * Called on the worker thread that ran the request, not on the thread that called getAsync.
     */
    public interface ResultCallback {
        public void onResult(final boolean succesful, final String body);
    }

    /**
     * Immutable outcome of a synchronous call: connected is false when the request failed before a
     * response was marked, timedOut is set only by a SocketTimeoutException, and statusCode stays
     * 0 when no status line was read.
     */
    public static class HttpResult {

        public final boolean connected;
        public final boolean successful;
        public final String body;
        public final boolean timedOut;
        public final int statusCode;

        public HttpResult(boolean connected, boolean timedOut, boolean successful, int statusCode, String body) {
            this.connected = connected;
            this.timedOut = timedOut;
            this.successful = successful;
            this.statusCode = statusCode;
            this.body = body;
        }

    }

    /**
     * Double-checked creation: the first test skips the lock once the client exists, and the
     * second test inside the lock stops two threads that both saw null from each building a
     * client.
     */
    public static AndroidHttpClient getClient() {
        if (client == null) {
            synchronized (HttpRequests.class) {
                if (client == null) {
                    client = AndroidHttpClient.newInstance("Android");
                    // Connection and socket-read timeouts both use TIMEOUT; getAsync has no
                    // per-call timeout of its own.
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
                    HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
                }
            }
        }
        return client;
    }

    /**
     * make a HTTP Get call
     *
     * @param url
     * @return HttpResult
     */
    public static HttpResult httpGet(String url) {
        return httpGetWithTimeout(url, TIMEOUT);
    }

    /**
     * make a HTTP Get call
     *
     * @param url
     * @param timeout
     * @return HttpResult
     */
    public static HttpResult httpGetWithTimeout(String url, int timeout) {
        HttpURLConnection urlConnection = null;
        int statusCode = 0;

        boolean connected = true;
        boolean timedOut = false;
        boolean successful = false;
        String body = null;
        InputStream in = null;
        // once the status code is known, later failures no longer mark the request as unconnected
        boolean responded = false;
        try {
            java.net.URL urlPost = new java.net.URL(url);
            urlConnection = (HttpURLConnection) urlPost.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            // getResponseCode sends the request and reads the status line; an exception thrown
            // here leaves responded false, so the result reports connected as false.
            statusCode = urlConnection.getResponseCode();
            responded = true;
            // A non-200 status leaves successful false; for codes of 400 and above getInputStream
            // throws, and because responded is already true the result keeps connected true with
            // the error code and a null body.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                successful = true;
            }
            in = urlConnection.getInputStream();

            body = StreamUtil.readString(in);

            // A 200 response whose body reads as empty is reported as unsuccessful.
            if (StringUtils.isEmpty(body)) {
                successful = false;
            }

            if (in != null) {
                // Reached only when reading finished; if an exception occurs earlier the stream is
                // not closed here and only the disconnect in finally runs.
                timedOut = false;
                in.close();
            }
        } catch (MalformedURLException e) {
            if (!responded) {
                connected = false;
            }
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            timedOut = true;
        } catch (IOException ex) {
            if (!responded) {
                connected = false;
            }
            ex.printStackTrace();
        } finally {
            // Runs after success and after every exception, so this method does not leave the
            // connection open.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return new HttpResult(connected, timedOut, successful, statusCode, body);
    }

    /**
     * make a HTTP Post call
     *
     * @param url
     * @param entity
     * @return HttpResult
     */
    public static HttpResult httpPost(String url, HttpEntity entity) {
        return httpPostWithTimeout(url, entity, TIMEOUT);
    }

    /**
     * make a HTTP Post call
     *
     * @param url
     * @param entity
     * @param timeout
     * @return HttpResult
     */
    public static HttpResult httpPostWithTimeout(String url, HttpEntity entity, int timeout) {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream bos = null;
        InputStream in = null;
        int statusCode = 0;
        boolean connected = true;
        boolean successful = false;
        boolean timedOut = false;
        String body = null;
        // once the response stream is open, later failures no longer mark the request as unconnected
        boolean responded = false;
        try {
            java.net.URL urlPost = new java.net.URL(url);
            urlConnection = (HttpURLConnection) urlPost.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            urlConnection.setDoOutput(true);
            // The header always declares JSON, whatever content type the entity itself carries.
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Connecting first means a connect failure or timeout happens before any body bytes
            // are written.
            urlConnection.connect();
            bos = new BufferedOutputStream(urlConnection.getOutputStream());
            // The whole entity is read into a String as UTF-8 and written back as UTF-8 bytes.
            bos.write(StreamUtil.readString(entity.getContent(), "UTF-8").getBytes("UTF-8"));
            bos.flush();
            bos.close();
            // The status is read only after the body stream is closed, so the complete request has
            // been sent.
            statusCode = urlConnection.getResponseCode();

            in = urlConnection.getInputStream();
            // Set only after getInputStream succeeds, so an error status of 400 or above, where
            // getInputStream throws, is reported with connected false while statusCode still holds
            // the code.
            responded = true;

            if (statusCode == HttpURLConnection.HTTP_OK) {
                successful = true;
            }

            body = StreamUtil.readString(in);

            if (StringUtils.isEmpty(body)) {
                successful = false;
            }

            if (in != null) {
                in.close();
                timedOut = false;
            }
        } catch (MalformedURLException e) {
            if (!responded) {
                connected = false;
            }
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            timedOut = true;
        } catch (IOException ex) {
            if (!responded) {
                connected = false;
            }
            ex.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return new HttpResult(connected, timedOut, successful, statusCode, body);
    }

    /**
     * Appends each Bundle entry as key=value with the value URL-encoded. For example, "/p" with
     * a=1 gives "/p?a=1", "/p?x=2" gives "/p?x=2&a=1", and "/p?" gives "/p?a=1". Pairs follow the
     * iteration order of the Bundle's key set.
     */
    public static String appendParams(String url, Bundle params) {
        StringBuilder edittedUrl;
        if (params == null || params.isEmpty()) {
            return url;
        } else {
            edittedUrl = new StringBuilder();
            boolean firstParam;

            int questionMark = url.indexOf("?");
            if (questionMark == -1) {
                edittedUrl.append("?");
                firstParam = true;
            } else {
                // No characters after the '?' means the url ends with it, so the first pair needs
                // no leading '&'.
                firstParam = (url.length() - questionMark - 1 == 0);
            }

            for (String key: params.keySet()) {
                String value = null;
                try {
                    value = params.getString(key);
                    if (value != null) {
                        // URLEncoder turns spaces into '+'; keys are appended without encoding.
                        value = key + "=" + URLEncoder.encode(value, "UTF-8");
                    } else {
                        value = null;
                    }
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 support is required on the platform, so the checked exception is only
                    // wrapped into an unchecked one.
                    throw new RuntimeException("Error encoding parameter", e);
                }

                if (!firstParam) {
                    edittedUrl.append("&").append(value);
                } else {
                    edittedUrl.append(value);
                    firstParam = false;
                }
            }

            return url + edittedUrl.toString();
        }
    }

    /**
     * Returns at once; the request, the body read and the callback run on a new thread started for
     * each call.
     */
    public static void getAsync(final String url, final Bundle params, final ResultCallback callback) {
        new Thread() {
            private boolean successful = false;
            private String body = null;

            @Override
            public void run() {
                // The parameters are added to the url before the request is built, and every such
                // thread uses the one client from getClient.
                HttpGet httpGet = new HttpGet(appendParams(url, params));
                AndroidHttpClient httpClient = getClient();
                HttpResponse httpResponse;
                try {
                    httpResponse = httpClient.execute(httpGet);
                    HttpEntity responseEntity = httpResponse.getEntity();
                    // successful here only means execute returned a response; the HTTP status code
                    // is not checked.
                    successful = true;
                    body = EntityUtils.toString(responseEntity);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A null callback is allowed; the request still runs and its result is discarded.
                if (callback != null) {
                    callback.onResult(successful, body);
                }
            }
        }.start();

    }
}
