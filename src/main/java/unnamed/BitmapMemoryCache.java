/*
 * Process-wide memory cache of drawables, keyed by the string from a SizedImageKey and bounded to
 * an eighth of the VM's maximum heap counted in bytes. An anonymous LruCache subclass sizes each
 * entry as its bitmap's byte count plus 10. It clears the drawable's held flag whenever an entry
 * leaves the cache, and put sets that flag before inserting. The three static accessors lock on
 * the cache object and do nothing for a null key.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

public class BitmapMemoryCache {
    /**
     * Capacity uses the same unit as sizeOf, so it is in bytes: a 256 MB maximum heap gives room
     * for about 32 MB of bitmaps.
     */
    private static LruCache<String, RecyclableBitmapDrawable> cache = new LruCache((int) (Runtime.getRuntime().maxMemory() / 8)) {

        @SuppressLint("NewApi")
        private int bitmapSize(RecyclableBitmapDrawable loadedImage) {
            if (loadedImage != null) {
                Bitmap bitmap = loadedImage.getBitmap();
                if (bitmap != null) {
                    // getByteCount exists only from API 12 on; older releases compute the same
                    // figure as row stride times height, so 100 rows of 400 bytes give 40000.
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount() : bitmap
                            .getRowBytes() * bitmap.getHeight();
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

        protected int entrySize(String key, RecyclableBitmapDrawable value) {
            // The added 10 keeps every entry's size above zero, so a drawable with no bitmap still
            // counts against capacity.
            return bitmapSize(value) + 10;
        }

        // LruCache calls this on eviction, on explicit removal and when put replaces a value, so
        // the old drawable's held flag is cleared in each case.
        protected void onEntryRemoved(boolean evicted, String key, RecyclableBitmapDrawable oldValue, RecyclableBitmapDrawable newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);

            // reset holding flag
            oldValue.setHeld(false);
        }

        // The raw LruCache type passes Object arguments, so these overrides cast them and forward
        // to the typed helpers above.
        @Override
        protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
            onEntryRemoved(evicted, (String) key, (RecyclableBitmapDrawable) oldValue, (RecyclableBitmapDrawable) newValue);
        }

        @Override
        protected int sizeOf(Object key, Object value) {
            return entrySize((String) key, (RecyclableBitmapDrawable) value);
        }
    };

    public static RecyclableBitmapDrawable get(SizedImageKey key) {
        RecyclableBitmapDrawable result = null;

        if (key != null) {
            synchronized (cache) {
                result = cache.get(key.getKey());

                // A hit whose bitmap is already recycled counts as a miss, and the remove below
                // then drops the stale entry so it no longer uses capacity.
                if (result != null && result.getBitmap() != null && result.getBitmap().isRecycled()) {
                    result = null;
                }

                if (result == null) {
                    cache.remove(key.getKey());
                }
            }
        }

        return result;
    }

    public static void put(SizedImageKey key, RecyclableBitmapDrawable info) {
        if (key != null) {
            // set holding flag
            info.setHeld(true);

            synchronized (cache) {
                RecyclableBitmapDrawable existingInfo = cache.get(key.getKey());
                // A live entry under the same key is only logged; the put still replaces it, and
                // the removal callback clears the old drawable's held flag.
                if (existingInfo != null && existingInfo.getBitmap() != null && !existingInfo.getBitmap().isRecycled()) {
                    AppLog.debug("BitmapRAMCache", (Object) "Bitmap loaded multiple times.");
                }

                cache.put(key.getKey(), info);
            }
        }
    }

    public static void remove(SizedImageKey key) {
        if (key != null) {
            synchronized (cache) {
                cache.remove(key.getKey());
            }
        }
    }
}
