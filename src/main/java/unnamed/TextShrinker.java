/*
 * Shrinks a TextView's font size pixel by pixel until its text fits the view's inner width.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.widget.TextView;

public class TextShrinker {

    /**
     * Reduces the font size until the text is contained horizontally.
     *
     * @param view the view to be measured
     */
    public static void shrinkToFit(final TextView view) {
        if (view == null) return;

        // Posted so it runs after layout, when getWidth returns the measured width.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setEllipsize(null);

                // E.g. width 300 px, 10 px padding on each side and 1 dp = 2 px give 278 px.
                int requiredWidth = view.getWidth() -
                        view.getPaddingLeft() -
                        view.getPaddingRight() -
                        ViewUtils.dpToPx(view.getContext(), 1); // right margin / guard

                // A view not yet measured gives zero or less and keeps its size.
                if (requiredWidth <= 0) return;

                Paint textPaint = new Paint();
                Rect bounds = new Rect();

                textPaint.setTypeface(view.getTypeface());

                float viewTextSize = view.getTextSize();
                textPaint.setTextSize(viewTextSize);

                String text = view.getText().toString();

                textPaint.getTextBounds(text, 0, text.length(), bounds);

                int textWidth = bounds.right + bounds.left;

                // Each pass lowers the size by one pixel and measures again.
                while (textWidth >= requiredWidth) {
                    textPaint.setTextSize(--viewTextSize);
                    textPaint.getTextBounds(text, 0, text.length(), bounds);
                    textWidth = bounds.right + bounds.left;
                }

                // Applied in pixels because getTextSize returns pixels.
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTextSize);
            }
        });
    }


}
