// Stands in for the Facebook SDK's com.facebook.GraphRequestBatch (the SDK is not served here and its service can't
// be reached). Called members only: runs each request's callback in order, then the batch callbacks.
package com.facebook;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Only add, get and size are defined, so remove, set and an indexed add throw, unlike the SDK's
 * batch.
 */
public class GraphRequestBatch extends AbstractList<GraphRequest> {
	public interface Callback {
		void onBatchCompleted(GraphRequestBatch batch);
	}

	private final List<GraphRequest> requests = new ArrayList<GraphRequest>();
	private final List<Callback> callbacks = new ArrayList<Callback>();

	public GraphRequestBatch() {
	}

	public void addCallback(Callback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	@Override
	public final boolean add(GraphRequest request) {
		return requests.add(request);
	}

	@Override
	public final GraphRequest get(int index) {
		return requests.get(index);
	}

	@Override
	public final int size() {
		return requests.size();
	}

	public final List<GraphResponse> executeAndWait() {
		List<GraphResponse> responses = new ArrayList<GraphResponse>();
		for (GraphRequest request : requests) {
			responses.add(request.executeAndWait());
		}
		for (Callback callback : callbacks) {
			callback.onBatchCompleted(this);
		}
		return responses;
	}
}
