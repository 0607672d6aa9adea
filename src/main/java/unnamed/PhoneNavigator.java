/*
 * Builds the phone source's browsing pages from one media store query, which runs again on every
 * load. queryImages turns the cursor into Image rows, newest taken first. At the root, loadFolders
 * groups them by bucket id into albums. Inside a folder, onLoadMedia keeps that folder's rows and
 * cuts out the requested page. Nothing is cached between loads, so each page reads the whole image
 * table again.
 */
package unnamed;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Album;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Item;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.phone.PhonePhotoSource;

/**
 * Lists the device's images from the platform's media store: the root shows one folder per
 * bucket (newest image as its cover), a folder shows its images newest first, a page at a time.
 */
public class PhoneNavigator extends DefaultPhotoSourceNavigator<PhonePhotoSource> {

	private static final String[] PROJECTION = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };

	public PhoneNavigator(PhonePhotoSource photoSource, PhotoSourceNavigatorHolder holder) {
		super(photoSource, holder);
	}

	/**
	 * One image row of the media store.
	 */
	private static class Image {
		String bucketId;
		String bucketName;
		Photo photo;
	}

	/**
	 * Reads every image once; folders are formed here, so the query needs no selection.
	 */
	private List<Image> queryImages() {
		List<Image> images = new ArrayList<Image>();
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null,
					MediaStore.Images.Media.DATE_TAKEN + " DESC");
			// A null cursor or no rows gives an empty list, so the root shows no folders and a
			// folder shows no photos.
			if (cursor == null || !cursor.moveToFirst()) {
				return images;
			}
			// Column indexes are looked up once, and -1 means the column is absent; each read
			// below then falls back to null, an empty string or 0.
			int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
			int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			int widthColumn = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
			int heightColumn = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
			do {
				String path = dataColumn == -1 ? null : cursor.getString(dataColumn);
				if (StringUtils.isBlank(path)) {
					// In a do-while, continue jumps to the moveToNext condition, so a row without
					// a file path is skipped and the cursor still advances.
					continue;
				}
				Image image = new Image();
				image.bucketId = bucketIdColumn == -1 ? "" : String.valueOf(cursor.getString(bucketIdColumn));
				image.bucketName = bucketNameColumn == -1 ? null : cursor.getString(bucketNameColumn);
				String url = "file://" + path;
				image.photo = new Photo(url, url, widthColumn == -1 ? 0 : cursor.getInt(widthColumn), heightColumn == -1 ? 0 : cursor.getInt(heightColumn));
				images.add(image);
			} while (cursor.moveToNext());
		} catch (RuntimeException e) {
			// A failing query is logged, and any rows read before the failure are still returned.
			AppLog.error("PictureApp", "Media store query failed: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return images;
	}

	private List<Item> loadFolders(List<Image> images) {
		Map<String, Album> folders = new LinkedHashMap<String, Album>();
		for (Image image : images) {
			Album folder = folders.get(image.bucketId);
			if (folder == null) {
				// Rows arrive newest first, so the first image met for a bucket is its newest and
				// becomes the cover; the LinkedHashMap keeps folders in the order of their newest
				// image.
				folder = new Album(image.bucketId, image.bucketName, image.photo.getThumbnailUrl(), 0);
				folders.put(image.bucketId, folder);
			}
			// The count starts at 0 and goes up once per image, the first one included.
			folder.setPhotosCount(folder.getPhotosCount() + 1);
		}
		return new ArrayList<Item>(folders.values());
	}

	@Override
	protected LoadMediaResult onLoadMedia(Folder folder, int page, int itemsPerPage) {
		List<Image> images = queryImages();
		if (folder == null) {
			return new DefaultLoadMediaResult(loadFolders(images));
		}

		List<Photo> photos = new ArrayList<Photo>();
		int index = 0;
		// Pages are zero-based: page 2 with 30 per page keeps this folder's matches 60 to 89.
		int first = page * itemsPerPage;
		boolean hasMore = false;
		for (Image image : images) {
			if (!image.bucketId.equals(folder.getId())) {
				continue;
			}
			// Only a match found after the page is full sets hasMore; with exactly 90 matches and
			// page 2 of 30, the loop runs out first and hasMore stays false.
			if (index >= first + itemsPerPage) {
				hasMore = true;
				break;
			}
			if (index >= first) {
				photos.add(image.photo);
			}
			index++;
		}
		// No error message is given, whether or not any photos were found.
		return new DefaultLoadMediaResult(photos, null, hasMore);
	}
}
