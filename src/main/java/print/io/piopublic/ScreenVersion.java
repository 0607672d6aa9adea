/*
 * Two constants compared by identity in Screen.getScreenClass; no behaviour here.
 */
package print.io.piopublic;

/**
 * Version of the SDK's screen flow: V_1 opens the first products and details screens, V_2 the
 * second ones.
 */
public enum ScreenVersion {
	V_1, V_2
}
