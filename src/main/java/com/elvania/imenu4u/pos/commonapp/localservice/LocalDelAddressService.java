package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.vo.DelAddressData;

/** Delivery addresses stored on this server (DEL_ADDRESS_ID = server id, 0 until created in the cloud). */
public class LocalDelAddressService extends CommonLocalService {

    public LocalDelAddressService(Context context) {
        super(context);
    }

    /** A blank address (server id 0) when none has this UID: the order push reads it unchecked and must still go out. */
    public DelAddressData getAddressDataByDelAddrUID(String delAddrUID) {
        DelAddressData address = DatabaseManager.getInstance(context).getDeliveryAddressDBHandler().getAddressByUID(delAddrUID);
        return address != null ? address : new DelAddressData();
    }

    /** Null when no address has this server id. */
    public DelAddressData getAddressDataByServerId(int serverId) {
        return DatabaseManager.getInstance(context).getDeliveryAddressDBHandler().getAddressByServerId(serverId);
    }

    /** Stores the server id of an address just created in the cloud, in the row and in the object. */
    public void updateDelAddressAfterSync(DelAddressData data, String daUID, int serverDelAddressId) {
        ContentValues values = new ContentValues();
        values.put("DEL_ADDRESS_ID", serverDelAddressId);
        DatabaseManager.getInstance(context).getDeliveryAddressDBHandler().updateAddress(daUID, values);
        data.setDelAddressId(serverDelAddressId);
    }
}
