/*
 * Stores order-tracking timestamps and order ids in one private preferences file named "iMenu4u",
 * and updates device activation and app-update flags in the app-state database. Each setter writes
 * one key and commits it synchronously. Each getter returns 0 when its key has never been written.
 * The two status updates write to the database first and then rebuild the cached app state, so
 * later cache reads see the new flag.
 */
package com.elvania.syncserver.localsync.localservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;

public class LocalAppServiceExt extends LocalAppService {
	
	
	public LocalAppServiceExt(Context ctx) {
		super(ctx);
	}

	/**
	 * @param lastOrderTimeUI the lastOrderTimeUI to set
	 */
	@Override
	public void setLastOrderTime(long lastOrderTimeUI) {
		SharedPreferences settings = context.getSharedPreferences("iMenu4u", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("lastOrderTimeUI", lastOrderTimeUI);
		// commit() writes synchronously, so a getter called right after this returns the new
		// value.
		editor.commit();	
	}

	/**
	 * @return the lastOrderTimeUI
	 */
	@Override
	public long getLastOrderTime() {
		SharedPreferences settings = context.getSharedPreferences("iMenu4u", Context.MODE_PRIVATE);
		// Returns 0 when "lastOrderTimeUI" has never been stored.
		return settings.getLong("lastOrderTimeUI", 0);
	}	
	
	/**
	 * Uses its own key, so external and regular order times are stored independently.
	 */
	public void setLastExternalOrderTime(long lastExtOrderTimeUI) {
		SharedPreferences settings = context.getSharedPreferences("iMenu4u", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("lastExtOrderTimeUI", lastExtOrderTimeUI);
		editor.commit();	
	}	

	public long getLastExternalOrderTime() {
		SharedPreferences settings = context.getSharedPreferences("iMenu4u", Context.MODE_PRIVATE);
		return settings.getLong("lastExtOrderTimeUI", 0);
	}	

	public void updateOMActivationStatus(boolean isDeviceActivated) {
		DatabaseManager.getInstance(context).getAppStateDBHandler().updateOMActivationStatus(isDeviceActivated);
		// Must follow the database write; reinitializing the cache first would reload the old
		// activation flag.
		RestoAppCache.reinitializeAppState(context);
	}
	
	public void updateIsAppUpdateStatus(boolean isAppUpdate) {
		DatabaseManager.getInstance(context).getAppStateDBHandler().updateIsAppUpdateStatus(isAppUpdate);
		// Same order as above: database write first, then cache rebuild.
		RestoAppCache.reinitializeAppState(context);
	}	
	
	
	public void setLastOrderIdFromApp(int lastOrderId) {
		SharedPreferences settings = context.getSharedPreferences("iMenu4u", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stored with putInt, so this key must be read with getInt; SharedPreferences throws
		// ClassCastException if it is read with getLong.
		editor.putInt("lastOrderIdFromApp", lastOrderId);
		editor.commit();	
	}	
	
	public int getLastOrderIdFromApp() {
		SharedPreferences settings = context.getSharedPreferences("iMenu4u", Context.MODE_PRIVATE);
		return settings.getInt("lastOrderIdFromApp", 0);
	}		
	
	public void setExtLastOrderIdFromApp(int lastOrderId) {
		SharedPreferences settings = context.getSharedPreferences("iMenu4u", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Kept under a separate key from lastOrderIdFromApp, so the two ids never overwrite each
		// other.
		editor.putInt("lastExtOrderIdFromApp", lastOrderId);
		editor.commit();	
	}	
	
	public int getExtLastOrderIdFromApp() {
		SharedPreferences settings = context.getSharedPreferences("iMenu4u", Context.MODE_PRIVATE);
		return settings.getInt("lastExtOrderIdFromApp", 0);
	}		
}
