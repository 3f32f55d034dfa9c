/*
 * Turns millisecond values into report text. format renders a duration as hours, minutes and
 * seconds, with a leading day count when a report config parameter asks for it. The other methods
 * come in pairs that cut a timestamp down to one calendar unit. Each Date method reads fields from
 * a Calendar, clears it and sets back only the kept fields, so smaller units fall to their
 * minimum. Each matching String method returns the caller's replacement text for null or
 * non-positive input, and otherwise formats that Date with the given pattern.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeFormat {

	private static Logger logger = Logger.getLogger(TimeFormat.class.getName());
	/**
	 * The value is treated as a length of time; even for null input the config is read, so the
	 * zero string has the chosen width.
	 */
	public static String format(Long timeMillis) {
		Calendar cal = Calendar.getInstance();
		if (timeMillis != null) {
			cal.setTimeInMillis(timeMillis);
			// Clearing the millisecond field drops the sub-second part before the arithmetic
			// below.
			cal.clear(Calendar.MILLISECOND);
			timeMillis = cal.getTimeInMillis();
		}

		String formatType = "HH:MM:SS";
		try {
			// If the lookup throws, the default "HH:MM:SS" stays; any other returned value,
			// including null, switches to the four-part form with days.
			formatType = ReportUtil.getInstance().getReportConfigParamValue("TimeSpent_Format", "Format_Type");
		} catch (Exception ex) {
			logger.log(Level.INFO, "Error in getting formattype" + ex.getMessage());
		}
		boolean formatWithDays = !("HH:MM:SS".equals(formatType));
		if(timeMillis == null) {
			// Null yields "00:00:00", or "00:00:00:00" when days are shown.
			String emptyTime="00:00:00";
			if(formatWithDays){
				emptyTime += ":00";
			}
			return emptyTime;
		}
		long ms = timeMillis.longValue();

		long seconds = ms/1000;

		long mins = (seconds % 3600)/60;

		// Hours are not capped here, so without days 90061000 ms gives 90061 s, that is 25 hours,
		// 1 minute and 1 second: "25:01:01".
		long hrs = seconds/3600;
		String days = "";
		// With days, the same 25 hours become 1 day and 25 % 24 = 1 hour, giving "01:01:01:01"; a
		// day count of 100 or more prints all its digits.
		if(formatWithDays) {
			long ds = hrs / 24;
			hrs = hrs % 24;
			days = ((ds < 10) ? "0" + ds : String.valueOf(ds)) + ":";
		}
		seconds = seconds % 60;

		// Each part is zero-padded to at least two digits.
		String hours = hrs >= 10 ? String.valueOf(hrs) : ("0"+hrs) ;
		String minutes = mins >= 10 ? String.valueOf(mins) : ("0"+mins) ;
		String sec = seconds >= 10 ? String.valueOf(seconds) : ("0"+seconds) ;
		String timeString = days+hours+":"+minutes+":"+sec;
		return timeString;
	}

	/**
	 * Get year in date object from long
	 * @param longDate
	 * @return
	 */
	public static Date getYear(Long longDate){
		// Keeps only the year, so the result is 1 January at midnight in the JVM default zone;
		// longDate is unboxed and must not be null.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(longDate));
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);

		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		return calendar.getTime();
	}

	public static String getYear(Long longDate, String format, final String replaceNullValueAs) {
		// Null, zero and negative inputs return replaceNullValueAs unchanged; the pattern is
		// applied with the US locale, so month and day names come out in English.
		String dateFormat = replaceNullValueAs;
		if (longDate != null && longDate > 0) {
			final Date date = getYear(longDate);
			dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
		}
		return dateFormat;
	}

	/**
	 * Get year and month in date object from long
	 * @param longDate
	 * @return
	 */
	public static Date getMonth(Long longDate){
		// The result is midnight on the first of longDate's month, in the JVM default zone.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(longDate));
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);

		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		return calendar.getTime();
	}

	public static String getMonth(Long longDate, String format, final String replaceNullValueAs) {
		String dateFormat = replaceNullValueAs;
		if (longDate != null && longDate > 0) {
			final Date date = getMonth(longDate);
			dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
		}
		return dateFormat;
	}

	/**
	 * Get year and month in date object from long
	 * @param longDate
	 * @return
	 */
	public static Date getYearMonth(Long longDate){
		// Same truncation as getMonth: midnight on the first of the month.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(longDate));
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);

		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		return calendar.getTime();
	}

	public static String getYearMonth(Long longDate, String format, final String replaceNullValueAs) {
		String dateFormat = replaceNullValueAs;
		if (longDate != null && longDate > 0) {
			final Date date = getYearMonth(longDate);
			dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
		}
		return dateFormat;
	}

	/**
	 * Get year, month and day in date object from long, in the user's time zone
	 * @param longDate
	 * @return
	 */
	public static Date getYearMonthDay(Long longDate){
		final Calendar calendar = Calendar.getInstance();

		// The user's zone is set before the fields are read, so year, month and day are the ones
		// that user sees; if the lookup throws, the trace is printed and the default zone stays.
		try {
			TimeZone tz = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
			calendar.setTimeZone(tz);
		} catch(Exception e) {
			e.printStackTrace();
		}

		calendar.setTime(new Date(longDate));
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		// The result is midnight of that day in the user's zone.
		return calendar.getTime();
	}

	public static String getYearMonthDay(Long longDate, String format, final String replaceNullValueAs) {
		String dateFormat = replaceNullValueAs;
		if (longDate != null && longDate > 0) {
			final Date date = getYearMonthDay(longDate);
			dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
		}
		return dateFormat;
	}

	/**
	 * Get year month day and time in date object from long
	 * @param longDate
	 * @return
	 */
	public static Date getYearMonthDayTime(Long longDate){
		// Fields are read in the JVM default zone; the user's zone is applied only after they are
		// set back, just before getTime resolves them.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(longDate));
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int hh = calendar.get(Calendar.HOUR_OF_DAY);
		final int mm = calendar.get(Calendar.MINUTE);

		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR, hh);
		try {
			TimeZone tz = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
			calendar.setTimeZone(tz);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return calendar.getTime();
	}

	public static String getYearMonthDayTime(Long longDate, String format, final String replaceNullValueAs) {
		String dateFormat = replaceNullValueAs;
		if (longDate != null && longDate > 0) {
			final Date date = getYearMonthDayTime(longDate);
			// Unlike the other wrappers, this one formats with the default locale rather than the
			// US locale.
			dateFormat = new SimpleDateFormat(format).format(date);
		}
		return dateFormat;
	}

	/**
	 * Get year month and day in date object from long
	 * @param longDate
	 * @return
	 */
	public static Date getDay(Long longDate){
		// Same truncation as getYearMonthDay, but in the JVM default zone rather than the user's.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(longDate));
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		return calendar.getTime();
	}

	public static String getDay(Long longDate, String format, final String replaceNullValueAs) {
		String dateFormat = replaceNullValueAs;
		if (longDate != null && longDate > 0) {
			final Date date = getDay(longDate);
			dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
		}
		return dateFormat;
	}

	/**
	 * Get year month day and time in date object from long
	 * @param longDate
	 * @return
	 */
	public static Date getTime(Long longDate){
		// Keeps the date, hour and minute, so seconds and milliseconds become zero.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(longDate));
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		final int hh = calendar.get(Calendar.HOUR_OF_DAY);
		final int mm = calendar.get(Calendar.MINUTE);

		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY, hh);
		calendar.set(Calendar.MINUTE, mm);
		return calendar.getTime();
	}

	public static String getTime(Long longDate, String format, final String replaceNullValueAs) {
		String dateFormat = replaceNullValueAs;
		if (longDate != null && longDate > 0) {
			final Date date = getTime(longDate);
			dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
		}
		return dateFormat;
	}

	public static String getYearMonthDayTime(long longDate) {
		// Formats the full timestamp in the default zone and locale with a 12-hour clock; zero or
		// negative input gives "NA".
		String result = "NA";
		if (longDate > 0) {
			return new SimpleDateFormat("dd MMM yyyy hh:mm").format(new Date(longDate));
		}
		return result;
	}

	public static String getStandardDateFormat(long longDate,String format) {
		// Formats the full timestamp with the caller's pattern; zero or negative input gives "NA".
		String result = "NA";
		if (longDate > 0) {
			return new SimpleDateFormat(format).format(new Date(longDate));
		}
		return result;
	}

	/**
	 * Get weekly date based on the week number
	 * @param longDate
	 * @return
	 */
	public static Date getWeek(Long longDate){
		// Moves the date back to the start of its week. DAY_OF_WEEK counts Sunday as 1, so the
		// 15th falling on a Wednesday (4) gives 15 - 4 + 1 = the 12th.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(longDate));
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int date = calendar.get(Calendar.DATE);
		final int week = calendar.get(Calendar.WEEK_OF_MONTH);
		final int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);

		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.WEEK_OF_MONTH, week);
		// When that start would fall before the 1st, as for the 2nd on a Thursday (5), the 1st of
		// the month is used, so the result never leaves the month.
		if(date < day_of_week){
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		else{
			calendar.set(Calendar.DAY_OF_MONTH, (date-day_of_week)+1);
		}
		return calendar.getTime();
	}


}
