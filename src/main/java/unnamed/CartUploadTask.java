package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.Constants;
import print.io.beans.CustomizeProduct;
import print.io.beans.GenericPhoto;
import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.beans.producttemplate.Space;
import print.io.beans.productvariants.Image;
import print.io.beans.productvariants.OrderItem;

/** Task that builds the list of order items in the background, showing progress, uploading images, etc... **/
public class CartUploadTask extends AsyncTask<String, Void, List<OrderItem>> {
    private static final TaggedLogger logger = new TaggedLogger(new Class[]{CartUploadTask.class});

    enum UploadStatus {
        UPLOAD_SUCCESSFUL,
        UPLOAD_FAILED,
        UPLOAD_FAILED_FILE_DOES_NOT_EXIST
    }

    static class UploadResult {
        private UploadStatus status;
        private String url;

        public UploadResult(UploadStatus status) {
            this.status = status;
        }

        public UploadStatus getStatus() {
            return status;
        }

        public void setStatus(UploadStatus status) {
            this.status = status;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public boolean isSuccessful() {
            return status == UploadStatus.UPLOAD_SUCCESSFUL;
        }
    }

    public interface UploadListener {
        public void onProgress(int progressCurrent, int progressMax);

        public void onUploadComplete();

        public void onFinished();
    }

    /** data that is passed into the task **/
    private Context context;
    private File storageDir;
    private List<CartItem> cartItems;
    private List<OrderItem> sourceOrderItems;

    /** task state variables **/
    private int completedLayers;
    private int totalLayers;
    private UploadListener listener;
    private List<OrderItem> resultItems;

    /** keeps track of uploaded urls (image.getImageUrl() -> image.getUploadedImageUrl() */
    private Map<String, String> uploadedUrls;

    public CartUploadTask(Context context, List<CartItem> cartItems, List<OrderItem> sourceOrderItems) {
        this.context = context;
        this.cartItems = cartItems;
        this.sourceOrderItems = sourceOrderItems;
        storageDir = ImageStorage.getFilesDir(context, Constants.Storage.PHOTOS_DIR);

        cacheUploadedUrls();

        // count up total layers so we can track progress while we work our way through them
        totalLayers = 0;
        // Progress total is one per image layer, plus one per known-type item for its preview
        // image.
        for (CartItem cartItem : cartItems) {
            totalLayers += cartItem.getCustomizeProduct().getTotalImageLayersCount();

            // one extra step for the product preview image
            if(ViewUtils.isKnownProductType(cartItem.getProductId()))
            {
                totalLayers += 1;
            }
        }

        resultItems = new ArrayList<OrderItem>();
    }

