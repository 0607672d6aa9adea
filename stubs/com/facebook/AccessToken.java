// Stands in for the Facebook SDK's com.facebook.AccessToken (the SDK is not served here and its service can't be
// reached). Called members only: nobody is signed in unless a test's own call sets a current token.
package com.facebook;

public final class AccessToken {
	private static AccessToken currentAccessToken;

	private final String token;
	private final String applicationId;
	private final String userId;

	public AccessToken(String token, String applicationId, String userId) {
		this.token = token;
		this.applicationId = applicationId;
		this.userId = userId;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}

	public String getToken() {
		return token;
	}

}
