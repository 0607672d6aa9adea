/*
 * View that only draws a dashed rectangle along its own edges; colour, stroke width and dash
 * length can be changed, and each setter redraws. Dashes and gaps are equal in length, in pixels.
 */
package print.io.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

/**
 * Dashed outline drawn around the selected layer, laid over the customize view.
 */
public class SelectedLayerView extends View {

    private Paint paint = new Paint();
    /**
     * Read by the constructor, which runs after this initializer, so the first dash pattern uses
     * 20.
     */
    private float dashLength = 20;

    public SelectedLayerView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setPathEffect(new DashPathEffect(new float[] { dashLength, dashLength }, 0));
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setThickness(float thickness) {
        paint.setStrokeWidth(thickness);
        invalidate();
    }

    public void setDashLength(float dashLength) {
        this.dashLength = dashLength;
        paint.setPathEffect(new DashPathEffect(new float[] { dashLength, dashLength }, 0));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so the rectangle is inset by half its width to stay
        // inside the view.
        float inset = paint.getStrokeWidth() / 2;
        // Example: with stroke 4 the inset is 2, so a 100 by 50 view gets a rectangle from 2,2 to
        // 98,48.
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
    }
}
