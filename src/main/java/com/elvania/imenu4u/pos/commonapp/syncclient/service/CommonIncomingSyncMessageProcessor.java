package com.elvania.imenu4u.pos.commonapp.syncclient.service;

import android.content.Context;
import android.os.Handler;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderDetailService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalPartialPaymentService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalWaiterService;
import com.elvania.imenu4u.pos.commonapp.util.GsonUtil;
import com.elvania.imenu4u.pos.commonapp.vo.OrderCommentData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailData;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * Local processing of the sync messages stored for this node: what devices publish is applied to
 * the local database, from where the cloud sync pushes it. Messages are processed one at a time
 * on executorService.
 */
public abstract class CommonIncomingSyncMessageProcessor {
	protected Context context;
	protected ExecutorService executorService;

	public CommonIncomingSyncMessageProcessor(Context context) {
		this.context = context;
		this.executorService = Executors.newSingleThreadExecutor();
	}

	public abstract void addToQueueToProcess();

	public abstract void processCmdMessage(JSONObject body, String action, String subAction, String fromDeviceId, String gmId);

	public abstract void processCFMessage(JSONObject body, String action, String subAction, Handler handler);

	/**
	 * a6001 messages: an order (s6008), an order line (s6009, recalcTotals), the order's payments
	 * (s6017) or a note (s6018) a device created or changed, each as Gson text. Others carry cloud
	 * results this server made itself and need nothing here.
	 */
	protected void processCloudSyncMessage(JSONObject body, String subAction, String fromDeviceId) {
		Gson gson = GsonUtil.getGson();
		String ordUID = body.optString("ordUID");
		if ("s6008".equalsIgnoreCase(subAction)) {
			// inserts, or updates the order with the same ordUID; marked for the cloud sync
			new LocalOrderService(context).createOrder(gson.fromJson(body.optString("ordData"), OrderData.class), context, true, true);
		} else if ("s6009".equalsIgnoreCase(subAction)) {
			new LocalOrderDetailService(context).saveOrderDetail(gson.fromJson(body.optString("ordDetailData"), OrderDetailData.class));
			if (body.optBoolean("recalcTotals"))
				new LocalOrderService(context).recalculateOrderTotals(ordUID, true);
		} else if ("s6017".equalsIgnoreCase(subAction)) {
			new LocalPartialPaymentService(context).savePartialPayments(ordUID, body.optString("listPmt"));
		} else if ("s6018".equalsIgnoreCase(subAction)) {
			new LocalOrderService(context).saveOrderComment(gson.fromJson(body.optString("commentData"), OrderCommentData.class));
		} else {
			Timber.d("a6001/%s from %s: nothing to store", subAction, fromDeviceId);
		}
	}

	/**
	 * Messages the subclass does not handle: a waiter's login status (a1040/s4036) and orders a
	 * device marked payment pending (a1022/s4045). Old orders a device deleted (a1022/s4044) stay:
	 * this server's own clean-up deletes them once they are synced with the cloud.
	 */
	protected void processMessage(JSONObject body, String action, String subAction, String fromDeviceId) throws ApplicationException, InterruptedException {
		if ("a1040".equalsIgnoreCase(action) && "s4036".equalsIgnoreCase(subAction)) {
			new LocalWaiterService(context).updateWaiterLoginStatus(body.optInt("waiterId"), body.optString("actStatus"));
		} else if ("a1022".equalsIgnoreCase(action) && "s4045".equalsIgnoreCase(subAction)) {
			try {
				JSONArray ordUIDs = new JSONArray(body.optString("listOrdUID"));
				for (int i = 0; i < ordUIDs.length(); i++)
					DatabaseManager.getInstance(context).getOrderDBHandler().setPaymentPendingFlag(ordUIDs.getString(i), "Y");
			} catch (JSONException e) {
				throw new ApplicationException("listOrdUID: " + e.getMessage());
			}
		} else {
			Timber.d("%s/%s from %s: nothing to process", action, subAction, fromDeviceId);
		}
	}
}
