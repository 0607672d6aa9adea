/*
 * Lets the user review a list of photo spaces for a product, change how many copies each photo
 * gets, and add the design to the shopping cart or replace an entry already in it. onResume reads
 * an optional cart position and calls loadCustomization, which leads to setupCustomization. That
 * method builds or restores a CustomizeProduct, matches its spaces to the saved photo bundle, and
 * starts a worker thread. The thread measures a hidden sample row, queues every photo for
 * download, and waits on a latch until each download has been handled. After that, the adapter is
 * built on the UI thread. A static cache keeps the edited product across reloads until finish or a
 * confirmed back press resets it.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.producttemplate.Space;
import print.io.beans.productvariants.ProductVariant;

import unnamed.ApiRequestBatch;
import unnamed.Analytics;
import unnamed.AnalyticsEvent;
import unnamed.BaseHelpDialog;
import unnamed.BitmapLoadCallback;
import unnamed.ConfirmDialogs;
import unnamed.DialogUtils;
import unnamed.DuplicateImagesDialog;
import unnamed.ImageLoader;
import unnamed.ImageStorage;
import unnamed.KeepAliveLock;
import unnamed.KeepAliveLockImpl;
import unnamed.RecyclableBitmapDrawable;
import unnamed.PhotoDownloadListener;
import unnamed.PhotoDownloadQueue;
import unnamed.PhotoStorage;
import unnamed.SpaceListAdapter;
import unnamed.SpaceRowHolder;
import unnamed.TaggedLogger;
import unnamed.ViewUtils;
import unnamed.WhatsNewTask;

public class ActivityCustomizeList extends ActivitySideMenu
{
    /**
     * Shared by every instance; used for download and bitmap errors.
     */
    static final TaggedLogger logger = new TaggedLogger(ActivityCustomizeList.class);

    /**
     * Static, so it outlives this activity instance. setupCustomization takes the product from
     * here whenever the cache is filled, so quantity edits survive a reload triggered by onResume.
     */
    private static CustomizeCache cache = new CustomizeCache();
    /**
     * Thumbnail paths saved while this instance is open. deleteThumbnails removes exactly these
     * when the user confirms leaving.
     */
    private List<String> localThumbnailUrls;
    private File photoDir;
    private int imageSize;

    /**
     * Created in the loader thread with one count per collected photo. Each failed download or
     * loaded bitmap counts it down once.
     */
    private CountDownLatch downloadLatch;
    /**
     * Set from download or decode callbacks on other threads and read on the UI thread to show a
     * single toast.
     */
    private boolean downloadFailed;
    private PhotoDownloadQueue photoLoader;
    ApiRequestBatch loadTask;
    Product product;
    ProductVariant productVariant;
    List<ProductBuildOption> buildOptions;
    private CustomizeProduct customizeProduct;
    private ListView listView;
    private SpaceListAdapter adapter;
    /**
     * Set on a confirmed back press so late bitmap callbacks stop writing thumbnails.
     */
    private boolean leaving;
    private int selectedIndex = -1;
    private View headerView;
    private Intent launchIntent;
    private TextView quantityText;
    private CartItem cartItem;
    /**
     * Position of the edited entry in the cart, or -1 when building a new product. It is read from
     * the intent in each onResume.
     */
    private int cartItemPosition = -1;
    /**
     * When true, loadCustomization does nothing. onNewIntent clears it so that the resume after a
     * new intent reloads.
     */
    boolean resumeBlocked;
    /**
     * Guards addToCart so repeated taps start only one cart update.
     */
    private boolean orderInProgress = false;
    private int containerWidth;
    private int containerHeight;
    private int itemWidth;
    private int itemHeight;
    private float scale;
    private KeepAliveLock controller;
    /**
     * Set after the first successful measureLayout, so later reloads reuse the sizes already
     * measured.
     */
    private boolean measured;
    /**
     * Worker started by setupCustomization. onPause interrupts it and drops the reference.
     */
    private Thread loaderThread;

    /**
     * Bitmap loads started by the download listener. onPause cancels and clears them all.
     */
    private List<Future<?>> pendingFutures = new ArrayList<Future<?>>();

    /**
     * Opens photo selection with this activity kept underneath, so the new photos come back
     * through onNewIntent and a reload.
     */
    private void addMorePhotos()
    {
        startPhotoSelection(true);
    }

    /**
     * Removes a space and, if the total quantity reaches zero, leaves the screen.
     */
    private void removeSpace(int spaceIndex)
    {
        removeSpaceAt(spaceIndex, true);
    }

    /**
     * Deletes the space's thumbnail and drops its photo from the saved selection. It also closes
     * the gap in photo indexes and frees the bitmap. When exitWhenEmpty is set and nothing is
     * left, it either returns to photo selection or removes the cart entry and finishes.
     */
    private void removeSpaceAt(int spaceIndex, boolean exitWhenEmpty)
    {
        // Layer index 1 holds the photo container in every space; index 0 is the background layer
        // (see measureLayout).
        Space toRemove = customizeProduct.getSpaces().get(spaceIndex);
        final LayerImageContainer container = toRemove.getLayers().get(1).getContainer();
        // Index read before removal; later photos are shifted down relative to it.
        int index = container.photoData.getIndexOfPhoto();

        // The thumbnail file is deleted off the UI thread. Only its path is captured here, so
        // clearing the bitmap below does not affect this.
        ViewUtils.startThread(new Runnable() {
            @Override
            public void run()
            {
                String path = container.photoData.getLocalThumbnailUrl();
                if (path != null)
                {
                    ImageStorage.deleteFile(path);
                }
            }
        });

        // The saved selection is edited and written back, so the next syncSpacesWithPhotos agrees
        // with the list. For example, with indexes 0, 1, 2 and 3, removing index 1 turns 2 and 3
        // into 1 and 2.
        Bundle selectedPhotos = PhotoStorage.loadPhotos(this);
        selectedPhotos.remove(container.photoData.getImageUrl());
        for (String key : selectedPhotos.keySet()) {
            GenericPhoto item = (GenericPhoto) selectedPhotos.get(key);
            if (item.getIndexOfPhoto() > index)
            {
                item.setIndexOfPhoto(item.getIndexOfPhoto() - 1);
            }
        }

        PhotoStorage.savePhotos(this, selectedPhotos);
        // Restores the intent captured in setupCustomization as the current intent.
        setIntent(launchIntent);

        // The bitmap is recycled before the space leaves the list, so that memory is not held
        // until the container is collected.
        ViewUtils.recycleBitmap(container.bitmap);
        container.bitmap = null;

        // The adapter shares this same spaces list, so it is notified right after the removal.
        customizeProduct.getSpaces().remove(spaceIndex);
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }

        updateQuantityText();

        if (exitWhenEmpty && customizeProduct.getTotalQuantity() == 0)
        {
            // There is no cart entry to update, so the user goes back to choose photos again.
            if (cartItemPosition == -1)
            {
                startPhotoSelection(false);
            }
            else
            {
                // Editing a cart item down to zero deletes that entry from the cart. The position
                // is then cleared so nothing later reinserts it.
                getShoppingCart().removeItem(cartItemPosition);
                syncCartChanges();

                cartItemPosition = -1;
                setResult(RESULT_OK);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        }
    }

    /**
     * Makes the spaces list match the photo bundle in two passes. First it drops each space whose
     * photo id is not in the bundle. Then it refreshes the photo data of matching spaces, or
     * clones the space template for each photo that has no space. The list is then sorted by photo
     * index, and quantities are normalized to the maximum image count.
     */
    private void syncSpacesWithPhotos(Bundle bundle)
    {
        // A null bundle leaves found false for every space, so all spaces are removed.
        for (int i = 0; i < customizeProduct.getSpaces().size(); i++)
        {
            Space space = customizeProduct.getSpaces().get(i);
            LayerImageContainer container = space.getLayers().get(1).getContainer();

            boolean found = false;
            if (container != null && container.photoData != null && bundle != null)
            {
                for (String key : bundle.keySet())
                {
                    GenericPhoto photo = bundle.getParcelable(key);
                    if (container.photoData.getUniqueId() == photo.getUniqueId())
                    {
                        found = true;
                        break;
                    }
                }
            }

            if (!found)
            {
                customizeProduct.getSpaces().remove(i);
                // Steps back so the element shifted into slot i is checked next, instead of being
                // skipped.
                i -= 1;
            }
        }

        if (bundle != null)
        {
            for (String key : bundle.keySet())
            {
                GenericPhoto photo = bundle.getParcelable(key);

                boolean found = false;
                for (Space space : customizeProduct.getSpaces())
                {
                    LayerImageContainer container = space.getLayers().get(1).getContainer();
                    if (container != null && container.photoData != null && container.photoData.getUniqueId() == photo.getUniqueId())
                    {
                        found = true;
                        // The bundle's copy replaces the old photo data, so a changed index or
                        // thumbnail path is picked up before sorting.
                        container.photoData = photo;
                        break;
                    }
                }

                if (!found)
                {
                    // A new space is cloned from the template and given a fresh, empty container.
                    // Its identity matrix later makes fitPhotoToContainer run for it.
                    Space space = (Space) customizeProduct.getSpaceTemplate().clone();
                    Layer layer = space.getLayers().get(1);
                    LayerImageContainer container = new LayerImageContainer();
                    container.photoData = photo;
                    layer.setContainer(container);

                    customizeProduct.getSpaces().add(space);
                }
            }
        }

        // Spaces with no container or no photo sort first. The rest sort by ascending photo index,
        // so index 1 goes before index 3 because 1 − 3 is negative.
        Collections.sort(customizeProduct.getSpaces(), new Comparator() {
            private int compareSpaces(Space o1, Space o2)
            {
                Layer l1 = o1.getLayers().get(1);
                Layer l2 = o2.getLayers().get(1);

                LayerImageContainer c1 = l1.getContainer();
                LayerImageContainer c2 = l2.getContainer();

                if (c1 == null && c2 == null) return 0;
                else if (c1 == null) return -1;
                else if (c2 == null) return 1;
                else if (c1.photoData == null && c2.photoData == null) return 0;
                else if (c1.photoData == null) return -1;
                else if (c2.photoData == null) return 1;

                return c1.photoData.getIndexOfPhoto() - l2.getContainer().photoData.getIndexOfPhoto();
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                return compareSpaces((Space) o1, (Space) o2);
            }
        });

        // Runs after spaces are added or removed, so that quantities are checked against the limit
        // from getMaxImageCount.
        customizeProduct.normalizeLayerQuantities(getMaxImageCount());
    }

    /**
     * Called from download and decode callbacks off the UI thread. The removal is posted to the UI
     * thread because it changes the adapter's list.
     */
    private void removeFailedSpace(final Space space)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The index is looked up at run time because earlier removals may have shifted the
                // list. The screen is left on empty only when no cart item is being edited.
                removeSpaceAt(customizeProduct.getSpaces().indexOf(space), cartItem == null);
            }
        });
    }

    /**
     * With photo sources disabled there is nothing to pick from, so the screen just closes.
     * Otherwise it opens ActivitySelectPhotos with this intent's extras plus the add-more flag and
     * the variant SKU.
     */
    private void startPhotoSelection(boolean addMorePhotos)
    {
        if (getPIOConfig().isPhotosourcesDisabled())
        {
            finish();

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        else
        {
            Intent intent = new Intent(this, ActivitySelectPhotos.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Copies every extra of the current intent, so the photo screen gets the same product
            // setup.
            intent.putExtras(getIntent());
            intent.putExtra("ADD_MORE_PHOTOS", addMorePhotos);
            intent.putExtra("PRODUCT_VARIANT_SKU", productVariant.getSku());
            startActivityForResult(intent, PIOActivity.REQUEST_PRODUCT_FLOW);

            // For adding more photos this activity stays open; CLEAR_TOP and SINGLE_TOP then bring
            // it back through onNewIntent.
            if (!addMorePhotos)
            {
                finish();
            }

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * True only for a landscape container holding a portrait bitmap; square or landscape bitmaps
     * are never rotated.
     */
    private static boolean needsRotation(Bitmap bmp, int containerWidth, int containerHeight)
    {
        return containerWidth > containerHeight && bmp.getWidth() < bmp.getHeight();
    }

    /**
     * Draws the bitmap through the container's crop matrix onto a new ARGB_8888 bitmap of the
     * container's size, which is then saved as the space's thumbnail.
     */
    private static Bitmap renderWithMatrix(Bitmap bmp, int outWidth, int outHeight, LayerImageContainer container)
    {
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(bmp, container.matrix, null);
        return result;
    }

    /**
     * Linear search by unique photo id; returns null when no space holds that photo.
     */
    private static Space findSpaceByPhotoId(CustomizeProduct cp, int photoId)
    {
        for (Space s : cp.getSpaces())
        {
            LayerImageContainer container = s.getLayers().get(1).getContainer();
            if (container != null && container.photoData != null && container.photoData.getUniqueId() == photoId)
            {
                return s;
            }
        }
        return null;
    }

    /**
     * When editing a cart item, setup runs on the calling thread, because everything it needs
     * comes from the cart item. For a new product, build options are fetched on a worker thread,
     * and setupCustomization then runs on the UI thread once that batch finishes.
     */
    private void loadCustomization()
    {
        // Blocked loads leave the current list as it is until onNewIntent clears the flag.
        if (resumeBlocked)
        {
            return;
        }

        if(cartItem!=null)
            setupCustomization();
        else
            ViewUtils.startThread(new Runnable() {

                @Override
                public void run()
                {
                    if (isActivityResumed())
                    {
                        new CustomizeListProductLoader(ActivityCustomizeList.this).run();
                    }
                }
            });
    }

    /**
     * Builds the product from the cart item or from the fetched build options. The static cache
     * then takes over if it is already filled. It fills in the header text, syncs spaces with the
     * saved photos and starts the download worker. The keep-alive controller is acquired here and
     * released by the worker on every exit path shown.
     */
    final void setupCustomization()
    {
        // Kept so removeSpaceAt can restore this intent later.
        launchIntent = getIntent();

        if (cartItem != null)
        {
            product = cartItem.getProduct();
            productVariant = cartItem.getProductVariant();
            customizeProduct = cartItem.getCustomizeProduct();

            Bundle photoBundle = PhotoStorage.loadPhotos(this);
            // With no saved selection, one is rebuilt from the cart item's parallel name and JSON
            // lists, pairing them by index, and then saved.
            if (photoBundle == null)
            {
                photoBundle = new Bundle();
                for (int i = 0; i < cartItem.getSelectedPhotosNames().size(); i++)
                {
                    try
                    {
                        photoBundle.putParcelable(cartItem.getSelectedPhotosNames().get(i), new GenericPhoto(new JSONObject(cartItem.getSelectedPhotosJson().get(i))));

                    }
                    catch (JSONException e)
                    {

                        // An unparsable entry is skipped; the rest of the photos are still
                        // restored.
                        e.printStackTrace();
                    }
                }

                PhotoStorage.savePhotos(this, photoBundle);
            }
        }
        else
        {
            customizeProduct = ViewUtils.createCustomizeProduct(product.getId(), productVariant, buildOptions, launchIntent.getStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES"), launchIntent.getIntExtra("PRODUCT_COASTERS_TYPE", 1));
        }

        // A filled cache wins over the product built just above, so copy counts changed earlier on
        // this screen are kept.
        if (!cache.empty)
        {
            customizeProduct = cache.product;
        }
        else
        {
            cache.product = customizeProduct;
            cache.empty = false;
        }


        TextView txtInfo = (TextView) headerView.findViewById(R.id.textview_product_info);
        // Metal magnets and coasters show no info line; thick prints mention the white border, and
        // all other products mention random print order.
        if (product.getId() == Constants.ProductIds.metalMagnetsId || product.getId() == Constants.ProductIds.coastersId)
        {
            txtInfo.setVisibility(View.GONE);
        }
        else if (product.getId() == Constants.ProductIds.thickPrintsId)
        {
            txtInfo.setText(R.string.images_print_with_white_border);
            txtInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_images_print_with_white_border, 0, 0, 0);
        }
        else
        {
            txtInfo.setText(R.string.images_print_in_random_order);
            txtInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_images_print_in_random_order, 0, 0, 0);
        }

        syncSpacesWithPhotos(PhotoStorage.loadPhotos(this));
        updateQuantityText();
        // Held until the downloads finish, or until the worker is interrupted.
        controller.acquire();

        loaderThread = ViewUtils.startThread(new Runnable() {
            @Override
            public void run()
            {
                // Measuring runs on this worker because measureLayout blocks until the UI thread
                // has laid out the sample row.
                if (!measured)
                {
                    measureLayout();
                    // measureLayout re-sets the interrupt flag when onPause interrupts it during
                    // the wait, so the worker stops before downloading.
                    if (Thread.currentThread().isInterrupted())
                    {
                        controller.release();
                        return;
                    }
                    measured = true;
                }

                final List<GenericPhoto> photos = collectPhotos();
                // With no photos the latch starts at zero, await returns at once, and the adapter
                // is built with an empty list.
                downloadLatch = new CountDownLatch(photos.size());
                photoLoader.addPhotos(photos);

                try
                {
                    // Blocks until every photo has counted down, either as failed or with its
                    // bitmap handled.
                    downloadLatch.await();
                    controller.release();

                    // If the screen was paused meanwhile, no adapter is built; the next resume
                    // reloads.
                    if (!isActivityResumed())
                    {
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (downloadFailed)
                            {
                                Toast.makeText(ActivityCustomizeList.this, getString(R.string.image_failed_to_download), Toast.LENGTH_LONG).show();
                            }
                            setupAdapter();
                        }
                    });

                    // Runs only after a successful load, on its own thread.
                    ViewUtils.startThread(new WhatsNewTask(ActivityCustomizeList.this));
                }
                catch (InterruptedException e)
                {
                    // Reached when onPause interrupts the wait; the controller is still released.
                    e.printStackTrace();
                    controller.release();
                }
            }
        });

        Analytics.sendScreen(this, String.format("Customize Product List- %s", product.getName()));
    }

    /**
     * Blocking call made from the worker thread. It posts a layout pass of the hidden sample row
     * to the UI thread. It then waits until a pre-draw callback records nonzero container and
     * overlay sizes and the scale that fits the product layer into the container.
     */
    private void measureLayout()
    {
        // Counted down once only, on the first pre-draw with nonzero container dimensions.
        final CountDownLatch latch = new CountDownLatch(1);

        Space space = customizeProduct.getSpaceTemplate();
        Layer bgLayer = space.getLayers().get(0);
        final Layer productLayer = space.getLayers().get(1);

        // A hidden copy of a list row, measured so thumbnails and crops use the same size as real
        // rows.
        final View dummyView = findViewById(R.id.dummy_list_item);
        final SpaceRowHolder holder = new SpaceRowHolder(dummyView, productLayer, bgLayer, null);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dummyView.requestLayout();

                ViewTreeObserver observer = holder.pageImage.getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw()
                    {
                        containerWidth = holder.pageImage.getMeasuredWidth();
                        containerHeight = holder.pageImage.getMeasuredHeight();
                        itemWidth = holder.overlayImage.getMeasuredWidth();
                        itemHeight = holder.overlayImage.getMeasuredHeight();

                        // Fits the layer inside the container. For example, a 400×300 container
                        // and an 800×400 layer give min(0.5, 0.75) = 0.5.
                        scale = Math.min((float) containerWidth / productLayer.getWidth(), (float) containerHeight / productLayer.getHeight());
                        // Only release the waiting thread once the layout has real dimensions
                        if (containerWidth != 0 && containerHeight != 0)
                        {
                            latch.countDown();

                            // The listener removes itself after the first pre-draw pass with real
                            // dimensions and hides the dummy row.
                            holder.pageImage.getViewTreeObserver().removeOnPreDrawListener(this);
                            ViewUtils.setVisibleOrGone(false, new View[]{dummyView});
                        }
                        return true;
                    }
                });
            }
        });

        try
        {
            // Blocks until the UI thread reports real sizes; calling this on the UI thread would
            // stop the pre-draw from ever running.
            latch.await();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
            // Re-setting the flag lets the loader thread see the interrupt and return without
            // downloading.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called once from onCreate. It creates the keep-alive controller and the download queue, and
     * registers the listener that turns each downloaded photo into a fitted crop matrix and a
     * saved thumbnail.
     */
    private void initPhotoLoader()
    {
        controller = new KeepAliveLockImpl(this);
        // Downloads go into photoDir. The bitmap loader below reads each file there by its unique
        // id plus ".jpg".
        photoLoader = new PhotoDownloadQueue(this, photoDir, getPIOConfig().getPhotoSources());
        photoLoader.setListener(new PhotoDownloadListener(this, this) {
            @Override
            public void onPhotoDownloaded(GenericPhoto photo, boolean success)
            {
                // The lock is the listener object itself, so download callbacks on that listener
                // run one at a time.
                synchronized (this)
                {
                    final Space target = findSpaceByPhotoId(customizeProduct, photo.getUniqueId());
                    // A failed download still counts down the latch; otherwise the loader thread
                    // would wait forever.
                    if (!success)
                    {
                        logger.error("Error downloading image:" + photo.getImageUrl());
                        downloadFailed = true;
                        removeFailedSpace(target);
                        downloadLatch.countDown();
                    }
                    else
                    {
                        final LayerImageContainer container = target.getLayers().get(1).getContainer();

                        // Decodes the downloaded file at the screen width. The Future is kept so
                        // onPause can cancel it.
                        pendingFutures.add(ImageLoader.loadBitmap(ActivityCustomizeList.this, photoDir.getAbsolutePath() + File.separatorChar + container.photoData.getUniqueId() + ".jpg", imageSize, new BitmapLoadCallback() {
                            @Override
                            public void onBitmapLoaded(final RecyclableBitmapDrawable bmpRef)
                            {
                                // A paused screen drops the result; onPause has already cancelled
                                // the other loads.
                                if (!isActivityResumed())
                                {
                                    return;
                                }
                                else if (bmpRef == null)
                                {
                                    logger.error("Bitmap is null:" + photo.getImageUrl());
                                    downloadFailed = true;
                                    removeFailedSpace(target);
                                }
                                else
                                {
                                    // An identity matrix means the space was never fitted. A
                                    // matrix restored from a cart item is kept as it is.
                                    if (container.matrix.isIdentity())
                                    {
                                        fitPhotoToContainer(container, bmpRef);
                                    }

                                    String path = container.photoData.getLocalThumbnailUrl();
                                    // A thumbnail is rendered only when none exists on disk yet.
                                    if (path == null || !ImageStorage.fileExists(path))
                                    {
                                        // After a confirmed back press no new thumbnails are
                                        // written, since deleteThumbnails has already taken its
                                        // list.
                                        if (!leaving)
                                        {
                                            try
                                            {
                                                // Renders at the measured container size through the
                                                // crop matrix; this rendered bitmap is the one
                                                // saved.
                                                Bitmap resizedBitmap = renderWithMatrix(bmpRef.getBitmap(), containerWidth, containerHeight, container);
                                                path = ImageStorage.saveProductLayoutImage(ActivityCustomizeList.this, resizedBitmap, product.getId());
                                            }
                                            catch (IOException e)
                                            {
                                                e.printStackTrace();
                                                path = null;
                                            }

                                            // A failed save stores null, so the next load tries to
                                            // render again.
                                            container.photoData.setLocalThumbnailUrl(path);
                                            localThumbnailUrls.add(path);
                                        }
                                    }

                                    ViewUtils.recycleHeldBitmap(bmpRef);
                                }

                                // Counts down for both a decoded bitmap and a null one.
                                downloadLatch.countDown();
                            }
                        }));
                    }
                }
            }
        });
    }

    /**
     * Gathers the photo of every space that has both a container and photo data, in list order,
     * for the download queue.
     */
    private List<GenericPhoto> collectPhotos()
    {
        List<GenericPhoto> photos = new ArrayList<GenericPhoto>();
        for (Space space : customizeProduct.getSpaces())
        {
            Layer particularLayer = space.getLayers().get(1);
            LayerImageContainer container = particularLayer.getContainer();
            if (container != null)
            {
                GenericPhoto photo = container.photoData;
                if (photo != null)
                {
                    photos.add(photo);
                }
            }
        }
        return photos;
    }

    /**
     * Called on the UI thread after all downloads. The adapter gets the measured sizes and scale,
     * and row deletions are routed to removeSpace.
     */
    private void setupAdapter()
    {
        customizeProduct.normalizeLayerQuantities(getMaxImageCount()); //happens before bitmaps are rendered
        adapter =
            new SpaceListAdapter(
                this,
                new SpaceListAdapter.OnSpaceSelectedListener()
                {
                    @Override
                    public void onSpaceSelected(int index)
                    {
                        removeSpace(index);
                    }
                },
                product.getId(),
                customizeProduct,
                containerWidth,
                containerHeight,
                itemWidth,
                itemHeight,
                scale
            );

        listView.setAdapter(adapter);
    }

    /**
     * Deletes on a worker thread only the thumbnails written by this instance.
     */
    private void deleteThumbnails()
    {
        ViewUtils.startThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (String s : localThumbnailUrls)
                {
                    ImageStorage.deleteFile(s);
                }
            }
        });
    }

    /**
     * Coaster products are always capped at 4 images; all others use the variant's maximum.
     */
    private int getMaxImageCount()
    {
        int maxImages = productVariant.getMaxImages();
        if (ViewUtils.isCoasterType(product.getId()))
        {
            maxImages = 4;
        }
        return maxImages;
    }

    /**
     * Spreads the copies still missing up to the maximum round-robin over the spaces. For example,
     * 3 spaces with a total of 5 and a maximum of 10 give 5 more copies, to spaces 0, 1, 2, 0 and
     * 1.
     */
    private void fillRemainingQuantities()
    {
        int numSlots = customizeProduct.getSpaces().size();
        int quantityLeft = getMaxImageCount() - customizeProduct.getTotalQuantity();

        for (int i = 0; quantityLeft > 0; i++, quantityLeft--)
        {
            customizeProduct.getSpaces().get(i % numSlots).incrementQuantity();
        }
    }

    /**
     * On a worker thread, replaces the edited cart entry at its old position, or appends a new
     * one. It attaches the saved photo selection as names plus JSON, syncs the cart, and finishes
     * once the inherited release callback runs.
     */
    private void addToCart()
    {
        if (!orderInProgress)
        {
            orderInProgress = true;
        }
        else
        {
            return;
        }
        // Inherited acquire, paired with release(callback) at the end of the worker.
        acquire();
        ViewUtils.startThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The old entry is removed first, so the new item can be inserted at the same
                // position.
                if (cartItemPosition != -1)
                {
                    getShoppingCart().removeItem(cartItemPosition);
                }

                // Without a loaded product nothing is added. The flag is cleared so a later tap
                // can try again.
                if (product == null || productVariant == null || customizeProduct == null)
                {
                    orderInProgress = false;
                    return;
                }

                // Metal magnets, prints and alternate prints are priced per copy, so the cart
                // quantity is the total of all spaces; every other product counts as one item.
                int cartQuantity = 1;
                if (product.getId() == Constants.ProductIds.metalMagnetsId || product.getId() == Constants.ProductIds.printsId || product.getId() == Constants.ProductIds.alternatePrintsId)
                {
                    cartQuantity = customizeProduct.getTotalQuantity();
                }

                // -1 leaves the quantity uncapped; coaster types are capped at 4.
                int maxQuantity = -1;
                if (ViewUtils.isCoasterType(product.getId()))
                {
                    maxQuantity = 4;
                }

                CartItem item = new CartItem(product,
                        productVariant,
                        customizeProduct,
                        selectedIndex,
                        adapter.createCartIcon(product.getId()),
                        cartQuantity,
                        productVariant.getPriceInfo().getPrice(),
                        maxQuantity);


                // The selection is stored as parallel lists of names and JSON; setupCustomization
                // rebuilds it from these when editing the item later.
                Bundle photoBundle = PhotoStorage.loadPhotos(ActivityCustomizeList.this);
                ArrayList<String> photoNames = new ArrayList<String>();
                ArrayList<String> photoJson = new ArrayList<String>();
                if (photoBundle != null)
                {
                    for (String key : photoBundle.keySet())
                    {
                        photoNames.add(key);
                        GenericPhoto photo = photoBundle.getParcelable(key);
                        photoJson.add(photo.toJson().toString());
                    }
                }

                // With no saved photos the item's name and JSON lists are left unset.
                if (photoNames.size() != 0)
                {
                    item.setSelectedPhotosNames(photoNames);
                    item.setSelectedPhotosJson(photoJson);
                }

                if (cartItemPosition != -1)
                {
                    getShoppingCart().addItem(item, cartItemPosition);
                    cartItemPosition = -1;
                }
                else
                {
                    getShoppingCart().addItem(item);
                }

                // Writes the changed cart before the screen finishes.
                syncCartChanges();

                KeepAliveLock.Callback callback = new KeepAliveLock.Callback()
                {
                    @Override
                    public void onResult(boolean successfully)
                    {
                        setResult(RESULT_OK);
                        finish();

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                };
                release(callback);
            }
        });
    }

    /**
     * Picks the plural resource by product id and fills it with the total copy count, for example
     * "3" for three copies across all spaces.
     */
    private void updateQuantityText()
    {
        int numSlots = customizeProduct.getTotalQuantity();
        if (product.getId() == Constants.ProductIds.coastersId)
        {
            quantityText.setText(getResources().getQuantityString(R.plurals.Coasters, numSlots, numSlots));
        }
        else if (product.getId() == Constants.ProductIds.stoneCoastersId)
        {
            quantityText.setText(getResources().getQuantityString(R.plurals.StoneCoasters, numSlots, numSlots));
        }
        else if (product.getId() == Constants.ProductIds.magnetgramId || product.getId() == Constants.ProductIds.metalMagnetsId)
        {
            quantityText.setText(getResources().getQuantityString(R.plurals.Magnets, numSlots, numSlots));
        }
        else if (product.getId() == Constants.ProductIds.thickPrintsId)
        {
            quantityText.setText(getResources().getQuantityString(R.plurals.Prints, numSlots, numSlots));
        }
        else
        {
            quantityText.setText(getResources().getQuantityString(R.plurals.Photos, numSlots, numSlots));
        }
    }

    /**
     * Public hook for redrawing the list; does nothing before setupAdapter has run.
     */
    public void refreshAdapter()
    {
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Sets a crop matrix that centres the bitmap in the container, scales it to cover the
     * container, and rotates it when needed. For example, a 300×400 bitmap in a 400×300 container
     * rotates. It shifts by (50, −50), scales by max(400/400, 300/300) = 1, then turns 90° about
     * (200, 150), filling the container exactly.
     */
    public void fitPhotoToContainer(LayerImageContainer container, RecyclableBitmapDrawable bmpRef)
    {
        // Get image dimensions
        Bitmap bmp = bmpRef.getBitmap();
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // Each photo starts from the original image dimensions
        container.photoData.setWidth(width);
        container.photoData.setHeight(height);
        // Keeps the loader's index value with the container, next to the original size.
        container.bitmapManagerScale = bmpRef.getIndex();

        // Might need to rotate image to match orientation of container
        boolean shouldRotate = needsRotation(bmp, containerWidth, containerHeight);

        //Center image
        container.matrix = new Matrix();
        // Translation puts the bitmap's centre on the container's centre before scaling around
        // that same point.
        int tx = (containerWidth / 2) - (width / 2);
        int ty = (containerHeight / 2) - (height / 2);
        container.matrix.postTranslate(tx, ty);

        //Scale image to fill container
        float factor = shouldRotate ? Math.max((float) containerWidth / height, (float) containerHeight / width) :
            Math.max((float) containerWidth / width, (float) containerHeight / height);

        // Max, not min, so the image covers the container and the overflow is cropped. For
        // example, 200×100 in 400×300 gives max(2, 3) = 3, that is 600×300 with 200 px cut off.
        container.matrix.postScale(factor, factor, (float) containerWidth / 2, (float) containerHeight / 2);

        //Rotate if necessary
        if (shouldRotate)
        {
            // Rotating about the centre keeps the scaled image centred. The scale used swapped
            // width and height to allow for this turn.
            container.matrix.postRotate(90, (float) containerWidth / 2, (float) containerHeight / 2);
        }
    }

    /**
     * Every finish clears the static cache, so the next product starts fresh.
     */
    @Override
    public void finish()
    {
        cache.reset();
        super.finish();
    }

    /**
     * Asks for confirmation first. On yes, it marks the screen as leaving, deletes this session's
     * thumbnails and clears the cache. A new product goes back to photo selection, while an edited
     * cart item just goes back.
     */
    @Override
    public void onBackPressed()
    {
        ConfirmDialogs.Callback callback = new ConfirmDialogs.Callback()
        {
            @Override
            public void onResult(BaseHelpDialog helpDialog, boolean confirmed)
            {
                if (confirmed)
                {
                    leaving = true;
                    deleteThumbnails();

                    cache.reset();
                    if (cartItem == null)
                    {
                        startPhotoSelection(false);
                    }
                    else
                    {
                        ActivityCustomizeList.super.onBackPressed();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                }
            }
        };

        DialogUtils.showConfirmDialog(this, getString(R.string.confirm_leaving_design), callback);
    }

    // Handlers for XML-declared listeners

    public void onClickBack(View v)
    {
        Analytics.sendEvent(this, new AnalyticsEvent("Customization Screen Buttons", "Customize Screen - Crop - Cancel", "Customize Screen - Crop - Cancel", 0));
        onBackPressed();
    }

    /**
     * Works out the row from the tapped view's parent, minus the header rows. Above one copy it
     * decrements. At one copy it asks to remove the whole space, with print-specific wording for
     * prints.
     */
    public void onClickMinus(View v)
    {
        // Final because the confirm callback uses it later to remove that same position.
        final int p = listView.getPositionForView((View) v.getParent()) - listView.getHeaderViewsCount();
        Space space = customizeProduct.getSpaces().get(p);

        if (space.getQuantity() > 1)
        {
            space.decrementQuantity();

            updateQuantityText();
            adapter.notifyDataSetChanged();
        }
        else
        {
            String message;
            int productId = product.getId();
            if (productId == Constants.ProductIds.printsId || productId == Constants.ProductIds.alternatePrintsId)
            {
                message = getString(R.string.remove_print_from_order);
            }
            else
            {
                message = getString(R.string.remove_item_question);
            }
            ConfirmDialogs.Callback callback = new ConfirmDialogs.Callback()
            {
                @Override
                public void onResult(BaseHelpDialog helpDialog, boolean confirmed)
                {
                    if (confirmed)
                    {
                        removeSpace(p);
                    }
                }
            };

            DialogUtils.showConfirmDialog(this, message, callback);
        }
    }

    /**
     * Does nothing until there are copies and the adapter exists. Metal magnets, or a total at or
     * above the maximum, go straight to the cart. Otherwise the user may duplicate photos or add
     * more, and when photo sources are disabled the copies are filled automatically.
     */
    public void onClickOrder(View v)
    {
        int numSlots = customizeProduct.getTotalQuantity();
        if (numSlots == 0 || adapter == null)
        {
            return;
        }

        if (product.getId() == Constants.ProductIds.metalMagnetsId)
        {
            addToCart();
        }
        else if (numSlots >= getMaxImageCount())
        {
            addToCart();
        }
        else if (!getPIOConfig().isPhotosourcesDisabled()) //Give user the option to duplicate their images
        {
            DuplicateImagesDialog.Callback callback = new DuplicateImagesDialog.Callback()
            {
                @Override
                public void onKeepDuplicates()
                {
                    Analytics.sendEvent(ActivityCustomizeList.this, new AnalyticsEvent("Customization Screen Buttons", "Customize Screen - Duplicate Images", "Customize Screen - Duplicate Images", 0));

                    fillRemainingQuantities();
                    addToCart();
                }

                @Override
                public void onAddMorePhotos()
                {
                    Analytics.sendEvent(ActivityCustomizeList.this, new AnalyticsEvent("Customization Screen Buttons", "Customize Screen - Add More Images", "Customize Screen - Add More Images", 0));

                    addMorePhotos();
                }
            };

            DialogUtils.showDuplicateImagesDialog(this, product.getId(), numSlots, getMaxImageCount(), callback);
        }
        else
        {
            // There is no photo source to add from, so the remaining copies are filled with
            // duplicates.
            fillRemainingQuantities();
            addToCart();
        }

    }

    /**
     * Adds a copy to the tapped row. Metal magnets, prints and alternate prints have no cap. Other
     * products grow only while the total is below the maximum, and otherwise show a centred toast
     * naming the limit.
     */
    public void onClickPlus(View v)
    {
        int p = listView.getPositionForView((View) v.getParent()) - listView.getHeaderViewsCount();
        Space space = customizeProduct.getSpaces().get(p);

        int productId = product.getId();
        if (productId == Constants.ProductIds.metalMagnetsId || productId == Constants.ProductIds.printsId ||  productId == Constants.ProductIds.alternatePrintsId)
        {
            //No max quantity
            space.incrementQuantity();

            updateQuantityText();
            adapter.notifyDataSetChanged();
        }
        else if (customizeProduct.getTotalQuantity() < getMaxImageCount())
        {
            space.incrementQuantity();

            updateQuantityText();
            adapter.notifyDataSetChanged();
        }
        else
        {
            // Thick prints and magnetgrams use their own limit message; both messages get the
            // product name and the maximum.
            String text;
            if (productId == Constants.ProductIds.thickPrintsId || productId == Constants.ProductIds.magnetgramId)
            {
                text = getString(R.string.max_image_count_exceed_thickprints, product.getName(), getMaxImageCount());

            }
            else
            {
                text = getString(R.string.max_image_count_exceed, product.getName(), getMaxImageCount());
            }
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    @SuppressLint("HandlerLeak")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_list);

        listView = (ListView) findViewById(R.id.listview_stickerbook);
        quantityText = (TextView) findViewById(R.id.textview_quantity);
        // The header is not selectable, so row positions are shifted by getHeaderViewsCount in the
        // click handlers.
        headerView = inflater.inflate(R.layout.activity_stickerbook_list_headerview, listView, false);
        listView.addHeaderView(headerView, null, false);

        photoDir = ImageStorage.getFilesDir(this, Constants.Directories.picturesDirectory);
        // Bitmaps are decoded at the screen width.
        imageSize = ViewUtils.getScreenWidth(this);
        localThumbnailUrls = new ArrayList<String>();

        // Needs photoDir and imageSize, which are set just above.
        initPhotoLoader();
    }

    @Override
    protected void onDestroy()
    {
        if (photoLoader != null)
        {
            photoLoader.cancelAll();
        }
        super.onDestroy();
    }

    /**
     * Takes the new intent as current and unblocks loading, so the onResume that follows reloads.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        resumeBlocked = false;
    }

    /**
     * Stops all background work for this screen: the product load batch, queued downloads, the
     * loader thread and the pending bitmap loads. After the next resume, loading starts again from
     * scratch.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        ViewUtils.releaseQuietly(loadTask);

        if (photoLoader != null)
        {
            photoLoader.cancelAll();
        }

        if (loaderThread != null)
        {
            loaderThread.interrupt();
            loaderThread = null;
        }

        for (Iterator<Future<?>> it = pendingFutures.iterator(); it.hasNext(); )
        {
            Future<?> future = it.next();
            future.cancel(true);
        }

        pendingFutures.clear();
    }

    /**
     * Reads the edited cart position from the intent. It works on a clone of that cart entry, so
     * the stored entry changes only through addToCart.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        cartItemPosition = getIntent().getIntExtra("CART_ITEM_POSITION", -1);
        cartItem = cartItemPosition == -1 ? null : (CartItem) getShoppingCart().getItems().get(cartItemPosition).clone();

        loadCustomization();
    }

    /**
     * Holds one CustomizeProduct between loads. empty tells whether product is set.
     */
    static class CustomizeCache
    {
        public CustomizeProduct product;
        public boolean empty;

        /**
         * Starts empty.
         */
        private CustomizeCache()
        {
            reset();
        }

        /**
         * Called from finish and from a confirmed back press.
         */
        public void reset()
        {
            product = null;
            empty = true;
        }
    }
}
