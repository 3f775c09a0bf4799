package com.elvania.imenu4u.pos.commonapp.common.task;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.andbaseservice.AndroidCommonService;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;

/**
 * Posts the stored device audits to the cloud (mode "P", then the job rows "J" such as the health
 * check), then stops the service that started it.
 */
public class AuditDataPostingTask extends CommonAsynkTask {
	private final AndroidCommonService service;

	public AuditDataPostingTask(Context context, AndroidCommonService service) {
		super(context);
		this.service = service;
	}

	@Override
	protected Void doInBackground(Void... params) {
		RemoteDeviceAuditService auditService = new RemoteDeviceAuditService(appContext);
		auditService.postAllDeviceAudit4AuditDataSync(false);
		try {
			auditService.postAuditRecords("");
		} catch (Throwable e) {
			AppLoggingUtility.logError(appContext, e, "AuditDataPostingTask");
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		service.stopForeground(true);
		service.stopSelf();
	}
}
