/*
 * Downloads photos through PhotoDownloader tasks, each built with the PhotoSource registered for
 * the photo's service. addPhotos appends to the pending queue and runs startPendingTasks on
 * another thread. Each finishing task removes itself and pulls in the next pending photo, until
 * both lists are empty and onFinished is sent. A background thread samples the bytes that tasks
 * report every 500 ms and says whether the roughly 10-second average is under 150 KB/s. Shared
 * state is guarded by the queue's own monitor, and the finish and cancel callbacks run while it is
 * held.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import print.io.beans.GenericPhoto;
import print.io.photosource.PhotoSource;
import print.io.photosource.impl.preselected.PreselectedPhotoSource;

/**
 * Runs photo downloads with at most one task per processor, queues the rest, and samples
 * throughput while any task is active.
 */
public class PhotoDownloadQueue {
	
	/**
	 * onSpeedThreshold is called from the speed-monitor thread on every sample, not only when the
	 * state changes.
	 */
	public interface DownloadListener
	{
		public void onPhotoProgress(GenericPhoto photo, int localId);
		public void onPhotoFinished(GenericPhoto photo, boolean success);
		public void onFinished();
		public void onCancelled();
		public void onSpeedThreshold(boolean isBelow);
	}
	
	/**
	 * Never below 1, so at least one download can run.
	 */
	private static final int	processors = Math.max(Runtime.getRuntime().availableProcessors(), 1);
	private Context				context;
	private File				cacheDir;
	private int					maxConcurrent;
	/**
	 * Tasks started and not yet finished or cancelled; its size is kept at or below maxConcurrent.
	 */
	private List<PhotoDownloader>	activeTasks;
	/**
	 * Photos waiting for a free slot, taken from the front in the order they were added.
	 */
	private List<GenericPhoto>	pendingPhotos;
	private PhotoDownloader.Listener	taskCallback;
	private DownloadListener	listener;
	private AbstractMap<Integer, PhotoSource>	serviceSources;
	/**
	 * Bytes reported since the last sample; reset by each sample and by each monitor start.
	 */
	private long				bytesDownloaded;
	private Thread				speedThread;
	/**
	 * Number of tasks between onBegin and onEnd; the monitor thread exits on a sample that sees it
	 * at 0.
	 */
	private int					activeUsers;
	private Runnable			checkTask;
	
	private static final TaggedLogger LOG = new TaggedLogger(PhotoDownloadQueue.class);
	
	public PhotoDownloadQueue(Context context, File cacheDir, List<PhotoSource> sources)
	{
		this.context = context;
		this.cacheDir = cacheDir;
		maxConcurrent = processors;
		taskCallback = new DownloaderCallback(this);
		activeTasks = new LinkedList<PhotoDownloader>();
		pendingPhotos = new LinkedList<GenericPhoto>();
		
		// Started on its own thread by addPhotos so callers never start tasks inline; true allows
		// starting the speed monitor when nothing is running yet.
		checkTask = new Runnable() {
			
			@Override
			public void run() {
				startPendingTasks(true);
			}
		};
		
		// A PreselectedPhotoSource is always registered, appended when the caller gave none; the
		// caller's list is copied, not modified.
		boolean hasPreselected = false;
		if (sources != null)
		{
			for (PhotoSource source : sources)
				if (source instanceof PreselectedPhotoSource)
				{
					hasPreselected = true;
					break;
				}
		}
		
		List<PhotoSource> myList;
		
		if (!hasPreselected)
		{
			if (sources == null)
				myList = new ArrayList<PhotoSource>(1);
			else
			{
				myList = new ArrayList<PhotoSource>(1 + sources.size());
				myList.addAll(sources);
			}
			myList.add(new PreselectedPhotoSource());
		}
		else
		{
			myList = sources;
		}
		
		// Keyed by service id; a later source with the same id replaces an earlier one, and a
		// photo whose service has no entry gets a null source.
		serviceSources = new LinkedHashMap<Integer, PhotoSource>(myList.size());
		for (PhotoSource source : myList)
			serviceSources.put(source.getServiceId(), source);
	}
	
	/**
	 * One instance per queue, handed to every task it starts. Task events come back through it to
	 * the queue's private handlers, and onBegin and onEnd drive the monitor's reference count.
	 */
	static class DownloaderCallback implements PhotoDownloader.Listener {
		
