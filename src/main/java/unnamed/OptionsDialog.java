/*
 * Builds the dialog body by hand. onCreateView inflates the frame and keeps the inflater and
 * content layout. populateItems then clears the layout and adds header rows followed by one row
 * per option, all from the ItemViewFactory. setOptions may come before or after onCreateView,
 * because populateItems runs at both points once everything is present. Clicks and cancellation go
 * to the listener; the dialog never dismisses itself on a click.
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

/**
 * A list of options under optional header rows. Choosing an option reports its index and object;
 * a header reports index -1 and a null object. Built like SingleChoiceDialog.
 */
public class OptionsDialog<T> extends BaseDialogFragment {
	private List<String> headers;
	private List<T> options;
	private LinearLayout contentLayout;
	private LayoutInflater inflater;
	/**
	 * Stored so that a value set before the dialog exists can be applied in onActivityCreated.
	 */
	private boolean canceledOnTouchOutside;

	/**
	 * Must be set before items are populated once headers or options exist, because it supplies
	 * every option view and separator.
	 */
	private ItemViewFactory<T> itemViewFactory;
	private Listener<T> listener;

	/**
	 * Does nothing until onCreateView has set the layout and inflater, then rebuilds everything.
	 */
	private void populateItems() {
		if (contentLayout == null || inflater == null) {
			return;
		}
		contentLayout.removeAllViews();
		if (headers != null) {
			for (String header : headers) {
				TextView headerView = (TextView) inflater.inflate(R.layout.item_dialog_header, contentLayout, false);
				headerView.setText(header);
				headerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.onOptionSelected(OptionsDialog.this, -1, null);
					}
				});
				contentLayout.addView(headerView);
				// Every header is followed by a separator, including the last header before the
				// first option.
				addSeparator();
			}
		}
		if (options != null) {
			for (int i = 0; i < options.size(); i++) {
				// The index in the list given to setOptions, so it always matches the caller's
				// list.
				final int position = i;
				final T option = options.get(i);
				View view = itemViewFactory.createItemView(inflater, contentLayout, option);
				// A null view skips the option entirely, with no row and no separator, but its
				// index stays reserved. For example, if option 1 of three gives null, rows 0 and 2
				// remain with one separator and report indices 0 and 2.
				if (view != null) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null)
								listener.onOptionSelected(OptionsDialog.this, position, option);
						}
					});
					contentLayout.addView(view);
					// Separators go only between options.
					if (i < options.size() - 1) {
						addSeparator();
					}
				}
			}
		}
	}

	private void addSeparator() {
		View separator = itemViewFactory.createSeparatorView(inflater, contentLayout);
		if (separator != null)
			contentLayout.addView(separator);
	}

	public void setOptions(List<String> headers, List<T> options) {
		this.headers = headers;
		this.options = options;
		populateItems();
	}

	public void setItemViewFactory(ItemViewFactory<T> itemViewFactory) {
		this.itemViewFactory = itemViewFactory;
	}

	public void setListener(Listener<T> listener) {
		this.listener = listener;
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		canceledOnTouchOutside = cancel;
		// Before the dialog exists only the field is set.
		if (getDialog() != null)
			getDialog().setCanceledOnTouchOutside(cancel);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Applies a value that was set before the dialog existed.
		if (getDialog() != null)
			getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null)
			listener.onCancelled(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.dialog_options, container);
		contentLayout = (LinearLayout) view.findViewById(R.id.layout_content_items);
		// Covers options that were set before the view existed.
		populateItems();
		return view;
	}

	public static interface ItemViewFactory<T> {
		public View createItemView(LayoutInflater inflater, ViewGroup parent, T option);
		public View createSeparatorView(LayoutInflater inflater, ViewGroup parent);
	}

	public static interface Listener<T> {
		/** groupIndex is the option's index, or -1 for a header. */
		public void onOptionSelected(BaseDialogFragment fragment, int groupIndex, T option);
		public void onCancelled(BaseDialogFragment fragment);
	}
}
