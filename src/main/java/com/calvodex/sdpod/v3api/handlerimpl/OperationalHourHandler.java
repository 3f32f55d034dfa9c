/*
 * Serves operating hours as one record per site, each holding the hours of operation, the weekly
 * working days and a site reference. Access needs the parent handler's approval plus an admin,
 * coordinator or site-admin role, or permission to view the projects tab. A "site" filter is
 * captured while criteria are built and stored in the request's transient "sitesToFetch" list. The
 * list conversion then reads that list to choose which sites to show. Both list and single reads
 * build each record through getOperationalHour.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalHourHandler extends DefaultEntityHandler{
    protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

    public OperationalHourHandler(Entity entity){
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        // Even when the parent grants access, it is withdrawn unless the user holds one of the
        // three roles or may view the projects tab.
        if(isAuthorized && !apiRequest.isUserInRole("SDAdmin") && !apiRequest.isUserInRole("SDCo-ordinator") && !apiRequest.isUserInRole("SDSiteAdmin") && !ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
            isAuthorized = false;
        }
        return isAuthorized;
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        List<Long> refSites = new ArrayList<>();
        Object[] values = val instanceof Object[] ? (Object []) val : new Object[]{val};

        if(field.getName().equals("site")){
            if(values != null){
                for(Object value : values){
                    if(value != null){
                        // Each value is read through its string form, so a non-numeric site value
                        // throws NumberFormatException. A null value is kept as a null entry,
                        // which later yields a record whose site is JSON null.
                        refSites.add(Long.parseLong(value.toString()));
                    }
                    else{
                        refSites.add(null);
                    }
                }
            }
            else{
                refSites.add(null);
            }
            // Stored on the current request so that converToJSONArray lists exactly these sites,
            // in this order and with any duplicates. The criteria itself still comes from the
            // parent below.
            APIContext.getAPIRequest().setTransientValue("sitesToFetch",refSites);
        }
        return super.getCriteriaForField(field, val, comparator);
    }

    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray jsonArray = new JSONArray();
        List<Long> refSites = (List<Long>) (APIContext.getAPIRequest().getTransientValue("sitesToFetch"));
        // With no site filter, every site from getAllSite(true) is listed, followed by a null
        // entry whose record carries a null site.
        if(refSites == null){
            refSites = new ArrayList<>(ServiceDeskUtil.getInstance().getAllSite(true).keySet());
            refSites.add(null);
        }
        // Only the page the list asks for (from start_index, row_count and one more for has_more_rows).
        int from = Math.min(refSites.size(), Math.max(listInfo.getStartIndex(), 1) - 1);
        refSites = refSites.subList(from, Math.min(refSites.size(), from + listInfo.getRowCount() + 1));
        for(Long refSite : refSites){
            jsonArray.put(getOperationalHour(refSite));
        }
        return jsonArray;
    }

    /**
     * One read by id shows its site's hours and days, as the list does.
     */
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The site id comes from the first OperationalHoursDef row of the fetched object. The
        // record is then rebuilt from that site's hours and days.
        return EntityBeanObject.getNewBeanObject(entity, getOperationalHour((Long) dobj.getFirstValue("OperationalHoursDef", "SITEID")));
    }

    private JSONObject getOperationalHour(Long refSite) throws Exception {
            JSONObject jsonObject = new JSONObject();
            // Hours and days are fetched separately for the same site, null included. The record's
            // id is the id of the first OperationalHoursDef row in the hours object.
            DataObject hoursDO = ServiceDeskUtil.getInstance().getOperationalHoursDO(refSite);
            DataObject DaysDO = ServiceDeskUtil.getInstance().getOperationalDaysDO(refSite);
            jsonObject.put("id", hoursDO.getFirstValue("OperationalHoursDef", "OPERATIONALHOURSDEFID"));
            jsonObject.put("hours_of_operation", getHoursOfOperation(hoursDO));
            jsonObject.put("days_of_operation", getDaysOfOperation(DaysDO));
            jsonObject.put("site", refSite == null ? JSONObject.NULL : new JSONObject().put("id",refSite));
            return jsonObject;
    }

    private JSONObject getHoursOfOperation(DataObject hoursDO) throws Exception {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        // Times are parsed as HH:mm:ss strings from the first HoursOfOperation row, and the
        // seconds are dropped. A value in another format throws ParseException.
        Date start_time = dateFormat.parse((String) hoursDO.getFirstValue("HoursOfOperation","STARTTIME"));
        Date end_time = dateFormat.parse((String) hoursDO.getFirstValue("HoursOfOperation","ENDTIME"));

        // Convert Date to Calendar.
        Calendar c = Calendar.getInstance();
        // The formatter and the Calendar both use the default time zone, so the hour read back
        // equals the hour parsed.
        c.setTime(start_time);

        //Get the hour and minute of start_time.
        int start_hours = c.get(Calendar.HOUR_OF_DAY);
        int start_minutes = c.get(Calendar.MINUTE);

        //Get hour and minute of end_time.
        c.setTime(end_time);
        int end_hours = c.get(Calendar.HOUR_OF_DAY);
        int end_minutes = c.get(Calendar.MINUTE);

        //Adjust the hours and minutes. 23:59:00 -> 24:00
        if(start_hours == 0 && start_minutes == 0 && end_hours == 23 && end_minutes == 59){
            // For example, 00:00:00 to 23:59:59 becomes 0:00 to 24:00. An end of 23:59 with any
            // other start stays 23:59.
            end_hours = 24;
            end_minutes = 0;
        }
        JSONObject map = new JSONObject();
        map.put("start_hours",start_hours);
        map.put("start_minutes",start_minutes);
        map.put("end_hours",end_hours);
        map.put("end_minutes",end_minutes);
        return map;
    }

    private JSONArray getDaysOfOperation(DataObject daysDO) throws DataAccessException {
        // Gives one entry per DaysOfOperation row, in the order the data object yields them, with
        // weekday and isworking copied as stored.
        Iterator iter = daysDO.getRows("DaysOfOperation");
        JSONArray daysOfOperationsArray = new JSONArray();
        while(iter.hasNext()){
            Row row = (Row) iter.next();
            JSONObject dayOper = new JSONObject();
            dayOper.put("weekday",row.get("WEEKDAY")); //NO I18N
            dayOper.put("isworking",row.get("ISWORKING"));
            daysOfOperationsArray.put(dayOper);
        }
        return daysOfOperationsArray;
    }
}
