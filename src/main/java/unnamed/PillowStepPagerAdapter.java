package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.beans.productvariants.Option;

/**
 * Two steps, fabric then type and size, each backed by its own option-list page.
 */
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
        if (position == 0) {
            return new PillowFabricStep(host, defaultOptions);
        }

        if (position == 1) {
            return new PillowTypeSizeStep(host, defaultOptions);
        }

        return null;
    }

    @Override
    public int getSectionCount() {
        return 2;
    }

    @Override
    public OptionStep createPagerStep(int position) {
        if (position == 0) {
            return new OptionListStep(host, true);
        }
        
        if (position == 1) {
            return new OptionListStep(host, false);
        }

        return null;
    }

    @Override
    public int getPageType(int position) {
        // Pages 0 and 1 are type 0 and any later page is type 1.
        return position == 0 || position == 1
                ? 0
                : 1;
    }

    @Override
    protected List<String> getOptionNames() {
        // Option names used by the steps, matched by exact string.
        return Arrays.asList("Fabric", "Pillow Type", "Pillow Size");
    }
}
