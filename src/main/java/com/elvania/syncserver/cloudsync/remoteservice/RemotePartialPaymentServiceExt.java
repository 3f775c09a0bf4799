/*
 * Uploads unsynced partial payments to the cloud in one batch and broadcasts payment data to other
 * devices. An unsync data log entry of type "PE" records whether payments are still pending: it is
 * cleared after a successful post or when nothing is left to send. It is created after a failure,
 * and the response object is then marked as having an order pending sync.
 */
package com.elvania.syncserver.cloudsync.remoteservice;

import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.TableVO;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalPartialPaymentService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalUnSyncDataLogService;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemotePartialPaymentService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.OrderListSyncResponse;
import com.elvania.imenu4u.pos.commonapp.vo.PartialPaymentData;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RemotePartialPaymentServiceExt extends RemotePartialPaymentService {

	public RemotePartialPaymentServiceExt(Context context) {
		super(context);
	}

	/**
	 * The local service returns a string array: entry 0 is the payload posted to the server, and
	 * entry 1 is the UID list used to mark rows as synced and to broadcast. For example, with
	 * {payload, "u1,u2"}, the payload is sent, and on "Y" rows u1 and u2 are marked done.
	 */
	public void postUnSyncedPartialPmts2Cloud(boolean forceSync, OrderListSyncResponse response){
		try{
			LocalPartialPaymentService lppService = new LocalPartialPaymentService(context);
			String[] partialPmtsToPost = lppService.getAllNotSyncedPartialPmtList2PostCloud(forceSync);
			boolean isRemoteCallSuccess = false;
			// A blank payload means there is nothing to send. The pending log is cleared and the
			// method returns without touching the response object.
			if(AndroidAppUtil.isBlank(AppUtil.getValAtIndex(partialPmtsToPost, 0))){
				LocalUnSyncDataLogService localUnSyncDataLogService = new LocalUnSyncDataLogService(context);
				localUnSyncDataLogService.deleteUnSyncDataLog("", "PE");
				return;
			}

			Map params = createRequestObject(RestoAppCache.getAppConfig(context));
			params.put("partialPmts", AppUtil.getValAtIndex(partialPmtsToPost, 0));
			// Any failure in this block leaves isRemoteCallSuccess false, which leads to the
			// pending-sync branch below.
			try{
				ResponseVO responseVO = processServerRequestInSyncMode(params, "a1034", "s2193");
				TableVO tableVO = responseVO.getTable();
				String status = "";
				if(!tableVO.isEmpty()){
					RowVO rowVO = tableVO.getRow(0);
					status = rowVO.get("status");
				}

				if("Y".equalsIgnoreCase(status)){
					isRemoteCallSuccess = true;
					DatabaseManager dbm = DatabaseManager.getInstance(context);
					dbm.getPartialPaymentDBHandler().markSyncFlagPost2CloudAsDone(AppUtil.getValAtIndex(partialPmtsToPost, 1));
				}
				// The UID broadcast is sent whether or not the status was "Y", provided nothing in
				// this block threw first.
				JSONObject reqObj = createJsonRequestObject(RestoAppCache.getAppConfig(context));
				reqObj.put("pptUIDs", AppUtil.getValAtIndex(partialPmtsToPost, 1));
				SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
				messageProcessor.syncMessageToAllDevices(reqObj, "a6001", "s6049");
			}catch(Throwable t){
				AppLoggingUtility.logError(context, " postUnSyncedPartialPmts2Cloud: "+t.getMessage());
			}

			// On failure, the pending flag and the "PE" log entry let a later call see that
			// payments still need posting.
			if(isRemoteCallSuccess){
				LocalUnSyncDataLogService localUnSyncDataLogService = new LocalUnSyncDataLogService(context);
				localUnSyncDataLogService.deleteUnSyncDataLog("", "PE");
			}else{
				response.setOrderPending4Sync(true);
				new LocalUnSyncDataLogService(context).createUnSyncDataLog("", "PE");
			}

		}catch(Throwable t){
			Timber.e(t);
		}
	}
	
	/**
	 * Returns the parent's list unchanged. When the list is non-null, including an empty list, it
	 * is broadcast as JSON together with the order UID. This uses a plain Gson instance, not the
	 * date-adapter instance used elsewhere.
	 */
	@Override
	public ArrayList<PartialPaymentData> syncPartialPaymentList4Order(int orderId, String orderUID, boolean isWebOrder) throws  ApplicationException {
		ArrayList<PartialPaymentData> ppList = super.syncPartialPaymentList4Order(orderId, orderUID, isWebOrder);
		if(ppList != null){
			try{
				JSONObject reqObj = createJsonRequestObject(RestoAppCache.getAppConfig(context));
				reqObj.put("ordUID", orderUID);
				Gson appGson = new Gson();
				String paymtListJson = appGson.toJson(ppList);
				reqObj.put("listPmt", paymtListJson);
				SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
				messageProcessor.syncMessageToAllDevices(reqObj, "a6001", "s6017");
			}catch(JSONException je){
				AppLoggingUtility.logError(context, je," syncPartialPaymentList4Order: "+je.getLocalizedMessage());
			}
		}
		return ppList;
	}

}
