/*
 * Describes a photo source that needs no sign-in and is kept out of the side menu: login and
 * logout do nothing, authorization always reports true, and browsing is handed to a
 * PreselectedNavigator built from this instance and the caller's holder.
 */
package print.io.photosource.impl.preselected;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

import unnamed.PreselectedNavigator;

public class PreselectedPhotoSource extends DefaultPhotoSource {

    /**
     * Kept fixed so serialized instances of this source stay readable after the class changes.
     */
    private static final long serialVersionUID = 6887379567798048840L;

    @Override
    public int getServiceId() {
        return 160;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.preselected);
    }

    @Override
    public Drawable getSideMenuIcon(Context context) {
        // No side-menu icon is supplied, which matches isVisibleInSideMenu returning false below.
        return null;
    }

    @Override
    public Drawable getSelectImagesIcon(Context context) {
        return context.getResources().getDrawable(R.drawable.icon_preselected_60);
    }

    @Override
    public PhotoSourceNavigator<PreselectedPhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder navigatorHolder) {
        // A new navigator is built on each call, each one bound to this source and the given
        // holder.
        return new PreselectedNavigator(this, navigatorHolder);
    }

    @Override
    public void login(Activity activity, PhotoSource.AuthorizationCompleteCallback cb) {
        // nothing to do here...
    }

    @Override
    public void logout(Activity activity) {
        // nothing to do here...
    }

    @Override
    public boolean isAuthorized(Context context) {
        // Always authorized, which is why login and logout can leave their bodies empty.
        return true;
    }

    @Override
    public boolean isVisibleInSideMenu() {
        return false;
    }

}
