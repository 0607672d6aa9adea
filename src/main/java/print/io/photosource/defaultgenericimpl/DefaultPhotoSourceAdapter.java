/*
 * Shows a list of Item objects in a grid, letting each Item build its own row view and view holder
 * while the adapter only recycles views and hands out shared resources. minBitmapDim is one
 * screen-width column out of three, and the up and folder icons are loaded once here for holders
 * to reuse. The list is supplied later through setItems and is used as given, so a caller that
 * changes it afterwards must call notifyDataSetChanged.
 */
package print.io.photosource.defaultgenericimpl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.defaultgenericimpl.items.Item;

import unnamed.ViewUtils;

public class DefaultPhotoSourceAdapter<S extends PhotoSource> extends BaseAdapter {

	public static final int DEFAULT_NUMBER_OF_COLUMNS = 3;

	protected Context context;
	
	protected LayoutInflater inflater;

	protected List<Item> items;

	protected int minBitmapDim;

	protected Drawable drawableUp;

	protected Drawable folderDrawable;

	protected S photoSource;

	public DefaultPhotoSourceAdapter(Context context, S photoSource) {
		super();
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Integer division gives the width of one of the three columns, e.g. a 1080 px wide screen
		// gives 360.
		minBitmapDim = ViewUtils.getScreenWidth(context) / DEFAULT_NUMBER_OF_COLUMNS;
		drawableUp = context.getResources().getDrawable(
				R.drawable.icon_navigate_folder_up);
		folderDrawable = context.getResources().getDrawable(
				R.drawable.icon_folder);
		this.photoSource = photoSource;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		// A list that has not been set yet counts as empty, so the grid shows nothing instead of
		// failing.
		return items != null ? items.size() : 0;
	}

	public Drawable getDrawableUp() {
		return drawableUp;
	}

	public Drawable getFolderDrawable() {
		return folderDrawable;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}

	public List<Item> getItems() {
		return items;
	}

	public int getMinBitmapDim() {
		return minBitmapDim;
	}

	public S getPhotoSource() {
		return photoSource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = items.get(position);
		ItemViewHolder itemViewHolder = null;
		
		// A recycled view is reused only if the holder stored in its tag accepts the new item,
		// since one grid mixes different item kinds.
		if(convertView != null) {
			itemViewHolder = (ItemViewHolder) convertView.getTag();
			if(!itemViewHolder.canUpdate(item)) {
				itemViewHolder = null;
			}
		}
		
		// Either there was no view to recycle or its holder refused the item, so the item inflates
		// a fresh view and the holder is kept in the tag for later reuse.
		if(itemViewHolder == null) {
			convertView = item.createView(inflater, parent);
			itemViewHolder = item.createViewHolder(convertView, this);
			convertView.setTag(itemViewHolder);
		}
		itemViewHolder.update(item);
		return convertView;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	/**
	 * Binds one row view to an item: canUpdate decides whether a recycled view fits the item, and
	 * update refreshes the view's contents.
	 */
	public static interface ItemViewHolder {
		public boolean canUpdate(Item item);
		public void update(Item newItem);
	}}
