/*
 * Frees the given bitmaps one by one through ViewUtils.recycleBitmap, then empties the list.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Recycles a list of bitmaps nothing refers to any more (run on a worker thread).
 */
public class BitmapRecycler implements Runnable {
	private List<Bitmap> bitmaps;

	public BitmapRecycler(List<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
	}

	@Override
	public void run() {
		for (Bitmap bitmap : bitmaps) {
			ViewUtils.recycleBitmap(bitmap);
		}
		// The field is the caller's own list reference, so the caller's list is empty afterwards
		// too.
		bitmaps.clear();
	}
}
