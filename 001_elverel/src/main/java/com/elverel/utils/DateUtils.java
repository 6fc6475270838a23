package com.elverel.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Parses the whole value with the pattern (English month names and AM/PM); null when it does
     * not parse.
     */
    public static Date stringToDate(String pattern, String value) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            String text = value.trim();
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date == null || position.getIndex() != text.length()) {
                throw new ParseException(text, position.getIndex());
            }
            return date;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The date moved by the given number of days (back when negative).
     */
    public static Date getNDaysFrom(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
