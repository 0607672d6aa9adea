/*
 * Callers check hasEntry before calling read; write stores a body for later hits.
 */
package unnamed;

/**
 * The cache slot of one request: a hit is answered without going to the server, and a successful
 * response body is written back to it.
 */
public interface ResponseCache {
	boolean hasEntry();

	String read();

	void write(String body);
}
