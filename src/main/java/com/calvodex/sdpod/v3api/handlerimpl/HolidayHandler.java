/*
 * Lists holidays grouped by site and adapts their history for display. When a query filters on the
 * "site" field, the requested site ids are stored on the request as the transient value
 * "sitesToFetch". Building the JSON list later reads that value, so the filter must be built
 * earlier in the same request. If no site filter was set, every site plus a null site is listed.
 * History records have the holiday date rewritten in the user's date format, both in the record's
 * "name" and in edit diffs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayHandler extends CachedEntityHandler
  {
    public HolidayHandler(Entity targetEntity)
      {
        super(targetEntity);
      }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject srcBeanObj,
        APIRequest apiRequest) throws Exception
      {
        // The parent check must pass first; the checks below can only narrow its result.
        boolean isAuthorized = super.isAuthorized(authInfo, definedRoles, srcBeanObj, apiRequest);
        if(isAuthorized)
          {
            // Users in any of the three admin or coordinator roles keep the parent's result
            // without further checks.
            if(!apiRequest.isUserInRole("SDAdmin") && !apiRequest.isUserInRole("SDCo-ordinator")
                && !apiRequest.isUserInRole("SDSiteAdmin"))
              {
                // for technician, allowed only if projects tab or releases tab is accessible
                if(!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()
                    && !ReleaseAuthUtil.getInstance().canAccessReleaseTab())
                  {
                    isAuthorized = false;
                  }
              }
          }
        return isAuthorized;
      }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception
      {
        List<Long> refSites = new ArrayList<Long>();
        // A single value is wrapped in a one-element array, so a scalar "3" gives refSites [3] and
        // a null value gives [null].
        Object values[] = (val instanceof Object[]) ? (Object[]) val : new Object[]
          { val };
        if(field.getName().equals("site"))
          {
            if(values != null)
              {
                for(Object value : values)
                  {
                    if(value != null)
                      {
                        // Each value must be numeric text; something like "abc" makes
                        // Long.parseLong throw NumberFormatException.
                        refSites.add(Long.parseLong(value.toString()));
                      }
                    else
                      {
                        refSites.add(null);
                      }
                  }
              }
            else
              {
                refSites.add(null);
              }
            // Stored on the request rather than in a field, so the site list lasts only for this
            // request and converToJSONArray can read it.
            APIContext.getAPIRequest().setTransientValue("sitesToFetch", refSites);
          }
        // The parent still builds the actual criteria from the original value; this override only
        // records the site ids.
        return super.getCriteriaForField(field, val, comparator);
      }

    @Override
    protected JSONArray converToJSONArray(APIRequest request, SelectQuery query, ListInfo listInfo) throws Exception
      {
        JSONArray jsonArray = new JSONArray();
        // Holds only what getCriteriaForField stored during this request; it is null when no site
        // filter was given.
        List<Long> refSites = (List<Long>) APIContext.getAPIRequest().getTransientValue("sitesToFetch");
        if(refSites == null)
          {
            // With no filter, every site id from getAllSite(true) is listed. The appended null
            // adds one more entry that is output with "site": null.
            refSites = new ArrayList<Long>(ServiceDeskUtil.getInstance().getAllSite(true).keySet());
            refSites.add(null);
          }
        for(Long refSite : refSites)
          {
            JSONObject jsonObject = new JSONObject();
            DataObject holidayDO = ServiceDeskUtil.getInstance().getHolidayDO(refSite);
            // Sites with no holiday rows are left out, so the array can be empty even when sites
            // exist.
            if(!holidayDO.isEmpty())
              {
                jsonObject.put("holidays", getHolidayDateObject(holidayDO));
                // A null site becomes JSON null, and any other site becomes an object holding only
                // its id, such as {"id": 3}.
                jsonObject.put("site", refSite == null ? JSONObject.NULL : new JSONObject().put("id", refSite));
                jsonArray.put(jsonObject);
              }
          }
        return jsonArray;
      }

    private JSONArray getHolidayDateObject(DataObject holidayDO) throws Exception
      {
        // Reads every HolidayDefinition row in the DataObject, in the order the iterator returns
        // them.
        Iterator iter = holidayDO.getRows("HolidayDefinition");
        JSONArray dates = new JSONArray();
        while(iter.hasNext())
          {
            Row row = (Row) iter.next();
            JSONObject jsonObject = new JSONObject();
            // HOLIDAYDATE must be set, because getTime is called on the value without a null
            // check.
            Date date = (Date) row.get("HOLIDAYDATE");
            JSONObject dateObj = APIFrameworkUtil.getDateTimeObject(date.getTime());
            jsonObject.put("holiday_date", dateObj);
            jsonObject.put("isrecurring", row.get("ISRECURRING"));
            jsonObject.put("description", row.get("DESCRIPTION"));
            jsonObject.put("id", row.get("HOLIDAYDEFINITIONID"));
            dates.put(jsonObject);
          }
        return dates;
      }

    protected Field getNameField(Entity entityObj)
      {
        // Prefers a field named "name" and falls back to "holiday_date" when the entity has none.
        Field field = EntityFields.getFieldByName(entityObj, "name");
        if(field == null)
          {
            field = EntityFields.getFieldByName(entityObj, "holiday_date");
          }
        return field;
      }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception
      {
        super.transformHistoryJson(historyJson, historyRowData);

        // The output uses the current user's date format, so the same record reads differently for
        // different users.
        Long userid = ServiceDeskUtil.getInstance().getUserId();
        String userDateFormat = ServiceDeskUtil.getInstance().getDateFormatForUser(userid);
        DateFormat df = new SimpleDateFormat(userDateFormat);

        // Expects the parent's JSON to contain a "holiday" object; opt on a missing object would
        // throw a NullPointerException.
        JSONObject holidayJSON = historyJson.optJSONObject("holiday");
        Object date = holidayJSON.opt("holiday_date");

        if(date != null)
          {
            // A string without "-" is taken as epoch milliseconds, so "86400000" is parsed and
            // then formatted. A string containing "-" is taken as already formatted.
            if(date instanceof String && !date.toString().contains("-"))
              {
                date = df.format(new Date(Long.parseLong((String) date)));
              }

            else
              {
                // DateFormat.format accepts a Date or a Number of milliseconds; any other type is
                // kept as its string form.
                date = (date instanceof Date || date instanceof Number) ? df.format(date) : date.toString();
              }
            // The date is moved from "holiday_date" to "name", so a holiday's history shows its
            // date as its name.
            holidayJSON.remove("holiday_date");
            holidayJSON.put("name", date);
          }
        // Only operations whose name starts with "edit" have their diff converted; for these the
        // "diff" array must be present.
        if(historyRowData.getString("OPERATION").startsWith("edit"))
          {
            JSONArray diffJSONArray = historyJson.getJSONArray("diff");
            // Handling date in diff
            for(int i = 0; i < diffJSONArray.length(); i++)
              {
                JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
                JSONObject field = unitJSONObject.getJSONObject("field");
                String fieldName = field.optString("name");
                if(fieldName.equals("holiday_date"))
                  {
                    // optLong gives 0 when a value is missing, and 0 is formatted as the epoch
                    // start rather than left empty.
                    Long previous_value = unitJSONObject.optLong("previous_value");
                    Long current_value = unitJSONObject.optLong("current_value");
                    unitJSONObject.put("previous_value", df.format(new Date(previous_value)));
                    unitJSONObject.put("current_value", df.format(new Date(current_value)));
                  }
              }
          }
        return historyJson;
      }

  }
