/*
 * Fetches one delivery address from the cloud by its server id (a1008/s2042) and saves it in the
 * local delivery address table before returning it.
 */
package com.elvania.imenu4u.pos.commonapp.remoteservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.DelAddressData;

import java.util.Map;

public class RemoteDelAddressService extends ServerCommunicationService {

    public RemoteDelAddressService(Context context) {
        super(context);
    }

    /** Downloads the address and stores it locally; null when the cloud does not know it. */
    public DelAddressData getDelAddressData_Sync(int serverAddressId) throws ApplicationException {
        Map<String, String> request = createRequestObject(RestoAppCache.getAppConfig(context));
        request.put("deliveryAddressId", String.valueOf(serverAddressId));
        ResponseVO responseVO = processServerRequestInSyncMode(request, "a1008", "s2042");
        // Any unsuccessful answer gives null rather than throwing; exceptions from the request
        // itself are not caught here.
        if (!isSuccess(responseVO)) {
            return null;
        }
        // Only the first row is read, so a successful answer must carry at least one row.
        DelAddressData address = toBean(responseVO.getTable().getRow(0), DelAddressData.class);
        DatabaseManager.getInstance(context).getDeliveryAddressDBHandler().createRecord(address);
        return address;
    }
}
