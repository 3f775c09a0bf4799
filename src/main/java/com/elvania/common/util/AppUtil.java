package com.elvania.common.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Null-safe string and number helpers. Cloud rows come as "~"-separated values whose arrays can be
 * null or shorter than the index asked for: the *AtIndex helpers then give "" or 0.
 */
public class AppUtil {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Also blank: the literal "null" that rows and JSON carry for a missing value. */
    public static boolean isBlankCheckNullStr(String s) {
        return isBlank(s) || "null".equalsIgnoreCase(s.trim());
    }

    public static String getStringValue(String s) {
        return s == null ? "" : s;
    }

    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    public static int parseInt(String s) {
        if (isBlank(s))
            return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long parseLong(String s) {
        if (isBlank(s))
            return 0L;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static float parseFloat(String s) {
        if (isBlank(s))
            return 0f;
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public static String getValAtIndex(String[] arr, int idx) {
        return arr == null || idx < 0 || idx >= arr.length || arr[idx] == null ? "" : arr[idx];
    }

    public static int getIntValAtIndex(String[] arr, int idx) {
        return parseInt(getValAtIndex(arr, idx));
    }

    public static long getLongValAtIndex(String[] arr, int idx) {
        return parseLong(getValAtIndex(arr, idx));
    }

    public static float getFloatValAtIndex(String[] arr, int idx) {
        return parseFloat(getValAtIndex(arr, idx));
    }

    /** Up to two decimals, no trailing zeros: 10.0 -> "10", 12.5 -> "12.5". */
    public static String formatNumber(float value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /** Currency symbol followed by the amount with two decimals, e.g. "$12.50". */
    public static String formatWithCurrency(float amount, String currencyType) {
        return getStringValue(currencyType) + String.format(Locale.US, "%.2f", amount);
    }

    /** Name of the receipt PDF the cloud renders for an order. */
    public static String getInvoiceFileName(int facilityId, int orderId) {
        return "Invoice_" + facilityId + "_" + orderId + ".pdf";
    }

    /** Name of the kitchen receipt PDF the cloud renders for an order. */
    public static String getKitchenInvoiceFileName(int facilityId, int orderId) {
        return "KitchenInvoice_" + facilityId + "_" + orderId + ".pdf";
    }
}
