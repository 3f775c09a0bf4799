/*
 * Handles an FCM data message by parsing its carrierAppQueueMsg field into parameters and dropping
 * it unless its facId matches this device's configured facility. It then runs the
 * PosServiceManager health check and starts the service that the _subAction code asks for. Any
 * exception, including a missing carrierAppQueueMsg, is logged and the message is ignored.
 */
package com.elvania.syncserver.common.and.service;

import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;

import java.util.HashMap;
import java.util.Map;

public class RestoAppSyncProcessor {
	private static final String CLASS_ID="RestoAppSyncProcessor:";
	Context context;
	
	public RestoAppSyncProcessor(Context context) { this.context=context;}
	
	public void processRequest(Map<String, String> fcmRequestMsg){
		try{
			Map<String,String> params = new HashMap<String,String>();
			String carrierAppMsg = fcmRequestMsg.get("carrierAppQueueMsg");
			// Pairs are separated by # and key from value by =. A pair without = is skipped, and
			// only the text between the first and second = is kept as the value. Example:
			// facId=12#date=x#bad gives facId 12 and date x.
			String[] items = carrierAppMsg.split("#");
			for (String item : items) {
			    String[] keyvaluePair = item.split("=");
			    
			    if(keyvaluePair.length >= 2)
			    	params.put(keyvaluePair[0], keyvaluePair[1]);
			}
		
			String action = fcmRequestMsg.get("_subAction");
			params.put("_subAction", action);
			
			int facilityId = AppUtil.parseInt(params.get("facId"));
			if (facilityId != RestoAppCache.getAppConfig(context).getFacilityId()) {
				return;
			}
			
			new PosServiceManager(context).checkRequiredServicesIsRunning();
			
			if("s2181".equals(action)){
				new PosServiceManager(context).startAuditDataSyncService();
			}
			if("s1304".equals(action)){
				new PosServiceManager(context).startMessageDataCloudSyncService(params);
			}
			if("s1305".equals(action)){
				new PosServiceManager(context).startMessageDataCloudSyncService(params);
			}
			if("s1306".equals(action)){
				new PosServiceManager(context).startMessageDataCloudSyncService(params);
			}
			if("s1308".equals(action)){
				new PosServiceManager(context).startMessageDataCloudSyncService(params);
			}
			if("s1309".equals(action)){
				new PosServiceManager(context).startDeactivateSyncServerService();
			}
			if("s2607".equalsIgnoreCase(action)){
			}
		}catch(Exception e){
			AppLoggingUtility.logError(context, CLASS_ID+e.getMessage());
		}
	}

	
	
}
