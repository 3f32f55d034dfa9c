package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.action.OperHoursDefAction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderTimerUtil {

    private static WorkOrderTimerUtil wotUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderTimerUtil.class.getName());

    private WorkOrderTimerUtil() {
    }

    /**
     * There is one shared instance, and it holds no state of its own.
     */
    public static synchronized WorkOrderTimerUtil getInstance () {
        if (wotUtil == null) {
            wotUtil = new WorkOrderTimerUtil();
        }
        return wotUtil;
    }

    /**
     * Returns 0 when there is no QueueEscalation data or all three escalation values are zero.
     * Otherwise it returns the unpicked deadline measured from longCreatedTime.
     */
    public long getUnpickNotificationTime(DataObject escalateDO, Long longCreatedTime, Long siteId) throws Exception {
        logger.log(Level.FINE,"in getUnpickNotificationTime for group ");
        long unpickedDueTime = 0;

        if(!escalateDO.isEmpty()) {

            long unpickByDelta = 0;
            Row queueRow = escalateDO.getFirstRow("QueueEscalation");
            Long dueByDays = (Long) queueRow.get("ESCAFTERDAYS");
            Long dueByHours = (Long) queueRow.get("ESCAFTERHOURS");
            Long dueByMinutes = (Long) queueRow.get("ESCAFTERMINUTES");
            TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
            HashMap operationalDetails = getDayOperationalDetails(timeZone, longCreatedTime, false, siteId);

            if ((Boolean) operationalDetails.get("is24X7")) {

                // In 24x7 mode a day counts as 24 clock hours. Otherwise each day counts as one
                // operating window while hours and minutes stay clock time, so 1 day 2 hours with
                // an 8 hour window is 10 working hours.
                unpickByDelta = ((dueByDays.intValue() * 24 * 60 * 60) + (dueByHours.intValue() * 60 * 60) + (dueByMinutes.intValue() * 60)) * 1000L;
            } else {

                long operTime = (dueByDays.longValue() * ((Long) operationalDetails.get("dayOperationalTime")).longValue());
                unpickByDelta = operTime + (((dueByHours.intValue() * 60 * 60) + (dueByMinutes.intValue() * 60)) * 1000L);
            }

            if (unpickByDelta != 0) {
                unpickedDueTime = getEndTimeAfterUpdatingDelta(operationalDetails, longCreatedTime, siteId, unpickByDelta);
            }

        }

        return unpickedDueTime;

    }

    /**
     * Escalation is measured from the due-by time, not the creation time. Returns 0 for an empty
     * map or a zero delta.
     */
    public long getSLAEscalationNotificationTime(HashMap escalateHashMap, Long longDueByTime, Long siteId, boolean isOverRideOH) throws Exception {

        logger.log(Level.INFO,"in getSLAEscalationNotificationTime.. ");
        long escDueTime = 0;

        if (!escalateHashMap.isEmpty()) {

            long escDelta = 0;
            Long escByDays = (Long) escalateHashMap.get ("escAfterDays");
            Long escByHours = (Long) escalateHashMap.get ("escAfterHrs");
            Long escByMinutes = (Long) escalateHashMap.get ("escAfterMins");
            TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
            HashMap operationalDetails = getDayOperationalDetails(timeZone, longDueByTime, isOverRideOH, siteId);
            // An SLA that overrides operating hours makes the escalation delta plain clock time.
            if (((Boolean) operationalDetails.get("is24X7")) || isOverRideOH) {

                logger.log(Level.FINE," inside getSLAEscalationNotificationTime {0}", isOverRideOH);
                escDelta = ((escByDays.intValue() * 24 * 60 * 60) + (escByHours.intValue() * 60 * 60) + (escByMinutes.intValue() * 60)) * 1000L;
                logger.log(Level.FINE," inside getSLAEscalationNotificationTime escDelta {0}", escDelta);
            } else {

                logger.log(Level.FINE," escalation else part OperationalDetails HashMaP: {0} escByDays {1} " ,new Object[]{operationalDetails,escByDays});

                long operTime = (escByDays.longValue() * ((Long) operationalDetails.get("dayOperationalTime")).longValue());
                logger.log(Level.FINE,"operTime:{0} escByHours:{1} escByMinutes:{2}" ,new Object[]{operTime,escByHours,escByMinutes});
                escDelta = operTime + (((escByHours.intValue() * 60 * 60) + (escByMinutes.intValue() * 60)) * 1000L);
                logger.log(Level.FINE,"escDelta: {1}",escDelta);
            }

            if (escDelta != 0) {

                logger.log(Level.FINE," operationalDetails : {0} , dueByTime-in-dateformat {1}, siteID {2} , escDelta: {3}", new Object[]{operationalDetails,new Date(longDueByTime),siteId,escDelta});
                escDueTime = getEndTimeAfterUpdatingDelta(operationalDetails, longDueByTime, siteId, escDelta);
                logger.log(Level.FINE," escDueTime in Date format {0}",  new Date(escDueTime));

            }

        }

        return escDueTime;
    }

    /**
     * The SLA's override flags pick the window and decide which days count. The result is 0 when
     * the SLA delta plus on-hold time is zero.
     */
    public long getDueByTime(Long slaID, Long longCreatedTime, Long siteId, Long woID, String slaType, DataObject slaDO, boolean isCatalogTemplate) throws Exception {

        logger.log(Level.FINE,"Inside getDueByTime for SLA " + slaID);
        long createdTime = longCreatedTime.longValue();
        long dueByTime = 0;
        long dueByDelta = 0;
        boolean isOverRideOH = false;
        boolean isOverRideHolidays = false;
        boolean isOverRideWeekends = false;

        HashMap slaDetails = getSLADetails(slaID, siteId, slaType, slaDO, isCatalogTemplate);
        if (slaDetails != null) {
            isOverRideOH = ((Boolean) slaDetails.get("IS24HourSLA")).booleanValue();
            isOverRideHolidays = ((Boolean) slaDetails.get("ISHolidayEnableSLA")).booleanValue();
            isOverRideWeekends = ((Boolean) slaDetails.get("ISWeekendEnableSLA")).booleanValue();
        }
        else{
            logger.log(Level.INFO,"SLAID :{0} do not exists under the given siteID {1} called from getDueByTime()" , new Object[]{slaID,siteId});
        }
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);

        HashMap operationalDetails = getDayOperationalDetails(timeZone, createdTime, isOverRideOH, siteId);
        dueByDelta = getSLADeltaTime(slaDetails != null ? slaDetails : new HashMap(), operationalDetails);
        // Working time spent on hold is added to the SLA delta, so every hold pushes the due-by
        // later by the same amount of operating time.
        dueByDelta += getTotalOnHoldTime(woID, timeZone, siteId, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
        if (dueByDelta != 0) {
            dueByTime = getEndTimeAfterUpdatingDelta(operationalDetails, createdTime, siteId, dueByDelta, isOverRideHolidays, isOverRideWeekends);
        }

        return dueByTime;
    }

    public long getTimeSpentOnReq(long createdTime, long completedTime, Long woID, Long siteId, Long slaID) throws Exception {
        return getTimeSpentOnReq(createdTime, completedTime, woID, siteId, slaID, true);
    }

    /**
     * Returns the working time between createdTime and completedTime. With includeOnHold true, the
     * working time spent on hold is taken off it. Without an SLA no overrides apply.
     */
    public long getTimeSpentOnReq(long createdTime, long completedTime, Long woID, Long siteId, Long slaID, Boolean includeOnHold) throws Exception {
        boolean overRideOH = false;
        boolean isOverRideHolidays = false;
        boolean isOverRideWeekends = false;
        boolean isCatalogTemplate = HdServiceDeskUtil.getInstance().isServiceRequest(woID);

        if (slaID != null) {
            HashMap slaDetails = getSLADetails(slaID, siteId, "SLA", null, isCatalogTemplate);
            if (slaDetails != null) {
                overRideOH = ((Boolean) slaDetails.get("IS24HourSLA")).booleanValue();
                isOverRideHolidays = ((Boolean) slaDetails.get("ISHolidayEnableSLA")).booleanValue();
                isOverRideWeekends = ((Boolean) slaDetails.get("ISWeekendEnableSLA")).booleanValue();
            } else {
                logger.log(Level.INFO,"SLAID :{0} do not exists under the given siteID {1} called from getTimeSpentOnReq()" , new Object[]{slaID,siteId});
            }
        }
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        
        HashMap operationalDetails = getDayOperationalDetails(timeZone, createdTime, overRideOH, siteId);
        long totalWorkingTime = getWorkingHoursDeltaTime(createdTime, completedTime, siteId, operationalDetails, isOverRideHolidays, isOverRideWeekends);

        long timeSpent = totalWorkingTime;

        if (includeOnHold) {

            long onHoldTime = getTotalOnHoldTime(woID, timeZone, siteId, overRideOH, isOverRideHolidays, isOverRideWeekends);
            timeSpent = totalWorkingTime - onHoldTime;
        }

        return timeSpent;
    }

    /**
     * Holidays and weekends are never overridden in this form.
     */
    public long getTotalOnHoldTime(Long requestId, TimeZone timeZone, Long siteId, Boolean overRideOH) throws Exception{
        return getTotalOnHoldTime(requestId, timeZone, siteId, overRideOH, false, false);
    }

    public long getTotalOnHoldTime(Long requestId, TimeZone timeZone, Long siteId, Boolean overRideOH, boolean overRideHolidays, boolean overRideWeekends) throws Exception {
        long timeInOnHold = 0;
        //The time elapsed in the duary while the requst is on hold have to be added
        DataObject reqHoldDO = ResourcesUtil.getInstance().getPersistenceRemote().get("RequestOnHold", new Criteria(Column.getColumn("RequestOnHold", "WORKORDERID"), requestId, QueryConstants.EQUAL));
        if (reqHoldDO.containsTable("RequestOnHold")) {
            Iterator it = reqHoldDO.getRows("RequestOnHold");
            HashMap operationalDetails = null;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long start = (Long) row.get("STARTTIME");
                Long end = (Long) row.get("ENDTIME");
                // Each hold uses the window of the day it started on.
                operationalDetails = getDayOperationalDetails(timeZone, start, overRideOH, siteId);
                // A closed hold counts up to its end. An end of 0 means the request is still on
                // hold, so it counts up to now. Any other row adds nothing.
                if (end > start) {
                    timeInOnHold += getWorkingHoursDeltaTime(start.longValue(), end.longValue(), siteId, operationalDetails, overRideHolidays, overRideWeekends);
                } else if (end == 0) {
                    timeInOnHold += getWorkingHoursDeltaTime(start.longValue(), System.currentTimeMillis(), siteId, operationalDetails, overRideHolidays, overRideWeekends);
                }
            }
        }
        return timeInOnHold;
    }

    public long getEndTimeAfterUpdatingDelta(HashMap operationalDetails, long startTime, Long siteId, long deltaTime) throws Exception {
        return getEndTimeAfterUpdatingDelta(operationalDetails, startTime, siteId, deltaTime, false, false);
    }

    /**
     * Walks forward from startTime, spending deltaTime only on operating hours of working days,
     * and returns the instant where it runs out. Example: hours are 09:00–17:00 (28,800,000 ms a
     * day), the start is 15:00 on a working day and the delta is 4 hours. 2 hours are used that
     * day, the next working day takes 8 hours and leaves -6 hours, so the result is 17:00 minus 6
     * hours, which is 11:00.
     */
    public long getEndTimeAfterUpdatingDelta(HashMap operationalDetails, long startTime, Long siteId, long deltaTime, boolean overRideHolidays, boolean overRideWeekends) throws Exception {

        long dayStartTime = (Long) operationalDetails.get("dayStartTime");
        long dayClosureTime = (Long) operationalDetails.get("dayClosureTime");

        long dayOperationalTime = (Long) operationalDetails.get("dayOperationalTime");
        Boolean is24X7 = (Boolean) operationalDetails.get("is24X7");

        Boolean isWorkingDay = false;

        // Cloned so that moving it does not change the calendar held in the caller's map.
        GregorianCalendar c1 = (GregorianCalendar) ((GregorianCalendar) operationalDetails.get("Calendar")).clone();
        c1.setTimeInMillis(dayStartTime);
        // Only the start day's remainder counts here. That is the whole window if startTime is
        // before opening and the part up to closure if it falls inside. Nothing counts if
        // startTime is after closure or the day is not a working day.
        if (isWorkingDay(c1, siteId, is24X7, overRideHolidays, overRideWeekends)) {
            if (startTime < dayStartTime) {
                deltaTime -= dayOperationalTime;
            } else if ((startTime >= dayStartTime) && (startTime < dayClosureTime)) {
                deltaTime -= (dayClosureTime - startTime);
            }
        }

        GregorianCalendar c2 = (GregorianCalendar) ((GregorianCalendar) operationalDetails.get("Calendar")).clone();
        c2.setTimeInMillis(startTime);
        logger.log(Level.FINE,"startTime---->{0}", c2);

        // Once deltaTime is zero or negative, it holds minus the unused part of the last counted
        // day. Adding it to that day's closure therefore lands inside operating hours. A delta
        // that fits the first day skips the loop, so 1 hour from 15:00 gives 16:00.
        while (deltaTime > 0) {

            c1.add(Calendar.DATE, 1);
            logger.log(Level.FINE,"next day---->{0}", c1);
            isWorkingDay = isWorkingDay(c1, siteId, is24X7, overRideHolidays, overRideWeekends);
            // Closure moves by a fixed 86,400,000 ms per step, while c1 moves by calendar day. The
            // two stay in step only where a day lasts exactly 24 hours.
            dayClosureTime = dayClosureTime + 1000 * 60 * 60 * 24;
            c2.setTimeInMillis(dayClosureTime);
            logger.log(Level.FINE,"day cloasure time---->{0}", c2);
            if (isWorkingDay) {
                deltaTime -= dayOperationalTime;
            }
        }

        dayClosureTime = dayClosureTime + deltaTime;

        return dayClosureTime;

    }
    /**
     * The operating time of the site between startTime and endTime (the whole span when the
     * operating hours are overridden), as getWorkingHoursDeltaTime counts it from the start's day.
     */
    public Long getOperationalHours(Long startTime, Long endTime, Long siteId, boolean isOverRideOH, boolean overRideHolidays, boolean overRideWeekends) throws Exception {
        HashMap operationalDetails = getDayOperationalDetails(ServiceDeskUtil.getInstance().getTimeZone(siteId), startTime, isOverRideOH, siteId);
        return getWorkingHoursDeltaTime(startTime, endTime, siteId, operationalDetails, overRideHolidays, overRideWeekends);
    }

    /**
     * The inverse of getEndTimeAfterUpdatingDelta: walks back from endTime, spending deltaTime
     * only on operating hours of working days, and returns the instant where it runs out. With
     * hours of 09:00-17:00, 4 hours back from 11:00 give 2 hours that day and 2 of the working day
     * before: 15:00.
     */
    public long getStartTimeAfterUpdatingDelta(Long endTime, Long siteId, Long deltaTime, boolean overRideHolidays, boolean overRideWeekends) throws Exception {
        HashMap operationalDetails = getDayOperationalDetails(ServiceDeskUtil.getInstance().getTimeZone(siteId), endTime, false, siteId);
        long dayStartTime = (Long) operationalDetails.get("dayStartTime");
        long dayClosureTime = (Long) operationalDetails.get("dayClosureTime");
        long dayOperationalTime = (Long) operationalDetails.get("dayOperationalTime");
        Boolean is24X7 = (Boolean) operationalDetails.get("is24X7");
        long delta = deltaTime;

        GregorianCalendar c1 = (GregorianCalendar) ((GregorianCalendar) operationalDetails.get("Calendar")).clone();
        c1.setTimeInMillis(dayStartTime);
        if (isWorkingDay(c1, siteId, is24X7, overRideHolidays, overRideWeekends)) {
            if (endTime > dayClosureTime) {
                delta -= dayOperationalTime;
            } else if (endTime > dayStartTime) {
                delta -= (endTime - dayStartTime);
            }
        }
        // As in getEndTimeAfterUpdatingDelta, a negative delta is the unused part of the last
        // counted day, after its opening.
        while (delta > 0) {
            c1.add(Calendar.DATE, -1);
            dayStartTime = dayStartTime - 1000 * 60 * 60 * 24;
            if (isWorkingDay(c1, siteId, is24X7, overRideHolidays, overRideWeekends)) {
                delta -= dayOperationalTime;
            }
        }
        return dayStartTime - delta;
    }

    public long getWorkingHoursDeltaTime(long startTime, long endTime, Long siteId, HashMap operationalDetails) throws Exception {
        return getWorkingHoursDeltaTime(startTime, endTime, siteId, operationalDetails, false, false);
    }

    /**
     * Counts only the part of [startTime, endTime] that falls in operating hours on working days.
     * With hours of 09:00–17:00, going from 15:00 on one working day to 11:00 the next gives 2 + 2
     * = 4 hours.
     */
    public long getWorkingHoursDeltaTime(long startTime, long endTime, Long siteId, HashMap operationalDetails, boolean overRideHolidays, boolean overRideWeekends) throws Exception {

        long deltaTime = 0;

        long dayStartTime = (Long) operationalDetails.get("dayStartTime");
        long dayClosureTime = (Long) operationalDetails.get("dayClosureTime");

        long dayOperationalTime = (Long) operationalDetails.get("dayOperationalTime");
        Boolean is24X7 = (Boolean) operationalDetails.get("is24X7");
        Boolean isWorkingDay = false;

        GregorianCalendar c1 = (GregorianCalendar) ((GregorianCalendar) operationalDetails.get("Calendar")).clone();
        c1.setTimeInMillis(dayStartTime);

        if (isWorkingDay(c1, siteId, is24X7, overRideHolidays, overRideWeekends)) {
            // For the first day this is the overlap of the interval with that day's window. It is
            // zero when they do not meet or the day is not a working day.
            if ((startTime < dayClosureTime) && (endTime > dayStartTime)) {
                if ((startTime <= dayStartTime) && (endTime >= dayClosureTime)) {
                    deltaTime = dayOperationalTime;
                } else if ((startTime <= dayStartTime) && (endTime < dayClosureTime)) {
                    deltaTime = endTime - dayStartTime;
                } else if ((startTime >= dayStartTime) && (endTime <= dayClosureTime)) {
                    deltaTime = endTime - startTime;
                } else if (startTime >= dayStartTime && endTime >= dayClosureTime) {
                    deltaTime = dayClosureTime - startTime;
                }
            } else {
                deltaTime = 0;
            }
        }

        GregorianCalendar c2 = (GregorianCalendar) ((GregorianCalendar) operationalDetails.get("Calendar")).clone();
        c2.setTimeInMillis(startTime);
        logger.log(Level.FINE,"startTime---->{0}", c2);
        c2.setTimeInMillis(endTime);
        logger.log(Level.FINE,"endtime---->{0}", c2);

        // Each later working day adds a full window if endTime is at or after its closure, and the
        // part from opening to endTime otherwise. It adds nothing when endTime is before opening.
        while (endTime > dayClosureTime) {

            c1.add(Calendar.DATE, 1);
            logger.log(Level.FINE,"next day---->{0}", c1);
            isWorkingDay = isWorkingDay(c1, siteId, is24X7, overRideHolidays, overRideWeekends);
            dayStartTime = dayStartTime + 1000 * 60 * 60 * 24;
            c2.setTimeInMillis(dayStartTime);
            logger.log(Level.FINE,"day satrttime---->{0}", c2);

            dayClosureTime = dayClosureTime + 1000 * 60 * 60 * 24;
            c2.setTimeInMillis(dayClosureTime);
            logger.log(Level.FINE,"day cloasure time---->{0}", c2);

            if (isWorkingDay) {
                if (endTime >= dayClosureTime) {
                    deltaTime += dayOperationalTime;
                } else if ((endTime >= dayStartTime) && (endTime <= dayClosureTime)) {
                    deltaTime += endTime - dayStartTime;
                }
            }
        }

        logger.log(Level.INFO,"deltaTime---->{0}",deltaTime);
        return deltaTime;
    }

    /**
     * Builds the operating window of the day that contains createdTime, in the site time zone when
     * one is given. When hours are 24x7 or isOverRideOH is set, the window runs from 00:00:00 to
     * 23:59:59 and is24X7 is reported true. Callers then treat every day as a full clock day.
     */
    public HashMap getDayOperationalDetails(TimeZone timeZone, long createdTime, boolean isOverRideOH, Long siteId) throws Exception {

        GregorianCalendar c1 = null;
        if (timeZone != null) {
            c1 = (GregorianCalendar) Calendar.getInstance(timeZone, Locale.US);
        } else {
            c1 = (GregorianCalendar) Calendar.getInstance(Locale.US);
        }
        c1.setTimeInMillis(createdTime);
        long dayStartTime = 0;
        long dayClosureTime = 0;
        HashMap resultOperHours = loadOperationalTime(siteId);
        Boolean is24X7 = ((Boolean) resultOperHours.get("is24X7")).booleanValue();

        if ((is24X7 == false) && (isOverRideOH == false)) {

            c1.set(Calendar.HOUR_OF_DAY, ((Long) resultOperHours.get("startTimeHrs")).intValue());
            c1.set(Calendar.MINUTE, ((Long) resultOperHours.get("startTimeMins")).intValue());
            c1.set(Calendar.SECOND, 0);
            dayStartTime = c1.getTimeInMillis();
            logger.log(Level.FINE," 2 dayStartTime--->{0}", dayStartTime);

            c1.set(Calendar.HOUR_OF_DAY, ((Long) resultOperHours.get("endTimeHrs")).intValue());
            c1.set(Calendar.MINUTE, ((Long) resultOperHours.get("endTimeMins")).intValue());
            c1.set(Calendar.SECOND, 0);
            dayClosureTime = c1.getTimeInMillis();
            logger.log(Level.FINE," 2 dayClosureTime--->{0}", dayClosureTime);
        } else {
            is24X7 = true;
            c1.set(Calendar.HOUR_OF_DAY, 00);
            c1.set(Calendar.MINUTE, 00);
            c1.set(Calendar.SECOND, 00);
            dayStartTime = c1.getTimeInMillis();
            logger.log(Level.FINE," 1 dayStartTime--->{0}", dayStartTime);

            c1.set(Calendar.HOUR_OF_DAY, 23);
            c1.set(Calendar.MINUTE, 59);
            c1.set(Calendar.SECOND, 59);
            dayClosureTime = c1.getTimeInMillis();
            logger.log(Level.FINE," 1 dayClosureTime--->{0}", dayClosureTime);
        }

        HashMap resultMap = new HashMap();
        resultMap.put("dayStartTime", Long.valueOf(dayStartTime));
        resultMap.put("dayClosureTime", Long.valueOf(dayClosureTime));
        // This is the length of one day's window in ms, e.g. 28,800,000 for 09:00–17:00. The
        // day-based SLA and escalation math multiply it by the day count.
        resultMap.put("dayOperationalTime", Long.valueOf(dayClosureTime - dayStartTime));
        // This calendar is left set to the closure time, and readers clone it before moving it.
        resultMap.put("Calendar", c1);
        resultMap.put("timeZone", timeZone);
        resultMap.put("is24X7", Boolean.valueOf(is24X7));
        return resultMap;
    }

    /**
     * Returns 0 for an empty map. Otherwise it applies the same day-window rule as the escalation
     * deltas.
     */
    private long getSLADeltaTime(HashMap slaDetails, HashMap operationalDetails) throws Exception {

        Long slaSiteID = null;
        long dueByDelta = 0;
        Long dueByDays = new Long(0);
        Long dueByHours = new Long(0);
        Long dueByMinutes = new Long(0);
        boolean overRideOH = false;

        if (!slaDetails.isEmpty()) {

            dueByDays = (Long) slaDetails.get("DAYS");
            dueByHours = (Long) slaDetails.get("HOURS");
            dueByMinutes = (Long) slaDetails.get("MINUTES");

            logger.log(Level.FINE," ******************************************************** ");
            logger.log(Level.FINE," dueByDays {0} **** {1}" , new Object[]{dueByDays , (dueByDays * 24 * 60 * 60)});
            logger.log(Level.FINE," dueByHours {0} **** {1}" ,new Object[]{dueByHours,( dueByHours * 60 * 60)});
            logger.log(Level.FINE," dueByMinutes {0} **** {1}" , new Object[]{dueByMinutes , (dueByMinutes * 60)});


            if (((Boolean) operationalDetails.get("is24X7"))) {

                dueByDelta = ((dueByDays * 24 * 60 * 60) + (dueByHours * 60 * 60) + (dueByMinutes * 60)) * 1000;
            } else {

                long operTime = (dueByDays * ((Long) operationalDetails.get("dayOperationalTime")));
                dueByDelta = operTime + (((dueByHours * 60 * 60) + (dueByMinutes * 60)) * 1000);
            }

            logger.log(Level.FINE," dueByDelta Time{0}", dueByDelta);
        }

        return dueByDelta;
    }

    public HashMap loadOperationalTime(Long siteId) throws Exception {

        HashMap operHours = new HashMap();
        operHours = OperHoursDefAction.getOperData(siteId);

        HashMap resultOperHours = new HashMap();
        Boolean is24X7 = false;
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);

        // STARTTIME and ENDTIME are read as "HH:MM:SS", and only hours and minutes are kept. A
        // missing STARTTIME is treated as 24x7.
        if (operHours.get("STARTTIME") != null) {

            String[] operStartTime = ((String) operHours.get("STARTTIME")).split(":");
            resultOperHours.put("startTimeHrs", new Long(operStartTime[0]));
            resultOperHours.put("startTimeMins", new Long(operStartTime[1]));

            String[] operEndTime = ((String) operHours.get("ENDTIME")).split(":");
            resultOperHours.put("endTimeHrs", new Long(operEndTime[0]));
            resultOperHours.put("endTimeMins", new Long(operEndTime[1]));
            String operStart = (String) operHours.get("STARTTIME");
            String operEnd = (String) operHours.get("ENDTIME");
            // Only exactly 00:00:00 to 23:59:00 means 24x7. The hour fields are still filled in
            // but then go unused.
            if (operStart.equals("00:00:00") && operEnd.equals("23:59:00")) {
                is24X7 = true;
            } else {

                is24X7 = false;
            }


        } else {
            is24X7 = true;
        }
        resultOperHours.put("is24X7", is24X7);
        return resultOperHours;

    }

    /**
     * A supplied slaDO is used as is, except for catalog templates, whose SLA data is always
     * fetched by slaID. Returns null when no SLADefinition row matches slaID.
     */
    public HashMap getSLADetails(Long slaID, Long siteId, String slaType,DataObject slaDO,boolean isCatalogTemplate) throws Exception{

        HashMap slaDetails = new HashMap();
        if(slaDO == null){
            if(!isCatalogTemplate){
                slaDO = WorkOrderUtil.getInstance().getSLADO(siteId);
            }else{
                slaDO = WorkOrderUtil.getInstance().getSLADOForServiceTemplate(slaID);
            }
        }else{
            if(isCatalogTemplate){
                slaDO = WorkOrderUtil.getInstance().getSLADOForServiceTemplate(slaID);
            }
        }
        if (!slaDO.isEmpty() && slaDO.containsTable("SLADefinition")) {
            Row slaRow = slaDO.getRow("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, QueryConstants.EQUAL));
            if(slaRow != null){
                slaDetails.put("IS24HourSLA", slaRow.get("OVERRIDEOH")); // No I18N
                slaDetails.put("ISHolidayEnableSLA", slaRow.get("OVERRIDEHOLIDAYS")); // No I18N
                slaDetails.put("ISWeekendEnableSLA", slaRow.get("OVERRIDEWEEKENDS")); // No I18N
                // Any non-null type other than "SLA" reads the FR_ columns, while null reads the
                // regular due-by columns.
                if(slaType != null && !slaType.equals("SLA")){
                    slaDetails.put("DAYS", slaRow.get("FR_DUEBYDAYS")); // No I18N
                    slaDetails.put("HOURS", slaRow.get("FR_DUEBYHOURS")); // No I18N
                    slaDetails.put("MINUTES", slaRow.get("FR_DUEBYMINUTES")); // No I18N
                } else {
                    slaDetails.put("DAYS", slaRow.get("DUEBYDAYS")); // No I18N
                    slaDetails.put("HOURS", slaRow.get("DUEBYHOURS")); // No I18N
                    slaDetails.put("MINUTES", slaRow.get("DUEBYMINUTES")); // No I18N
                }
                return slaDetails;
            }
        }
        return null;
    }

    private boolean isWorkingDay(GregorianCalendar calendar, Long siteId) throws Exception{
        return isWorkingDay(calendar, siteId, Boolean.FALSE);
    }

    public boolean isWorkingDay(GregorianCalendar calendar, Long siteId, Boolean is24X7) throws Exception{
        return isWorkingDay(calendar, siteId, is24X7.booleanValue(), false, false);
    }

    /**
     * Weekdays follow Calendar.DAY_OF_WEEK, from Sunday as 1 through Saturday as 7. With both
     * overrides set, every day is a working day.
     */
    public boolean isWorkingDay(GregorianCalendar calendar, Long siteId, boolean is24x7, boolean overRideHolidays, boolean overRideWeekends) throws Exception {
        boolean isWorkingDay = true;
        if (!overRideWeekends) {
            Hashtable workingDays = WorkOrderUtil.getInstance().getDaysOfOperation(siteId);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek == 2) {
                if (!(Boolean) workingDays.get("MONDAY")) {
                    isWorkingDay = false;
                }
            } else if (dayOfWeek == 3) {
                if (!(Boolean) workingDays.get("TUESDAY")) {
                    isWorkingDay = false;
                }
            } else if (dayOfWeek == 4) {
                if (!(Boolean) workingDays.get("WEDNESDAY")) {
                    isWorkingDay = false;
                }
            } else if (dayOfWeek == 5) {
                if (!(Boolean) workingDays.get("THURSDAY")) {
                    isWorkingDay = false;
                }
            } else if (dayOfWeek == 6) {
                if (!(Boolean) workingDays.get("FRIDAY")) {
                    isWorkingDay = false;
                }
            } else if (dayOfWeek == 7) {
                if (!(Boolean) workingDays.get("SATURDAY")) {
                    isWorkingDay = false;
                }
            } else if (dayOfWeek == 1) {
                if (!(Boolean) workingDays.get("SUNDAY")) {
                    isWorkingDay = false;
                }
            }
        }
        if (!overRideHolidays) {
            ArrayList holidaysList = null;
            // A null site reads the holiday list stored under -1.
            if (siteId == null) {
                holidaysList = SDUtil.getHolidays(new Long("-1"));
            } else {
                holidaysList = SDUtil.getHolidays(siteId);
            }
            for (int i = 0; i < holidaysList.size(); i++) {
                GregorianCalendar holCal = (GregorianCalendar) holidaysList.get(i);
                // A holiday matches on year, month and day of month, each read in its own
                // calendar's time zone.
                if ((holCal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) && (holCal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) && (holCal.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH))) {
                    isWorkingDay = false;
                }
            }
        }

        return isWorkingDay;
    }
    public boolean is24HoursWorking(Long siteId) throws Exception{
        HashMap operHours = OperHoursDefAction.getOperData(siteId);
        boolean is24Hours = false;
        // Unlike loadOperationalTime, a missing STARTTIME gives false here.
        if (operHours.get("STARTTIME") != null && "00:00:00".equals((String) operHours.get("STARTTIME")) && "23:59:00".equals((String) operHours.get("ENDTIME"))) {
            is24Hours = true;
        }
        return is24Hours;
    }
    
    /**
     * Returns null for a null id, for no WorkOrder row, or for a row without an SLA.
     */
    public Long getWorkOrderSlaID(Long workorderID) throws Exception{
        if(workorderID == null){
            return null;
        }
        Criteria slaCriteria=new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),workorderID, QueryConstants.EQUAL);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
        sql.setCriteria(slaCriteria);
        DataObject dob=DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("WorkOrder")) {
            Row row = dob.getFirstRow("WorkOrder");
            if (row != null && row.get("SLAID") != null) {
                return (Long) row.get("SLAID");
            }
        }
        return null;
    }

}
