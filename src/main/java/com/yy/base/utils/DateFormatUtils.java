/*
 * Converts between Date and text with SimpleDateFormat in Locale.US, making a new formatter on
 * each call.
 */
package com.yy.base.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

    public static String dateToString(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A fresh formatter per call means threads never share one SimpleDateFormat, which is not
        // thread-safe; a null date already returned an empty string.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** The parsed date, or null when the text does not match the pattern. */
    public static Date stringtoDate(String text, String pattern) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
