package com.elvania.syncserver.localsync.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderManagerService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalUserService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalWaiterService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.OrderManagerData;
import com.elvania.imenu4u.pos.commonapp.vo.WaiterData;

public class LocalUserServiceExt extends LocalUserService  {

	public LocalUserServiceExt(Context ctx) {
		super(ctx);
	}

	/**
	 * Returns {flag, objectId, objectType}. The result is {"N", "", ""} when no order manager or
	 * waiter hash matches pairCode.
	 */
	public String[]  pairCustomerFacing(int waiterId, String pairCode) {
		
		String objectType = "";
		int objectId = 0;
		
		// Order managers are checked first, for the restaurant in the cached config. A match here
		// stops the waiter search.
		for (OrderManagerData orderManagerData : new LocalOrderManagerService(context).getOrderManagerList(RestoAppCache.getAppConfig(context).getRestaurantId())) {
			String orgHashKey = AndroidAppUtil.getHashCode(AndroidAppUtil.getDeviceId("OM", orderManagerData.getOrderManagerId()));
			if(orgHashKey.equalsIgnoreCase(pairCode)) {
				objectType = "OM";
				objectId = orderManagerData.getOrderManagerId();
				break;
			}
		}
	
		// An objectId of 0 means no order manager matched. It also covers an order manager whose
		// own id is 0.
		if(objectId == 0) {
			for (WaiterData waiterData : new LocalWaiterService(context).getWaiterList_app("N")) {
				String orgHashKey = AndroidAppUtil.getHashCode(AndroidAppUtil.getDeviceId("WT", waiterData.getWaiterId()));
				if(orgHashKey.equalsIgnoreCase(pairCode)) {
					objectType = "WT";
					objectId = waiterData.getWaiterId();
					break;
				}
			}
		}
		String pairDetails[] = {"N", "", ""};
		if(objectId >0) {
			pairDetails[0] = "Y";
			pairDetails[1] = String.valueOf(objectId);
			pairDetails[2] = objectType;
			// Only written when a match was found.
			DatabaseManager.getInstance(context).getWaiterListDBHandler().updateParentObjectIdObjectType(waiterId, objectId, objectType);	
		}
		return pairDetails;
	}
	
}
