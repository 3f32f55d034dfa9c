/*
 * Turns a relative duration or an explicit date pair into a whole-day window on CREATEDTIME,
 * returned as start and end epoch milliseconds. The start is cut back to midnight of its day and
 * the end is moved to the midnight that opens the following day, so records created at any time on
 * the last day fall inside. getDurationCriteria derives the start from now and passes it to
 * getDateCriteria; the deprecated setters compute the same bounds from a TrainingJob and append a
 * BETWEEN criterion to the caller's JSON array.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.rule.Operation;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIDAOUtil {
    /**
     * Created on the first getInstance call; the private constructor stops other code from making
     * instances.
     */
    private static AIDAOUtil instance = null;

    private AIDAOUtil () {

    }

    public static AIDAOUtil getInstance () {
        if (instance == null) {
            instance = new AIDAOUtil();
        }

        return instance;
    }

    /**
     * Moves the start back from now by duration units of "Days", "Weeks" (seven days each) or
     * "Months", matched ignoring case, and treats any other type as years. For duration 2 with
     * "Weeks" the start moves back 14 days. A null type or duration throws a NullPointerException,
     * and a negative duration moves the start into the future.
     */
    public Long[] getDurationCriteria(Integer duration, String durationType) {
        Calendar calInsta1 = Calendar.getInstance();
        // Time needs to be set as 00:00:00 to exclude the records for the given date
        Calendar calInsta2 = Calendar.getInstance();

        if(durationType.equalsIgnoreCase("Days")){
            calInsta1.add(Calendar.DATE, -duration);
        }
        //along with weekend
        else if(durationType.equalsIgnoreCase("Weeks")){
            calInsta1.add(Calendar.DATE, -(duration * 7));
        }
        else if(durationType.equalsIgnoreCase("Months")){
            // Calendar keeps the day of month in range, so going back one month from day 31 into a
            // 30-day month lands on day 30.
            calInsta1.add(Calendar.MONTH, -duration);
        }
        else{
            calInsta1.add(Calendar.YEAR, -duration);
        }

        return getDateCriteria(calInsta1.getTimeInMillis(), calInsta2.getTimeInMillis());
    }

    /**
     * Returns {start, end} in the default time zone: start is midnight at the beginning of
     * fromDate's day and end is midnight after toDate's day. A toDate at 15:30 becomes 00:00 on
     * the next day, so the window spans the whole of toDate's day.
     */
    public Long[] getDateCriteria(Long fromDate, Long toDate) {
        JSONObject childrenCriteria = new JSONObject();
        Calendar calInsta1 = Calendar.getInstance();
        // Time needs to be set as 00:00:00 to exclude the records for the given date
        Calendar calInsta2 = Calendar.getInstance();

        calInsta1.setTimeInMillis(fromDate);
        calInsta1.set (Calendar.HOUR_OF_DAY,0);
        calInsta1.set (Calendar.MINUTE,0);
        calInsta1.set (Calendar.SECOND,0);
        calInsta1.set (Calendar.MILLISECOND,0);

        calInsta2.setTimeInMillis(toDate);
        // Stepping forward one day before clearing the time fields makes the end bound the start
        // of the next day.
        calInsta2.add(Calendar.DATE, +1);
        calInsta2.set(Calendar.HOUR_OF_DAY,0);
        calInsta2.set(Calendar.MINUTE,0);
        calInsta2.set(Calendar.SECOND,0);
        calInsta2.set(Calendar.MILLISECOND,0);

        childrenCriteria.put("logical_operator", "AND");
        childrenCriteria.put("field", "CREATEDTIME");
        childrenCriteria.put("condition", Operation.Conditions.BETWEEN.getKey());
        childrenCriteria.put("value", new JSONArray().put(calInsta1.getTimeInMillis()).put(calInsta2.getTimeInMillis()));

        return new Long[]{calInsta1.getTimeInMillis(),calInsta2.getTimeInMillis()};
    }

    @Deprecated
    public void setDurationCriteria(TrainingJob meta, JSONArray children) {
        Integer durationObject = meta.getDuration();
        String durationType = meta.getDurationType();

        if (durationObject != null && durationObject > 0 && durationType != null && !durationType.trim().isEmpty()) {
            int duration = meta.getDuration();
            JSONObject childrenCriteria = new JSONObject();
            Calendar calInsta1 = Calendar.getInstance();
            // Time needs to be set as 00:00:00 to exclude the records for the given date
            Calendar calInsta2 = Calendar.getInstance();

            if(durationType.equalsIgnoreCase("Days")){
                calInsta1.add(Calendar.DATE, -duration);
            }
            //along with weekend
            else if(durationType.equalsIgnoreCase("Weeks")){
                calInsta1.add(Calendar.DATE, -(duration*7));
            }
            else if(durationType.equalsIgnoreCase("Months")){
                calInsta1.add(Calendar.MONTH, -duration);
            }
            else{
                calInsta1.add(Calendar.YEAR, -duration);
            }
            calInsta1.set (Calendar.HOUR_OF_DAY,0);
            calInsta1.set (Calendar.MINUTE,0);
            calInsta1.set (Calendar.SECOND,0);
            calInsta1.set (Calendar.MILLISECOND,0);

            calInsta2.add(Calendar.DATE, +1);
            calInsta2.set(Calendar.HOUR_OF_DAY,0);
            calInsta2.set(Calendar.MINUTE,0);
            calInsta2.set(Calendar.SECOND,0);
            calInsta2.set(Calendar.MILLISECOND,0);

            childrenCriteria.put("field", "CREATEDTIME");
            childrenCriteria.put("condition", Operation.Conditions.BETWEEN.getKey());
            childrenCriteria.put("value", new JSONArray().put(calInsta1.getTimeInMillis()).put(calInsta2.getTimeInMillis()));
            childrenCriteria.put("logical_operator", "AND");

            children.put(childrenCriteria);
        }
    }

    @Deprecated
    public void setDateCriteria(TrainingJob meta, JSONArray children) {

        if (meta.getFromDate() != null && meta.getToDate() != null) {
            JSONObject childrenCriteria = new JSONObject();
            Calendar calInsta1 = Calendar.getInstance();
            // Time needs to be set as 00:00:00 to exclude the records for the given date
            Calendar calInsta2 = Calendar.getInstance();

            calInsta1.setTimeInMillis(meta.getFromDate());

            calInsta1.set (Calendar.HOUR_OF_DAY,0);
            calInsta1.set (Calendar.MINUTE,0);
            calInsta1.set (Calendar.SECOND,0);
            calInsta1.set (Calendar.MILLISECOND,0);

            calInsta2.setTimeInMillis(meta.getToDate());
            calInsta2.add(Calendar.DATE, +1);
            calInsta2.set(Calendar.HOUR_OF_DAY,0);
            calInsta2.set(Calendar.MINUTE,0);
            calInsta2.set(Calendar.SECOND,0);
            calInsta2.set(Calendar.MILLISECOND,0);

            childrenCriteria.put("logical_operator", "AND");
            childrenCriteria.put("field", "CREATEDTIME");
            childrenCriteria.put("condition", Operation.Conditions.BETWEEN.getKey());
            childrenCriteria.put("value", new JSONArray().put(calInsta1.getTimeInMillis()).put(calInsta2.getTimeInMillis()));

            children.put(childrenCriteria);
        }
    }
}
