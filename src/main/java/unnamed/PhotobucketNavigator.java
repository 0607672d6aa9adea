/*
 * Lets the user browse a Photobucket account: the root lists albums and an album lists its photos
 * in pages. Each load starts a PhotobucketSession fetch with a listener and then blocks in
 * waitOnResult until the listener calls ready(). On failure, error code -1 or 401 clears the
 * stored credentials and reloads the navigator, 200 sets a server-error message on the result, and
 * any other code shows a toast.
 */
package unnamed;

import android.widget.Toast;

import java.util.List;

import print.io.R;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.AsyncLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Album;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.photobucket.PhotobucketPhotoSource;

public class PhotobucketNavigator extends DefaultPhotoSourceNavigator<PhotobucketPhotoSource> {

	public PhotobucketNavigator(PhotobucketPhotoSource photoSource, PhotoSourceNavigatorHolder callback) {
		super(photoSource, callback);

		// With a default album set, browsing starts inside that album instead of at the album
		// list.
		if (StringUtils.isNotBlank(photoSource.getDefaultAlbumId()))
			folderPath.add(new Album(photoSource.getDefaultAlbumId()));
	}

	private LoadMediaResult loadAlbums() {
		final AsyncLoadMediaResult loadResult = new AsyncLoadMediaResult();

		PhotobucketSession.fetchAlbums(activity, new PhotobucketSession.AlbumsLoadedListener() {
			@Override
			public void onAlbumsLoaded(boolean success, int errorCode, List<Album> albums) {
				if (success)
					loadResult.setItems(albums);
				else
					switch (errorCode) {
						case -1:
						case 401:
							// Stored credentials are cleared before the reload, so the navigator
							// starts again without them.
							PhotobucketSession.clearCredentials(activity);
							reloadNavigator();
							break;
						case 200:
							loadResult.setMessage(activity.getString(R.string.photobucket_server_error));
							break;
						default:
							// The toast must be shown on the UI thread, because the listener may
							// run on another thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, activity.getString(R.string.photobucket_error_loading_albums), Toast.LENGTH_SHORT).show();
								}
							});
							break;
					}
				// ready() is called on success and on every error branch, so waitOnResult returns
				// in all cases.
				loadResult.ready();
			}
		}, photoSource);

		return loadResult.waitOnResult();
	}

	private LoadMediaResult loadPhotos(String albumId, int offset, final int limit) {
		final AsyncLoadMediaResult loadResult = new AsyncLoadMediaResult();

		PhotobucketSession.fetchPhotos(activity, albumId, limit, offset, new PhotobucketSession.PhotosLoadedListener() {
			@Override
			public void onPhotosLoaded(boolean success, int errorCode, List<Photo> photos) {
				if (success) {
					loadResult.setItems(photos);
					// A full page implies more may follow: with a limit of 20, 20 photos set it to
					// true and 7 set it to false. A last page of exactly the limit still reports
					// more.
					loadResult.setHasMoreMedia(photos.size() == limit);
				}
				else
					switch (errorCode) {
						case -1:
						case 401:
							PhotobucketSession.clearCredentials(activity);
							reloadNavigator();
							break;
						case 200:
							loadResult.setMessage(activity.getString(R.string.photobucket_server_error));
							break;
						default:
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Photo load failures reuse the album-loading error text.
									Toast.makeText(activity, activity.getString(R.string.photobucket_error_loading_albums), Toast.LENGTH_SHORT).show();
								}
							});
							break;
					}
				loadResult.ready();
			}
		}, photoSource);

		return loadResult.waitOnResult();
	}

	@Override
	protected LoadMediaResult onLoadMedia(Folder folder, int page, int itemsPerPage) {
		// A null folder means the root, which lists albums.
		if (folder == null)
			return loadAlbums();

		// Every non-null folder is cast to Album, so only albums can be opened here.
		String albumId = ((Album) folder).getAlbumId();
		// Each page starts at offset itemsPerPage * page. For example,
		// with 20 per page, page 1 starts at 20 and page 2 at 40.
		return loadPhotos(albumId, itemsPerPage * page, itemsPerPage);
	}
}