		private PhotoDownloadQueue		owner;
		
		private DownloaderCallback(PhotoDownloadQueue owner)
		{
			this.owner = owner;
		}
		
		@Override
		public Context getContext() {
			return owner.context;
		}
		
		@Override
		public void onProgress(PhotoDownloader task, int localId, int increment, boolean fake) {
			owner.onTaskProgress(task, localId, increment, fake);
		}
		
		@Override
		public void onFinished(PhotoDownloader task, boolean success) {
			owner.onTaskFinished(task, success);
		}
		
		@Override
		public File getDirectory() {
			return owner.cacheDir;
		}

		@Override
		public void onBegin() {
			owner.retain();
		}

		@Override
		public void onEnd() {
			owner.release();
		}
	}
	
	private void onTaskProgress(PhotoDownloader task, int localId, int increment, boolean cached) {
		// Cached progress still reaches the listener but is left out of the speed figure.
		if (!cached)
		{
			synchronized (this) {
				bytesDownloaded += (long) increment;
			}
		}
		
		if (localId != 0 && listener != null)
			listener.onPhotoProgress(task.getPhoto(), localId);
	}
	
	private void onTaskFinished(PhotoDownloader task, boolean success) {
		synchronized (this)
		{
			LOG.info("Image download finished " + (success ? "successfully. " : "unsuccessfully. ") + PhotoDownloadQueue.this);
			// Only a task still in the list counts; after cancelAll clears it, late finishes
			// report nothing and start nothing.
			boolean removed = activeTasks.remove(task);
			if (removed)
			{
				if (listener != null)
					listener.onPhotoFinished(task.getPhoto(), success);
				// false: the monitor is left running between tasks rather than restarted, which
				// would reset the byte count.
				startPendingTasks(false);
			}
			
			// Finished is reported only when both the queue and the running set are empty.
			if (removed && activeTasks.isEmpty() && pendingPhotos.isEmpty())
			{
				LOG.info("Download finished. " + PhotoDownloadQueue.this);
				ViewUtils.interruptThread(speedThread);
				speedThread = null;
				
				if (listener != null)
					listener.onFinished();
			}
		}
	}
	
	private void startPendingTasks(boolean mayStartSpeedMonitor)
	{
		synchronized (this)
		{
			// Only checkTask passes true, so an idle queue gets a fresh monitor before new tasks
			// start; while tasks are running, the existing monitor is kept.
			if (activeTasks.isEmpty() && mayStartSpeedMonitor)
				startSpeedMonitor();
			
			// Fills the free slots: with 4 processors, 1 running and 10 pending, it starts 3 and
			// leaves 7 queued.
			while (!pendingPhotos.isEmpty() && activeTasks.size() < maxConcurrent)
			{
				GenericPhoto photo = pendingPhotos.remove(0);
				PhotoDownloader task = new PhotoDownloader(serviceSources.get(photo.getService()), photo);
				activeTasks.add(task);
				// The task is started while the queue's lock is held, so callbacks it makes from
				// other threads wait until this loop ends.
				task.start(taskCallback);
			}
		}
	}
	
	/**
	 * Reference count of task lifetimes: the first onBegin starts the monitor, the last onEnd
	 * stops it.
	 */
	private void retain() {
		synchronized (this)
		{
			// Post-increment means only the step from 0 to 1 starts a monitor; three tasks
			// beginning in a row start it once.
			if (activeUsers++ == 0)
				startSpeedMonitor();
		}
	}
	
	private void release() {
		synchronized (this)
		{
			// Only the last onEnd interrupts the thread; the thread then stops at its next check.
			if (--activeUsers == 0)
			{
				ViewUtils.interruptThread(speedThread);
				speedThread = null;
			}
		}
	}
	
