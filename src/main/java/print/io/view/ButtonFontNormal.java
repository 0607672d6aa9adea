/*
 * Button that loads its typeface from the normal font path in the global config whichever
 * constructor creates it.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import print.io.PIO;

import unnamed.ViewUtils;

public class ButtonFontNormal extends Button {

    public ButtonFontNormal(Context context) {
        this(context, null);
    }

    public ButtonFontNormal(Context context, AttributeSet attrs) {
        // The default button style attribute keeps the theme's button styling instead of dropping
        // it.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public ButtonFontNormal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Applied after super so it overrides any typeface from XML.
        ViewUtils.setTypefaceFromAsset(this, PIO.getConfig().getFontPathInAssetsNormal());
    }

}
