/*
 * Fixes the listener type of SwipeItemView to its plain ItemListener and exposes the superclass
 * field content as contentView.
 */
package print.io.view.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A swipe row with the plain item listener; subclasses inflate their row into contentView.
 */
abstract public class BasicSwipeItemView<I> extends SwipeItemView<I, SwipeItemView.ItemListener<I>> {

	protected ViewGroup contentView;

	public BasicSwipeItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Copies the reference once; a later change to content is not seen here.
		contentView = content;
	}
}
