/*
 * Pushes order data from this sync server to other devices and to the cloud. The main path,
 * sendOrdersToDevice_Async, reads every local order and sends it to one device as a series of
 * messages: the order, its detail lines, its partial payments and its notes. It then broadcasts
 * one message to all devices. The other methods build a request with the inherited
 * createJsonRequestObject, add order keys and hand it to the SyncServerMessageProcessor singleton.
 * Several of them catch and log failures, while syncOrderToCloud and confirmOrderBySmsEmail can
 * throw ApplicationException.
 */
package com.elvania.syncserver.localsync.mediators;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderDetailService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalPartialPaymentService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.OrderCommentData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailData;
import com.elvania.imenu4u.pos.commonapp.vo.PartialPaymentData;
import com.elvania.syncserver.cloudsync.remoteservice.RemoteOrderServiceExt;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderMediator extends ServerCommunicationService {

	public OrderMediator(Context context){
		super(context);
	}
	
	public void sendOrdersToDevice_Async(String toDevicePushId){
		LocalOrderService localOrderService = new LocalOrderService(context);
		ArrayList<OrderData> orderList = localOrderService.getAllOrders();
		try{
			ServerQueueMessageDBService serverQueueMsgDbSvc = new ServerQueueMessageDBService(context);
			// The target device's queued messages are deleted before anything is sent, so the
			// deletion cannot remove the messages this call adds.
			serverQueueMsgDbSvc.deleteMessagesOnUserLoginLogout(toDevicePushId);
			
			LocalOrderDetailService localOrderDetailService = new LocalOrderDetailService(context);
			LocalPartialPaymentService localPartialPaymentService = new LocalPartialPaymentService(context);
			Gson gson = new Gson();
			
			for(OrderData orderData: orderList){
				// A fresh request object is built for every message, because each put adds keys
				// that would otherwise carry over into the next message.
				JSONObject json = createJsonRequestObject(RestoAppCache.getAppConfig(context));
				try {
					json.put("ordUID", orderData.getOrdUID());
					// The whole order is serialized by Gson into a string value, so the receiver
					// gets JSON text nested inside the JSON request.
					json.put("ordData", gson.toJson(orderData));
					
					//Send order
					SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
					messageProcessor.syncMessageToDevice(json, "a6001", "s6008", toDevicePushId);
				} catch (JSONException e) {
					// A JSONException here skips only the order message; its details, payments and
					// notes are still sent.
					AppLoggingUtility.logError(context, e, " syncAllOrderToDevice: "+e.getLocalizedMessage());
				}
				
				//Send order detail list
				ArrayList<OrderDetailData> orderDetailList = localOrderDetailService.getOrderDetailListWithModifOptions(orderData.getOrdUID());
				if(orderDetailList != null){
					// Because this try wraps the whole loop, a JSONException stops the remaining
					// detail lines of this order. Notes below are guarded one by one instead.
					try {
						for(OrderDetailData orderDetailData : orderDetailList){
							json = createJsonRequestObject(RestoAppCache.getAppConfig(context));
							json.put("ordUID", orderData.getOrdUID());
							json.put("ordDetailData", gson.toJson(orderDetailData));
							json.put("recalcTotals", false);
							
							SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
							messageProcessor.syncMessageToDevice(json, "a6001", "s6009", toDevicePushId);
						}
					} catch (JSONException e) {
						AppLoggingUtility.logError(context, e, " syncAllOrderToDevice: "+e.getLocalizedMessage());
					}
				}
				
				
				//Send partial payment list
				ArrayList<PartialPaymentData> pmtList = localPartialPaymentService.getAllPartialPaymentList4Order(orderData.getOrdUID());
				// Partial payments go as one message holding the whole list, unlike details and
				// notes, which are sent as one message per item.
				if(pmtList != null){
					try {
						json = createJsonRequestObject(RestoAppCache.getAppConfig(context));
						json.put("ordUID", orderData.getOrdUID());
						json.put("listPmt", gson.toJson(pmtList));
						
						SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
						messageProcessor.syncMessageToDevice(json, "a6001", "s6017", toDevicePushId);
					} catch (JSONException e) {
						AppLoggingUtility.logError(context, e, " syncAllOrderToDevice: "+e.getLocalizedMessage());
					}
				}
				
				//Send order notes
				ArrayList<OrderCommentData> comments = localOrderService.getOrderNoteList4Order(orderData.getOrdUID());
				if(comments != null){
					for(OrderCommentData commentData : comments){
						try {
							json = createJsonRequestObject(RestoAppCache.getAppConfig(context));
							json.put("ordUID", orderData.getOrdUID());
							json.put("commentData", gson.toJson(commentData));
							
							SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
							messageProcessor.syncMessageToDevice(json, "a6001", "s6018", toDevicePushId);
						} catch (JSONException e) {
							AppLoggingUtility.logError(context, e, " syncAllOrderToDevice: "+e.getLocalizedMessage());
						}
					}
				}
			}
			
			// The closing broadcast goes to all devices only when at least one order was sent;
			// with no orders, nothing is sent beyond the queue cleanup.
			if(orderList!=null && orderList.size()>0){
				JSONObject json = createJsonRequestObject(RestoAppCache.getAppConfig(context));
				SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
				messageProcessor.syncMessageToAllDevices(json, "a1034", "s6048");
			}
		}catch(ApplicationException e){
			AppLoggingUtility.logError(context, e);
		}
	}
	
	public void syncDisplayOrderIdToAllDevices(String orderKey, int displayOrderId){
		try{
			JSONObject json = createJsonRequestObject( RestoAppCache.getAppConfig(context));
			json.put("ordUID", orderKey);
			json.put("displayOrderId", displayOrderId);
			
			SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
			// Passes this device's own id as the extra argument. Any Throwable is logged, so
			// callers never see a failure.
			messageProcessor.syncMessageToAllDevices(json, "a1034", "s6020", AndroidAppUtil.getCurrentDeviceId(context));
		}catch (Throwable err) {
			AppLoggingUtility.logError(context, err, " syncDisplayOrderIdToAllDevices: "+err.getLocalizedMessage());
		}
	}

	/**
	 * The server order id is read from the local store only after the on-demand cloud sync call
	 * returns. An ApplicationException from these calls reaches the caller.
	 */
	public int syncOrderToCloud(String orderUId) throws ApplicationException {
		RemoteOrderServiceExt remoteOrderService = new RemoteOrderServiceExt(context);
		remoteOrderService.syncOrderWithServerOnDemand(orderUId);
		LocalOrderService localOrderService = new LocalOrderService(context);
		return localOrderService.getServerOrderId(orderUId);
	}

	public boolean confirmOrderBySmsEmail(String orderUId, String sendSms,
			String sendEmail, String responseTo) throws ApplicationException {
		
		LocalOrderService localOrderService = new LocalOrderService(context);
		// The local confirmation runs first, and its result is what the method returns, whether or
		// not the broadcast and cloud sync below succeed.
		boolean success = localOrderService.confirmOrder(orderUId, sendSms, sendEmail);
		try{
			JSONObject json = createJsonRequestObject(RestoAppCache.getAppConfig(context));
			json.put("ordUID", orderUId);
			json.put("sendEmail", sendEmail);
			json.put("sendSms", sendSms);
			SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
			// The responseTo value is passed as the extra argument of this broadcast.
			messageProcessor.syncMessageToAllDevices(json, "a1034", "s4019", responseTo);
		}catch(JSONException e){
			AppLoggingUtility.logError(context, e, " confirmOrder: "+e.getLocalizedMessage());
		}

		// Cloud sync failures of any kind are logged and swallowed, so the confirmation result is
		// still returned when the cloud sync fails.
		try{
			RemoteOrderServiceExt remoteOrderService = new RemoteOrderServiceExt(context);
			remoteOrderService.syncOrderWithServerOnDemand(orderUId);
		}catch(Throwable err){
			AppLoggingUtility.logError(context, err);
		}
		return success;
	}
	
	public void syncGenericInstructions4FutureCarryoutOrer(String orderKey){
		try{
			JSONObject json = createJsonRequestObject( RestoAppCache.getAppConfig(context));
			json.put("ordUID", orderKey);
			
			SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
			// Only the order key is sent, to the order manager, with null as the extra argument.
			messageProcessor.syncMessageToOrderManager(json, "a1034", "s2588", null);
		}catch (Throwable err) {
			AppLoggingUtility.logError(context, err, " syncGenericInstructions4FutureCarryoutOrer: "+err.getLocalizedMessage());
		}
	}
	
	public void syncPrintRequestFromWaiter(JSONObject json){
		try{
			SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
			// The caller's JSON is forwarded as it is, without the organization, facility and
			// restaurant ids that the other methods add.
			messageProcessor.syncMessageToOrderManager(json, "a1034", "s6039", null);
		}catch (Throwable err) {
			AppLoggingUtility.logError(context, err, " syncPrintRequestFromWaiter: "+err.getLocalizedMessage());
		}
	}
	
	public void syncLogoutRequestFromOM(JSONObject json, String deviceId){
		try{
			SyncServerMessageProcessor messageProcessor = SyncServerMessageProcessor.getInstance(context);
			// Sent to the one device named by deviceId rather than broadcast to all devices.
			messageProcessor.syncMessageToDevice(json, "a1040", "s6051", deviceId);
		}catch (Throwable err) {
			AppLoggingUtility.logError(context, err, " syncLogoutRequestFromOM: "+err.getLocalizedMessage());
		}
	}
}
