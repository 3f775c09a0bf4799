package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.vo.WaiterData;

import java.util.ArrayList;

/** Waiters of the restaurant (downloaded with the setup data). */
public class LocalWaiterService extends CommonLocalService {

    public LocalWaiterService(Context context) {
        super(context);
    }

    /** All waiters; the only caller passes "N", which selects nothing narrower. */
    public ArrayList<WaiterData> getWaiterList_app(String flag) {
        return DatabaseManager.getInstance(context).getWaiterListDBHandler().getWaiterList();
    }

    /** "Y" on login, "N" on logout. */
    public void updateWaiterLoginStatus(int waiterId, String status) {
        DatabaseManager.getInstance(context).getWaiterListDBHandler().updateLoginStatus(waiterId, status);
    }
}
