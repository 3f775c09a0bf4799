package com.elvania.imenu4u.pos.commonapp.common.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Modal, cancelable progress dialog (back key cancels it; touches outside do not).
 */
public class RestoProgressBar extends ProgressDialog {

	public RestoProgressBar(Activity activity) {
		super(activity);
		setCanceledOnTouchOutside(false);
	}

	public void start(String message) {
		setMessage(message);
		show();
	}

	public void stop() {
		if (isShowing()) {
			dismiss();
		}
	}
}
