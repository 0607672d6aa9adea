/*
 * Holds an album that starts with no thumbnail, along with the cover photo id that other code can
 * use to look one up.
 */
package unnamed;

import print.io.photosource.defaultgenericimpl.items.Album;

/**
 * A Facebook album; its thumbnail is the picture of its cover photo, fetched separately.
 */
public class FacebookAlbum extends Album {

	private String coverPhotoId;

	public FacebookAlbum(String albumId, String coverPhotoId, String title, int photosCount) {
		super(albumId, title, null, photosCount);
		this.coverPhotoId = coverPhotoId;
	}

	public String getCoverPhotoId() {
		return coverPhotoId;
	}
}
