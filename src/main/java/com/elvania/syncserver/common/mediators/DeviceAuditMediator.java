/*
 * Passes a device audit post request to a new RemoteDeviceAuditService built on the shared
 * context, forwarding the force flag unchanged.
 */
package com.elvania.syncserver.common.mediators;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteDeviceAuditService;

public class DeviceAuditMediator extends CommonMediator {

	
	public DeviceAuditMediator(Context context) {
		super(context);
	}
	

	public void postAllDeviceAudit(boolean force) {
		RemoteDeviceAuditService remoteDeviceAuditService = new RemoteDeviceAuditService(context);
		remoteDeviceAuditService.postAllDeviceAudit(force);
	}

}
