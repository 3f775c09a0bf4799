/*
 * Static helpers that start an activity from the given activity, one per screen. Only the
 * dashboard route sets CLEAR_TOP and passes the "isSyncServerDeactivateFromPos" extra, which the
 * activation fragment sets to false.
 */
package com.elvania.syncserver.ui.util;

import android.app.Activity;
import android.content.Intent;

import com.elvania.syncserver.ui.AppLogsActivity;
import com.elvania.syncserver.ui.DashboardActivity;
import com.elvania.syncserver.ui.DevicesListActivity;
import com.elvania.syncserver.ui.MessageListActivity;

public class NavigationUtil {

    public static void navigate2MessageListActivity(Activity currActivity){
        Intent intent = new Intent(currActivity, MessageListActivity.class);
        currActivity.startActivity(intent);
    }

    public static void navigate2AppLogsActivity(Activity currActivity) {
        Intent intent = new Intent(currActivity, AppLogsActivity.class);
        currActivity.startActivity(intent);
    }

    public static void navigate2DashboardActivity(Activity currActivity, boolean isSyncServerDeactivateFromPos) {
        Intent intent = new Intent(currActivity, DashboardActivity.class);
        // setFlags replaces any existing flags; with CLEAR_TOP, if a dashboard is already in the
        // task, the activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isSyncServerDeactivateFromPos", isSyncServerDeactivateFromPos);
        currActivity.startActivity(intent);
    }

    public static void navigate2DevicesListActivity(Activity currActivity){
        Intent intent = new Intent(currActivity, DevicesListActivity.class);
        currActivity.startActivity(intent);
    }
}
