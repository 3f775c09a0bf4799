/*
 * Unit tests that pin how AppUtil reads "~"-separated rows and parses text. The index helpers and
 * parsers return "" or 0 instead of throwing on null, out-of-range, blank or non-numeric input.
 * The two blank checks differ only in whether the literal text null counts as blank.
 */
package com.elvania.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppUtilTest {

    @Test
    public void indexHelpersGiveEmptyOrZeroOutsideTheRow() {
        // Gives five cells: "7", "x", "2.5", "" and the literal text "null". The -1 limit keeps
        // empty cells, including trailing ones.
        String[] row = "7~x~2.5~~null".split("~", -1);
        assertEquals("x", AppUtil.getValAtIndex(row, 1));
        assertEquals("", AppUtil.getValAtIndex(null, 0));
        assertEquals("", AppUtil.getValAtIndex(row, 9));
        assertEquals("", AppUtil.getValAtIndex(row, -1));
        assertEquals(7, AppUtil.getIntValAtIndex(row, 0));
        assertEquals(0, AppUtil.getIntValAtIndex(row, 1));
        assertEquals(0, AppUtil.getIntValAtIndex(null, 3));
        assertEquals(0L, AppUtil.getLongValAtIndex(row, 3));
        assertEquals(2.5f, AppUtil.getFloatValAtIndex(row, 2), 0f);
        // The literal text null at index 4 parses to 0, just like index 5 on the next line, which
        // is one past the last cell.
        assertEquals(0f, AppUtil.getFloatValAtIndex(row, 4), 0f);
        assertEquals(0f, AppUtil.getFloatValAtIndex(row, 5), 0f);
    }

    @Test
    public void parseNeverThrows() {
        assertEquals(42, AppUtil.parseInt(" 42 "));
        assertEquals(0, AppUtil.parseInt(null));
        assertEquals(0, AppUtil.parseInt(""));
        assertEquals(0, AppUtil.parseInt("null"));
        // Text with a decimal point is not an int and yields 0, while the 42 above shows that
        // surrounding spaces are trimmed.
        assertEquals(0, AppUtil.parseInt("12.5"));
        assertEquals(1700000000000L, AppUtil.parseLong("1700000000000"));
        assertEquals(0L, AppUtil.parseLong("abc"));
        assertEquals(0L, AppUtil.parseLong(null));
    }

    @Test
    public void blankChecks() {
        assertTrue(AppUtil.isBlank(null));
        assertTrue(AppUtil.isBlank("  "));
        assertFalse(AppUtil.isBlank("null"));
        assertTrue(AppUtil.isBlankCheckNullStr("null"));
        assertTrue(AppUtil.isBlankCheckNullStr(" NULL "));
        assertTrue(AppUtil.isBlankCheckNullStr(null));
        assertFalse(AppUtil.isBlankCheckNullStr("key"));
        assertTrue(AppUtil.isNotBlank("a"));
        assertFalse(AppUtil.isNotBlank(" "));
        assertEquals("", AppUtil.getStringValue(null));
        assertEquals("", AppUtil.trim(null));
    }
}
