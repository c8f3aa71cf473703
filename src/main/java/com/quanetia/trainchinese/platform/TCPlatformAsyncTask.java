package com.quanetia.trainchinese.platform;

import android.os.AsyncTask;

/**
 * AsyncTask that can be run on the shared thread pool executor.
 */
public abstract class TCPlatformAsyncTask<T, U, V> extends AsyncTask<T, U, V> {

	/**
	 * Uses the shared pool, so several tasks can run at once instead of queuing one after another.
	 */
	public void executeInParallel(T... params) {
		this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
