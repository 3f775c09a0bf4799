/*
 * Removes past table reservations. cleanUpOldTableReservations looks them up with
 * getOldTableReservations using today's start time. It deletes each one locally and then announces
 * the deletion to all devices through deleteOldReservationsFromAllDevices.
 */
package com.elvania.syncserver.localsync.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalTableReservationService;
import com.elvania.imenu4u.pos.commonapp.vo.ReservationTableData;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

import timber.log.Timber;

public class LocalTableReservationServiceExt extends LocalTableReservationService {

    public LocalTableReservationServiceExt(Context ctx) {
        super(ctx);
    }

    public void cleanUpOldTableReservations(){
        try{
            long startDate = DateUtil.getTodaysStartTime(context);
            ArrayList<ReservationTableData> oldReservations = getOldTableReservations(startDate);
            for (ReservationTableData reservationData : oldReservations){
                new LocalTableReservationService(context).deleteTableReservationData(reservationData);
                deleteOldReservationsFromAllDevices(reservationData);
            }
        } catch (Exception e){
            // Any failure ends the loop and is only logged; reservations already handled stay
            // deleted and announced.
            Timber.e(e);
        }
    }

    public void deleteOldReservationsFromAllDevices(ReservationTableData reservationData)throws Exception {
        JSONObject actionObj = new JSONObject();
        Gson gson = new Gson();
        // The reservation travels as a Gson JSON string under the key reservationData and is sent
        // with the identifiers a1111 and s1313.
        actionObj.put("reservationData", gson.toJson(reservationData, ReservationTableData.class));
        SyncServerMessageProcessor.getInstance(context).syncMessageToAllDevices(actionObj, "a1111", "s1313");
    }
}
