/*
 * Text label that takes its typeface from the normal font path in the global config, whichever
 * constructor runs.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import print.io.PIO;

import unnamed.ViewUtils;

public class TextViewFontNormal extends TextView {

    public TextViewFontNormal(Context context) {
        this(context, null);
    }

    public TextViewFontNormal(Context context, AttributeSet attrs) {
        // The default text view style attribute keeps the theme's label styling.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewFontNormal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Set after super so it overrides typefaces from layout attributes.
        ViewUtils.setTypefaceFromAsset(this, PIO.getConfig().getFontPathInAssetsNormal());
    }

}
