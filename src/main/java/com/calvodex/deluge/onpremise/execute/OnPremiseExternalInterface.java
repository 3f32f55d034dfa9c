/*
 * Changes the timezone of date values and sends Deluge mail through the service desk notification
 * system. convertDateTimeValue handles three cases, tested in order. A java.sql.Date is given the
 * current clock time, converted between zones, then cut back to a date. A Timestamp is converted
 * between zones directly. Any other value is parsed when a source format is given. Parse failures
 * in each case return the input unchanged. executeMailTask joins the recipient lists into
 * comma-separated strings. It sends HTML only when the service desk setting for HTML notifications
 * is on.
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
import java.util.List;
import java.util.TimeZone;

public class OnPremiseExternalInterface extends ExternalInterfaceImpl {

    public OnPremiseExternalInterface(SystemProperties sysProps) {
        super(sysProps);
    }

    @Override
    public Object convertDateTimeValue(String sourceDateFormat, String sourceTimeZone, Object value) {
        // Timestamp extends java.util.Date, not java.sql.Date, so Timestamps skip this branch and
        // reach the next one.
        if(value instanceof java.sql.Date){
            java.util.Date dateVal = (Date) value;
            try {
                // Builds a time suffix from the current clock without zero padding, e.g. 14:05:09
                // becomes " 14:5:9". A date alone would carry no time that a zone shift could
                // move.
                String timeString = " " + new Timestamp(System.currentTimeMillis()).getHours() + ":" + new Timestamp(System.currentTimeMillis()).getMinutes() + ":" + new Timestamp(System.currentTimeMillis()).getSeconds();
                // The date's toString plus that suffix is parsed with sourceDateFormat in
                // sourceTimeZone and converted to the zone from getTimeZone. This assumes the
                // format matches both the date text and the appended time.
                dateVal = (Timestamp) DataTypes.convertStringToDate(dateVal.toString() + timeString, sourceDateFormat, sourceTimeZone, getTimeZone());
                // Removes the time again with the deprecated year/month/day getters, so only the
                // calendar date, possibly moved by the zone shift, remains.
                dateVal = new Date(dateVal.getYear(), dateVal.getMonth(), dateVal.getDate());
            }catch (ParseException e){
                dateVal = (java.sql.Date) value;
            }
            return dateVal;
        } else if (value instanceof Timestamp) {
            // Timestamp.toString includes a time part, so the pattern is extended to read it; the
            // change stays local to this call.
            sourceDateFormat = sourceDateFormat + " HH:mm:ss";
            Timestamp dateVal = (Timestamp) value;
            try {
                dateVal = (Timestamp) DataTypes.convertStringToDate(dateVal.toString(), sourceDateFormat, sourceTimeZone, getTimeZone());
            }catch (ParseException e){
                dateVal = (Timestamp) value;
            }
            return dateVal;
        } else if (sourceDateFormat != null) {
            DateFormat df = new SimpleDateFormat(sourceDateFormat);
            try 
            {
                if (sourceTimeZone != null) 
                {
                    // Without a source zone the formatter keeps the JVM default zone.
                    df.setTimeZone(TimeZone.getTimeZone(sourceTimeZone));
                }
                java.util.Date theDate = df.parse(value.toString());
                if (value instanceof Timestamp) {
                    return new Timestamp(theDate.getTime());
                } else {
                    Calendar cd = Calendar.getInstance();
                    cd.setTime(theDate);
                    // The result is a java.sql.Date at the exact parsed instant, time of day
                    // included, not truncated to midnight.
                    return new java.sql.Date(cd.getTimeInMillis());
                }
            } 
            catch (ParseException e) 
            {
                // unparseable input is returned unchanged
            }
            return value;
        } else {
            // Without a source format there is nothing to parse, so the value passes through
            // untouched.
            return value;
        }
    }

    @Override
    public void executeMailTask(MailClient mailData) throws Exception {
        List<String> toAddress = mailData.getToAddr();
        List<String> getCCAddr = mailData.getCCAddr();
        String message = mailData.getMessage();
        
        String subject = mailData.getSubject();
        // Both address strings start empty, so a null list sends an empty string rather than null.
        String toAddress_string = "";
        String CCAddress = "";
        if(toAddress != null){
            for(int i=0; i < toAddress.size(); i++){
                // The empty check decides whether a comma is needed, so ["a","b"] gives "a,b". An
                // empty first entry is overwritten, so ["","b"] gives "b".
                if("".equals(toAddress_string)){
                    toAddress_string = toAddress.get(i) ;
                }else{
                    toAddress_string = toAddress_string + "," + toAddress.get(i) ;
                }   
            }
        }
        if(getCCAddr != null){
            for(int i=0; i < getCCAddr.size(); i++){
                    if("".equals(CCAddress)){
                            CCAddress = getCCAddr.get(i) ;
                    }else{
                            CCAddress = CCAddress + "," + getCCAddr.get(i) ;
                    }   
            }
         }
         // The setting is read fresh for each mail, so a change takes effect on the next send.
         Boolean isHTML =  ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
         if (isHTML) {
             // Only the HTML path passes an explicit "text/html" content type; the other overload
             // leaves the type to the notification factory.
             NotificationFactory.getInstance().sendMailNotification(toAddress_string, subject, message, CCAddress, "text/html");
         }
         else {
             NotificationFactory.getInstance().sendMailNotification(toAddress_string, subject, message, CCAddress);
         }
    }

}
