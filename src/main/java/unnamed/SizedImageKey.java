/*
 * Builds an image cache key from the MD5 hex of an image URL, adding width and height when either
 * is non-zero. A null URL leaves the key null, and two null keys compare equal.
 */
package unnamed;

public class SizedImageKey {

    private String key;

    public SizedImageKey(String imageUrl, int width, int height) {
        if(imageUrl != null) {
            key = ViewUtils.md5Hex(imageUrl);
            // Width 200 and height 0 give "<hash>-200-0", while 0 and 0 leave just the hash.
            if(width != 0 || height != 0) {
                key += "-" + width + "-" + height;
            }
        }
    }

    public String getKey() {
        return key;
    }

    /**
     * Keys are equal when their key strings are equal; hashCode is derived from the same string.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj == null) {
            return false;
        }
        if(!(obj instanceof SizedImageKey)) {
            return false;
        }
        if(this.key != null) {
            return this.key.equals(((SizedImageKey) obj).key);
        }
        return ((SizedImageKey) obj).key == null;
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, which matches equals treating null keys as equal.
        return key != null ? key.hashCode() : 0;
    }

}
