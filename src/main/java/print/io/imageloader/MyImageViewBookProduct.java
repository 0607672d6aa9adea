/*
 * Image view for a book product layer. After normal measurement it resizes itself to the layer's
 * aspect ratio. When a SwipeStateListener is set, touches go through a GestureDetector, so a
 * double tap calls the listener's onSwipeClosed with this view.
 */
package print.io.imageloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import print.io.beans.producttemplate.Layer;

import unnamed.SwipeStateListener;

public class MyImageViewBookProduct extends MyImageView {

  public MyImageViewBookProduct(Context context) {
    this(context, null);
  }

  public MyImageViewBookProduct(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MyImageViewBookProduct(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  private Layer layer;
  private GestureDetector gestureDetector;

  public Layer getLayer() {
    return layer;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Without a layer, the size measured by ImageView is kept.
    if (layer != null) {
      int transformedHeight = layer.getHeight();
      int transformedWidth = layer.getWidth();
      float ratio = transformedHeight / (float) transformedWidth;
      int width = 0;
      // Layer types other than DESIGN and IMAGE keep width 0, so the view is measured as 0 by 0.
      if (layer.getType() == Layer.LayerType.DESIGN) {
        width = getMeasuredWidth();
      } else if (layer.getType() == Layer.LayerType.IMAGE) {
        // Trim the scaled left offset from both sides
        float newRatio = getMeasuredWidth() / (float) transformedWidth;
        // Example: measured width 1000, layer width 500 and x1 50 give newRatio 2 and leftOffset
        // 100, so width is 800. With a layer height of 750 the ratio is 1.5, so the height is
        // 1200.
        float leftOffset = newRatio * layer.getX1();
        width = getMeasuredWidth() - (int) (2 * leftOffset);
      }
      int height = (int) (ratio * width);
      setMeasuredDimension(width, height);
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (gestureDetector != null) {
      // While a detector is set it takes every touch, and ImageView's own touch handling is
      // bypassed.
      return gestureDetector.onTouchEvent(ev);
    }
    return super.onTouchEvent(ev);
  }

  public void setGestureListener(SwipeStateListener gestureListener) {
    if (gestureListener != null) {
      // Each call builds a new detector; passing null removes it and restores the default touch
      // handling.
      gestureDetector = new GestureDetector(getContext(), new DoubleTapGestureListener(gestureListener, this));
    } else {
      gestureDetector = null;
    }
  }

  public void setLayer(Layer layer) {
    this.layer = layer;
  }

  static class DoubleTapGestureListener extends GestureDetector.SimpleOnGestureListener {

    SwipeStateListener listener;
    View view;

    public DoubleTapGestureListener(SwipeStateListener listener, View view) {
      this.listener = listener;
      this.view = view;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // Without a listener the double tap is reported as not handled.
      if (listener != null) {
        listener.onSwipeClosed(view);
        return true;
      } else {
        return false;
      }
    }

    @Override
    public boolean onDown(MotionEvent e) {
      // Returning true for the down event makes onTouchEvent return true, so the view keeps
      // receiving the gesture's later events and a double tap can be detected.
      return true;
    }
  }
}
