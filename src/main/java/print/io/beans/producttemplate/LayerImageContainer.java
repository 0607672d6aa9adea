/*
 * Holds one layer's image state: a bitmap, a transform matrix, photo data and an integer scale. It
 * also converts that state to and from a Parcel, JSON and copies. writeToParcel and the Parcel
 * constructor must agree on field order: scale, bitmap, nine matrix values, then photo data. The
 * JSON form has no bitmap, so a container built from JSON starts with a null bitmap. rescale
 * builds a new container whose bitmap is cut to a slot and whose matrix maps the source bitmap's
 * coordinates into that cut.
 */
package print.io.beans.producttemplate;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.GenericPhoto;

import unnamed.ViewUtils;

public class LayerImageContainer implements Parcelable, Cloneable
{
    /**
     * Starts with an identity matrix and a scale of 1, with no bitmap or photo.
     */
    public LayerImageContainer()
    {
        bitmap = null;
        matrix = new Matrix();
        photoData = null;
        bitmapManagerScale = 1;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
     * mirrored in the other.
     */
    private LayerImageContainer(Parcel in)
    {
        bitmapManagerScale = in.readInt();

        bitmap = in.readParcelable(Bitmap.class.getClassLoader());

        float[] mValues = new float[9];
        in.readFloatArray(mValues);
        matrix = new Matrix();
        matrix.setValues(mValues);

        photoData = in.readParcelable(GenericPhoto.class.getClassLoader());
    }

    public LayerImageContainer(JSONObject root)
    {
        // optInt gives 0 when the key is missing, unlike the default constructor's 1.
        bitmapManagerScale = root.optInt("bitmapManagerScale");

        matrix = new Matrix();
        // Without a "matrix" array the identity matrix from the line above is kept.
        JSONArray matrixArray = root.optJSONArray("matrix");
        if (matrixArray != null) {
            float[] mValues = new float[9];
            for (int i = 0; i < 9; i++) {
                // optDouble yields NaN for a missing or non-numeric entry, and that NaN goes into
                // the matrix.
                mValues[i] = (float) matrixArray.optDouble(i);
            }

            matrix.setValues(mValues);
        }

        JSONObject photoDataJson = root.optJSONObject("photoData");
        if (photoDataJson != null) {
            photoData = new GenericPhoto(photoDataJson);
        }
    }

    @Override
    public Object clone()
    {
        // The clone shares the bitmap and photo object with this one and gets its own matrix.
        LayerImageContainer copy = new LayerImageContainer();
        copy.copyFrom(this);
        return copy;
    }

    public void copyFrom(LayerImageContainer source)
    {
        if (source == null) {
            return;
        }

        this.bitmap = source.bitmap;
        // When the source matrix is null, this container keeps its current matrix instead of
        // clearing it.
        if (source.matrix != null) {
            this.matrix = new Matrix(source.matrix);
        }
        this.photoData = source.photoData;
        this.bitmapManagerScale = source.bitmapManagerScale;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public LayerImageContainer rescale(Bitmap bitmap, Layer slot, float scaleX)
    {
        LayerImageContainer result = new LayerImageContainer();

        // Slot sizes are rounded up after scaling, so a 99.2-pixel slot becomes 100.
        double slotWidth = Math.ceil(scaleX * slot.getWidth());
        double slotHeight = Math.ceil(scaleX * slot.getHeight());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap scaledBitmap = null;
        int horizontalOffset = 0;
        int verticalOffset = 0;
        // Taking the larger ratio makes the scaled bitmap cover the slot on both axes. For a
        // 100x50 slot and a 200x200 bitmap the ratios are 0.5 and 0.25, so scale is 0.5.
        float scale = (float) Math.max(slotWidth / width, slotHeight / height);

        // Scale so the bitmap covers the slot, then crop the centred part
        if (slotWidth / width >= slotHeight / height) {
            scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (int)(slotWidth * width / width),
                    (int)(slotWidth * height / width),
                    true);

            horizontalOffset = (int) ((slotWidth * width / width - slotWidth) / 2);
            verticalOffset = (int) ((slotWidth * height / width - slotHeight) / 2);
        } else {
            scaledBitmap = Bitmap.createScaledBitmap(
                    bitmap,
                    (int)(slotHeight * width / height),
                    (int)(slotHeight * height / height),
                    true);

            horizontalOffset = (int) ((slotHeight * width / height - slotWidth) / 2);
            verticalOffset = (int) ((slotHeight * height / height - slotHeight) / 2);
        }

        Log.i("RescalePreviewBitmap", "Scaled bitmap : " + scaledBitmap.getWidth() + " x " + scaledBitmap.getHeight());
        Log.i("RescalePreviewBitmap", "Offset: x=" + horizontalOffset + " y=" + verticalOffset);
        Log.i("RescalePreviewBitmap", "Slot size: " + (int) slotWidth + " x " + (int) slotHeight);

        // Cuts a slot-sized region at the offsets, which centres the cut in the overflowing
        // dimension.
        result.bitmap = Bitmap.createBitmap(scaledBitmap, horizontalOffset, verticalOffset, (int) slotWidth, (int) slotHeight);
        result.matrix = new Matrix();
        // A point p maps to p*scale minus the offset. With scale 0.5 and vertical offset 25,
        // source y=50 maps to 0, the top of the cut.
        result.matrix.setTranslate(-horizontalOffset / scale, -verticalOffset / scale);
        result.matrix.postScale(scale, scale);

        ViewUtils.logMatrix(result.matrix, "afterRescaling");

        return result;
    }

    public JSONObject toJson()
    {
        JSONObject result = new JSONObject();
        try {
            // The bitmap is left out, and a JSONException only prints its trace, so the object
            // returned may be partial.
            result.putOpt("bitmapManagerScale", bitmapManagerScale);

            if (matrix != null) {
                JSONArray matrixArray = new JSONArray();
                float[] mValues = new float[9];
                matrix.getValues(mValues);
                for (float value : mValues) {
                    matrixArray.put(value);
                }
                result.putOpt("matrix", matrixArray);
            }

            if (photoData != null) {
                JSONObject photoDataJson = photoData.toJson();
                result.putOpt("photoData", photoDataJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(bitmapManagerScale);
        dest.writeParcelable(bitmap, 0);

        // A null matrix is written as nine zeros, which read back as an all-zero matrix rather
        // than identity.
        float[] mValues = new float[9];
        if (matrix != null) {
            matrix.getValues(mValues);
        }
        dest.writeFloatArray(mValues);

        dest.writeParcelable(photoData, 0);
    }

    public int bitmapManagerScale;
    public Bitmap bitmap;
    public Matrix matrix;
    public GenericPhoto photoData;

    /**
     * Android unparcels this type through this field, and the Parcel constructor does the actual
     * reading.
     */
    public static final Parcelable.Creator<LayerImageContainer> CREATOR =
            new Parcelable.Creator<LayerImageContainer>()
            {
                public LayerImageContainer createFromParcel(Parcel in)
                {
                    return new LayerImageContainer(in);
                }

                public LayerImageContainer[] newArray(int size)
                {
                    return new LayerImageContainer[size];
                }
            };
}
