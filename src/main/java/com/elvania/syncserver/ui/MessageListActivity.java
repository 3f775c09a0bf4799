/*
 * Screen that sets the message list layout and a toolbar titled with the messages label; it has no
 * other behaviour.
 */
package com.elvania.syncserver.ui;

import android.os.Bundle;

import com.elvania.imenu4u.iserve4u.R;

public class MessageListActivity extends CommonActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        this.toolbar = findViewById(R.id.toolbar);
        this.setUpToolbar(getString(R.string.lblMessages));
    }
}
