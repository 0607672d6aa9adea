/*
 * Lists product categories by name in search. BaseListAdapter reuses the rows, and this class
 * supplies the row layout and a holder that writes the category name.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import print.io.R;
import print.io.beans.ProductCategory;

/**
 * Search list rows for the product categories, one name per row.
 */
public class CategorySearchAdapter extends BaseListAdapter<ProductCategory> {

	public CategorySearchAdapter(Activity activity, List<ProductCategory> categories) {
		super(activity, categories);
	}

	@Override
	protected View createItemView(LayoutInflater inflater, ViewGroup parent) {
		// Inflated without attaching, because the list view adds the row itself.
		return inflater.inflate(R.layout.list_item_search_category, parent, false);
	}

	@Override
	protected ViewHolder createViewHolder(View view) {
		return new CategoryViewHolder(view);
	}

	class CategoryViewHolder implements ViewHolder {
		private TextView nameView;

		public CategoryViewHolder(View view) {
			// The text view is looked up once per row, not on every bind.
			nameView = (TextView) view.findViewById(R.id.textview_category);
		}

		@Override
		public void bind(int position) {
			nameView.setText(getItemAt(position).getName());
		}
	}
}
