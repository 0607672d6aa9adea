/*
 * Mutable description of one photo: size and selection index can change after construction, while
 * the URLs are fixed. The static findByImageUrl looks a photo up by exact URL in any list of
 * PhotoData or a subclass.
 */
package print.io.piopublic;

import java.util.List;

/**
 * A photo picked from a photo source: its image URL, thumbnail URL, size and its position in the
 * current selection (-1 when not selected).
 */
public class PhotoData {

	protected String imageUrl;
	protected String thumbnailUrl;
	protected int width;
	protected int height;
	protected int indexOfPhoto = -1;

	/**
	 * For subclasses that fill the protected fields themselves; the URLs stay null and the size
	 * zero until they do.
	 */
	protected PhotoData() {
	}

	public PhotoData(String imageUrl, String thumbnailUrl, int width, int height) {
		this.imageUrl = imageUrl;
		this.thumbnailUrl = thumbnailUrl;
		this.width = width;
		this.height = height;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getIndexOfPhoto() {
		return indexOfPhoto;
	}

	public void setIndexOfPhoto(int indexOfPhoto) {
		this.indexOfPhoto = indexOfPhoto;
	}

	/**
	 * First photo of the list with the given image URL, or null.
	 */
	public static <T extends PhotoData> T findByImageUrl(List<T> photos, String imageUrl) {
		if (photos == null || imageUrl == null) {
			return null;
		}
		// Linear scan in list order; null elements are skipped and matching is case-sensitive
		// String equality.
		for (T photo : photos) {
			if (photo != null && imageUrl.equals(photo.getImageUrl())) {
				return photo;
			}
		}
		return null;
	}
}
