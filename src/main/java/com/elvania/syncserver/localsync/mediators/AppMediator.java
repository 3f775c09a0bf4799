/*
 * Applies app-level settings for the sync server. One method stores an app configuration through
 * the database manager and then reloads the cached copy. The other two pass the activation and
 * upgrade flags to a new LocalAppServiceExt built from the inherited context.
 */
package com.elvania.syncserver.localsync.mediators;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;
import com.elvania.syncserver.localsync.localservice.LocalAppServiceExt;

public class AppMediator extends CommonMediator{

	public AppMediator(Context context) {
		super(context);
	}
	
	public void activateSyncServer(AppConfigData appConfig){
		DatabaseManager dbManager = DatabaseManager.getInstance(context);
		dbManager.getAppConfigDBHandler().createAppConfig(appConfig);
		// The cache is reinitialized only after the configuration is written, so the reload runs
		// once the new record is in the database.
		RestoAppCache.reinitializeAppConfig(context);
	}
	
	public void updateOMActivationStatus(boolean activated) {
		LocalAppServiceExt localAppService = new LocalAppServiceExt(context);
		localAppService.updateOMActivationStatus(activated);
	}

	public void updateIsAppUpdateStatus(boolean isAppUpgrade) {
		LocalAppServiceExt localAppService = new LocalAppServiceExt(context);
		localAppService.updateIsAppUpdateStatus(isAppUpgrade);
	}
}
