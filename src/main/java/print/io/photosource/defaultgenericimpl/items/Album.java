/*
 * A Folder whose id is the album id; getAlbumId is just another name for getId. The shorter
 * constructors leave the thumbnail null and the count 0.
 */
package print.io.photosource.defaultgenericimpl.items;

/**
 * A source's album, a Folder known by the source's album id.
 */
public class Album extends Folder {

	public Album() {
	}

	public Album(String albumId) {
		setId(albumId);
	}

	public Album(String albumId, String title) {
		setId(albumId);
		setTitle(title);
	}

	public Album(String albumId, String title, String thumbnailUrl, int photosCount) {
		super(albumId, title, thumbnailUrl, photosCount);
	}

	public String getAlbumId() {
		return getId();
	}
}
