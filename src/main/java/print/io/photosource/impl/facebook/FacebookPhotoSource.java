/*
 * Facebook source whose only login state is the Facebook SDK's current access token. isAuthorized
 * and the side-menu icon follow that token, login reports it through the callback without showing
 * any UI, and logout clears it. Browsing is done by a FacebookPhotoSourceNavigator built for each
 * holder.
 */
package print.io.photosource.impl.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.facebook.AccessToken;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

import unnamed.FacebookPhotoSourceNavigator;

/**
 * Facebook albums through the Graph API. The SDK's current access token is the login state: the
 * host app signs the user in to Facebook, and this source only reads that token.
 */
public class FacebookPhotoSource extends DefaultPhotoSource {

	/**
	 * A fixed value, so serialized sources remain readable when this class changes.
	 */
	private static final long serialVersionUID = 5412470735409512146L;

	@Override
	public PhotoSourceNavigator<FacebookPhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder holder) {
		return new FacebookPhotoSourceNavigator(this, holder);
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.facebook);
	}

	@Override
	public Drawable getSelectImagesIcon(Context context) {
		return context.getResources().getDrawable(R.drawable.icon_facebook_60);
	}

	@Override
	public int getServiceId() {
		// Photos store this id to find their source again, so it must stay the same across
		// releases.
		return 18;
	}

	@Override
	public Drawable getSideMenuIcon(Context context) {
		// A white icon when a token exists and a transparent one otherwise, so the side menu shows
		// the login state.
		if (isAuthorized(context)) {
			return context.getResources().getDrawable(R.drawable.icon_facebook_white);
		} else {
			return context.getResources().getDrawable(R.drawable.icon_facebook_transparent);
		}
	}

	@Override
	public boolean isAuthorized(Context context) {
		return AccessToken.getCurrentAccessToken() != null;
	}

	@Override
	public boolean isVisibleInSideMenu() {
		return true;
	}

	/**
	 * Reports the SDK's current state: authorized when the host app has a Facebook session,
	 * otherwise a failure asking the user to sign in to Facebook first.
	 */
	@Override
	public void login(Activity activity, PhotoSource.AuthorizationCompleteCallback callback) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// A null callback skips reporting; either way the token is only read, never requested.
		if (callback != null) {
			if (accessToken != null) {
				// Reported at once on the caller's thread, with the raw token as the message.
				callback.call(false, true, accessToken.getToken());
			} else {
				// Reported as not cancelled, since no dialog was shown for the user to dismiss.
				callback.call(false, false, activity.getString(R.string.facebook_login_required));
			}
		}
	}

	@Override
	public void logout(Activity activity) {
		// The SDK token is global to the app process, so this logs out every part of the app that
		// uses it, not just this source.
		AccessToken.setCurrentAccessToken(null);
	}
}
