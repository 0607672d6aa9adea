/*
 * Reads a JPEG's EXIF orientation tag and uses it to correct how the image is shown. The
 * correction is either a transformed bitmap copy or a Matrix that can be applied at draw time.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageOrientationUtils {
	private static final TaggedLogger logger = new TaggedLogger(ImageOrientationUtils.class);
	
	/**
	 * A missing tag and an unreadable file both fall back to ORIENTATION_NORMAL.
	 */
	public static int getExifOrientation(String imagePath) {
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}catch(IOException e) {
			e.printStackTrace();
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}
	
	/**
	 * For normal or unknown orientations, the input is returned untouched. Otherwise the input is
	 * recycled and a new bitmap is returned, so callers must use only the return value. On
	 * OutOfMemoryError the original comes back unrecycled.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap,int orientation) {
		if(orientation == ExifInterface.ORIENTATION_NORMAL) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		switch(orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			// Rotating by 180 and then mirroring horizontally equals a vertical flip.
			matrix.setRotate(180);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			matrix.setRotate(90);
			matrix.postScale(-1,1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1,1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		default:
			return bitmap;	
		}
		try {
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
			bitmap.recycle();
			return rotatedBitmap;
		} catch(OutOfMemoryError error) {
			error.printStackTrace();
			return bitmap;
		}
	}
	
	// Builds a matrix that maps a width x height image into the given EXIF orientation.
	public static Matrix getOrientationMatrix(int orientation,int width,int height) {
		Matrix matrix = new Matrix();
		// Post-operations apply in call order, and the final translate brings the image back into
		// positive coordinates. For example, ROTATE_180 on 100x50 maps corner (100,50) to
		// (-100,-50), then translating by (100,50) lands it at (0,0). An unknown orientation
		// leaves the identity matrix.
		switch(orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.postTranslate(-width, 0);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.postRotate(180);
			matrix.postTranslate(width,height);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix.postTranslate(0,-height);
			matrix.postScale(1, -1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			matrix.postScale(-1,1);
			matrix.postRotate(-90);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.postRotate(90);
			matrix.postTranslate(width,0);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.postRotate(270);
			matrix.postScale(-1,1);
			matrix.postTranslate(width,height);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.postRotate(270);
			matrix.postTranslate(0,height);
			break;
		}
		return matrix;
	}
	
	/**
	 * These four orientations swap the image's width and height.
	 */
	public static boolean isRotatedOrientation(int orientation) {
		switch(orientation) {
		case ExifInterface.ORIENTATION_TRANSPOSE:
		case ExifInterface.ORIENTATION_TRANSVERSE:
		case ExifInterface.ORIENTATION_ROTATE_90:
		case ExifInterface.ORIENTATION_ROTATE_270:
			return true;
		default:
			return false;
		}
	}
}
