/*
 * Button that loads its typeface from the title font path in the global config whichever
 * constructor creates it.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import print.io.PIO;

import unnamed.ViewUtils;

public class ButtonFontTitle extends Button {

    public ButtonFontTitle(Context context) {
        this(context, null);
    }

    public ButtonFontTitle(Context context, AttributeSet attrs) {
        // The default button style attribute keeps the theme's button styling instead of dropping
        // it.
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public ButtonFontTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Applied after super so it overrides typefaces from XML.
        ViewUtils.setTypefaceFromAsset(this, PIO.getConfig().getFontPathInAssetsTitle());
    }

}
