package com.elvania.imenu4u.pos.commonapp.util;

import android.content.Context;

import com.elvania.pml.appconfigmap.service.AppConfigMapConstants;

/** Feature switches of the downloaded POS config ("Y" = on; off when not downloaded). */
public class FeatureUtil {

	public static boolean isCateringOrderFeatureEnabled(Context ctx) {
		return POSAppConfigsUtil.isEnabled(ctx, AppConfigMapConstants.POS_APP_CONFIG_CateringOrdFeature);
	}

	public static boolean isFeaturePOSWebFlowEnabled(Context ctx) {
		return POSAppConfigsUtil.isEnabled(ctx, "APP_CONFIG_POS_WEB_FLOW");
	}

	public static boolean isShowExternalOrder(Context ctx) {
		return POSAppConfigsUtil.isEnabled(ctx, "APP_CONFIG_SHOW_EXTERNAL_ORDER");
	}
}
