/*
 * Fits text into the view by shrinking the font: every text, size or text-size change sets
 * needsResize, and the next onLayout measures the inner area and searches downward from
 * maxTextSize for the largest size that fits. fits lays the text out with StaticLayout using the
 * view's own line spacing and maxLines. The shown size is set through super, so maxTextSize keeps
 * the size the caller asked for and later text can grow back to it.
 */
package print.io.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size (down to a minimum) until the text fits inside the view.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    /**
     * Largest size in pixels the text may take; follows every setTextSize call and is the start of
     * each search.
     */
    private float maxTextSize;
    private boolean needsResize = true;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        needsResize = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh)
            needsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || needsResize) {
            // Width and height left after compound padding, which includes drawables beside the
            // text.
            int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
            resizeText(width, height);
        }
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        // With no text or no room the flag stays set, so the next layout tries again.
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || maxTextSize <= 0)
            return;
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // Steps down one pixel at a time. Example: from 40px with the 8sp floor at 16px (scaled
        // density 2), sizes 40, 39 and so on are tried; reaching 16 ends the loop untested, so the
        // floor is kept even if the text still overflows.
        while (size > minTextSize && !fits(text, paint, size, width, height)) {
            size = Math.max(minTextSize, size - 1);
        }
        // super keeps maxTextSize: only the shown size changes.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        needsResize = false;
    }

    private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        int maxLines = getMaxLines();
        boolean linesOk = maxLines <= 0 || layout.getLineCount() <= maxLines;
        boolean widthOk = true;
        if (maxLines == 1)
            widthOk = paint.measureText(text, 0, text.length()) <= width;
        return linesOk && widthOk && layout.getHeight() <= height;
    }
}
