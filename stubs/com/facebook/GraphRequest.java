// Stands in for the Facebook SDK's com.facebook.GraphRequest (the SDK is not served here and the Graph API host can't
// be reached). Called members only: without a current access token a request fails as the SDK does ("An active
// access token must be used", code 2500); with one it fails as unreachable (code -1). Nothing is sent.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private Bundle parameters = new Bundle();
	private Callback callback;

	private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, callback);
	}

	public final void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public final void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * The path and the parameters are never read, so every request gets one of these two errors.
	 */
	GraphResponse respond() {
		FacebookRequestError error;
		if (accessToken == null) {
			error = new FacebookRequestError(2500, "An active access token must be used to query information about the current user.", null);
		} else {
			error = new FacebookRequestError(-1, "Facebook could not be reached.", null);
		}
		return new GraphResponse(this, null, error);
	}

	/**
	 * Runs the request on the calling thread and calls the callback there, like the SDK.
	 */
	public final GraphResponse executeAndWait() {
		GraphResponse response = respond();
		if (callback != null) {
			callback.onCompleted(response);
		}
		return response;
	}

	/**
	 * Calls the callback later on the main thread, like the SDK.
	 */
	public final void executeAsync() {
		// The response is built on the calling thread and nothing is returned, whereas the SDK
		// returns a GraphRequestAsyncTask.
		final GraphResponse response = respond();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}
}
