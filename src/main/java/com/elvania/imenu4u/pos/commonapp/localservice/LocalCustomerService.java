package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;

/** Customer data stored on this server: the customers' delivery addresses. */
public class LocalCustomerService extends CommonLocalService {

    public LocalCustomerService(Context context) {
        super(context);
    }

    public void deleteCustDb() {
        DatabaseManager.getInstance(context).getDeliveryAddressDBHandler().deleteAllRecords();
    }
}
