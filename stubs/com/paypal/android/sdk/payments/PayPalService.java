// Stand-in for the PayPal Android SDK's PayPalService: billing can't be had here, so the service only
// accepts being started and stopped with its configuration extra.
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service {

	public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
