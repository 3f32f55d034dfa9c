/*
 * Converts between epoch milliseconds and formatted date strings, and turns named reporting
 * periods into start and end instants. Each method that formats or parses builds its own
 * SimpleDateFormat per call, so no formatter is shared between calls or threads; all but the
 * format check pin Locale.US. The period resolver reads the week start day, the current user and
 * that user's zone through ServiceDeskUtil, ResourcesUtil and TimeZoneUtil. It computes bounds on
 * personalized Calendars and returns them in a table keyed date1 and date2, which getFromToTimes
 * unpacks into a two-element array. Parse failures are mostly absorbed here and turned into
 * fallback values such as 0, null, false or the current time.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Holds no state; getTimeOffset and getCurrentDate_TimeForMail are instance methods and need an
 * object, while every other method is static.
 */
public class DateTime {
    /**
     * Returns the current date.
     *
     * @return String
     */
    public static String dateString() {
        // Formatted in the JVM default time zone because longdateToString sets none; the current
        // time is positive, so its null branch is not reached here.
        long dtl = System.currentTimeMillis();
        String theDate = longdateToString(dtl, "yyyy-MM-dd");
        return theDate;
    }

    public static String dateString(long days) {
        long dtl = System.currentTimeMillis();
        // Shifts by whole 24-hour blocks, e.g. days = -2 subtracts 172800000 ms; because days is
        // long the product is computed in long arithmetic. A result at or before the epoch makes
        // longdateToString return null.
        dtl = days * (1000 * 60 * 60 * 24) + dtl;
        String theDate = longdateToString(dtl, "yyyy-MM-dd");
        return theDate;
    }

    /**
     * Returns the current long date.
     *
     * @return long
     */
    public static long dateInLong() {
        return System.currentTimeMillis();
    }

    /**
     * formatStr goes straight to SimpleDateFormat, so an invalid pattern is caught inside
     * longdateToString and yields null.
     */
    public static String dateString(String formatStr) {
        return longdateToString(System.currentTimeMillis(), formatStr);
    }

    /**
     * Returns the long date.
     *
     * @return long
     */
    public static long dateInLong(String value) {
        // Falls back to the current time, not 0, when value is null or not a base-10 long such as
        // "abc", so callers cannot tell the fallback from a real value.
        long dateInLong = 0;
        try {
        	dateInLong = new Long(value);
        }
        catch (Exception e) {
        	dateInLong = System.currentTimeMillis();
			e.printStackTrace();
		}
        return dateInLong;
    }

    /**
     * Returns the long date according to the format.
     *
     * @return long
     */
    public static long dateInLong(String st, String format) {
        // Delegates with no zone, so the text is read in the JVM default time zone.
        return dateInLong(st, format, null);
    }

