/*
 * Extends cancelling an order item. After the parent cancel succeeds, the order UID and the item
 * UID are broadcast to other devices.
 */
package com.elvania.syncserver.cloudsync.remoteservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteOrderDetailService;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailData;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteOrderDetailServiceExt extends RemoteOrderDetailService {

	public RemoteOrderDetailServiceExt(Context context) {
		super(context);
	}

	/**
	 * Returns the parent's result unchanged. Exceptions from the parent propagate, and no
	 * broadcast happens on failure. A JSONException while building the broadcast is only logged.
	 */
	@Override
	public boolean cancelOrderDetail(String ordUID, OrderDetailData orderDetailData) throws ApplicationException {
		boolean success = super.cancelOrderDetail(ordUID, orderDetailData);
		if(success){
			try{
				JSONObject reqObj = createJsonRequestObject(RestoAppCache.getAppConfig(context));
				reqObj.put("ordUID", ordUID);
				reqObj.put("oddUID", orderDetailData.getOrdDetailUID());
				SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
				messageProcessor.syncMessageToAllDevices(reqObj, "a6001", "s2096");
			}catch(JSONException je){
				AppLoggingUtility.logError(context, je," cancelOrderDetail: "+je.getLocalizedMessage());
			}
		}
		return success;
	}
}
