/*
 * Adapts the Deluge live-data external interface to the service desk. It converts date and
 * timestamp values between a date format and time zones, and it sends script mail through the
 * service desk's NotificationFactory. The mail server address and port are returned as null,
 * because executeMailTask hands delivery to the notification factory instead.
 */
package com.calvodex.deluge.onpremise.execute;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.livedata.ExternalInterfaceImpl;
import com.zoho.deluge.livedata.MailClient;
import com.zoho.deluge.livedata.SystemProperties;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class OnPremiseExternalInterface extends ExternalInterfaceImpl {

	public OnPremiseExternalInterface(SystemProperties sysProps) {
		super(sysProps);
	}

	@Override
	public String getSendMailServerAddr() {
		return null;
	}

	@Override
	public String getSendMailPort() {
		return null;
	}

	@Override
	public Object convertDateTimeValue(String dateFormat,String timeZone,Object value) {
		if(value instanceof java.sql.Date) //convert to java.sql.Date for full date format like "2018/4/3 16:18:25"
		{
			java.util.Date dateVal=(Date)value;
			try {
				// Appends the current local hours, minutes and seconds to the date so the parser
				// gets a full date-time. For example, 2018-04-03 becomes "2018-04-03 16:18:25".
				String time=" "+new java.sql.Timestamp(System.currentTimeMillis()).getHours()+":"+new java.sql.Timestamp(System.currentTimeMillis()).getMinutes()+":"+new java.sql.Timestamp(System.currentTimeMillis()).getSeconds();
				// Parses the string with the caller's format and zone against this interface's own
				// time zone. The cast expects convertStringToDate to return a Timestamp here.
				dateVal = (Timestamp) DataTypes.convertStringToDate(dateVal.toString()+time, dateFormat, timeZone, getTimeZone());
				// Rebuilds a java.sql.Date from year, month and day, so the appended time is
				// dropped again and only the zone-shifted date is returned.
				dateVal=new Date(dateVal.getYear(),dateVal.getMonth(),dateVal.getDate());
				return dateVal;
			}
			catch (ParseException e) {
				// A parse failure returns the original date unchanged.
				return (Date)value;
			}
		}
		else if(value instanceof java.sql.Timestamp)
		{
			// Timestamp.toString includes the time, so a time pattern is added to the date pattern
			// before parsing.
			dateFormat=dateFormat+ " HH:mm:ss";
			java.sql.Timestamp dateVal=(Timestamp) value;
			try {
				dateVal = (Timestamp) DataTypes.convertStringToDate(dateVal.toString(), dateFormat, timeZone, getTimeZone());
				return dateVal;
			}
			catch (ParseException e) {
				return (Timestamp)value;
			}
		}
		// Values that are neither java.sql.Date nor Timestamp get here. Their string form is
		// parsed with the format, in the given zone when one is supplied, and returned as a
		// java.sql.Date. With no format, or when parsing fails, the value comes back unchanged.
		if (dateFormat != null) {
			DateFormat df = new SimpleDateFormat(dateFormat);
			try {
				if (timeZone != null) {
					df.setTimeZone(TimeZone.getTimeZone(timeZone));
				}
				java.util.Date theDate = df.parse(value.toString());
				if (value instanceof java.sql.Timestamp) {
					return new Timestamp(theDate.getTime());
				}
				else
				{
					Calendar cd = Calendar.getInstance();
					cd.setTime(theDate);
					return new Date(cd.getTimeInMillis());
				}
			} catch (ParseException e) {
				return value;
			}
		}
		return value;
	}

	@Override
	public void executeMailTask(MailClient mailClient) throws Exception {
		// The To and CC arrays are joined into comma-separated strings, so {"a","b"} gives "a,b".
		// A null array leaves an empty string.
		String[] toAddress = mailClient.getToAddr();
		String[] getCCAddr = mailClient.getCCAddr();
		String message = mailClient.getMessage();
		String subject = mailClient.getSubject();
		String toStr = "";
		String ccStr = "";
		if(toAddress != null){
			for (String to : toAddress){
				if("".equals(toStr)){
					toStr = to;
				}
				else{
					toStr = toStr +","+to;
				}
			}
		}
		if(getCCAddr != null){
			for (String cc : getCCAddr){
				if("".equals(ccStr)){
					ccStr = cc;
				}
				else{
					ccStr = ccStr +","+cc;
				}
			}
		}
		// The service desk's HTML notification setting chooses between sending with a text/html
		// content type and using the default send overload.
		Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
		if(isHTML) {
			NotificationFactory.getInstance().sendMailNotification(toStr,subject,message,ccStr,"text/html");
		}
		else{
			NotificationFactory.getInstance().sendMailNotification(toStr,subject,message,ccStr);
		}
	}

}
