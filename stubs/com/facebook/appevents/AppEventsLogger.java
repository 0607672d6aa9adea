// Stands in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (the SDK is not served here and its
// service can't be reached). Called members only: activateApp / deactivateApp record whether the app is active.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
	private static String activeApplicationId;

	public static synchronized void activateApp(Context context, String applicationId) {
		activeApplicationId = applicationId;
	}

	public static synchronized void deactivateApp(Context context) {
		activeApplicationId = null;
	}

}
