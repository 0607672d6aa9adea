/*
 * Mutable box for one value of type T, which is null until set.
 */
package unnamed;

public class ValueHolder<T> {
	public T value;
	
	public ValueHolder() {
	}
	
	public ValueHolder(T value) {
		this.value = value;
	}
}
