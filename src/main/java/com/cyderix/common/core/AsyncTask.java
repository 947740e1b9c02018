/*
 * Runs doInBackground on a shared pool of five daemon threads. execute calls onPreExecute on the
 * caller's thread, and the result is posted back to the main looper for onPostExecute. Two
 * volatile flags coordinate cancel with completion: a task cancelled before it starts skips its
 * background work, and one cancelled before its result is delivered never calls onPostExecute.
 */
package com.cyderix.common.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步任务 doInBackground 在线程池中执行, 其余回调都在主线程.
 * 
 * <p>
 * execute 必须在主线程调用. cancel(true) 之后 onPostExecute 不再调用.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	private static final int POOL_SIZE = 5;

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "MarsAsyncTask #" + mCount.getAndIncrement());
			// 后台线程不阻止进程退出
			thread.setDaemon(true);
			return thread;
		}
	};

	private static final ThreadPoolExecutor sExecutor;

	static {
		// Core and maximum sizes are both five, so the unbounded queue holds extra tasks rather
		// than growing the pool. Because core threads may time out, idle threads exit after 30
		// seconds.
		sExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), sThreadFactory);
		sExecutor.allowCoreThreadTimeOut(true);
	}

	private volatile boolean mCancelled = false;

	private volatile boolean mFinished = false;

	private Handler mHandler;

	private Future<?> mFuture;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		mHandler = new Handler(Looper.getMainLooper());
		onPreExecute();
		mFuture = sExecutor.submit(new Runnable() {
			@Override
			public void run() {
				if (mCancelled) {
					return;
				}
				final Result result = doInBackground(params);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The flag is set on the main thread before the cancel check, so any later
						// cancel returns false.
						mFinished = true;
						if (!mCancelled) {
							onPostExecute(result);
						}
					}
				});
			}
		});
		return this;
	}

	/**
	 * 取消任务 已完成的任务取消无效果
	 * 
	 * @return 是否取消成功
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		if (mFinished || mCancelled) {
			return false;
		}
		mCancelled = true;
		if (mFuture != null) {
			// An interrupt affects doInBackground only if its code responds to interruption;
			// otherwise the work runs on, and its result is discarded because mCancelled is set.
			mFuture.cancel(mayInterruptIfRunning);
		}
		return true;
	}

	public final boolean isCancelled() {
		return mCancelled;
	}
}
