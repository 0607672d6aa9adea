// Stand-in for the PayPal Android SDK's PayPalService: billing can't be had here, so the service only keeps
// the configuration it was started with.
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service {

	public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

	private static PayPalConfiguration configuration;

	public static PayPalConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			configuration = intent.getParcelableExtra(EXTRA_PAYPAL_CONFIGURATION);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
