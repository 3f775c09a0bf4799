package com.elvania.imenu4u.pos.commonapp.util;

import android.content.Context;

import com.elvania.pml.appconfigmap.service.AppConfigMapConstants;

/** Order settings of the downloaded POS config. */
public class POSOrderConfigUtil {

	/** True when the configured comma list of delivery types contains this one; false when none is configured. */
	public static boolean isSendValidationMsg(Context ctx, String deliveryType) {
		String types = POSAppConfigsUtil.getConfigValue(ctx, AppConfigMapConstants.POS_ORD_CONFIG_SendValidationMsg);
		if (types == null || deliveryType == null)
			return false;
		for (String type : types.split(","))
			if (type.trim().equalsIgnoreCase(deliveryType))
				return true;
		return false;
	}
}
