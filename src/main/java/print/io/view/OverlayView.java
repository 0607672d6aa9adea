/*
 * FrameLayout that passes each size change, after the base class has handled it, to one optional
 * listener; a new listener replaces the old one.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout that reports its size changes (for example when the soft keyboard shrinks the window).
 */
public class OverlayView extends FrameLayout {

    private SizeChangeListener sizeChangeListener;

    public OverlayView(Context context) {
        super(context);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChangeListener(SizeChangeListener listener) {
        // Passing null stops the reports.
        this.sizeChangeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangeListener != null) {
            // Note the order: old width and height come first here, unlike the parameters of
            // onSizeChanged itself.
            sizeChangeListener.onSizeChanged(oldw, oldh, w, h);
        }
    }

    public interface SizeChangeListener {
        public void onSizeChanged(int oldw, int oldh, int w, int h);
    }
}
