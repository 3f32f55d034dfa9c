/*
 * Turns millisecond durations and timestamps into report text and dates. format renders a duration
 * as hours, minutes and seconds, with an optional leading day count, and picks the layout from a
 * report setting that it reads on every call. The Date-returning getters all go through
 * getYearMonthDayTime, which moves an instant into the current user's time zone. Each String
 * getter pairs with one of them: it returns the caller's placeholder for null or non-positive
 * input and otherwise formats the shifted date. getWeek separately finds the first day of a
 * timestamp's week, clamped to its month.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimeFormat 
{
    /**
     * Used only by format, to record a failed settings lookup.
     */
    private static Logger logger = Logger.getLogger(TimeFormat.class.getName());
    
    /**
     * Renders a duration in milliseconds; the configured format type picks one of three layouts,
     * and null input gives an all-zero string in that layout.
     */
    public static String format(Long l) {
    	
    	final Calendar cal 		= Calendar.getInstance();
        if (l != null) {
            // drop the milliseconds part
            cal.setTimeInMillis(l);
            // Clearing the millisecond field removes the sub-second part of the value before it is
            // split into units.
            cal.clear(Calendar.MILLISECOND);
            l = cal.getTimeInMillis();
        }
    	
        String formatType = "HH:MM:SS";
        try {
			// Read on every call; if the lookup throws, the default HH:MM:SS layout stays in
			// effect.
			formatType = ReportDataUtil.getInstance().getReportConfigParamValue("TimeSpent_Format", "Format_Type");
		} catch (Exception ex) {
			logger.log(Level.INFO,"Error in getting formattype : {0}", ex.getMessage());
			ex.printStackTrace();
		}
        
        // Any value other than HH:MM:SS, including null or HH:MM, counts as a layout with days;
        // HH:MM then overrides that below, so day counts appear only for the remaining types.
        boolean formatWithDays = !"HH:MM:SS".equals(formatType);
        boolean formatWithoutSec = "HH:MM".equals(formatType);
        
        // Null input: HH:MM gives 00:00, HH:MM:SS gives 00:00:00, and any other type gives
        // 00:00:00:00 with an extra zero day group.
        if (l == null) {
        	if("HH:MM".equals(formatType)) {
        		return "00:00";
        	}
            String emptyTime = "00:00:00";
            if(formatWithDays) {
            	emptyTime += ":00";
            }
            return emptyTime;
        }  
        long ms       = (long) l;
        long seconds  = ms / 1000;
        // Example: 90061000 ms is 90061 s, so hrs is 25, mins is (90061 % 3600) / 60 = 1, and
        // seconds later becomes 1.
        long mins     = seconds % 3600 / 60;
        long hrs      = seconds / 3600;
        
        String days = "";
        // Only the day layout folds hours into days: the example gives 01:01:01:01, while HH:MM:SS
        // gives 25:01:01 and HH:MM gives 25:01, leaving hours above 23.
        if(formatWithDays && !formatWithoutSec) {
	        long ds = hrs / 24;
			hrs = hrs % 24;
			days = (ds < 10 ? ("0" + ds): String.valueOf(ds)) + ":";
        }
        
        seconds = seconds % 60;
        // Each part is zero-padded to at least two digits; larger values keep all their digits, so
        // hours or days may run longer.
        String hours  = hrs < 10 ? ("0" + hrs) : String.valueOf(hrs);
        String minutes =  mins < 10 ? ("0" + mins) : String.valueOf(mins);
        String sec =  seconds < 10 ? ("0" +seconds) : String.valueOf(seconds);
        if(formatWithoutSec) {
        	return hours+":"+minutes;
        }
        return days + hours + ":" + minutes + ":" + sec;
    }
    
    public static Date getYear(Long longDate) {
    	return getYearMonthDayTime(longDate);
    }
    
    /**
     * Like the other String getters, null, zero or negative input returns replaceNullValueAs
     * unchanged; otherwise the user-zone date is formatted with the given pattern and US locale
     * names.
     */
    public static String getYear(Long longDate, String format,String replaceNullValueAs) {
    	String dateFormat = replaceNullValueAs;
    	if(longDate != null && longDate > 0) {
        	Date date = getYear(longDate);
        	dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
    	}
    	return dateFormat;
    }
    
    public static Date getMonth(Long longDate) {
    	return getYearMonthDayTime(longDate);
    }
    
    public static String getMonth(Long longDate, String format,String replaceNullValueAs) {
    	String dateFormat = replaceNullValueAs;
    	if(longDate != null && longDate > 0) {
        	Date date = getMonth(longDate);
        	dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
    	}
    	return dateFormat;
    }
    
    public static Date getYearMonth(Long longDate) {
    	return getYearMonthDayTime(longDate);
    }
    
    public static String getYearMonth(Long longDate, String format,String replaceNullValueAs) {
    	String dateFormat = replaceNullValueAs;
    	if(longDate != null && longDate > 0) {
        	Date date = getYearMonth(longDate);
        	dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
    	}
    	return dateFormat;
    }
    
    public static Date getYearMonthDay(Long longDate) {
    	return getYearMonthDayTime(longDate);
    }
    
    public static String getYearMonthDay(Long longDate, String format,String replaceNullValueAs) {
    	String dateFormat = replaceNullValueAs;
    	if(longDate != null && longDate > 0) {
        	Date date = getYearMonthDay(longDate);
        	dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
    	}
    	return dateFormat;
    }
    
    // Shifts the instant into the user's time zone and reads it back as a local date
    public static Date getYearMonthDayTime(Long longDate) {
    	// Unboxing here sits outside the try, so a null argument throws NullPointerException; this
    	// unshifted date is also the result whenever a later step throws.
    	Date date = new Date(longDate.longValue());
    	try	{
    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    		TimeZone tz = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
    		simpleDateFormat.setTimeZone(tz);    		
    		// The parsing formatter keeps the JVM default zone, so the returned Date reads, in
    		// that zone, the same wall-clock time that the user's zone shows for the instant.
    		date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(simpleDateFormat.format(new Date(longDate.longValue())));
    	} catch(Exception e)  	{
    		e.printStackTrace();
    	}
    	return date;
    }     
    
    public static String getYearMonthDayTime(Long longDate, String format,String replaceNullValueAs) {  	
    	String dateFormat = replaceNullValueAs;
    	if(longDate != null && longDate > 0) {
        	Date date = getYearMonthDayTime(longDate);
        	// Unlike the sibling getters, this formatter uses the default locale, so month and day
        	// names follow the JVM locale.
        	dateFormat = new SimpleDateFormat(format).format(date);         	        	
    	}
    	return dateFormat;
    }
    
    public static Date getDay(Long longDate) {
    	return getYearMonthDayTime(longDate);
    }
    
    public static String getDay(Long longDate, String format,String replaceNullValueAs)  {
    	String dateFormat = replaceNullValueAs;
    	if(longDate != null && longDate > 0) {
        	Date date = getDay(longDate);
        	dateFormat = new SimpleDateFormat(format, Locale.US).format(date);
    	}
    	return dateFormat;
    }
    
    public static Date getTime(Long longDate) {	  	   	
    	return getYearMonthDayTime(longDate);    	    	
    }
    
    public static String getTime(Long longDate, String format,String replaceNullValueAs) {  	

    	String dateFormat = replaceNullValueAs;
    	if(longDate != null && longDate > 0) {
        	Date date = getTime(longDate);
        	dateFormat = new SimpleDateFormat(format, Locale.US).format(date); 
    	}
    	return dateFormat;
    }        
    
    public static String getYearMonthDayTime( long longDate)
    {
    	String year = "NA";
    	if(longDate > 0)  {
    		// Formats in the JVM default zone without the user-zone shift; hh gives the 12-hour
    		// clock hour.
    		year  = new SimpleDateFormat("dd MMM yyyy hh:mm").format(new Date(longDate));    	
    	}
    	return year;
    }
    
    public static String getStandardDateFormat( long longDate, String format)
    {
    	// Zero or negative input returns NA; otherwise the pattern is applied in the JVM default
    	// zone and locale.
    	String year = "NA";
    	if(longDate > 0)  {
        	return new SimpleDateFormat(format).format(new Date(longDate));    	
    	}
    	return year;
    }
    
    /**
     * Returns midnight, in the default zone, of the Sunday that starts the timestamp's week, or
     * the 1st of the month when that Sunday falls in the previous month; a null argument throws
     * NullPointerException.
     */
    public static Date getWeek(Long longDate) {
    	
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(new Date(longDate));
    	int year = calendar.get(Calendar.YEAR);
    	int month = calendar.get(Calendar.MONTH);
    	int date = calendar.get(Calendar.DATE);
    	int week = calendar.get(Calendar.WEEK_OF_MONTH);
    	int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
    	
    	// Clearing resets the time-of-day fields, so the result lands at 00:00:00.000.
    	calendar.clear();
    	
    	calendar.set(Calendar.YEAR, year);
    	calendar.set(Calendar.MONTH, month);
    	calendar.set(Calendar.WEEK_OF_MONTH, week);
    	
    	// DAY_OF_WEEK runs from 1 for Sunday, so date - day_of_week + 1 is that week's Sunday:
    	// Wednesday the 15th (4) gives 12, while Friday the 2nd (6) has a date below day_of_week
    	// and is clamped to 1.
    	if (date < day_of_week) {
			calendar.set(Calendar.DATE, 1);
		} else {
			calendar.set(Calendar.DATE, (date - day_of_week) + 1);
		}
    	
    	return calendar.getTime();
    }
}
