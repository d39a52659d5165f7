package com.gallazo.band.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * The same time of day one calendar day earlier, in the default time zone.
     */
    public static Date getPreDay(Date date) {
        return addDays(date, -1);
    }

    public static Date getNextDay(Date date) {
        return addDays(date, 1);
    }

    private static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
