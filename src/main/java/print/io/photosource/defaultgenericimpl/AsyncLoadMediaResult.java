/*
 * Bridges a callback-based load to a loader thread that needs a return value. The callback fills
 * in the items, the message and the more-media flag, then calls ready. That call wakes the thread
 * blocked in waitOnResult, which then returns this same object.
 */
package print.io.photosource.defaultgenericimpl;

import java.util.List;

import print.io.photosource.defaultgenericimpl.items.Item;

/**
 * A LoadMediaResult filled in by a callback on another thread. The loader thread calls
 * waitOnResult, which blocks until ready() is called.
 */
public class AsyncLoadMediaResult implements DefaultPhotoSourceNavigator.LoadMediaResult {

	private List<? extends Item> items;

	private String message;

	private boolean hasMoreMedia;

	/**
	 * Guarded by this object's monitor; it is set once by ready and never cleared, so one instance
	 * serves one load.
	 */
	private boolean ready;

	@Override
	public List<? extends Item> getItems() {
		return items;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public boolean hasMoreMedia() {
		return hasMoreMedia;
	}

	/**
	 * Setters are not synchronized; call them before ready(), whose monitor together with
	 * waitOnResult's makes the values visible to the waiting thread.
	 */
	public void setItems(List<? extends Item> items) {
		this.items = items;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setHasMoreMedia(boolean hasMoreMedia) {
		this.hasMoreMedia = hasMoreMedia;
	}

	/**
	 * Takes over another result, e.g. the one of a retried load.
	 */
	public void setResult(DefaultPhotoSourceNavigator.LoadMediaResult result) {
		// A null result leaves the current values unchanged.
		if (result != null) {
			items = result.getItems();
			message = result.getMessage();
			hasMoreMedia = result.hasMoreMedia();
		}
	}

	public synchronized void ready() {
		ready = true;
		// notifyAll wakes every thread waiting on this result, not just one.
		notifyAll();
	}

	public synchronized AsyncLoadMediaResult waitOnResult() {
		// The loop guards against spurious wakeups. An interrupt ends the wait early, and this
		// object is returned even if ready was never called, so its fields may still be unset.
		while (!ready) {
			try {
				wait();
			} catch (InterruptedException e) {
				break;
			}
		}
		return this;
	}
}
