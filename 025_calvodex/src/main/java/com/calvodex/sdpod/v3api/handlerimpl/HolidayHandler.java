/*
 * Serves the holiday entity through the cached handler, but builds its list response site by site
 * instead of from the query rows. getCriteriaForField stores any "site" filter values as a
 * transient value on the current API request. converToJSONArray later reads that list back to
 * decide whose holiday sets to load, so the criteria step must run earlier in the same request for
 * a site filter to take effect. Access also requires one of three permissions on top of the parent
 * check. History entries are rewritten so holiday dates appear in the current user's date format.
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

	public HolidayHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * Starts from the parent decision and can only narrow it. A request the parent allows is
	 * denied only when the user lacks the ViewResourceManagement role and can see neither the
	 * projects tab nor the release tab; any one of the three keeps access.
	 */
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray violatedRules, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean isAuthorized = super.isAuthorized(authInfo, violatedRules, eob, apiRequest);
		if (isAuthorized) {
			if (!apiRequest.isUserInRole("ViewResourceManagement") && !ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() && !ReleaseAuthUtil.getInstance().canAccessReleaseTab()) {
				isAuthorized = false;
			}
		}
		return isAuthorized;
	}
	
	//Remembers the requested sites so that only their holidays are listed.
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception{
		List<Long> refSites = new ArrayList<Long>();
		// A single value is wrapped in a one-element array so one loop covers scalar and
		// multi-valued filters, e.g. "5" becomes ["5"] and then the list [5].
		Object[] values = (val instanceof Object[]) ? (Object[])val : new Object[]{val};
		if(field.getName().equals("site"))
		{
			if(values!=null)
			{
				for(Object value : values)
			 	{
					if(value!=null)
					{
						// Long.parseLong throws NumberFormatException for a non-numeric site
						// value, which fails the request.
						refSites.add(Long.parseLong(value.toString()));
			 		}
					else
					{
						// A null entry stays in the list, so converToJSONArray looks up holidays
						// for a null site and reports that entry's site as JSON null.
						refSites.add(null);
					}
			 	}
			}
			else
			{
				refSites.add(null);
			}
			
			APIContext.getAPIRequest().setTransientValue("sitesToFetch", refSites);
		}
		return super.getCriteriaForField(field, val, comparator);
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray jsonArray = new JSONArray();
		// Holds the list stored by getCriteriaForField, or null when no site filter was applied in
		// this request.
		List<Long> refSites = (List<Long>) APIContext.getAPIRequest().getTransientValue("sitesToFetch");
		
		if(refSites==null)
		{
			// Without a filter every site from getAllSite(true) is listed, plus a null entry for
			// holidays not tied to a site.
			refSites = new ArrayList<Long>(ServiceDeskUtil.getInstance().getAllSite(true).keySet());
			refSites.add(null);
		}
		
		for(Long refSite : refSites)
		{
			JSONObject jsonObject = new JSONObject();
			
			DataObject holidayDO = ServiceDeskUtil.getInstance().getHolidayDO(refSite);
			
			// Sites with no holiday rows are left out, so the array can be shorter than refSites
			// or empty.
			if(!holidayDO.isEmpty())
			{
				jsonObject.put("holidays", getHolidayDateObject(holidayDO));
				// The site is written as {"id": 5} for site 5, or as JSON null for the null entry.
				jsonObject.put("site", (refSite==null) ? JSONObject.NULL : new JSONObject().put("id", refSite));
				jsonArray.put(jsonObject);
			}
		}
		
		return jsonArray;
	}
	
	/**
	 * Turns each HolidayDefinition row into a JSON object, converting the stored date to its epoch
	 * milliseconds for the API date-time shape, in the order the rows are iterated.
	 */
	private JSONArray getHolidayDateObject(DataObject holidayDO) throws Exception
	{
		Iterator iter = holidayDO.getRows("HolidayDefinition");
	 	JSONArray dates = new JSONArray();
	 	while(iter.hasNext()){
	 		Row row = (Row)iter.next();
	 		JSONObject jsonObject = new JSONObject();
	 		Date date = (Date)row.get("HOLIDAYDATE");
	 		JSONObject dateObj = APIFrameworkUtil.getDateTimeObject(date.getTime());
	 		jsonObject.put("holiday_date", dateObj);
	 		jsonObject.put("isrecurring", row.get("ISRECURRING"));
	 		jsonObject.put("description", row.get("DESCRIPTION"));
	 		jsonObject.put("id", row.get("HOLIDAYDEFINITIONID"));
	 		dates.put(jsonObject);
	 	}
	 	return dates;
	}
	
	@Override
	public Field getPrimaryField(Entity entity) {
		Field field = EntityFields.getFieldByName(entity,"name");
		if(field==null) {
			field = EntityFields.getFieldByName(entity,"holiday_date");
		}
		return field;
		}

	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		super.transformHistoryJson(historyJson, historyRowData);
		Long userid = ServiceDeskUtil.getInstance().getUserId();
		// Formats with the current user's own date pattern, so the same history reads differently
		// for each user.
		String userDateFormat = ServiceDeskUtil.getInstance().getDateFormatForUser(userid);
		DateFormat df = new SimpleDateFormat(userDateFormat);
		JSONObject holidayJSON = historyJson.optJSONObject("holiday");
		Object date = holidayJSON.opt("holiday_date");
		if(date != null) {
			//if its an epoch value
			if(!date.toString().contains("-")) {
				date = df.format(new Date(Long.parseLong((String)date)));
			}
			else {
				date = (date instanceof Date) ? df.format(date) : date.toString();
			}
			// The formatted date is moved from "holiday_date" to the "name" key of the holiday
			// object.
			holidayJSON.remove("holiday_date");
			holidayJSON.put("name", date);
		}
		// diff array contains the value only for edit history. so need to format the date if edit history		
		if (historyRowData.getString("OPERATION").startsWith("edit")) {
			JSONArray diffJSONArray = historyJson.getJSONArray("diff");
			for (int i = 0; i < diffJSONArray.length(); i++) {
				JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
				JSONObject field = unitJSONObject.getJSONObject("field");
				String fieldName = field.optString("name");
				if (fieldName.equals("holiday_date")) {
					// optLong yields 0 when a side is missing, and 0 is then formatted as the
					// epoch start date.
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
