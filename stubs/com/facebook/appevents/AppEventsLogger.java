// Stands in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (the SDK is not served here and its
// service can't be reached). Called members only: activateApp / deactivateApp send nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
	}

	public static void deactivateApp(Context context) {
	}

}
