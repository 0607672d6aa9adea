/*
 * Plugs Flickr into the photo source framework: it builds a FlickrPhotoSourceNavigator for
 * browsing, reports its name, icons and a fixed service id, and hands login, logout and the
 * authorization check to Flickr. The consumer key and secret are set from outside and passed on to
 * Flickr.login, so they must be set before login is called. Authorization is read from Flickr on
 * every call, so the side menu icon follows login and logout without any field here changing.
 */
package print.io.photosource.impl.flickr;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

import unnamed.FlickrPhotoSourceNavigator;

/**
 * Flickr photo source. The host app's API key and secret are kept here; the user's OAuth token
 * is kept in the app preferences by Flickr.
 */
public class FlickrPhotoSource extends DefaultPhotoSource {

	private static final long serialVersionUID = 7093524157711032925L;
	/**
	 * Null until setConsumerKey is called; login passes it on as it stands, null included.
	 */
	private String consumerKey;
	private String consumerSecret;

	@Override
	public PhotoSourceNavigator<FlickrPhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder holder) {
		return new FlickrPhotoSourceNavigator(this, holder);
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.flickr);
	}

	@Override
	public Drawable getSelectImagesIcon(Context context) {
		return context.getResources().getDrawable(R.drawable.icon_flickr_60);
	}

	@Override
	public int getServiceId() {
		return 19;
	}

	@Override
	public Drawable getSideMenuIcon(Context context) {
		// Asked on each call, so the icon switches as soon as the token appears or is cleared.
		if (isAuthorized(context)) {
			return context.getResources().getDrawable(R.drawable.icon_flickr_white);
		} else {
			return context.getResources().getDrawable(R.drawable.icon_flickr_transparent);
		}
	}

	@Override
	public boolean isAuthorized(Context context) {
		return Flickr.hasAccessToken(context);
	}

	@Override
	public boolean isVisibleInSideMenu() {
		return true;
	}

	@Override
	public void login(Activity activity, PhotoSource.AuthorizationCompleteCallback callback) {
		Flickr.login(activity, callback, consumerKey, consumerSecret);
	}

	@Override
	public void logout(Activity activity) {
		Flickr.clearAccessToken(activity);
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}
}
