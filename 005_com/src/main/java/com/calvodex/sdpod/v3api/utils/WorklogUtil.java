/*
 * Provides worklog helpers for the API layer through one lazily created shared instance. Start
 * time, end time and time spent are converted into one another, either by plain millisecond
 * arithmetic or by counting only a site's operational hours. Other methods look up the task that
 * owns a charge and the milestone that owns a task, and find the site of the parent entity named
 * by the current request's navigation info. They also total the time and charges linked to that
 * parent and fill an owner field's default value from the requesting user. The methods keep no
 * state of their own beyond the shared instance.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class WorklogUtil {
	/**
	 * Holds the shared instance, set by getInstance on first use.
	 */
	private static WorklogUtil instance;
	
    private static Logger logger = Logger.getLogger(WorklogUtil.class.getName());
	
	/**
	 * Creates the instance on the first call and returns the stored one on later calls.
	 */
	public static WorklogUtil getInstance(){
		if(instance != null){
			return instance;
		}
		instance = new WorklogUtil();
        return instance;
	}

	/**
	 * Reads the AllowNullTimeEntry setting of the Worklog group. Boolean.valueOf gives true only
	 * for the text "true" in any letter case, so a missing value or any other text yields false.
	 * Any exception is logged and also yields false.
	 */
	public Boolean isNullTimeEntryAllowed(){
		try {
			String isNullTimeEntryAllowed = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowNullTimeEntry","Worklog");
			return Boolean.valueOf(isNullTimeEntryAllowed);
		}catch(Exception e) {
			logger.severe("Exception while fetching AllowNullTimeEntry from Golbal Config");
			e.printStackTrace();
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Returns null for a null time. Otherwise the TIMEDIFF field type splits the milliseconds into
	 * hours and minutes, which are joined as "<hours> Hrs <minutes> Mins".
	 */
	public String getTimeSpentDisplayString(Long milliSecTime, Field field) throws Exception {
		String dispVal = null;
		if(milliSecTime!=null) {
			JSONObject timeSpentJSON = (JSONObject) FieldType.TIMEDIFF.getValueToDisplay(milliSecTime,field);
			dispVal = timeSpentJSON.getString("hours")+" Hrs "+timeSpentJSON.getString("minutes")+" Mins";
		}
		return dispVal;
	}

	/**
	 * With calendar hours the result is the plain difference: start 1000 and end 4600 give 3600
	 * ms. Otherwise only the site's operational hours between the two instants are counted. In the
	 * calendar branch both times are unboxed, so neither may be null.
	 */
	public Long calculateTimeSpent(Long startTime, Long endTime, boolean isCalendarHoursConsidered, Long parentSiteID) throws Exception {
		Long calcTimeSpent = 0L;
		if (isCalendarHoursConsidered) {
			calcTimeSpent = endTime - startTime;
		} else {
			calcTimeSpent = WorkOrderTimerUtil.getInstance().getOperationalHours(startTime, endTime, parentSiteID, false, false, false);
		}
		return calcTimeSpent;
	}
	
	/**
	 * Inverse of calculateTimeSpent. With calendar hours the end is start plus time spent, e.g.
	 * 6400 + 3600 = 10000; otherwise SLAUtil.findTime works forward from the start over the site's
	 * hours.
	 */
	public Long calculateEndTime(Long startTime,Long timeSpent, boolean isCalendarHoursConsidered, Long parentSiteID) throws Exception {
		Long endTime = null;
		if (isCalendarHoursConsidered) {
			endTime = startTime + timeSpent;
		} else {
			endTime = SLAUtil.getInstance().findTime(startTime, timeSpent, parentSiteID, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
		}
		return endTime;
	}

	/**
	 * Mirror of calculateEndTime. The calendar case subtracts, e.g. 10000 - 3600 = 6400, and the
	 * other case passes the negated time spent to the same findTime call used for end times.
	 */
	public Long calculateStartTime(Long endTime,Long timeSpent, boolean isCalendarHoursConsidered, Long parentSiteID) throws Exception {
		Long startTime = null;
		if (isCalendarHoursConsidered) {
			startTime = endTime - timeSpent;
		} else {
			startTime = SLAUtil.getInstance().findTime(endTime, -timeSpent, parentSiteID, false, false, false);
		}
		return startTime;
	}
	
	/**
	 * The TaskToCharge row whose CHARGEID equals the given ID supplies TASKID, or null if there is
	 * no such row.
	 */
	public Long getParentTaskID(Long worklogID) throws Exception {
		return getTaskIDMilestoneID(worklogID, "TaskToCharge", "TASKID", "CHARGEID");
	}
	
	/**
	 * Matches TASKID in TaskToProjects and returns that row's MILESTONEID, or null.
	 */
	public Long getParentMilestoneID(Long taskID) throws Exception {
		return getTaskIDMilestoneID(taskID, "TaskToProjects", "MILESTONEID", "TASKID");
	}
	
	/**
	 * Shared lookup for the two methods above. It selects all columns of the table where
	 * entityIDColumn matches entityID and returns selectColumn from the first row. An empty result
	 * gives null, and when several rows match only the first is used.
	 */
	public Long getTaskIDMilestoneID (Long entityID, String table, String selectColumn, String entityIDColumn) throws Exception {
		SelectQueryImpl sq= new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		sq.setCriteria(new Criteria(Column.getColumn(table, entityIDColumn), entityID, 0));
		DataObject dob=(DataObject) DataAccessUtil.getInstance().get(sq);
		if(dob.isEmpty()) {
			return null;
		} else {
			return (Long) dob.getFirstValue(table, selectColumn);
		}
	}
	
	
	/**
	 * Uses the navigation info of the current API context. The parent entity's identifier field
	 * gives the table and key column, the parent ID picks the row, and that row's SITEID is
	 * returned.
	 */
	public Long getParentSiteID() throws Exception {
		NavigationInfo navInfo = APIContext.getNavigationInfo();
		Field identifierField =  navInfo.getParentEntity().getIdentifierField();
		String parentTableName = identifierField.getTableName();
		String identifierColName = identifierField.getColumnName();
		Long parentID = navInfo.getParentId();
		
		SelectQueryImpl sq= new SelectQueryImpl(Table.getTable(parentTableName));
		sq.addSelectColumn(Column.getColumn(parentTableName, identifierColName));
		sq.addSelectColumn(Column.getColumn(parentTableName, "SITEID"));
		sq.setCriteria(new Criteria(Column.getColumn(parentTableName, identifierColName), parentID, 0));
		DataObject dob=(DataObject) DataAccessUtil.getInstance().get(sq);
		return (Long) dob.getFirstValue(parentTableName, "SITEID");
	}

	//sums the time spent and total charge of the charges linked to the parent entity
	public JSONObject getSummary(APIRequest apiRequest) throws Exception {
		// The reference table links charges to the parent. The parent entity's history foreign-key
		// column is the column in it that holds the parent ID.
		String refTableName = apiRequest.navigationInfo.getRefField().getTableName();
		String refTableIDColumn = apiRequest.navigationInfo.getParentEntity().getHistoryFKCol();
		SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("ChargesTable"));
		// The two sums are selected in this order, so row 0 column 0 below is total time spent and
		// column 1 is total charge.
		sql.addSelectColumn(Column.getColumn("ChargesTable", "TIMESPENT").summation());
		sql.addSelectColumn(Column.getColumn("ChargesTable", "TOTAL_CHARGE").summation());
		sql.addJoin(new Join("ChargesTable",refTableName,new String[]{"CHARGEID"},new String[]{"CHARGEID"},1));
		sql.setCriteria(new Criteria(Column.getColumn(refTableName, refTableIDColumn), apiRequest.navigationInfo.getParentId(), 0));
		CVTableModelImpl model = (CVTableModelImpl) HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
		JSONObject summaryJSON = new JSONObject();
		// Time spent is turned from milliseconds into hours and minutes. The charge total is added
		// only when the user may view cost per hour; otherwise the key is left out.
		summaryJSON.put("timespentSum",CommonUtil.getInstance().getHrs_MinsFromMillis((Long)  model.getValueAt(0, 0),null));
		if(CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
			summaryJSON.put("totalChargeSum",model.getValueAt(0, 1));
		} 
		return summaryJSON;
	}
	
	public void addDefaultValueForOwner(APIRequest apiRequest, JSONObject owner) throws Exception{
		// Builds a list_info filter for the user whose id equals the requesting user's ID. The
		// filter is sent with a GET for allowed values to the owner field's href.
		String search_crit = "{\"search_criteria\":[{\"field\":\"id\",\"values\":["+apiRequest.userId+"],\"condition\":\"is\"}]}";
		JSONObject listInfo = new JSONObject().put("list_info", new JSONObject(search_crit));
		APIRequest apiReq = SDPAPIUtil.invokeConvenienceOperation("user",null, owner.getString("href"),EntityOperation.GET,listInfo,apiRequest.userId,"allowed_values",null,true,true,false,false,null,false);	
		JSONObject ownerJSON = ((AllowedValues)apiReq.result.er).getAllowedValuesAsJSON();
		// Writes into the passed owner object: the first allowed owner becomes default_value, or
		// JSON null when the owner list is empty.
		owner.put("default_value", ownerJSON.getJSONArray("owner").length() == 0 ? JSONObject.NULL : ownerJSON.getJSONArray("owner").getJSONObject(0));
	}
}
