package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.syncserver.localsync.mediators.OrderMediator;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells the order managers (a1034/s2588, as for a POS's request) when a future carry-out order
 * is due for preparation: once, when its pickup time is less than PREP_LEAD_MS away.
 */
public class OrderPrepTimeInstructionService extends CommonLocalService {

    private static final long PREP_LEAD_MS = 30 * 60 * 1000L;
    private static final String KEY_INSTRUCTED = "prepInstructedOrdUIDs";

    public OrderPrepTimeInstructionService(Context context) {
        super(context);
    }

    public void executeOrderPrepTimeInstructions_sync() {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences("iMenu4u", Context.MODE_PRIVATE);
        Set<String> instructed = prefs.getStringSet(KEY_INSTRUCTED, new HashSet<>());
        // Only orders still due are remembered, so the set stays small.
        Set<String> due = new HashSet<>();
        OrderMediator orderMediator = new OrderMediator(context);
        for (OrderData order : DatabaseManager.getInstance(context).getOrderDBHandler().getFutureOrders4Pickup(now, now + PREP_LEAD_MS)) {
            if (!instructed.contains(order.getOrdUID()))
                orderMediator.syncGenericInstructions4FutureCarryoutOrer(order.getOrdUID());
            due.add(order.getOrdUID());
        }
        prefs.edit().putStringSet(KEY_INSTRUCTED, due).commit();
    }
}
