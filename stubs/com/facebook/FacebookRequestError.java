// Stands in for the Facebook SDK's com.facebook.FacebookRequestError (the SDK is not served here and its service
// can't be reached). Called members only.
package com.facebook;

public final class FacebookRequestError {
	private final int errorCode;
	private final String errorMessage;
	private final String errorUserMessage;

	FacebookRequestError(int errorCode, String errorMessage, String errorUserMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorUserMessage = errorUserMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorUserMessage() {
		return errorUserMessage;
	}
}
