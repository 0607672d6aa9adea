/*
 * Loads the signed-in user's recent Instagram media as photos, asking the Instagram API for each
 * page in turn until no next_url remains or the navigator is paused. onLoadMedia clears the shared
 * photos list and calls loadPage. loadPage starts an asynchronous request and blocks in
 * AsyncLoadMediaResult.waitOnResult until a callback calls ready(). Each page appends its parsed
 * image items to the same list, so the result holds every page fetched. On an OAuth token error
 * during the first attempt, a login is started and, if authorised, loadPage runs again with
 * attemptCount raised by one. Other failures set a message instead of items.
 */
package unnamed;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.AsyncLoadMediaResult;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSourceNavigator;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.instagram.Instagram;
import print.io.photosource.impl.instagram.InstagramPhotoSource;

public class InstagramNavigator extends DefaultPhotoSourceNavigator<InstagramPhotoSource> {
    /**
     * Shared by all pages of one load and cleared at the start of each onLoadMedia; this same list
     * instance is what setItems receives.
     */
    private List<Photo> photos = new ArrayList<Photo>();

    public InstagramNavigator(InstagramPhotoSource photoSource, PhotoSourceNavigatorHolder navigatorHolder) {
        super(photoSource, navigatorHolder);
    }

    /**
     * attemptCount limits re-login: only a call with attemptCount 0 may start a login.
     */
    private LoadMediaResult loadPage(final Folder folder, final int page, final int type, final int attemptCount) {
        final AsyncLoadMediaResult asyncResult = new AsyncLoadMediaResult();

        Bundle params = new Bundle();
        params.putString("access_token", Instagram.getAccessToken(activity));

        HttpRequests.getAsync("https://api.instagram.com/v1/users/self/media/recent", params, new HttpRequests.ResultCallback() {
            @Override
            public void onResult(boolean success, String responseString) {
                if (success) {
                    try {
                        JSONObject json = new JSONObject(responseString);
                        JSONObject pj = json.optJSONObject("pagination");
                        // Passing null as the fallback makes a missing next_url read as null,
                        // which marks the last page.
                        String nextUrl = pj != null ? pj.optString("next_url", null) : null;
                        JSONObject mj = json.optJSONObject("meta");
                        if (mj != null) {
                            // A meta code of 200 means the page carries data; any other code is
                            // handled as an API error.
                            if (mj.optInt("code") == 200) {
                                JSONArray dataArray = json.optJSONArray("data");
                                if (dataArray != null) {
                                    for (int i = 0, length = dataArray.length(); i < length; i++) {
                                        Photo photo = parsePhoto(dataArray.optJSONObject(i));
                                        // parsePhoto returns null for entries that are not images,
                                        // and those are skipped.
                                        if (photo != null)
                                            photos.add(photo);
                                    }
                                }

                                // Last page: hands over every photo gathered so far and releases
                                // the thread blocked in waitOnResult.
                                if (nextUrl == null) {
                                    asyncResult.setItems(photos);
                                    asyncResult.ready();
                                } else if (!isPaused) {
                                    // Reuses this callback for the next page so results keep
                                    // adding to the same list; while paused, no further page is
                                    // fetched and the pages loaded so far are returned.
                                    HttpRequests.getAsync(nextUrl, null, this);
                                } else {
                                    asyncResult.setItems(photos);
                                    asyncResult.ready();
                                }
                            }
                            else {
                                String errorType = mj.optString("error_type");
                                final String errorMessage = mj.optString("error_message");
                                // Only a token error during the first attempt starts a login; a
                                // second one, with attemptCount 1, falls through to reporting the
                                // message.
                                if (errorType != null && errorType.equals("OAuthAccessTokenException") && attemptCount < 1) {
                                    Instagram.startLogin(activity, new PhotoSource.AuthorizationCompleteCallback() {

                                        @Override
                                        public void call(boolean cancelled, boolean authorized, String accessToken) {
                                            if (!cancelled) {
                                                // When authorised, loadPage runs again inside this
                                                // callback, blocking until its own request
                                                // completes, and its result becomes this call's
                                                // result.
                                                if (authorized)
                                                    asyncResult.setResult(loadPage(folder, page, type, attemptCount+1));
                                                else {
                                                    asyncResult.setMessage(activity.getString(R.string.please_try_again));
                                                }
                                            }
                                            // ready() is called even when the login was
                                            // cancelled, so the waiting thread is always released.
                                            asyncResult.ready();
                                        }
                                    }, photoSource.getClientId(), photoSource.getCallbackUri());
                                    // Returns without calling ready(), because the login callback
                                    // calls it once the login finishes.
                                    return;
                                }
                                else {
                                    // Any other API error passes the API's own error_message
                                    // through as the result message.
                                    asyncResult.setMessage(errorMessage);
                                    asyncResult.ready();
                                }
                            }
                        }
                    }
                    catch (JSONException e) {
                        // A parse failure is reported as a message so the waiting thread is
                        // released.
                        AppLog.error("PictureApp", responseString);
                        e.printStackTrace();
                        asyncResult.setMessage(activity.getString(R.string.please_try_again));
                        asyncResult.ready();
                    }
                } else {
                    // A failed HTTP request gives a retry message in place of items.
                    asyncResult.setMessage(activity.getString(R.string.please_try_again));
                    asyncResult.ready();
                }
            }
        });

        // Blocks until one of the callback paths above calls ready(), then returns what they
        // stored.
        return asyncResult.waitOnResult();
    }

    @Override
    protected LoadMediaResult onLoadMedia(Folder folder, int page, int type) {
        // Clears photos left from an earlier load so its pages are not repeated in this result.
        photos.clear();
        return loadPage(folder, page, type, 0);
    }

    /**
     * Returns null for a null entry or any type other than "image"; an image without an images
     * object still yields a Photo with no URLs set.
     */
    private Photo parsePhoto(JSONObject phj) {

        Photo photo = null;
        if (phj != null) {
            if ("image".equals(phj.optString("type"))) {

                photo = new Photo();
                JSONObject imagesObject = phj.optJSONObject("images");
                if (imagesObject != null) {
                    // The thumbnail URL comes from images.thumbnail.
                    JSONObject thumbObject = imagesObject.optJSONObject("thumbnail");
                    if (thumbObject != null) {
                        photo.setThumbnailUrl(thumbObject.optString("url"));
                    }
                    // The full-size URL and its dimensions come from images.standard_resolution;
                    // optInt gives 0 for a missing width or height.
                    JSONObject fullObject = imagesObject.optJSONObject("standard_resolution");
                    if (fullObject != null) {
                        photo.setImageUrl(fullObject.optString("url"));
                        photo.setWidth(fullObject.optInt("width"));
                        photo.setHeight(fullObject.optInt("height"));
                    }
                }
            }
        }
        return photo;
    }
}
