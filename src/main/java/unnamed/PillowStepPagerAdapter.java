/*
 * Supplies a two-step pillow configuration flow: fabric first, then type and size, each paired
 * with a review step. Both steps belong to step group 0. There are three step names, because the
 * second step sets both the "Pillow Type" and "Pillow Size" options.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.beans.productvariants.Option;

public class PillowStepPagerAdapter extends BaseStepProvider {

    public PillowStepPagerAdapter(StepHost host) {
        super(host);
    }

    @Override
    public int getStepCount() {
        return 2;
    }

    @Override
    protected OptionStep createStep(int position, List<Option> defaultOptions) {
        // Positions outside 0 and 1 yield null.
        if (position == 0) {
            return new PillowFabricStep(product, defaultOptions);
        }

        if (position == 1) {
            return new PillowTypeSizeStep(product, defaultOptions);
        }

        return null;
    }

    @Override
    public int getPageCount() {
        return 2;
    }

    @Override
    public OptionStep createReviewStep(int position) {
        // The two review steps differ only in the boolean passed to OptionListStep. Positions
        // outside 0 and 1 yield null.
        if (position == 0) {
            return new OptionListStep(product, true);
        }
        
        if (position == 1) {
            return new OptionListStep(product, false);
        }

        return null;
    }

    @Override
    public int getStepGroup(int position) {
        // Both existing positions map to group 0. Only a position of 2 or higher would map to
        // group 1.
        return position == 0 || position == 1
                ? 0
                : 1;
    }

    @Override
    protected List<String> getStepNames() {
        return Arrays.asList("Fabric", "Pillow Type", "Pillow Size");
    }
}
