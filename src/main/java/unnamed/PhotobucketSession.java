/*
 * Signs in to Photobucket, keeps the returned session values in app preferences, and loads album
 * and photo pages on background threads. login posts the credentials and saves the username, base
 * API URL, access token and refresh token. The loaders read each of those from preferences and
 * fall back to the values held by the PhotobucketPhotoSource. On a 400, 401 or 404 reply a loader
 * calls refreshToken and calls itself again. Starting from 2 tries, it retries up to twice, making
 * three requests in all. The listener gets a success flag, the HTTP status and the parsed items.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.JsonParseException;

import print.io.photosource.defaultgenericimpl.items.Album;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.photobucket.PhotobucketAccess;
import print.io.photosource.impl.photobucket.PhotobucketPhotoSource;

public class PhotobucketSession {

  /**
   * Four separate commits, one per key; once removed, the getters return the defaults taken from
   * the photo source.
   */
  public static void clearCredentials(Context context) {
    SharedPreferences preferences = ViewUtils.getAppPreferences(context);
    preferences.edit().remove("com.picture.app.prefs.photobucket_base_api_url").commit();
    preferences.edit().remove("com.picture.app.prefs.photobucket_access_token").commit();
    preferences.edit().remove("com.picture.app.prefs.photobucket_username").commit();
    preferences.edit().remove("com.picture.app.prefs.photobucket_refresh_token").commit();
  }

  protected static void fetchPhotos(Context context, String albumId, int pagesize,
      int pageOffset, PhotosLoadedListener listener, PhotobucketPhotoSource photoSettings) {
    loadPhotosPage(context, albumId, pagesize, pageOffset, listener, 2, photoSettings);
  }

  protected static void fetchAlbums(Context context, AlbumsLoadedListener listener,
      PhotobucketPhotoSource photoSettings) {
    loadAlbumsPage(context, listener, 2, photoSettings);
  }

  /**
   * True when the stored token, or defaultValue when no token is stored, is not blank.
   */
  public static boolean hasAccessToken(Context context, String defaultValue) {
    return StringUtils.isNotBlank(getAccessToken(context, defaultValue));
  }

  public static boolean login(Context context, String username, String password) {
    try {
      // Credentials go in the form-encoded body (UTF-8), not in the URL.
      HttpPost post = new HttpPost(ApiClient.buildUrl("photobucketv2"));
      List<NameValuePair> credentials = new ArrayList<NameValuePair>();
      credentials.add(new BasicNameValuePair("username", username));
      credentials.add(new BasicNameValuePair("password", password));
      post.setEntity(new UrlEncodedFormEntity(credentials, "UTF-8"));
      // Unlike the loaders, login executes on the calling thread and blocks until the response
      // arrives.
      AndroidHttpClient client = HttpRequests.getClient();
      HttpResponse response = client.execute(post);
      String result = EntityUtils.toString(response.getEntity());
      PhotobucketAccess access = PhotobucketAccess.fromJson(result);
      // The body is parsed whatever the HTTP status; all four values are saved only when parsing
      // succeeds without an error flag, and any exception or error reply returns false.
      if (access != null && !access.isHadError()) {
        saveUsername(context, access.getUsername());
        saveBaseApiUrl(context, access.getBase_api_url());
        saveAccessToken(context, access.getAcceess_token());
        saveRefreshToken(context, access.getRefresh_token());
        return true;
      }
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JsonParseException e) {
      e.printStackTrace();
    }

    return false;
  }

  private static void saveUsername(Context context, String username) {
    ViewUtils.getAppPreferences(context).edit()
        .putString("com.picture.app.prefs.photobucket_username", username).commit();
  }

  private static void loadPhotosPage(final Context context, final String albumId,
      final int pageSize, final int pageOffset, final PhotosLoadedListener listener,
      int numTries, PhotobucketPhotoSource photoSettings) {
    final List<Photo> photos = new ArrayList<Photo>();
    // Each value comes from preferences if a value is stored under its key, otherwise from
    // photoSettings.
    final String username = getUsername(context, photoSettings.getUsername());
    final String baseApiUrl = getBaseApiUrl(context, photoSettings.getBaseApiUrl());
    final String accessToken = getAccessToken(context, photoSettings.getAccessToken());

    // With any value missing, the listener is called at once on the caller's thread with status -1
    // and an empty list, and no request is made.
    if (baseApiUrl == null || accessToken == null || username == null || albumId == null) {
      if (listener != null) {
        listener.onPhotosLoaded(false, -1, photos);
      }
      return;
    }

    // The request and the listener callback both run on this new thread, not on the caller's
    // thread.
    new Thread() {
      @Override
      @SuppressLint("DefaultLocale")
      public void run() {
        // Values are inserted as given; with pageSize 20 and pageOffset 40 the query ends in
        // limit=20&offset=40.
        String photosUrl = String
            .format("%s/v2/users/%s/albums/%s/media?filter=image&limit=%d&offset=%d", baseApiUrl,
                username, albumId, pageSize, pageOffset);
        HttpGet get = new HttpGet(photosUrl);
        get.addHeader("Authorization", "Bearer " + accessToken);

        AndroidHttpClient client = HttpRequests.getClient();
        boolean result = false;
        int statusCode = 0;
        try {
          HttpResponse response = client.execute(get);
          statusCode = response.getStatusLine().getStatusCode();
          switch (statusCode) {
            case 200:
              try {
                JSONObject content = new JSONObject(EntityUtils.toString(response.getEntity()));
                // A missing media array or an entry without originalUrl stops parsing here, yet
                // result is still set true, so photos read before the error are reported as a
                // success; only a body that is not a JSON object leaves result false.
                try {
                  JSONArray jsonArray = content.getJSONArray("media");
                  for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject album = jsonArray.getJSONObject(i);
                    // optString yields an empty thumbnail URL when the field is absent, while
                    // getString requires originalUrl.
                    String thumbnailUrl = album.optString("thumbnailUrl");
                    String originalUrl = album.getString("originalUrl");
                    Photo photo = new Photo(originalUrl, thumbnailUrl);
                    photos.add(photo);
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                result = true;
              } catch (JSONException e1) {
                e1.printStackTrace();
              }

              break;
            case 400:
            case 401:
            case 404:
              // The retry reads preferences again, so a freshly saved token is used, and it runs
              // on its own new thread; it happens whether or not refreshToken succeeded, and the
              // return skips the listener here so only the last attempt reports.
              if (numTries > 0) {
                refreshToken(context, photoSettings);
                loadPhotosPage(context, albumId, pageSize, pageOffset, listener, numTries - 1,
                    photoSettings);
                return;
              }
              // With no tries left the error status is reported with result false; any status not
              // listed, such as 500, also reports false.
              break;
          }
        } catch (ClientProtocolException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }

        // A status of 0 means execute threw before any response arrived.
        if (listener != null) {
          listener.onPhotosLoaded(result, statusCode, photos);
        }
      }
    }.start();
  }

  private static void loadAlbumsPage(Context context, AlbumsLoadedListener albumsLoadedListener,
      int numTries, PhotobucketPhotoSource photoSettings) {
    List<Album> albums = new ArrayList<Album>();
    final String username = getUsername(context, photoSettings.getUsername());
    final String baseApiUrl = getBaseApiUrl(context, photoSettings.getBaseApiUrl());
    final String accessToken = getAccessToken(context, photoSettings.getAccessToken());

    if (baseApiUrl == null || accessToken == null || username == null) {
      if (albumsLoadedListener != null) {
        albumsLoadedListener.onAlbumsLoaded(false, -1, albums);
      }
      return;
    }

    new Thread() {
      @Override
      public void run() {
        HttpGet get = new HttpGet(baseApiUrl + "/v2/users/" + username + "/albums?a=stats");
        get.addHeader("Authorization", "Bearer " + accessToken);

        AndroidHttpClient client = HttpRequests.getClient();
        boolean result = false;
        int statusCode = 0;
        try {
          HttpResponse response = client.execute(get);
          statusCode = response.getStatusLine().getStatusCode();
          switch (statusCode) {
            case HttpStatus.SC_OK:
              try {
                JSONObject content = new JSONObject(EntityUtils.toString(response.getEntity()));
                // Unlike the photo loader, one try block covers all parsing, and result is set
                // true after it even when a JSONException cut parsing short, so an unreadable body
                // still reports success with the albums gathered so far.
                JSONArray jsonArray = content.getJSONArray("albums");
                for (int i = 0; i < jsonArray.length(); i++) {
                  JSONObject album = jsonArray.getJSONObject(i);
                  // Albums with no images are skipped; an album lacking stats or imageCount throws
                  // and ends the loop.
                  int imageCount = album.getJSONObject("stats").getInt("imageCount");

                  if (imageCount > 0) {
                    String albumName = album.optString("title");
                    // An empty title is shown as "Your Bucket".
                    if (StringUtils.isEmpty(albumName)) {
                      albumName = "Your Bucket";
                    }
                    String thumbnailUrl = album.optString("thumbnailUrl");
                    String albumId = album.getString("id");
                    Album albumItem = new Album(albumId, albumName, thumbnailUrl, imageCount);
                    albums.add(albumItem);
                  }
                }
              } catch (JSONException e1) {
                e1.printStackTrace();
              }
              result = true;
              break;
            case HttpStatus.SC_BAD_REQUEST:
            case HttpStatus.SC_UNAUTHORIZED:
            case HttpStatus.SC_NOT_FOUND:
              // Same retry rule as for photos: refresh, then call this loader again with one try
              // fewer, skipping the listener here.
              if (numTries > 0) {
                refreshToken(context, photoSettings);
                loadAlbumsPage(context, albumsLoadedListener, numTries - 1, photoSettings);
                return;
              }
              break;
          }
        } catch (ClientProtocolException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }

        if (albumsLoadedListener != null) {
          albumsLoadedListener.onAlbumsLoaded(result, statusCode, albums);
        }
      }
    }.start();
  }

  /**
   * Trades the refresh token for new tokens with a form-encoded refresh_token grant on the calling
   * thread. Without a client id, secret, base URL or refresh token it returns false and sends no
   * request. On success only the access and refresh tokens change; the username and base URL stay
   * as stored. The loaders ignore the returned flag.
   */
  private static boolean refreshToken(Context context, PhotobucketPhotoSource photoSettings) {
    String baseApiUrl = getBaseApiUrl(context, photoSettings.getBaseApiUrl());
    String refreshToken = getRefreshToken(context, photoSettings.getRefreshToken());
    String clientSecret = photoSettings.getClientSecret();
    String clientId = photoSettings.getClientId();

    if (clientId == null || clientSecret == null || baseApiUrl == null || refreshToken == null) {
      return false;
    }

    try {
      HttpPost post = new HttpPost(String.format("%s%s", baseApiUrl, "/v2/oauth/token"));
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
      nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
      nameValuePairs.add(new BasicNameValuePair("refresh_token", refreshToken));
      nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
      nameValuePairs.add(new BasicNameValuePair("client_secret", clientSecret));
      post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

      HttpResponse response = HttpRequests.getClient().execute(post);
      String responseString = EntityUtils.toString(response.getEntity());
      PhotobucketAccess access = PhotobucketAccess.fromJson(responseString);
      if (access != null && !access.isHadError()) {
        saveAccessToken(context, access.getAcceess_token());
        saveRefreshToken(context, access.getRefresh_token());
        return true;
      }
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (JsonParseException e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * A stored value wins; defaultValue is returned only when nothing is stored under the key, such
   * as after clearCredentials.
   */
  private static String getUsername(Context context, String defaultValue) {
    return ViewUtils.getAppPreferences(context).getString(
        "com.picture.app.prefs.photobucket_username", defaultValue);
  }

  private static void saveBaseApiUrl(Context context, String baseApiUrl) {
    ViewUtils.getAppPreferences(context).edit()
        .putString("com.picture.app.prefs.photobucket_base_api_url", baseApiUrl).commit();
  }

  private static String getBaseApiUrl(Context context, String defaultValue) {
    return ViewUtils.getAppPreferences(context).getString(
        "com.picture.app.prefs.photobucket_base_api_url", defaultValue);
  }

  private static void saveAccessToken(Context context, String accessToken) {
    ViewUtils.getAppPreferences(context).edit()
        .putString("com.picture.app.prefs.photobucket_access_token", accessToken).commit();
  }

  private static String getAccessToken(Context context, String defaultValue) {
    return ViewUtils.getAppPreferences(context).getString(
        "com.picture.app.prefs.photobucket_access_token", defaultValue);
  }

  private static void saveRefreshToken(Context context, String refreshToken) {
    ViewUtils.getAppPreferences(context).edit()
        .putString("com.picture.app.prefs.photobucket_refresh_token", refreshToken).commit();
  }

  private static String getRefreshToken(Context context, String defaultValue) {
    return ViewUtils.getAppPreferences(context).getString(
        "com.picture.app.prefs.photobucket_refresh_token", defaultValue);
  }

  /**
   * Called once per fetch; when stored values are missing the call comes from the caller's thread
   * with status -1, otherwise from the worker thread.
   */
  public interface AlbumsLoadedListener {
    void onAlbumsLoaded(boolean succeeded, int statusCode, List<Album> albums);
  }

  public interface PhotosLoadedListener {
    void onPhotosLoaded(boolean succeeded, int statusCode, List<Photo> photos);
  }
}
