/*
 * Reacts to system broadcasts only once the device is activated. After a boot or reboot it starts
 * all services through PosServiceManager. After the app package is replaced it clears the
 * app-update status and may set the order manager activation. Either branch then writes one device
 * audit entry, while any other action writes none.
 */
package com.elvania.syncserver.common.and.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.localsync.mediators.AppMediator;

import timber.log.Timber;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String auditMessage = null;
			boolean isJobExecution = false;
			String auditApplicableOn = null;

			// An unactivated device ignores every broadcast, so no service starts and no audit
			// entry is written.
			if (!AndroidAppUtil.isDeviceActivated(context)) {
				return;
			}

			if(Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())
					|| Intent.ACTION_REBOOT.equalsIgnoreCase(intent.getAction()))
			{
				PosServiceManager appMgr = new PosServiceManager(context);
				appMgr.startAllService();
				auditMessage = "Device Started. Battery Level: "+AndroidAppUtil.getBatteryLevel(context)+" %";
				auditApplicableOn = "R";
			}
			else if(Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(intent.getAction()))
			{
				auditMessage = "App Upgraded to "+AndroidAppUtil.getAppVersionInfo(context)[0];
				auditApplicableOn = "U";
				isJobExecution = true;
				new AppMediator(context).updateIsAppUpdateStatus(false);

				// The order manager activation status is set to true only when the cached app
				// state shows it as not activated.
				if(!RestoAppCache.getAppState(context).isOrderManagerActivated())
					new AppMediator(context).updateOMActivationStatus(true);
			}

			// auditMessage stays null for any action other than the three handled ones, so this
			// check skips the audit write; an upgrade is recorded with type J, a boot with P.
			if(!AndroidAppUtil.isBlank(auditMessage))
				new LocalDeviceAuditService(context).createDeviceAuditEntry(auditMessage, auditApplicableOn, 0, isJobExecution?"J":"P");
		} catch (Throwable e) {
			Timber.e( e);
		}
	}

}
