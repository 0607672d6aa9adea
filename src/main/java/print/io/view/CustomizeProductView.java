/*
 * An Android view that draws one printable side (a Space) of a product, scaled to fit the space it
 * is given, and places EditText and image child views for its layers into its parent FrameLayout.
 * attach() builds the paints and gesture detector, and setCustomizeProductViewListener() supplies
 * the host callbacks. setSpace() then starts asynchronous bitmap downloads through
 * loadLayerImages(), counted by a CountDownLatch. onMeasure() computes globalScale and schedules
 * measureCheckRunnable, which waits on a worker thread for the downloads and then runs
 * createDesignBitmaps2() on the UI thread to scale bitmaps and add child views. Until that
 * finishes, layoutLatch holds back postInvalidate(); onDraw() composites all layers once it is
 * released.
 */
package print.io.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import print.io.R;
import print.io.beans.producttemplate.Font;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.Layer.FontHAlignment;
import print.io.beans.producttemplate.Layer.FontVAlignment;
import print.io.beans.producttemplate.Layer.LayerType;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.Space;
import print.io.imageloader.MyImageView;
import print.io.superactivities.SuperActivityCustomize;

import unnamed.RecyclableBitmapDrawable;
import unnamed.BitmapLoadCallback;
import unnamed.ImageLoader;
import unnamed.StringUtils;
import unnamed.ConsumingGestureListener;
import unnamed.ViewUtils;

/**
 * Child views are added to and removed from getParent(), so layer editing and selection outlines
 * only appear when this view sits directly in a FrameLayout. The listener must be set before
 * setSpace() or touch handling, because those paths call it without a null check.
 */
public class CustomizeProductView extends View {

    /**
     * Callbacks supplied by the host screen. isBusy() suppresses tap dispatch and swallows
     * unconsumed touches, and canTouchLayer() decides whether a text layer's EditText handles
     * touches itself. The four getters are read once, in setCustomizeProductViewListener(), so
     * their later return values have no effect until the listener is set again.
     */
    public interface CustomizeProductListener {
        public boolean isBusy();

        public void onRefresh();
        public void onFocusChanged(boolean bHasFocus);
        public boolean canTouchLayer(Layer layer);

        public LayerDoubleTapListener getDoubleTapListener();
        public LayerSingleTapListener getSingleTapListener();
        public SwipeListener getSwipeListener();
        public OnTouchListener getTouchListener();

        public void onReset();
    }

    /**
     * layerId comes from getLayerIdAt(), so only IMAGE layers under the tap ever reach this
     * callback.
     */
    public interface LayerDoubleTapListener {
        public void onLayerDoubleTap(CustomizeProductView v, String layerId);
    }

    /**
     * Fired from onSingleTapConfirmed, so it is delayed until the detector rules out a double tap.
     */
    public interface LayerSingleTapListener {
        public void onLayerSingleTap(CustomizeProductView v, String layerId);
    }

    /**
     * Fired from onFling, and only when horizontal velocity outweighs vertical velocity.
     */
    public interface SwipeListener {
        public void onSwipeLeft();
        public void onSwipeRight();
    } 

    private FragmentActivity activity;
    private Layer selectedLayer;
    private SelectedLayerView selectionView;
    private Layer focusedTextLayer;
    private Space space;
    private GestureDetector gestureDetector;
    private float globalScale = 1.0f;
    private int canvasWidth, canvasHeight;
    private int sideIndex;
    private int windowX;
    private int windowY;

    /**
     * The value -2 means no tint. Any other value is applied to the design bitmap with MULTIPLY in
     * initDesignCanvas(); it is set through setSpace().
     */
    private int selectedColor = -2;

    private Bitmap overlayBitmap;

    private Paint borderPaint;
    private Paint highlightPaint;

    private boolean drawResolutionWarnings = true;
    private Paint warningPaint;
    private Bitmap warningIcon;
    private Matrix iconMatrix;

    private Paint clearPaint;
    private Canvas canvas;

    /**
     * Alpha shared by the highlight and border paints, kept between 0 and 64 by fadeIn() and
     * fadeOut(), and written from their background threads.
     */
    private int overlayAlpha;
    private Layer highlightedLayer;

    /**
     * Monitor held by each fade thread for its whole loop, so a fade started while another runs
     * waits until the first reaches its end value.
     */
    private Object lock = new Object();

    /**
     * Incremented on every createDesignBitmaps2() call, including the zero-size early return.
     * measureCheckRunnable converts the count into the same number of onRefresh() calls.
     */
    private int pendingRefreshes;

    // design layer resources
    private int screenHeight;
    /**
     * Screen dimensions passed to ImageLoader as the target size for every download.
     */
    private int screenWidth;
    /**
     * Full-canvas bitmaps taken from the first layer when it is a DESIGN layer; designBitmap and
     * overlayBitmap are their copies scaled to the measured canvas.
     */
    private Bitmap backgroundImage;
    private Bitmap overlayImage;
    private Bitmap designBitmap;
    private RelativeLayout rootLayout;

    /**
     * Holds a count of 1 for each load. It is counted down at the end of createDesignBitmaps2(),
     * or when a new load replaces it. While it is closed, postInvalidate() keeps rescheduling
     * itself instead of drawing.
     */
    private CountDownLatch layoutLatch;
    /**
     * The measure worker waits on this latch before building bitmaps. It opens when every download
     * of the current load has reported back, and is created already open when there is nothing to
     * download.
     */
    private CountDownLatch backgroundLoadLatch;
    /**
     * Identifies the newest download latch, so callbacks from a superseded load never open
     * backgroundLoadLatch.
     */
    private CountDownLatch currentLoadLatch;
    /**
     * Downloaded bitmaps keyed by layer, filled by ImageLoader callbacks. They are replaced with
     * new maps on each load, and the callbacks use map identity to detect that they are stale.
     */
    private Map<Layer, Bitmap> designLayerImages;
    private Map<Layer, Bitmap> overlayLayerImages;

