/*
 * ScrollView that forwards each scroll position change, after the base class has handled it, to
 * one optional listener. Setting a new listener replaces the old one, and null stops the reports.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll changes to a listener.
 */
public class CustomScrollView extends ScrollView {

    private ScrollViewChangedListener scrollViewChangedListener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewChangedListener(ScrollViewChangedListener listener) {
        this.scrollViewChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewChangedListener != null) {
            // Arguments keep the base order: new x, new y, old x, old y, all scroll offsets in
            // pixels.
            scrollViewChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface ScrollViewChangedListener {
        public void onScrollChanged(int x, int y, int oldx, int oldy);
    }
}
