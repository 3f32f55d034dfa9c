package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOAssessmentUtil {
	
	ResourcesUtil rUtil = null;
	/**
	 * Builds one chart entry per list element except the last, because the builders in this class
	 * append a summary object as the final element. An empty or one-element list yields an empty
	 * array.
	 */
	private JSONArray getChartInfoJsonArr(String label, ArrayList<JSONObject> list, HttpServletRequest request) throws Exception{

		JSONArray dataSetArr = new JSONArray();
		int size = list.size();
		String unassigned =  rUtil.getResourceBundle(request).getString("sdp.common.unAssign");

		for(int i=0;i<size-1;i++){
			JSONObject jsonObj = list.get(i);
			JSONObject dataSetObj = new JSONObject();
			String name = (String)jsonObj.get("name");
			String color = (String)jsonObj.get("color");
			String comment = "";
			if(jsonObj.has("comments")){
				comment = (String)jsonObj.get("comments");
			}
			Long timeSpentInMinutes = (Long)jsonObj.get("timeInMinutes");

			// Unassigned slices are drawn white so they stand apart from the gray group colors.
			if(name.equals(unassigned))
				color = "#FFFFFF";

			dataSetObj.put("name", name);
			dataSetObj.put("sTime", jsonObj.get("sTime"));
			dataSetObj.put("eTime", jsonObj.get("eTime"));
			dataSetObj.put("realTime", jsonObj.get("time"));
			dataSetObj.put("time", timeSpentInMinutes);
			dataSetObj.put("color", color);
			dataSetObj.put("label", label);
			dataSetObj.put("comments", comment);

			dataSetArr.put(dataSetObj);
		}
		return dataSetArr;
	}
	
/**
 * Returns one entry per WO_Group_Info row, then a final summary object whose "Group" key holds the
 * total formatted time across rows that have a group.
 */
public ArrayList<JSONObject> getGroupObject(DataObject groupDObj, Long woID, Long slaID, Long siteID) throws Exception{
		
		ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		long totalTimeSpentByAllGroups = 0;
		String totalTimePeriodByAllGroups = "";
		int noOfGroup = 0;
		String unassigned =  bnd.getString("sdp.common.unAssign");
		Iterator<?> it = groupDObj.getRows("WO_Group_Info");
		
		while(it.hasNext()){
			JSONObject json = new JSONObject();
			Row woGroupInfosRow = (Row)it.next();
			
			Long assessId = (Long) woGroupInfosRow.get("ASSESSMENTID");
			Long groupId = (Long)woGroupInfosRow.get("GROUPID");
			Long endTime = (Long) woGroupInfosRow.get("ENDTIME");
			Long timeSpent = (Long) woGroupInfosRow.get("TIMESPENT");
			// Despite its name, this holds milliseconds until it is divided when stored under
			// "timeInMinutes".
			Long timeSpentInMinutes = 0l;
			String groupName =  bnd.getString("sdp.common.unAssign");
			String groupStartTime,groupEndTime,timePeriod;
			Criteria crit =null;
			long longTimeSpent = 0;
			if(timeSpent != null)
				timeSpentInMinutes = longTimeSpent = timeSpent.longValue();
			
			crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
			Row woAssessRow = groupDObj.getRow("WO_Assessment", crit);
			Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
			groupStartTime = "";
			if(executionTime!=null){
				// The assessment's execution time is used as the group's start time.
				groupStartTime = ServiceDeskUtil.getTimeAsString(userId, executionTime, "");
			}
			
			// A row with no end time is still open, so its time is measured up to now and any
			// stored TIMESPENT is discarded.
			if(endTime == null){
					longTimeSpent = timeSpentInMinutes = 0L;
					endTime = System.currentTimeMillis();

					Long woId = (Long) woAssessRow.get("WORKORDERID");
					Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
					Iterator<Row> slaRows = groupDObj.getRows("WO_SLA_Group_Info",slaCriteria);
					// When SLA rows exist for this assessment, their spans are summed. Rows
					// without a stored TIMESPENT are measured from their start time to now.
					if(slaRows.hasNext()){
						while(slaRows.hasNext()){
							Row slaRow = slaRows.next();
							Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");	
							if(slaTimeSpent == null){
								Long slaStartTime = (Long) slaRow.get("STARTTIME");
								slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, slaID, siteID,(groupId == null?-1:groupId) );
							}
							longTimeSpent += slaTimeSpent;
							timeSpentInMinutes += slaTimeSpent;
						}
					}
					else{
						// Without SLA rows, time runs from the assessment's execution time to now,
						// less every hold period.
						timeSpentInMinutes = getTimeSpent(woId, executionTime, endTime,slaID,siteID,groupId==null?-1:groupId);

						long totalHoldPeriod = 0;
						crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
						Iterator<?> itr = groupDObj.getRows("Hold_Period_Group", crit);
						while(itr.hasNext()){
							Row holdPeriodRow = (Row)itr.next();
							Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
							Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");	
							// A hold period that has not ended is treated as lasting until now.
							if(holdOffTime == null)
								holdOffTime = endTime;
							totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime, slaID, siteID, groupId==null?-1:groupId);
						}
						longTimeSpent = timeSpentInMinutes -= totalHoldPeriod;						
					}
			}

			// Only rows with a group add to the total, so unassigned time never counts toward the
			// "Group" summary.
			if(groupId != null)
			{
				crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),groupId, QueryConstants.EQUAL);
				Row queDefRow = groupDObj.getRow("QueueDefinition",crit);
				groupName = (String) queDefRow.get("QUEUENAME");
				
				Long siteId = (Long)queDefRow.get("SITEID");
				if(siteId != null)
				{
					groupName = groupName+ ","+  HdServiceDeskUtil.getInstance().getSiteName(siteId);
				}
				totalTimeSpentByAllGroups = totalTimeSpentByAllGroups + longTimeSpent;
			}
			groupEndTime = ServiceDeskUtil.getTimeAsString(userId, endTime, "");
			timePeriod = getFormattedTimeSpent(longTimeSpent);
			String color = "#7a7a7a";
			// Alternates two grays by row index so neighboring bars differ.
			if(noOfGroup % 2 != 0 ){
				color = "#a3a3a3";
			}
			json.put("name", groupName);
			json.put("time", timePeriod);
			// Milliseconds to whole minutes, truncated: 5,430,000 ms gives 90.
			json.put("timeInMinutes",timeSpentInMinutes / (60 * 1000));
			json.put("sTime", groupStartTime);
			json.put("eTime", groupEndTime);
			json.put("color", color);
			
			jsonList.add(json);
			noOfGroup++;
		}
		totalTimePeriodByAllGroups = getFormattedTimeSpent(totalTimeSpentByAllGroups);
		
		JSONObject json = new JSONObject();
		
		// A single unassigned row shows "-" instead of a total. The && keeps get(0) from running
		// when there are no rows.
		if((noOfGroup == 1) && (jsonList.get(0).get("name").equals(unassigned))){
			json.put("Group", "-");
		}
		else{
			json.put("Group", totalTimePeriodByAllGroups);
		}
		jsonList.add(json);
		
		return jsonList;
	}
	/**
	 * Appends one summary object with the SLA, overdue and closed-status keys to the caller's
	 * list, and returns that same list.
	 */
	public ArrayList<JSONObject> getSLAObject(ArrayList<JSONObject> jsonArrayList, DataObject slaDObj,HttpServletRequest request, Long woId) throws Exception{
		JSONObject json = new JSONObject();
		String isClosedOrResolved = "";

		Long createdTime = null;
		Long respondedTime = null;
		Long resolvedTime = null;
		Long dueByTime = null;
		Long frDueByTime = null;

		Long slaID = WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(woId);
		Long siteId = WorkOrderUtil.getInstance().getWorkorderSiteId(woId);
		Long groupId=null;
		if(slaDObj.containsTable("WorkOrder_Queue")){
			groupId = (Long)slaDObj.getFirstValue("WorkOrder_Queue", "QUEUEID");
		}
		Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isServiceRequest(woId);
		// Overdue time is measured up to now unless the work order has a positive completed time.
		Long closedTime = System.currentTimeMillis();
		boolean isFRViolated = false, isSLAViolated = false, isCompleted = false;
		Long closeStatusId = null; 

		Row woRow = slaDObj.getRow("WorkOrder");
		if(woRow != null){
			createdTime = (Long) woRow.get("CREATEDTIME");
			respondedTime = (Long) woRow.get("RESPONDEDTIME");
			resolvedTime = (Long) woRow.get("RESOLVEDTIME");
			dueByTime = (Long) woRow.get("DUEBYTIME");
			frDueByTime = (Long)woRow.get("FR_DUETIME");
			Long completedTime = (Long)woRow.get("COMPLETEDTIME");
			if(completedTime != null && completedTime > 0l){
				closedTime = completedTime;
				isCompleted = true;
			}
			if(resolvedTime != null && resolvedTime > 0l){
				isCompleted = true;
			}
		}
		Row wosRow = slaDObj.getRow("WorkOrderStates");
		if(wosRow != null){
			isFRViolated = (Boolean)wosRow.get("IS_FR_OVERDUE");
			isSLAViolated = (Boolean)wosRow.get("ISOVERDUE");
			closeStatusId = (Long)wosRow.get("STATUSID");
		}
		if(SDUtil.getStatusInternalName(closeStatusId,"").equals("Closed")){
			isClosedOrResolved = rUtil.getResourceBundle(request).getString("sdp.purchase.polist.closedpo.title");//No I18N
		}

		String slaOverDuePeriod="";
		String sladefinitionPeriod = rUtil.getResourceBundle(request).getString("sdp.admin.slaorder.nosla");
		String frSlaOverDuePeriod="";
		String frSladefinitionPeriod = rUtil.getResourceBundle(request).getString("sdp.admin.slaorder.nosla");

		// A due time of -1 or null means no SLA applies, so both SLA texts stay at the "no SLA"
		// text and both overdue texts stay empty.
		if((frDueByTime != null && frDueByTime != -1) || (dueByTime != null && dueByTime != -1)){
			Row slaDefRow = slaDObj.getRow("SLADefinition");
			Long slaTime = (long) 0;
			Long frSlaTime = (long) 0;
			Long sladefinitionTime = (long) 0;
			Long frSladefinitionTime = (long) 0;
			if(slaDefRow != null){
				slaTime = getTimeSpent(woId, createdTime, dueByTime,(slaID == null?-1:slaID),(siteId == null?-1:siteId),groupId==null?-1:groupId);

				HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "SLA", null, isCatalogTemplate);
				OperationalHourUtil.OHConf oh = OperationalHourUtil.getAllOperationalHourData(siteId,groupId==null?-1:groupId);

				sladefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(slaDetails,oh.getBaseOperationalHours());
				// A zero or negative definition time keeps the "no SLA" text.
				if(sladefinitionTime>0){
					sladefinitionPeriod = getFormattedTimeSpent(sladefinitionTime);
				}
				slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteId, "FR_SLA", null, isCatalogTemplate);
				frSlaTime= getTimeSpent(woId, createdTime, frDueByTime, (slaID == null?-1:slaID), (siteId == null?-1:siteId), groupId==null?-1:groupId);

				frSladefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(slaDetails,oh.getBaseOperationalHours());
				if(frSladefinitionTime>0){
					frSladefinitionPeriod = getFormattedTimeSpent(frSladefinitionTime);
				}
			}
			if(isFRViolated){
				Long overDueTime = null;
				// First-response overdue is the time from creation to response, minus the allowed
				// first-response time.
				if(respondedTime != null && respondedTime > 0l){
					overDueTime = getTimeSpent(woId, createdTime, respondedTime, (slaID == null?-1:slaID), (siteId == null?-1:siteId),groupId==null?-1:groupId) - frSlaTime;
				}
				else if(isCompleted){
					overDueTime = 0l;
					frSlaOverDuePeriod = rUtil.getResourceBundle(request).getString("sdp.admin.response.not.done");
				}
				else{
					overDueTime = getTimeSpent(woId, createdTime, closedTime, (slaID == null?-1:slaID), (siteId == null?-1:siteId),groupId==null?-1:groupId) - frSlaTime;
				}	
				// Only a positive overrun is shown. Zero or negative leaves the text empty.
				if(overDueTime > 0){
					frSlaOverDuePeriod = getFormattedTimeSpent(overDueTime);
				}
			}
			if(isSLAViolated){
				Long overDueTime = null;
				if(resolvedTime != null && resolvedTime > 0l){
					overDueTime = getTimeSpent(woId, createdTime, resolvedTime, (slaID == null?-1:slaID), (siteId == null?-1:siteId),groupId==null?-1:groupId) - slaTime;
				}else{
					overDueTime = getTimeSpent(woId, createdTime, closedTime,(slaID == null?-1:slaID),(siteId == null?-1:siteId),groupId==null?-1:groupId) - slaTime;
				}
				if(overDueTime > 0){
					slaOverDuePeriod = getFormattedTimeSpent(overDueTime);
				}
			}
		}
		json.put("SLA", sladefinitionPeriod);
		json.put("Overdue", slaOverDuePeriod);
		json.put("FR_SLA", frSladefinitionPeriod);
		json.put("FR_Overdue", frSlaOverDuePeriod);

		// The closed status colour and name are looked up only when the status is Closed.
		if(!isClosedOrResolved.equals("")){
			DataObject statusDefDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
			Criteria closedCriteria = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Closed", QueryConstants.EQUAL);
			Row statusRow = statusDefDO.getRow("StatusDefinition", closedCriteria);
			String statusColor = (String)statusRow.get("STATUSCOLOR");
			String statusName = (String)statusRow.get("STATUSNAME");
			json.put("closedColor" , statusColor);
			json.put("closedName" , statusName);
		}
		json.put("isClosed", isClosedOrResolved);

		jsonArrayList.add(json);
		return jsonArrayList;
	}
	/**
	 * Formats milliseconds as hours and minutes, dropping seconds. Example: 5,460,000 ms gives 1
	 * hour 31 minutes. Null counts as zero.
	 */
	private String getFormattedTimeSpent(Long time) throws Exception{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		long longTime = 0l;

		if(time != null)
			longTime = time;

		long hrs = longTime / (60 * 60 * 1000);
		long mins = (longTime / (60 * 1000) ) % 60;
		StringBuilder sb = new StringBuilder();
		
		// Exactly one hour uses the singular label and any larger count uses the plural.
		if(hrs == 1){
			sb.append(hrs);
			sb.append(" ");
		    sb.append(bnd.getString("sdp.requests.requestcost.addnewhour").toLowerCase());	
		    sb.append(" ");
		}
		else if(hrs > 1){
			sb.append(hrs);
			sb.append(" ");
			sb.append(bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours.home2"));
			sb.append(" ");
		}
		if(mins > 1){
			sb.append(mins);
			sb.append(" ");
			sb.append(bnd.getString("sdp.admin.sla.addsla.minutes").toLowerCase());
		}
		else if(mins==1){
			sb.append(" ");
			sb.append(MessageFormat.format(bnd.getString("sdp.request.assessment.minute"), mins));
		}
		// Less than a minute, including zero or null, yields the "less than" text instead of an
		// empty string.
		if("".equals(sb.toString())){
			sb.append(bnd.getString("sdp.request.assessment.less.unit"));
		}
		return sb.toString();
	}


	/**
	 * Returns null for requesters. For others the result holds summary info, three charts and
	 * per-technician and per-group sums.
	 */
	public JSONObject getAllValueAsJsonObject(HttpServletRequest request) throws Exception{
		if(HdServiceDeskUtil.getInstance().getUserType().equals("Requester")){
			return null;
		}
		Long woId = new Long(request.getParameter("woID"));
		JSONObject json = new JSONObject();
		Long slaID = WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(woId);
		// -1 stands in for a missing SLA or site in the time calculations below.
		if(slaID == null){
			slaID = -1L;
		}
		Long siteID = WorkOrderUtil.getInstance().getWorkorderSiteId(woId);
		if(siteID == null){
			siteID = -1L;
		}
		Long groupId = WorkOrderUtil.getInstance().getWorkorderGroupId(woId);

		//Object 1 - Status Info
		ArrayList<JSONObject> statusList = getRowForStatusAssessment(woId, slaID, siteID, request);

		// With no status rows nothing else is built, and "otherInfo" is an empty string.
		if(statusList.size() > 0){

			//Object 2 - Technician Info
			DataObject techDoj = getTechAssessmentDataObject(woId);
			ArrayList<JSONObject> techList = getTechObject(techDoj, request, woId, slaID, siteID);

			//Object 3 - Group Info
			DataObject groupDoj = getGroupAssessmentDataObject(woId);
			ArrayList<JSONObject> groupList = getGroupObject(groupDoj, woId, slaID, siteID);

			JSONObject otherInfoJsonObj = new JSONObject();
			// The last entry of each list is its summary object, so the otherInfo keys are read
			// from there.
			JSONObject tmpObj = statusList.get(statusList.size() - 1);

			otherInfoJsonObj.put("SLA", tmpObj.get("SLA"));
			otherInfoJsonObj.put("Overdue", tmpObj.get("Overdue"));
			otherInfoJsonObj.put("FR_SLA", tmpObj.get("FR_SLA"));
			otherInfoJsonObj.put("FR_Overdue", tmpObj.get("FR_Overdue"));
			otherInfoJsonObj.put("isClosed", tmpObj.get("isClosed"));
			if(!tmpObj.isNull("closedColor")){
				otherInfoJsonObj.put("closedColor", tmpObj.get("closedColor"));
				otherInfoJsonObj.put("closedName", tmpObj.get("closedName"));
			}
			tmpObj = techList.get(techList.size() - 1);
			otherInfoJsonObj.put("SRep", tmpObj.get("SRep"));

			tmpObj = groupList.get(groupList.size() - 1);
			otherInfoJsonObj.put("Group", tmpObj.get("Group"));

			json.put("otherInfo", otherInfoJsonObj);

			/*
			 * Logic to render data for the group chart
			 */
			String label = rUtil.getResourceBundle(request).getString("sdp.requests.common.queue");
			json.put("GroupChartInfo", getChartInfoJsonArr(label, groupList, request));
			/*
			 * Logic to render data for the technician chart
			 */
			label = rUtil.getResourceBundle(request).getString("sdp.reportcols.mod1.techname");
			json.put("TechChartInfo", getChartInfoJsonArr(label, techList, request));
			/*
			 * Logic to render data for the status chart
			 */
			label = rUtil.getResourceBundle(request).getString("sdp.requests.common.status");
			json.put("StatusChartInfo", getChartInfoJsonArr(label, statusList, request));

			HashMap<String, ArrayList<HashMap<String, String>>> map = getTechIndividualMap(techDoj, request, woId, slaID, siteID, (groupId == null ? -1 : groupId));
			JSONArray summationJSONArray = getSummationArray(woId, map, "technician");
			json.put("techSumation", summationJSONArray);

			map = getGroupIndividualMap(groupDoj, woId, slaID, siteID);
			summationJSONArray = getSummationArray(woId, map, "group");
			json.put("groupSumation", summationJSONArray);
		}
		else{
			json.put("otherInfo", "");
		}

		return json;
	}

}
