package com.elvania.imenu4u.pos.commonapp.common.vo;

import java.util.ArrayList;

/**
 * The rows of a cloud reply, in reply order.
 */
public class TableVO extends ArrayList<RowVO> {

    public RowVO getRow(int index) {
        return get(index);
    }
}
