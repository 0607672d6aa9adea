/*
 * Horizontal color bar drawn as equal cells from a fixed table; dragging across it picks the cell
 * under the finger, pushes that color to a linked ColorPreviewView and the optional listener, and
 * moves the preview's circle to follow the finger. onMeasure computes the cell width and the
 * view's left edge, which onDraw and onTouchEvent both depend on. setColorPreviewView must be
 * called before the first touch, since onTouchEvent uses the preview without a null check.
 */
package print.io.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.IndexListener;

@SuppressLint("ClickableViewAccessibility")
public class ColorPickerStripe extends View {

    private Paint paint = new Paint();

    /**
     * Each entry becomes one cell, drawn left to right in table order.
     */
    private static final int[] colors = {
            -2903343, -10286777, -6027400, -13294755, -11777630, -12058391,
            -6909185, -11948352, -9841945, -5776424, -16044455, -15897255,
            -8735977, -6240929, -2560, -42457, -6088120, -2271366,
            -589824, -817616, -1, -7829368, -11974327, -16777216
    };

    private int cellWidth;

    private int windowLeft;

    /**
     * Only a change of this value triggers the preview color update and the listener call.
     */
    private int selectedIndex;

    private ColorPreviewView previewView;

    private IndexListener colorChangedListener;

    public ColorPickerStripe(Context context) {
        this(context, null);
    }

    public ColorPickerStripe(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerStripe(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < colors.length; ++i) {
            paint.setColor(colors[i]);
            // Cell i spans cellWidth pixels from paddingLeft + i * cellWidth; with paddingLeft 10
            // and cellWidth 20, cell 3 covers x 70 to 90.
            canvas.drawRect(getPaddingLeft() + i * cellWidth, getPaddingTop(),
                    (getPaddingLeft() + i * cellWidth) + cellWidth, getHeight() - getPaddingBottom(), paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Integer division leaves any remainder unpainted at the right: 490 content pixels over 24
        // cells gives 20 each, filling 480.
        cellWidth = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / colors.length;

        int[] windowCoords = new int[2];
        // Stored so touch handling can keep the preview circle between the view's content edges.
        getLocationInWindow(windowCoords);
        windowLeft = windowCoords[0];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Shown on press; with no break, the down event also sets the color and circle
                // position below.
                previewView.show();
                // falls through to update the selection
            case MotionEvent.ACTION_MOVE:
                // Example: paddingLeft 10, cellWidth 20, x 75 gives floor(65 / 20) = 3; a touch
                // left of the padding gives a negative index clamped to 0, and one past the last
                // cell clamps to the last index.
                int newIndex = (int) Math.floor((event.getX() - getPaddingLeft()) / cellWidth);
                if (newIndex < 0) {
                    newIndex = 0;
                } else if (newIndex >= colors.length) {
                    newIndex = colors.length - 1;
                }
                if (selectedIndex != newIndex) {
                    selectedIndex = newIndex;
                    previewView.setColor(colors[selectedIndex]);
                    if (colorChangedListener != null) {
                        colorChangedListener.onIndexChanged(colors[selectedIndex]);
                    }
                }
                float circlePosition = event.getRawX();
                // Keeps the circle inside the content area: with windowLeft 40, padding 10 on each
                // side and width 500, positions fall between 50 and 529.
                if (circlePosition < windowLeft + getPaddingLeft()) {
                    circlePosition = windowLeft + getPaddingLeft();
                } else if (circlePosition >= windowLeft + getWidth() - getPaddingRight()) {
                    circlePosition = windowLeft + getWidth() - getPaddingRight() - 1;
                }
                previewView.setCirclePosition(circlePosition);
                // Needed because the preview's setters only store values and do not redraw.
                previewView.postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Hiding on both up and cancel keeps the circle from staying on screen when the
                // gesture ends or is taken away.
                previewView.hide();
                previewView.postInvalidate();
                break;
        }
        // Returning true for every action keeps move and up events coming to this view.
        return true;
    }

    public void setColorPreviewView(ColorPreviewView view) {
        previewView = view;
    }

    public void setOnColorChangedListener(IndexListener listener) {
        colorChangedListener = listener;
    }

}
