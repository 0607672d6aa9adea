/*
 * Preselects product option values for options that have no step, then builds option steps through
 * a subclass hook. The constructor reads the subclass's step names and gives each other product
 * option its first value. It reports any step names that match no product option. getStep passes
 * the preselected list to createStep, so a subclass only decides which step to build for an index.
 * getStepNames runs during this base constructor, before subclass fields are assigned.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;

public abstract class BaseStepProvider implements ProductSteps {

  private final TaggedLogger logger = new TaggedLogger(getClass(), BaseStepProvider.class);
  protected List<Option> selectedOptions;

  protected StepHost product;

  public BaseStepProvider(StepHost product) {
    this.product = product;

    // Step names
    List<String> stepNames = getStepNames();
    // Working copy of the step names: each name is removed once a product option matches it, so
    // whatever is left names a step with no option behind it; null becomes an empty list, so every
    // option is preselected.
    final List<String> unusedOptions;
    if (stepNames == null) unusedOptions = new ArrayList<String>(0);
    else unusedOptions = new ArrayList<String>(stepNames);

    // preselect option values
    List<ProductOption> options = product.getProductOptions();
    // Capacity guess of options minus steps, floored at zero; for example, 6 options and 4 step
    // names give 6 - 4 = 2.
    selectedOptions = new ArrayList<Option>(Math.max(options.size() - unusedOptions.size(), 0));
    for (ProductOption productOption : options) {
      // remove drops only one occurrence, so if options are named Shape, Shape and the step list
      // holds Shape once, the first is left for its step and the second is preselected; each
      // preselected option needs at least one value for get(0).
      if (unusedOptions.contains(productOption.getName())) {
        unusedOptions.remove(productOption.getName());
      } else selectedOptions.add(productOption.getValues().get(0));
    }

    // report
    if (selectedOptions.size() > 0) {
      logger.info("Using preselected options: " + selectedOptions.toString());
    }
    // Leftover names are sent to CrashReporter as an unexpected message and also logged at debug
    // level.
    if (unusedOptions.size() > 0) {
      String msg = "Advisor " + this.getClass() + " supports unused options: "
          + unusedOptions.toString();
      CrashReporter.sendUnexpectedMessage(product.getFragmentActivity(), "STEPS ADVISOR", msg);
      logger.debug(msg);
    }
  }

  /**
   * Creates the step with the preselected options.
   *
   * @see ProductSteps#getStep(int)
   */
  @Override public final OptionStep getStep(int step) {
    // Every step receives the same selectedOptions list instance.
    OptionStep fragment = createStep(step, selectedOptions);
    return fragment;
  }

  protected abstract OptionStep createStep(int step, List<Option> selectedOptions);

  /**
   * @see ProductSteps#getPageCount()
   */
  @Override public int getPageCount() {
    return 1;
  }

  /**
   * GridOptionStep by default
   */
  @Override public OptionStep createReviewStep(int step) {
    return new GridOptionStep(product, 4, false);
  }

  /**
   * @see ProductSteps#getStepGroup(int)
   */
  @Override public int getStepGroup(int step) {
    return 0;
  }

  /**
   * List of step names in steps order. May be null, in this case every option is preselected
   * with its first value.
   */
  protected abstract List<String> getStepNames();
}
