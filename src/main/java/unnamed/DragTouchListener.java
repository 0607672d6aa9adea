/*
 * Lets the user drag a layer's image within a CustomizeProductView and drop it on another layer. A
 * press on a layer that has a container and no resolution warning adds a translucent copy of its
 * bitmap to the view's root layout. Moves then place that copy under the finger and highlight the
 * layer beneath it. Release or cancel either exchanges the dragged layer with the layer under the
 * last touch point or, over no layer, removes the dragged layer's image. The floating image, grab
 * offset and dragged layer are kept in fields between events, so one instance handles one drag at
 * a time.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;

import print.io.beans.producttemplate.Layer;
import print.io.imageloader.MyImageView;
import print.io.view.CustomizeProductView;

public class DragTouchListener implements OnTouchListener {

    /**
     * Distance from the finger to the layer's top-left corner, held fixed so the copy does not
     * jump to put its corner under the finger.
     */
    private PointF              grabOffset = new PointF();
    /**
     * Last raw screen position, used for layer hit tests and, on release, to pick the drop target.
     */
    private PointF              touchPoint = new PointF();
    private MyImageView            dragImage;
    private RelativeLayout.LayoutParams dragParams;
    private boolean             dragging;
    /**
     * Status bar height, measured once at construction and subtracted from the vertical margins.
     */
    private int                 statusBarOffset;
    private Layer               draggedLayer;

    public DragTouchListener(FragmentActivity activity) {
        statusBarOffset = ViewUtils.getStatusBarHeight(activity);
    }

    @SuppressLint({ "ClickableViewAccessibility", "NewApi" })
    @Override public boolean onTouch(final View view, MotionEvent event) {
        if(view instanceof CustomizeProductView) {
            final CustomizeProductView customizeView = (CustomizeProductView) view;
            // Fresh params are made for every event, but they are applied only on down and move.
            dragParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            switch(event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if(dragging) {
                    touchPoint.x = event.getRawX();
                    touchPoint.y = event.getRawY();

                    if(dragImage != null) {
                        // Raw x 300 with a grab offset of 50 gives a left margin of 250 and a
                        // right margin of -250; each opposite margin is the negated value.
                        dragParams.leftMargin = (int) (touchPoint.x - grabOffset.x);
                        dragParams.rightMargin = (int) -(touchPoint.x - grabOffset.x);
                        dragParams.topMargin = (int) (touchPoint.y - grabOffset.y - statusBarOffset);
                        dragParams.bottomMargin = (int) -(touchPoint.y - grabOffset.y - statusBarOffset);
                        dragImage.setLayoutParams(dragParams);
                    }

                    // The highlight follows the layer under the finger and may be null when the
                    // finger is over no layer.
                    customizeView.setHighlightedLayer(customizeView.getLayerAt(touchPoint));
                    customizeView.postInvalidate();
                }
                break;

            case MotionEvent.ACTION_DOWN:
                touchPoint.x = event.getRawX();
                touchPoint.y = event.getRawY();
                // A press on no layer, on a layer with a resolution warning, or on one without a
                // container starts no drag, but the event is still consumed.
                Layer layer = customizeView.getLayerAt(touchPoint);
                if(layer != null && !layer.hasResolutionWarning(false)) {
                    customizeView.fadeIn();
                    customizeView.setHighlightedLayer(layer);
                    if(layer.getContainer() != null) {
                        // Layer coordinates are multiplied by the view's global scale before
                        // comparing with event.getX; x 200 on a layer at x1 50 with scale 2 gives
                        // an offset of 100.
                        grabOffset.x = event.getX() - layer.getX1() * customizeView.getGlobalScale();
                        grabOffset.y = event.getY() - layer.getY1() * customizeView.getGlobalScale();
                        dragImage = new MyImageView(customizeView.getContext());
                        dragImage.setAlpha(0.4f);
                        dragImage.setImageBitmap(layer.getContainer().bitmap);
                        draggedLayer = layer;

                        dragParams.leftMargin = (int) (touchPoint.x - grabOffset.x);
                        dragParams.rightMargin = (int) -(touchPoint.x - grabOffset.x);
                        dragParams.topMargin = (int) (touchPoint.y - grabOffset.y - statusBarOffset);
                        dragParams.bottomMargin = (int) -(touchPoint.y - grabOffset.y - statusBarOffset);
                        customizeView.getRootLayout().addView(dragImage, dragParams);
                        dragging = true;
                        return true;
                    }
                }
                break;

            // Fading out and clearing the highlight happen on every release or cancel, even when
            // no drag was started.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                customizeView.fadeOut();
                if(dragging) {
                    dragging = false;
                    if(dragImage != null) {
                        // The drop target uses the last point recorded on down or move, not the
                        // position in the release event.
                        Layer dstLayer = customizeView.getLayerAt(touchPoint);
                        if(dstLayer != null) {
                            // The exchange reports completion through a callback, and the view is
                            // redrawn there.
                            Layer.exchange(customizeView.getContext(), customizeView, draggedLayer, dstLayer, new OnCompleteListener() {
                                @Override public void onComplete(boolean success) {
                                    customizeView.postInvalidate();
                                }
                            });
                        } else {
                            draggedLayer.removeImage();
                            customizeView.postInvalidate();
                        }
                        customizeView.getRootLayout().removeView(dragImage);
                        dragImage.setAlpha(1.0f);
                    }
                }
                customizeView.clearHighlight();
                break;
            }
            // Every event on a CustomizeProductView is consumed; any other view gets false, so its
            // own handling goes ahead.
            return true;
        }
        return false;
    }

}
