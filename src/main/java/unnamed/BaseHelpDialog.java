/*
 * Base dialog that shows a title and a message in a layout supplied by a subclass. The title and
 * message can be set before or after the view exists. Each setter stores the value and updates the
 * view only if it is already bound. onCreateView binds both views by id and then applies the
 * stored values.
 */
package unnamed;

import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import print.io.R;

public abstract class BaseHelpDialog extends BaseDialogFragment {
    protected TextView messageView;


    private String message;
    private Spanned spannedMessage;
    private String title;
    protected TextView titleView;


    /**
     * A stored String wins over a stored Spanned, so if both were set before the view was built,
     * only the String appears. This method calls messageView without a null check whenever a
     * message was stored.
     */
    private void applyMessage() {
        if (message != null) messageView.setText(message);
        else if (spannedMessage != null) messageView.setText(spannedMessage);
    }


    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);


    public void setMessage(Spanned message) {
        spannedMessage = message;
        if (messageView != null) messageView.setText(message);
    }


    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) messageView.setText(message);
    }


    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
            ViewUtils.setVisibleOrGone(StringUtils.isNotBlank(title), titleView);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = createContentView(inflater, container);

        // The subclass layout must contain views with ids dialog_title and dialog_message; a
        // missing one leaves its field null.
        titleView = (TextView)result.findViewById(R.id.dialog_title);
        messageView = (TextView)result.findViewById(R.id.dialog_message);

        // Applies values set before the view existed, and hides the title view when the title is
        // blank.
        setTitle(title);
        applyMessage();

        return result;
    }
}
