/*
 * String and date-format helpers.
 */
package com.cn.aldario.walkbank.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {

    /**
     * A string of spaces is not empty.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * A new formatter is made per call, so no SimpleDateFormat, which is not thread-safe, is
     * shared between threads.
     */
    public static String defaultDateFormat(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String defaultLongDateFormat(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
