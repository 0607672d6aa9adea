/*
 * Static entry point only; the private constructor stops instances from being made.
 */
package unnamed;

import android.content.Context;

/**
 * Hands a report on: it is stored at once (a crash report is written before the process dies) and
 * the stored reports are then uploaded in the background; those the server does not accept stay
 * stored for the next run.
 */
public class ReportSender {

	private ReportSender() {
	}

	public static void send(Context context, CrashReport report) {
		ReportStorage.addReport(context, report);
		// Each call starts a new thread. Storing happens before that thread starts, so the upload
		// can pick this report up from storage.
		ViewUtils.startThread(new BugReportSender(context));
	}
}
