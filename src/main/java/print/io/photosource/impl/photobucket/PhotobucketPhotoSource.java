/*
 * Defines Photobucket as a photo source that holds API settings and tokens supplied through
 * setters. The navigator it creates reads those values back through its getters. Authorization is
 * checked by PhotobucketSession against the accessToken field. Login shows a username and password
 * dialog whose callback checks the credentials through PhotobucketSession.login and forwards the
 * outcome or a cancel to the caller's callback. Logout clears the session credentials, and image
 * downloads open a connection that carries a fixed Referer header.
 */
package print.io.photosource.impl.photobucket;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;
import print.io.photosource.defaultgenericimpl.DialogPhotoSourceLogin;

import unnamed.PhotobucketNavigator;
import unnamed.PhotobucketSession;

public class PhotobucketPhotoSource extends DefaultPhotoSource {

	private static final long serialVersionUID = 158908499304005990L;
	/**
	 * Token fields and API settings are filled in from outside through the setters; this class
	 * only stores them and passes accessToken to the session check.
	 */
	private String accessToken;
	private String baseApiUrl;
	private String clientId;
	private String clientSecret;
	private String defaultAlbumId;
	private String refreshToken;
	private String username;

	@Override
	public PhotoSourceNavigator<PhotobucketPhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder holder) {
		return new PhotobucketNavigator(this, holder);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getBaseApiUrl() {
		return baseApiUrl;
	}

	public String getClientId() {
		return clientId;
	}
	
	public String getClientSecret() {
		return clientSecret;
	}

	public String getDefaultAlbumId() {
		return defaultAlbumId;
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.photobucket);
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	@Override
	public Drawable getSelectImagesIcon(Context context) {
		return context.getResources().getDrawable(R.drawable.icon_photobucket_60);
	}

	@Override
	public int getServiceId() {
		return 22;
	}

	@Override
	public Drawable getSideMenuIcon(Context context) {
		if (isAuthorized(context)) {
			return context.getResources().getDrawable(R.drawable.icon_photobucket_white);
		} else {
			return context.getResources().getDrawable(R.drawable.icon_photobucket_transparent);
		}
	}

	public String getUsername() {
		return username;
	}

	@Override
	public boolean isAuthorized(Context context) {
		// Uses the in-memory accessToken together with whatever PhotobucketSession keeps for this
		// context.
		return PhotobucketSession.hasAccessToken(context, accessToken);
	}

	@Override
	public boolean isVisibleInSideMenu() {
		return true;
	}

	@Override
	public void login(final Activity activity, final PhotoSource.AuthorizationCompleteCallback callback) {

		DialogPhotoSourceLogin.DialogPhotoSourceLoginCallback loginCallback = new DialogPhotoSourceLogin.DialogPhotoSourceLoginCallback() {
			@Override
			public boolean attemptLogin(String username, String password) {
				// Its boolean result tells the dialog whether the entered credentials were
				// accepted.
				return PhotobucketSession.login(activity, username, password);
			}

			@Override
			public void onCancel() {
				if (callback != null) {
					// Cancel is reported with true as the first argument, the same convention the
					// other sources use for a back-out.
					callback.call(true, false, null);
				}
			}

			@Override
			public void onLoginComplete(boolean loggedIn, String token) {
				if (callback != null) {
					// A null callback is allowed, and then the outcome is simply dropped.
					callback.call(false, loggedIn, token);
				}
			}

		};

		// The activity must be a FragmentActivity, or this cast throws ClassCastException.
		showLoginDialog((FragmentActivity) activity, loginCallback);

	}

	@Override
	public void logout(Activity activity) {
		PhotobucketSession.clearCredentials(activity);
	}
	
	@Override
	public HttpURLConnection openConnectionForImageDownload(Context context, String url) throws IOException {
		// The cast assumes an http or https URL, and other schemes make it throw
		// ClassCastException.
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		// Every image request made through this source carries this Referer value.
		urlConnection.setRequestProperty("Referer", "*.sdk-vendor.example");
		return urlConnection;
	}
	
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setBaseApiUrl(String baseApiUrl) {
		this.baseApiUrl = baseApiUrl;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}
	
	public void setDefaultAlbumId(String defaultAlbumId) {
		this.defaultAlbumId = defaultAlbumId;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public void setUsername(String username) {
		this.username = username;
	}

}
