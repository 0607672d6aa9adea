/*
 * Keeps at most one shopping-cart price-update thread and one cart upload task, in static fields
 * guarded by the class lock. startTask reuses a running price thread, attaching only the new
 * listener; executeTask always cancels the current upload before starting the new one. The price
 * thread's completion listener clears the field itself.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import print.io.beans.productvariants.OrderItem;

public class CartController {

	private static ShoppingCartPriceUpdater task;

	public static List<OrderItem> orderItems;

	public static void stopTask() {
		synchronized (CartController.class) {
			ViewUtils.interruptThread(task);
			task = null;
		}
	}

	public static void startTask(Context context) {
		startTask(context, null);
	}

	public static void startTask(Context context, ShoppingCartPriceUpdater.FinishedListener listener) {
		synchronized (CartController.class) {
			// A new thread starts only when none exists or the last one has finished; the
			// interrupt stops a finished thread that is still held.
			if (task == null || task.isFinished()) {
				ViewUtils.interruptThread(task);
				task = new ShoppingCartPriceUpdater(context, CartController.class, new OnCompleteListener() {
					@Override
					public void onComplete(boolean success) {
						// Clears the reference on completion, so the next startTask creates a
						// fresh thread.
						task = null;
					}
				});
				task.setListener(listener);
				task.start();
			}
			else
				task.setListener(listener);
		}
	}

	private static CartUploadTask asyncTask;

	public static void executeTask(CartUploadTask task) {
		synchronized (CartController.class) {
			// Cancelling first ensures two uploads are never held at once.
			cancelTask();
			asyncTask = task;
			asyncTask.execute();
		}
	}

	public static void cancelTask() {
		synchronized (CartController.class) {
			if (asyncTask != null) {
				asyncTask.cancel(true);
				asyncTask = null;
			}
		}
	}

	public static CartUploadTask getTask() {
		synchronized (CartController.class) {
			return asyncTask;
		}
	}
}
