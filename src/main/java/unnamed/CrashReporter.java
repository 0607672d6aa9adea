/*
 * Builds plain-text diagnostic reports, hands them to ReportSender, and installs or removes a
 * process-wide uncaught exception handler that reports crashes. Each public send method builds a
 * title and a StringBuilder body, either through one of two builders or inline. The body starts
 * with a timestamp and user id. It then has an optional message, stack trace or error section,
 * whose hash is appended to the title, followed by SDK, device, resource and config sections.
 * install and uninstall share a static counter, so the previous handler comes back only when the
 * last install is undone.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.Gson;

import print.io.PIO;
import print.io.R;

public class CrashReporter {

    /**
     * Number of install calls not yet matched by uninstall, shared process-wide and atomic so
     * concurrent installs and uninstalls do not lose counts.
     */
    private static final AtomicInteger installCount = new AtomicInteger(0);

    /**
     * Serializes the whole stored cart as JSON; only the order failure report calls this, so that
     * report shows what was being ordered.
     */
    private static void appendCartInfo(Context context, StringBuilder out) {
        out.append("Shopping Cart Info\n");
        out.append("-------------------------\n");
        out.append("Cart: ").append(ShoppingCartStorage.getCart(context).toJson()).append("\n");
    }

    /**
     * Returns the message hash so the caller can tag the title; identical messages give identical
     * tags, which groups reports of the same problem.
     */
    private static String appendMessageInfo(StringBuilder out, String msg) {
        out.append("Message Info\n");
        out.append("-------------------------\n");
        String msgHash = ViewUtils.md5Hex(msg);
        out.append("Hash: ").append(msgHash).append("\n");
        out.append("Message: ").append(msg).append("\n");

        return msgHash;
    }

    /**
     * Hashes the full stack trace text, so two crashes share a title tag only when their traces
     * match exactly, including the exception message inside them.
     */
    private static String appendExceptionInfo(StringBuilder out, Throwable ex) {
        out.append("Exception Info\n");
        out.append("-------------------------\n");
        String stackTrace = Log.getStackTraceString(ex);
        String stackTraceHash = ViewUtils.md5Hex(stackTrace);
        out.append("Hash: ").append(stackTraceHash).append("\n");
        out.append("Stack trace:\n").append(stackTrace).append("\n");

        return stackTraceHash;
    }

    /**
     * Serializes the error list with Gson and hashes that JSON, so the title tag identifies an
     * order failure by its exact errors.
     */
    private static String appendErrorInfo(StringBuilder out,
                                          List<print.io.beans.productvariants.Error> errors) {
        out.append("Erro Info\n");
        out.append("-------------------------\n");
        String msg = new Gson().toJson(errors);
        String msgHash = ViewUtils.md5Hex(msg);
        out.append("Hash: ").append(msgHash).append("\n");
        out.append("Errors: ").append(msg).append("\n");

        return msgHash;
    }

    /**
     * Uninstalls the crash report handler once every install has been undone and restores the
     * previous uncaught exception handler.
     */
    public static void uninstall() {
        // Only the call that brings the count to zero restores a handler; after two installs, the
        // first uninstall leaves the count at 1 and the reporter in place.
        if (installCount.decrementAndGet() == 0) {
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

            // If a different handler has been set over ours since, nothing is changed, so that
            // later handler stays.
            if (handler instanceof CrashReportHandler) {
                CrashReportHandler customHandler = (CrashReportHandler) handler;

                Thread.UncaughtExceptionHandler defaultHandler =
                        customHandler.getDefaultHandler();

                Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
            }
        }
    }

    /**
     * Installs the uncaught exception handler (if not yet installed) that reports uncaught
     * exceptions.
     * @param context the context of the activity/service
     */
    public static void install(Context context) {
        // A repeat install while our handler is already the default does not wrap it again; the
        // handler found here is the one chained to after reporting.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler)) {
            CrashReportHandler newHandler = new CrashReportHandler(context,
                    Thread.getDefaultUncaughtExceptionHandler());

            Thread.setDefaultUncaughtExceptionHandler(newHandler);
        }

        // Counted on every call, even when no handler was created, so uninstall must be called
        // once per install.
        installCount.incrementAndGet();
    }

    public static void sendUnexpectedMessage(Context context, String subTitle, String message) {
        // Gives e.g. "[SHOULD NOT HAPPEN] [Checkout]", or just the prefix when subTitle is empty;
        // the message hash is appended later by buildMessageReport.
        String title = "[SHOULD NOT HAPPEN]" +
                (StringUtils.isNotEmpty(subTitle) ? (" [" + subTitle + "]") : "");

        CrashReport report = buildMessageReport(context, title, message);

        ReportSender.send(context, report);
    }

    public static void sendUnexpectedException(Context context, String subTitle, Throwable ex) {
        String title = "[SHOULD NOT HAPPEN]" +
                (StringUtils.isNotEmpty(subTitle) ? (" [" + subTitle + "]") : "");

        CrashReport report = buildReport(context, ex, title);

        ReportSender.send(context, report);
    }

    /**
     * Builds its body inline rather than through buildReport because it adds a cart section
     * between the error section and the SDK section.
     */
    @SuppressLint("SimpleDateFormat")
    public static void sendOrderFailureReport(Context context,
                                              List<print.io.beans.productvariants.Error> errors) {
        String title = "[ORDER FAILED]";

        StringBuilder out = new StringBuilder(10000);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy. hh:mm:ss");

        out.append("Report created: ").append(dateFormat.format(new Date())).append("\n\n");

        out.append("UID: ").append(DeviceIdProvider.getUserId(context)).append("\n\n");

        // A null error list leaves the title as plain "[ORDER FAILED]" with no hash tag.
        if (errors != null) {
            String errorsHash = appendErrorInfo(out, errors);
            out.append("\n\n");

            title += " [" + errorsHash + "]";
        }

        appendCartInfo(context, out);
        out.append("\n");
        appendSdkInfo(out);
        out.append("\n");
        appendDeviceInfo(out);
        out.append("\n");
        appendResourcesInfo(context, out);
        out.append("\n");
        appendConfigInfo(context, out);

        CrashReport report = new CrashReport(context.getPackageName(), title, out.toString());

        ReportSender.send(context, report);
    }

    public static void reportCrash(Context context, Throwable ex) {
        CrashReport report = buildReport(context, ex, "[CRASH]");

        ReportSender.send(context, report);
    }

    public static void reportException(Context context, Throwable ex) {
        sendUnexpectedException(context, null, ex);
    }

    public static void runConfigReport(Context context) {
        ViewUtils.startThread(new BugReportSender(context));
    }

    /**
     * Shared by crash and unexpected-exception reports; a null exception gives no exception
     * section and an untagged title.
     */
    @SuppressLint("SimpleDateFormat")
    private static CrashReport buildReport(Context context, Throwable ex, String title) {
        StringBuilder out = new StringBuilder(10000);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy. hh:mm:ss");

        out.append("Report created: ").append(dateFormat.format(new Date())).append("\n\n");

        out.append("UID: ").append(DeviceIdProvider.getUserId(context)).append("\n\n");

        if (ex != null) {
            String exceptionHash = appendExceptionInfo(out, ex);
            out.append("\n\n");

            title += " [" + exceptionHash + "]";
        }

        appendSdkInfo(out);
        out.append("\n");
        appendDeviceInfo(out);
        out.append("\n");
        appendResourcesInfo(context, out);
        out.append("\n");
        appendConfigInfo(context, out);

        return new CrashReport(context.getPackageName(), title, out.toString());
    }

    /**
     * Same layout as buildReport, with the message section in place of the stack trace; a null
     * message gives no section and no tag.
     */
    @SuppressLint("SimpleDateFormat")
    private static CrashReport buildMessageReport(Context context, String title, String msg) {
        StringBuilder out = new StringBuilder(10000);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy. hh:mm:ss");

        out.append("Report created: ").append(dateFormat.format(new Date())).append("\n\n");

        out.append("UID: ").append(DeviceIdProvider.getUserId(context)).append("\n\n");

        if (msg != null) {
            String msgHash = appendMessageInfo(out, msg);
            out.append("\n\n");

            title += " [" + msgHash + "]";
        }

        appendSdkInfo(out);
        out.append("\n");
        appendDeviceInfo(out);
        out.append("\n");
        appendResourcesInfo(context, out);
        out.append("\n");
        appendConfigInfo(context, out);

        return new CrashReport(context.getPackageName(), title, out.toString());
    }

    private static void appendDeviceInfo(StringBuilder out) {
        out.append("Device Info\n");
        out.append("-------------------------\n");
        out.append("OS version: ").append(System.getProperty("os.version")).append("\n");
        out.append("API level: ").append(android.os.Build.VERSION.SDK).append("\n");
        out.append("Device: ").append(android.os.Build.DEVICE).append("\n");
        out.append("Model: ").append(android.os.Build.MODEL).append("\n");
        out.append("Product: ").append(android.os.Build.PRODUCT).append("\n");
    }

    private static void appendResourcesInfo(Context context, StringBuilder out) {
        out.append("Resources Info\n");
        out.append("-------------------------\n");
        out.append("Package name: ").append(context.getPackageName()).append("\n");
        // Shows which facebook_app_id string resource the host app supplied.
        out.append("strings.facebook_app_id: ").append(context.getString(R.string.facebook_app_id)).append("\n");

        // Class.forName throws when the Facebook SDK class is absent, and the catch turns that
        // into a "not added" line instead of failing the report.
        try {
            Class.forName("com.facebook.FacebookSdk");

            out.append("Facebook SDK version: ").append(getFacebookVersion()).append("\n");
        } catch(Exception ex) {
            out.append("Facebook SDK version: ").append("(SDK is not added)").append("\n");
        }

        out.append("PayPal version: ").append(getPayPalVersion()).append("\n");
        out.append("Braintree version: ").append(getBraintreeVersion()).append("\n");
    }

    private static void appendConfigInfo(Context context, StringBuilder out) {
        out.append("PIO Config\n");
        out.append("-------------------------\n");

        // Compares the JSON of the config loaded with flag true against the restored config and
        // prints the initial one only when the texts differ, keeping reports short when they
        // match.
        String initialConfigString =
                ConfigSerializer.toJson(ConfigSerializer.loadConfig(context, true));

        String currentConfigString =
                ConfigSerializer.toJson(PIO.getRestoredPIOConfig(context));

        if (initialConfigString.equals(currentConfigString)) {
            out.append("Initial: the same as current\n");
        } else {
            out.append("Initial: ").append(initialConfigString).append("\n");
        }

        out.append("Current: ").append(currentConfigString).append("\n");
    }

    /**
     * Writes fixed literals, so these lines change only when the code is edited.
     */
    private static void appendSdkInfo(StringBuilder out) {
        out.append("SDK Info\n");
        out.append("-------------------------\n");
        out.append("SDK version: ").append("3.1.21").append("\n");
        out.append("API version: ").append(118).append("\n");
    }

    private static String getPayPalVersion() {
        return "2.7.1";
    }

    /**
     * Reads the static BUILD field reflectively (get with a null target), so this class needs no
     * compile-time Facebook dependency; any failure yields a placeholder.
     */
    private static String getFacebookVersion() {
        try {
            Class fbSdk = CrashReporter.class.getClassLoader().loadClass("com.facebook.FacebookSdkVersion");

            return String.valueOf(fbSdk.getField("BUILD").get(null));
        } catch(Exception ex) {
            return "Failed getting version";
        }
    }

    /**
     * Any exception while creating BraintreeInfo or reading its version yields a placeholder, so
     * the report is still produced.
     */
    private static String getBraintreeVersion() {
        try {
            return new BraintreeInfo(null).getVersion();
        } catch (Exception e) {
            return "Failed getting version";
        }
    }
}
