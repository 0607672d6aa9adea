/*
 * Callback for a close event, either with a boolean result or with none.
 */
package unnamed;

public interface CloseListener {

    public void onClosedWithResult(boolean result);

    public void onClosed();
}
