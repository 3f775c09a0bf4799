/*
 * Connects the remote reservation service with local storage and device sync.
 * getTableReservationListFromServer only delegates, so each call also advances the stored
 * reservation marker. The two sync methods serialize each ReservationTableData with Gson under the
 * key tableReservationData. One sends it to every device, the other to a single device.
 */
package com.elvania.syncserver.localsync.mediators;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalTableReservationService;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.ReservationTableData;
import com.elvania.syncserver.cloudsync.remoteservice.RemoteTableReservationServiceExt;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TableReservationMediator extends CommonMediator {

    public TableReservationMediator(Context ctx) {
        super(ctx);
    }

    public ArrayList<ReservationTableData> getTableReservationListFromServer() throws ApplicationException, JSONException{
        return new RemoteTableReservationServiceExt(context).getTableReservationListFromServer();
    }

    /**
     * The broadcast uses a bare JSON object with subaction s1310; a JSONException from put reaches
     * the caller.
     */
    public void syncTableReservationDataToAllDevices(ReservationTableData reservationData) throws JSONException {
        JSONObject actionObj = new JSONObject();
        Gson gson = new Gson();
        actionObj.put("tableReservationData", gson.toJson(reservationData, ReservationTableData.class));
        SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(actionObj, "a1111", "s1310");
    }

    public void sendReservationsToDevice_Async(String uniqueId) {
        try{
            ArrayList<ReservationTableData> reservationList = getTableReservationListFromServer();
            // When the list is null or empty, nothing is stored or sent.
            if(reservationList != null && reservationList.size() > 0){
                for (ReservationTableData reservationData : reservationList){
                    new LocalTableReservationService(context).createTableReservationData(reservationData);
                    // Unlike the broadcast, the payload here starts from createJsonRequestObject
                    // with the app config and is rebuilt for each reservation. It is sent with
                    // s1311 only to the device named by uniqueId.
                    JSONObject actionObj = createJsonRequestObject(RestoAppCache.getAppConfig(context));
                    Gson gson = new Gson();
                    actionObj.put("tableReservationData", gson.toJson(reservationData, ReservationTableData.class));
                    SyncServerMessageProcessor.getInstance(context).syncMessageToDevice(actionObj, "a1111", "s1311", uniqueId);
                }
            }
        } catch (Exception e){
            // Any failure stops the loop and is only logged; reservations stored earlier are kept.
            Timber.e(e);
        }

    }
}
