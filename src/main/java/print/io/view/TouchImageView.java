/*
 * Shows a layer's image behind a dimmed mask with a clear crop window centred in the view, and
 * lets the user drag, pinch-zoom and quarter-turn the image, then writes the result back into the
 * layer's container. setLayer stores the layer and bitmap and calls fitImage, which sizes the crop
 * window and builds the view matrix from the container's saved matrix; onSizeChanged repeats the
 * fit when the measured size changes. The touch listener, ScaleListener and the rotate task all
 * edit one shared matrix, and while the view is bounded they keep imageRect covering the crop
 * window. getCroppedBitmap cuts the crop window out of the drawing cache and writes that bitmap,
 * and a matrix in layer units, back to the container.
 */
package print.io.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.imageloader.MyImageView;

import unnamed.AppLog;
import unnamed.MatrixUtils;
import unnamed.ViewUtils;

@SuppressLint("ClickableViewAccessibility")
public class TouchImageView extends MyImageView {

	/**
	 * One handler for all instances; runnables from createUpdateRunnable post updater to it.
	 */
	static Handler handler = new Handler();

	/**
	 * DRAG only from ACTION_DOWN until ACTION_UP or ACTION_POINTER_UP; a pinch switches it to
	 * ZOOM, so moves after a pinch do not pan until the next ACTION_DOWN.
	 */
	private int touchMode = NONE;

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	/**
	 * lastPoint is the previous move position, so each move pans only by the step since then;
	 * downPoint stays at the first touch to tell a tap from a drag.
	 */
	private PointF lastPoint = new PointF();
	private PointF downPoint = new PointF();
	/**
	 * Image scale relative to the drawable, multiplied by each applied pinch factor and rotation
	 * cover factor; fitImage starts it from the container's matrix.
	 */
	double currentScale = 1;
	/**
	 * View pixels per layer unit times zoom, chosen so the crop window fills 75% of the view's
	 * tighter axis.
	 */
	private double fitScale = 1;
	// scale at which the image just covers the crop area
	double maxScale = 1;
	private int lastWidth, lastHeight;
	private ScaleGestureDetector scaleDetector;
	private Layer layer;
	private int layerScale;
	/**
	 * originalContainer is a copy taken in setLayer; container is the layer's own container and is
	 * overwritten by getCroppedBitmap.
	 */
	private LayerImageContainer originalContainer, container;
	private int drawableWidth, drawableHeight;
	private double zoom;
	private float[] matrixValues;
	private double focusX, focusY;

	/**
	 * baseRect is the drawable's own bounds and imageRect is that rectangle mapped by matrix into
	 * view pixels; both exist only when bounded, and each matrix change re-maps imageRect so the
	 * clamps read current edges.
	 */
	RectF imageRect = null, baseRect = null;
	/**
	 * When true, panning and zooming are not clamped to the crop window.
	 */
	boolean unbounded;

	private Paint overlayPaint;
	/**
	 * -2 means no frame: no framePaint is made and onDraw skips the fill.
	 */
	private int frameColor = -2;
	private Paint framePaint;

	private boolean hasTouched, editable = false;
	
	/**
	 * While true, touch events are returned unhandled, as when the view is not editable.
	 */
	boolean locked = false;

