/*
 * Lists photos as thumbnails in a six-column grid and lets each thumbnail be dragged onto a layer
 * of CustomizeProductView. Each recycled row keeps a PhotoHolder that loads the photo's file from
 * photoDir and marks photos in the selection set, which addPhoto and clearSelection maintain.
 * Every holder gets its own touch listener. On down it hides the panels and fades the view in. On
 * move it either hands mostly horizontal gestures back to the parent or starts a drag with a
 * translucent copy added to rootLayout, then highlights the layer under the finger. On up or
 * cancel it fills that layer with the photo, removes the copy and clears the highlight.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import print.io.ActivityCustomizeProduct;
import print.io.R;
import print.io.beans.GenericPhoto;
import print.io.beans.producttemplate.Layer;
import print.io.imageloader.MyImageView;
import print.io.view.CustomizeProductView;

@SuppressLint("ClickableViewAccessibility")
public class PhotoAdapter<F extends GenericPhoto> extends PhotoGridAdapter<F> {
    private Set<F> selectedPhotos;
    private ActivityCustomizeProduct activity;
    private CustomizeProductView customizeView;
    private ViewGroup rootLayout;
    private int statusBarHeight;
    private int navigationBarHeight;
    private float density;
    /**
     * Passed to populateLayerWithImage; it uses postInvalidate, which, unlike invalidate, may be
     * called off the UI thread.
     */
    private OnCompleteListener touchListener = new OnCompleteListener() {
        @Override
        public void onComplete(boolean success) {
            customizeView.postInvalidate();
        }
    };

    public PhotoAdapter(ActivityCustomizeProduct context, CustomizeProductView customizeView) {
        super(context);
        activity = context;
        // Density and the bar heights are cached once to size and position the drag copy.
        density = getContext().getResources().getDisplayMetrics().density;
        statusBarHeight = ViewUtils.getStatusBarHeight(getContext());
        navigationBarHeight = ViewUtils.getNavigationBarHeight(getContext());
        this.customizeView = customizeView;
        rootLayout = customizeView.getRootLayout();
        selectedPhotos = new HashSet<F>();
    }
    
    /**
     * One listener per holder, so the drag state fields below are never shared between thumbnails.
     */
    private View.OnTouchListener createDragListener(final PhotoHolder holder) {
        return new View.OnTouchListener() {
            private int offset = 50;
            private MyImageView dragImage = null;
            // The copy is a square of 2 × offset × density pixels; for example, density 3 gives
            // 300 px.
            private RelativeLayout.LayoutParams dragParams = new RelativeLayout.LayoutParams((int) (2 * offset * density),
                    (int) (2 * offset * density));
            private PointF startPoint = new PointF();
            private PointF touchPoint = new PointF();
            private PointF rawPoint = new PointF();
            private boolean dragging = false;
            
            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchPoint.x = event.getX();
                touchPoint.y = event.getY();
                rawPoint.x = event.getRawX();
                rawPoint.y = event.getRawY();
                
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        activity.hideAllPanels();
                        customizeView.fadeIn();
                        startPoint.set(touchPoint);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (!dragging) {
                            // A mostly horizontal move, with dx more than three times dy (for
                            // example dx 40, dy 10, since 40 > 30), is declined so the parent can
                            // take it. Any other first move, including one with no displacement,
                            // starts the drag. The test runs only until dragging is set.
                            if (Math.abs(touchPoint.x - startPoint.x) > 3 * Math.abs(touchPoint.y - startPoint.y)) {
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                return false;
                            }
                            
                            dragging = true;
                            // Stops the parent from intercepting the rest of this gesture once a
                            // drag has begun.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            
                            dragImage = new MyImageView(v.getContext());
                            dragImage.setAlpha(0.4f);
                            // The cast holds because the listener is attached only to the holder's
                            // image view.
                            dragImage.setImageDrawable(((MyImageView) v).getDrawable());
                            dragImage.setCacheKey(((MyImageView) v).getCacheKey());
                            dragImage.setAdjustViewBounds(true);
                            dragImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            
                            // The first placement puts the copy around the raw touch point; the
                            // negative right and bottom margins let it extend past the edges of
                            // the root layout.
                            dragParams.leftMargin = (int) rawPoint.x - offset;
                            dragParams.topMargin = (int) rawPoint.y - offset;
                            dragParams.rightMargin = -2 * offset;
                            dragParams.bottomMargin = -2 * offset - navigationBarHeight;
                            rootLayout.addView(dragImage, dragParams);
                        }
                        
                        if (dragImage != null) {
                            // Later positions subtract the grab point inside the thumbnail and the
                            // status bar height. For example, raw (500,800), start (20,30), status
                            // bar 60 and offset 50 give left 430 and top 660.
                            dragParams.leftMargin = (int) (rawPoint.x - startPoint.x) - offset;
                            dragParams.topMargin = (int) (rawPoint.y - startPoint.y - statusBarHeight) - offset;
                            dragImage.setLayoutParams(dragParams);
                        }
                        
                        // Recomputed on every move; getLayerAt may return null, which the drop
                        // step below checks for.
                        customizeView.setHighlightedLayer(customizeView.getLayerAt(rawPoint));
                        customizeView.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        customizeView.fadeOut();
                        
                        // A tap that never became a drag only fades out and clears the highlight.
                        if (dragging) {
                            if (dragImage != null) {
                                Layer layer = customizeView.getLayerAt(rawPoint);
                                if (layer != null) {
                                    layer.populateLayerWithImage(getContext(), holder.photo, 
                                            customizeView.getGlobalScale(), touchListener);
                                }
                                
                                rootLayout.removeView(dragImage);
                                dragImage.setAlpha(1f);
                            }
                            
                            dragging = false;
                        }
                        
                        customizeView.clearHighlight();
                        break;
                    }
                }
                
                // The event is consumed in every case except the declined horizontal move.
                return true;
            }
        };
    }

    class PhotoHolder {
        public MyImageView image;
        public ProgressBar progressBar;
        public View overlay;
        public ImageView checkIcon;
        /**
         * Set by bind and read when a drag is dropped.
         */
        private F photo;

        public PhotoHolder(View convertView) {
            image = (MyImageView) convertView.findViewById(R.id.image);
            progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            progressBar.setProgress(0);
            
            overlay = convertView.findViewById(R.id.overlay_translucent);
            checkIcon = (ImageView) convertView.findViewById(R.id.imageview_check);
            image.setOnTouchListener(createDragListener(this));
        }
        
        public void bind(F photo) {
            this.photo = photo;
            
            // The path is built as photoDir/uniqueId.jpg; for example, id abc gives
            // <photoDir>/abc.jpg.
            final String path = photoDir.getAbsolutePath() + File.separatorChar + photo.getUniqueId() + ".jpg";
            ImageLoader.load(getContext(), path, image, R.drawable.placeholder_three_dots, columnWidth, null);
            
            // Both branches set visibility because a recycled row keeps the previous photo's
            // state.
            if (selectedPhotos.contains(photo)) {
                overlay.setVisibility(View.VISIBLE);
                checkIcon.setVisibility(View.VISIBLE);
            } else {
                overlay.setVisibility(View.INVISIBLE);
                checkIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected int getColumnCount() {
        return 6;
    }
    
    public void addPhoto(F photo) {
        selectedPhotos.add(photo);
    }
    
    public void clearSelection() {
        selectedPhotos.clear();
    }

    @Override
    public int getCount() {
        // A null photo list counts as empty.
        return photos != null ? photos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return photos != null ? photos.get(position) : null;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        F photo = (F) getItem(position);
        PhotoHolder holder;
        
        // A reused view carries its holder in the tag, so the holder and its drag listener are
        // created only once per view.
        if (convertView != null) {
            holder = (PhotoHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.item_selected_photo, parent, false);
            holder = new PhotoHolder(convertView);
            convertView.setTag(holder);
        }
        
        holder.bind(photo);
        return convertView;
    }
}
