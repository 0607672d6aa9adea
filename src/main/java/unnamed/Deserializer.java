/*
 * Converts a response body into a request's result; a parse failure is thrown as an exception.
 */
package unnamed;

/**
 * Turns the body of a server response into the result type of a request.
 */
public interface Deserializer<R> {
	R deserialize(String body) throws Exception;
}
