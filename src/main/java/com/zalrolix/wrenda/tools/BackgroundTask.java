package com.zalrolix.wrenda.tools;

import com.zalrolix.wrenda.PurpleRainApp;

/**
 * Encapsulation of a background operation that posts result to UI thread.
 */
public abstract class BackgroundTask {

	public final BackgroundTask execute() {
		// Runs on the caller's thread and finishes before the background work is queued.
		prepare();
		PurpleRainApp.getLastInstance().runInBackground(new Runnable() {
			@Override public void run() {
				doInBackground();
				// Runs only if doInBackground returns normally; if it throws, onFinished is never
				// posted. Any postResult calls made during the work are posted before this one.
				scheduleFinish();
			}
		});
		// Returns this so execute() can be chained after construction.
		return this;
	}

	private void scheduleFinish() {
		PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
			@Override public void run() {
				onFinished();
			}
		});
	}

	/**
	 * Will be invoked right after execute() was called, on the calling thread
	 */
	protected void prepare() {}

	/**
	 * This method will be invoked on background thread.
	 * Implement the task here.
	 */
	protected abstract void doInBackground();

	/**
	 * Will always be invoked on UI thread
	 */
	protected void onResult(Object result) {}

	/**
	 * Will always be invoked on UI thread
	 */
	protected abstract void onFinished();

	/**
	 * You can use this method to post result to UI thread. onResult() will be invoked on UI thread.
	 * If your background task returns multiple results, you should call this method multiple times.
	 * @see #onResult(Object)
	 */
	protected final void postResult(final Object result) {
		PurpleRainApp.getLastInstance().runOnUiThread(new Runnable() {
			@Override public void run() {
				onResult(result);
			}
		});
	}
}
