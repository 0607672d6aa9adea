/*
 * Forwards each uncaught exception to CrashReporter.reportCrash and then to the previously
 * installed default handler, which it keeps so CrashReporter.uninstall can restore it.
 */
package unnamed;

import android.content.Context;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportHandler(Context context,
                              Thread.UncaughtExceptionHandler defaultHandler) {
        // Keeps the application context so a process-wide handler does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.defaultHandler = defaultHandler;
    }

    public Thread.UncaughtExceptionHandler getDefaultHandler() {
        return defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            CrashReporter.reportCrash(context, ex);
        } finally {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }
}