    private LayerDoubleTapListener doubleTapListener;
    private LayerSingleTapListener singleTapListener;
    private OnTouchListener touchListener;
    private SwipeListener swipeListener;
    /**
     * Layout params captured before this view first resized itself. setSpace() restores them, so
     * the next measure sees the full available area instead of the previous side's fitted size.
     */
    private FrameLayout.LayoutParams baseLayoutParams;

    private CustomizeProductListener listener;

    public CustomizeProductView(Context context) {
        this(context, null, 0);
    }


    public CustomizeProductView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomizeProductView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    private void createDesignBitmaps2(final int outWidth, final int outHeight) {
        // Counted before the zero-size check, so the caller still issues a refresh for this
        // attempt.
        pendingRefreshes++;
        if((outWidth == 0) || (outHeight == 0)) {
            return;
        }

        Log.i("CustomizeProductView", "createDesignBitmaps(" + outWidth + ", " + outHeight + ")");

        // custom setLayoutParams() for design canvas view
        if(baseLayoutParams == null) {
            // Captured only on the first build; later builds would otherwise record the
            // already-fitted size.
            baseLayoutParams = new FrameLayout.LayoutParams(getLayoutParams());
        }
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getLayoutParams());
        params.width = outWidth;
        params.height = outHeight;
        // Causes another measure pass. That pass reschedules measureCheckRunnable, which skips
        // rebuilding when the measured size still equals canvasWidth and canvasHeight.
        setLayoutParams(params);

        // create design bitmap
        Bitmap oldDesignBitmap = designBitmap;
        if(backgroundImage != null) {
            designBitmap = Bitmap.createScaledBitmap(backgroundImage, outWidth, outHeight, true);
            initDesignCanvas(outWidth, outHeight);
        } else {
            designBitmap = null;
        }
        // The old bitmap is recycled only after the field points at its replacement, or after the
        // field is set to null.
        ViewUtils.recycleBitmap(oldDesignBitmap);

        // create overlay bitmap
        Bitmap oldOverlayBitmap = overlayBitmap;
        if(overlayImage != null) {
            overlayBitmap = Bitmap.createScaledBitmap(overlayImage, outWidth, outHeight, true);
        } else {
            overlayBitmap = null;
        }
        ViewUtils.recycleBitmap(oldOverlayBitmap);

        FrameLayout parentLayout;
        if(getParent() instanceof FrameLayout) {
            parentLayout = (FrameLayout) getParent();
        } else {
            Log.e("CustomizeProductView", "CustomizeProductView needs to be inside FrameLayout");
            parentLayout = null;
        }

        // Child views are created again on every build; loadLayerImages() removes the previous
        // ones through removeLayerViews() before a new side is loaded.
        for(final Layer layer : space.getLayers()) {
            Bitmap b = designLayerImages != null ? designLayerImages.get(layer) : null;
            if(b != null) {
                layer.setContainer(new LayerImageContainer());
                // Scaled to the whole canvas size rather than the layer's rectangle; onDraw()
                // draws it with its top-left corner at the layer's scaled x1, y1.
                layer.getContainer().bitmap = Bitmap.createScaledBitmap(b, outWidth, outHeight, true);
            }

            if(parentLayout != null) {
                Bitmap o = overlayLayerImages != null ? overlayLayerImages.get(layer) : null;
                if(o != null) {
                    // A layer with an overlay image gets an image view instead of an EditText,
                    // even when it is also a TEXT layer, because this branch is checked first.
                    MyImageView imageView = createImageView(layer);
                    parentLayout.addView(imageView);
                    imageView.setImageBitmap(o);
                } else if(layer.getType() == Layer.LayerType.TEXT) {
                    EditText editText = createEditText(layer);
                    layer.setEditText(editText);
                    parentLayout.addView(editText);
                }
            }
        }

