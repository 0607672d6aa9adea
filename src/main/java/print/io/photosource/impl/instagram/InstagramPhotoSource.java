/*
 * Presents Instagram as a selectable photo source with service id 17, a display name, icons and a
 * navigator for browsing. Authorization, login and logout all go through the Instagram activity's
 * stored token. clientId and callbackUri are set through setters and passed on unchanged when
 * login starts the OAuth flow, so they must be set before login is called.
 */
package print.io.photosource.impl.instagram;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

import unnamed.InstagramNavigator;

public class InstagramPhotoSource extends DefaultPhotoSource {

	private static final long serialVersionUID = 3092915329953618176L;
	/**
	 * Redirect prefix that the login activity watches for in order to capture the token.
	 */
	private String callbackUri;
	private String clientId;

	@Override
	public PhotoSourceNavigator<InstagramPhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder holder) {
		return new InstagramNavigator(this, holder);
	}

	public String getCallbackUri() {
		return callbackUri;
	}

	public String getClientId() {
		return clientId;
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.instagram);
	}
	
	@Override
	public Drawable getSelectImagesIcon(Context context) {
		return context.getResources().getDrawable(R.drawable.icon_instagram_60);
	}

	@Override
	public int getServiceId() {
		return 17;
	}

	@Override
	public Drawable getSideMenuIcon(Context context) {
		// The white icon shows a connected account, and the transparent one shows that no token is
		// stored.
		if (isAuthorized(context)) {
			return context.getResources().getDrawable(R.drawable.icon_instagram_white);
		} else {
			return context.getResources().getDrawable(R.drawable.icon_instagram_transparent);
		}
	}

	@Override
	public boolean isAuthorized(Context context) {
		// True only when a non-blank token is saved in app preferences.
		return Instagram.hasAccessToken(context);
	}

	@Override
	public boolean isVisibleInSideMenu() {
		return true;
	}

	@Override
	public void login(Activity activity, PhotoSource.AuthorizationCompleteCallback callback) {
		Instagram.startLogin(activity, callback, clientId, callbackUri);
	}

	@Override
	public void logout(Activity activity) {
		// Removes the saved token, so isAuthorized turns false and the next login clears the web
		// cache and cookies.
		Instagram.clearAccessToken(activity);
	}

	public void setCallbackUri(String callbackUri) {
		this.callbackUri = callbackUri;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

}
