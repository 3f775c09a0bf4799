/*
 * Keeps client socket connection records in the message-queue database and exposes them keyed or
 * filtered by device id. createOrUpdateClientSocketData tries an update first and inserts only
 * when no row matched. On an insert it writes the generated row id back onto the passed object,
 * and that id is what updateDisconnectTime expects later. The map and list readers wrap or filter
 * the stored rows for callers that track connected devices.
 */
package com.elvania.syncserver.localsync.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.MessageQueueDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.ClientSocketDBHandler;
import com.elvania.imenu4u.pos.commonapp.localservice.CommonLocalService;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.vo.ClientSocketData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderSyncDeviceData;
import com.elvania.syncserver.localsync.vo.ClientSocketDataExt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalClientSocketDataService extends CommonLocalService {

	public LocalClientSocketDataService(Context ctx) {
		super(ctx);
	}

	public void createOrUpdateClientSocketData(ClientSocketDataExt socketDeviceData) {
		ClientSocketDBHandler dbHandler =  MessageQueueDatabaseManager.getInstance(context).getClientSocketDBHandler();
		int updateCount = dbHandler.updateRecord(socketDeviceData);
		// An update count of 0 means no existing row matched, so this becomes an insert. The
		// creation time is set only here, which leaves an existing record's creation time
		// unchanged.
		if(updateCount<=0) {
			socketDeviceData.setCreatedTime(new Date().getTime());
			int newRecordId = dbHandler.createRecord(socketDeviceData);
			// The caller's object now carries the new database id, which is needed for later calls
			// such as updateDisconnectTime.
			socketDeviceData.setLocalDbId(newRecordId);
		}
	}

	public int  updateDisconnectTime(int localDbId, long disconnectTime) {
		ClientSocketDBHandler dbHandler =  MessageQueueDatabaseManager.getInstance(context).getClientSocketDBHandler();
		return dbHandler.updateDisconnectTime(localDbId, disconnectTime);
	}

	public Map<String,ClientSocketDataExt>   getClientSocketDataMap() {
		Map<String, ClientSocketDataExt> clientSocketDeviceMap = new HashMap<String, ClientSocketDataExt>();
		try {
			ClientSocketDBHandler dbHandler =  MessageQueueDatabaseManager.getInstance(context).getClientSocketDBHandler();
			List<ClientSocketData> dataList = dbHandler.getClientSocketList();
			ClientSocketDataExt clientSocketDataExt = null;
			for (ClientSocketData clientSocketData : dataList) {
				clientSocketDataExt = new ClientSocketDataExt(clientSocketData);
				// Keyed by device id; if two rows share a device id, the later row in the list
				// replaces the earlier one.
				clientSocketDeviceMap.put(clientSocketData.getDeviceId(), clientSocketDataExt);
			}

		} catch (Throwable e) {
			// Any failure is only logged. The map is returned with whatever entries were added
			// before the error, possibly none.
			AppLoggingUtility.logError(context, "getClientSocketDataMap: "+e.getMessage());
		}
		return clientSocketDeviceMap;
	}

	public void deleteRecordByDeviceId(String deviceId) {
		ClientSocketDBHandler dbHandler =  MessageQueueDatabaseManager.getInstance(context).getClientSocketDBHandler();
		dbHandler.deleteRecordByDeviceId(deviceId);
	}

	public ArrayList<OrderSyncDeviceData> getConnectedDeviceListExceptFromDeviceId(String deviceId) {
		ArrayList<OrderSyncDeviceData> deviceList = new ArrayList<OrderSyncDeviceData>();
		ClientSocketDBHandler dbHandler =  MessageQueueDatabaseManager.getInstance(context).getClientSocketDBHandler();

		List<OrderSyncDeviceData> tempList = dbHandler.getDeviceNodes();
		for (OrderSyncDeviceData deviceData : tempList) {
			// The comparison ignores case. For example, with nodes "A", "b" and "C" and deviceId
			// "B", the result is A and C.
			if(!deviceData.getDeviceId().equalsIgnoreCase(deviceId)) {
				deviceList.add(deviceData);

			}
		}

		return deviceList;	
	}

}
