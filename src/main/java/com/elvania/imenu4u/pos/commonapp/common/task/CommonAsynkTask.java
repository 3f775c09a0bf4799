package com.elvania.imenu4u.pos.commonapp.common.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for AsyncTask: onPreExecute runs on the calling thread, doInBackground on a worker
 * thread, then onPostExecute on the main thread. An exception thrown by doInBackground skips
 * onPostExecute. Subclasses are mostly inner classes calling their enclosing class's members
 * unqualified (context, stopSelf, getActivity, ...): add no other non-private members here.
 */
public abstract class CommonAsynkTask {
	private static final ExecutorService parallelExecutor4Tasks = Executors.newCachedThreadPool();
	private static final ExecutorService serialExecutor4Tasks = Executors.newSingleThreadExecutor();

	protected Context appContext;

	public CommonAsynkTask(Context context) {
		this.appContext = context;
	}

	protected void onPreExecute() {
	}

	protected Void doInBackground(Void... params) {
		return null;
	}

	protected void onPostExecute(Void result) {
	}

	/** Like AsyncTask.execute(): one task at a time. */
	public void execute() {
		executeSerially();
	}

	public void executeSerially() {
		executeOn4Task(serialExecutor4Tasks);
	}

	public void executeParallelly() {
		executeOn4Task(parallelExecutor4Tasks);
	}

	private void executeOn4Task(Executor executor) {
		Handler mainHandler4Task = new Handler(Looper.getMainLooper());
		onPreExecute();
		executor.execute(() -> {
			Void result = doInBackground();
			mainHandler4Task.post(() -> onPostExecute(result));
		});
	}
}
