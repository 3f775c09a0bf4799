package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.DelAddressData;

import java.util.ArrayList;

/**
 * Delivery addresses, one column per DelAddressData field. DEL_ADDRESS_ID is the server id (0 until
 * the address is created in the cloud); SYNC_FLAG_DELETE_ADDRESS "Y" marks an address deleted on a POS.
 */
public class DeliveryAddressDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "DELIVERY_ADDRESS_MASTER";

	public DeliveryAddressDBHandler(Context context) {
		super(context, TABLE_NAME, DelAddressData.class, null, null);
	}

	public int createRecord(DelAddressData address) {
		return insert(toValues(address));
	}

	public void updateAddress(String daUID, ContentValues values) {
		update(values, "DA_UID = ?", daUID);
	}

	public DelAddressData getAddressByUID(String daUID) {
		return getFirst("DA_UID = ?", daUID);
	}

	public DelAddressData getAddressByServerId(int serverDelAddressId) {
		return getFirst("DEL_ADDRESS_ID = ?", String.valueOf(serverDelAddressId));
	}

	/**
	 * New addresses to create in the cloud, and deleted ones the cloud knows. An address deleted
	 * before it reached the cloud is left out (deleting server id 0 would hit every new address).
	 */
	public ArrayList<DelAddressData> getAddressList_SyncAndDeletedAddress2Cloud() {
		return getList("(DEL_ADDRESS_ID <= 0 AND SYNC_FLAG_DELETE_ADDRESS IS NOT 'Y') OR (DEL_ADDRESS_ID > 0 AND SYNC_FLAG_DELETE_ADDRESS = 'Y')", "_id");
	}

	public void deleteDeliveryAddressByServerId(int serverDelAddressId) {
		delete("DEL_ADDRESS_ID = ?", String.valueOf(serverDelAddressId));
	}

	public void deleteAllRecords() {
		delete(null);
	}
}
