package com.elvania.imenu4u.pos.commonapp.vo;

/** One partial payment of an order; the callers only pass it on (Gson list "listPmt"). */
public class PartialPaymentData {
}
