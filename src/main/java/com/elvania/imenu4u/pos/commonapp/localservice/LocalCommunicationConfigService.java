package com.elvania.imenu4u.pos.commonapp.localservice;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;

import java.util.LinkedHashSet;
import java.util.Set;

/** Communication settings of the downloaded POS config. */
public class LocalCommunicationConfigService extends CommonLocalService {

    /** Comma list of the addresses told about unsynced orders. */
    private static final String KEY_EMAILIDS_4_UNSYNC_ORD_NOTIF = "COMM_CONFIG_EMAILIDS_4_UNSYNC_ORD_NOTIF";

    public LocalCommunicationConfigService(Context context) {
        super(context);
    }

    /** Null when none are configured. */
    public Set<String> getEmailds4UnyncOrderNotif() {
        String value = DatabaseManager.getInstance(context).getPOSConfigMapDBHandler().getConfigValue(KEY_EMAILIDS_4_UNSYNC_ORD_NOTIF);
        Set<String> emails = new LinkedHashSet<>();
        if (value != null)
            for (String email : value.split(","))
                if (!email.trim().isEmpty())
                    emails.add(email.trim());
        return emails.isEmpty() ? null : emails;
    }
}
