/*
 * Base for the sync-server mediators: holds the Context that subclasses pass to remote services,
 * and builds the common JSON request header naming the organization, facility and restaurant from
 * an AppConfigData.
 */
package com.elvania.syncserver.common.mediators;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.util.AndroidAppConstants;
import com.elvania.imenu4u.pos.commonapp.syncclient.util.SyncConstants;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonMediator implements SyncConstants, AndroidAppConstants{
	
	Context context;

	public CommonMediator(Context context) {
		this.context = context;
	}
	
	/**
	 * A null config throws ApplicationException, while a JSONException is only logged, so the
	 * returned object may hold fewer than three keys. Each id is stored as a string, so an
	 * organization id of 12 becomes "12".
	 */
	protected JSONObject createJsonRequestObject(AppConfigData appConfig) throws ApplicationException {
		if(appConfig == null) {
			throw new ApplicationException("Can not have null technical properties");
		}
		
		JSONObject reqObj = new JSONObject();
		try {
			reqObj.put("organizationId", String.valueOf(appConfig.getOrganizationId()));
			reqObj.put("facilityId", String.valueOf(appConfig.getFacilityId()));
			reqObj.put("restaurantId", String.valueOf(appConfig.getRestaurantId()));
		} catch (JSONException je) {
			AppLoggingUtility.logError(context, " createJsonRequestObject: "+je.getMessage());
		} 
		
		return reqObj;
	}
	
	
}
