package unnamed;

/**
 * Duvet cover steps, where every index gives the same fixed-count step.
 */
public class DuvetCoversSteps extends DefaultProductSteps {
    public DuvetCoversSteps(StepContext stepContext) {
        super(stepContext);
    }

    @Override
    public OptionStep getStep(int index) {
        // The index is ignored; a new step is created on every call.
        return new FixedCountStep(stepContext, 4, true);
    }
}
