/*
 * Loads Facebook albums and their photos through Graph API requests, for a photo-source navigator.
 * onLoadMedia sends a null folder to loadAlbums and any other folder to loadPhotos with that
 * album's id. Each loader creates an AsyncLoadMediaResult, starts a fetch whose ResultCallback
 * fills a shared list, sets items or a message and calls ready(), then blocks in waitOnResult. The
 * album fetch reads one page of "me/albums", keeps albums that have photos, then runs one batched
 * request per cover photo to fill thumbnails before reporting. The photo fetch follows NEXT paging
 * links, reusing the same Graph callback for every page until no next page remains.
 */
package unnamed;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import print.io.R;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.AsyncLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.facebook.FacebookPhotoSource;

public class FacebookPhotoSourceNavigator extends DefaultPhotoSourceNavigator<FacebookPhotoSource> {

    /**
     * Graph callback for one cover-photo request that stores the response's "picture" value as the
     * album's thumbnail. Any failure, such as a null JSON body or a missing field, is printed and
     * leaves the album's thumbnail unchanged.
     */
    static class PictureCallback implements GraphRequest.Callback {

        private FacebookAlbum album;

        public PictureCallback(FacebookAlbum album) {
            this.album = album;
        }

        @Override
        public void onCompleted(GraphResponse response) {
            if (response != null) {
                try {
                    album.setThumbnailUrl(response.getJSONObject().getString("picture"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public FacebookPhotoSourceNavigator(FacebookPhotoSource photoSource, PhotoSourceNavigatorHolder holder) {
        super(photoSource, holder);
    }

    /**
     * Only the success-and-fetched outcome yields items. Every other outcome from fetchAlbums,
     * including a Graph error with its user message, ends in the generic retry message.
     */
    private LoadMediaResult loadAlbums() {
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();

        final List<FacebookAlbum> albums = new ArrayList<>();

        fetchAlbums(albums, new ResultCallback() {
            @Override
            public void onResult(boolean success, boolean fetched, int errorCode, String userMessage) {
                if (success && fetched) {
                    if (fetched) {
                        // Generic lists are not covariant, so the list is cast through List<?>.
                        // The same list that fetchAlbums filled is handed over as Folder items.
                        result.setItems((List<Folder>) (List<?>) albums);
                    } else {
                        if (errorCode == -1 || !StringUtils.isNotBlank(userMessage)) {
                            userMessage = null;
                        }
                        result.setMessage(userMessage);
                    }
                } else {
                    result.setMessage(activity.getString(R.string.please_try_again));
                }

                // ready() is reached on every branch, so the waitOnResult call below can return
                // whatever fetchAlbums reports.
                result.ready();
            }
        });

        return result.waitOnResult();
    }

    /**
     * The callback ignores its flags: the result always gets the photos gathered so far. That list
     * is empty when the very first response was null.
     */
    private LoadMediaResult loadPhotos(final String albumId) {
        final AsyncLoadMediaResult result = new AsyncLoadMediaResult();

        final List<Photo> photos = new ArrayList<>();

        fetchAllPhotos(albumId, photos, new ResultCallback() {
            @Override
            public void onResult(boolean success, boolean fetched, int errorCode, String userMessage) {
                result.setItems((List) photos);
                result.ready();
            }
        });

        return result.waitOnResult();
    }

    /**
     * Returns null only for a null entry. Missing fields become an empty string or 0 because of
     * the opt* getters.
     */
    private Photo parsePhoto(JSONObject json) {
        Photo photo = null;

        if (json != null) {
            photo = new Photo();

            photo.setThumbnailUrl(json.optString("picture"));
            photo.setImageUrl(json.optString("source"));
            photo.setWidth(json.optInt("width"));
            photo.setHeight(json.optInt("height"));
        }

        return photo;
    }

    /**
     * The first page runs synchronously. Each later page is started asynchronously, so the final
     * callback.onResult can arrive after this method has returned. The caller's waitOnResult
     * covers that gap. Every page appends to the same photos list.
     */
    private void fetchAllPhotos(final String albumId, final List<Photo> photos, final ResultCallback callback) {
        GraphRequest.Callback graphCallback = new GraphRequest.Callback() {
            // Inside the Runnable below, "this" would be the Runnable, so the Graph callback keeps
            // a reference to itself for the next page request.
            final GraphRequest.Callback self = this;

            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null) {
                    JSONObject json = response.getJSONObject();

                    if (json != null && json.has("data")) {
                        JSONArray data = json.optJSONArray("data");

                        for (int i = 0; i < data.length(); ++i) {
                            Photo photo = parsePhoto(data.optJSONObject(i));

                            if (photo != null) {
                                photos.add(photo);
                            }
                        }
                    }

                    // A null next request means the last page was handled, and only then is
                    // completion reported.
                    final GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);

                    if (nextRequest == null) {
                        callback.onResult(true, true, 0, null);
                    } else {
                        // executeAsync returns at once. Completion is signalled only by the last
                        // page's pass through this callback.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nextRequest.setCallback(self);
                                nextRequest.executeAsync();
                            }
                        });
                    }
                } else {
                    // A null response stops paging with success false, although loadPhotos does
                    // not look at that flag.
                    callback.onResult(false, true, 0, null);
                }
            }
        };

