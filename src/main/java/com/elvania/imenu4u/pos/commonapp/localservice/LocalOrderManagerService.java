package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.vo.OrderManagerData;

import java.util.ArrayList;

/** Order managers of the activated restaurant (downloaded with the setup data). */
public class LocalOrderManagerService extends CommonLocalService {

    public LocalOrderManagerService(Context context) {
        super(context);
    }

    /** The server holds only its own restaurant's order managers, so all are returned. */
    public ArrayList<OrderManagerData> getOrderManagerList(int restaurantId) {
        return DatabaseManager.getInstance(context).getOrderManagerListDBHandler().getOrderManagerList();
    }
}
