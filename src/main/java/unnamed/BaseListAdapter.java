/*
 * Turns a list of items into list rows. getView creates a row and its holder once, keeps the
 * holder in the row's tag, and binds it to the current position on every call, so subclasses only
 * supply the row layout and the holder. getCount treats a null list as empty.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list of items. Subclasses inflate the row view and create a holder for it;
 * the holder is kept as the row's tag and bound again for each position the row is reused for.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context context;
	/**
	 * The items shown; subclasses may replace the list (filtering) and then notify.
	 */
	protected List<T> items;
	/**
	 * Created once from the context and passed to createItemView for every new row.
	 */
	private LayoutInflater inflater;

	public BaseListAdapter(Context context, List<T> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	protected abstract View createItemView(LayoutInflater inflater, ViewGroup parent);

	protected abstract ViewHolder createViewHolder(View view);

	public List<T> getItems() {
		return items;
	}

	/**
	 * Replaces the shown items and redraws the list.
	 */
	public void setItems(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public T getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when the list is replaced or filtered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to reuse. A reused row already carries the
		// holder set below, and the cast back from its tag relies on every row coming from this
		// method.
		if (convertView == null) {
			convertView = createItemView(inflater, parent);
			holder = createViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bind(position);
		return convertView;
	}

	/**
	 * Holds the views of one row and fills them for a position.
	 */
	public interface ViewHolder {
		public void bind(int position);
	}
}
