package unnamed;

import print.io.ActivitySideMenu;

/**
 * A lock held on behalf of one user of a screen (a request batch, a task): it hands acquire and
 * release on to the screen's own counted lock, and releases at most what it acquired, so a
 * shut-down batch cannot take away another holder's count.
 */
public class KeepAliveLockImpl implements KeepAliveLock {
	private final ActivitySideMenu menu;
	private int held;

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
		held++;
		menu.acquire();
	}

	@Override
	public void release() {
		release(null);
	}

	@Override
	public synchronized void release(Callback callback) {
		if (held > 0) {
			held--;
			menu.release(callback);
		} else if (callback != null) {
			callback.onResult(false);
		}
	}

	@Override
	public ProgressDialog getProgressDialog() {
		return menu.getProgressDialog();
	}
}
