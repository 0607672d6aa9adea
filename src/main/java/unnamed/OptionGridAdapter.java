/*
 * Grid adapter that shows product build options as cells filling the screen width in a fixed
 * number of columns, each with an image, a caption and a highlight for at most one selected entry.
 * The constructor fixes the cell geometry once, the view holder applies it to each inflated cell,
 * and bind fills in the image, the caption and the selection background for one position.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import print.io.PIO;
import print.io.R;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.imageloader.MyImageView;

public class OptionGridAdapter extends BaseListAdapter<ProductBuildOption> {
    private final int cellSize = 60;
    private int placeholderId;
    private Resources resources;
    /**
     * Position drawn with the selection background; -1 matches no position, so nothing is
     * highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = -1;
    private int columnWidth;
    private int imageHeight;
    private boolean showTitle;

    public OptionGridAdapter(Context context, List<ProductBuildOption> items, int placeholderId, int columnCount, boolean showTitle)
    {
        super(context, items);
        this.placeholderId = placeholderId;
        this.showTitle = showTitle;
        this.resources = context.getResources();
        int width = ViewUtils.getScreenWidth(context);
        // Each column takes an equal share of the screen width in pixels, so columnCount must be
        // nonzero.
        columnWidth = width / columnCount;
        // Image height is 240dp divided by the column count with integer division: three columns
        // give 80dp images, and seven give 34dp.
        imageHeight = ViewUtils.dpToPx(context, (240 / columnCount));
    }

    @Override
    protected View createItemView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.item_custom_step_product_layout, container, false);
    }

    @Override
    protected BaseListAdapter.ViewHolder createViewHolder(View view)
    {
        return new ViewHolder(view);
    }

    public void setSelectedPosition(int position)
    {
        selectedPosition = position;
        // Invalidates the whole data set so every visible cell rebinds and the previously
        // highlighted cell loses its background.
        notifyDataSetInvalidated();
    }

    class ViewHolder implements BaseListAdapter.ViewHolder {
        public View rootView;
        public MyImageView image;
        public TextView countText;
        public ProgressBar progress;

        public ViewHolder(View rootView)
        {
            this.rootView = rootView;
            // Forces each cell to the computed column width while its height follows its content.
            this.rootView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, AbsListView.LayoutParams.WRAP_CONTENT));
            image = (MyImageView) rootView.findViewById(R.id.imageview_phone_case);
            image.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight));
            countText = (TextView) rootView.findViewById(R.id.textview_phone_photos_count);
            progress = (ProgressBar) rootView.findViewById(R.id.progress);
        }

        @Override
        public void bind(int index)
        {
            // Registers the progress bar as the image view's loading view before any load starts.
            image.setLoadingView(progress);
            ProductBuildOption item = (ProductBuildOption) getItem(index);

            // The first item may show the passed image instead of the product image
            if (PIO.getConfig().isPassedImageThumb() && index == 0 && ViewUtils.isNotEmpty(PIO.getConfig().getImageUris())) {
                // Only the first cell is a candidate, and only when the configuration asks for
                // passed-image thumbnails and holds at least one image URI; the product URL is
                // lower-cased so the category match below ignores case.
                String lowerUrl = StringUtils.toLower(item.getImageUrl());

                if (lowerUrl.contains("canvaswraps") || lowerUrl.contains("framedprints") ||
                        lowerUrl.contains("acrylicprints") || lowerUrl.contains("metalprints")) {
                    // For these four print categories, the first passed image replaces the product
                    // image; any other URL falls through to the product image.
                    String imageUrl = PIO.getConfig().getImageUris().get(0);
                    ImageLoader.load(context, imageUrl, image, placeholderId, columnWidth, null);

                } else {
                    ImageLoader.load(context, item.getImageUrl(), image, placeholderId, columnWidth, null);
                }

            } else {
                ImageLoader.load(context, item.getImageUrl(), image, placeholderId, columnWidth, null);
            }

            if (showTitle) {
                countText.setText(item.getName());

            } else {
                // Without a title, the caption is the pluralized image-layer count of the item's
                // first space response, so each item needs at least one space response.
                int photosCount = items.get(index).getSpaceResponses().get(0).getImageLayersCount();
                countText.setText(resources.getQuantityString(R.plurals.Photos, photosCount, photosCount));
            }

            if (index == selectedPosition) {
                ViewUtils.setBackgroundResourceKeepPadding(rootView, R.drawable.bg_selection_global);
            } else {
                rootView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
