package com.elvania.imenu4u.pos.commonapp.vo;

/** One table reservation; the callers pass it on (Gson). */
public class ReservationTableData {
    private int reservationId;
    private long reservationTime;

    public int getReservationId() { return reservationId; }
    public long getReservationTime() { return reservationTime; }
}
