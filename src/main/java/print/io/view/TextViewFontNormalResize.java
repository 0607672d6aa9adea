/*
 * AutoResizeTextView that takes its typeface from the normal font path in the global config on
 * every constructor path.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;

import print.io.PIO;

import unnamed.ViewUtils;

public class TextViewFontNormalResize extends AutoResizeTextView {

    public TextViewFontNormalResize(Context context) {
        this(context, null);
    }

    public TextViewFontNormalResize(Context context, AttributeSet attrs) {
        // Passes the platform text view style attribute so the theme's label styling still
        // applies.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewFontNormalResize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Set after the parent constructor finishes, so it overrides typefaces from XML.
        ViewUtils.setTypefaceFromAsset(this, PIO.getConfig().getFontPathInAssetsNormal());
    }

}
