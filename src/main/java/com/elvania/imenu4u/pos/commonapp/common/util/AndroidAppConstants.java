package com.elvania.imenu4u.pos.commonapp.common.util;

/** Marker of the app's Android-side classes; no constant of it is in use. */
public interface AndroidAppConstants {
}
