/*
 * Declares one callback, onIndexChanged, which receives the new index.
 */
package unnamed;

public interface IndexListener {
  public void onIndexChanged(int index);
}
