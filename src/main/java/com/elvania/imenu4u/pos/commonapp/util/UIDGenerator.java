package com.elvania.imenu4u.pos.commonapp.util;

import android.content.Context;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class UIDGenerator {
	private static final AtomicLong gmIdSeq = new AtomicLong();

	/**
	 * prefix_time_sequence: unique on this server, and readable in order.
	 */
	public static String generateGmId(String prefix) {
		return prefix + "_" + System.currentTimeMillis() + "_" + gmIdSeq.incrementAndGet();
	}

	/**
	 * UID for an order downloaded without one; random, so it cannot clash with UIDs made by devices.
	 */
	public static String generateUIDAfterDownload(Context context, String prefix) {
		return prefix + UUID.randomUUID().toString().replace("-", "");
	}
}
