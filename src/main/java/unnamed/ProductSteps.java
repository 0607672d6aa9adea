/*
 * Describes how one product type's customization flow splits into option steps and layout steps,
 * and how those steps are grouped onto screens. Implementers supply the counts, and the step
 * objects by index.
 */
package unnamed;

/**
 * The steps of one product type: first getStepCount option steps, then getPageCount layout steps.
 * Indexes run over both: option steps 0 .. getStepCount() - 1, then the layout steps.
 */
public interface ProductSteps {
	public int getStepCount();

	public OptionStep getStep(int index);

	/**
	 * Number of layout steps (one layout choice per page, e.g. front and back).
	 */
	public int getPageCount();

	/**
	 * The layout step for the given page.
	 */
	public OptionStep createReviewStep(int index);

	/**
	 * Steps with the same group are shown together on one screen.
	 */
	public int getStepGroup(int index);
}
