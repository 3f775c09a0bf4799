/*
 * Lists the five features a RestoDrawerItem can refer to.
 */
package com.elvania.syncserver.localsync.vo;

public enum  RestoFeature {
    MESSAGE_LIST,
    AUDIT_LOGS,
    RESTART_SYNC_SERVER,
    DEACTIVATE_SYNC_SERVER,
    DEVICES
}
