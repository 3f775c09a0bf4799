package com.elvania.imenu4u.pos.commonapp.remoteservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;

/** Table reservations (a1111); the calls are in RemoteTableReservationServiceExt. */
public class RemoteTableReservationService extends ServerCommunicationService {

    public RemoteTableReservationService(Context context) {
        super(context);
    }
}
