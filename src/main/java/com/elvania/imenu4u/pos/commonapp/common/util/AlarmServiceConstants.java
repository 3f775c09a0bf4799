package com.elvania.imenu4u.pos.commonapp.common.util;

/**
 * Marker of the alarm schedulers (PosServiceManager). Their request codes and actions are literals
 * at the call sites, e.g. 1005 "iActDataSync", 10001 "iOrdSync", 1042 "eodJob".
 */
public interface AlarmServiceConstants {
}