    public static long dateInLong(String st, String format, TimeZone timeZone) {
        long dateInLong = 0;
        // format is trimmed outside the try, so it must be non-null; failures on st, including a
        // null st, are caught below and leave the result at 0.
        SimpleDateFormat formatter = new SimpleDateFormat(format.trim(), Locale.US);
        // Without an explicit zone the formatter keeps the JVM default, so the same text maps to
        // different instants on servers in different zones.
        if (timeZone != null) {
            formatter.setTimeZone(timeZone);
        }
        try {
            Date mailDate = formatter.parse(st.trim());
            dateInLong = mailDate.getTime();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dateInLong;
    }

    /**
    * Converts the long date
    * to a mail readable format.
    */
    public static String longdateToString(long ld) {
        long ldate = ld;
        String dateFormat = null;
        try {
            // Uses a fixed mail-style pattern with two spaces before the zone name, in the JVM
            // default zone; unlike the two-argument version it also formats zero and negative
            // values.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss  zzz", Locale.US);
            Date theCreatedDate = new Date(ldate);
            dateFormat = formatter.format(theCreatedDate);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dateFormat;
    }

    /**
    * Converts the long date
    * to a string in the format specified,
    */
    public static String longdateToString(long ld, String fmt) {
        String dateFormat = null;
        try {
            // Non-positive values are treated as absent and give null rather than a formatted
            // epoch date, so callers must handle null.
            if (ld > 0) {
                SimpleDateFormat formatter = new SimpleDateFormat(fmt, Locale.US);
                Date theCreatedDate = new Date(ld);
                dateFormat = formatter.format(theCreatedDate);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dateFormat;
    }

    /**
    * Method to get the current DateTime in the format given.
    *
    */

    public static String getCurrentDate_Time(String format, String timeZone) {
        // A null or empty argument falls back to a full timestamp pattern here and to GMT below.
        if (format == null || format.equals("")) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat f1 = new SimpleDateFormat(format, Locale.US);
        if (timeZone == null || timeZone.equals("")) {
            timeZone = "GMT";
        }
        // An unrecognised zone ID makes TimeZone.getTimeZone return GMT, so bad input formats
        // silently in GMT.
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        Calendar cal = Calendar.getInstance(tz, Locale.US);
        // Only the formatter's zone shapes the output; the Calendar just supplies the current
        // instant.
        f1.setTimeZone(tz);
        return f1.format(cal.getTime());
    }

    /**
    * Method to modify the Date Time Object by the number of days.
    *
    */

    public static String increment_Decrement_Dates(String dateString, long no_of_days) {
        // No zone is set, so parsing and reformatting both use the JVM default zone, and the input
        // must match yyyy-MM-dd HH:mm:ss or null is returned.
        SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date dte = null;
        try {
            dte = f1.parse(dateString);
        }
        catch (Exception e) {
            System.out.println("Error in Parsing...");
            e.printStackTrace();
            return null;
        }
        long timeInMills = dte.getTime();
        // Adds exact 24-hour blocks rather than calendar days, e.g. 3 days adds 259200000 ms;
        // across a daylight-saving change in the default zone the clock time of the result can
        // move by an hour.
        timeInMills = timeInMills + no_of_days * (1000l * 60l * 60l * 24l);
        Date dxt = new Date(timeInMills);
        return f1.format(dxt);
    }

    public static String increment_Decrement_Dates(String dateString, long no_of_days, String format) {
        // Same arithmetic as the fixed-pattern overload, but the caller's format is used for both
        // parsing and output, so a date-only pattern gives a date-only result.
        SimpleDateFormat f1 = new SimpleDateFormat(format, Locale.US);
        Date dte = null;
        try {
            dte = f1.parse(dateString);
        }
        catch (Exception e) {
            System.out.println("Error in Parsing...");
            e.printStackTrace();
            return null;
        }
        long timeInMills = dte.getTime();
        timeInMills = timeInMills + no_of_days * (1000l * 60l * 60l * 24l);
        Date dxt = new Date(timeInMills);
        return f1.format(dxt);
    }

    public static Long getMillisBeforeDays(int days) {
        // TimeUnit converts days to milliseconds in long arithmetic, e.g. days = 2 gives now minus
        // 172800000; negative days give a future instant.
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    public String getTimeOffset(String timeZone) {
        String timeStr = null;
        // Renders only the zone name for the given zone; a custom ID such as GMT+05:30 comes out
        // as GMT+05:30, while zones with a short name may contain no sign at all.
        String val = getCurrentDate_Time("z", timeZone);
        // The minus is searched first, so a string holding both signs is cut at the minus.
        int signIndex = val.indexOf("-");
        if (signIndex == -1) {
            signIndex = val.indexOf("+");
        }
        if (signIndex != -1) {
            // Keeps the text from the sign on and drops the first colon, e.g. GMT+05:30 becomes
            // +0530; with no sign the method returns null.
            timeStr = val.substring(signIndex);
            int colonIndex = timeStr.indexOf(":");
            if (colonIndex != -1) {
                timeStr = timeStr.substring(0, colonIndex) + timeStr.substring(colonIndex + 1);
            }
        }

        return timeStr;
    }

    public String getCurrentDate_TimeForMail(String format, String timeZone) {
        String date = getCurrentDate_Time(format, timeZone);
        String time = getTimeOffset(timeZone);
        // A numeric offset is appended after a space; otherwise the whole timestamp is formatted
        // again with the zone-name pattern appended.
        if (time != null) {
            date += " " + time;
        }
        else {
            date = getCurrentDate_Time(format + " zzz", timeZone);
        }
        return date;
    }

    /**
    * Based on the period value determine the from and to date
    * @return Hashtable
    */

    public static Hashtable determine_From_To_Times(String period) throws Exception {
        // Resolves the period for the current user, whose id is looked up inside the two-argument
        // version.
        return determine_From_To_Times(period, null);
    }

    public static Hashtable determine_From_To_Times(String period, Long userId) throws Exception {
        // Null gives null, while an unknown name still gives a table of zeros below.
        if (period == null) {
            return null;
        }
        String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
        // Adding 1 to the configured value maps it onto Calendar day-of-week constants, which
        // start at SUNDAY = 1, so a stored 0 means Sunday and 1 means Monday. A non-numeric value
        // throws out of this method.
        int weekStart = (new Integer(weekStartDay)).intValue();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Hashtable htab = new Hashtable();
        long date1_inLong = 0;
        long date2_inLong = 0;
        if (userId == null) {
            userId = ServiceDeskUtil.getInstance().getUserId();
        }
        String timezone = null;
        try {
           // A failure to read the user's zone is only logged; the bounds below come from
           // TimeZoneUtil calendars either way.
           timezone = ResourcesUtil.getInstance().getUserTimeZone(userId);
        }
        catch (Exception e1) {
           e1.printStackTrace();
        }
        if (timezone != null) {
            formatter.setTimeZone(TimeZone.getTimeZone(timezone));
            formatter1.setTimeZone(TimeZone.getTimeZone(timezone));
        }
        // Each branch sets both bounds; when no branch matches both stay 0.
        if (period.equals("ever_opened")) {
            date1_inLong = 0;
            date2_inLong = System.currentTimeMillis();
        }
        else if (period.equals("today")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            // Resetting the time fields on a second calendar gives today's start at 00:00:00.000
            // and its end at 23:59:59.999 in the user's zone.
            cal1.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 00, 00, 00);
            cal1.set(Calendar.MILLISECOND, 0000);
            date1_inLong = cal1.getTime().getTime();
            cal1.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 23, 59, 59);
            cal1.set(Calendar.MILLISECOND, 999);
            date2_inLong = cal1.getTime().getTime();
        }
        else if (period.equals("yesterday")) {
            Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            int month = cal1.get(Calendar.MONTH);
            int year = cal1.get(Calendar.YEAR);
            // On the first of a month this is 0; with a lenient calendar, set() resolves day 0 to
            // the last day of the previous month, e.g. day 0 of March becomes the last day of
            // February.
            int date = cal1.get(Calendar.DATE) - 1;
            Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            cal2.set(year, month, date, 00, 00, 00);
            cal2.set(Calendar.MILLISECOND, 0000);
            date1_inLong = cal2.getTime().getTime();
            // Reads back the normalised year, month and day so the end bound lands on the same day
            // as the start.
            cal2.set(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DATE), 23, 59, 59);
            cal2.set(Calendar.MILLISECOND, 999);
            date2_inLong = cal2.getTime().getTime();
        }
        else if (period.equals("last_24_hrs")) {
            date2_inLong = System.currentTimeMillis();
            // A rolling window of exactly 86400000 ms ending now, independent of the user's zone.
            date1_inLong = date2_inLong - (1000 * 60 * 60 * 24l);
        }
        else if (period.equals("this_week")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            // Setting the first day of week before DAY_OF_WEEK makes the calendar resolve to that
            // day within the current week, e.g. with Monday first, a Wednesday moves back two
            // days.
            cal.setFirstDayOfWeek(weekStart + 1);
            cal.set(Calendar.DAY_OF_WEEK, weekStart + 1);
            cal.set(cal.HOUR_OF_DAY, 0);
            cal.set(cal.MINUTE, 0);
            cal.set(cal.SECOND, 0);
            cal.set(cal.MILLISECOND, 0);
            date1_inLong = cal.getTimeInMillis();
            // Six more days reach the week's last day, and its time is then pushed to
            // 23:59:59.999.
            cal.add(Calendar.DAY_OF_WEEK, 6);
            cal.set(cal.HOUR_OF_DAY, 23);
            cal.set(cal.MINUTE, 59);
            cal.set(cal.SECOND, 59);
            cal.set(cal.MILLISECOND, 999);
            date2_inLong = cal.getTimeInMillis();
        }
        else if (period.equals("last_week")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            cal.setFirstDayOfWeek(weekStart + 1);
            cal.set(Calendar.DAY_OF_WEEK, weekStart + 1);
            cal.set(cal.HOUR_OF_DAY, 0);
            cal.set(cal.MINUTE, 0);
            cal.set(cal.SECOND, 0);
            cal.set(cal.MILLISECOND, 0);
            // Moving back one week after the start is fixed gives the previous week's first day;
            // the end is derived from it as in this_week.
            cal.add(Calendar.WEEK_OF_MONTH, -1);
            date1_inLong = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_WEEK, 6);
            cal.set(cal.HOUR_OF_DAY, 23);
            cal.set(cal.MINUTE, 59);
            cal.set(cal.SECOND, 59);
            cal.set(cal.MILLISECOND, 999);
            System.out.println("Cal Date is " + cal.getTime());
            date2_inLong = cal.getTimeInMillis();
        }
        else if (period.equals("next_week")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            cal.setFirstDayOfWeek(weekStart + 1);
            cal.set(Calendar.DAY_OF_WEEK, weekStart + 1);
            cal.set(cal.HOUR_OF_DAY, 0);
            cal.set(cal.MINUTE, 0);
            cal.set(cal.SECOND, 0);
            cal.set(cal.MILLISECOND, 0);
            // Moving forward one week gives the next week's first day, with the end derived the
            // same way.
            cal.add(Calendar.WEEK_OF_MONTH, 1);
            date1_inLong = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_WEEK, 6);
            cal.set(cal.HOUR_OF_DAY, 23);
            cal.set(cal.MINUTE, 59);
            cal.set(cal.SECOND, 59);
            cal.set(cal.MILLISECOND, 999);
            date2_inLong = cal.getTimeInMillis();
        }
        else if (period.equals("last_7_days")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            // Spans from 7 days ago at midnight to yesterday's last millisecond, so today is
            // excluded; adding to DAY_OF_WEEK acts like adding days.
            cal.add(Calendar.DAY_OF_WEEK, -7);
            setDayStartTime(cal);
            date1_inLong = cal.getTimeInMillis();
            cal1.add(Calendar.DAY_OF_WEEK, -1);
            setDayEndTime(cal1);
            date2_inLong = cal1.getTimeInMillis();
        }
        else if (period.equals("last_15_days")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            cal.add(Calendar.DAY_OF_WEEK, -15);
            setDayStartTime(cal);
            date1_inLong = cal.getTimeInMillis();
            cal1.add(Calendar.DAY_OF_WEEK, -1);
            setDayEndTime(cal1);
            date2_inLong = cal1.getTimeInMillis();
        }
        else if (period.equals("next_7_days")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            // Starts tomorrow at midnight and ends at the end of the seventh day ahead, so today
            // is excluded; the 15- and 30-day branches differ only in that count.
            cal.add(Calendar.DAY_OF_WEEK, 1);
            setDayStartTime(cal);
            date1_inLong = cal.getTimeInMillis();
            cal1.add(Calendar.DAY_OF_WEEK, 7);
            setDayEndTime(cal1);
            date2_inLong = cal1.getTimeInMillis();
        }
        else if (period.equals("next_15_days")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            cal.add(Calendar.DAY_OF_WEEK, 1);
            setDayStartTime(cal);
            date1_inLong = cal.getTimeInMillis();
            cal1.add(Calendar.DAY_OF_WEEK, 15);
            setDayEndTime(cal1);
            date2_inLong = cal1.getTimeInMillis();
        }
        else if (period.equals("next_30_days")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            cal.add(Calendar.DAY_OF_WEEK, 1);
            setDayStartTime(cal);
            date1_inLong = cal.getTimeInMillis();
            cal1.add(Calendar.DAY_OF_WEEK, 30);
            setDayEndTime(cal1);
            date2_inLong = cal1.getTimeInMillis();
        }
        else if (period.equals("this_month") || period.equals("current_month")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            int month = cal.get(Calendar.MONTH);
            System.out.println("month : " + month);
            int year = cal.get(Calendar.YEAR);
            System.out.println("year : " + year);
            Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            // Day 1 at midnight of the current month is the start; getActualMaximum then gives 28
            // to 31 as the end day.
            cal_firstDay.set(year, month, 1, 00, 00, 00);
            cal_firstDay.set(Calendar.MILLISECOND, 0000);
            System.out.println("1st day : " + cal_firstDay.getTime());
            date1_inLong = cal_firstDay.getTime().getTime();
            cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
            cal_firstDay.set(Calendar.MILLISECOND, 999);
            date2_inLong = cal_firstDay.getTime().getTime();
        }
        else if (period.equals("last_month")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            int month = cal.get(Calendar.MONTH);
            System.out.println("month : " + month);
            int year = cal.get(Calendar.YEAR);
            System.out.println("year : " + year);
            Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            // Day 1 is set before the month is shifted back, so starting from a 31st cannot spill
            // into the wrong month; the end uses the shifted month's length.
            cal_firstDay.set(year, month, 1, 00, 00, 00);
            cal_firstDay.set(Calendar.MILLISECOND, 0000);
            cal_firstDay.add(Calendar.MONTH, -1);
            System.out.println("1st day : " + cal_firstDay.getTime());
            date1_inLong = cal_firstDay.getTime().getTime();
            cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
            cal_firstDay.set(Calendar.MILLISECOND, 999);
            date2_inLong = cal_firstDay.getTime().getTime();
        }
        else if (period.equals("next_month")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            int month = cal.get(Calendar.MONTH);
            System.out.println("month : " + month);
            int year = cal.get(Calendar.YEAR);
            System.out.println("year : " + year);
            Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            cal_firstDay.set(year, month, 1, 00, 00, 00);
            cal_firstDay.set(Calendar.MILLISECOND, 0000);
            // Same as last_month but shifted forward one month.
            cal_firstDay.add(Calendar.MONTH, 1);
            System.out.println("1st day : " + cal_firstDay.getTime());
            date1_inLong = cal_firstDay.getTime().getTime();
            cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
            cal_firstDay.set(Calendar.MILLISECOND, 999);
            date2_inLong = cal_firstDay.getTime().getTime();
        }
        else if (period.equals("current_quater")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            int month = cal.get(Calendar.MONTH);
            System.out.println("month : " + month);
            int year = cal.get(Calendar.YEAR);
            System.out.println("year : " + year);
            // Months are 0-based, so month / 3 gives quarter 0 to 3, e.g. month 7 gives quarter 2
            // covering months 6 to 8.
            int quater = month / 3;
            int start_month = quater * 3;
            Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            cal_firstDay.set(year, start_month, 1, 00, 00, 00);
            cal_firstDay.set(Calendar.MILLISECOND, 0000);
            System.out.println("1st day : " + cal_firstDay.getTime());
            date1_inLong = cal_firstDay.getTime().getTime();

            // Day 1 of the quarter's last month is set first so getActualMaximum reports that
            // month's length before the end of day is applied.
            cal_firstDay.set(year, start_month + 2, 1, 00, 00, 00);
            cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
            cal_firstDay.set(Calendar.MILLISECOND, 999);
            date2_inLong = cal_firstDay.getTime().getTime();
        }
        else if (period.equals("last_quater")) {
            System.out.println(" last_quater ");
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            int month = cal.get(Calendar.MONTH);
            System.out.println("month : " + month);
            int year = cal.get(Calendar.YEAR);
            System.out.println("year : " + year);
            int quater = month / 3;
            // In the first quarter the previous quarter is the last of the prior year, starting at
            // month 9.
            if (quater == 0) {
                year = year - 1;
                quater = 3;
            }
            else {
                quater = quater - 1;
            }
            int start_month = quater * 3;
            Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            cal_firstDay.set(year, start_month, 1, 00, 00, 00);
            cal_firstDay.set(Calendar.MILLISECOND, 0000);
            System.out.println("1st day : " + cal_firstDay.getTime());
            date1_inLong = cal_firstDay.getTime().getTime();
            cal_firstDay.set(year, start_month + 2, 1, 00, 00, 00);
            cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
            cal_firstDay.set(Calendar.MILLISECOND, 999);
            date2_inLong = cal_firstDay.getTime().getTime();
        }
        else if (period.equals("last_30_days")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            // Thirty days back at midnight through yesterday's end, excluding today.
            cal.add(Calendar.DAY_OF_WEEK, -30);
            setDayStartTime(cal);
            date1_inLong = cal.getTimeInMillis();
            cal1.add(Calendar.DAY_OF_WEEK, -1);
            setDayEndTime(cal1);
            date2_inLong = cal1.getTimeInMillis();
        }
        else if (period.equals("this_year")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            // Runs from day 1 to the year's actual last day, 365 or 366, in the user's calendar.
            cal.set(Calendar.DAY_OF_YEAR, 1);
            setDayStartTime(cal);
            date1_inLong = cal.getTimeInMillis();

            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
            setDayEndTime(cal);
            date2_inLong = cal.getTimeInMillis();
        }
        else if (period.equals("last_year")) {
            Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
            // The day is set before the year so that getActualMaximum below measures last year,
            // e.g. 366 when that year was a leap year.
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.YEAR, (cal.get(Calendar.YEAR) - 1));
            setDayStartTime(cal);
            date1_inLong = cal.getTimeInMillis();

            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
            setDayEndTime(cal);
            date2_inLong = cal.getTimeInMillis();
        }

