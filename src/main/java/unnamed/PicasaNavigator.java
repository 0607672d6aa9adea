/*
 * Loads one screen of Picasa items per call. onLoadMedia builds a feed URL: the album list at the
 * root, or one page of photos inside an album. getEntries fetches the JSON feed and unwraps its
 * entries, and the loop maps each entry to an Album or a Photo with the text and thumbnail
 * helpers. A failed request becomes an empty result with a try-again message instead of an
 * exception.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import print.io.R;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Album;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Item;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.picasa.PicasaPhotoSource;

/**
 * Lists the Google account's Picasa Web albums and their photos through the JSON feeds, with the
 * OAuth token PicasaPhotoSource saved at login. A rejected token is forgotten, so the next use
 * asks for the account again.
 */
public class PicasaNavigator extends DefaultPhotoSourceNavigator<PicasaPhotoSource> {

	private static final String FEED_URL = "https://picasaweb.google.com/data/feed/api/user/default";

	public PicasaNavigator(PicasaPhotoSource photoSource, PhotoSourceNavigatorHolder holder) {
		super(photoSource, holder);
	}

	/**
	 * Returns the feed's entries, or null when the request failed.
	 */
	private JSONArray getEntries(String url) {
		try {
			HttpGet get = new HttpGet(url);
			get.addHeader("Authorization", "Bearer " + PicasaPhotoSource.getAccessToken(activity));
			get.addHeader("GData-Version", "2");
			HttpResponse response = HttpRequests.getClient().execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			// The body is read before the status is checked, so the response entity is consumed on
			// every path that gets this far.
			String body = EntityUtils.toString(response.getEntity());
			if (statusCode == 401 || statusCode == 403) {
				PicasaPhotoSource.saveAccessToken(activity, null);
				return null;
			}
			if (statusCode != 200) {
				return null;
			}
			// A feed with no entry array gives an empty array, not null, so an empty account is
			// not taken as a failed request.
			JSONArray entries = new JSONObject(body).getJSONObject("feed").optJSONArray("entry");
			return entries != null ? entries : new JSONArray();
		} catch (Exception e) {
			AppLog.error("PictureApp", "Picasa feed failed: " + e);
			return null;
		}
	}

	private static String text(JSONObject json, String name) {
		JSONObject value = json.optJSONObject(name);
		// Feed values sit in objects with a $t field; a missing object or a missing $t gives null.
		return value != null ? value.optString("$t", null) : null;
	}

	private static String thumbnail(JSONObject json) {
		JSONObject group = json.optJSONObject("media$group");
		JSONArray thumbnails = group != null ? group.optJSONArray("media$thumbnail") : null;
		JSONObject first = thumbnails != null ? thumbnails.optJSONObject(0) : null;
		// Only the first listed thumbnail is used.
		return first != null ? first.optString("url", null) : null;
	}

	@Override
	protected LoadMediaResult onLoadMedia(Folder folder, int page, int itemsPerPage) {
		String url;
		if (folder == null) {
			// The album list is requested without paging, so the root comes in a single call.
			url = FEED_URL + "?alt=json&kind=album";
		} else {
			// start-index is 1-based: page 2 with 50 per page asks for entries 101 to 150.
			url = FEED_URL + "/albumid/" + folder.getId() + "?alt=json&kind=photo&imgmax=d&start-index=" + (page * itemsPerPage + 1)
					+ "&max-results=" + itemsPerPage;
		}

		JSONArray entries = getEntries(url);
		List<Item> items = new ArrayList<Item>();
		if (entries == null) {
			return new DefaultLoadMediaResult(items, activity.getString(R.string.please_try_again), false);
		}
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.optJSONObject(i);
			if (entry == null) {
				continue;
			}
			if (folder == null) {
				int count = 0;
				try {
					// Integer.parseInt(null) also throws NumberFormatException, so a missing count
					// leaves 0 and the album is skipped.
					count = Integer.parseInt(text(entry, "gphoto$numphotos"));
				} catch (NumberFormatException e) {
				}
				if (count > 0) {
					items.add(new Album(text(entry, "gphoto$id"), text(entry, "title"), thumbnail(entry), count));
				}
			} else {
				JSONObject content = entry.optJSONObject("content");
				String imageUrl = content != null ? content.optString("src", null) : null;
				if (imageUrl != null) {
					int width = 0;
					int height = 0;
					try {
						// If the width parses but the height fails, the width keeps its value and
						// the height stays 0.
						width = Integer.parseInt(text(entry, "gphoto$width"));
						height = Integer.parseInt(text(entry, "gphoto$height"));
					} catch (NumberFormatException e) {
					}
					items.add(new Photo(imageUrl, thumbnail(entry), width, height));
				}
			}
		}
		// Only album pages can have more, and only when the page came back full: 50 entries for 50
		// per page sets hasMore.
		return new DefaultLoadMediaResult(items, null, folder != null && entries.length() == itemsPerPage);
	}
}
