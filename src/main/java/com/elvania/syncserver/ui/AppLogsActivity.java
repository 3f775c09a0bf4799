/*
 * Opens the app-logs screen. It inflates its layout, stores the toolbar in the inherited field and
 * sets the app-logs title through setUpToolbar.
 */
package com.elvania.syncserver.ui;

import android.os.Bundle;

import com.elvania.imenu4u.iserve4u.R;

public class AppLogsActivity extends CommonActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_logs);

        toolbar = findViewById(R.id.toolbar);
        setUpToolbar(getString(R.string.lblAppLogs));
    }
}
