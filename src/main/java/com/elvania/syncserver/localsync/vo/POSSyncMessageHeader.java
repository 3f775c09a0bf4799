package com.elvania.syncserver.localsync.vo;

/** Header ("h") of a POSSyncMessage; nothing reads its fields yet. */
public class POSSyncMessageHeader {
}
