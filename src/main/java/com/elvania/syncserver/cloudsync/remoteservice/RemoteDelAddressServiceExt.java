/*
 * Sends a delivery address create-or-update and a delivery address delete to the server as
 * blocking requests. Each method builds its parameters on top of the map from createRequestObject
 * and reads the first row of the response table. A "status" of "Y" in that row counts as success.
 * Only on success is the local database changed and a message broadcast through
 * SyncServerMessageProcessor, so other devices apply the same change.
 */
package com.elvania.syncserver.cloudsync.remoteservice;

import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDelAddressService;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteDelAddressService;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.DelAddressData;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDelAddressServiceExt extends RemoteDelAddressService {
	
	private static final String CLASS_ID = "RemoteDelAddressServiceExt:";

	public RemoteDelAddressServiceExt(Context context) {
		super(context);
	}

	/**
	 * Returns true only when the server's first row reports "Y". Exceptions from building or
	 * sending the request propagate to the caller. When the address has no server id yet (id 0 or
	 * below), the id the server returns is written to the local row matched by daUID. The daUID
	 * and that id are then broadcast to other devices. For an address that already has an id,
	 * nothing local changes here.
	 */
	public boolean createOrUpdateDelieryAddress_sync(DelAddressData delAddressData) throws ApplicationException {
		Map params = createRequestObject(RestoAppCache.getAppConfig(context));
		params.put("customerId", String.valueOf(delAddressData.getPersonId()));
		params.put("deliveryAddressId", String.valueOf(delAddressData.getDelAddressId()));
		params.put("Title", delAddressData.getTitle());
		params.put("Instructions", delAddressData.getInstructions());
		params.put("AddressLine1", delAddressData.getAddressLine1());
		params.put("AddressLine2", delAddressData.getAddressLine2());
		params.put("AddressLine3", delAddressData.getAddressLine3());
		params.put("City", delAddressData.getAddressCity());
		params.put("State", delAddressData.getAddressState());
		params.put("Pin", delAddressData.getAddressPin());
		params.put("Phone1", delAddressData.getPhone1());
		params.put("Phone2", delAddressData.getPhone2());
		params.put("OneTimeUse", delAddressData.getOneTimeUse());
		params.put("Distance", String.valueOf(delAddressData.getDistanceToRestaurant()));
		params.put("restaurantId", String.valueOf(delAddressData.getRestaurantId()));
		params.put("addressType", delAddressData.getAddressType());
		params.put("delAddressUID", delAddressData.getDaUID());
		params.put("status", "E");
		ResponseVO responseVO  = processServerRequestInSyncMode(params, "a1008", "s2044");
		RowVO rowVO = null;
		boolean rst = false;
		// A null response, a null table or an empty table all leave rowVO null, so the method
		// returns false without touching local data.
		if(responseVO != null && responseVO.getTable() != null && responseVO.getTable().size() > 0){
			rowVO = responseVO.getTable().get(0);
		}
		
		// Calling equalsIgnoreCase on the literal also handles a missing status, and a lowercase
		// "y" counts as success.
		if(rowVO != null && "Y".equalsIgnoreCase(rowVO.get("status"))){
			rst = true;
			// For example, a new address with id 0 whose response row holds deliveryAddressId "57"
			// is stored locally as 57 under its daUID.
			if(delAddressData.getDelAddressId() <= 0){
				int delAdrId = AppUtil.parseInt(rowVO.get("deliveryAddressId"));
				LocalDelAddressService localDelAddressService = new LocalDelAddressService(context);
				localDelAddressService.updateDelAddressAfterSync(delAddressData, delAddressData.getDaUID(), delAdrId);

				// Broadcast failures are caught and logged here, so the method still returns true
				// once the server and local updates have succeeded.
				try{
					JSONObject reqObj = createJsonRequestObject(RestoAppCache.getAppConfig(context));
					reqObj.put("daUID", delAddressData.getDaUID());
					reqObj.put("deliveryAddressId", delAdrId);
					SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
					messageProcessor.syncMessageToAllDevices(reqObj, "a6001", "s2044");
				}catch(JSONException je){
					AppLoggingUtility.logError(context, je," deleteDeliveryAddress: "+je.getLocalizedMessage());
				}catch(Throwable e){
					AppLoggingUtility.logError(context, CLASS_ID+" deleteDeliveryAddress: "+e.getMessage());
				}
			}
		}
		return rst;
	}

	/**
	 * Never throws: every failure is caught by the outer handler and logged. The local row is
	 * deleted, matched by server id, only after the server answers "Y". The broadcast follows only
	 * that.
	 */
	public void deleteDeliveryAddress(DelAddressData delAddressData) {
		try{		
			Map params = createRequestObject(RestoAppCache.getAppConfig(context));
			params.put("deliveryAddressId", String.valueOf(delAddressData.getDelAddressId()));
			ResponseVO responseXmlVO = processServerRequestInSyncMode(params, "a1008", "s2041");
			RowVO rowVO = null;
			boolean rst = false;

			if(responseXmlVO != null && responseXmlVO.getTable()!= null && responseXmlVO.getTable().size() > 0){
				rowVO = responseXmlVO.getTable().get(0);
			}
			if(rowVO != null && "Y".equalsIgnoreCase(rowVO.get("status"))){
				rst = true;
				// The delete is keyed by the server id, so an address without a server id matches
				// no local row here.
				DatabaseManager.getInstance(context).getDeliveryAddressDBHandler().deleteDeliveryAddressByServerId(delAddressData.getDelAddressId());
			}
			
			// If the local delete throws, control jumps to the outer catch, so no broadcast is
			// sent for a partly applied delete.
			if(rst){
				try{
					JSONObject reqObj = createJsonRequestObject(RestoAppCache.getAppConfig(context));
					reqObj.put("deliveryAddressId", delAddressData.getDelAddressId());
					SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
					messageProcessor.syncMessageToAllDevices(reqObj, "a6001", "s2041");
				}catch(JSONException je){
					AppLoggingUtility.logError(context, je," deleteDeliveryAddress: "+je.getLocalizedMessage());
				}
			}
		}catch(Throwable e){
			AppLoggingUtility.logError(context, CLASS_ID+" deleteDeliveryAddress: "+e.getMessage());
		}
	}

}
