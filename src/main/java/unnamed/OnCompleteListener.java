package unnamed;

/**
 * Listener for generic completed events.
 */
public interface OnCompleteListener {
	/**
	 * Reports whether the finished operation succeeded.
	 */
	public void onComplete(boolean success);
}
