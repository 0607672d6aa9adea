/*
 * Groups BaseRequest objects so they run and finish as one unit. Requests are queued with
 * addRequest, run on start, and report back through the BatchCallbacks object: a completed request
 * leaves the pending list, while a failed one moves to the retry list until retry re-adds it. Once
 * started with both lists empty, the batch releases its keep-alive lock and runs onFinish on the
 * UI thread if the activity is resumed. shutdown cancels every queued request and turns later
 * calls into no-ops. The lists and flags change only while the batch's own monitor is held.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import print.io.ActivitySideMenu;

public abstract class ApiRequestBatch {
	private static final TaggedLogger logger = new TaggedLogger(ApiRequestBatch.class);

	private List<BaseRequest<?>> pendingRequests = new LinkedList<BaseRequest<?>>();
	private List<BaseRequest<?>> retryRequests = new LinkedList<BaseRequest<?>> ();
	private BatchCallbacks callbacks = new BatchCallbacks(this);
	private KeepAliveLock keepAliveLock;
	private ActivitySideMenu menu;
	private boolean started = false;
	private boolean finished = false;
	private boolean shutDown = false;
	private Object sharedData;
	
	public ApiRequestBatch(ActivitySideMenu menu) {
		this(menu,true);
	}
	
	public ApiRequestBatch(ActivitySideMenu menu,boolean networkRequired) {
		this.menu = menu;
		this.keepAliveLock = new KeepAliveLockImpl(menu,networkRequired);
	}
	
	/**
	 * Acts only if the request is still pending, so a second report for the same request is
	 * ignored. A failed request parks in retryRequests, which keeps the batch from finishing until
	 * it is retried.
	 */
	private void removeRequest(BaseRequest<?> request,boolean failed) {
		synchronized(this){
			if(shutDown) {
				return;
			}
			if(pendingRequests.remove(request)) {
				if(pendingRequests.isEmpty()) {
					keepAliveLock.release();
				}
				if(failed) {
					retryRequests.add(request);
				} else {
					checkFinished();
				}
			}
		}
	}
	
	private void checkFinished() {
		synchronized(this) {
			if(shutDown) {
				return;
			}
			// Before start nothing may finish, and the finished flag makes sure onFinish is
			// scheduled at most once.
			if(!started || finished) {
				return;
			}
			
			if(pendingRequests.isEmpty() && retryRequests.isEmpty()) {
				keepAliveLock.release();
				finished = true;
				// finished is already set here, so a batch that completes while the activity is
				// not resumed never reaches onFinish through this path.
				if(menu.isActivityResumed()) {
					logger.info("API batch finished.");
					menu.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(menu.isActivityResumed()) {
								// A failure in the subclass's onFinish is logged, shown as an
								// error dialog and reported, instead of escaping on the UI thread.
								try {
									onFinish();
								} catch(Exception e) {
									logger.infoWithException("onFinish failed.", e);
									DialogUtils.showErrorDialog(menu);
									CrashReporter.reportException(menu, e);
								}
							}
						}
					});
				}
			}
		}
	}
	
	private void retryFailed() {
		synchronized(this) {
			if(shutDown) {
				return;
			}
			logger.info("API batch retrying. [count:" + retryRequests.size() + "] " + this);
			// Iterates a copy because addRequest removes each request from retryRequests, and
			// changing the list during iteration would throw ConcurrentModificationException.
			List<BaseRequest<?>> retries = new ArrayList<BaseRequest<?>>(retryRequests);
			for(BaseRequest<?> request:retries) {
				addRequest(request);
			}
		}
	}
	
	public abstract void onCancel();
	
	public abstract void onFinish();
	
	/**
	 * Requests added before start wait for start. Later ones, including retries, run at once.
	 */
	void addRequest(BaseRequest<?> request) {
		synchronized(this){
			if(shutDown) {
				return;
			}
			if(pendingRequests.contains(request)) {
				return;
			}
			request.setBatch(callbacks);
			pendingRequests.add(request);
			this.retryRequests.remove(request);
			if(started) {
				keepAliveLock.acquire();
				request.execute();
			}
		}
	}
	
	public void start() {
		synchronized(this){
			// Starting while the activity is not resumed cancels the whole batch instead.
			if(!menu.isActivityResumed()) {
				shutdown();
				return;
			}
			if(shutDown) {
				return;
			}
			logger.info("API batch started. [count:" + pendingRequests.size() + "] " + this);
			keepAliveLock.acquire();
			started = true;
			for(BaseRequest<?> request:pendingRequests) {
				request.execute();
			}
			// Lets a batch with no requests finish straight away.
			checkFinished();
		}
	}
	
	public void shutdown() {
		synchronized(this){
			// A finished batch cannot be shut down, so onCancel-style cleanup never follows a
			// completed batch.
			if(shutDown || finished) {
				return;
			}
			logger.info("API batch is shutting down. [hasStarted: " + started + "]");
			shutDown = true;
			for(BaseRequest<?> request:pendingRequests) {
				request.cancel();
			}
			for(BaseRequest<?> request:retryRequests) {
				request.cancel();
			}
			pendingRequests.clear();
			retryRequests.clear();
			keepAliveLock.release();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		// Gives a short log tag from the identity hash, e.g. hash 255 gives "@ff".
		s.append('@').append(Integer.toHexString(hashCode()));
		return s.toString();
	}
	
	/**
	 * Each request gets this handle. It shares one data slot across the batch and forwards results
	 * back into it.
	 */
	public class BatchCallbacks {
		private ApiRequestBatch batch;
		
		private BatchCallbacks(ApiRequestBatch batch) {
			super();
			this.batch = batch;
		}
		
		protected Object getData() {
			return batch.sharedData;
		}
		
		protected void setData(Object data) {
			batch.sharedData = data;
		}
		
		protected void forwardCompleted(BaseRequest<?> request) {
			batch.removeRequest(request,false);
		}
		
		protected void forwardRemove(BaseRequest<?> request,boolean failed) {
			batch.removeRequest(request,failed);
		}
		
		protected void forwardCancel() {
			batch.onCancel();
		}
		
		public void shutdown() {
			batch.shutdown();
		}
		
		public void retry() {
			batch.retryFailed();
		}
		
		@Override
		public String toString() {
			return batch.toString();
		}
	}
}
