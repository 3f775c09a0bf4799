/*
 * Turns a flat map of HTTP request parameters into a JSONResponse by matching the "_action" and
 * "_subAction" pair and handing the other parameters to order, day-close, cloud-sync, user
 * pairing, logout and printer-lock operations. One shared instance is created lazily with the
 * first Context it is given. The Context passed with each request is the one the mediators and
 * services receive. Any Throwable raised by a handler is caught and recorded as an error on the
 * response, so callers get a response object rather than an exception. A separate helper builds a
 * JSON body holding organization, facility and restaurant identifiers taken from app
 * configuration.
 */
package com.elvania.syncserver.localsync.and;

import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.vo.JSONResponse;
import com.elvania.imenu4u.pos.commonapp.syncclient.util.SyncConstants;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderListSyncResponse;
import com.elvania.syncserver.cloudsync.remoteservice.CloudOrderSyncService;
import com.elvania.syncserver.cloudsync.remoteservice.RemoteOrderServiceExt;
import com.elvania.syncserver.localsync.mediators.OrderMediator;
import com.elvania.syncserver.localsync.mediators.UserMediator;
import com.elvania.syncserver.ui.util.PrinterLockUtil;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class HttpRequestMessageProcessor implements SyncConstants {

    private static final String CLASS_ID = "HttpRequestMessageProcessor:";

    private static HttpRequestMessageProcessor instance = null;

    Context context;

    private HttpRequestMessageProcessor(Context context) {
        this.context = context;
    }

    /**
     * The context argument is only used on the first call; later calls return the instance built
     * with that first context and ignore the one passed.
     */
    public static HttpRequestMessageProcessor getInstance(Context context) {
        if (instance == null) {
            instance = new HttpRequestMessageProcessor(context);
        }
        return instance;
    }


    /**
     * Only an exact case-insensitive pair of action and sub-action codes selects a branch. When
     * nothing matches, the response comes back with no status or values set.
     */
    public JSONResponse processPOSWebServerRequest(Map<String, String> params, Context context, boolean isLocal) throws ApplicationException {

        JSONResponse resp = new JSONResponse();
        try {
            // Absent keys give null from the map, and equalsIgnoreCase with a null argument
            // returns false, so a request missing either code falls through every branch.
            String actionCode = params.get("_action");
            String subActionCode = params.get("_subAction");
            String srcDeviceId = params.get("frmDevId");

            if ("a1034".equalsIgnoreCase(actionCode) && "s6007".equalsIgnoreCase(subActionCode)) {
                String ordUid = params.get("ordUID");
                // The numeric id from the order sync is sent back as a string under
                // "serverOrderId".
                long serverOrdId = new OrderMediator(context).syncOrderToCloud(ordUid);
                resp.addMapValues("serverOrderId", String.valueOf(serverOrdId));
                resp.setStatus("Y");
            } else if ("a1034".equalsIgnoreCase(actionCode) && "s4019".equalsIgnoreCase(subActionCode)) {
                String ordUid = params.get("ordUID");
                String sendEmail = params.get("sendEmail");
                String sendSms = params.get("sendSms");
                // The sms and email flags are passed through as raw strings; status is "Y" only
                // when the mediator returns true.
                boolean status = new OrderMediator(context).confirmOrderBySmsEmail(ordUid, sendSms, sendEmail, srcDeviceId);
                resp.setStatus(status ? "Y" : "N");
            } else if ("a1034".equalsIgnoreCase(actionCode) && "s2350".equalsIgnoreCase(subActionCode)) {
                int userObjId = AppUtil.parseInt(params.get("userObjectId"));
                String userObjType = params.get("userObjectType");
                String checkOrderSync = params.get("checkOrderSync");
                long businessDate = AppUtil.parseLong(params.get("businessDate"));
                long fromDate = AppUtil.parseLong(params.get("fromDate"));
                long toDate = AppUtil.parseLong(params.get("toDate"));
                boolean status = new RemoteOrderServiceExt(context).markDayClose(userObjId, userObjType, checkOrderSync, businessDate, fromDate, toDate);
                resp.setStatus(status ? "Y" : "N");
            } else if ("a1034".equalsIgnoreCase(actionCode) && "s6016".equalsIgnoreCase(subActionCode)) {
                // Force sync is true only for "Y" in any case; an absent parameter or any other
                // value gives false.
                boolean forceSync = "Y".equalsIgnoreCase(params.get("forceSync"));
                OrderListSyncResponse orderListSyncResponse = new CloudOrderSyncService(context).syncOrdersWithCloud(forceSync);
                // The sync result is serialized by Gson into a string inside the map values, so a
                // client must parse that value as JSON a second time.
                resp.addMapValues("orderListSyncResponse", new Gson().toJson(orderListSyncResponse));
                resp.setStatus("Y");
            } else if ("a1040".equalsIgnoreCase(actionCode) && "s6023".equalsIgnoreCase(subActionCode)) {
                String code = params.get("code");
                int waiterId = AppUtil.parseInt(params.get("waiterId"));
                String[] pairDetails = new UserMediator(context).pairCustomerFacing(waiterId, code);
                // The pairing result array is read by position: index 0 becomes the status, 1 the
                // parent object id and 2 the parent object type.
                resp.addMapValues("parentObjId", AppUtil.getValAtIndex(pairDetails, 1));
                resp.addMapValues("parentObjType", AppUtil.getValAtIndex(pairDetails, 2));
                resp.setStatus(AppUtil.getValAtIndex(pairDetails, 0));
            } else if ("a1040".equalsIgnoreCase(actionCode) && "s1003".equalsIgnoreCase(subActionCode)) {
                int usrObjId = AppUtil.parseInt(params.get("usrObjId"));
                String usrObjType = params.get("usrObjType");
                new UserMediator(context).logoutUser(usrObjId, usrObjType);
                resp.setStatus("Y");
            } else if ("a1034".equalsIgnoreCase(actionCode) && "s6035".equalsIgnoreCase(subActionCode)) {
                String macAddr = params.get("macAddress");
                String ordUid = params.get("ordUID");
                // Status is "Y" only when the lock call returns true for this printer MAC address,
                // source device and order.
                boolean status = PrinterLockUtil.getInstance().getPrinter4Lock(macAddr, srcDeviceId, ordUid);
                resp.setStatus(status ? "Y" : "N");
            } else if ("a1034".equalsIgnoreCase(actionCode) && "s6036".equalsIgnoreCase(subActionCode)) {
                String macAddr = params.get("macAddress");
                String ordUid = params.get("ordUID");
                PrinterLockUtil.getInstance().releasePrinterLock(macAddr, srcDeviceId, ordUid);
                resp.setStatus("Y");
            }

        } catch (Throwable e) {
            resp.setError(e.getMessage());
            Timber.e(e);
        }

        return resp;
    }

    /**
     * Throws when no configuration is given. A JSONException is only logged, and the object is
     * returned with whichever keys were already put.
     */
    protected JSONObject createJsonRequestObject(AppConfigData technicalProperties) throws ApplicationException {
        if (technicalProperties == null) {
            throw new ApplicationException("Can not have null technical properties");
        }
        JSONObject requestObject = new JSONObject();
        try {
            // Ids are stored as strings via String.valueOf, so a numeric id of 12 is sent as "12".
            requestObject.put("organizationId", String.valueOf(technicalProperties.getOrganizationId()));
            requestObject.put("facilityId", String.valueOf(technicalProperties.getFacilityId()));
            requestObject.put("restaurantId", String.valueOf(technicalProperties.getRestaurantId()));
        } catch (JSONException e) {
            AppLoggingUtility.logError(context, " createJsonRequestObject: " + e.getMessage());
        }
        return requestObject;
    }

}
