/*
 * Fetches table reservations from the server incrementally. The request carries the last saved
 * marker and today's start time. A successful reply supplies both the reservation list and the
 * next marker, which is stored through LocalAppService for the following call.
 */
package com.elvania.syncserver.cloudsync.remoteservice;

import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteTableReservationService;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.ReservationTableData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteTableReservationServiceExt extends RemoteTableReservationService {

    public RemoteTableReservationServiceExt(Context ctx) {
        super(ctx);
    }

    public ArrayList<ReservationTableData> getTableReservationListFromServer() throws ApplicationException, JSONException {
        Map<String, String> map = createRequestObject(RestoAppCache.getAppConfig(context));
        long lastServerTime = new LocalAppService(context).getLastReservationTime();
        map.put("lastOrderTimeFromUI",String.valueOf(lastServerTime));
        map.put("fromDate",String.valueOf(DateUtil.getTodaysStartTime(context)));
        // The request is sent synchronously with the identifiers a1111 and s2600; a null response
        // leaves jsonRootObject null.
        ResponseVO responseVO = processServerRequestInSyncMode_Json(map, "a1111", "s2600");
        JSONObject jsonRootObject = null;
        if(responseVO != null){
            jsonRootObject = responseVO.getJsonResponse();
        }

        // The list stays null unless the reply's status is Y in either letter case, so callers
        // must check for null as well as for an empty list.
        ArrayList<ReservationTableData> reservationList = null;
        if(jsonRootObject != null && "Y".equalsIgnoreCase(jsonRootObject.optString("status"))){
            long newServerTime = AppUtil.parseLong(jsonRootObject.optString("lastOrderTimeFromUI"));
            // A marker of zero or below is stored as 0; for example, a reply carrying -5 resets
            // the marker to 0.
            if(newServerTime <= 0){
                newServerTime = 0;
            }
            // The marker is saved only after dataMap and its list were read, so a missing or
            // unreadable list leaves it where it was.
            JSONObject dataObject = jsonRootObject.getJSONObject("dataMap");
            Gson gson = new Gson();
            // The list arrives as a JSON string inside dataMap, and Gson parses it into
            // ReservationTableData objects.
            reservationList = gson.fromJson(dataObject.optString("listReservationData"),new TypeToken<ArrayList<ReservationTableData>>() {}.getType());
            new LocalAppService(context).setLastReservationTime(newServerTime);
        }
        return reservationList;
    }
}
