package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WOAssessmentUtil {

	ResourcesUtil rUtil = null;
	
	/**
	 * Loads every status period of one work order together with the status definitions, SLA split
	 * rows, queue, SLA definition and states needed to build the status report.
	 */
	private DataObject getStatusDObj(Long woId) throws Exception
	{
			Criteria crit = new Criteria(Column.getColumn("WO_Assessment",
					"WORKORDERID"), woId, 0);
			
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));

			Join join = new Join("WO_Assessment", "WO_Status_Info",
					new String[] { "ASSESSMENTID" },
					new String[] { "ASSESSMENTID" }, 2);
			sqi.addJoin(join);
			join = new Join("WO_Status_Info", "StatusDefinition",
					new String[] { "STATUSID" }, new String[] { "STATUSID" }, 2);
			sqi.addJoin(join);
			
			join = new Join("WO_Assessment", "WorkOrder", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
            sqi.addJoin(join);
            Join slaJoin = new Join("WO_Status_Info", "WO_SLA_Status_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},1);
            sqi.addJoin(slaJoin);
            join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
            sqi.addJoin(join);
            // WorkOrder_Queue is joined so getStatusObject can read the request's group for the
            // time-spent calculation.
            join = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
            sqi.addJoin(join);
            join = new Join("WorkOrder", "SLADefinition", new String[]{"SLAID"},new String[]{"SLAID"},1);
            sqi.addJoin(join);
			
			sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
			sqi.addSelectColumn(Column
					.getColumn("WO_Assessment", "EXECUTEDTIME"));

			sqi.addSelectColumn(Column.getColumn("WO_Status_Info",
					"ASSESSMENTID"));
			sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
			sqi.addSelectColumn(Column
					.getColumn("WO_Status_Info", "NEXTSTATUSID"));
			sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
			sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "TIMESPENT"));
			sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "COMMENTS"));
			
			sqi.addSelectColumn(Column
					.getColumn("StatusDefinition", "STATUSID"));
			sqi.addSelectColumn(Column.getColumn("StatusDefinition",
					"STATUSNAME"));
			sqi.addSelectColumn(Column.getColumn("StatusDefinition",
					"ISPENDING"));
			sqi.addSelectColumn(Column.getColumn("StatusDefinition",
					"STATUSSTOPCLOCK"));
			sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSCOLOR"));
			
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "FR_DUETIME"));
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "RESPONDEDTIME"));
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "RESOLVEDTIME"));
			sqi.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME"));
			sqi.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
            sqi.addSelectColumn(Column.getColumn("SLADefinition", "DUEBYMINUTES"));
            sqi.addSelectColumn(Column.getColumn("SLADefinition", "DUEBYDAYS"));
            sqi.addSelectColumn(Column.getColumn("SLADefinition", "DUEBYHOURS"));
            sqi.addSelectColumn(Column.getColumn("SLADefinition", "FR_DUEBYDAYS"));
            sqi.addSelectColumn(Column.getColumn("SLADefinition", "FR_DUEBYHOURS"));
            sqi.addSelectColumn(Column.getColumn("SLADefinition", "FR_DUEBYMINUTES"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE"));
            sqi.addSelectColumn(Column.getColumn("WO_SLA_Status_Info", "*"));
            sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
            
            // Rows are ordered on ASSESSMENTID.
            sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment",
					"ASSESSMENTID"), true),0); 
            
            sqi.setCriteria(crit);
			return DataAccessUtil.getInstance().get(sqi);
		
	}
	
	/**
	 * Loads the technician periods of one work order, with their hold periods, technician names
	 * and SLA split rows, ordered on EXECUTEDTIME.
	 */
	private DataObject getTechAssessmentDataObject(Long woId) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
		/*****Technician Report************/
		Join join = new Join("WO_Assessment", "WO_Tech_Info",
				new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" },
				2);
		sqi.addJoin(join);
		join = new Join("WO_Tech_Info", "Hold_Period_Tech",
				new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" },
				1);
		sqi.addJoin(join);
		join = new Join("WO_Tech_Info", "AaaUser", new String[] { "TECHNICIANID" },
				new String[] { "USER_ID" }, 1);
		sqi.addJoin(join);
		// WorkOrder_Queue is not joined here, so getTechObject gets a null group and passes -1 for
		// a DataObject built by this method.
		Join slaJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},1);
        sqi.addJoin(slaJoin);
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));

		sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));
		sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));
		sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));

		sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));

		sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sqi.addSelectColumn(Column.getColumn("WO_SLA_Tech_Info", "*"));
		
		sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment",
				"EXECUTEDTIME"), true),0);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment",
				"WORKORDERID"), woId, 0);
		sqi.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sqi);
	}
	
	/**
	 * Loads the group periods of one work order, with hold periods, queue names and SLA split
	 * rows.
	 */
	public DataObject getGroupAssessmentDataObject(Long woId) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
		/*****Group Report*****/
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] {
				"ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		sqi.addJoin(join);
		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] {
				"ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sqi.addJoin(join);
		join = new Join("WO_Group_Info", "QueueDefinition",
				new String[] { "GROUPID" }, new String[] { "QUEUEID" }, 1);
		sqi.addJoin(join);
		Join slaJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},1);
		sqi.addJoin(slaJoin);
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));
		
		// The sort is on EXECUTEDTIME first and then HOLD_TIME, so hold periods inside one
		// assessment come out in time order.
		List sortList = new ArrayList(2);
		SortColumn assessmentSort = new SortColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"), true);
		sortList.add(assessmentSort);
		SortColumn holdSort = new SortColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"), true);
		sortList.add(holdSort);
		
		sqi.addSortColumns(sortList);
		
		sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));

		sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
		sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
		sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));

		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group",
				"HOLD_PERIOD_ID"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group",
				"HOLD_OFF_TIME"));
		sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));

		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
		sqi.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
		sqi.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
		
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment",
				"WORKORDERID"), woId, 0);
		sqi.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sqi);
	}
	
	/**
	 * Builds one JSON entry per status period, with name, formatted duration, minutes, start and
	 * end text, comments and color.
	 */
	public ArrayList<JSONObject> getStatusObject(DataObject statusDObj, HttpServletRequest request, Long woId, Long slaID, Long siteID) throws Exception {
		ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		Iterator it = statusDObj.getRows("WO_Status_Info");
		Long groupId=null;
		
		if(statusDObj.containsTable("WorkOrder_Queue")){
		     // Only the first QUEUEID is taken, even if several queue rows are present.
		     groupId = (Long) statusDObj.getFirstValue("WorkOrder_Queue","QUEUEID");//Group of the request, passed on to the time spent calculation
		}
		while (it.hasNext()) {
			JSONObject json = new JSONObject();
			Row woStatusInfosRow = (Row) it.next();
			Long assessId = (Long) woStatusInfosRow.get("ASSESSMENTID");
			Long statusId = (Long) woStatusInfosRow.get("STATUSID");
			Long endTime = (Long) woStatusInfosRow.get("ENDTIME");
			Long timeSpent = (Long) woStatusInfosRow.get("TIMESPENT");
			String comments = (String)woStatusInfosRow.get("COMMENTS");
			Long timeSpentInMinutes = 0l;
			String statusName = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
			Criteria crit = null;
			String color = "#478c2f";
			if (timeSpent != null) {
				timeSpentInMinutes = timeSpent ;
			}
			// A status row with no ENDTIME is still open, so it is measured up to now and the
			// current time is also shown as its end.
			if (endTime == null) {
				endTime = System.currentTimeMillis();
				Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Status_Info", "ASSESSMENTID"), assessId, 0);
		         Iterator<Row> slaRows = statusDObj.getRows("WO_SLA_Status_Info",slaCriteria);
		         // When SLA rows exist for this assessment, they replace the stored figure. Each
		         // one counts either its own TIMESPENT or, if that is null, the time from its
		         // STARTTIME to now.
		         if(slaRows.hasNext()){
		             timeSpentInMinutes = 0l;
		             while(slaRows.hasNext()){
		                 Row slaRow = slaRows.next();
		                 Long slaTimeSpent = (Long)slaRow.get("TIMESPENT");
		                 if(slaTimeSpent==null){
		                     Long slaStartTime = (Long)slaRow.get("STARTTIME");
		                     // A missing request group is passed on as -1.
		                     slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, slaID, siteID, (groupId==null)?-1:groupId); 
		                 }
		                 timeSpentInMinutes += slaTimeSpent;
		             }
		         }else{
		             // With no SLA rows, the whole span from the assessment's EXECUTEDTIME to now
		             // is used.
		             crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"),assessId,0);
		                 Row wo_assessmentRow = statusDObj.getRow("WO_Assessment",crit);
		                 Long exeDate = (Long)wo_assessmentRow.get("EXECUTEDTIME");
		                 timeSpentInMinutes = getTimeSpent(woId, exeDate, endTime, slaID,siteID, (groupId==null)?-1:groupId);
		         }
			}
			
			String statusEndTime = ServiceDeskUtil.getTimeAsString(userId,
					endTime, "");
			if (statusId != null) {
				crit = new Criteria(Column.getColumn("StatusDefinition",
						"STATUSID"), statusId, 0);
				Row statusRow = statusDObj.getRow("StatusDefinition", crit);
				statusName = (String) statusRow.get("STATUSNAME");
				String statusColor = (String) statusRow.get("STATUSCOLOR");
				// ISPENDING and STATUSSTOPCLOCK are unboxed here, so both must be non-null on
				// every joined status row.
				boolean isPending = (Boolean) statusRow.get("ISPENDING");
				boolean statusStopClock = (Boolean) statusRow.get("STATUSSTOPCLOCK");
				
				// A non-blank STATUSCOLOR always wins. Otherwise pending and stop-clock flags pick
				// the color, and a status that is neither keeps the default.
				if(statusColor != null && !statusColor.trim().equals("")){
					color = statusColor;
				}
				else if (isPending) {
					if(statusStopClock)	{color = "#f3ba4a";}
					else{ color = "#246db8"; }
				} else{
					if(statusStopClock) { color = "#a0bf62";}
				}				
			}
			crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
			Row woAssessRow = statusDObj.getRow("WO_Assessment", crit);
			Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
			String statusStartTime = "";
			if(executionTime != null) {
				statusStartTime = ServiceDeskUtil.getTimeAsString(userId,
						executionTime, "");
			}
			String timePeriod = getFormattedTimeSpent(timeSpentInMinutes);
			json.put("name", statusName);
			json.put("time", timePeriod);
			json.put("comments",comments);
			// timeSpentInMinutes holds the same unit as System.currentTimeMillis() despite its
			// name, and dividing by 60000 gives whole minutes. For example, 5400000 gives 90, and
			// integer division turns 89999 into 1.
			json.put("timeInMinutes",(timeSpentInMinutes/60000));
			json.put("sTime", statusStartTime);
			json.put("eTime", statusEndTime);
			json.put("color",color);
			jsonList.add(json);

		}
		// The built list goes through getSLAObject before it is returned.
		return getSLAObject(jsonList,statusDObj,request,woId);
	}

	/**
	 * Builds one JSON entry per technician period, plus a trailing summary entry with the total
	 * time of all assigned technicians.
	 */
	public ArrayList<JSONObject> getTechObject(DataObject techDObj,HttpServletRequest request,Long woID,Long slaID,Long siteID) throws Exception {
		ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		long totalTimeSpentByAllTechs = 0L;
		int noOfTech = 0;
		Long groupId=null;
		
		if(techDObj.containsTable("WorkOrder_Queue")){
            groupId = (Long)techDObj.getFirstValue("WorkOrder_Queue", "QUEUEID");
        }
		String unassigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
		Iterator it = techDObj.getRows("WO_Tech_Info");
		while (it.hasNext()) {
			JSONObject json = new JSONObject();
			Row woTechInfosRow = (Row) it.next();
			Criteria crit;
			Long assessId = (Long) woTechInfosRow.get("ASSESSMENTID");
			Long techId = (Long) woTechInfosRow.get("TECHNICIANID");
			Long endTime = (Long) woTechInfosRow.get("ENDTIME");
			Long timeSpent = (Long) woTechInfosRow.get("TIMESPENT");
			Long timeSpentInMinutes = 0l;
			String userName = unassigned;
			crit = crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
			Row woAssessRow = techDObj.getRow("WO_Assessment", crit);
			Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
			String techStartTime = "";
			if (executionTime != null) {
				techStartTime = ServiceDeskUtil.getTimeAsString(userId,
						executionTime, "");
			}
			long longTimeSpent = 0;
			if (timeSpent != null) {
				longTimeSpent = timeSpentInMinutes = timeSpent;
			}		
			String color="#7a7a7a";
			// An open technician row discards any stored TIMESPENT and is recomputed up to now.
			if (endTime == null) {
				longTimeSpent = timeSpentInMinutes = 0L;
				endTime = System.currentTimeMillis();
				// The work order id comes from the assessment row, not from the woID argument.
				Long woId = (Long) woAssessRow.get("WORKORDERID");
				 Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, 0);
		         Iterator<Row> slaRows = techDObj.getRows("WO_SLA_Tech_Info",slaCriteria);
		         // SLA rows take precedence, and hold periods are not subtracted on this path.
		         if(slaRows.hasNext()){
		             while(slaRows.hasNext()){
		                 Row slaRow = slaRows.next();
		                 Long slaTimeSpent = (Long)slaRow.get("TIMESPENT");
		                 if(slaTimeSpent==null){
		                     Long slaStartTime = (Long)slaRow.get("STARTTIME");
		                     slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, slaID, siteID, (groupId==null)?-1:groupId); 
		                 }
		                 longTimeSpent += slaTimeSpent;
		                 timeSpentInMinutes += slaTimeSpent;
		             }
		         }else{
		             // Without SLA rows, the time since EXECUTEDTIME is reduced by every hold
		             // period of this assessment. For example, 120 minutes elapsed with 30 minutes
		             // on hold gives 90.
		             timeSpentInMinutes = getTimeSpent(woId, executionTime, endTime, slaID, siteID, (groupId==null)?-1:groupId);
		                 /****Subtract the holdPeriod Time********/
		             long totalHoldPeriod = 0L;
		                 crit = new Criteria(Column.getColumn("Hold_Period_Tech",
		                                       "ASSESSMENTID"), assessId, 0);
		                 Iterator itr = techDObj.getRows("Hold_Period_Tech", crit);
		                 while (itr.hasNext()) {
		                        Row holdPeriodRow = (Row) itr.next();
		                        Long holdTime = (Long) holdPeriodRow
		                                     .get("HOLD_TIME");
		                        Long holdOffTime = (Long) holdPeriodRow
		                                     .get("HOLD_OFF_TIME");
		                        // A hold that has not been released counts up to now.
		                        if (holdOffTime == null) {
		                               holdOffTime = endTime;
		                        }
		                        
		                        totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime, slaID, siteID, (groupId==null)?-1:groupId);
		                 }
		                 longTimeSpent = timeSpentInMinutes = timeSpentInMinutes - totalHoldPeriod;
		         }
			}
			
			// Only rows with a technician add to the total, so unassigned time is listed but never
			// summed.
			if (techId != null) {
				crit = new Criteria(Column.getColumn("AaaUser",
						"USER_ID"), techId, 0);
				Row aaaUserRow = techDObj.getRow("AaaUser", crit);
				userName = (String) aaaUserRow.get("FIRST_NAME");
				totalTimeSpentByAllTechs += longTimeSpent;
			}
			
			String techEndTime = ServiceDeskUtil.getTimeAsString(userId,
					endTime, "");
			String timePeriod = getFormattedTimeSpent(longTimeSpent);

			// Rows alternate between two grey shades by position: even rows keep the first color,
			// odd rows take the second.
			if(noOfTech%2 !=0 ){
				color="#a3a3a3";
			}
			json.put("name", userName);
			json.put("time", timePeriod);
			json.put("timeInMinutes",timeSpentInMinutes/60000);
			json.put("sTime", techStartTime);
			json.put("eTime", techEndTime);
			json.put("color", color);
			jsonList.add(json);
			noOfTech++;
					
		}
		
		String totalTimePeriodByAllTechs =  getFormattedTimeSpent(totalTimeSpentByAllTechs);
		JSONObject json = new JSONObject();
		
		// A single unassigned row gives a "-" summary instead of a zero total. An empty list skips
		// get(0) because noOfTech is checked first.
		if(noOfTech ==1 &&	jsonList.get(0).get("name").equals(unassigned)){
			json.put("SRep", "-");
		}else{
			json.put("SRep", totalTimePeriodByAllTechs);
		}
		
		// The summary object is always appended last, so the list holds one more entry than there
		// are technician rows, and that last entry has only "SRep".
		jsonList.add(json);
		
		return jsonList;
	}
	
	}
