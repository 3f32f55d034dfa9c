/*
 * Computes SLA times in working time for a site and keeps the escalation pipeline and escalation
 * settings in step. The two public findTime overloads use plain calendar arithmetic when all three
 * overrides are true. Otherwise they send the request to the private findTime, which walks working
 * days through WorkOrderTimerUtil. getTimeDuration measures working time between two instants
 * through the same helper. populateEscalations and clearEscalationsInPipeleine add and delete rows
 * in the pipeline table that SLAEscalationUtil.escPipelineTableNames names. The remaining methods
 * copy escalation fields between a JSON array of entries keyed by "position" and SLA_WOStates
 * rows.
 */
package com.calvodex.servicedesk.common.sla;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLAUtil
{
    /**
     * Set once in the constructor; populateEscalations uses it to build and add its DataObject.
     */
    protected ResourcesUtil rUtil = null;
    private static SLAUtil instance = null;
    private Logger logger = Logger.getLogger(SLAUtil.class.getName());
    /**
     * Method for constructing the class
     * @throws Exception 
     */
    private SLAUtil() throws Exception
    {
        rUtil=ResourcesUtil.getInstance();
    }
    
    /**
     * Synchronized, so threads that race on the first call get the same instance.
     */
    public static synchronized SLAUtil getInstance() throws Exception
    {
        if(instance == null)
        {
            instance = new SLAUtil();
        }
        return instance;
    }
    
    /**
     * To add time to a specific date
     * @param startTime - Unix time to start addition
     * @param daysToAdd
     * @param hoursToAdd
     * @param minutesToAdd
     * @param siteId
     * @param overrideOH
     * @param overrideHolidays
     * @param overrideWeekends
     * @return toBeTime - Unix time
     *
     */
    public Long findTime(final Long startTime, final Long daysToAdd, final Long hoursToAdd, final Long minutesToAdd, final Long siteId, final Boolean overrideOH, final Boolean overrideHolidays, final Boolean overrideWeekends) throws Exception {
        logger.log(Level.FINE, "SLAUtil.findTime() : startTime : "+startTime+", daysToAdd : "+daysToAdd+", hoursToAdd : "+hoursToAdd+", minutesToAdd : "+minutesToAdd+", siteId : "+siteId+", overrideOH : "+overrideOH+", overrideHolidays : "+overrideHolidays+", overrideWeekends : "+overrideWeekends);
        // The three Boolean overrides are unboxed here, so a null one throws NullPointerException;
        // when all are true, operational hours, weekends and holidays are ignored.
        if(overrideWeekends && overrideHolidays && overrideOH) {   // When operational hours, weekends and holidays are all overridden, plain calendar arithmetic is enough
            TimeZone timezone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
            logger.log(Level.FINE, "SLAUtil.findTime() : use calender since all overrides are true. time zone of this site : "+timezone);
            GregorianCalendar c = null;
            // With no site time zone, the calendar uses the server's default zone.
            if(timezone == null) {
                c = new GregorianCalendar(Locale.US);
            }
            else {
                c = new GregorianCalendar(timezone, Locale.US);
            }
            logger.log(Level.FINE, "SLAUtil.findTime() : time zone applied for calculation(could be either the site's time zone OR timezone of server) : "+c.getTimeZone());
            logger.log(Level.FINE, "SLAUtil.findTime() : startTime : "+new Date(startTime));
            c.setTimeInMillis(startTime);
            // Days are added on the calendar, so the clock time stays the same across a DST
            // change; for example, 1 day, 2 hours and 30 minutes from 10:00 gives 12:30 the next
            // day.
            c.add(Calendar.DAY_OF_MONTH, daysToAdd.intValue());
            c.add(Calendar.HOUR, hoursToAdd.intValue());
            c.add(Calendar.MINUTE, minutesToAdd.intValue());
            logger.log(Level.FINE, "SLAUtil.findTime() : calculated end time(return value) : "+new Date(c.getTimeInMillis()));
            return c.getTimeInMillis();
        }
        // Hours and minutes become one millisecond count, for example (2*60+30)*60*1000 =
        // 9,000,000 for 2 h 30 m; daysToAdd is passed through as whole working days.
        Long millisecondsToAdd = (hoursToAdd*60+minutesToAdd)*60*1000;
        return findTime(startTime, daysToAdd, millisecondsToAdd, siteId, overrideOH, overrideHolidays, overrideWeekends);
    }
    
    /**
     * @param startTime
     * @param millisecondsToAdd
     * @param siteId
     * @return
     * @throws Exception 
     */
    public Long findTime(final Long startTime, final Long millisecondsToAdd, final Long siteId, final Boolean overrideOH, final Boolean overrideHolidays, final Boolean overrideWeekends) throws Exception {
        // Everything is passed as milliseconds with zero days; the private method converts whole
        // operational days back into days.
        return findTime(startTime, 0l, millisecondsToAdd, siteId, overrideOH, overrideHolidays, overrideWeekends);
    }
    
    /**
     * To add time to a specific date
     * @param startTime - Unix time to start addition
     * @param daysToAdd
     * @param millisecondsToAdd
     * @param siteId
     * @return Unix time
     */
    private Long findTime(Long startTime, Long daysToAdd, Long millisecondsToAdd, final Long siteId, final Boolean overrideOH, final Boolean overrideHolidays, final Boolean overrideWeekends) throws Exception {
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "SLAUtil.findTime() : start : "+new Date(methodStartTime));
        logger.log(Level.INFO, "SLAUtil.findTime() : startTime : "+startTime+", millisecondsToAdd : "+millisecondsToAdd+", siteId : "+siteId+", overrideOH : "+overrideOH+", overrideHolidays : "+overrideHolidays+", overrideWeekends : "+overrideWeekends);
        GregorianCalendar cal = null;
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId); // null when no time zone applies to the site; the server's zone is used then
        logger.log(Level.FINE, "SLAUtil.findTime() : time zone for site : "+timeZone);
        if(timeZone!=null)
            cal = (GregorianCalendar)Calendar.getInstance(timeZone, Locale.US);
        else
            cal = (GregorianCalendar)Calendar.getInstance(Locale.US);
        logger.log(Level.FINE, "SLAUtil.findTime() : time zone applied for calculation(could be either the site's time zone OR timezone of server) : "+cal.getTimeZone());
        
        // The returned map gives the start instant's day its opening instant, closing instant,
        // 24x7 flag and length of operation, and the rest of the method reads them by key.
        HashMap operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone,startTime,overrideOH,siteId);
        
        Long dayStartTime = (Long)operationalDetails.get("dayStartTime");
        Long dayClosureTime = (Long)operationalDetails.get("dayClosureTime");
        Boolean is24X7 = (Boolean)operationalDetails.get("is24X7");
        // A 24x7 site counts a full 86,400,000 ms day, so days and remainders below are measured
        // in calendar days.
        Long dayOperationalTime = (is24X7)?(86400000l):(Long)operationalDetails.get("dayOperationalTime");

        logger.log(Level.INFO, "SLAUtil.findTime() : calculation start time : " + new Date(startTime));
        logger.log(Level.INFO, "SLAUtil.findTime() : calculation start time's day start time : " + new Date(dayStartTime));
        logger.log(Level.INFO, "SLAUtil.findTime() : calculation start time's day closure time : " + new Date(dayClosureTime));
        
        cal.setTimeInMillis(startTime);
        logger.log(Level.FINE, "SLAUtil.findTime() : calculation start time in cal : "+cal);
        cal.setTimeInMillis(dayStartTime);
        logger.log(Level.FINE, "SLAUtil.findTime() : calculation start time's day start time in cal : "+cal);
        cal.setTimeInMillis(dayClosureTime);
        logger.log(Level.FINE, "SLAUtil.findTime() : calculation start time's day closure time in cal : "+cal);
        // The three setTimeInMillis calls before this one only feed the logs; the calendar must
        // end on the day's opening instant because isWorkingDay and the day stepping read it.
        cal.setTimeInMillis(dayStartTime);
        
        // The start is moved to the day's opening instant, and any working time already past that
        // point is added to millisecondsToAdd so the two shifts cancel.
        if(WorkOrderTimerUtil.getInstance().isWorkingDay(cal, siteId, is24X7, overrideHolidays, overrideWeekends))
        {
            logger.log(Level.FINE, "SLAUtil.findTime() : start day is a working day");
            if( startTime>dayClosureTime) 
            {
                // A start after closing gets a full operational day added, so counting from the
                // opening moves to the next working day; with an 8 h day and 4 h to add, 12 h
                // becomes 1 day plus 4 h.
                millisecondsToAdd += dayOperationalTime;
                logger.log(Level.FINE, "SLAUtil.findTime() : startTime > dayClosureTime.");
            }
            else if((startTime >= dayStartTime)  &&  (startTime <= dayClosureTime) )
            {
                // A start during hours adds the time already passed since opening; for example,
                // opening at 9:00, a start at 11:00 and 3 h to add give 5 h counted from 9:00.
                millisecondsToAdd += (startTime - dayStartTime);
                logger.log(Level.FINE, "SLAUtil.findTime() : startTime >= dayStartTime && startTime <= dayClosureTime.");
            }
            else
            {
                // A start before opening counts from the opening, so nothing is added.
                logger.log(Level.FINE, "SLAUtil.findTime() : startTime < dayStartTime.");
            }
        }
        else
        {
            // On a non-working day the calendar moves forward one day at a time to the next
            // working day, keeping the opening clock time, and the time spent on the non-working
            // day is dropped.
            while (!WorkOrderTimerUtil.getInstance().isWorkingDay(cal, siteId, is24X7, overrideHolidays, overrideWeekends)) {
                cal.add(Calendar.DATE, 1);
                dayStartTime = cal.getTimeInMillis();
            }
            logger.log(Level.FINE, "SLAUtil.findTime() : start day is not a working day");
        }
        startTime = dayStartTime;
        
        logger.log(Level.INFO, "SLAUtil.findTime() : After initial adjustment.. startTime : "+new Date(startTime)+" daysToAdd : "+daysToAdd+" millisecondsToAdd : "+millisecondsToAdd);
        
        // Integer division splits the total into operational days and a remainder, both truncated
        // toward zero: with an 8 h day, 20 h gives 2 days and 4 h, and -20 h gives -2 days and -4
        // h.
        daysToAdd += millisecondsToAdd/dayOperationalTime;
        millisecondsToAdd = millisecondsToAdd % dayOperationalTime;
        cal.setTimeInMillis(startTime);
        
        int dir = 0;
        // The direction follows the sign of the whole days; a negative remainder is handled after the loop.
        if(daysToAdd>=0) {
            dir=1;
        }
        else {
            dir=-1;
        }
        logger.log(Level.INFO, "SLAUtil.findTime() : After modulo division of millisecondsToAdd by dayOperationalTime : "+dayOperationalTime+"... daysToAdd : "+daysToAdd+" millisecondsToAdd : "+millisecondsToAdd+" direction : "+dir+" startTime : "+new Date(startTime));
        
        Long criticalStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "SLAUtil.findTime() : while loop start time : "+criticalStartTime);
        
        // Each step moves one calendar day in the direction dir; only working days reduce the
        // count, so weekends and holidays are skipped over.
        while (daysToAdd != 0)
        {
            cal.add(Calendar.DATE, dir);
            if(WorkOrderTimerUtil.getInstance().isWorkingDay(cal, siteId, is24X7, overrideHolidays, overrideWeekends))
            {
                daysToAdd -= dir;
                logger.log(Level.FINE, "SLAUtil.findTime() : iteration... date : " + new Date(cal.getTimeInMillis()) + ", cal: " + cal + " is working day. daysToAdd : "+daysToAdd);
            }
            else {
                logger.log(Level.FINE, "SLAUtil.findTime() : iteration... date : " + new Date(cal.getTimeInMillis()) + ", cal: " + cal + " is not working day. daysToAdd : "+daysToAdd);
            }
        }
        
        Long criticalEndTime = System.currentTimeMillis();
        logger.log(Level.FINE, "SLAUtil.findTime() : while loop end time : "+criticalEndTime);
        logger.log(Level.FINE, "SLAUtil.findTime() : while loop time : "+(criticalEndTime-criticalStartTime)+" millisec.");
        logger.log(Level.INFO, "SLAUtil.findTime() : after iteration and before final adjustment... millisecondsToAdd : " + millisecondsToAdd + ", Calculated Date(intermediate only) : "+new Date(cal.getTimeInMillis()));
        // A negative remainder moves back to the previous working day and becomes that day's
        // length plus the remainder; with an 8 h day, -3 h ends 5 h after that day's opening.
        if (millisecondsToAdd < 0)
        {
           do {
            cal.add(Calendar.DATE, -1);
            logger.log(Level.FINE, "SLAUtil.findTime() : final adjustment.  millisecondToAdd is -ve. Sub one day in cal.. cal: "+cal);
           } while(!WorkOrderTimerUtil.getInstance().isWorkingDay(cal, siteId, is24X7, overrideHolidays, overrideWeekends));
           millisecondsToAdd = dayOperationalTime + millisecondsToAdd;
        }
        // The remainder is added to the opening instant of the day reached; because it is shorter
        // than dayOperationalTime, the result lies within that day's hours.
        cal.setTimeInMillis(cal.getTimeInMillis() + millisecondsToAdd);
        logger.log(Level.INFO, "SLAUtil.findTime() : after final adjustment... Calculated Date(final) : " + new Date(cal.getTimeInMillis()));
        logger.log(Level.FINE, "SLAUtil.findTime() : final time : "+cal);
        logger.log(Level.FINE, "SLAUtil.findTime() end : "+System.currentTimeMillis()+"\nDuration for SLAUtil.addTime() : "+(System.currentTimeMillis()-methodStartTime));
        return cal.getTimeInMillis();
    }
    
    /**
     * @param startTime - Start time in Milliseconds
     * @param endTime - End Time in Milliseconds
     * @return duration - Duration in Milliseconds
     *
     */
    public Long getTimeDuration(Long startTime, Long endTime, Long siteId, Boolean overrideOH, Boolean overrideHolidays, Boolean overrideWeekends) throws Exception{
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "SLAUtil.getTimeDuration() start : "+new Date(methodStartTime));
        logger.log(Level.FINE, "SLAUtil.getTimeDuration() startTime : "+startTime+", endTime : "+endTime+", siteId : "+siteId+", overrideOH : "+overrideOH+", overrideHolidays : "+overrideHolidays+", overrideWeekends : "+overrideWeekends);
        // Duration is in milliseconds of working time.
        TimeZone zone = ServiceDeskUtil.getInstance().getTimeZone(siteId);     // If site's time zone is enabled, site's zone is taken, else server time zone is taken.
        logger.log(Level.FINE, "SLAUtil.getTimeDuration() time zone of site : "+zone);
        Calendar cal = null;
        if(zone!=null) {
            cal = new GregorianCalendar(zone, Locale.US);
        }
        else {
            cal = new GregorianCalendar(Locale.US);
        }
        logger.log(Level.FINE, "SLAUtil.getTimeDuration() time zone for calculation(site's time zone or default server's time zone) : "+zone);
        
        // The operational hours of the start instant's day are looked up here;
        // getWorkingHoursDeltaTime uses them to count the working time between the two instants.
        HashMap operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(zone, startTime, overrideOH, siteId);
        
        Long duration = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(startTime, endTime, siteId, operationalDetails, overrideHolidays, overrideWeekends);
        logger.log(Level.FINE, "SLAUtil.getTimeDuration() : duration : "+duration);
        logger.log(Level.FINE, "SLAUtil.getTimeDuration() end : "+new Date(System.currentTimeMillis())+"\nDuration for SLAUtil.getTimeDuration() : "+(System.currentTimeMillis()-methodStartTime)+" millisec.");
        return duration;
    }
    
    
    
    /**
     * @param itemIds - ids of the items whose pipeline rows are deleted
     * @param module
     * @throws Exception 
     */
    public final void clearEscalationsInPipeleine(ArrayList<Long> itemIds, String module) throws Exception{
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "SLAUtil.clearEscalationsInPipeleine() start : "+methodStartTime);
        logger.log(Level.FINE, "SLAUtil.clearEscalationsInPipeleine() itemId : "+itemIds+", module : "+module);
        ReadOnlyMap<String,String> moduleToPipeline = SLAEscalationUtil.escPipelineTableNames;
        // The module picks the pipeline table through the map that SLAEscalationUtil also uses to
        // read and mark due rows.
        String tableName = moduleToPipeline.get(module);
        String columnName = "ITEMID";
        // comparator 8 : in
        Criteria delCrit = new Criteria(new Column(tableName, columnName), itemIds.toArray(), QueryConstants.IN);
        logger.log(Level.FINE, "SLAUtil.clearEscalationsInPipeleine() deleteCriteria : "+delCrit);
        DataAccessUtil.getInstance().delete(delCrit);
        logger.log(Level.FINE, "SLAUtil.clearEscalationsInPipeleine() end : "+System.currentTimeMillis()+"\nDuration for SLAUtil.clearEscalationsInPipeleine() : "+(System.currentTimeMillis()-methodStartTime));
    }
  
    /**
     * @param itemToEscalations - map of item id (Long) to an ArrayList of Maps, each holding "id" and "escalationTime" of an escalation
     * @param module
     * @throws Exception 
     */
    public final void populateEscalations(HashMap itemToEscalations, String module) throws Exception{
        Long methodStartTime = System.currentTimeMillis();
        logger.log(Level.FINE, "SLAUtil.populateEscalations() : start : "+methodStartTime);
        logger.log(Level.FINE, "SLAUtil.populateEscalations() : itemToEscalations : "+itemToEscalations+", module : "+module);
        ReadOnlyMap<String,String> moduleToPipeline = SLAEscalationUtil.escPipelineTableNames;
        // The rows go into the same table that performEscalation later scans for due escalations.
        String tableName = moduleToPipeline.get(module);
        String columnName = "ITEMID";
        // All new rows gather in one DataObject and are saved in a single add call.
        DataObject dObj = rUtil.getPersistenceRemote().constructDataObject();
        boolean addToDB = false;
        
        Iterator itemItr = itemToEscalations.keySet().iterator();
        while(itemItr.hasNext()) {
            Long itemId = (Long)itemItr.next();
            ArrayList escalations = (ArrayList)itemToEscalations.get(itemId);
            Iterator escItr = escalations.iterator();
            while(escItr.hasNext()) {
                HashMap escMap = (HashMap)escItr.next();
                Row row = new Row(tableName);
                row.set(columnName, itemId);
                // New rows start unsent, so performEscalation picks each one up once its
                // ESCALATIONTIME is earlier than the current time.
                row.set("ALREADYSENT", false);
                row.set("ESCALATIONID", escMap.get("id"));
                row.set("ESCALATIONTIME", escMap.get("escalationTime"));
                addToDB=true;
                dObj.addRow(row);
            }
        }
        // No add call is made when the map is empty or every list in it is empty.
        if(addToDB) {
            logger.log(Level.FINE, "SLAUtil.populateEscalations() : "+dObj);
            rUtil.getPersistenceRemote().add(dObj);
        }
        logger.log(Level.FINE, "SLAUtil.populateEscalations() : end : "+System.currentTimeMillis()+"\nDuration for SLAUtil.populateEscalations() : "+(System.currentTimeMillis()-methodStartTime));
    }

    /**
     * Appends one {"id", "value"} object per map entry to the given array, with both values
     * written as strings; a null key or value becomes the text "null".
     */
    public void hashToJson(Map hash,JSONArray values) throws Exception
    {   	
    	Iterator i = hash.keySet().iterator();
		while(i.hasNext())
		{
			Object id=i.next();
			Object value=hash.get(id);
	    	JSONObject Val = new JSONObject();
	    	Val.put("id", String.valueOf(id));
	    	Val.put("value", String.valueOf(value));
	    	values.put(Val);
		}     	
    }
    
    /**
     * Builds one SLA_WOStates row for the escalation from the JSON entry whose "position" matches.
     * If several entries match, the last one wins; if none does, the row is still added with only
     * its defaults.
     */
    public void addEscalationValues(int position,Object escalationId,JSONArray escalationValues,DataObject slaDO) throws Exception
    {	
    	Row row = new Row("SLA_WOStates");

    	for (int i=0; i < escalationValues.length(); i++) {
    		JSONObject escalationValue = escalationValues.getJSONObject(i);
	    	if(escalationValue.getInt("position") == position) {
		    	row.set("ESCALATIONID",escalationId);
		    	// The ids arrive as strings, and stringToLong turns an empty string into null so
		    	// the column is left empty.
		    	row.set("QUEUEID", stringToLong(escalationValue.getString("queueid")));
		    	row.set("TECHNICIANID", stringToLong(escalationValue.getString("technicianid")));
		    	row.set("PRIORITYID", stringToLong(escalationValue.getString("priorityid")));
		    	row.set("LEVELID", stringToLong(escalationValue.getString("levelid")));
	    }
  	}
    	slaDO.addRow(row);
    }
   
	
    /**
     * Same matching as addEscalationValues, but it overwrites the existing row found by
     * ESCALATIONID instead of adding a new one.
     */
    public void updateEscalationValues(int position,Long escalationId,JSONArray escalationValues,DataObject slaDO) throws Exception
    {
		// If no row has this ESCALATIONID, getRow finds nothing and the set calls below cannot
		// proceed.
		Row row = slaDO.getRow("SLA_WOStates",new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationId, QueryConstants.EQUAL));

		for(int i=0; i < escalationValues.length(); i++) {
    		JSONObject escalationValue = escalationValues.getJSONObject(i);
	    	if(escalationValue.getInt("position") == position) {
		    	row.set("QUEUEID", stringToLong(escalationValue.getString("queueid")));
		    	row.set("TECHNICIANID", stringToLong(escalationValue.getString("technicianid")));
		    	row.set("PRIORITYID", stringToLong(escalationValue.getString("priorityid")));
		    	row.set("LEVELID",stringToLong(escalationValue.getString("levelid")));
	    	}
		}
		slaDO.updateRow(row);
    }	

    /**
     * Goes the opposite way from addEscalationValues: it reads the escalation's SLA_WOStates row
     * and appends its ids to the array as one entry tagged with the position.
     */
    public void editEscalationValues(int position,Long escalationId,JSONArray escalationValues,DataObject slaDO) throws Exception
    {
    	Row row = slaDO.getRow("SLA_WOStates",new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationId, QueryConstants.EQUAL));
		JSONObject escalationValue = new JSONObject();
		escalationValue.put("position", position);

    	// Nothing is appended when the escalation has no row.
    	if (row != null) {
			// In org.json, putting a null value removes the key, so an empty column leaves its key
			// out of the entry.
			escalationValue.put("queueid", row.get("QUEUEID"));		
			escalationValue.put("technicianid", row.get("TECHNICIANID"));
			escalationValue.put("priorityid", row.get("PRIORITYID"));
			escalationValue.put("levelid", row.get("LEVELID"));
			escalationValues.put(escalationValue);
    	}
    }
	
    /**
     * An empty string maps to null, and any other value must parse as a long or Long.valueOf
     * throws NumberFormatException; a null argument throws NullPointerException.
     */
    private Long stringToLong(String value) throws Exception
    {

		if(value.equals("")) {
	    	return null;
        }
        return Long.valueOf(value);
	 }

    /**
     * A support group renamed (in its site): the OLAs that name the group follow its new name. No table
     * of this schema keeps an OLA by its group's name (a request's time in a group, WO_Group_OLA_Info,
     * is kept by the group's id), so there is nothing to rename.
     */
    public void renameOLAName(String oldName, String newName, Long siteId) throws Exception {
        // MessageFormat treats a single quote as an escape, so the doubled quote prints one
        // apostrophe.
        logger.log(Level.FINE, "SLAUtil.renameOLAName() : {0} to {1} in site {2} : no OLA is kept by its group''s name", new Object[] { oldName, newName, siteId });
    }

    /**
     * A support group deleted (in its site): the OLAs that name the group go with it; as with
     * renameOLAName, none is kept by the group's name.
     */
    public void deleteFromOLA(String queueName, Long siteId) throws Exception {
        // Logs the deleted group's name and site; no rows are touched, for the reason given above.
        logger.log(Level.FINE, "SLAUtil.deleteFromOLA() : {0} in site {1} : no OLA is kept by its group''s name", new Object[] { queueName, siteId });
    }
}
