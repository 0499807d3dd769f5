/*
 * Formats the current time or a given instant as date-time or time strings that follow the
 * device's date pattern and its 12- or 24-hour setting, and shifts the current time by the default
 * zone's offset. Every public method first calls setDateTimeFormat, which replaces the three
 * static formatters, so any time zone must be set afterwards on the new objects. Reading those
 * settings needs the application's global context.
 */
package de.dordatia.homecharger.utils;

import android.text.format.DateFormat;

import de.dordatia.homecharger.HomeChargerApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtil {
    private final static String TAG = DateTimeUtil.class.getSimpleName();

    private static SimpleDateFormat mStdDateTimeFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat mStdTimeSecondsFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat mStdTimeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private static String dateFormat = "dd.MM.yyyy";

    public static String getLocalDateTimeAsString() {
        setDateTimeFormat();

        Date date = new Date();

        return mStdDateTimeFormatter.format(date);
    }

    public static String getGmtDateTimeAsString() {
        setDateTimeFormat();

        Date date = new Date();

        // The rebuilt formatter carries the default zone, so this is that zone's offset in minutes
        // at this instant, for example 120 under UTC+2, giving h = 2.
        int offsetMins = mStdDateTimeFormatter.getTimeZone().getOffset(date.getTime()) / 60000;
        int h = offsetMins / 60;

        TimeZone tz = TimeZone.getTimeZone("GMT Time" + 
            (h >= 0 ? "+" : "") +
            h + ":" + offsetMins);

        mStdDateTimeFormatter.setTimeZone(tz);

        return mStdDateTimeFormatter.format(date);
    }

    public static long getGmtTimeAsLong() {
        setDateTimeFormat();

        Date date = new Date();
        long offset = mStdDateTimeFormatter.getTimeZone().getOffset(date.getTime());

        // Subtracts the default zone's offset at this instant from epoch milliseconds, 3,600,000
        // under UTC+1; getLocalTimeAsLong adds it instead.
        return date.getTime() - offset;
    }

    public static long getLocalTimeAsLong() {
        setDateTimeFormat();

        Date date = new Date();
        TimeZone timeZone = mStdDateTimeFormatter.getTimeZone();
        long offset = timeZone.getOffset(date.getTime());

        return date.getTime() + offset;
    }

    public static String getDateTimeString(long seconds) {
        setDateTimeFormat();
        mStdDateTimeFormatter.setTimeZone(TimeZone.getDefault());
        // new Date reads its argument as milliseconds since the epoch.
        return mStdDateTimeFormatter.format(new Date(seconds));
    }

    public static String getDateTimeString(Date date) {
        setDateTimeFormat();
        mStdDateTimeFormatter.setTimeZone(TimeZone.getDefault());
        return mStdDateTimeFormatter.format(date);
    }

    public static String getTimeWithSecondsString(long seconds) {
        setDateTimeFormat();
        mStdTimeSecondsFormatter.setTimeZone(TimeZone.getDefault());
        return mStdTimeSecondsFormatter.format(new Date(seconds));
    }

    public static String getTimeString(long seconds) {
        setDateTimeFormat();
        mStdTimeFormatter.setTimeZone(TimeZone.getDefault());
        return mStdTimeFormatter.format(new Date(seconds));
    }

    public static String getTimeString(Date date) {
        setDateTimeFormat();
        mStdTimeFormatter.setTimeZone(TimeZone.getDefault());
        return mStdTimeFormatter.format(date);
    }

    private static void setDateTimeFormat()
    {
        // Takes the localized pattern of the system's date format and appends a time part, so a
        // dd.MM.yyyy setting yields dd.MM.yyyy HH:mm:ss on a 24-hour clock.
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(HomeChargerApplication.getApplicationContextGlobal());
        String dateFormatPattern = simpleDateFormat.toLocalizedPattern();

        if (android.text.format.DateFormat.is24HourFormat(HomeChargerApplication.getApplicationContextGlobal())) {
            mStdDateTimeFormatter = new SimpleDateFormat(dateFormatPattern + " HH:mm:ss", Locale.getDefault());
            mStdTimeSecondsFormatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            mStdTimeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }
        else {
            // In 12-hour mode the hour uses hh followed by an a marker for AM or PM.
            mStdDateTimeFormatter = new SimpleDateFormat(dateFormatPattern + " hh:mm:ss a", Locale.getDefault());
            mStdTimeSecondsFormatter = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
            mStdTimeFormatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }
    }
}
