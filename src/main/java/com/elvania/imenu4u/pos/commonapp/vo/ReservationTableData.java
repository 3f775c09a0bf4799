package com.elvania.imenu4u.pos.commonapp.vo;

/** One table reservation; the callers only pass it on (Gson). */
public class ReservationTableData {
}
