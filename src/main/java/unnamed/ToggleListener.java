/*
 * Callback that receives the new expanded state after a toggle.
 */
package unnamed;

public interface ToggleListener {
    void onToggle(boolean expanded);
}
