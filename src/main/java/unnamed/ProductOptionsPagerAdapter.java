/*
 * Provides one options step: position 0 yields a SquareRectangleStep built from the product and
 * its options, and any other position yields null. getStepNames supplies the labels shown for the
 * steps.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.beans.productvariants.Option;

public class ProductOptionsPagerAdapter extends BaseStepProvider
{
    public ProductOptionsPagerAdapter(StepHost host) {
        super(host);
    }

    @Override
    public int getStepCount()
    {
        return 1;
    }

    @Override
    protected OptionStep createStep(int position, List<Option> options)
    {
        switch (position) {
            case 0:
                return new SquareRectangleStep(product, options);
        }

        return null;
    }

    @Override
    protected List<String> getStepNames() {
        return Arrays.asList(new String[] {"Set Count", "Size"});
    }
}
