/*
 * Routes the launch: if the sync server is activated, it opens the dashboard, passes along the POS
 * deactivation flag from the intent, and finishes. Otherwise it shows the activation fragment.
 */
package com.elvania.syncserver.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;
import com.elvania.syncserver.ui.util.NavigationUtil;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean fromPos = getIntent().getBooleanExtra("isSyncServerDeactivateFromPos", false);

        // Called for its effect before the activation check; its return value is not used.
        RestoAppCache.getAppState(getApplicationContext());
        boolean isActivated = POSAndroidAppUtil.isSyncServerActivated(getApplicationContext());
         if(isActivated){
             NavigationUtil.navigate2DashboardActivity(this, fromPos);
             finish();
         }else{
            setContentView(R.layout.activity_splash);
            // R.id.fragmentContainer exists only after the setContentView call above, so the
            // layout must be set first.
            loadSyncServerActivationFragment();
         }
    }

    private void loadSyncServerActivationFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SyncServerActivationFragment fragment = SyncServerActivationFragment.getInstance();
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
}
