/*
 * Editable text field that sets its typeface from the config's bold font path on every constructor
 * path.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import print.io.PIO;

import unnamed.ViewUtils;

public class EditTextFontBold extends EditText {

    public EditTextFontBold(Context context) {
        this(context, null);
    }

    public EditTextFontBold(Context context, AttributeSet attrs) {
        // The platform edit-text style attribute keeps the theme's field styling when inflated
        // from XML.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EditTextFontBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Applied after super so it overrides any XML typeface.
        ViewUtils.setTypefaceFromAsset(this, PIO.getConfig().getFontPathInAssetsBold());
    }

}
