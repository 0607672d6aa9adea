/*
 * Keeps API responses in memory, keyed by method name plus arguments. Factory methods such as
 * productVariants and allCountries return CachedRequest objects bound to this cache, each with a
 * ten-minute entry lifetime. Those requests read and write through getEntry and putEntry. Each
 * read may start a background sweep, at most every five minutes, that removes entries no longer
 * valid. All access to the map is synchronized on the map itself.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProductCache {
	private static final TaggedLogger instance = new TaggedLogger(new Class[] { ProductCache.class });

	private final long cleanupIntervalMs = 5 * 60 * 1000;
	private final long entryTtlMs = 10 * 60 * 1000;

	private HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

	private Runnable cleanupTask = new Runnable() {
		@Override
		public void run() {
			synchronized (entries) {
				instance.info("Clearing outdated cache entries.");
				Iterator<Map.Entry<String, CacheEntry>> iter = entries.entrySet().iterator();
				while (iter.hasNext()) {
					CacheEntry entry = iter.next().getValue();
					if (!entry.isValid())
						iter.remove();
				}
			}
		}
	};

	private long lastCleanupTime = System.currentTimeMillis();

	/**
	 * Joins the method and each argument with ":)(:" and writes null as "null". For example,
	 * ("getProductVariants", 42) becomes "getProductVariants:)(:42". With no arguments the key is
	 * just the method name.
	 */
	private String buildKey(String method, Object... args) {
		if (args == null || args.length == 0)
			return method;

		StringBuilder result = new StringBuilder(100);
		result.append(method);

		for (Object arg : args) {
			result.append(":)(:");
			result.append(arg == null ? "null" : arg.toString());
		}

		return result.toString();
	}

	/**
	 * The timestamp is moved forward before the thread starts, so reads that arrive while a sweep
	 * is running do not start another one.
	 */
	private void cleanupIfDue() {
		if (System.currentTimeMillis() > (lastCleanupTime + cleanupIntervalMs)) {
			lastCleanupTime = System.currentTimeMillis();
			ViewUtils.startThread(cleanupTask);
		}
	}

	protected CacheEntry getEntry(String key) {
		cleanupIfDue();

		CacheEntry result = null;
		synchronized (entries) {
			result = entries.get(key);
		}

		return result;
	}

	public CachedRequest productVariants(int productId) {
		return new CachedRequest(this, buildKey("getProductVariants", productId), entryTtlMs);
	}

	/**
	 * Resets the sweep timer as well, since an empty map has nothing left to expire.
	 */
	public void invalidate() {
		synchronized (entries) {
			instance.info("Cache invalidated.");
			entries.clear();
			lastCleanupTime = System.currentTimeMillis();
		}
	}

	protected void putEntry(String key, CacheEntry response) {
		synchronized (entries) {
			entries.put(key, response);
		}
	}

	public CachedRequest allProducts() {
		return new CachedRequest(this, buildKey("getAllProducts"), entryTtlMs);
	}

	public CachedRequest shipPriceEstimate(int address) {
		return new CachedRequest(this, buildKey("getShipPriceEstimate", address), entryTtlMs);
	}

	public CachedRequest productBuildInfo(String sku) {
		return new CachedRequest(this, buildKey("getProductBuildInfo", sku), entryTtlMs);
	}

	public CachedRequest allCountries() {
		return new CachedRequest(this, buildKey("getAllCountries"), entryTtlMs);
	}

	public CachedRequest allCurrencies() {
		return new CachedRequest(this, buildKey("getAllCurrencies"), entryTtlMs);
	}

	public CachedRequest userInfo() {
		return new CachedRequest(this, buildKey("getUserInfo"), entryTtlMs);
	}

}
