/*
 * Pairs a cached body with an absolute expiry time fixed when the entry is created.
 */
package unnamed;

/**
 * A response body kept by ProductCache until its time runs out.
 */
public class CacheEntry {
	private final String body;
	private final long expiresAt;

	public CacheEntry(String body, long ttlMs) {
		this.body = body;
		this.expiresAt = System.currentTimeMillis() + ttlMs;
	}

	public String getBody() {
		return body;
	}

	public boolean isValid() {
		// The comparison is strict, so a ttl of zero or less is already expired when checked.
		return System.currentTimeMillis() < expiresAt;
	}
}
