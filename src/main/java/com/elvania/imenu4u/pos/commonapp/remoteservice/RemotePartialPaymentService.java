/*
 * Downloads the partial payments of one order from the cloud (a1034/s2194) and saves each row
 * locally under the order's ordUID, keyed by its pptUID. Each row is serialized to JSON once. That
 * same JSON is stored and parsed back into the returned PartialPaymentData, so the list matches
 * what was saved.
 */
package com.elvania.imenu4u.pos.commonapp.remoteservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.db.PartialPaymentDBHandler;
import com.elvania.imenu4u.pos.commonapp.util.GsonUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.PartialPaymentData;

import java.util.ArrayList;
import java.util.Map;

public class RemotePartialPaymentService extends ServerCommunicationService {

    public RemotePartialPaymentService(Context context) {
        super(context);
    }

    /**
     * Downloads the order's payments and stores them as synced under ordUID. Null when the cloud
     * answers with an error.
     */
    public ArrayList<PartialPaymentData> syncPartialPaymentList4Order(int orderId, String ordUID, boolean isWebOrder) throws ApplicationException {
        Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
        request.put("orderId", String.valueOf(orderId));
        request.put("orderUID", ordUID);
        // The web-order flag is sent as "Y" or "N".
        request.put("isWebOrder", isWebOrder ? "Y" : "N");
        ResponseVO responseVO = processServerRequestInSyncMode(request, "a1034", "s2194");
        // Only an answer with errors gives null; a successful answer with no rows gives an empty
        // list, so callers must tell the two apart.
        if (responseVO.hasErrors()) {
            return null;
        }
        PartialPaymentDBHandler handler = DatabaseManager.getInstance(context).getPartialPaymentDBHandler();
        ArrayList<PartialPaymentData> list = new ArrayList<>();
        for (RowVO row : responseVO.getTable()) {
            String paymentJson = GsonUtil.getGson().toJson(row);
            // The row's own pptUID is the key, stored next to the order's ordUID and the full row
            // as JSON.
            handler.savePartialPayment(row.get("pptUID"), ordUID, paymentJson, false);
            // The payment is parsed from the stored JSON rather than mapped from the row, so field
            // names match exactly what was written.
            list.add(GsonUtil.getGson().fromJson(paymentJson, PartialPaymentData.class));
        }
        return list;
    }
}
