// Stands in for the Facebook SDK's com.facebook.GraphResponse (the SDK is not served here and its service can't be
// reached). Called members only: a response carries either a JSON body or an error, and no further pages.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	public enum PagingDirection {
		NEXT, PREVIOUS
	}

	private final GraphRequest request;
	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
		this.request = request;
		this.jsonObject = jsonObject;
		this.error = error;
	}

	public final JSONObject getJSONObject() {
		return jsonObject;
	}

	public final FacebookRequestError getError() {
		return error;
	}

	/**
	 * The stand-in never returns paged data, so there is no next or previous page.
	 */
	public GraphRequest getRequestForPagedResults(PagingDirection direction) {
		return null;
	}
}
