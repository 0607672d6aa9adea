/*
 * Passes calls on to the ActivitySideMenu at most once per held period. The held flag is guarded
 * by this object's monitor, so concurrent calls can't forward twice.
 */
package unnamed;

import print.io.ActivitySideMenu;

/**
 * A lock held on behalf of one user of a screen (a request batch, a task): it is held or not, and
 * hands its first acquire and the release that ends it on to the screen's own counted lock, so a
 * batch that acquires again for each request it adds, or a shut-down batch, leaves the other
 * holders' count as it was.
 */
public class KeepAliveLockImpl implements KeepAliveLock {
	private final ActivitySideMenu menu;
	/**
	 * True between a forwarded acquire and its release. Repeated acquire or release calls are
	 * absorbed here while the flag doesn't change.
	 */
	private boolean held;

	public KeepAliveLockImpl(ActivitySideMenu menu) {
		this(menu, true);
	}

	/**
	 * networkRequired is not used by this lock: the requests themselves report a missing network.
	 */
	public KeepAliveLockImpl(ActivitySideMenu menu, boolean networkRequired) {
		this.menu = menu;
	}

	@Override
	public synchronized void acquire() {
		if (!held) {
			held = true;
			menu.acquire();
		}
	}

	@Override
	public void release() {
		release(null);
	}

	@Override
	public synchronized void release(Callback callback) {
		if (held) {
			held = false;
			menu.release(callback);
		} else if (callback != null) {
			// A release while not held still answers the callback, always with false, without
			// asking the screen.
			callback.onResult(false);
		}
	}

	@Override
	public ProgressDialog getProgressDialog() {
		return menu.getProgressDialog();
	}
}
