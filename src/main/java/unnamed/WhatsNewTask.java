/*
 * Shows the "what's new" text once for each distinct text. It compares the current string with the
 * last one shown, stored in app preferences, and when the text differs and is not blank it shows
 * it as HTML once the activity is resumed.
 */
package unnamed;

import android.text.Html;

import print.io.ActivitySideMenu;
import print.io.R;

public class WhatsNewTask implements Runnable {

    private ActivitySideMenu activity;

    public WhatsNewTask(ActivitySideMenu activity) {
        this.activity = activity;
    }

    @Override public void run() {
        final String text = activity.getString(R.string.whats_new_dialog_text);
        String lastShownText = ViewUtils.getAppPreferences(activity).getString("LAST_SHOWN_WHAT_NEW_DIALOG_TEXT", null);
        if(StringUtils.isNotBlank(text) && !text.equals(lastShownText)) {
            activity.runWhenResumed(new Runnable() {
                @Override public void run() {
                    DialogUtils.showMessage(activity, Html.fromHtml(text));
                    // The text is saved only after the dialog is shown, so if the activity never
                    // resumes, the dialog is offered again on a later run.
                    ViewUtils.getAppPreferences(activity).edit().putString("LAST_SHOWN_WHAT_NEW_DIALOG_TEXT", text).apply();
                }
            });
        }
    }
}
