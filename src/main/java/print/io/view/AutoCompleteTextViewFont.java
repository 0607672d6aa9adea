/*
 * Auto-complete text field that, on every constructor path, replaces its typeface with the font at
 * the config's light asset path.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import print.io.PIO;

import unnamed.ViewUtils;

public class AutoCompleteTextViewFont extends AutoCompleteTextView {

    public AutoCompleteTextViewFont(Context context) {
        this(context, null);
    }

    public AutoCompleteTextViewFont(Context context, AttributeSet attrs) {
        // Passing the platform's default style attribute rather than 0 keeps the theme's
        // auto-complete styling.
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public AutoCompleteTextViewFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Runs after super so it overrides any typeface applied from XML attributes.
        ViewUtils.setTypefaceFromAsset(this, PIO.getConfig().getFontPathInAssetsLight());
    }

}
