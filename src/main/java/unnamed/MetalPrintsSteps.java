/*
 * Defines a four-step metal print flow: three horizontal option steps for backing, surface and
 * shape, then a size step. getStepNames returns the same option names the steps use. As a result,
 * the base class leaves those four options to the user and preselects every other option.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;

public class MetalPrintsSteps extends BaseStepProvider {

  public MetalPrintsSteps(StepHost product) {
    super(product);
  }

  @Override public int getStepCount() {
    return 4;
  }

  @Override protected OptionStep createStep(int index, List<Option> selected) {
    if (index == 0)
      return new HorizontalOptionStep(product, selected, "Backing", R.string.step_choose_backing);
    if (index == 1)
      return new HorizontalOptionStep(product, selected, "Surface", R.string.step_choose_surface);
    if (index == 2)
      return new HorizontalOptionStep(product, selected, "Shape", R.string.step_choose_shape);
    if (index == 3)
      return new SizeStep(product, selected, "Metal Print Size", R.string.step_choose_size);
    // Any index outside 0 to 3 yields no step.
    return null;
  }

  @Override public int getStepGroup(int index) {
    // Indexes 0 to 2 form group 0, index 3 is group 1, and any other index falls in group 2.
    return index == 0 || index == 1 || index == 2 ? 0 : index == 3 ? 1 : 2;
  }

  @Override protected List<String> getStepNames() {
		return Arrays.asList("Backing", "Surface", "Shape", "Metal Print Size");
  }
}
