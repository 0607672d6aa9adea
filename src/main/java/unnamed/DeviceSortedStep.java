/*
 * Orders a device-model option list so that the entries closest to the running device's
 * Build.MODEL come first, then auto-selects the top entry the first time the step is shown. The
 * sortOptions override feeds each option's value list to the private sorter before the inherited
 * view is built. createView remembers the first rendered option view, and onShown clicks it once.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import print.io.R;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;

class DeviceSortedStep extends TabletModelStep {

	public DeviceSortedStep(StepHost productSelection, List<Option> productVariants, String optionName, int optionTitle) {
		super(productSelection, productVariants, optionName, optionTitle);
	}

	/**
	 * Edit distance computed with a single row. cost[j] holds the distance between the current
	 * prefix of a and the first j characters of b, while nw keeps the diagonal value from the
	 * previous row. For example, "kitten" against "sitting" gives 3.
	 */
	private int levenshteinDistance(String a, String b) {
		int[] cost = new int[b.length() + 1];
		for (int i = 0; i < cost.length; i++)
			cost[i] = i;
		for (int i = 1; i <= a.length(); i++) {
			cost[0] = i;
			int nw = i - 1;
			for (int j = 1; j <= b.length(); j++) {
				int cj = Math.min(1 + Math.min(cost[j], cost[j - 1]), a.charAt(i - 1) == b.charAt(j - 1) ? nw : nw + 1);
				nw = cost[j];
				cost[j] = cj;
			}
		}
		return cost[b.length()];
	}

	class OptionDistance {
		public Option option;
		public int distance;

		public OptionDistance(Option option, int distance) {
			this.option = option;
			this.distance = distance;
		}
	}

	/**
	 * Rebuilds the given list in place. First come close matches, sorted by distance and then by
	 * value. Next come the remaining generic models, sorted alphabetically, then Lumia, iPhone and
	 * BlackBerry entries, each group alphabetical. A value containing the model counts as distance
	 * 0. Otherwise it must be closer than half the model's length; for "nexus 5" (7 characters)
	 * that limit is 3, so distances 0 to 2 qualify.
	 */
	private List<Option> sortOptions(List<Option> options) {
		Comparator<Option> compByValue = new Comparator<Option>() {
			public int compare(Option lhs, Option rhs) {
				return lhs.getValue().compareTo(rhs.getValue());
			};
		};
		Comparator<OptionDistance> compByTDist = new Comparator<OptionDistance>() {
			public int compare(OptionDistance lhs, OptionDistance rhs) {
				if (lhs.distance == rhs.distance)
					return lhs.option.getValue().compareTo(rhs.option.getValue());

				return lhs.distance - rhs.distance;
			};
		};

		List<OptionDistance> distanceOrdered = new ArrayList<OptionDistance>();
		List<Option> noDistance = new ArrayList<Option>();
		List<Option> iphones = new ArrayList<Option>();
		List<Option> blackberries = new ArrayList<Option>();
		List<Option> lumias = new ArrayList<Option>();

		String model = StringUtils.toLower(Build.MODEL);
		int maxDist = model.length() / 2;
		for (Option opt : options) {
			String v = StringUtils.toLower(opt.getValue()).trim();
			// The brand checks come before the model checks, so an iPhone, BlackBerry or Lumia
			// option is never ranked by closeness to the device.
			if (v.contains("iphone")) {
				iphones.add(opt);
			} else if (v.contains("blackberry")) {
				blackberries.add(opt);
			} else if (v.contains("lumia")) {
				lumias.add(opt);
			} else if (v.contains(model)) {
				distanceOrdered.add(new OptionDistance(opt, 0));
			} else {
				int distance = levenshteinDistance(model, v);
				if (distance < maxDist) {
					distanceOrdered.add(new OptionDistance(opt, distance));
				} else {
					noDistance.add(opt);
				}
			}
		}

		// Sort the elements individually
		Collections.sort(distanceOrdered, compByTDist);
		Collections.sort(noDistance, compByValue);
		Collections.sort(iphones, compByValue);
		Collections.sort(blackberries, compByValue);
		Collections.sort(lumias, compByValue);

		options.clear();
		// Put the elements into the ordered list depending on their position
		for (OptionDistance el : distanceOrdered) {
			options.add(el.option);
		}
		options.addAll(noDistance);
		options.addAll(lumias);
		options.addAll(iphones);
		options.addAll(blackberries);

		return options;
	}

	@Override
	public View createView(ViewGroup container) {
		View view = super.createView(container);
		LinearLayout sectionContainer = (LinearLayout) view.findViewById(R.id.linearlayout_step_content);
		// Taken after the parent has built and sorted the options, so child 0 is the best-ranked
		// option.
		firstOptionView = sectionContainer.getChildAt(0);

		return view;
	}

	@Override
	protected void sortOptions(ProductOption option) {
		// Sort the section options based on their similarity to the current device model
		sortOptions(option.getValues());
	}

	private View firstOptionView;

	@Override
	public void onShown(boolean firstTime) {
		// Fires only on the first showing, and clears the reference so that a later call cannot
		// select it again.
		if (firstOptionView != null && firstTime) {
			clickListener.onClick(firstOptionView);

			firstOptionView = null;
		}
	}

}
