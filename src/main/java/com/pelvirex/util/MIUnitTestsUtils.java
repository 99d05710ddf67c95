/*
 * Provides helpers for unit tests: building dates from variable parts, JUnit assertions that
 * compare result lists and query responses under loose rules, header-based checks for PNG and PDF
 * content, and dumping media bytes to a file. assertResponseEquals compares errors, then header
 * names and types, then hands the data rows to assertListEquals, which recurses into nested lists.
 * The static dateFormat is shared state used whenever a Date is compared against a String.
 */
package com.pelvirex.util;

import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.QueryResponse;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;

public class MIUnitTestsUtils {
    /**
     * Format a Date is rendered with when the other side of a comparison holds a String.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**=====EXAMPLES=====
     * MIUnitTestsUtils.getDate(2021);					Fri Jan 01 00:00:00 EET 2021
     * MIUnitTestsUtils.getDate(2021,2);				Mon Feb 01 00:00:00 EET 2021
     * MIUnitTestsUtils.getDate(2021,2,13);				Sat Feb 13 00:00:00 EET 2021
     * MIUnitTestsUtils.getDate(2021,2,13,14);			Sat Feb 13 14:00:00 EET 2021
     * MIUnitTestsUtils.getDate(2021,2,13,14,8);		Sat Feb 13 14:08:00 EET 2021
     * MIUnitTestsUtils.getDate(2021,2,13,14,8,23);		Sat Feb 13 14:08:23 EET 2021
     * MIUnitTestsUtils.getDate(2021,2,13,14,8,23,45);	Sat Feb 13 14:08:23 EET 2021*/
    @Deprecated
    public static Date getDate(int... values) {
        // Defaults apply to any part not given: month 1, day 1 and midnight; year stays 0 only
        // when no values are passed.
        int year = 0;
        int month = 1;
        int date = 1;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        // The cases fall through, so a length of n assigns the n-th value and every earlier one;
        // getDate(2021,2,13) sets date, month and year.
        switch (values.length) {
        case 6:
            seconds = values[5];
        case 5:
            minutes = values[4];
        case 4:
            hours = values[3];
        case 3:
            date = values[2];
        case 2:
            month = values[1];
        case 1:
            year = values[0];
            break;
        default:
            // More than six values are cut to six and re-dispatched, so a seventh value is
            // ignored; an empty call falls through here and keeps all defaults.
            if (values.length > 6)
                return getDate(Arrays.copyOf(values, 6));
        }
        
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance carries the current time's milliseconds, which the six-field set
        // below leaves untouched, so they are cleared first.
        calendar.set(Calendar.MILLISECOND, 0);
        // Calendar months are zero-based, hence month - 1; values out of range roll over under the
        // default lenient calendar.
        calendar.set(year, month - 1, date, hours, minutes, seconds);

        return calendar.getTime();
    }

    public static void assertListEquals(List<?> exp, List<?> res) {
        // Sizes are checked first so the index loop never reads past the end of res.
        Assert.assertEquals("Lists' lengths not match.", exp.size(), res.size());
        for (int i = 0; i < exp.size(); i++) {
            Object expObj = exp.get(i);
            Object resObj = res.get(i);

            // The XOR fails exactly when one side is null; both null counts as a match.
            if (expObj == null ^ resObj == null)
                Assert.fail(String.format("One of objects is null: %s - %s", expObj, resObj));
            if (expObj == null && resObj == null)
                continue;

            // Nested lists recurse, so rows of rows are compared element by element.
            if (expObj instanceof List) {
                if (!(resObj instanceof List))
                    Assert.fail(String.format("Objects have different types: %s - %s", expObj.getClass(), resObj.getClass()));
                assertListEquals((List<?>) expObj, (List<?>) resObj);
            } else if (expObj instanceof Date && resObj instanceof String ||
                    expObj instanceof String && resObj instanceof Date) {
                // The Date side is formatted and compared as text, e.g. a Date for 13 Feb 2021
                // 14:08:23 matches "2021-02-13 14:08:23".
                if (expObj instanceof String)
                    Assert.assertEquals(expObj, dateFormat.format((Date) resObj));
                else
                    Assert.assertEquals(resObj, dateFormat.format((Date) expObj));
            } else if (expObj instanceof Number) {
                if (!(resObj instanceof Number))
                    Assert.fail(String.format("Objects have different types: %s - %s", expObj.getClass(), resObj.getClass()));
                // Numbers of any type compare as doubles within 0.001, so Integer 5 matches Double
                // 5.0004 but not 5.002.
                Assert.assertTrue(Math.abs(((Number) expObj).doubleValue() - ((Number) resObj).doubleValue()) < 0.001);
            } else {
                Assert.assertEquals(expObj, resObj);
            }
        }
    }

    public static void assertResponseEquals(QueryResponse exp, QueryResponse res) {
        // When an error is expected, only error messages are compared and headers and data are
        // skipped.
        if (exp.getError() != null) {
            Assert.assertEquals("Should have same error messages", exp.getError(), res.getError());
            return;
        }

        Assert.assertEquals("Should have same # of columns", exp.getHeader().size(), res.getHeader().size());
        for(int i = 0; i < exp.getHeader().size(); ++i) {
            Assert.assertEquals(String.format("Header %d, Name should be equal", i),
                    exp.getHeader().get(i).getName(), res.getHeader().get(i).getName());
            Assert.assertEquals(String.format("Header %d, Type should be equal", i),
                    exp.getHeader().get(i).getType(), res.getHeader().get(i).getType());
        }
        MIUnitTestsUtils.assertListEquals(exp.getData(), res.getData());
    }

    public static boolean isPNG(InputStream data) throws IOException {
        byte[] buf = new byte[10];
        // One read of up to ten bytes; fewer may arrive, and unfilled slots of buf stay zero.
        data.read(buf);
        return isPNG(buf);
    }

    public static boolean isPNG(byte[] data) {
        // Only the first ten bytes are decoded, with the platform default charset.
        return isPNG(new String(data, 0, data.length > 10 ? 10 : data.length));
    }

    public static boolean isPNG(String data) {
        // A match is "PNG" anywhere in the first ten characters, case-insensitively, which the
        // standard PNG signature contains near its start.
        return data.substring(0, data.length() > 10 ? 10 : data.length()).toUpperCase().contains("PNG");
    }

    public static boolean isPDF(InputStream data) throws IOException {
        byte[] buf = new byte[10];
        data.read(buf);
        return isPDF(buf);
    }

    public static boolean isPDF(byte[] data) {
        return isPDF(new String(data, 0, data.length > 10 ? 10 : data.length));
    }

    public static boolean isPDF(String data) {
        // Same ten-character check for "PDF", which a PDF file's leading %PDF header contains.
        return data.substring(0, data.length() > 10 ? 10 : data.length()).toUpperCase().contains("PDF");
    }

    public static void writeMediaData(byte[] bytes, ContentType type) throws IOException {
        // Writes to test.<type> in the working directory, using the ContentType's string form, and
        // overwrites it on each call.
        try (FileOutputStream out = new FileOutputStream(String.format("test.%s", type))) {
            IOUtils.write(bytes, out);
        }
    }
}
