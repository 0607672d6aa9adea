/*
 * Implemented by each options step. A host creates the step's view, tells it when it is shown, and
 * asks it for a forced or default choice.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import print.io.beans.productvariants.Option;

/**
 * One step of the product options screen: it builds its view and reports the user's choice to
 * its StepHost.
 */
public interface OptionStep {
	public View createView(ViewGroup parent);

	/**
	 * Called by the host when the step's view has been added; shown is true when the step is the
	 * current one.
	 */
	public void onShown(boolean shown);

	/**
	 * The single value of this step's option that still matches a variant with the given options,
	 * or null when none or several do.
	 */
	public Option findOnlyValidOption(List<Option> selectedOptions);

	public Option getDefaultOption();
}