    /** Uploads a file to AWS **/
    private UploadResult uploadFile(String fileLocation) {
        UploadResult result = null;
        logger.info("Uploading file... (URL: " + fileLocation + ")");

        int attempts = 0;
        // Makes at most three attempts, one second apart. A missing local file stops at once,
        // because retrying cannot help. The result is never null here, since at least one attempt
        // runs.
        while (++attempts < 4) {
            result = uploadToS3(fileLocation);
            if (result.isSuccessful()) {
                logger.info("File has been uploaded successfully");
                return result; // success!
            }

            // do not retry upload when the file does not exist locally - this won't ever happen
            if (result.getStatus() == UploadStatus.UPLOAD_FAILED_FILE_DOES_NOT_EXIST) {
                break;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        return result;
    }

    /** Builds the image entries that are sent when placing an order **/
    private List<Image> buildImages(CustomizeProduct customizeProduct, CartItem cartItem) {
        List<Image> images = new ArrayList<Image>();
        boolean didUploadPreview=false;

        for (Space space : customizeProduct.getSpaces()) {
            // check each space to see if user-provided (but unsaved) image exists, then upload it if needed
            for (Layer layer : space.getLayers()) {
                if (isCancelled()) {
                    return null; // canceled!
                }

                if (layer.getType() == Layer.LayerType.IMAGE) {
                    LayerImageContainer container = layer.getContainer();
                    if (container == null) {
                        logger.error("layer.container == null");
                        return null; // fail! - should always have a container
                    }
                    GenericPhoto photo = container.photoData;
                    if (photo == null) {
                        logger.error("layer.container.photoData == null");
                        return null;
                    }

                    // Checks run in order: already uploaded, then public URL, then the URL cache,
                    // and only then a real upload. Each path counts exactly one layer of progress.
                    if (StringUtils.isNotEmpty(photo.getUploadedImageUrl())) {
                        // image has already been uploaded
                        logger.info("Image already uploaded:" + photo.getUploadedImageUrl());
                        this.completedLayers++;
                        publishProgress();
                        continue;
                    } else if (!StringUtils.isEmpty(photo.getImageUrl()) && photo.isImageUrlPubliclyAccessible()) {
                        // image is publicly accessible via the URL provided
                        photo.setUploadedImageUrl(photo.getImageUrl());
                        logger.info("Image publicly available:" + photo.getUploadedImageUrl());
                        this.completedLayers++;
                        publishProgress();
                        continue;
                    }

                    // check to see if we've already uploaded this image - if so, avoid uploading it again
                    String url = uploadedUrls.get(photo.getImageUrl());
                    if (url != null) {
                        photo.setUploadedImageUrl(url);
                        logger.info("Reusing already uploaded image:" + photo.getUploadedImageUrl());
                        this.completedLayers++;
                        publishProgress();
                        continue;
                    }

                    logger.info("Uploading new image...");
                    String fileLocation = storageDir.getAbsolutePath() + File.separatorChar + photo.getUniqueId() + ".jpg";
                    UploadResult result = uploadFile(fileLocation);
                    if (!result.isSuccessful()) {
                        logger.error("Photo upload failed (" + fileLocation + ")");
                        // One failed photo aborts the whole item, and the caller then returns null
                        // for the whole task.
                        return null;
                    }

                    photo.setUploadedImageUrl(result.getUrl()); // store the output URL
                    uploadedUrls.put(photo.getImageUrl(), photo.getUploadedImageUrl());
                    notifyImageUploaded();
                    logger.info("Upload complete:" + result.getUrl());

                    this.completedLayers++;
                    publishProgress();
                }

            }

            if (isCancelled()) {
                return null; // canceled!
            }

            // the product preview image is handled once per item: local layout images are uploaded, others are used as they are
            String productImgUrl = "";
            // The flag is local, so each call, including each per-space copy, may handle the
            // preview again. The count in the constructor has one preview per item, and the
            // listener stops reporting once completed reaches the total.
            if (!didUploadPreview && ViewUtils.isKnownProductType(cartItem.getProductId())) {
                if (StringUtils.isNotEmpty(cartItem.getProductImage())) {

                    String fileLocation = cartItem.getProductImage();

                    if (fileLocation.contains("ProductLayoutImages"))
                    {
                        logger.info("Product Preview - Uploading image...");
                        UploadResult result = uploadFile(fileLocation);
                        if (result.isSuccessful()) {
                            productImgUrl = result.getUrl();
                            logger.info("Product Preview - Upload complete:" + result.getUrl());
                        } else {
                            logger.error("Product Preview - Upload failed (" + fileLocation + ")");
                        }
                    }
                    else
                    {
                        productImgUrl = fileLocation;
                        logger.info("Product Preview - Using existing image");
                    }

                    this.completedLayers++;
                    publishProgress();
                    didUploadPreview = true;
                }
            }

            // build the JSON image manipulation parameters for this space
            String colorString = cartItem.getSelectedColor() == -2 ? "" : "#" + Integer.toHexString(cartItem.getSelectedColor());

            JSONObject script = space.exportImgManip(storageDir, colorString, cartItem.getProductId());

            // image indexes start at 0 for each space
            int imageIndex = 0;
            // Indexes restart at 0 for every space. A quantity of 3 gives images 0, 1 and 2, all
            // sharing the same preview URL and script.
            for (int i = 0; i < space.getQuantity(); ++i) {
                // add a new image for each of the needed quantity of space (for example 10 mugs == 10 images)
                images.add(new Image(imageIndex, productImgUrl, script.toString(), ""));
                imageIndex++;
            }

            // throw pillows with a single space get an extra layer with a solid background
            if (cartItem.getProductId() == Constants.ProductIds.THROW_PILLOW && cartItem.getCustomizeProduct().getSpaces().size() == 1) {
                logger.info("Adding extra layer for Throw pillows - uploading solid background");
                JSONObject canvasImg = buildCanvasSettings(colorString, space.getPrintWidth(), space.getPrintHeight());
                // The background image takes the next index after the quantity copies, for example
                // index 1 when the quantity is 1.
                images.add(new Image(imageIndex, "", canvasImg.toString(), ""));
            }
        }

        return images;
    }

    /** Create a canvas specification with an optional solid background color. Used for placing an order **/
    private JSONObject buildCanvasSettings(String bgColor, int printWidth, int printHeight) {
        try {
            JSONObject canvas = new JSONObject();
            canvas.put("name", "canvas");

            JSONObject canvasSettings = new JSONObject();
            canvasSettings.put("height", Integer.toString(printHeight));
            canvasSettings.put("width", Integer.toString(printWidth));

            /* Drop the leading '#' and the alpha digits of the color string */
            if(!bgColor.equals(""))
                canvasSettings.put("color", "#"+bgColor.substring(3));
            canvas.put("settings", canvasSettings);

            JSONArray commands = new JSONArray();

            JSONObject convertCommand = new JSONObject();
            convertCommand.put("name", "convert");
            // Index 999 places the convert command after any ordinary command index.
            convertCommand.put("index", 999);

            JSONObject convertSettings = new JSONObject();
            convertSettings.put("format", "jpg");

            convertCommand.put("args", convertSettings);

            commands.put(convertCommand);

            canvas.put("commands", commands);

            return canvas;
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** Uploads an image to S3 and returns a presigned URL to access the image **/
    private static UploadResult uploadToS3(String fileLocation) {
        UploadResult result = new UploadResult(UploadStatus.UPLOAD_FAILED);
        File file = new File(fileLocation);

        // Upload file to Amazon S3
        if (file.exists()) {

            try {
                BasicAWSCredentials credentials = new BasicAWSCredentials(Constants.Aws.getAccessKey(), Constants.Aws.getSecretKey());

                AmazonS3Client s3client = new AmazonS3Client(credentials);

                Calendar cal = Calendar.getInstance();
                String date = cal.getTimeInMillis() + "";
                // The key combines the current time, the device serial and a random number, so
                // repeated uploads of one file get distinct keys.
                String message = date + Build.SERIAL + Math.random();
                String fileName = message + ".jpg";

                s3client.putObject(new PutObjectRequest("example-upload-bucket", fileName, file));

                ResponseHeaderOverrides headerOverrides = new ResponseHeaderOverrides();
                headerOverrides.setContentType("image/jpeg");
                GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("example-upload-bucket", fileName);
                // The presigned link expires 120 days after the upload time.
                cal.add(Calendar.DAY_OF_YEAR, 120);
                urlRequest.setExpiration(new Date(cal.getTimeInMillis()));
                urlRequest.setResponseHeaders(headerOverrides);

                result.setUrl(s3client.generatePresignedUrl(urlRequest).toString());
                result.setStatus(UploadStatus.UPLOAD_SUCCESSFUL);
            } catch (Exception ex) {
                result.setStatus(UploadStatus.UPLOAD_FAILED);
                return result;
            }
        } else {
            result.setStatus(UploadStatus.UPLOAD_FAILED_FILE_DOES_NOT_EXIST);
        }

        return result;
    }

    /** cache already-uploaded URLs - if we already uploaded it, don't bother doing it again **/
    private void cacheUploadedUrls() {
        // Seeds the cache from photos uploaded in earlier runs, so they are reused rather than
        // uploaded again.
        uploadedUrls = new HashMap<String, String>();
        for (CartItem cartItem : cartItems) {
            for (Space space : cartItem.getCustomizeProduct().getSpaces()) {
                for (Layer layer : space.getLayers()) {
                    if (layer.getType() != Layer.LayerType.IMAGE) {
                        continue;
                    }

                    LayerImageContainer container = layer.getContainer();
                    if (container == null) {
                        continue;
                    }

                    GenericPhoto photo = container.photoData;
                    if (photo == null) {
                        continue;
                    }

                    if (StringUtils.isNotEmpty(photo.getUploadedImageUrl())) {
                        uploadedUrls.put(photo.getImageUrl(), photo.getUploadedImageUrl());
                    }
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        reportProgress(values);
    }

    @Override
    protected void onPostExecute(List<OrderItem> orderItems) {
        notifyFinished(orderItems);
    }

    /** report current task progress to the listener **/
    private void notifyListenerProgress() {
        // Updates stop once completed reaches the total; completion is signalled through
        // onFinished instead.
        if (listener != null && completedLayers < totalLayers) {
            listener.onProgress(completedLayers, totalLayers);
        }
    }

    /** notify the listener that a single image has been uploaded **/
    private void notifyImageUploaded() {
        if (listener != null) {
            listener.onUploadComplete();
        }
    }

    /** notify the listener that the task is complete **/
    protected void notifyFinished(List<OrderItem> orderItems) {
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    protected List<OrderItem> doInBackground(String... params) {
        return buildOrderItems(params);
    }

    /** helper - just reports the progress to the listener **/
    protected void reportProgress(Void... values) {
        notifyListenerProgress();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // reset task state to 0
        totalLayers = 0;
        completedLayers = 0;
    }

    protected List<OrderItem> buildOrderItems(String... strings) {

        // The first publish happens before any work, so the listener gets the initial 0-of-total
        // state.
        publishProgress();

        // With no cart items there is nothing to build, so the empty result list is
        // returned.
        if (cartItems.isEmpty()) {
            // empty cart - no work to do
            return resultItems;
        }

        if (storageDir == null) {
            throw new RuntimeException("storageDir is null");
        }

        for (int itemIndex = 0; itemIndex < cartItems.size(); itemIndex++) {
            CartItem cartItem = cartItems.get(itemIndex);
            // The source order items must line up by index with the cart items.
            OrderItem sourceOrderItem = sourceOrderItems.get(itemIndex);
            if (ViewUtils.isOrderedPerSpace(cartItem.getProductId())){
                // one order item per space
                for (Space space: cartItem.getCustomizeProduct().getSpaces()) {
                    try {
                        // Each space is ordered from a clone reduced to that single space. If
                        // cloning is unsupported, that space is skipped with no order item.
                        CustomizeProduct customizeProductCopy = (CustomizeProduct) cartItem.getCustomizeProduct().clone();
                        customizeProductCopy.setSingleSpace(space);
                        List<Image> images = buildImages(customizeProductCopy, cartItem);
                        if (images == null) {
                            // cancelled or otherwise failed
                            return null;
                        }
                        // The quantity passed here is then replaced by the space's quantity.
                        OrderItem orderItem = new OrderItem(1, sourceOrderItem.getSku(), sourceOrderItem.getTemplateName(), sourceOrderItem.getShipCarrierMethodId());
                        orderItem.setQuantity(space.getQuantity());
                        orderItem.setImages(images);
                        resultItems.add(orderItem);
                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }
                }
            }else {
                List<Image> images = buildImages(cartItem.getCustomizeProduct(), cartItem);
                if (images == null) {
                    // cancelled or otherwise failed
                    return null;
                }

                // Whole-product items reuse and mutate the caller's source order item.
                sourceOrderItem.setImages(images);
                resultItems.add(sourceOrderItem);
            }
        }

        return resultItems;
    }

    public int getTotalLayers() {
        return totalLayers;
    }

    public int getCompletedLayers() {
        return completedLayers;
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }
}