	Matrix matrix;
	int viewWidth, viewHeight;
	/**
	 * Crop window in view pixels: top-left corner and size, set by fitImage.
	 */
	double offsetX, offsetY, contentWidth, contentHeight;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		matrixValues = new float[9];
		overlayPaint = new Paint();
		overlayPaint.setColor(Color.BLACK);
		overlayPaint.setAlpha(128);
		overlayPaint.setStyle(Style.FILL);
		setOnTouchListener(new OnTouchListener() {
			PointF touchPoint = new PointF();

			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event to other handlers, so nothing moves.
				if (!editable || locked) {
					return false;
				}
				scaleDetector.onTouchEvent(event);
				// During a pinch the scale listener has already changed matrix, so the drag code
				// is skipped and the fingers' motion is not also applied as a pan.
				if (scaleDetector.isInProgress()) {
					setImageMatrix(matrix);
					invalidate();
					return true;
				}
				touchPoint.set(event.getX(), event.getY());
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastPoint.set(touchPoint);
					downPoint.set(lastPoint);
					touchMode = DRAG;
					hasTouched = true;
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchMode == DRAG) {

						double dx = touchPoint.x - lastPoint.x;
						double dy = touchPoint.y - lastPoint.y;
						lastPoint.set(touchPoint.x, touchPoint.y);
						
						// Clamp the step so no image edge moves inside the crop window. Example:
						// left edge at 90, offsetX 100, dx 20 gives 110 > 100, so dx becomes 10
						// and the edge stops on the window's left side.
						if (!unbounded)
						{
							if (dx + imageRect.left > offsetX) {
								dx = offsetX - imageRect.left;
							} else if (dx + imageRect.right < offsetX + contentWidth) {
								dx = offsetX + contentWidth - imageRect.right;
							}
	
							if (dy + imageRect.top > offsetY) {
								dy = offsetY - imageRect.top;
							} else if (dy + imageRect.bottom < offsetY + contentHeight) {
								dy = offsetY + contentHeight - imageRect.bottom;
							}
						}
						
						matrix.postTranslate((float) dx, (float) dy);
						// Keep imageRect in step with matrix for the next clamp.
						if (!unbounded)
							matrix.mapRect(imageRect, baseRect);
					}
					break;
				case MotionEvent.ACTION_UP:
					touchMode = NONE;
					int xDiff = (int) Math.abs(touchPoint.x - downPoint.x);
					int yDiff = (int) Math.abs(touchPoint.y - downPoint.y);
					// Less than 3 pixels each way between down and up counts as a tap and fires
					// the click listener.
					if (xDiff < 3 && yDiff < 3)
						performClick();

					hasTouched = true;
					break;
				// Lifting one finger of a pinch ends panning, so moves of the remaining finger do
				// not pan until the next ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_UP:
					touchMode = NONE;
					break;
				}
				setImageMatrix(matrix);
				invalidate();
				return true; // indicate event was handled
			}
		});
	}

	/**
	 * Returns without change when there is no drawable or it has zero width or height.
	 */
	private void fitImage() {

		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		if (d.getIntrinsicWidth() == 0 || d.getIntrinsicHeight() == 0) {
			return;
		}

		drawableWidth = d.getIntrinsicWidth();
		drawableHeight = d.getIntrinsicHeight();

		double freeWidth = viewWidth - drawableWidth * currentScale;
		double freeHeight = viewHeight - drawableHeight * currentScale;
		double paddingX = freeWidth / 2;
		double paddingY = freeHeight / 2;

		// Example: layer 400x300, zoom 1, view 800x800: min(2, 2.67) is 2, fitScale is 1.5, and
		// the crop window becomes 600x450 at offset (100, 175).
		contentWidth = layer.getWidth() * zoom;
		contentHeight = layer.getHeight() * zoom;

		// fit the crop area into the view, leaving a margin around it
		fitScale = 0.75 * Math.min(viewWidth / contentWidth, viewHeight / contentHeight);

		contentWidth *= fitScale;
		contentHeight *= fitScale;

		// A scale read from the container's matrix wins; -1 from getScale falls back to fitScale.
		currentScale = MatrixUtils.getScale(container.matrix);
		if (currentScale == -1) {
			currentScale = fitScale;
		}

		offsetX = (viewWidth - contentWidth) / 2;
		offsetY = (viewHeight - contentHeight) / 2;

		// The saved container matrix sits between a pre-scale by layerScale over
		// bitmapManagerScale and the post-scale and translate that place layer units into the crop
		// window; getCroppedBitmap undoes these steps in reverse order.
		matrix = new Matrix(container.matrix);
		matrix.preScale(layerScale / (float) layer.getContainer().bitmapManagerScale, layerScale
				/ (float) layer.getContainer().bitmapManagerScale);
		matrix.postScale((float) fitScale, (float) fitScale);
		matrix.postTranslate((float) offsetX, (float) offsetY);

		if (!unbounded) {
			baseRect = new RectF(0, 0, drawableWidth, drawableHeight);
			imageRect = new RectF();
			matrix.mapRect(imageRect, baseRect);
		}
		setImageMatrix(matrix);
		maxScale = computeMaxScale();
	}

	/**
	 * Returns currentScale times the larger of crop size over image size per axis. Example:
	 * currentScale 1.5, image 900x600, window 600x450 gives max(0.67, 0.75) = 0.75 and a result of
	 * 1.125. When unbounded the old value is kept.
	 */
	private double computeMaxScale() {
		double sx, sy;
		if (unbounded) {
			return maxScale;
		}
		matrix.mapRect(imageRect, baseRect);
		if (!unbounded) {
			sx = contentWidth / imageRect.width();
			sy = contentHeight / imageRect.height();
			
			matrix.mapRect(imageRect, baseRect);
		}
		sx = contentWidth / imageRect.width();
		sy = contentHeight / imageRect.height();
		return currentScale * Math.max(sx, sy);

	}

	/**
	 * Each run counts one pending update and posts updater, which applies matrix on the handler's
	 * thread and counts it back down.
	 */
	public Runnable createUpdateRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				pendingUpdates.incrementAndGet();
				handler.post(updater);
			}
		};
	}

	/**
	 * Turns the image a quarter turn clockwise about the centre of the crop area. A bounded image
	 * that no longer covers the crop area is scaled up about that centre and moved back over it.
	 */
	public Runnable createRefreshTask() {
		return new Runnable() {
			@Override
			public void run() {
				float centerX = (float) (offsetX + contentWidth / 2);
				float centerY = (float) (offsetY + contentHeight / 2);
				matrix.postRotate(90, centerX, centerY);
				if (!unbounded) {
					matrix.mapRect(imageRect, baseRect);
					// Example: after turning, a 450x600 image over a 600x450 window gives
					// max(1.33, 0.75) = 1.33, so the image grows by a third about the window
					// centre.
					double cover = Math.max(contentWidth / imageRect.width(), contentHeight / imageRect.height());
					if (cover > 1) {
						matrix.postScale((float) cover, (float) cover, centerX, centerY);
						currentScale *= cover;
						matrix.mapRect(imageRect, baseRect);
					}
					// Then shift the image back so no edge lies inside the window, as the drag
					// clamp does.
					double dx = 0, dy = 0;
					if (imageRect.left > offsetX) {
						dx = offsetX - imageRect.left;
					} else if (imageRect.right < offsetX + contentWidth) {
						dx = offsetX + contentWidth - imageRect.right;
					}
					if (imageRect.top > offsetY) {
						dy = offsetY - imageRect.top;
					} else if (imageRect.bottom < offsetY + contentHeight) {
						dy = offsetY + contentHeight - imageRect.bottom;
					}
					matrix.postTranslate((float) dx, (float) dy);
					matrix.mapRect(imageRect, baseRect);
					maxScale = computeMaxScale();
				}
				createUpdateRunnable().run();
			}
		};
	}

	/**
	 * Applies pinch factors to the shared matrix about the gesture focus.
	 */
	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private ScaleListener() {
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			double streamScale = detector.getScaleFactor();

			// A factor is applied only when unbounded or when the new scale stays above maxScale;
			// a step that would reach or pass below it is dropped whole. Example: currentScale
			// 1.2, maxScale 1.125, factor 0.9 gives 1.08 and is ignored.
			if (unbounded || !(streamScale * currentScale <= maxScale)) {

				currentScale *= streamScale;
				focusX = detector.getFocusX();
				focusY = detector.getFocusY();
				matrix.postScale((float) streamScale, (float) streamScale, detector.getFocusX(),
						detector.getFocusY());

				// Scaling about a focus away from the window centre can uncover an edge, so shift
				// back by the gap on each axis.
				if (!unbounded) {
					matrix.mapRect(imageRect, baseRect);
					double defX = 0, defY = 0;

					if (imageRect.left > offsetX) {
						defX = offsetX - imageRect.left;
					} else if (imageRect.right < offsetX + contentWidth) {
						defX = offsetX + contentWidth - imageRect.right;
					}

					if (imageRect.top > offsetY) {
						defY = offsetY - imageRect.top;
					} else if (imageRect.bottom < offsetY + contentHeight) {
						defY = offsetY + contentHeight - imageRect.bottom;

					}

					if (defX != 0 || defY != 0) {
						matrix.postTranslate((float) defX, (float) defY);
						matrix.mapRect(imageRect, baseRect);
					}
				}
			}

			return true;
		}
	}

	/**
	 * Runs on the handler; pendingUpdates counts posts not yet applied.
	 */
	Runnable updater = new Runnable() {
		public void run() {
			setImageMatrix(matrix);
			pendingUpdates.decrementAndGet();
		}
	};

	AtomicInteger pendingUpdates = new AtomicInteger(0);

	/**
	 * Stores the layer and bitmap, keeps a copy of the container as it was, and fits the image; if
	 * the view has no size yet, onSizeChanged fits again once it is measured.
	 */
	public void setLayer(Layer layer, Bitmap bitmap, int layerScale, double zoom, boolean unbounded, int frameColor) {
		this.layer = layer;
		this.bitmap = bitmap;
		this.layerScale = layerScale;
		container = layer.getContainer();
		originalContainer = new LayerImageContainer();
		originalContainer.copyFrom(container);
		this.zoom = zoom;
		setImageBitmap(bitmap);
		this.unbounded = unbounded;
		this.frameColor = frameColor;
		if (frameColor != -2) {
			framePaint = new Paint();
			framePaint.setColor(frameColor);
			framePaint.setStyle(Style.FILL);
		}

		fitImage();
	}

	private Bitmap bitmap;

	/**
	 * Cuts the crop window out of the view's drawing cache, so the bitmap holds what is drawn
	 * there, frame fill included, then scales it by 1/fitScale back to layer size times zoom.
	 */
	public Bitmap getCroppedBitmap() {

		Matrix matrix = new Matrix(getImageMatrix());
		matrix.getValues(matrixValues);

		// Translation part of the current view matrix, used only in the debug log.
		double contentOffsetX = matrixValues[2];
		double contentOffsetY = matrixValues[5];

		if (bitmap != null) {
			AppLog.debug("Bitmap: W:" + bitmap.getWidth() + " H:" + bitmap.getHeight());
		}
		AppLog.debug("Crop:   X1:" + (int) ((offsetX - contentOffsetX) / currentScale) + " Y1:" + (int) ((offsetY - contentOffsetY) / currentScale));
		AppLog.debug("        X2:" + (int) (contentWidth / currentScale) + " Y2:" + (int) (contentHeight  / currentScale));

		this.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
		buildDrawingCache();
		Bitmap croppedBitmap = Bitmap.createBitmap(getDrawingCache(), (int) offsetX,
				(int) offsetY, (int) contentWidth, (int) contentHeight);

		croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap,
				(int) Math.ceil(croppedBitmap.getWidth() / fitScale),
				(int) Math.ceil(croppedBitmap.getHeight() / fitScale), true);

		container.bitmap = croppedBitmap;

		AppLog.debug("cropped... cropRectOffsetX:" + offsetX + " cropRectOffsetY:" + offsetY);
		AppLog.debug("cropped... transX:" + contentOffsetX + " transY:" + contentOffsetY);

		// Reverse of fitImage: remove the window offset, undo fitScale, then undo the layer
		// pre-scale, leaving a matrix in layer units for the container.
		matrix.postTranslate((float) -offsetX, (float) -offsetY);

		matrix.postScale((float) (1f / fitScale), (float) (1f / fitScale));

		matrix.preScale((float) (layer.getContainer().bitmapManagerScale) / layerScale, (float) (layer.getContainer().bitmapManagerScale)
				/ layerScale);

		container.matrix = new Matrix(matrix);

		ViewUtils.logMatrix(container.matrix, "saving matrix:");

		// Free the cache so the next crop builds it from the current drawing.
		destroyDrawingCache();

		return croppedBitmap;
	}
	
	/**
	 * Runs the crop for its writes to container and returns that container.
	 */
	public LayerImageContainer getCroppedContainer() {
		getCroppedBitmap();
		return container;
	}

	/**
	 * The frame fill goes under the image and the four dim strips over it: top and bottom span the
	 * full width, left and right only the window's height.
	 */
	@Override
	public void onDraw(Canvas canvas) {

		if (frameColor != -2)
			canvas.drawRect((float) offsetX, (float) offsetY, (float) (offsetX + contentWidth), (float) (offsetY + contentHeight), framePaint);

		super.onDraw(canvas);

		canvas.drawRect(0, 0, viewWidth, (float) offsetY, overlayPaint);
		canvas.drawRect((float) (offsetX + contentWidth), (float) offsetY, viewWidth, (float) (offsetY + contentHeight), overlayPaint);
		canvas.drawRect(0, (float) offsetY, (float) offsetX, (float) (offsetY + contentHeight), overlayPaint);
		canvas.drawRect(0, (float) (offsetY + contentHeight), viewWidth, viewHeight, overlayPaint);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		// Skip when the size has not changed or is still zero, so the matrix is not rebuilt
		// needlessly or from an empty view.
		if (lastWidth == viewWidth && lastHeight == viewHeight || viewWidth == 0 || viewHeight == 0) {
			return;
		}

		lastWidth = viewWidth;
		lastHeight = viewHeight;

		fitImage();

	}

	/**
	 * Touches are ignored until this is set true.
	 */
	public void setEnabledForEditing(boolean editable) {
		this.editable = editable;
	}

}
