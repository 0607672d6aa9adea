/*
 * The contract that screens and the per-user KeepAliveLockImpl both fulfil. Holders acquire and
 * release it, and can ask to be told after release whether others still hold it.
 */
package unnamed;

/**
 * Keeps a screen busy while work runs: every acquire shows the progress dialog (counted) and every
 * release counts down; the dialog goes away when the last holder releases.
 */
public interface KeepAliveLock {

	/**
	 * Told after a release whether other holders still keep the lock.
	 */
	interface Callback {
		void onResult(boolean stillPending);
	}

	void acquire();

	void release();

	void release(Callback callback);

	ProgressDialog getProgressDialog();
}
