/*
 * The interface a step uses to reach the screen that hosts it: product data, variants and options,
 * the chosen values, step positions and the title. OptionListStep reports its choices through
 * selectItem, while SizeStep uses selectOptions. OptionListStep calls onComplete once
 * getSelectedValues() has as many entries as getOptionCount().
 */
package unnamed;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import print.io.beans.Country;
import print.io.beans.Product;
import print.io.beans.producttemplate.ProductBuildOption;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;

public interface StepHost {
	public View getStepView(OptionStep step);
	public FragmentActivity getFragmentActivity();
	public Country getCountry();
	public int getOptionCount();
	public List<Option> getOptionsForStep(int optionIndex);
	public Product getProduct();
	public List<ProductVariant> getVariants();
	public List<ProductOption> getProductOptions();
	public List<ProductBuildOption> getBuildOptions();
	public void setTitle(String title);
	public void selectItem(OptionStep sender, String value);
	public void selectOptions(OptionStep sender, Option... options);
	public int getSelectionIndex(OptionStep step);
	public List<Option> getSelectedOptions();
	public boolean canSelect(OptionStep step, Option[] options);
	public List<String> getSelectedValues();
	/**
	 * Callers add 1 to the result to show a step number in titles.
	 */
	public int getStepIndex(OptionStep stepToCheck);
	public int getStepCount();
	public void onComplete();
	public ViewGroup getContainer();
}
