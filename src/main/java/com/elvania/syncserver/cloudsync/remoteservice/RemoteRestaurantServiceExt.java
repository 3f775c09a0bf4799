/*
 * Asks the server for restaurant changes since the last sync time and the last restaurant table
 * modification time. It applies them through the parent's syncRestaurantLatestChanges. When the
 * server flags POS configuration changes, it restarts the data sync service alarm.
 */
package com.elvania.syncserver.cloudsync.remoteservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteRestaurantService;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.common.and.service.PosServiceManager;

import java.util.Map;

public class RemoteRestaurantServiceExt extends RemoteRestaurantService{

	public RemoteRestaurantServiceExt(Context context) {
		super(context);
	}

	/**
	 * Returns the first response row only when it exists and syncRestaurantLatestChanges reports
	 * success; otherwise it returns null. Exceptions from the request propagate.
	 */
	@Override
	public RowVO updateLastestRestaurantChanges() throws ApplicationException{
		Map params = createRequestObject(RestoAppCache.getAppConfig(context));
		params.put("lastModifiedTimeForTechProp", String.valueOf(RestoAppCache.getAppState(context).getLastSyncTime()));
		// The table timestamp is looked up with the restaurant id from app config, while the
		// restaurantId parameter sends the selected restaurant id from app state.
		params.put("lastModifiedTimeForRestTable", String.valueOf(DatabaseManager.getInstance(context).getRestaurantTableDBHandler().getLastModifiedTime(RestoAppCache.getAppConfig(context).getRestaurantId())));
		params.put("restaurantId", String.valueOf(RestoAppCache.getAppState(context).getSelectedRestoId()));
		ResponseVO responseVO  = processServerRequestInSyncMode(params, "a1040", "s2026");
		RowVO rowVO = null;
		if(responseVO != null && responseVO.getTable() != null && responseVO.getTable().size() > 0){
			rowVO = responseVO.getTable().get(0);
		}
		
		// The short-circuit means syncRestaurantLatestChanges is never called with a null row.
		if(rowVO != null && syncRestaurantLatestChanges(rowVO)){
			// The alarm restarts only after the changes have been applied, and only when the row's
			// flag is "Y".
			if("Y".equalsIgnoreCase(rowVO.get("hasChanges4POSConfig"))){
				PosServiceManager posSrvcManager = new PosServiceManager(context);
				posSrvcManager.restartDataSyncServiceAlarm();
			}
			return rowVO;
		}else{
			return null;
		}
	}
}
