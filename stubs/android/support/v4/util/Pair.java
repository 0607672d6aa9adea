// Stands in for android.support.v4.util.Pair, which is newer than the served support-v4 r7.
// Replacement with the called members only.
package android.support.v4.util;

/**
 * Has no equals or hashCode, unlike the support Pair, so two pairs of equal values are not equal
 * here.
 */
public class Pair<F, S> {
	public final F first;
	public final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> create(A a, B b) {
		return new Pair<A, B>(a, b);
	}
}
