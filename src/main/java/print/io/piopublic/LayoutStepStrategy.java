/*
 * Two-value switch with no behaviour; the chosen constant alone carries the meaning.
 */
package print.io.piopublic;

/**
 * The show/hide strategy of the layout step.
 */
public enum LayoutStepStrategy {
	SHOW, HIDE
}
