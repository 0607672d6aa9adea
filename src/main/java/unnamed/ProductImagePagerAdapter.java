/*
 * Supplies a ViewPager with one page per image URL, inflated on demand, given the shared click
 * listener and loaded with a progress view. instantiateItem returns the inflated page itself as
 * the key. That is why isViewFromObject compares identity and destroyItem removes the object as a
 * view.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

import print.io.R;
import print.io.imageloader.MyImageView;

public class ProductImagePagerAdapter extends PagerAdapter {

    private final int imageSize;
    private List<String> imageUrls;

    private Context context;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;

    public ProductImagePagerAdapter(Context context, List<String> imageUrls,
                                    View.OnClickListener clickListener) {
        this.context = context;
        this.imageUrls = imageUrls;
        this.clickListener = clickListener;

        // Requested image size is half the screen width, computed once; e.g. a 1080 px wide screen
        // gives 540.
        imageSize = ViewUtils.getScreenWidth(context) / 2;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(View container, int position) {
        View imageLayout = inflater.inflate(R.layout.view_pager_item_product_details,
                (ViewPager) container, false);

        imageLayout.setOnClickListener(clickListener);

        MyImageView productImage =
                (MyImageView) imageLayout.findViewById(R.id.imageview_product_details);

        View progressView = imageLayout.findViewById(R.id.progress);
        productImage.setLoadingView(progressView);

        ImageLoader.load(context, imageUrls.get(position),
                productImage, 0, imageSize, null);

        ((ViewPager) container).addView(imageLayout);

        return imageLayout;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

}
