/*
 * Base class for mediators: it holds the Android context shared with subclasses and builds the
 * JSON request skeleton, which carries the organization, facility and restaurant ids taken from an
 * app configuration.
 */
package com.elvania.syncserver.localsync.mediators;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.util.AndroidAppConstants;
import com.elvania.imenu4u.pos.commonapp.syncclient.util.SyncConstants;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonMediator implements SyncConstants, AndroidAppConstants {
	Context context;
	
	public CommonMediator(Context context){
		this.context = context;
	}

	protected JSONObject createJsonRequestObject(AppConfigData technicalProp) throws ApplicationException{
		// A null configuration fails at once with ApplicationException rather than returning an
		// empty request.
		if(technicalProp == null){
			throw new ApplicationException("Can not have null technical properties");
		}
		JSONObject json = new JSONObject();
		try {
			// Each id is stored as a string through String.valueOf, so an organization id of 12
			// becomes "12".
			json.put("organizationId", String.valueOf(technicalProp.getOrganizationId()));
			json.put("facilityId", String.valueOf(technicalProp.getFacilityId()));
			json.put("restaurantId", String.valueOf(technicalProp.getRestaurantId()));

		} catch (JSONException e) {
			// A JSONException is only logged, and the caller gets whatever keys were put before
			// the failure.
			AppLoggingUtility.logError(context, " createJsonRequestObject: " + e.getMessage());
		}
		return json;
	}
	
}
