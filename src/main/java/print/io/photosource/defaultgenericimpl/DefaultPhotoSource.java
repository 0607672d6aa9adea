/*
 * Gives the built-in sources plain HTTP downloads and a helper that shows the shared login dialog,
 * titled with the source's name. Subclasses still supply names, icons, authorization and
 * navigators.
 */
package print.io.photosource.defaultgenericimpl;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import print.io.photosource.PhotoSource;

/**
 * Base of the built-in sources: plain URL connections for downloads and the shared username and
 * password dialog for sources that log in that way.
 */
public abstract class DefaultPhotoSource implements PhotoSource {

	/**
	 * A fixed value, so serialized sources remain readable when this class changes.
	 */
	private static final long serialVersionUID = 4306712244018745373L;

	@Override
	public HttpURLConnection openConnectionForImageDownload(Context context, String url) throws IOException {
		// No headers or credentials are added, so a source whose images need credentials has to
		// override this.
		return (HttpURLConnection) new URL(url).openConnection();
	}

	protected void showLoginDialog(FragmentActivity activity, DialogPhotoSourceLogin.DialogPhotoSourceLoginCallback callback) {
		DialogPhotoSourceLogin dialog = new DialogPhotoSourceLogin();
		// getName needs a Context, so the name is resolved from the activity before the dialog is
		// shown.
		dialog.setPhotoSourceName(getName(activity));
		dialog.setLoginCallback(callback);
		dialog.showIn(activity, "DialogPhotoSourceLogin");
	}
}
