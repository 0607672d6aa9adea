// Stand-in for card.io's io.card.payment.CardIOActivity: no camera here and no scan is ever launched; only
// the result extra's name is used.
package io.card.payment;

import android.app.Activity;

public class CardIOActivity extends Activity {

	public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";
}
