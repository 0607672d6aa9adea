/*
 * Makes the image view square by measuring it with the width spec for both dimensions.
 */
package print.io.imageloader;

import android.content.Context;
import android.util.AttributeSet;

/**
 * MyImageView that is always as high as it is wide.
 */
public class MyImageViewSquare extends MyImageView {

  public MyImageViewSquare(Context context) {
    super(context);
  }

  public MyImageViewSquare(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MyImageViewSquare(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The width spec is passed twice, so the superclass measures as if the height had the same
    // constraint as the width.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    // The measured width is then copied to the height, so the view is square whatever height the
    // superclass measured.
    setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
  }
}
