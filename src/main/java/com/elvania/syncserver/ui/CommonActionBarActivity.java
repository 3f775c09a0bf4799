/*
 * Base activity that gives screens a toolbar-backed action bar with a white custom title and keeps
 * the screen on while in the foreground. It also builds RestoDrawerItem objects and requests the
 * notification permission on Android 13 and later. Subclasses call setContentView first and then
 * setUpToolbar, because the toolbar is looked up in their layout and the title needs the action
 * bar that call creates.
 */
package com.elvania.syncserver.ui;

import android.Manifest;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.elvania.imenu4u.pos.commonapp.common.util.AndroidAppConstants;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.syncserver.localsync.vo.RestoDrawerItem;
import com.elvania.syncserver.localsync.vo.RestoFeature;
import com.stripe.stripeterminal.R;

public class CommonActionBarActivity extends AppCompatActivity implements AndroidAppConstants {

    Toolbar toolbar;
    /**
     * Set to the application context in onCreate; it is null before that.
     */
    Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        appContext = getApplicationContext();
    }

    /**
     * Resolves the actionBarSize theme attribute to pixels and returns -1 when it has no value.
     * The TypedArray is recycled afterwards, as the API requires.
     */
    protected int getActionBarSize() {
        TypedValue tv = new TypedValue();
        int[] attrs = {R.attr.actionBarSize};
        TypedArray typedArray = obtainStyledAttributes(tv.data, attrs);
        int actionBarHeight = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();
        return actionBarHeight;
    }

    protected Toolbar setUpToolbar(String title) {
        // The found toolbar is returned but not stored in the field. Subclasses that need the
        // field assign it themselves, as AppLogsActivity does.
        Toolbar toolbar = findViewById(com.elvania.imenu4u.iserve4u.R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must follow setSupportActionBar, because the title code reads getSupportActionBar.
        setToolbarTitleWithLogo(title);

        return toolbar;

    }

    public void setCustomToolbar(String title) {
        setSupportActionBar(findViewById(com.elvania.imenu4u.iserve4u.R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(title);
    }

    public void setToolbarTitleWithLogo(String title) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        // The built-in title is hidden and a TextView is shown as the custom view instead.
        actionBar.setDisplayShowTitleEnabled(false);

        TextView tv = new TextView(this);
        tv.setTextColor(Color.WHITE);
        tv.setText(title);
        int textSize = getResources().getDimensionPixelSize(com.elvania.imenu4u.iserve4u.R.dimen.actionBarCustomTextSize);
        // getDimensionPixelSize already returns pixels, so the size is passed in px units to avoid
        // scaling it twice.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setCompoundDrawablePadding(10);

        actionBar.setCustomView(tv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding the options menu on each resume makes onCreateOptionsMenu run again.
        supportInvalidateOptionsMenu();
        // Paired with the clear in onPause, so the screen stays on only while this activity is in
        // front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    protected RestoDrawerItem getDrawerItem(RestoFeature restoFeature, int imgId, String text) {
        RestoDrawerItem item = new RestoDrawerItem();
        item.setRestoFeature(restoFeature);
        item.setText(text);
        item.setImgResourceId(imgId);
        return item;
    }

    // Requests notification permission on API 33 or above when it is not granted yet
    protected boolean requestPermissionsForNotification() {
        // Returns true only when a request was actually sent, so callers know to wait for the
        // result under code 1041. It returns false below API 33 or when the permission is already
        // granted.
        boolean permissionRequested = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean isNotificationPermissionGranted = AndroidAppUtil.isPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS);
            if (!isNotificationPermissionGranted) {
                // notification permission is not granted
                permissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        1041);
            }
        }
        return permissionRequested;
    }
}
