/*
 * Feeds a Spinner with page titles and keeps, for each position, the page number it stands for, so
 * callers can move the spinner to a page with getPositionForPage. Both constructors fill three
 * parallel lists of equal length: items (what getItem returns), titles (what the views show) and
 * pages (used only for lookup). The closed view and the drop-down rows both come from bindTitle,
 * each with its own platform layout.
 */
package unnamed;

import android.content.Context;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Page titles for the page spinner of multi-page products. Built from plain titles (position =
 * page) or from (page, title) pairs, whose items are the pairs themselves.
 */
public class PageSpinnerAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final List<Object> items;
	private final List<String> titles;
	private final List<Integer> pages;

	public PageSpinnerAdapter(Context context, List<String> titles) {
		inflater = LayoutInflater.from(context);
		// Items, titles and pages are new lists, so later changes to the caller's list do not
		// reach the spinner.
		items = new ArrayList<Object>(titles);
		this.titles = new ArrayList<String>(titles);
		pages = new ArrayList<Integer>(titles.size());
		for (int i = 0; i < titles.size(); i++) {
			pages.add(i);
		}
	}

	/**
	 * @param pairs the first value of each pair is the page (an Integer), the second its title
	 */
	public PageSpinnerAdapter(Context context, List<Pair<Object, String>> pairs, boolean pairItems) {
		inflater = LayoutInflater.from(context);
		items = new ArrayList<Object>(pairs.size());
		titles = new ArrayList<String>(pairs.size());
		pages = new ArrayList<Integer>(pairs.size());
		for (Pair<Object, String> pair : pairs) {
			// With pairItems false, getItem returns the title string, just as with the first
			// constructor.
			items.add(pairItems ? pair : pair.second);
			titles.add(pair.second);
			// A first value that is not an Integer is stored as -1, so the three lists stay the
			// same length and positions still line up.
			pages.add(pair.first instanceof Integer ? (Integer) pair.first : -1);
		}
	}

	/**
	 * The spinner position showing the given page, or -1 when no item shows it.
	 */
	public int getPositionForPage(int page) {
		// The int is boxed and compared by equals, and when two items name the same page the first
		// position wins.
		return pages.indexOf(page);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindTitle(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bindTitle(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View bindTitle(int position, View convertView, ViewGroup parent, int layoutId) {
		// A recycled view is reused and only its text is changed, so it is cast straight to the
		// TextView root of the platform layout.
		TextView view = (TextView) (convertView != null ? convertView : inflater.inflate(layoutId, parent, false));
		view.setText(titles.get(position));
		return view;
	}
}
