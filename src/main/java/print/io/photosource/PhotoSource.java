/*
 * Contract that every photo source implements: a fixed id, a name and icons, whether it is
 * authorized, login and logout, a navigator that browses it, and how its images are downloaded.
 * Login is asynchronous and reports its outcome through AuthorizationCompleteCallback, not through
 * a return value. A navigator is created for a given PhotoSourceNavigatorHolder, which is the
 * screen it runs in.
 */
package print.io.photosource;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;

/**
 * A place photos are chosen from (phone, Instagram, Facebook...). Sources are kept in the
 * PIOConfig, so they are serializable and keep no login state of their own beyond their settings.
 */
public interface PhotoSource extends Serializable {

	/**
	 * Reports the end of a login. cancelled is true when the user backed out; authorized tells
	 * whether the source can now be browsed; the message is a token, an account name or an error
	 * text depending on the source.
	 */
	public static interface AuthorizationCompleteCallback {
		public void call(boolean cancelled, boolean authorized, String message);
	}

	/**
	 * Fixed id that tells the sources apart; photos keep it to find their source again.
	 */
	public int getServiceId();

	public String getName(Context context);

	public Drawable getSelectImagesIcon(Context context);

	public Drawable getSideMenuIcon(Context context);

	/**
	 * Takes a Context, so an implementation can look up stored login state when asked.
	 */
	public boolean isAuthorized(Context context);

	public boolean isVisibleInSideMenu();

	/**
	 * The outcome comes through the callback, not a return value, because a login can involve
	 * dialogs or network calls.
	 */
	public void login(Activity activity, AuthorizationCompleteCallback callback);

	public void logout(Activity activity);

	/**
	 * The holder passed in is the screen the new navigator reports its selection to.
	 */
	public PhotoSourceNavigator<? extends PhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder holder);

	/**
	 * Opens the connection the full-size image is downloaded through.
	 */
	public HttpURLConnection openConnectionForImageDownload(Context context, String url) throws IOException;
}