        // Bounds are boxed as Long under fixed keys, date1 for the start and date2 for the end.
        htab.put("date1", new Long(date1_inLong));
        htab.put("date2", new Long(date2_inLong));
        return htab;
    }

    public static Long[] getFromToTimes(String period) {
        Hashtable hash = null;
        try {
           // Any exception, such as a non-numeric week start, is swallowed and reported as null,
           // the same result as a null period.
           hash = determine_From_To_Times(period);
           if(hash == null){
               return null;
           }
           return new Long[] {(Long)hash.get("date1"),(Long)hash.get("date2")};
        }
        catch (Exception ex) {
           return null;
        }
    }

    /*
    * Method to set the Start Time of the Date(ie., 00:00:00 Hrs)
    */
    private static void setDayStartTime(Calendar cal) {
        // Keeps the calendar's date and zone and sets the time to the first millisecond of that
        // day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /*
    * Method to set the End Time of the Date(ie., 23:59:59 Hrs)
    */
    private static void setDayEndTime(Calendar cal) {
        // Moves to the last millisecond of the same day, so a range ending here covers the whole
        // day.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
    }

    public static boolean isValidDateFormat(String dateStr, String dateFormat) {
        if (dateStr != null && dateFormat != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat.trim());
                // Uses the default locale, unlike the other methods, so month and day names are
                // matched in the server's language; non-lenient parsing rejects out-of-range
                // fields such as month 13.
                sdf.setLenient(false);
                sdf.parse(dateStr.trim());
                return true;
            }
            catch (Exception e) {
               e.printStackTrace();
               return false;
            }
        }
        return false;
    }
}
