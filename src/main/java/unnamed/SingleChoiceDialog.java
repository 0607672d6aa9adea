/*
 * Dialog fragment that shows a title and a vertical list of item views, and reports a tap on an
 * item, or a cancel, to a ChoiceListener. Row and separator views come from a ViewFactory the
 * caller supplies, which must be set before any items are shown. Title and items may be set before
 * or after onCreateView. The setters store their values and apply them only once the views exist,
 * and onCreateView applies whatever was stored.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import print.io.R;

public class SingleChoiceDialog<T> extends BaseDialogFragment implements View.OnClickListener {
    private List<T> items;
    private String title;
    private LinearLayout contentLayout;
    private TextView titleView;
    private LayoutInflater inflater;

    private ViewFactory<T> viewFactory;
    private ChoiceListener<T> choiceListener;

    private void populateItems() {
        // Does nothing until onCreateView has set the layout and inflater; items stored before
        // then are shown from there.
        if (contentLayout != null && inflater != null) {
            // Clears the old rows first, so a later setItems replaces rows instead of appending to
            // them.
            contentLayout.removeAllViews();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    // The index and item are captured per row so each click listener reports its
                    // own pair.
                    final int position = i;
                    final T s = items.get(i);
                    View view = viewFactory.createItemView(inflater, contentLayout, s);
                    // A null view skips the row and its separator while the index still counts: if
                    // item 1 of 3 has no view, tapping the last row still reports position 2.
                    if (view != null) {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A selection only notifies the listener; the dialog itself is not
                                // dismissed here.
                                if (choiceListener != null)
                                    choiceListener.onChoiceSelected(position, s);
                            }
                        });
                        contentLayout.addView(view);

                        // Separators go only between rows: with 3 items, one follows item 0 and
                        // one follows item 1.
                        if (i < items.size()-1) {
                            View separator = viewFactory.createSeparatorView(inflater, contentLayout);
                            if (separator != null)
                                contentLayout.addView(separator);
                        }

                    }
                }
            }
        }
    }

    private void onClickCancel() {
        dismiss();
        if (choiceListener != null)
            choiceListener.onCancelled();
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
            // An empty title hides the title view entirely (GONE) rather than leaving a blank
            // line.
            ViewUtils.setVisibleOrGone(StringUtils.isNotEmpty(title), titleView);
        }
    }

    public void setItems(List<T> items) {
        this.items = items;
        populateItems();
    }

    public void setViewFactory(ViewFactory<T> viewFactory) {
        this.viewFactory = viewFactory;
    }

    public void setChoiceListener(ChoiceListener<T> choiceListener) {
        this.choiceListener = choiceListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Covers cancelling by back press or outside touch, so the listener hears onCancelled on
        // those paths as well as from the cancel button.
        super.onCancel(dialog);
        if (choiceListener != null)
            choiceListener.onCancelled();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_cancel) {
            onClickCancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.dialog_single_choice, container);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        titleView = (TextView) view.findViewById(R.id.dialog_title);
        contentLayout = (LinearLayout) view.findViewById(R.id.layout_content_items);
        // Applies the title and items stored before the view existed.
        setTitle(title);
        populateItems();
        return view;
    }

    public static interface ViewFactory<T> {
        public View createItemView(LayoutInflater inflater, ViewGroup parent, T item);
        public View createSeparatorView(LayoutInflater inflater, ViewGroup parent);
    }

    public static interface ChoiceListener<T> {
        public void onChoiceSelected(int choiceIndex, T item);
        public void onCancelled();
    }
}
