package com.elvania.imenu4u.pos.commonapp.remoteservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;

import java.util.HashMap;
import java.util.Map;

public class RemoteRestaurantService extends ServerCommunicationService {

    public RemoteRestaurantService(Context context) {
        super(context);
    }

    /** Asks the cloud (a1040/s2026) what changed since the last sync; the changes row, or null when none. */
    public RowVO updateLastestRestaurantChanges() throws ApplicationException {
        AppConfigData config = RestoAppCache.getAppConfig(context);
        Map<String, String> params = createRequestObject(config);
        params.put("lastModifiedTimeForTechProp", String.valueOf(RestoAppCache.getAppState(context).getLastSyncTime()));
        params.put("lastModifiedTimeForRestTable", String.valueOf(DatabaseManager.getInstance(context)
                .getRestaurantTableDBHandler().getLastModifiedTime(config.getRestaurantId())));
        ResponseVO responseVO = processServerRequestInSyncMode(params, "a1040", "s2026");
        RowVO row = responseVO.getTable().isEmpty() ? null : responseVO.getTable().getRow(0);
        return row != null && syncRestaurantLatestChanges(row) ? row : null;
    }

    /**
     * changes holds the flags hasChanges4POSConfig, hasChanges4Users and hasChanges4RestTable
     * ("Y"/"N"). Pulls the setup data and stores the flagged parts, which also moves the app
     * state's last sync time; false when nothing changed.
     */
    public boolean syncRestaurantLatestChanges(HashMap<String, String> changes) throws ApplicationException {
        boolean posConfig = "Y".equalsIgnoreCase(changes.get("hasChanges4POSConfig"));
        boolean users = "Y".equalsIgnoreCase(changes.get("hasChanges4Users"));
        boolean tables = "Y".equalsIgnoreCase(changes.get("hasChanges4RestTable"));
        if (!posConfig && !users && !tables) {
            return false;
        }
        new RemoteUserService(context).syncSetupData(posConfig, users, tables);
        return true;
    }
}
