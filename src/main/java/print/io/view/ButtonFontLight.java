/*
 * Button that loads its typeface from the light font path in the global config whichever
 * constructor creates it.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import print.io.PIO;

import unnamed.ViewUtils;

public class ButtonFontLight extends Button {

    public ButtonFontLight(Context context) {
        this(context, null);
    }

    public ButtonFontLight(Context context, AttributeSet attrs) {
        // The default button style attribute keeps the theme's button styling instead of dropping
        // it.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public ButtonFontLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Applied after super so it overrides typefaces from XML.
        ViewUtils.setTypefaceFromAsset(this, PIO.getConfig().getFontPathInAssetsLight());
    }

}
