/*
 * Works with calendar days in the local time zone through one shared year-month-day formatter.
 */
package com.cyderix.shou.common.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtils {

    private static final SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd");

    public static int isCurDayData(long speicalTimeMillos) {
        double betweenTime = 0;
        String startDate = dfs.format(new Date(speicalTimeMillos));
        String curDate = dfs.format(new Date());
        try {
            GregorianCalendar cal1 = new GregorianCalendar();
            GregorianCalendar cal2 = new GregorianCalendar();

            cal1.setTime(dfs.parse(curDate));
            cal2.setTime(dfs.parse(startDate));

            // The format-then-parse round trip cut both times to midnight, so dividing by the
            // milliseconds in a day counts whole calendar days. For example, 23:00 yesterday
            // against 01:00 today gives 1, and a parse failure leaves 0.
            betweenTime = (cal2.getTimeInMillis() - cal1.getTimeInMillis()) / (1000 * 3600 * 24);

            cal1.clear();
            cal2.clear();
        } catch (Exception ex) {

        }
        return (int) Math.abs(betweenTime);
    }

    public static String getCurDate(String unix) {
        // A null or empty input gives "". Anything else is read as epoch milliseconds, and a
        // non-numeric string throws NumberFormatException.
        if (TextUtils.isEmpty(unix))
            return "";
        else
            return dfs.format(new Date(Long.parseLong(unix)));
    }

}
