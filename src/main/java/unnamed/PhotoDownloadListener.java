/*
 * Adapts PhotoDownloadQueue callbacks for one screen. Each photo's finish is forwarded to
 * onPhotoDownloaded. Speed, finish and cancel events switch the message of the progress dialog
 * held by the KeepAliveLock. onSpeedThreshold comes from the queue's monitor thread, so every
 * dialog change is posted to the activity's UI thread.
 */
package unnamed;

import android.app.Activity;

import print.io.R;
import print.io.beans.GenericPhoto;

/**
 * Base listener for a screen's photo downloads: while the download speed stays below the
 * threshold the screen's progress dialog says the connection is slow; the message goes back to
 * normal when the speed recovers or the downloads end. Screens override what they need.
 */
public class PhotoDownloadListener implements PhotoDownloadQueue.DownloadListener {

	private final Activity activity;

	private final KeepAliveLock lock;

	public PhotoDownloadListener(Activity activity, KeepAliveLock lock) {
		this.activity = activity;
		this.lock = lock;
	}

	@Override
	public void onPhotoProgress(GenericPhoto photo, int localId) {
	}

	@Override
	public void onPhotoFinished(GenericPhoto photo, boolean success) {
		onPhotoDownloaded(photo, success);
	}

	/**
	 * Called for each photo once its download ended, successfully or not.
	 */
	public void onPhotoDownloaded(GenericPhoto photo, boolean success) {
	}

	@Override
	public void onFinished() {
		showSlowConnection(false);
	}

	@Override
	public void onCancelled() {
		showSlowConnection(false);
	}

	@Override
	public void onSpeedThreshold(boolean isBelow) {
		showSlowConnection(isBelow);
	}

	private void showSlowConnection(final boolean slow) {
		// A post is made on every call, even when the message would not change; the speed monitor
		// calls this about every 500 ms.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ProgressDialog dialog = lock.getProgressDialog();
				// With no dialog there is nothing to update, and the slow flag is dropped rather
				// than kept for a later dialog.
				if (dialog == null) {
					return;
				}
				if (slow) {
					dialog.setMessage(activity.getString(R.string.slow_connection_downloading_photos));
				} else {
					dialog.resetMessage();
				}
			}
		});
	}
}
