package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOAssessmentUtil {
	 
	   ResourcesUtil rUtil = null;
       private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName() );
       
       public ArrayList<JSONObject> getSLAObject(ArrayList<JSONObject> jsonArrayList,DataObject slaDObj,HttpServletRequest request,Long woId)throws Exception{
    	   JSONObject json = new JSONObject();
		   Long createdTime = null,respondedTime=null,resolvedTime=null,dueByTime=null,frDueByTime=null;
		   // This defaults to now, so an unfinished request is measured up to the present. A
		   // positive COMPLETEDTIME replaces it.
		   Long closedTime = System.currentTimeMillis();
		   boolean isFRViolated =false,isSLAViolated = false;
		   Long closeStatusId = null;
		   Row woRow = slaDObj.getRow("WorkOrder");
		   if(woRow!=null){
			   createdTime = (Long) woRow.get("CREATEDTIME");
			   respondedTime = (Long) woRow.get("RESPONDEDTIME");
			   resolvedTime = (Long) woRow.get("RESOLVEDTIME");
			   dueByTime = (Long) woRow.get("DUEBYTIME");
			   frDueByTime = (Long) woRow.get("FR_DUETIME");
				Long completedTime = (Long) woRow.get("COMPLETEDTIME");
				if (completedTime != null && completedTime > 0) {
					closedTime = completedTime;
				}
		   }
		   Row wosRow = slaDObj.getRow("WorkOrderStates");
		   if(wosRow!=null){
			   isFRViolated = (Boolean) wosRow.get("IS_FR_OVERDUE");
			   isSLAViolated = (Boolean) wosRow.get("ISOVERDUE");
			   closeStatusId = (Long) wosRow.get("STATUSID");
		   }
		   String isClosedOrResolved = "";
		   // The status is matched by internal name, not by display name. Only "Closed" sets
		   // isClosedOrResolved, which later decides whether closedColor and closedName are added.
		   if (SDUtil.getStatusInternalName(closeStatusId, "").equals("Closed")) {
			    isClosedOrResolved = rUtil.getResourceBundle(request).getString("sdp.purchase.polist.closedpo.title");
			   
		   }
		   String slaPeriod = rUtil.getResourceBundle(request).getString("sdp.admin.slaorder.nosla");
		   String frSlaPeriod = rUtil.getResourceBundle(request).getString("sdp.admin.slaorder.nosla");
		   String slaOverDuePeriod = ""; 
		   String frSlaOverDuePeriod = ""; 
		   // A due time of -1 or null means that SLA was never applied. Both periods then keep the
		   // "no SLA" text, and both overdue values stay empty.
		   if((frDueByTime!=null  && frDueByTime != -1) || (dueByTime!=null && dueByTime!=-1)){
    		   Row slaDefRow = slaDObj.getRow("SLADefinition");
    		   Long slaTime = 0L,frSlaTime=0L;
    		   if(slaDefRow!=null){
    			   Long slaDays = (Long)slaDefRow.get("DUEBYDAYS");
    			   Long slaHours = (Long)slaDefRow.get("DUEBYHOURS");
    			   Long slaMin = (Long)slaDefRow.get("DUEBYMINUTES");
    			   Long frSlaDays = (Long)slaDefRow.get("FR_DUEBYDAYS");
    			   Long frSlaHours = (Long)slaDefRow.get("FR_DUEBYHOURS");
    			   Long frSlaMin = (Long)slaDefRow.get("FR_DUEBYMINUTES");
    			   slaTime = getSLATimeForAssessment(slaDays,slaHours,slaMin);
    			   if(slaTime>0)
    			   slaPeriod = getFormattedTimeSpent(slaTime,request);
    			   frSlaTime = getSLATimeForAssessment(frSlaDays,frSlaHours,frSlaMin);
    			   if(frSlaTime>0)
        			   frSlaPeriod =  getFormattedTimeSpent(frSlaTime,request);
    		   }
    		   // Overdue is the elapsed time minus the SLA length. Elapsed time runs from creation
    		   // to the first response, or to closedTime when there has been no response yet. Only
    		   // a positive result is shown.
    		   if(isFRViolated){
    			   Long overDueTime = null;
    			   if(respondedTime!=null && respondedTime>0)
    			   	  overDueTime = getTimeSpentInMinutes(woId,createdTime,respondedTime)-frSlaTime;
    			   else
    				   overDueTime = getTimeSpentInMinutes(woId,createdTime,closedTime)-frSlaTime;
    			   if(overDueTime>0)
    			   frSlaOverDuePeriod = getFormattedTimeSpent(overDueTime,request);
    		   }
    		   // This uses the resolution time as the end point when it is set, and otherwise
    		   // closedTime. A result of zero or less leaves Overdue empty.
    		   if(isSLAViolated){
    			   Long overDueTime = null;
    			   if(resolvedTime!=null && resolvedTime>0)
    				  overDueTime = getTimeSpentInMinutes(woId,createdTime,resolvedTime)-slaTime;
    			   else
    				  overDueTime = getTimeSpentInMinutes(woId,createdTime,closedTime)-slaTime;
    			   if(overDueTime>0)
    			   slaOverDuePeriod = getFormattedTimeSpent(overDueTime,request);
    		   }
    	   }
		   // These four keys are always set. They fall back to the "no SLA" text or to empty
		   // strings when nothing applies.
		   json.put("SLA",slaPeriod);
		   json.put("Overdue",slaOverDuePeriod);
		   json.put("FR_SLA",frSlaPeriod);
		   json.put("FR_Overdue",frSlaOverDuePeriod);
		   if (!isClosedOrResolved.equals("")) {
			   DataObject statusDefDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
			   Criteria closedCriteria = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Closed", 0);
			   Row statusRow = statusDefDO.getRow("StatusDefinition", closedCriteria);

			   String statusColor = (String) statusRow.get("STATUSCOLOR");
			   String statusName = (String) statusRow.get("STATUSNAME");
			   json.put("closedColor", statusColor);
			   json.put("closedName", statusName);
		   }
		   json.put("isClosed", isClosedOrResolved);
		   // The result goes at the end of the caller's list, where getAllValueAsJsonObject reads
		   // it as the summary row.
		   jsonArrayList.add(json);
		   return jsonArrayList;
       }
       
       /**
        * The input is in minutes. For example, 125 gives "2 hours 5 minutes", 60 gives "1 hour",
        * and 0 gives the "less than a unit" text. A null input counts as 0.
        */
       private String getFormattedTimeSpent (Long time,HttpServletRequest request) throws Exception {
           long longTime = 0;
           if(time != null) {
               longTime = time;
           }
           long hrs = longTime / 60;
           long mins = longTime % 60;
           StringBuilder sb = new StringBuilder();
           if(hrs == 1) {
        	   sb.append(hrs);
        	   sb.append(" ");
               sb.append(rUtil.getResourceBundle(request).getString("sdp.requests.requestcost.addnewhour").toLowerCase());
               sb.append(" ");
           }
           else if(hrs > 1) {
        	   sb.append(hrs);
        	   sb.append(" ");
               sb.append(rUtil.getResourceBundle(request).getString("sdp.admin.leftpanel.helpdesk.operatinghours.home2"));
               sb.append(" ");
           }
           if(mins > 1) {
        	   sb.append(mins);
        	   sb.append(" ");
               sb.append(rUtil.getResourceBundle(request).getString("sdp.admin.sla.addsla.minutes").toLowerCase());
           } 
           else if(mins == 1) {
               sb.append(" ");
               sb.append(MessageFormat.format(rUtil.getResourceBundle(request).getString("sdp.request.assessment.minute"), mins));
           }
           // Nothing was appended when both hours and minutes are zero, so the fallback text keeps
           // the result non-empty.
           if("".equals(sb.toString())) {
        	   sb.append(rUtil.getResourceBundle(request).getString("sdp.request.assessment.less.unit"));
           }
           return sb.toString();
       }
       
       /**
        * Requesters get null instead of the assessment data. woID must be a number, since new Long
        * throws NumberFormatException otherwise.
        */
       public JSONObject getAllValueAsJsonObject(HttpServletRequest request) throws Exception  {
    	   if(HdServiceDeskUtil.getInstance().getUserType().equals("Requester"))
    		   return null;
    	   String woId = request.getParameter("woID");
    	   JSONObject json = new JSONObject();
           ArrayList<JSONObject> statusList = getRowForStatusAssessment(new Long(woId),request);
           // With no status entries, otherInfo is an empty string and no chart or summation keys
           // are added.
           if(statusList.size()>0){
	           DataObject techDoj = getTechAssessmentDataObject(new Long(woId));
	           ArrayList<JSONObject> techList = getTechObject(techDoj,request);
	           DataObject groupDoj = getGroupAssessmentDataObject(new Long(woId));
	           ArrayList<JSONObject> groupList = getGroupObject(groupDoj,request);
	           JSONObject otherInfoJsonObj = new JSONObject();
	           JSONObject tmpObj = statusList.get(statusList.size()-1);
	           otherInfoJsonObj.put("SLA", tmpObj.get("SLA"));
	           otherInfoJsonObj.put("Overdue", tmpObj.get("Overdue"));
	           otherInfoJsonObj.put("FR_SLA", tmpObj.get("FR_SLA"));
	           otherInfoJsonObj.put("FR_Overdue", tmpObj.get("FR_Overdue"));
			   otherInfoJsonObj.put("isClosed", tmpObj.get("isClosed"));
			   // closedColor and closedName exist only when the request is closed.
			   if(!tmpObj.isNull("closedColor")){
				   otherInfoJsonObj.put("closedColor", tmpObj.get("closedColor"));
				   otherInfoJsonObj.put("closedName", tmpObj.get("closedName"));
			   }
	           // This takes the last tech and group entries as summary rows, so each list must
	           // hold at least one entry.
	           tmpObj = techList.get(techList.size()-1);
	           otherInfoJsonObj.put("SRep", tmpObj.get("SRep"));
	           tmpObj = groupList.get(groupList.size()-1);
	           otherInfoJsonObj.put("Group", tmpObj.get("Group"));
	           json.put( "otherInfo",otherInfoJsonObj);
	           String label = rUtil.getResourceBundle(request).getString("sdp.requests.common.queue");
	           json.put("GroupChartInfo",getChartInfoJsonArr(label, groupList,request) );
	           label = rUtil.getResourceBundle(request).getString("sdp.reportcols.mod1.techname");
	           json.put("TechChartInfo",getChartInfoJsonArr(label, techList,request) );
	           label = rUtil.getResourceBundle(request).getString("sdp.requests.common.status");
	           json.put("StatusChartInfo",getChartInfoJsonArr(label, statusList,request) );
	           HashMap<String, ArrayList<HashMap<String,String>>> map = getTechIndividualMap(techDoj,request);
	           JSONArray summationJSONArray = getSummationArray(map,request);
	           json.put("techSumation", summationJSONArray);
	           map = getGroupIndividualMap(groupDoj,request);
	           summationJSONArray = getSummationArray(map,request);
	           json.put("groupSumation", summationJSONArray);
           }
           else{
        	   json.put( "otherInfo","");
           }
           return  json;
       }

	private JSONArray getChartInfoJsonArr(String label, ArrayList<JSONObject> list,HttpServletRequest request) throws Exception {
		JSONArray dataSetArr = new JSONArray();
		int size =list.size();
		String unassigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
		// The last entry of each list is left out because it carries the summary fields that
		// getAllValueAsJsonObject copies into otherInfo, not a chart period. For status lists,
		// getSLAObject appends that entry.
		for(int i=0;i<size-1;i++){
			JSONObject jsonObj = list.get(i);
			JSONObject dataSetObj = new JSONObject();
			String name = (String)jsonObj.get("name");
			String color = (String)jsonObj.get("color");
			String comment = "";
			if(jsonObj.has("comments"))
				 comment = (String)jsonObj.get("comments");
			Long timeSpentInMinutes = (Long)jsonObj.get("timeInMinutes");
			// Periods for the "unassigned" name are drawn in white.
			if(name.equals(unassigned)){
				color = "#FFFFFF";
			}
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
     
     private LinkedHashMap<String, ArrayList<HashMap<String,String>>> getGroupIndividualMap(DataObject groupDoj,HttpServletRequest request) {
 		 LinkedHashMap<String, ArrayList<HashMap<String,String>>> map = new LinkedHashMap<String, ArrayList<HashMap<String,String>>>();
 		 Long currentTime = System.currentTimeMillis();
 		 try {
			Iterator<?> it = groupDoj.getRows("WO_Group_Info");
			while(it.hasNext()){
				Row wo_Group_InfoRow = (Row)it.next();
				Long groupId = (Long)wo_Group_InfoRow.get("GROUPID");
				Long timeSpent = (Long)wo_Group_InfoRow.get("TIMESPENT");
				Long endTime = (Long)wo_Group_InfoRow.get("ENDTIME");
				Long assessmentId = (Long)wo_Group_InfoRow.get("ASSESSMENTID");
				Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0);
				Long startTime = (Long)groupDoj.getValue("WO_Assessment", "EXECUTEDTIME", crit);
				Long woId = (Long)groupDoj.getValue("WO_Assessment", "WORKORDERID", crit);
				ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
				HashMap<String,String> keyMap = new HashMap<String,String>();
				keyMap.put("sTime", startTime.toString());
				// An assessment with no ENDTIME is still open, so it is measured up to now. Hold
				// periods on it are subtracted, and a hold with no HOLD_OFF_TIME also runs to now.
				// For example, a start 120 minutes ago with one finished 30-minute hold gives 90.
				if(endTime == null){
					endTime = currentTime;
					long totalTimeSpent = getTimeSpentInMinutes(woId,startTime,currentTime);
					long totalHoldPeriod = 0;
					crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, 0);
					Iterator<?> itr = groupDoj.getRows("Hold_Period_Group", crit);
					while(itr.hasNext()){
						Row holdPeriodRow = (Row)itr.next();
						Long holdTime =  (Long)holdPeriodRow.get("HOLD_TIME");
						Long holdOffTime = (Long)holdPeriodRow.get("HOLD_OFF_TIME");
						if(holdOffTime == null) holdOffTime= currentTime;
						totalHoldPeriod += getTimeSpentInMinutes(woId,holdTime,holdOffTime);
					}
					timeSpent = totalTimeSpent - totalHoldPeriod;
				}
				keyMap.put("eTime", endTime.toString());
				if(timeSpent == null){
					timeSpent = 0L;
				}
				keyMap.put("timespent", timeSpent.toString());
				// summationTime holds the same minutes as timespent and is what getSummationArray
				// adds up.
				keyMap.put("summationTime", timeSpent.toString());
				list.add(keyMap);
				crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
				String groupName = (String)groupDoj.getValue("QueueDefinition", "QUEUENAME", crit);
				// A row with no matching queue is filed under the "unassigned" label, so all such
				// rows merge into one entry.
				if(groupName == null){
					groupName = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
				}
				// Rows sharing a group name are merged under one key. LinkedHashMap keeps the
				// order in which each name was first seen.
				if(map.containsKey(groupName)){
					ArrayList<HashMap<String,String>> processList = map.get(groupName);
					processList.add(keyMap);
					map.put(groupName, processList);
				}
				else{
					map.put(groupName, list);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"exception  while geting group map  "+e);
		}
		 return map;
	}

     
     private LinkedHashMap<String, ArrayList<HashMap<String,String>>> getTechIndividualMap(DataObject techDoj,HttpServletRequest request) {
		 LinkedHashMap<String, ArrayList<HashMap<String,String>>> map = new LinkedHashMap<String, ArrayList<HashMap<String,String>>>();
		 Long currentTime = System.currentTimeMillis();
		 try {
			Iterator<?> it = techDoj.getRows("WO_Tech_Info");
			while(it.hasNext()){
				Row wo_Tech_InfoRow = (Row)it.next();
				Long techId = (Long)wo_Tech_InfoRow.get("TECHNICIANID");
				Long timeSpent = (Long)wo_Tech_InfoRow.get("TIMESPENT");
				Long endTime = (Long)wo_Tech_InfoRow.get("ENDTIME");
				Long assessmentId = (Long)wo_Tech_InfoRow.get("ASSESSMENTID");
				Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0);
				Long startTime = (Long)techDoj.getValue("WO_Assessment", "EXECUTEDTIME", crit);
				Long woId = (Long)techDoj.getValue("WO_Assessment", "WORKORDERID", crit);
				ArrayList<HashMap<String,String>> list = new ArrayList<HashMap<String,String>>();
				HashMap<String,String> keyMap = new HashMap<String,String>();
				keyMap.put("sTime", startTime.toString());
				// An open assessment is measured up to now, less its hold periods. An unfinished
				// hold counts until now, as in the group map.
				if(endTime == null){
					endTime = currentTime;
					long totalTimeSpent = getTimeSpentInMinutes(woId,startTime,currentTime);
					long totalHoldPeriod = 0;
					crit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessmentId, 0);
					Iterator<?> itr = techDoj.getRows("Hold_Period_Tech", crit);
					while(itr.hasNext()){
						Row holdPeriodRow = (Row)itr.next();
						Long holdTime =  (Long)holdPeriodRow.get("HOLD_TIME");
						Long holdOffTime = (Long)holdPeriodRow.get("HOLD_OFF_TIME");
						if(holdOffTime == null) holdOffTime= currentTime;
						totalHoldPeriod += getTimeSpentInMinutes(woId,holdTime,holdOffTime);
					}
					timeSpent = totalTimeSpent - totalHoldPeriod;
				}
				keyMap.put("eTime", endTime.toString());
				if(timeSpent == null){
					timeSpent = 0L;
				}
				keyMap.put("timespent", timeSpent.toString());
				keyMap.put("summationTime", timeSpent.toString());
				list.add(keyMap);
				crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), techId, 0);
				String techName = (String)techDoj.getValue("AaaUser", "FIRST_NAME", crit);
				String unAssigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
				if(techName == null){
					techName = unAssigned;
				}
				if(map.containsKey(techName)){
					ArrayList<HashMap<String,String>> processList = map.get(techName);
					processList.add(keyMap);
					map.put(techName, processList);
				}
				else{
					map.put(techName, list);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"exception  while geting tech map  "+e);
		}
		 return map;
	}


	private JSONArray getSummationArray(HashMap<String, ArrayList<HashMap<String,String>>> map,HttpServletRequest request) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		JSONArray jsonArr = new JSONArray();
		Iterator<?> it = map.entrySet().iterator();
		try {
			while(it.hasNext()){
				Map.Entry mapRow = (Map.Entry)it.next();
				String name = (String)mapRow.getKey();
				ArrayList<HashMap<String,String>> list = (ArrayList)mapRow.getValue();
				JSONArray localJsonArr = new JSONArray();
				JSONObject jsonObj = new JSONObject();
	    		// Any name containing the "unassigned" label is shown as exactly that label.
	    		if(name.indexOf(rUtil.getResourceBundle(request).getString("sdp.common.unAssign"))>-1){
	    			name = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
	    		}
				jsonObj.put("name", name);
				long totalTime = 0;
				for(int i=0;i<list.size();i++){
					HashMap<String,String> localMap = list.get(i);
					String timSpent = localMap.get("timespent");
					String startTime = localMap.get("sTime");
					String endTime = localMap.get("eTime");
					String summationTime = localMap.get("summationTime");
					// The total is the sum of every period's minutes for this name. It is
					// formatted the same way as each single period.
					totalTime = totalTime + new Long(summationTime);
					String groupStartTime = ServiceDeskUtil.getTimeAsString(userId,new Long(startTime),"");
					String groupEndTime = ServiceDeskUtil.getTimeAsString(userId,new Long(endTime),"");
					JSONObject detailsJsonObj = new JSONObject();
					detailsJsonObj.put("sTime", groupStartTime);
					detailsJsonObj.put("eTime", groupEndTime);
					String timePeriod = getFormattedTimeSpent(new Long(timSpent),request);
					detailsJsonObj.put("period", timePeriod);
					localJsonArr.put(detailsJsonObj);
				}
				jsonObj.put("detailsinfo", localJsonArr);
				String totalTimePeriod = getFormattedTimeSpent(new Long(totalTime),request);
				jsonObj.put("time", totalTimePeriod);
				jsonArr.put(jsonObj);
			}	
		} catch (Exception e) {
			logger.log(Level.INFO,"exception  while sheping to map  "+e);
		}
		return jsonArr;
	}
	
       
}
