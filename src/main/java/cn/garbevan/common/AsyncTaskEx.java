/*
 * Runs each task's doInBackground on a shared pool of at most five daemon threads. The result is
 * then posted to the main looper for onPostExecute. execute calls onPreExecute on the caller's
 * thread before the work is queued, so whatever that hook sets up exists before the background
 * step starts. The pool and the main Handler are static, so every subclass in the process shares
 * them.
 */
package cn.garbevan.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task like android.os.AsyncTask whose doInBackground runs on this class's own thread pool, so
 * several tasks run side by side instead of waiting on the platform's serial executor.
 * onPreExecute runs on the thread that calls execute, onPostExecute on the main looper.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {
	private static final int POOL_SIZE = 5;
	private static final AtomicInteger sCount = new AtomicInteger(1);

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTaskEx #" + sCount.getAndIncrement());
			// Background work must not keep the process alive.
			t.setDaemon(true);
			return t;
		}
	};

	private static final Executor sExecutor;
	static {
		// Core and maximum size are equal and the queue has no bound, so the pool never grows past
		// five threads and later tasks wait in order.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 10, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), sThreadFactory);
		// Even core threads end after ten idle seconds, so an idle process keeps no pool threads.
		executor.allowCoreThreadTimeOut(true);
		sExecutor = executor;
	}

	private static Handler sMainHandler = null;

	/**
	 * Made lazily under the class lock, so all tasks post to one Handler on the main looper.
	 */
	private static synchronized Handler getMainHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	@SafeVarargs
	public final AsyncTaskEx<Params, Progress, Result> execute(final Params... params) {
		onPreExecute();
		final Handler handler = getMainHandler();
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// If doInBackground throws, this run ends here and onPostExecute is never posted.
				final Result result = doInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}
