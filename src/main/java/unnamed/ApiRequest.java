/*
 * Immutable description of one HTTP call; it holds the method, URL and body and sends nothing
 * itself.
 */
package unnamed;

/**
 * One call to the API server: the HTTP method, the full URL and, for POST and PUT, the JSON body.
 * (The Method enum is also used by OAuthSigner.)
 */
public class ApiRequest {

	/**
	 * The HTTP methods requests are sent with.
	 */
	public enum Method {
		GET, POST, PUT
	}

	private final Method method;
	private final String url;
	/**
	 * Null for GET, as ApiRequestFactory builds them.
	 */
	private final String body;

	public ApiRequest(Method method, String url, String body) {
		this.method = method;
		this.url = url;
		this.body = body;
	}

	public Method getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		// Leaves the body out, so logging a request does not print its JSON.
		return method + " " + url;
	}
}
