/*
 * Base activity that picks the library theme from the restored config and keeps a crash reporter
 * installed only between onStart and onStop.
 */
package print.io.superactivities;

import android.app.Activity;
import android.os.Bundle;

import print.io.PIO;
import print.io.R;

import unnamed.CrashReporter;

abstract public class SuperActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before any subclass inflates
        // its views.
        if (PIO.getRestoredPIOConfig(this).isHideStatusBar()) {
            setTheme(R.style.ThemePrintIONoStatusBar);
        } else {
            setTheme(R.style.ThemePrintIO);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        CrashReporter.install(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Mirrors the install in onStart, so each start and stop pair installs and removes the
        // reporter once.
        CrashReporter.uninstall();
        super.onStop();
    }

}
