/*
 * Builds one option tile for a couch print-size step: it inflates the item layout, loads the
 * option image, shows the variant price when there is one, and derives a frame-size title by
 * adding a fixed margin to the option's size string.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import print.io.R;
import print.io.beans.CountryCode;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductVariant;
import print.io.imageloader.MyImageView;

class CouchStepAdapter extends PrintSizeStep {

    public CouchStepAdapter(StepHost stepHost, List<Option> options, String stepTitle, int descriptionResId) {
        super(stepHost, options, stepTitle, descriptionResId);
    }

    @Override
    protected View createOptionView(ViewGroup parent, Option option, ProductVariant productVariant) {
        View item = inflater.inflate(R.layout.item_custom_step_couch_item, parent, false);
        item.setMinimumWidth(itemWidth);

        String unit=" ";
        String width;
        String height;
        String pillowSize;

        // True for the US country code or when the option has no centimetre value; then the plain
        // value and a margin of 6 are used, otherwise the centimetre value and a margin of 15.
        boolean useCmSystem= CountryCode.US.equalsCode(country.getCode()) || StringUtils.isEmpty(option.getCmValue());

        MyImageView image = (MyImageView) item.findViewById(R.id.imageview_image);
        ImageLoader.load(appContext, option.getImageUrl(), image, R.drawable.placeholder_three_dots, imageSize, null);

        if (productVariant != null && showPrice()) {
            TextView tvPrice = (TextView) item.findViewById(R.id.textview_price);
            tvPrice.setText(productVariant.getPriceInfo().getFormattedPrice());
            tvPrice.setVisibility(View.VISIBLE);
        }

        if(useCmSystem) {
            pillowSize=option.getValue();
        }else {
            pillowSize=option.getCmValue();
        }

       // Splitting on a single space puts the dimensions in the first token and an optional unit
       // in the second; for "18x18 in" this gives "18x18" and "in".
       String[]brokenPillowSize=pillowSize.split(unit);

        // The first token must be two numbers joined by a lowercase x, otherwise Float.valueOf
        // throws or the index into sizes is out of range.
        String[] sizes = brokenPillowSize[0].split("x");
        float[] size = new float[2];
        size[0] = Float.valueOf(sizes[0]);
        size[1] = Float.valueOf(sizes[1]);

        int offset=0;
        if(useCmSystem){
            offset=6;
        }else{
            offset=15;
        }

        width= FormatUtils.formatNumber((size[0] + offset));
        height=FormatUtils.formatNumber((size[1] + offset));

        // With "18x18 in" and a margin of 6, the title is the formatted 24 x 24, then "in", then
        // the frame string; with no unit token the unit part is left out.
        String title = width + "x" + height + " " + (brokenPillowSize.length > 1 ? brokenPillowSize[1] + " " : "") + appContext.getString(R.string.frame);
        TextView tv = (TextView) item.findViewById(R.id.textview_title);
        tv.setText(title);

        // The subtitle shows the unmodified size string chosen above, followed by the print
        // string.
        String subtext = (useCmSystem?option.getValue():option.getCmValue()) + " " + appContext.getString(R.string.print);
        TextView tv_subtext = (TextView) item.findViewById(R.id.textview_subtitle);
        tv_subtext.setVisibility(View.VISIBLE);
        tv_subtext.setText(subtext);

        return item;
    }

}
