/*
 * A single constant, so PRESELECT is the only behaviour that can be chosen.
 */
package print.io.piopublic;

/**
 * Behaviour of the SDK when the user has to select a single option in a multiple option screen.
 */
public enum SingleOptionStepStrategy {
	PRESELECT
}
