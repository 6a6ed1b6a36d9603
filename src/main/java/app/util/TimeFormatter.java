/*
 * Turns epoch-millisecond timestamps and durations into display strings: a relative day label, a
 * year-month-day date, and an h:mm:ss or m:ss duration. All methods are static and use the
 * device's default time zone.
 */
package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.lanlera.screenshot.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Formats dates and times for display
 */
public class TimeFormatter {

    static public String formatRelativeDate(Context ctx, long date) {
        Calendar current = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        String strDate;
        int yearCurrent = current.get(Calendar.YEAR);
        int yearDate = c.get(Calendar.YEAR);
        int dayCurrent = current.get(Calendar.DAY_OF_YEAR);
        int dayDate = c.get(Calendar.DAY_OF_YEAR);
        // An earlier year shows the full date with the year. Within a year, the day of year
        // decides between "today", "yesterday" and a month-day label. Because only day-of-year
        // numbers are compared, the last day of a year seen on the first day of the next falls
        // into this branch, not "yesterday".
        if (yearCurrent > yearDate) {
            DateFormat.getDateInstance();
            strDate = DateUtils.formatDateTime(ctx, date, DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        } else if (dayCurrent == dayDate) {
            //today
            strDate = ctx.getString(R.string.today);
        } else if (dayCurrent == dayDate + 1) {
            //yesterday
            strDate = ctx.getString(R.string.yesterday);
        } else {
            // Dates in the current year older than yesterday drop the year.
            strDate = DateUtils.formatDateTime(ctx, date, DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        }
        return strDate;
    }

    static public String formatDate(long date) {
        // Uses the default locale and time zone each time it is called.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(new Date(date));
    }

    /**
     * format the duration to human readable
     * @param duration the duration in ms
     * @return e.g. 1:10:03 or 10:03
     */
    public static String formatDuration(long duration) {
        // Works in whole seconds, dropping any milliseconds. For example, 3723500 ms becomes 3723
        // s, which is hour 1, minute 2 and second 3, giving "1:02:03". 603000 ms gives "10:03".
        duration /= 1000;
        int hour = (int) (duration / 3600);
        int min = (int) (duration % 3600) / 60;
        int second = (int) duration % 60;
        StringBuffer sb = new StringBuffer();
        if (hour > 0) {
            sb.append(hour);
            sb.append(":");
            if (min < 10) {
                sb.append("0" + min);
            } else {
                sb.append(min);
            }
            sb.append(":");
            if (second < 10) {
                sb.append("0" + second);
            } else {
                sb.append(second);
            }
        } else {
            // Minutes are not padded when there is no hour part, so 65000 ms gives "1:05".
            sb.append(min);
            sb.append(":");
            if (second < 10) {
                sb.append("0" + second);
            } else {
                sb.append(second);
            }
        }

        return sb.toString();
    }
}
