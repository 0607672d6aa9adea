// Stands in for the Facebook SDK's com.facebook.FacebookSdk (the SDK is not served here and its service can't be
// reached). Called members only: sdkInitialize keeps the application context; nobody is signed in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context applicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

}
