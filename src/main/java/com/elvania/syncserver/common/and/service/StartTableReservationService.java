/*
 * Android service that pulls new table reservations from the server and passes them on to other
 * devices. onStartCommand enters the foreground at once, quits if the device is not activated, and
 * otherwise launches GetTableReservationListTask. That task fetches the list in doInBackground. In
 * onPostExecute it stores each reservation locally and broadcasts it to all devices, then stops
 * the service.
 */
package com.elvania.syncserver.common.and.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.elvania.imenu4u.pos.commonapp.common.andbaseservice.AndroidCommonService;
import com.elvania.imenu4u.pos.commonapp.common.task.CommonAsynkTask;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalTableReservationService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.vo.ReservationTableData;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;
import com.elvania.syncserver.localsync.mediators.TableReservationMediator;

import java.util.ArrayList;

public class StartTableReservationService extends AndroidCommonService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Intent intentNotification = new Intent();
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intentNotification,  PendingIntent.FLAG_IMMUTABLE);
            Notification notification = POSAndroidAppUtil.getNotification(this, "Starting New Table Reservation", pendingIntent);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android Q and later the foreground type is declared as data sync; both
                // branches use notification id 1000014.
                startForeground(1000014, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }else{
                startForeground(1000014, notification);
            }

            // On a device that is not activated, the service stops without contacting the server.
            if(!AndroidAppUtil.isDeviceActivated(getApplicationContext())) {
                stopForeground(true);
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }

            GetTableReservationListTask getTableReservationListTask = new GetTableReservationListTask(getApplicationContext());
            // The task runs on its own; the service stays alive until the task stops it in
            // onPostExecute.
            getTableReservationListTask.executeParallelly();
        } catch (Throwable e) {
            stopForeground(true);
            stopSelf();
            AppLoggingUtility.logError(getApplicationContext(), "StartNewTableReservationService OnStartCommand: " + e.getMessage());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    class GetTableReservationListTask extends CommonAsynkTask{
        /**
         * The list is null until doInBackground succeeds; onPostExecute treats null the same as an
         * empty list.
         */
        ArrayList<ReservationTableData> reservationList = null;

        public GetTableReservationListTask(Context context) {
            super(context);
        }

        @Override
        protected Void doInBackground(Void... voidT) {
            try{
                reservationList = new TableReservationMediator(appContext).getTableReservationListFromServer();
            }catch (Exception e){
                AppLoggingUtility.logError(getApplicationContext(), "GetTableReservationListTask doInBackground: "+e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                if(reservationList != null && reservationList.size() > 0){
                    for (ReservationTableData reservationData : reservationList){
                        // Each reservation is saved locally before it is broadcast; an exception
                        // in either step skips the rest of the list and goes to the catch below.
                        new LocalTableReservationService(appContext).createTableReservationData(reservationData);
                        new TableReservationMediator(appContext).syncTableReservationDataToAllDevices(reservationData);
                    }
                }

                // The service stops after every reservation has been stored and broadcast, or
                // after a failure below.
                stopForeground(true);
                stopSelf();
            }catch (Exception e){
                AppLoggingUtility.logError(getApplicationContext(), "GetTableReservationListTask onPostExecute: "+e.getMessage());
                stopForeground(true);
                stopSelf();
            }

        }

    }
}
