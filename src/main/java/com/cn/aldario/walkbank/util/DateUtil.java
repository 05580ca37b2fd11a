/*
 * Date helpers working in the default time zone: current date strings, weekday numbers, and minute
 * counts shown as clock text.
 */
package com.cn.aldario.walkbank.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static String getCurrentDate() {
        return Tools.defaultDateFormat(new Date());
    }

    public static String getCurrentDateymdhms() {
        return Tools.defaultLongDateFormat(new Date());
    }

    /**
     * 日期 yyyy-MM-dd 是星期几: 星期一为 1, 星期日为 7
     */
    public static int getWeek(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        } catch (ParseException e) {
            // An unparseable date becomes an unchecked IllegalArgumentException with the input as
            // its message.
            throw new IllegalArgumentException(date, e);
        }
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; subtracting one makes Monday 1, and
        // Sunday's 0 becomes 7.
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return week == 0 ? 7 : week;
    }

    /**
     * 分钟数转 HH:mm
     */
    public static String getTime(int minutes) {
        // 125 gives "02:05"; hours are not wrapped, so 1500 gives "25:00".
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }
}
