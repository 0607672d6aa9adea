/*
 * Draws a filled, outlined circle at a stored horizontal position only while shown;
 * ColorPickerStripe sets its color, position and visibility, and because none of these setters
 * invalidate, the caller must request a redraw afterward.
 */
package print.io.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import unnamed.ViewUtils;

@SuppressLint("ClickableViewAccessibility")
public class ColorPreviewView extends View {

    private Paint fillPaint = new Paint();

    private Paint strokePaint = new Paint();

    /**
     * False until show is called, so nothing is drawn by default.
     */
    private boolean visible;

    private float circlePosition;

    public ColorPreviewView(Context context) {
        this(context, null);
    }

    public ColorPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The outline width is 4 dp passed through ViewUtils.dpToPx.
        strokePaint.setStrokeWidth(ViewUtils.dpToPx(context, 4));
        strokePaint.setColor(Color.BLACK);
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visible) {
            // Centered vertically with radius height / 2 - 8, so a height of 100 gives center 50
            // and radius 42; the fill is drawn first so the stroke outlines it.
            canvas.drawCircle(circlePosition, getHeight() / 2, getHeight() / 2 - 8, fillPaint);
            canvas.drawCircle(circlePosition, getHeight() / 2, getHeight() / 2 - 8, strokePaint);
        }
    }

    public void setCirclePosition(float position) {
        circlePosition = position;
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
    }

}
