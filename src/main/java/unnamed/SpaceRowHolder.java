/*
 * Holds the views of one row: a page image and an overlay image, each bound to its own layer, plus
 * a quantity label, a progress bar and a resolution warning. Only the page image gets the gesture
 * listener. Tapping the warning reports to that same listener that this row's swipe opened,
 * passing the row's root view. index is public and is not set here.
 */
package unnamed;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import print.io.R;
import print.io.beans.producttemplate.Layer;
import print.io.imageloader.MyImageViewBookProduct;

public class SpaceRowHolder {
    public MyImageViewBookProduct pageImage;
    public MyImageViewBookProduct overlayImage;
    public TextView quantityText;
    public ProgressBar progressBar;
    public View resolutionWarning;
    public int index;
    private SwipeStateListener gestureListener;
    private View itemView;

    public SpaceRowHolder(View view, Layer pageLayer, Layer overlayLayer, SwipeStateListener gestureListener) {
        itemView = view;
        this.gestureListener = gestureListener;
        
        pageImage = (MyImageViewBookProduct) view.findViewById(R.id.imageview_stickerbook);
        pageImage.setLayer(pageLayer);
        pageImage.setGestureListener(gestureListener);
        
        overlayImage = (MyImageViewBookProduct) view.findViewById(R.id.imageview_overlay);
        overlayImage.setLayer(overlayLayer);
        quantityText = (TextView) view.findViewById(R.id.textview_quantity);
        progressBar = (ProgressBar) view.findViewById(R.id.image_progress);
        
        resolutionWarning = view.findViewById(R.id.view_resolution_warning);
        resolutionWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Qualified with SpaceRowHolder.this to reach the outer holder's fields from
                // inside the click listener.
                SpaceRowHolder.this.gestureListener.onSwipeOpened(SpaceRowHolder.this.itemView);
            }
        });
    }
}
