/*
 * Immutable holder of one analytics hit; all four values are fixed by the constructor and only
 * read afterwards, with no checks on null strings or on the value's range.
 */
package unnamed;

/**
 * One analytics event hit: category, action, label and a numeric value.
 */
public class AnalyticsEvent {
	private final String category;
	private final String action;
	private final String label;
	private final long value;

	public AnalyticsEvent(String category, String action, String label, long value) {
		this.category = category;
		this.action = action;
		this.label = label;
		this.value = value;
	}

	public String getCategory() {
		return category;
	}

	public String getAction() {
		return action;
	}

	public String getLabel() {
		return label;
	}

	public long getValue() {
		return value;
	}
}
