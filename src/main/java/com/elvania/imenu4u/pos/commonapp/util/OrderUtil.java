package com.elvania.imenu4u.pos.commonapp.util;

import com.elvania.imenu4u.pos.commonapp.vo.OrderData;

public class OrderUtil {

	/**
	 * Order fingerprint compared between devices (a1034/s4042): the order's amounts plus its line and
	 * option counts. Equal orders give equal keys; compare with AndroidAppUtil.compareFloatNearBy.
	 */
	public static float generateHashkey(OrderData order, int itemCount, int optionCount) {
		return order.getTotalAmount() + order.getTaxAmount() + order.getTipAmount() + order.getDiscountAmt()
				+ order.getAdhocDiscount() + order.getAmountPaid() + itemCount * 1000 + optionCount * 10;
	}
}
