// Stands in for the Facebook SDK's com.facebook.FacebookSdk (the SDK is not served here and its service can't be
// reached). Called members only: sdkInitialize has nothing to set up; nobody is signed in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
	}

}