	private void startSpeedMonitor()
	{
		// Always called with the lock held (from retain or startPendingTasks), so the reset
		// happens under the same monitor the tasks use to add bytes. Any earlier monitor is
		// interrupted first.
		ViewUtils.interruptThread(speedThread);
		// Restarting discards bytes counted under the previous monitor.
		bytesDownloaded = 0;
		final int scale = 20;
		speedThread = ViewUtils.startThread(new Runnable() {
			
			private boolean 			wasBelow;
			private int					sampleIndex;
			private int					sampleCount;
			private float[]				speedSamples;
			private long				lastTime;
			private Object				lock;
			private float				sum;
			
			{
				// These fields belong to this Runnable, so each new monitor starts with an empty
				// sample history.
				speedSamples = new float[scale];
				// Samples lock on the queue itself, the same monitor that guards bytesDownloaded
				// and activeUsers.
				lock = PhotoDownloadQueue.this;
			}
			
			@Override
			public void run() {
				lastTime = System.currentTimeMillis();
				while (true)
				{
					// sleep for 500ms
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// An interrupt with no bytes pending stops the thread; with bytes pending
						// one more sample is taken first.
						synchronized (lock)
						{
							if (bytesDownloaded == 0)
								return;
						}
					}
					
					// update speed information
					float instantSpeed;
					synchronized (lock)
					{
						long currentTime = System.currentTimeMillis();
						// The measured gap is used instead of the nominal 500 ms, so a wake-up
						// that comes early through an interrupt, or comes late, is divided by the
						// time that really passed.
						int diff = (int) (currentTime - lastTime);
						lastTime = currentTime;
						
						// Bytes per millisecond times 0.9765 (1000/1024) gives KB/s: 51200 bytes
						// over 500 ms is 100 KB/s.
						instantSpeed = 0.9765f * ((float) bytesDownloaded / (float) diff); // KB/s
						bytesDownloaded = 0;
					}
					
					// add instant speed to samples
					sum -= speedSamples[sampleIndex];
					speedSamples[sampleIndex] = instantSpeed;
					sum += speedSamples[sampleIndex];
					// Ring buffer of the last 20 samples (about 10 s); the running sum removes the
					// overwritten sample before adding the new one.
					sampleIndex = (sampleIndex + 1) % scale;
					++sampleCount;
					// Until 20 samples exist, divides by the count taken so far, so early averages
					// are not diluted by empty slots.
					float avgSpeed = sum / (float) Math.min(sampleCount, scale); // KB/s
					
					// notify the listener
					if (listener != null)
						listener.onSpeedThreshold(avgSpeed < 150);
					
					// log avg download speed if it's below threshold
					if (avgSpeed < 150) // KB/s
					{
						// Logs only on the transition below 150 KB/s, not every sample.
						if (!wasBelow)
						{
							// The log fires only on the transition, but the listener above hears
							// true or false on every sample.
							wasBelow = true;
							
							LOG.info("Download speed is below threshold. Average download speed: " + (int) avgSpeed + " KB/s " + PhotoDownloadQueue.this);
						}
					}
					else
						wasBelow = false;
					
					// stop measuring once no task uses the monitor any more
					synchronized (lock)
					{
						if (activeUsers == 0)
							return;
					}
				}
			}
		});
	}
	
	public void addPhotos(Collection<GenericPhoto> photos)
	{
		synchronized (this)
		{
			// photos must not be null, since its size is read for this log line.
			LOG.info("Download started. [count:" + photos.size() + "] " + PhotoDownloadQueue.this);
			
			pendingPhotos.addAll(photos);
			
			// Each call starts a new thread, so several quick calls can run checkTask more than
			// once; the lock serialises those runs.
			ViewUtils.startThread(checkTask);
		}
	}
	
	public void setListener(DownloadListener listener)
	{
		// Replaces any earlier listener; null silences all callbacks.
		this.listener = listener;
	}
	
	public boolean hasActiveTasks()
	{
		synchronized (this)
		{
			return !activeTasks.isEmpty();
		}
	}
	
	public void cancelAll()
	{
		synchronized (this)
		{
			// The monitor is stopped and onCancelled is sent even when nothing was queued.
			ViewUtils.interruptThread(speedThread);
			speedThread = null;
			
			// Cancelled tasks are dropped from activeTasks at once rather than waiting for their
			// finish callbacks.
			if (!activeTasks.isEmpty() || !pendingPhotos.isEmpty())
			{
				LOG.info("Download canceled. " + PhotoDownloadQueue.this);
				
				for (PhotoDownloader task : activeTasks)
					task.cancel();
				activeTasks.clear();
				pendingPhotos.clear();
			}
			
			if (listener != null)
				listener.onCancelled();
		}
	}

	@Override
	public String toString()
	{
		// A short identity tag appended to every log line, so entries from different queues can be
		// told apart.
		return '@' + Integer.toHexString(hashCode());
	}
}
