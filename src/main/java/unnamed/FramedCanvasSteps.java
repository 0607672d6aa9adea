/*
 * Supplies BaseStepProvider with a three-step option flow for a framed canvas product: frame
 * color, then wrap type, then a combined size and thickness step, each built from the product's
 * variants.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class FramedCanvasSteps extends BaseStepProvider {
    public FramedCanvasSteps(StepHost host)
    {
        super(host);
    }

    @Override
    public int getStepCount()
    {
        return 3;
    }

    @Override
    public int getStepGroup(int stepIndex)
    {
        // The first two steps share group 0, and the size step is alone in group 1; any other
        // index falls to group 2.
        if (stepIndex == 0 || stepIndex == 1) {
            return 0;

        } else if (stepIndex == 2) {
            return 1;

        } else {
            return 2;
        }
    }

    @Override
    protected List<String> getStepNames()
    {
        return Arrays.asList("Color", "Wrap Type", "Frame thickness", "Size");
    }

    @Override
    protected OptionStep createStep(int stepIndex, List<Option> variants)
    {
        if (stepIndex == 0) {
            return new TabletModelStep(product, variants, "Color", R.string.step_choose_frame_color);
        } else if (stepIndex == 1) {
            return new HorizontalOptionStep(product, variants, "Wrap Type", R.string.step_choose_wrap_style);
        } else if (stepIndex == 2) {
            return new SizeThicknessStep(product, variants);
        }

        // Indices past 2 produce no step.
        return null;
    }
}
