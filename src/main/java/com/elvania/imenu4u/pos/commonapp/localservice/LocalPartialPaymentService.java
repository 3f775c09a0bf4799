package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.PartialPaymentDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.PartialPaymentData;
import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

/**
 * Partial payments stored on this server, each the flat JSON object the POS apps and the cloud
 * exchange. The post-to-cloud lists return {payload, pptUIDs}: a JSON array of the payments (with
 * the server order id as orderId) and the comma list of their pptUIDs; "" and "" when none.
 */
public class LocalPartialPaymentService extends CommonLocalService {

    private final Gson gson = new Gson();

    public LocalPartialPaymentService(Context context) {
        super(context);
    }

    private PartialPaymentDBHandler payments() {
        return DatabaseManager.getInstance(context).getPartialPaymentDBHandler();
    }

    /** Payments a POS sent for the order (Gson JSON array), each marked for the cloud. */
    public void savePartialPayments(String ordUID, String listPmtJson) {
        ArrayList<PartialPaymentData> list = gson.fromJson(listPmtJson, new TypeToken<ArrayList<PartialPaymentData>>() {}.getType());
        for (PartialPaymentData payment : list) {
            payment.put("ordUID", new JsonPrimitive(ordUID));
            payments().savePartialPayment(payment.getPptUID(), ordUID, gson.toJson(payment), true);
        }
    }

    /** Never null. */
    public ArrayList<PartialPaymentData> getAllPartialPaymentList4Order(String ordUID) {
        return toList(payments().getPaymentDataList(ordUID, false));
    }

    /** Never null; the flag does not narrow the list. */
    public ArrayList<PartialPaymentData> getPartialPaymentListByOdUID(String ordUID, boolean flag) {
        return getAllPartialPaymentList4Order(ordUID);
    }

    /** At close (forTip false) all the order's payments settle it; a tip after close sends only the unsynced ones. */
    public String[] getAllPartialPmtList4Order2PostCloud(String ordUID, int orderId, boolean forTip) {
        ArrayList<PartialPaymentData> list = toList(payments().getPaymentDataList(ordUID, forTip));
        if (orderId > 0)
            for (PartialPaymentData payment : list)
                payment.put("orderId", new JsonPrimitive(orderId));
        return toPost(list);
    }

    /**
     * Every unsynced payment, with its order's server id. Unless forced, payments of orders the
     * cloud does not know yet (no server id) wait for the order push.
     */
    public String[] getAllNotSyncedPartialPmtList2PostCloud(boolean forceSync) {
        LocalOrderService orders = new LocalOrderService(context);
        ArrayList<PartialPaymentData> list = new ArrayList<>();
        for (PartialPaymentData payment : toList(payments().getPaymentDataList(null, true))) {
            int serverOrderId = orders.getServerOrderId(payment.getOrdUID());
            if (serverOrderId > 0)
                payment.put("orderId", new JsonPrimitive(serverOrderId));
            else if (!forceSync)
                continue;
            list.add(payment);
        }
        return toPost(list);
    }

    public File exportPartialPaymentDataToCSVFile() {
        return payments().exportToCSVFile(context.getCacheDir());
    }

    private ArrayList<PartialPaymentData> toList(ArrayList<String> jsonList) {
        ArrayList<PartialPaymentData> list = new ArrayList<>();
        for (String json : jsonList)
            list.add(gson.fromJson(json, PartialPaymentData.class));
        return list;
    }

    private String[] toPost(ArrayList<PartialPaymentData> list) {
        if (list.isEmpty())
            return new String[]{"", ""};
        StringBuilder pptUIDs = new StringBuilder();
        for (PartialPaymentData payment : list)
            pptUIDs.append(pptUIDs.length() > 0 ? "," : "").append(payment.getPptUID());
        return new String[]{gson.toJson(list), pptUIDs.toString()};
    }
}
