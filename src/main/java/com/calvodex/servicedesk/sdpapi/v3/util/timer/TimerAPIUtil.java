/*
 * Manages technician timers on work orders, which are stored as TECHNICIANMARKING rows, for a v3
 * API. getAllTimer and getTimerDetails read those rows and turn each into JSON through
 * getTimerDetailsFromRow, which calls getTimeElapsed against the current clock. startTimer checks
 * the comment, looks for the caller's existing timer with getTimerDOOfTech, and creates one only
 * when none is found. stopTimer checks work order access and ownership before handing the row to
 * addOrDeleteTimer. Outcomes go into the SDPAPIForm's operation status rather than return values,
 * and getInstance must run first because it sets the shared msgUtil used on those paths.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.timer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.request.RequestV3APIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimerAPIUtil  {
    
    private static final Logger LOGGER = Logger.getLogger(TimerAPIUtil.class.getName());
    
    private static TimerAPIUtil timerUtil = new TimerAPIUtil() ; 
	/**
	 * Stays null until getInstance has run, and every message-reporting path dereferences it.
	 */
	private static MessageUtil msgUtil = null ; 
	public static final String ID = "id";
	public static final String COMMENT = "comment";
	public static final String OWNER = "technician";
	public static final String START_TIME = "start_time";
	public static final String WORKLOG_TIMER = "worklog_timer";
	public static final String ELAPSED_TIME = "elapsed_time";
	public static final String DISPLAY = "display_value";
	public static final String VALUE = "value";
	
	private TimerAPIUtil(){
		
	}
	/**
	 * Each call refreshes msgUtil and then returns the same single instance, since the constructor
	 * is private.
	 */
	public static TimerAPIUtil getInstance(){
		  msgUtil = MessageUtil.getInstance();
		  return timerUtil;
	}
	/**
	 * Produces one JSON object per matching row, and an empty array when the DataObject is null or
	 * has no rows.
	 */
	public JSONArray getAllTimer(Long woId) throws Exception {
		JSONArray allTimer = new JSONArray();
		DataObject techWorkObject=DataAccessUtil.getInstance().get("TECHNICIANMARKING",TechnicianTimerUtil.getInstance().getCriteria(woId));
		if(techWorkObject!=null) {
			Iterator rowIterator = techWorkObject.getRows("TECHNICIANMARKING");
			while(rowIterator.hasNext()) {
				Row row = (Row) rowIterator.next();
				if(row != null) {
					JSONObject timerDetails  = getTimerDetailsFromRow(row);
					allTimer.put(timerDetails);
				}
			}
		}
		return allTimer;
	}

	/**
	 * A null COMMENT becomes the text "null" through String.valueOf. STARTTIME must be present,
	 * because getTimeElapsed unboxes it. elapsed_time depends on the current time, so repeated
	 * calls give different values.
	 */
	public JSONObject getTimerDetailsFromRow(Row row) throws Exception {
		JSONObject techJson= new JSONObject();
		Long ownerId = (Long)row.get("OWNERID");
		techJson.put("technician", ownerId);
		Long startTime = (Long) row.get("STARTTIME");
		techJson.put("start_time", startTime);
		techJson.put("comment",String.valueOf(row.get("COMMENT")));
		techJson.put("elapsed_time", getTimeElapsed(startTime));
		techJson.put("id", (Long) row.get("MARKINGID"));
		return techJson;
	}
	public JSONObject getTimerDetails(Long woId,Long timerId) throws Exception{
		JSONObject timerDetails = new JSONObject();
		Criteria woIdCrit = TechnicianTimerUtil.getInstance().getCriteria(woId);
		// Narrows the work order criteria to a single MARKINGID, so only a timer belonging to this
		// work order is returned.
		woIdCrit = woIdCrit.and(new Criteria(Column.getColumn("TECHNICIANMARKING", "MARKINGID"), timerId,QueryConstants.EQUAL));
		DataObject techWorkObject=DataAccessUtil.getInstance().get("TECHNICIANMARKING",woIdCrit);
		// When no row matches, the empty JSONObject created above is returned instead of null.
		if(techWorkObject!=null && techWorkObject.containsTable("TECHNICIANMARKING")){
			timerDetails = getTimerDetailsFromRow(techWorkObject.getFirstRow("TECHNICIANMARKING"));
		}
		return timerDetails;
	}

	public void startTimer(Long woId, Long techID,SDPAPIForm apiForm) throws Exception {
		JSONObject input = apiForm.getAPIInputData();
		String comment = "";
		int size =0;
		if(input!=null && input.has(WORKLOG_TIMER) ){
			 JSONObject timerDetails = input.getJSONObject(WORKLOG_TIMER);
			 if(timerDetails.has(COMMENT)){
			     comment = timerDetails.getString(COMMENT);
			     if(comment != null){
			    	 size = comment.trim().length();
			         // Only the trimmed length counts, although the comment is stored untrimmed.
			         // For example, 501 visible characters are rejected, while 500 characters plus
			         // surrounding spaces pass. The early return leaves no timer started.
			         if(size>500){
							apiForm.addOperationStatus("0", msgUtil.constructMSGForm("error", "api.requests.timer.commentlengthalert" ));
							return;
			         }
			     }
			 }
			 
		}
		DataObject updateTimerDataObject = getTimerDOOfTech(techID, woId);
		// This allows at most one timer per technician per work order; a second start reports
		// alreadyexists.
		if(updateTimerDataObject==null || (updateTimerDataObject !=null && updateTimerDataObject.getRow("TECHNICIANMARKING")==null)) {
			Row timerRow = TechnicianTimerUtil.getInstance().addOrDeleteTimer(updateTimerDataObject, woId, techID, comment);
			// The newly created row is echoed back under the form's entity name.
			apiForm.addOutput(apiForm.getEntity(), getTimerDetailsFromRow(timerRow));
			apiForm.addOperationStatus("0", msgUtil.constructMSGForm("success", "api.requests.timer.started" ));
		}
		else {
			apiForm.addOperationStatus("0", msgUtil.constructMSGForm("error", "api.requests.timer.alreadyexists" ));
		}
	}

	public DataObject getTimerDOOfTech(Long techID, Long woId) throws Exception {
		Criteria ownerIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "OWNERID"), techID, QueryConstants.EQUAL);
		DataObject updateTimerDataObject = DataAccessUtil.getInstance().
				get("TECHNICIANMARKING", TechnicianTimerUtil.getInstance().getCriteria(woId).and(ownerIdCriteria));
		return updateTimerDataObject ;
	}

	/**
	 * subModuleId is the timer's MARKINGID. The access check uses the row's WORKORDERID, while
	 * moduleId is what gets passed to addOrDeleteTimer.
	 */
	public void stopTimer(Long moduleId,Long subModuleId,Long userID,SDPAPIForm apiForm) throws Exception {
		Criteria timerIDCrit = new Criteria(Column.getColumn("TECHNICIANMARKING", "MARKINGID"), subModuleId, QueryConstants.EQUAL);
		DataObject timerDataObject = DataAccessUtil.getInstance().get("TECHNICIANMARKING", timerIDCrit);
		if(timerDataObject.containsTable("TECHNICIANMARKING")){
		 Row timerRow = timerDataObject.getFirstRow("TECHNICIANMARKING");
		 Long woID = (Long)timerRow.get("WORKORDERID");
		 // The checks run in order: the timer exists, the user may access its work order, and the
		 // user owns the timer.
		 boolean isAccessRequest=WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
		 if(isAccessRequest){
		 Long techID = (Long)timerRow.get("OWNERID");
			// Long values are compared with equals rather than ==, so ids outside the small boxed
			// cache still match.
			if(!techID.equals(userID)){
			    LOGGER.log(Level.INFO,"You are not allowed to perform this operation");
				apiForm.addOperationStatus("0", msgUtil.constructMSGForm("error", "api.validation.unauthorised" ));
			}
			else{
		 
		 TechnicianTimerUtil.getInstance().addOrDeleteTimer(timerDataObject, moduleId, techID, "");
		 apiForm.addOperationStatus("0", msgUtil.constructMSGForm("success", "api.requests.timer.stopped" ));
			}
		}
		 else{
				apiForm.addOperationStatus("0", msgUtil.constructMSGForm("error", "api.validation.unauthorised" ));
		 }
		}
			else{
				apiForm.addOperationStatus("0", msgUtil.constructMSGForm("error", "api.requests.timer.invalid" ));
			}

	}

	/**
	 * Returns true only for a technician whose work order has a WorkOrderStates row with a pending
	 * status. A non-pending status throws, and a non-technician or missing state returns false.
	 */
	public boolean checkPermission(Long moduleId,boolean isTech) throws Exception {
		if(isTech) {
			DataObject woDO = RequestV3APIUtil.getInstance().validateAndGetWorkorderDO(moduleId,false,false);
			if(woDO.containsTable("WorkOrderStates")){
				Long statusId = (Long)woDO.getFirstValue("WorkOrderStates","STATUSID");
				Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
				if(!isPending){
					throw msgUtil.constructSDException("api.requests.timer.nonpendingstatus");
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The value is milliseconds since startTime; for example, a start 90000 ms ago gives 90000,
	 * and display holds getDisplayTime's text for that duration.
	 */
	public JSONObject getTimeElapsed(Long startTime) throws Exception {
		Long elapsedTime = System.currentTimeMillis() - startTime;
		JSONObject timeElapsed = new JSONObject();
		timeElapsed.put(TimerAPIUtil.DISPLAY, WorkOrderUtil.getInstance().getDisplayTime(elapsedTime));
		timeElapsed.put(TimerAPIUtil.VALUE, elapsedTime);
		return timeElapsed;
	}
}
