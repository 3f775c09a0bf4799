package com.elvania.imenu4u.pos.commonapp.syncclient.util;

/** Marker of the sync protocol classes; the protocol codes are literals at the call sites. */
public interface SyncConstants {
}
