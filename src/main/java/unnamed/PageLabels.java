/*
 * Turns a photobook page index into its display label: front cover, back cover, or the pair of
 * page numbers on that spread.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import print.io.R;

public class PageLabels {
	
	private int		pageCount;
	private Resources	resources;
	
	public PageLabels(Context context, int pageCount) {
		this.resources = context.getResources();
		this.pageCount = pageCount;
	}
	
	public String getPageLabel(int page) {
		// Front cover is tested first, so a one-page book shows it. With pageCount 12, page 3
		// gives pages 5 and 6, and page 11 gives the back cover.
		if (page == 0)
			return resources.getString(R.string.photobooks_front_cover);
		else if (page == pageCount - 1)
			return resources.getString(R.string.photobooks_back_cover);
		else
			return resources.getString(R.string.photobooks_pages_numbers, (page * 2) - 1, page * 2);
	}
}
