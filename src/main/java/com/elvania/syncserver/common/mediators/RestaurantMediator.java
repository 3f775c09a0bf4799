/*
 * Moves restaurant change flags between the remote service and the local devices.
 * updateLatestRestaurantChanges fetches a change map from the remote service and, when one comes
 * back, broadcasts it to every device wrapped in the common request header.
 * syncRestaurantLatestChanges applies a received map through the remote service and restarts the
 * data sync alarm when POS configuration changed.
 */
package com.elvania.syncserver.common.mediators;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteRestaurantService;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.syncserver.cloudsync.remoteservice.RemoteRestaurantServiceExt;
import com.elvania.syncserver.common.and.service.PosServiceManager;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantMediator extends CommonMediator {

	
	public RestaurantMediator(Context context) {
		super(context);
	}

	public void notifyToDevices4RestaurantsSyncChanges(HashMap<String, String> hasChangesMap) throws ApplicationException {
		JSONObject reqObj = null;
		try {
			AppConfigData appConfig = RestoAppCache.getAppConfig(context);
			// If no app config is cached this throws ApplicationException, which propagates
			// because only JSONException is caught below.
			reqObj = createJsonRequestObject(appConfig);
			reqObj.put("mapHasChanges", new JSONObject(hasChangesMap));
			
			SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
			messageProcessor.syncMessageToAllDevices(reqObj, "a1040", "s2026");
			 
		} catch (JSONException je) {
			AppLoggingUtility.logError(context, je, " notifyToDevices4RestaurantsSyncChanges: "+je.getLocalizedMessage());
		} 
		
 
	}

	public void updateLatestRestaurantChanges() throws ApplicationException{
		RemoteRestaurantServiceExt remoteRestaurantServiceExt = new RemoteRestaurantServiceExt(context);
		// The returned RowVO is handed on where a HashMap<String, String> is expected; a null
		// result means nothing is broadcast.
		RowVO hasChangesMap = remoteRestaurantServiceExt.updateLastestRestaurantChanges();
		if(hasChangesMap != null){
			notifyToDevices4RestaurantsSyncChanges(hasChangesMap);
		}
	}

	public boolean syncRestaurantLatestChanges(HashMap<String, String> hasChangesMap) throws ApplicationException {
		RemoteRestaurantService remoteRestaurantService = new RemoteRestaurantService(context);
		boolean syncOK = remoteRestaurantService.syncRestaurantLatestChanges(hasChangesMap);
		
		// This is checked whether or not the sync succeeded. A missing key gives null, which
		// equalsIgnoreCase treats as no match, so only "y" or "Y" restarts the alarm.
		if("Y".equalsIgnoreCase(hasChangesMap.get("hasChanges4POSConfig"))) {
			new PosServiceManager(context).restartDataSyncServiceAlarm(); 
		}
		return syncOK;
	}
}
