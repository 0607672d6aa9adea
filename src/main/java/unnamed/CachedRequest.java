/*
 * Binds one cache key and lifetime to the shared ProductCache, and checks, reads and writes that
 * key's entry.
 */
package unnamed;

/**
 * The slot of one request (by its key) in the shared ProductCache; written entries live for the
 * given time.
 */
public class CachedRequest implements ResponseCache {
	private final ProductCache cache;
	private final String key;
	private final long ttlMs;

	public CachedRequest(ProductCache cache, String key, long ttlMs) {
		this.cache = cache;
		this.key = key;
		this.ttlMs = ttlMs;
	}

	@Override
	public boolean hasEntry() {
		CacheEntry entry = cache.getEntry(key);
		return entry != null && entry.isValid();
	}

	@Override
	public String read() {
		// read ignores expiry, so callers test hasEntry first to avoid returning an expired body.
		CacheEntry entry = cache.getEntry(key);
		return entry == null ? null : entry.getBody();
	}

	@Override
	public void write(String body) {
		// Each write replaces the entry, with its lifetime counted from the moment of writing.
		cache.putEntry(key, new CacheEntry(body, ttlMs));
	}
}
