/*
 * Removes orders selected relative to the start of today and tells connected devices about the
 * changes through the sync message processor. cleanUpOldOrders decides, order by order, whether to
 * close, delete, skip, or mark an order payment pending, and collects the affected order UIDs. It
 * then broadcasts those UIDs in batches of 50 through deleteOldOrdersInGroup and
 * updatePaymentPendingFlags. Every broadcast starts from createJsonRequestObject, which takes the
 * organization, facility and restaurant ids from the cached config. For hash keys,
 * notifyAllDevicesToSendOrderHashKeys sends a request to all devices, while
 * sendOrderHashKeysToDevice sends one message per order to a single device.
 */
package com.elvania.syncserver.localsync.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.util.AndroidAppConstants;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderDetailOptionService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.GsonUtil;
import com.elvania.imenu4u.pos.commonapp.util.OrderUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LocalOrderServiceExt extends LocalOrderService implements AndroidAppConstants {
	private static final String CLASS_ID = "LocalOrderServiceExt: ";	
	

	public LocalOrderServiceExt(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Each id is put as a string. A JSONException is only logged, and the partly filled object is
	 * still returned.
	 */
	protected JSONObject createJsonRequestObject(AppConfigData appConfig) throws ApplicationException {
		if(appConfig == null)
			throw new ApplicationException("Can not have null technical properties");

		JSONObject reqObject = new JSONObject();
		try {
			reqObject.put("organizationId", String.valueOf(appConfig.getOrganizationId()));
			reqObject.put("facilityId", String.valueOf(appConfig.getFacilityId()));
			reqObject.put("restaurantId",String.valueOf(appConfig.getRestaurantId()));
		} catch (JSONException e) {
			AppLoggingUtility.logError(context, " createJsonRequestObject: "+ e.getMessage());
		}
		return reqObject;

	}
		
	public void cleanUpOldOrders(String cleanUpReason) {
		try {
			ArrayList<OrderData> orderDetailList = DatabaseManager.getInstance(context).getOrderDBHandler().getOldOrdersList(DateUtil.getTodaysStartTime(context));
			boolean isMonitorApp = AndroidAppUtil.isMonitorApp();
			boolean notificationApp = AndroidAppUtil.isNotificationApp();
			ArrayList<String> setOrdUids4MultiDelete = new ArrayList<>();
			ArrayList<String> setPPFOrdUids4MultiUpdate = new ArrayList<>();
			
			for (OrderData orderData : orderDetailList) {
				// Closing a paid order does not end this iteration; the order still goes through
				// the delete and skip checks below.
				if(isPaymentDone4Order(orderData)) {
					closeOrder(orderData.getOrdUID(), orderData.getDisplayOrderId(), orderData.getOrderObjId(), new Date().getTime(), orderData.getDeliveryType());
				}

				// Estimate orders are deleted no matter what their sync flags are or which app is
				// running. The continue stops them from being added to the delete list a second
				// time.
				if("Y".equalsIgnoreCase(orderData.getEstimateOrderFlag())) {
					clearOrder(orderData.getOrdUID());
					setOrdUids4MultiDelete.add(orderData.getOrdUID());
					new LocalDeviceAuditService(context).createDeviceAuditEntry("Estimation Order "+orderData.getDisplayOrderId() +" deleted in clean up old order flow in "+cleanUpReason+". Order Date is "+DateUtil.getDateTimeStr(context, orderData.getOrderTime()), "D", orderData.getOrderId(), "P");					
					continue;
				}

				// Monitor and notification apps delete old orders without the sync checks
				if(!isMonitorApp && !notificationApp) {
					// If any of the three sync flags is Y, the order is left untouched: it is not
					// deleted and not flagged.
					if("Y".equalsIgnoreCase(orderData.getSyncFlagOrder())
							|| "Y".equalsIgnoreCase(orderData.getSyncFlagClosedOrder())
							|| "Y".equalsIgnoreCase(orderData.getSyncFlagOnlineOrderStatus())) {
						Timber.d("Order %s not deleted. syncFlagOrder:%s, syncFlagClosedOrder:%s,  syncFlagOnlineOrderStatus:%s, OrdUID: %s", orderData.getDisplayOrderIdToShow(), 
								orderData.getSyncFlagOrder(),  orderData.getSyncFlagClosedOrder(),  orderData.getSyncFlagOnlineOrderStatus(), orderData.getOrdUID());
						continue;
					}

					// An order id of 0 or less is only logged as not synced; this check alone does
					// not prevent deletion.
					if(orderData.getOrderId() <=0) {
						createLog4OrdNotSynced(orderData, "CleanUpOldOrders");
					}

					// Finding unsynced detail rows turns the order's sync flag on and skips the
					// order, so it stays local.
					if(DatabaseManager.getInstance(context).getOrderDetailDBHandler().getOrderDetailList4SyncProcess(orderData.getOrdUID()).size()>0) { 
						DatabaseManager.getInstance(context).getOrderDBHandler().setSyncFlagON(orderData.getOrdUID());
						new LocalDeviceAuditService(context).createDeviceAuditEntry("Order "+orderData.getDisplayOrderId() +":- There are few order details which not synced to cloud. Order Sync flag ON for this order. Skipping order clean up for this order.", "Z", orderData.getOrderId(), "J");					
						Timber.d("Order %s not deleted. unsync order details found. OrdUID: %s", orderData.getDisplayOrderIdToShow(), orderData.getOrdUID());
						continue;
					}

					// A non-external order whose status is not OD, OCL or CDS is kept rather than
					// deleted. For example, status "OPN", type "D" and flag "N" sets the flag to Y
					// locally and queues the UID for broadcast. Type "C", or a flag that is
					// already Y, leaves the order unchanged.
					if(!orderData.isExternalOrder() &&
							!"OD".equalsIgnoreCase(orderData.getOrderStatus())  &&
							!"OCL".equalsIgnoreCase(orderData.getOrderStatus())  &&
							!"CDS".equalsIgnoreCase(orderData.getOrderStatus())) {
						if(!"Y".equalsIgnoreCase(orderData.getPaymentPendingFlag())
								   && !"C".equalsIgnoreCase(orderData.getOrderType())) {
							setPPFOrdUids4MultiUpdate.add(orderData.getOrdUID());
							DatabaseManager.getInstance(context).getOrderDBHandler().setPaymentPendingFlag(orderData.getOrdUID(), "Y");
						}
						continue;
					}
				}

				// Reached by orders that passed every check above, and by any non-estimate order
				// in the monitor or notification apps.
				setOrdUids4MultiDelete.add(orderData.getOrdUID());
				clearOrder(orderData.getOrdUID());
				new LocalDeviceAuditService(context).createDeviceAuditEntry("Order "+orderData.getDisplayOrderId() +" deleted in clean up old order flow in "+cleanUpReason+". Order Date is "+DateUtil.getDateTimeStr(context, orderData.getOrderTime()), "D", orderData.getOrderId(), "P");					
			}
			
			int oldOrdersDeleteLimit = 50;
			// Sends the UIDs in slices of 50. For example, 120 UIDs go as 0–50, 50–100 and
			// 100–120, which is three messages; Math.min keeps the last slice inside the list.
			for (int i = 0; i < setOrdUids4MultiDelete.size(); i+=oldOrdersDeleteLimit) {
				deleteOldOrdersInGroup(setOrdUids4MultiDelete.subList(i, Math.min(i+ oldOrdersDeleteLimit, setOrdUids4MultiDelete.size())));
			}
			
			int oldOrdersPPFLimit = 50;
			for (int i = 0; i < setPPFOrdUids4MultiUpdate.size(); i+=oldOrdersPPFLimit) {
				updatePaymentPendingFlags(setPPFOrdUids4MultiUpdate.subList(i, Math.min(i+ oldOrdersPPFLimit, setPPFOrdUids4MultiUpdate.size())));
			}
			
		} catch (Throwable e) {
			// An exception in the loop skips the remaining orders and every broadcast, because the
			// batches are only sent after the loop finishes.
			AppLoggingUtility.logError(context, e, CLASS_ID +"  cleanUpOldOrders:-  ");
		} 
	}
	
	public void sendOrderHashKeysToDevice(String deviceId) {
		try {
			ArrayList<OrderData> orderList = getAllOrders();
			if(orderList.size()>0) {
				LocalOrderDetailOptionService localService =	new LocalOrderDetailOptionService(context);
				JSONObject  reqObject = null;
				
				for (OrderData orderData : orderList) {
					reqObject = new JSONObject();
					reqObject.put("ordUID", orderData.getOrdUID());
					// The hash input includes the order's item count and its detail-option count,
					// as well as the order itself.
					reqObject.put("ordHashKey", 
							OrderUtil.generateHashkey(orderData,
									getOrderItemCount(orderData.getOrdUID()),localService.getOrderDetailOptionCount(orderData.getOrdUID())));
					// One message per order goes to the given device; an exception stops the
					// messages for all remaining orders.
					SyncServerMessageProcessor.getInstance(context).syncMessageToDevice(reqObject,"a1034", "s4042", deviceId);

				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void notifyAllDevicesToSendOrderHashKeys() {
		try {
			LocalOrderServiceExt localService = new LocalOrderServiceExt(context);
			// A null cached config makes createJsonRequestObject throw; the exception is only
			// logged and nothing is sent.
			JSONObject  reqObject = localService.createJsonRequestObject(RestoAppCache.getAppConfig(context));
			SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(reqObject,"a1034", "s4041");
		} catch (Throwable e) {
			Timber.e(e);
		}
	}
	
	public void deleteOldOrdersInGroup(List<String> setOrdUids) {
		try {
			JSONObject  reqObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
			// The UID list is sent as a single JSON string produced by Gson, not as a nested JSON
			// array.
			reqObject.put("setOrdUids", GsonUtil.getGson().toJson(setOrdUids));
			// Uses the same a1022 code as updatePaymentPendingFlags, with s4044 for deletions, and
			// passes this device's id as the fourth argument.
			SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(reqObject,"a1022", "s4044", AndroidAppUtil.getCurrentDeviceId(context));
		} catch (Throwable e) {
			Timber.e(e);
		}
	}
	public void updatePaymentPendingFlags(List<String> listOrdUID) { 
		try {
			JSONObject  reqObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
			reqObject.put("listOrdUID", GsonUtil.getGson().toJson(listOrdUID));
			// Mirrors deleteOldOrdersInGroup but uses s4045 and the "listOrdUID" key.
			SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(reqObject,"a1022", "s4045", AndroidAppUtil.getCurrentDeviceId(context));
		} catch (Throwable e) {
			Timber.e(e);
		}
	}
	

}
