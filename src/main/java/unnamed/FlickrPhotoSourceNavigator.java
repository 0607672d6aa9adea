/*
 * Browses a Flickr account as folders. The root lists photosets, with a "Photostream" entry first
 * on page 0. A photoset lists its own photos, and any other folder lists the account's photos.
 * Each loader calls a Flickr helper with a one-based page number, the page size and the source's
 * consumer key and secret, then parses the JSON reply in the callback. It sets items, sets
 * hasMoreMedia when a full page came back, calls ready() and blocks in waitOnResult. Photos are
 * kept only when their original format is a listed image type, and thumbnail URLs are assembled
 * from farm, server, id and secret fields.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.R;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.AsyncLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Album;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.flickr.Flickr;
import print.io.photosource.impl.flickr.FlickrPhotoSource;

public class FlickrPhotoSourceNavigator extends DefaultPhotoSourceNavigator<FlickrPhotoSource> {

    /**
     * Compared against the lower-cased "originalformat", so "JPG" matches. Photos with any other
     * format are dropped by parsePhoto.
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "bmp");

    public FlickrPhotoSourceNavigator(FlickrPhotoSource photoSource, PhotoSourceNavigatorHolder holder) {
        super(photoSource, holder);
    }

    private LoadMediaResult loadAlbums(final int pageIndex, final int pageSize) {
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();

        // The navigator's zero-based pageIndex becomes the one-based page number sent to Flickr.
        Flickr.loadPhotosets(pageIndex + 1, pageSize, activity, new HttpRequests.ResultCallback() {
            @Override
            public void onResult(boolean success, String response) {
                if (success) {
                    List<Folder> albums = new ArrayList<>();

                    int fetched = 0;

                    // The Photostream entry has a null id and is not a FlickrPhotoset, so
                    // onLoadMedia routes it to loadPhotos.
                    if (pageIndex == 0) {
                        albums.add(new Album(null, "Photostream"));
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // A reply whose "stat" is not "ok" leaves only the Photostream entry on
                        // page 0, or an empty list on later pages, with hasMoreMedia false.
                        if ("ok".equals(jsonObject.optString("stat"))) {
                            jsonObject = jsonObject.optJSONObject("photosets");

                            if (jsonObject != null) {
                                JSONArray array = jsonObject.optJSONArray("photoset");

                                if (array != null) {
                                    // fetched counts raw array entries, including ones that fail
                                    // to parse. With pageSize 20 and 2 malformed entries out of
                                    // 20, 18 photosets are shown and hasMoreMedia is still true.
                                    fetched = array.length();

                                    for (int i = 0; i < fetched; ++i) {
                                        JSONObject json = array.optJSONObject(i);
                                        if (json != null) {
                                            FlickrPhotoset album = parsePhotoset(json);

                                            if (album != null) {
                                                albums.add(album);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error keeps whatever was collected before it, and fetched may
                        // already have been set.
                        e.printStackTrace();
                    }

                    result.setItems(albums);
                    // A full page suggests more may follow. When the total is an exact multiple of
                    // pageSize, one more request returns an empty page.
                    result.setHasMoreMedia(fetched == pageSize);
                } else {
                    result.setMessage(activity.getString(R.string.please_try_again));
                }

                result.ready();
            }
        }, photoSource.getConsumerKey(), photoSource.getConsumerSecret());

        return result.waitOnResult();
    }

    /**
     * Same flow as loadAlbums, but the reply nests entries under "photoset" and then "photo", and
     * there is no Photostream entry.
     */
    private LoadMediaResult loadPhotoset(String photosetId, final int pageIndex, final int pageSize) {
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();

        Flickr.loadPhotosetPhotos(photosetId, pageIndex + 1, pageSize, activity, new HttpRequests.ResultCallback() {
            @Override
            public void onResult(boolean success, String response) {
                if (success) {
                    List<Photo> images = new ArrayList<>();

                    int fetched = 0;
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        if ("ok".equals(jsonObject.optString("stat"))) {
                            jsonObject = jsonObject.optJSONObject("photoset");

                            if (jsonObject != null) {
                                JSONArray array = jsonObject.optJSONArray("photo");

                                if (array != null) {
                                    fetched = array.length();

                                    for (int i = 0; i < fetched; ++i) {
                                        Photo image = parsePhoto(array.optJSONObject(i));
                                        if (image != null) {
                                            images.add(image);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    result.setItems(images);
                    result.setHasMoreMedia(fetched == pageSize);
                } else {
                    result.setMessage(activity.getString(R.string.please_try_again));
                }

                result.ready();
            }
        }, photoSource.getConsumerKey(), photoSource.getConsumerSecret());

        return result.waitOnResult();
    }

    /**
     * Returns null for a null input. It also returns null when a required field ("id", "photos",
     * or "title" with "_content") is missing, because the get* getters throw. The URL parts are
     * optional and default to empty strings.
     */
    private FlickrPhotoset parsePhotoset(JSONObject json) {
        FlickrPhotoset photoset = null;

        if (json != null) {
            try {
                photoset = new FlickrPhotoset();

                photoset.setId(json.getString("id"));

                String primary = json.optString("primary");
                String secret = json.optString("secret");
                String server = json.optString("server");
                String farm = json.optString("farm");

                photoset.setPhotosCount(json.getInt("photos"));

                JSONObject jsonObject = json.getJSONObject("title");
                if (jsonObject != null) {
                    photoset.setTitle(jsonObject.getString("_content"));
                }

                photoset.setThumbnailUrl(String.format("http://farm%s.staticflickr.com/%s/%s_%s_", farm, server, primary, secret) + "m.jpg");
            } catch (JSONException e) {
                photoset = null;
            }
        }

        return photoset;
    }

    /**
     * Lists the account's photos, with the reply nested under "photos" and then "photo".
     * hasMoreMedia follows the same full-page rule.
     */
    private LoadMediaResult loadPhotos(final int pageIndex, final int pageSize) {
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();

        Flickr.loadPhotos(pageIndex + 1, pageSize, activity, new HttpRequests.ResultCallback() {
            @Override
            public void onResult(boolean success, String response) {
                if (success) {
                    List<Photo> photos = new ArrayList<>();

                    int fetched = 0;
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        if ("ok".equals(jsonObject.optString("stat"))) {
                            jsonObject = jsonObject.optJSONObject("photos");

                            if (jsonObject != null) {
                                JSONArray array = jsonObject.optJSONArray("photo");

                                if (array != null) {
                                    fetched = array.length();

                                    for (int i = 0; i < fetched; ++i) {
                                        Photo photo = parsePhoto(array.optJSONObject(i));
                                        if (photo != null) {
                                            photos.add(photo);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    result.setItems(photos);
                    result.setHasMoreMedia(fetched == pageSize);
                } else {
                    result.setMessage(activity.getString(R.string.please_try_again));
                }

                result.ready();
            }
        }, photoSource.getConsumerKey(), photoSource.getConsumerSecret());

        return result.waitOnResult();
    }

    /**
     * Returns null for a null entry or a format outside IMAGE_EXTENSIONS. A missing "url_o",
     * "width_o" or "height_o" becomes an empty string or 0.
     */
    private Photo parsePhoto(JSONObject json) {
        Photo photo = null;

        if (json != null) {
            String extension = StringUtils.toLower(json.optString("originalformat"));

            if (IMAGE_EXTENSIONS.contains(extension)) {
                String farm = json.optString("farm");
                String server = json.optString("server");
                String id = json.optString("id");
                String secret = json.optString("secret");

                // Same URL pattern as photoset thumbnails, but built from the photo's own id.
                String thumbnailUrl = String.format("http://farm%s.staticflickr.com/%s/%s_%s_", farm, server, id, secret) + "m.jpg";

                photo = new Photo(json.optString("url_o"), thumbnailUrl, json.optInt("width_o"), json.optInt("height_o"));
            }
        }

        return photo;
    }

    @Override
    protected LoadMediaResult onLoadMedia(Folder album, int pageIndex, int pageSize) {
        if (album == null) {
            return loadAlbums(pageIndex, pageSize);
        }

        if (album instanceof FlickrPhotoset) {
            return loadPhotoset(((FlickrPhotoset) album).getId(), pageIndex, pageSize);
        }

        // Every other folder, including the Photostream entry, loads the account's photostream.
        return loadPhotos(pageIndex, pageSize);
    }
}
