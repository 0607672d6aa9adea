/*
 * Product carousel that appears to loop: the adapter exposes two extra pages, a copy of the last
 * product before the first and a copy of the first product after the last. When scrolling settles
 * on either copy, the wrapping listener jumps without animation to the matching real page. It also
 * turns every position into a product index before passing events on to the caller's listener.
 * Each page shows the first category's name and the product name in upper case, plus the featured
 * image, and the page view carries its Product as the tag for the shared click listener.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.util.List;

import print.io.R;
import print.io.beans.Product;
import print.io.imageloader.MyImageView;

public class FeaturedProductPagerAdapter extends PagerAdapter {

    private List<Product> products;

    private LayoutInflater inflater;

    private OnClickListener productClickListener;

    private OnPageChangeListener pageChangeListener;

    private final int imageWidth;

    private Context context;

    public FeaturedProductPagerAdapter(final ViewPager viewPager, Context context, List<Product> products,
                                       OnClickListener productClickListener, OnPageChangeListener pageChangeListener) {
        this.context = context;
        this.products = products;
        this.productClickListener = productClickListener;
        this.pageChangeListener = pageChangeListener;
        this.imageWidth = ViewUtils.getScreenWidth(context) / 2;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // This wrapper replaces any listener already set on the pager, so callers pass theirs
        // through the constructor instead.
        viewPager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Despite its name this holds the virtual page count: with 3 products it is 5,
                    // pages 0 and 4 are the copies, and page 0 jumps to 3 while page 4 jumps to 1.
                    int pageScrollState = products.size() + 2;
                    int index = viewPager.getCurrentItem();

                    if (index == 0) {
                        viewPager.setCurrentItem(pageScrollState - 2, false);
                    } else if (index == pageScrollState - 1) {
                        viewPager.setCurrentItem(1, false);
                    }
                }

                pageChangeListener.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pageChangeListener.onPageScrolled(toRealPosition(position), positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                pageChangeListener.onPageSelected(toRealPosition(position));
            }
        });
    }

    /**
     * Maps a virtual page to a product index: with 3 products, page 0 gives 2, pages 1 to 3 give 0
     * to 2, and page 4 gives 0.
     */
    public int toRealPosition(int position) {
        final int size = products.size();

        position = position - 1;
        if (position < 0) {
            return size - 1;
        } else {
            return position % size;
        }
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public int getCount() {
        // Two more than the product count, for the wrap-around copy at each end.
        return products.size() + 2;
    }

    /**
     * Uses the View-based overload: the page is added to the pager here and removed in
     * destroyItem, and the returned view is the key that isViewFromObject compares.
     */
    public Object instantiateItem(View view, int virtualPosition) {
        Product product = products.get(toRealPosition(virtualPosition));

        ViewPager pager = (ViewPager) view;
        View imageLayout = inflater.inflate(R.layout.view_pager_item_featured_product, pager, false);
        imageLayout.setOnClickListener(productClickListener);
        // The tag lets the one shared click listener tell which product was tapped.
        imageLayout.setTag(product);

        // title
        String category = StringUtils.toUpper(context.getString(
                CategoryStrings.getNameRes(product.getCategories().get(0).getId())));
        ((TextView) imageLayout.findViewById(R.id.textview_title)).setText(category);

        // product name
        ((TextView) imageLayout.findViewById(R.id.textview_subtitle)).setText(StringUtils.toUpper(product.getName()));

        // image
        MyImageView imageView = (MyImageView) imageLayout.findViewById(R.id.imageview_product_image);
        imageView.setLoadingView(imageLayout.findViewById(R.id.progress));

        // The image is requested at the half-screen width computed once in the constructor.
        ImageLoader.load(context, product.getFeaturedImage(), imageView, 0, imageWidth, null);

        pager.addView(imageLayout);

        return imageLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
