/*
 * Opens the dialog in onPreExecute, on the thread calling execute, and closes it in onPostExecute
 * on the main thread once doInBackground returns. A subclass overriding either method must call
 * super.
 */
package com.elvania.imenu4u.pos.commonapp.common.task;

import android.app.Activity;

import com.elvania.imenu4u.pos.commonapp.common.util.RestoProgressBar;

/**
 * UI task of an activity or fragment; optionally shows a progress dialog while it runs. The type
 * parameters are not used.
 */
public abstract class RestoCommonTask<Params, Result> extends CommonAsynkTask {
	protected Activity actContext;
	private final boolean showLoader4Task;
	private final String loaderMsg4Task;
	private RestoProgressBar progressBar4Task;

	public RestoCommonTask(Activity activity, boolean showProgressDialog) {
		this(activity, showProgressDialog, "Loading...");
	}

	public RestoCommonTask(Activity activity, boolean showLoader, String loaderMsg) {
		// The base class keeps the application context for background work; the activity itself is
		// kept only for the dialog.
		super(activity.getApplicationContext());
		this.actContext = activity;
		this.showLoader4Task = showLoader;
		this.loaderMsg4Task = loaderMsg;
	}

	@Override
	protected void onPreExecute() {
		if (showLoader4Task) {
			progressBar4Task = new RestoProgressBar(actContext);
			progressBar4Task.start(loaderMsg4Task);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if (progressBar4Task != null) {
			progressBar4Task.stop();
		}
	}
}
