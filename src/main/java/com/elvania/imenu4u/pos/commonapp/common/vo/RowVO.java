package com.elvania.imenu4u.pos.commonapp.common.vo;

import java.util.HashMap;

/**
 * One row of a cloud reply: column name -> value.
 */
public class RowVO extends HashMap<String, String> {
}