        updateSelectionView();
        layoutLatch.countDown();
        postInvalidate();
    }

    /**
     * Called once by each download callback. When the last task of a latch reports back, it
     * requests a redraw. It opens backgroundLoadLatch only if that latch still belongs to the
     * newest load, so a superseded load reaching zero does not release the measure worker.
     */
    private void signalLatchCounted(final CountDownLatch latch) {
        latch.countDown();
        if (latch.getCount() == 0) {
            postInvalidate();
            if (latch == currentLoadLatch) {
                backgroundLoadLatch.countDown();
            }
        }
    }

    @SuppressLint("RtlHardcoded")
    private EditText createEditText(final Layer layer) {
        int editTextWidth = Math.round(layer.getWidth() * globalScale);
        int editTextHeight = Math.round(layer.getHeight() * globalScale);
        int editTextX = Math.round(layer.getX1() * globalScale);
        int editTextY = Math.round(layer.getY1() * globalScale);

        Font font = layer.getFont();

        // Any size below 1, including an unset 0, becomes 42 and is stored on the layer.
        if(layer.getFontSize() < 1) {
            layer.setFontSize(42);
        }
        float textSize = ViewUtils.getScaledArea(layer.getFontSize(), globalScale);

        if(layer.getFontHAlignment() == null) {
            layer.setFontHAlignment(FontHAlignment.CENTER);
        }
        FontHAlignment hAlign = layer.getFontHAlignment();

        if(layer.getFontVAlignment() == null) {
            layer.setFontVAlignment(FontVAlignment.MIDDLE);
        }
        FontVAlignment vAlign = layer.getFontVAlignment();

        // Color.parseColor() throws IllegalArgumentException for text it cannot parse; only empty
        // colors are replaced with black here.
        if(StringUtils.isEmpty(layer.getColor())) {
            layer.setColor("#000000");
        }
        String textColor = layer.getColor();
        String text = layer.getText();

        EditText editText = new EditText(activity);
        FrameLayout.LayoutParams editTextLayoutParams = new FrameLayout.LayoutParams(editTextWidth, editTextHeight);
        editTextLayoutParams.leftMargin = editTextX;
        editTextLayoutParams.topMargin = editTextY;
        editText.setLayoutParams(editTextLayoutParams);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setPadding(0, 0, 0, 0);

        ViewUtils.setTypefaceFromAsset(editText, "fonts/" + font.getFileName());

        editText.setTextSize(textSize);

        // The horizontal and vertical choices are OR-ed into one gravity. For example, LEFT with
        // TOP gives Gravity.LEFT | Gravity.TOP, and an unmatched value contributes 0.
        int gravityH = 0;
        if(hAlign == FontHAlignment.LEFT) {
            gravityH = Gravity.LEFT;
        } else if(hAlign == FontHAlignment.CENTER) {
            gravityH = Gravity.CENTER_HORIZONTAL;
        } else if(hAlign == FontHAlignment.RIGHT) {
            gravityH = Gravity.RIGHT;
        }
        if(vAlign == FontVAlignment.TOP) {
            gravityH |= Gravity.TOP;
        } else if(vAlign == FontVAlignment.MIDDLE) {
            gravityH |= Gravity.CENTER_VERTICAL;
        } else if(vAlign == FontVAlignment.BOTTOM) {
            gravityH |= Gravity.BOTTOM;
        }
        editText.setGravity(gravityH);

        editText.setTextColor(Color.parseColor(textColor));
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setText(text);

        final OnFocusChangeListener editListener = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                // Selection follows focus: gaining focus selects this layer and draws its outline,
                // and losing focus clears it.
                setSelectedLayer(hasfocus ? layer : null);

                // track which layer we are editing
                if(hasfocus) {
                    if (activity instanceof SuperActivityCustomize) {
                        ((SuperActivityCustomize) activity).updateAlignmentButtons(layer);
                    }
                    listener.onFocusChanged(true);
                    // Finds the TEXT layer whose EditText is the focused view by identity and
                    // records it as the focused text layer.
                    for(Layer l : space.getLayers()) {
                        if(l.getType() == Layer.LayerType.TEXT) {
                            if(view == l.getEditText()) {
                                setFocusedTextLayer(l);
                                break;
                            }
                        }
                    }
                } else {
                    // Losing focus clears the focused layer and, through clearSelection(), removes
                    // the outline again.
                    setFocusedTextLayer(null);
                    clearSelection();
                }
            }
        };
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // keep the layer's text in sync as the user types
                layer.setText(s.toString());
            }
        });
        editText.setOnFocusChangeListener(editListener);
        final View parentView = this;
        final android.view.GestureDetector.OnGestureListener activeListener = new ConsumingGestureListener();
        // Each EditText gets its own detector, separate from the view-level gestureDetector.
        final android.view.GestureDetector detector = new android.view.GestureDetector(activity, activeListener);

        OnTouchListener ontouchlistener = new OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                // if the layer can't be touched, pass the event to this view
                if(listener.canTouchLayer(layer)) {
                    // A true return from an OnTouchListener stops the EditText's own handling, so
                    // a consumed event is given only to this view. When the detector does not
                    // consume it, false lets the EditText process it normally.
                    boolean success = detector.onTouchEvent(ev);
                    if(success) {
                        parentView.onTouchEvent(ev);
                    }
                    return success;
                } else {
                    // Shifts the event by the EditText's position in the parent, so its
                    // coordinates are relative to the parent FrameLayout rather than the EditText,
                    // then hands it to this view. offsetLocation() changes the event object
                    // itself.
                    ev.offsetLocation(view.getLeft(), view.getTop());
                    return parentView.onTouchEvent(ev);
                }
            }
        };
        editText.setOnTouchListener(ontouchlistener);

        return editText;
    }

    /**
     * Draws designBitmap onto itself and, when a tint is set, multiplies every pixel by
     * selectedColor. For example, a tint of 0xFF808080 turns white pixels into roughly mid-gray
     * and leaves black unchanged.
     */
    private void initDesignCanvas(int outWidth, int outHeight) {
        if(designBitmap == null) {
            designBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        }
        canvas = new Canvas(designBitmap);

        if(selectedColor != -2) {
            canvas.drawBitmap(designBitmap, 0, 0, null);
            canvas.drawColor(selectedColor, PorterDuff.Mode.MULTIPLY);
        } else {
            canvas.drawBitmap(designBitmap, 0, 0, null);
        }
    }

    /**
     * Only the size is set. With no margins, the view sits at the parent's top-left unless its
     * position is changed elsewhere.
     */
    private MyImageView createImageView(final Layer layer) {
        int outWidth = Math.round(layer.getWidth() * globalScale);
        int outHeight = Math.round(layer.getHeight() * globalScale);

        MyImageView imageView = new MyImageView(activity);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(outWidth, outHeight));
        return imageView;
    }

    /**
     * Rebuilds the selection outline on each call instead of moving it: the old outline view is
     * removed and a new one is sized to the selected layer's scaled rectangle. IMAGE layers get a
     * yellow outline with thickness 20 and dash 40, TEXT layers a red one with thickness 4 and
     * dash 20, and other types the view's defaults.
     */
    private void updateSelectionView() {
        if(getParent() instanceof FrameLayout) {
            FrameLayout parentLayout = (FrameLayout) getParent();

            if(selectedLayer != null) {
                int editTextX = Math.round(selectedLayer.getX1() * globalScale);
                int editTextY = Math.round(selectedLayer.getY1() * globalScale);
                int editTextWidth = Math.round(selectedLayer.getWidth() * globalScale);
                int editTextHeight = Math.round(selectedLayer.getHeight() * globalScale);

                if(selectionView != null) {
                    parentLayout.removeView(selectionView);
                }
                // set hard-coded selection colors depending on layer type
                selectionView = new SelectedLayerView(activity);
                switch(selectedLayer.getType()) {
                case IMAGE:
                    selectionView.setColor(0xffffff00);
                    selectionView.setThickness(20);
                    selectionView.setDashLength(40);
                    break;
                case TEXT:
                    selectionView.setColor(0xffff0000);
                    selectionView.setThickness(4);
                    selectionView.setDashLength(20);
                    break;
                default:
                    break;
                }
                FrameLayout.LayoutParams editTextLayoutParams = new FrameLayout.LayoutParams(editTextWidth, editTextHeight);
                editTextLayoutParams.leftMargin = editTextX;
                editTextLayoutParams.topMargin = editTextY;
                selectionView.setLayoutParams(editTextLayoutParams);
                parentLayout.addView(selectionView);
            } else {
                // The field keeps referring to the removed view; the next selection removes it
                // again before adding a new one.
                if(selectionView != null) {
                    parentLayout.removeView(selectionView);
                }
            }
        }
    }

    /**
     * Window offset used by getLayerIdAt() to compare layer rectangles with raw event coordinates.
     * Refreshed on each ACTION_DOWN and in onSizeChanged().
     */
    private void updateWindowLocation() {
        int location[] = new int[2];
        getLocationInWindow(location);
        windowX = location[0];
        windowY = location[1];
    }

    /**
     * Resets every per-side field, then starts one asynchronous download per needed image. Zeroing
     * canvasWidth and canvasHeight forces measureCheckRunnable to rebuild even if the new side
     * fits the same size. Needs at least one layer when space is set, because the first layer is
     * read without a size check.
     */
    private void loadLayerImages() {
        // Opens the previous load's latch before it is replaced.
        if(layoutLatch != null) {
            layoutLatch.countDown();
        }
        layoutLatch = new CountDownLatch(1);
        canvasWidth = 0;
        canvasHeight = 0;
        backgroundImage = null;
        overlayImage = null;
        designLayerImages = null;
        overlayLayerImages = null;

        removeLayerViews();

        if(space == null) {
            return;
        }

        if(ViewUtils.isStandardType(sideIndex)) {
            space.addTextLayerIfNecessary();
        }

        Layer firstLayer = space.getLayers().get(0);
        // Only a first layer of type DESIGN is treated this way; its background and overlay images
        // become the full-canvas backgroundImage and overlayImage.
        Layer firstLegacyLayer = firstLayer.getType() == Layer.LayerType.DESIGN ? firstLayer : null;
        // This count must match exactly the number of downloads started below, or the latch never
        // reaches zero and the worker gives up after 15 seconds. For example, a first DESIGN layer
        // with both URLs counts 2, another DESIGN layer with only an overlay URL counts 1, and a
        // DESIGN layer with both URLs counts 0, for a total of 3.
        int numTotalTasks = 0;
        if(firstLegacyLayer != null) {
            if(StringUtils.isNotEmpty(firstLegacyLayer.getBackgroundImageUrl())) {
                numTotalTasks++;
            }
            if(StringUtils.isNotEmpty(firstLegacyLayer.getOverlayImageUrl())) {
                numTotalTasks++;
            }
        }
        for(Layer layer : space.getLayers()) {
            if(layer.getType() == Layer.LayerType.DESIGN) {
                // The XOR admits only DESIGN layers that have exactly one of the two URLs.
                if(StringUtils.isNotEmpty(layer.getBackgroundImageUrl()) ^ StringUtils.isNotEmpty(layer.getOverlayImageUrl())) {
                    String url = null;
                    if(StringUtils.isNotEmpty(layer.getBackgroundImageUrl())) {
                        url = layer.getBackgroundImageUrl();
                        // exclude layer we'll be drawing to design
                        if(layer == firstLegacyLayer) {
                            url = null;
                        }
                    } else {
                        url = layer.getOverlayImageUrl();
                    }
                    if(url != null) {
                        numTotalTasks++;
                    }
                }
            }
        }

        // With nothing to download, the listener is reset and refreshed immediately.
        // backgroundLoadLatch is replaced by an already open one in this case.
        if(numTotalTasks == 0) {
            backgroundLoadLatch = new CountDownLatch(0);
            listener.onReset();
            listener.onRefresh();
            return;
        }



        final CountDownLatch latch = new CountDownLatch(numTotalTasks);
        currentLoadLatch = latch;
        // Closed until signalLatchCounted() sees this load's latch reach zero.
        backgroundLoadLatch = new CountDownLatch(1);
        if(firstLegacyLayer != null) {
            if(StringUtils.isNotEmpty(firstLegacyLayer.getBackgroundImageUrl())) {
                ImageLoader.loadBitmap(getContext(), firstLegacyLayer.getBackgroundImageUrl(),
                        screenWidth, screenHeight, new BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(RecyclableBitmapDrawable hb) {
                        // A failed download resets the listener but still counts down, so the wait
                        // ends even when images are missing.
                        if(hb != null) {
                            backgroundImage = hb.getBitmap();
                        } else {
                            Log.w("CustomizeProductView", "legacy background image download failed");
                            backgroundImage = null;
                            listener.onReset();
                        }
                        signalLatchCounted(latch);
                    }
                });
            }
            if(StringUtils.isNotEmpty(firstLegacyLayer.getOverlayImageUrl())) {
                ImageLoader.loadBitmap(getContext(), firstLegacyLayer.getOverlayImageUrl(),
                        screenWidth, screenHeight, new BitmapLoadCallback() {
                    @Override
                    public void onBitmapLoaded(RecyclableBitmapDrawable hb) {
                        if(hb != null) {
                            overlayImage = hb.getBitmap();
                        } else {
                            Log.w("CustomizeProductView", "legacy overlay image download failed");
                            overlayImage = null;
                            listener.onReset();
                        }
                        signalLatchCounted(latch);
                    }
                });
            }
        }

        // The local references are captured by the callbacks. If a later load has replaced the
        // fields, a callback recognises the mismatch and releases its bitmap instead of storing
        // it.
        final Map<Layer, Bitmap> localDesignLayerImages = new HashMap<Layer, Bitmap>(space.getLayers().size());
        designLayerImages = localDesignLayerImages;
        final Map<Layer, Bitmap> localOverlayLayerImages = new HashMap<Layer, Bitmap>(space.getLayers().size());
        overlayLayerImages = localOverlayLayerImages;
        for(final Layer layer : space.getLayers()) {
            if(layer.getType() == Layer.LayerType.DESIGN) {
                if(StringUtils.isNotEmpty(layer.getBackgroundImageUrl()) ^ StringUtils.isNotEmpty(layer.getOverlayImageUrl())) {
                    if(StringUtils.isNotEmpty(layer.getBackgroundImageUrl())) {
                        // skip drawing this design layer image if it will be drawn into designBitmap
                        if(layer == firstLegacyLayer) {
                            // Its background already went into backgroundImage above, and it was
                            // not counted as a separate task.
                            continue;
                        }
                        String url = layer.getBackgroundImageUrl();
                        ImageLoader.loadBitmap(getContext(), url, screenWidth, screenHeight, new BitmapLoadCallback() {
                            @Override
                            public void onBitmapLoaded(RecyclableBitmapDrawable hb) {
                                if(hb != null) {
                                    if(localDesignLayerImages == designLayerImages) {
                                        Log.d("CustomizeProductView", "design layer image loaded; waiting for measuring...");
                                        localDesignLayerImages.put(layer, hb.getBitmap());
                                    } else {
                                        // layers changed while this image was loading; release it
                                        ViewUtils.recycleHeldBitmap(hb);
                                    }
                                } else {
                                    Log.w("CustomizeProductView", "design layer image download failed");
                                    listener.onReset();
                                }
                                signalLatchCounted(latch);
                            }
                        });
                    } else {
                        String url = layer.getOverlayImageUrl();
                        ImageLoader.loadBitmap(getContext(), url, screenWidth, screenHeight, new BitmapLoadCallback() {
                            @Override
                            public void onBitmapLoaded(RecyclableBitmapDrawable hb) {
                                if(hb != null) {
                                    if(localOverlayLayerImages == overlayLayerImages) {
                                        Log.d("CustomizeProductView", "overlay layer image loaded; waiting for measuring...");
                                        localOverlayLayerImages.put(layer, hb.getBitmap());
                                    } else {
                                        ViewUtils.recycleBitmap(hb.getBitmap());
                                    }
                                } else {
                                    Log.w("CustomizeProductView", "design layer image download failed");
                                    listener.onReset();
                                }
                                signalLatchCounted(latch);
                            }
                        });
                    }
                }
            }
        }

        // Decoded again here in case recycle() freed it.
        if(warningIcon == null || warningIcon.isRecycled()) {
            warningIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_resolution_warning_big);
        }
    }

    /**
     * Clears the EditText references on TEXT layers and removes every EditText or MyImageView
     * child of the parent, whether or not this view created it. After a removal, the index and
     * count step back so the child that slid into slot i is checked too.
     */
    private void removeLayerViews() {
        if(space != null) {
            for(Layer layer : space.getLayers()) {
                if(layer.getType() == Layer.LayerType.TEXT) {
                    layer.setEditText(null);
                }
            }
        }

        if(getParent() instanceof FrameLayout) {
            FrameLayout parentLayout = (FrameLayout) getParent();
            int childCount = parentLayout.getChildCount();
            for(int i = 0; i < childCount; i++) {
                View v = parentLayout.getChildAt(i);
                if(v instanceof EditText
                        || v instanceof MyImageView) {
                    parentLayout.removeViewAt(i);
                    childCount--;
                    i--;
                }
            }
        } else {
            Log.e("CustomizeProductView", "CustomizeProductView needs to be inside FrameLayout");
        }
    }

    private void clearTextFocus() {
        if(space != null) {
            for(Layer layer : space.getLayers()) {
                if(layer.getType() == Layer.LayerType.TEXT
                        && layer.getEditText() != null) {
                    layer.getEditText().clearFocus();
                }
            }
        }
    }

    /**
     * Hit-tests IMAGE layers only, using inclusive bounds in window coordinates. For example, with
     * globalScale 0.5 and windowX 100, a layer with x1 200 and x2 600 covers raw x 200 to 400.
     * Every layer is checked, so where rectangles overlap the last matching layer in list order
     * wins. Returns null when nothing matches.
     */
    public String getLayerIdAt(PointF pointInGlobalSpace) {
        String selectionId = null;
        if(space != null
                && space.getLayers() != null) {
            for(Layer layer : space.getLayers()) {
                if(layer.getType() != Layer.LayerType.IMAGE) {
                    continue;
                }
                if(layer.getX1() * globalScale + windowX <= pointInGlobalSpace.x
                        && layer.getX2() * globalScale + windowX >= pointInGlobalSpace.x) {
                    if(layer.getY1() * globalScale + windowY <= pointInGlobalSpace.y
                            && layer.getY2() * globalScale + windowY >= pointInGlobalSpace.y) {
                        selectionId = layer.getId();
                    }
                }
            }
        }
        return selectionId;
    }

    public void clearHighlight() {
        highlightedLayer = null;
    }

    /**
     * Restores the original layout params before loading, then requests layout so onMeasure() runs
     * and schedules the bitmap build for the new side.
     */
    public void setSpace(int sideIndex, Space sp, int overlayColor) {
        this.sideIndex = sideIndex;
        space = sp;
        selectedColor = overlayColor;
        if(baseLayoutParams != null) {
            setLayoutParams(baseLayoutParams);
        }
        loadLayerImages();
        requestLayout();
    }

    /**
     * Must run before touches and drawing: the gesture detector and every paint used by onDraw()
     * are created here. Highlight and selection are also cleared so nothing from an earlier side
     * carries over.
     */
    public void attach(FragmentActivity activity, RelativeLayout rootLayout) {
        this.activity = activity;
        this.rootLayout = rootLayout;

        clearHighlight();
        clearSelection();

        screenWidth = ViewUtils.getScreenWidth(this.activity);
        screenHeight = ViewUtils.getScreenHeight(this.activity);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent ev) {
                // Claiming ACTION_DOWN only when there is no touchListener lets the detector
                // receive the rest of the gesture. Otherwise the down event falls through to
                // touchListener in onTouchEvent().
                if (touchListener == null) {
                    return true;
                } else {
                    return false;
                }
            }
            @Override
            public void onShowPress(MotionEvent ev) {}
            @Override
            public boolean onSingleTapUp(MotionEvent ev) {
                return false;
            }
            @Override
            public boolean onScroll(MotionEvent ev, MotionEvent ev2, float distanceX, float distanceY) {
                return false;
            }
            @Override
            public void onLongPress(MotionEvent ev) {}
            @Override
            public boolean onFling(MotionEvent ev, MotionEvent ev2, float velocityX,
                    float velocityY) {
                if(swipeListener == null) {
                    return false;
                }
                // For example, velocityX -800 and velocityY 300 count as horizontal and negative,
                // so this reports a left swipe. A fling that is mostly vertical returns false.
                if(Math.abs(velocityX) > Math.abs(velocityY)) {
                    if(velocityX > 0) {
                        swipeListener.onSwipeRight();
                    } else {
                        swipeListener.onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                if(!listener.isBusy()) {
                    PointF pointInGlobalSpace = new PointF();
                    pointInGlobalSpace.x = ev.getRawX();
                    pointInGlobalSpace.y = ev.getRawY();
                    String layerId = getLayerIdAt(pointInGlobalSpace);
                    if(layerId != null
                            && doubleTapListener != null) {
                        doubleTapListener.onLayerDoubleTap(CustomizeProductView.this, layerId);
                        return true;
                    }
                }
                return false;
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent ev) {
                // Consuming every event of a double-tap sequence keeps those events away from
                // touchListener.
                return true;
            }
            @Override
            public boolean onSingleTapConfirmed(MotionEvent ev) {
                if(!listener.isBusy()) {
                    PointF pointInGlobalSpace = new PointF();
                    pointInGlobalSpace.x = ev.getRawX();
                    pointInGlobalSpace.y = ev.getRawY();
                    String layerId = getLayerIdAt(pointInGlobalSpace);
                    if (layerId != null && singleTapListener != null) {
                        singleTapListener.onLayerSingleTap(CustomizeProductView.this, layerId);
                        return true;
                    }
                }
                return false;
            }
        });

        clearPaint = new Paint();
        ColorFilter clearFilter = new PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        clearPaint.setColorFilter(clearFilter);

        // draw shaded overlay
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.GREEN);
        highlightPaint.setStyle(Paint.Style.FILL);

        // draw box border
        borderPaint = new Paint();
        borderPaint.setColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);

        warningPaint = new Paint();
        int resolutionWarning = getResources().getColor(R.color.resolution_warning_background);
        warningPaint.setColor(resolutionWarning);
        warningPaint.setStyle(Paint.Style.FILL);

        // Decoded on every attach; a previous icon bitmap is simply replaced.
        warningIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_resolution_warning_big);
        iconMatrix = new Matrix();
    }

    /**
     * Lets the host add a text layer after the initial build; the layer is expected to belong to
     * the current space so its edit text is later cleared with the others.
     */
    public void addEditTextForLayer(Layer layer) {
        if(getParent() instanceof FrameLayout) {
            FrameLayout parentLayout = (FrameLayout) getParent();
            EditText editText = createEditText(layer);
            layer.setEditText(editText);
            parentLayout.addView(editText);
        } else {
            Log.e("CustomizeProductView", "CustomizeProductView needs to be inside FrameLayout");
        }
    }

    /**
     * Resolves the hit layer's id back to the Layer through the space, so only IMAGE layers can be
     * returned.
     */
    public Layer getLayerAt(PointF pointInGlobalSpace) {
        Layer hitLayer = null;
        String selectionId = getLayerIdAt(pointInGlobalSpace);
        if(selectionId != null
                && space != null) {
            hitLayer = space.getLayerById(selectionId);
        }
        return hitLayer;
    }

    public void clearSelection() {
        selectedLayer = null;
        updateSelectionView();
    }

    /**
     * Clears the selection only when it is a text layer, so a selected image layer keeps its
     * outline. clearTextFocus() then makes each EditText fire its own focus-loss listener.
     */
    public void deselectAll() {
        if(selectedLayer != null
                && selectedLayer.getType() == Layer.LayerType.TEXT) {
            setSelectedLayer(null);
        }
        listener.onFocusChanged(false);
        clearTextFocus();
    }

    /**
     * Each call starts a new thread that raises overlayAlpha by 2 every 5 ms until it reaches 64;
     * from 0 that takes 32 steps, about 160 ms plus redraw time. synchronized(this) only guards
     * starting the thread; the lock serializes the fades themselves.
     */
    public void fadeIn() {
        synchronized (this) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    synchronized (lock) {
                        while(overlayAlpha < 64) {
                            overlayAlpha = Math.min(2 + overlayAlpha, 64);
                            postInvalidate();
                            try {
                                Thread.sleep(5);
                            } catch(InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * The mirror of fadeIn(): lowers overlayAlpha by 2 every 5 ms until it reaches 0, holding the
     * same lock.
     */
    public void fadeOut() {
        synchronized (this) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    synchronized (lock) {
                        while(overlayAlpha > 0) {
                            overlayAlpha = Math.max(-2 + overlayAlpha, 0);
                            postInvalidate();
                            try {
                                Thread.sleep(5);
                            } catch(InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Frees the composited bitmaps, the warning icon and every downloaded layer bitmap, then
     * empties the maps. A later loadLayerImages() decodes the icon again.
     */
    @SuppressLint("NewApi")
    public void recycle() {
        ViewUtils.recycleBitmap(designBitmap);
        designBitmap = null;

        ViewUtils.recycleBitmap(overlayBitmap);
        overlayBitmap = null;

        ViewUtils.recycleBitmap(warningIcon);
        warningIcon = null;

        if(designLayerImages != null) {
            for(Layer key : designLayerImages.keySet()) {
                Bitmap bitmap = designLayerImages.get(key);
                ViewUtils.recycleBitmap(bitmap);
            }
            designLayerImages.clear();
        }
        if(overlayLayerImages != null) {
            for(Layer key : overlayLayerImages.keySet()) {
                Bitmap bitmap = overlayLayerImages.get(key);
                ViewUtils.recycleBitmap(bitmap);
            }
            overlayLayerImages.clear();
        }

        System.gc();
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }
    public int getCanvasWidth() {
        return canvasWidth;
    }

    public Layer getFocusedTextLayer() {
        return focusedTextLayer;
    }

    public FragmentActivity getFragmentActivity() {
        return activity;
    }

    public float getGlobalScale() {
        return globalScale;
    }

    public Layer getHighlightedLayer() {
        return highlightedLayer;
    }

    public RelativeLayout getRootLayout() {
        return rootLayout;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public Layer getSelectedLayer() {
        return selectedLayer;
    }

    public Space getSpace() {
        return space;
    }

    /**
     * Builds a new list on each call, in layer order; it is empty when no space is set.
     */
    public List<Layer> getTextLayers() {
        List<Layer> result = new ArrayList<Layer>();
        if(space != null) {
            for(Layer layer : space.getLayers()) {
                if(layer.getType() == Layer.LayerType.TEXT) {
                    result.add(layer);
                }
            }
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (space == null) {
            return;
        }

        if (designBitmap != null) {
            canvas.drawBitmap(designBitmap, 0, 0, null);
        }

        // Alpha is reapplied every frame because the fade threads change overlayAlpha; at 0 the
        // highlight and borders are invisible.
        highlightPaint.setAlpha(overlayAlpha);
        borderPaint.setAlpha(overlayAlpha);

        for (Layer layer: space.getLayers()) {
            float x1 = layer.getX1() * globalScale;
            float x2 = layer.getX2() * globalScale;
            float y1 = layer.getY1() * globalScale;
            float y2 = layer.getY2() * globalScale;

            LayerImageContainer container = layer.getContainer();

            boolean drawUserImage = false;
            if (container != null && container.bitmap != null) {
                drawUserImage = true;
            }

            if (drawUserImage) {
                canvas.drawBitmap(container.bitmap, Math.round(x1), Math.round(y1), null);
            }

            // The warning fill is drawn over the user's image, and the icon is centered on the
            // layer's box.
            if (drawUserImage && layer.hasResolutionWarning(false) && drawResolutionWarnings) {
                if (warningIcon != null && iconMatrix != null) {
                    canvas.drawRect(x1, y1, x2, y2, warningPaint);

                    float boxWidth = x2 - x1;
                    float boxHeight = y2 - y1;
                    float boxMinDim = Math.min(boxWidth, boxHeight);
                    float iconWidth = warningIcon.getWidth();
                    float iconHeight = warningIcon.getHeight();
                    // The icon is sized to half the box's smaller side, capped at twice its
                    // natural size. For a 300x200 box and a 100x100 icon, boxMinDim is 200, the
                    // scale is min(100 / 100, 2) = 1, and the icon is drawn at x1 + 100, y1 + 50.
                    float iconScale = Math.min((boxMinDim / 2.0f) / iconWidth, 2.0f);
                    float iconX = x1;
                    float iconY = y1;
                    iconX += (boxWidth - iconWidth * iconScale) / 2.0f;
                    iconY += (boxHeight - iconHeight * iconScale) / 2.0f;

                    iconMatrix.reset();
                    iconMatrix.postScale(iconScale, iconScale);
                    iconMatrix.postTranslate(iconX, iconY);

                    canvas.drawBitmap(warningIcon, iconMatrix, null);
                }
            }

            if(layer == highlightedLayer) {
                canvas.drawRect(x1, y1, x2, y2, highlightPaint);
            }
        }

        if(overlayBitmap != null) {
            canvas.drawBitmap(overlayBitmap, 0, 0, null);
        }

        borderPaint.setStrokeWidth(3);
        for(Layer layer: space.getLayers()) {
            if(layer.getType() == Layer.LayerType.IMAGE) {
                canvas.drawRect(layer.getX1() * globalScale, layer.getY1() * globalScale,
                        layer.getX2() * globalScale, layer.getY2() * globalScale, borderPaint);
            }
        }
        borderPaint.setStrokeWidth(5);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), borderPaint);
    }

    /**
     * Runs 300 ms after the most recent measure, because onMeasure() removes any earlier post. It
     * rebuilds only when a space is set and the measured size changed or is still zero. The wait
     * happens on a worker thread so the UI thread never blocks. If backgroundLoadLatch does not
     * open within 15 seconds, nothing is built.
     */
    private Runnable measureCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if(space != null && (canvasWidth != getMeasuredWidth() || canvasHeight != getMeasuredHeight() || (canvasWidth == 0 && canvasHeight == 0))) {
                canvasWidth = getMeasuredWidth();
                canvasHeight = getMeasuredHeight();
                if(canvasWidth != 0 && canvasHeight != 0) {
                    ViewUtils.startThread(new Runnable() {
                        public void run() {
                            try {
                                if(backgroundLoadLatch.await(15, TimeUnit.SECONDS)) {
                                    post(new Runnable() {
                                        public void run() {
                                            // canvasWidth and canvasHeight are read when this runs
                                            // on the UI thread, not when the wait began.
                                            createDesignBitmaps2(canvasWidth, canvasHeight);
                                            // Issues one onRefresh() for every
                                            // createDesignBitmaps2() call since the last drain.
                                            while(pendingRefreshes > 0) {
                                                pendingRefreshes--;
                                                listener.onRefresh();
                                            }
                                        }
                                    });
                                }
                            } catch(InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if(space != null) {
            int spaceWidth = space.getPrintWidth();
            int spaceHeight = space.getPrintHeight();
            // adjust available space by padding
            width = width - getPaddingLeft() - getPaddingRight();
            height = height - getPaddingTop() - getPaddingBottom();

            float bitmapRatio = (float) spaceWidth / spaceHeight;
            float availableRatio = (float) width / height;
            float newWidth, newHeight;
            if(bitmapRatio > availableRatio) {
                // bitmap is wider than available space
                newWidth = width;
                newHeight = Math.round(width / bitmapRatio);
            } else {
                // bitmap is taller than available space
                newWidth = Math.round(bitmapRatio * height);
                newHeight = height;
            }
            globalScale = newWidth / spaceWidth;
            space.setGlobalScale(globalScale);
            width = (int) newWidth;
            height = (int) newHeight;
        }
        setMeasuredDimension(width, height);

        removeCallbacks(measureCheckRunnable);
        postDelayed(measureCheckRunnable, 300);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The keys must match those written by onSaveInstanceState(). The parent's own state is
        // unwrapped before being passed up.
        if(state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            selectedLayer = bundle.getParcelable("SELECTED_LAYER");
            state = bundle.getParcelable("PARENT_INSTANCE_STATE");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the superclass state in a Bundle together with the selected layer, which must be
        // Parcelable.
        Parcelable parentState = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putParcelable("PARENT_INSTANCE_STATE", parentState);
        bundle.putParcelable("SELECTED_LAYER", selectedLayer);
        return bundle;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Refreshes the window offset used by hit-testing whenever the view's size changes.
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        int location[] = new int[2];
        getLocationInWindow(location);
        windowX = location[0];
        windowY = location[1];
    }

    @SuppressLint({ "ClickableViewAccessibility", "NewApi" }) 
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(gestureDetector != null) {
            if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                // Refreshed on each new gesture so tap hit-testing uses the view's current window
                // position.
                updateWindowLocation();
            }
            if(gestureDetector.onTouchEvent(ev)) {
                return true;
            } else {
                if(listener.isBusy()) {
                    return true;
                }
                if(touchListener != null) {
                    return touchListener.onTouch(this, ev);
                }
            }
        }
        return false;
    }

    @Override
    public void postInvalidate() {
        if(layoutLatch != null && layoutLatch.getCount() != 0) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    postInvalidate();
                }
            }, 500);
        } else {
            super.postInvalidate();
        }
    }

    /**
     * Caches the four sub-listeners at this moment; passing null clears them all.
     */
    public void setCustomizeProductViewListener(CustomizeProductListener listener) {
        this.listener = listener;
        if (listener != null) {
            doubleTapListener = listener.getDoubleTapListener();
            singleTapListener = listener.getSingleTapListener();
            touchListener = listener.getTouchListener();
            swipeListener = listener.getSwipeListener();
        } else {
            doubleTapListener = null;
            singleTapListener = null;
            touchListener = null;
            swipeListener = null;
        }
    }

    public void setDrawResolutionWarnings(boolean drawResolutionWarnings) {
        this.drawResolutionWarnings = drawResolutionWarnings;
    }

    public void setFocusedTextLayer(Layer focusedTextLayer) {
        this.focusedTextLayer = focusedTextLayer;
    }

    /**
     * No redraw is requested; the highlight appears on the next draw.
     */
    public void setHighlightedLayer(Layer highlightedLayer) {
        this.highlightedLayer = highlightedLayer;
    }

    /**
     * Unlike setHighlightedLayer(), this updates the outline view immediately.
     */
    public void setSelectedLayer(Layer selectedLayer) {
        this.selectedLayer = selectedLayer;
        updateSelectionView();
    }

}
