/*
 * Decodes bitmaps from streams with BitmapFactory, but returns null when the calling thread was
 * interrupted before or during decoding, so a cancelled worker gets no bitmap. A null stream gives
 * null without any decoding.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.InputStream;

public class BitmapDecoder {

    public static Bitmap decodeStream(InputStream stream) {
        Bitmap bmp = null;
        if (stream != null) {
            Thread thread = Thread.currentThread();
            boolean wasInterrupted = thread.isInterrupted();
            bmp = BitmapFactory.decodeStream(stream);
            boolean isInterrupted = thread.isInterrupted();

            // isInterrupted reads the flag without clearing it, so code further up the same thread
            // still sees the interrupt.
            if (wasInterrupted || isInterrupted) {
                bmp = null;
            }
        }
        return bmp;
    }

    public static Bitmap decodeStreamRegion(InputStream stream, Rect rect, BitmapFactory.Options options) {
        Bitmap bmp = null;
        if (stream != null) {
            Thread thread = Thread.currentThread();
            boolean wasInterrupted = thread.isInterrupted();
            bmp = BitmapFactory.decodeStream(stream, rect, options);
            boolean isInterrupted = thread.isInterrupted();

            // The same interrupt rule applies to region decoding; rect and options go straight to
            // BitmapFactory.
            if (wasInterrupted || isInterrupted) {
                bmp = null;
            }
        }
        return bmp;
    }

}