        Bundle bundleWithFields = new Bundle();
        // Each page holds at most 100 photos. An album of 250 photos therefore passes through the
        // callback three times (100, 100, 50) before it reports.
        bundleWithFields.putInt("limit", 100);
        bundleWithFields.putString("fields", "picture,height,width,source");

        GraphRequest graphRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), albumId + "/photos", graphCallback);
        graphRequest.setParameters(bundleWithFields);

        graphRequest.executeAndWait();
    }

    /**
     * Outcomes passed to callback: a Graph error gives (true, false, error code, message); albums
     * with photos give (true, true, 200) after the thumbnail batch; no albums with photos give
     * (true, true, 404); a body without "data" gives (true, false, -1); a null response gives
     * (false, false, -1).
     */
    private void fetchAlbums(final List<FacebookAlbum> albums, final ResultCallback callback) {
        GraphRequest.Callback graphCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response != null) {
                    FacebookRequestError error = response.getError();

                    if (error != null) {
                        if (callback != null) {
                            int errorCode = error.getErrorCode();
                            // Prefers the user-facing error message and falls back to the
                            // technical one.
                            String code = StringUtils.isNotEmpty(error.getErrorUserMessage()) ?
                                    error.getErrorUserMessage() : error.getErrorMessage();

                            callback.onResult(true, false, errorCode, code);
                        }
                    } else {
                        JSONObject json = response.getJSONObject();

                        if (json != null && json.has("data")) {
                            JSONArray data = json.optJSONArray("data");

                            for (int i = 0; i < data.length(); ++i) {
                                JSONObject album = data.optJSONObject(i);

                                if (album != null) {
                                    int count = album.optInt("count");

                                    // A missing "count" also reads as 0, so such albums are
                                    // skipped like empty ones.
                                    if (count != 0) {
                                        FacebookAlbum albumInfo = new FacebookAlbum(
                                                album.optString("id"),
                                                album.optString("cover_photo"),
                                                album.optString("name"),
                                                count);
                                        albums.add(albumInfo);
                                    }
                                }
                            }

                            // The batch callback runs once after every thumbnail request has
                            // finished. Albums are therefore reported only after their thumbnails
                            // are set.
                            GraphRequestBatch batch = new GraphRequestBatch();
                            if (callback != null) {
                                batch.addCallback(new GraphRequestBatch.Callback() {
                                    @Override
                                    public void onBatchCompleted(GraphRequestBatch batch) {
                                        callback.onResult(true, true, HttpURLConnection.HTTP_OK, null);
                                    }
                                });
                            }

                            // One parameter bundle is shared by all thumbnail requests. It asks
                            // only for the cover photo's "picture".
                            Bundle bundle = new Bundle();
                            bundle.putString("fields", "picture");

                            for (FacebookAlbum facebookAlbum : albums) {
                                // The cover photo id is used directly as the Graph path.
                                GraphRequest getAlbumThumbnailRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), facebookAlbum.getCoverPhotoId(), new PictureCallback(facebookAlbum));

                                getAlbumThumbnailRequest.setParameters(bundle);

                                batch.add(getAlbumThumbnailRequest);
                            }

                            // An empty batch happens when no album had a nonzero count. In that
                            // case no batch callback would fire, so the result is reported here.
                            if (!batch.isEmpty()) {
                                batch.executeAndWait();
                            } else {
                                callback.onResult(true, true, HttpURLConnection.HTTP_NOT_FOUND, null);
                            }

                            // Skips the no-data report below, because the batch or the empty case
                            // has already reported.
                            return;
                        }

                        callback.onResult(true, false, -1, null);
                    }
                } else {
                    callback.onResult(false, false, -1, null);
                }
            }
        };

        Bundle bundleWithFields = new Bundle();
        bundleWithFields.putInt("limit", 100);
        // The requested fields are exactly the ones the callback reads. Paging of albums is not
        // followed, so at most 100 albums are seen.
        bundleWithFields.putString("fields", "id,cover_photo,name,count");

        GraphRequest graphRequest = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/albums", graphCallback);
        graphRequest.setParameters(bundleWithFields);
        graphRequest.executeAndWait();
    }

    @Override
    protected LoadMediaResult onLoadMedia(Folder album, int pageIndex, int pageSize) {
        if (album == null) {
            return loadAlbums();
        } else {
            return loadPhotos(((FacebookAlbum) album).getId());
        }
    }

    /**
     * success means a response arrived, and fetched means usable data was found. errorCode is -1
     * when no code applies.
     */
    interface ResultCallback {
        void onResult(boolean success, boolean fetched, int errorCode, String userMessage);
    }
}
