/*
 * Exposes the device's own photos as a source with service id 16. It needs no account, so it
 * always reports authorized, stays out of the side menu with no icon, and its login and logout do
 * nothing.
 */
package print.io.photosource.impl.phone;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

import unnamed.PhoneNavigator;

public class PhonePhotoSource extends DefaultPhotoSource {

	private static final long serialVersionUID = 2765164009249065624L;

	@Override
	public PhotoSourceNavigator<PhonePhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder holder) {
		return new PhoneNavigator(this, holder);
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.phone);
	}

	@Override
	public Drawable getSelectImagesIcon(Context context) {
		return context.getResources().getDrawable(R.drawable.icon_phone_60);
	}
	
	@Override
	public int getServiceId() {
		return 16;
	}

	@Override
	public Drawable getSideMenuIcon(Context context) {
		// Null is returned because isVisibleInSideMenu is false and this source has no side-menu
		// entry.
		return null;
	}

	@Override
	public boolean isAuthorized(Context context) {
		// Local photos need no sign-in, so this is always true.
		return true;
	}

	@Override
	public boolean isVisibleInSideMenu() {
		return false;
	}

	@Override
	public void login(Activity activity, PhotoSource.AuthorizationCompleteCallback callback) {}

	@Override
	public void logout(Activity activity) {}
	
}
