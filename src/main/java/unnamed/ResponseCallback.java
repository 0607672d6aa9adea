/*
 * Turns the raw completion hooks of BaseRequest into main-thread calls of onResponse, onFailure or
 * onNetworkError. onFinished and onCacheHit both funnel into deliver. deliver takes the result on
 * the calling thread and posts the outcome to the main looper. There the cancelled flag is checked
 * under this object's lock, then progress is released and the batch is updated before the outcome
 * method runs. Progress is an acquire/release pair on the activity, guarded by progressShown so
 * each callback releases at most once.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import print.io.R;

/**
 * The callback of an API call: hears on the main thread how the call ended. Override
 * onResponse for the parsed answer, onFailure for an error answer (or no readable one) and
 * onNetworkError for a server that can't be reached (by default handled as onFailure).
 * Outside a batch the screen shows its progress while the request runs (unless built with
 * showProgress false); in a batch, a request counts as done once its onResponse ran, and a failed
 * one waits for the batch's retry.
 */
public abstract class ResponseCallback<T> extends BaseRequest<T> {

	private final boolean showProgress;
	/**
	 * True only while this callback holds an acquire on the activity; it keeps release from
	 * running without a matching acquire, or running twice.
	 */
	private boolean progressShown;

	public ResponseCallback() {
		this(true);
	}

	public ResponseCallback(boolean showProgress) {
		this.showProgress = showProgress;
	}

	/**
	 * A new Handler is made per post; each is bound to the main looper, so posted work always runs
	 * on the UI thread.
	 */
	private static Handler getMainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	/**
	 * The parsed answer of a successful call.
	 */
	public void onResponse(T response) {
	}

	/**
	 * The server answered with an error, too late or with something unreadable. In a batch this
	 * offers to retry the batch (cancel abandons it: its onCancel hook); alone it shows the error.
	 */
	public void onFailure() {
		// With no activity to show a dialog on, the failure is dropped silently.
		if (activity == null) {
			return;
		}
		if (batch != null) {
			final ApiRequestBatch.BatchCallbacks failedBatch = batch;
			DialogUtils.showRetryDialog(activity, activity.getString(R.string.dialog_error_loading_data), new RetryDialog.Callback() {
				@Override
				public void onRetry() {
					failedBatch.retry();
				}

				@Override
				public void onCancel() {
					failedBatch.shutdown();
					failedBatch.forwardCancel();
				}
			});
		} else {
			DialogUtils.showErrorDialog(activity);
		}
	}

	/**
	 * The server could not be reached.
	 */
	public void onNetworkError() {
		onFailure();
	}

	/**
	 * Tells the shopper that the connection is missing; an onNetworkError that goes on its own
	 * way calls it first.
	 */
	protected void handleNetworkError() {
		Toast.makeText(activity, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
	}

	/**
	 * True: a failure first offers to send the request again.
	 */
	protected boolean shouldRetry() {
		return false;
	}

	@Override
	protected void prepare() {
		// Batched requests never take progress here. A repeated prepare, such as a retry through
		// execute, does not acquire again while one is still held.
		if (showProgress && batch == null && activity != null && !progressShown) {
			progressShown = true;
			activity.acquire();
		}
	}

	private void releaseProgress() {
		if (progressShown) {
			progressShown = false;
			activity.release();
		}
	}

	@Override
	protected void onFinished() {
		// Success needs all three: connected, no server error, and a valid response. A failure
		// counts as a network error only when not connected; for example, connected with
		// serverError true goes to onFailure.
		deliver(connected && !serverError && responseValid, !connected);
	}

	@Override
	protected void onCacheHit() {
		// A cache hit never counts as a network error; it succeeds exactly when the cached body
		// produced a result.
		deliver(result != null, false);
	}

	@Override
	protected void onCancel() {
		// Only progress is released here; no outcome method is called for a cancelled request.
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				releaseProgress();
			}
		});
	}

	/**
	 * Reports on the main thread, unless the request was cancelled in the meantime.
	 */
	private void deliver(final boolean successful, final boolean networkError) {
		// Read now, on the calling thread, so the posted runnable uses the result as it stood when
		// the call ended.
		final T response = result;
		getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread just before reporting, so a cancel made between the
				// post and this run still suppresses everything, including the progress release.
				synchronized (ResponseCallback.this) {
					if (cancelled) {
						return;
					}
				}
				releaseProgress();
				if (successful) {
					onResponse(response);
					if (batch != null) {
						batch.forwardCompleted(ResponseCallback.this);
					}
				} else {
					// A failed member is removed from its batch before any dialog appears or any
					// failure method runs.
					if (batch != null) {
						batch.forwardRemove(ResponseCallback.this, true);
					}
					// The retry dialog needs an activity; without one, the plain failure path runs
					// instead.
					if (shouldRetry() && activity != null) {
						offerRetry(networkError);
					} else if (networkError) {
						onNetworkError();
					} else {
						onFailure();
					}
				}
			}
		});
	}

	private void offerRetry(final boolean networkError) {
		DialogUtils.showRetryDialog(activity, activity.getString(R.string.dialog_error_loading_data), new RetryDialog.Callback() {
			@Override
			public void onRetry() {
				// Inside a batch the whole batch is retried, not just this request.
				if (batch != null) {
					batch.retry();
				} else {
					execute();
				}
			}

			@Override
			public void onCancel() {
				// Declining the retry falls back to the same outcome the failure would have had
				// without the dialog.
				if (networkError) {
					onNetworkError();
				} else {
					onFailure();
				}
			}
		});
	}
}
