package obroDex;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a listener on the activity's UI thread and makes the calling thread wait until it has
 * run. Called on the UI thread itself, it runs the listener at once.
 */
public class BlockingOnUIRunnable {
	private final Activity activity;
	private final BlockingOnUIRunnableListener listener;

	public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void startOnUiAndWait() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			listener.onRunOnUIThread();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onRunOnUIThread();
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
