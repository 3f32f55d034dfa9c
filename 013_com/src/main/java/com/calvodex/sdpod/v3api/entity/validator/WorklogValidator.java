/*
 * Validates work logs and derives their time and charge fields. On update, validateAndPreProcess
 * stops tracking the cost fields, and it skips default validation for work logs from a linked
 * request. doFieldValidation normalizes null time_spent and start_time and enforces a one-minute
 * minimum on add and a mandatory work log type. preProcess derives start, end and time spent from
 * one another, applies timesheet locks when timesheets are enabled, then recomputes technician and
 * total charge from the owner's hourly cost. Subclasses can override calculateTimeFieldsForMSP to
 * force the time recalculation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorklogValidator extends DefaultEntityValidator {
	
	private static final Logger LOGGER = Logger.getLogger(WorklogValidator.class.getName());

	public WorklogValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		if (APIContext.getAPIRequest().operation == EntityOperation.UPDATE) {
			//Cost fields are not editable, so their values are dropped while editing a work log
			newBean.getTrackedJSONKeys().remove("owner_cost");
			newBean.getTrackedJSONKeys().remove("total_cost");
		}
		//Worklogs coming from a linked request skip the default validation here
		if (APIContext.getAPIRequest().getTransientValue("isFromLinkedRequest") == null) {
			super.validateAndPreProcess(oldBean, newBean);
		}
	}
	
	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception{
		WorklogBean worklogBean = (WorklogBean) currentBean;
		// A time_spent key that is not an object, such as JSON null, is replaced by the
		// zero-duration display JSON for the field.
		if (currentBean.has("time_spent") && currentBean.optJSONObject("time_spent") == null) {
			worklogBean.setTimeSpentJSON(FieldType.TIMEDIFF.getValueToDisplay(0L, entity.getFieldByName("time_spent")));
		}
		
		// An explicit null start_time is dropped when there is no diff, and on update it is
		// restored to the previous value, so it cannot be cleared this way.
		if (currentBean.has("start_time") && currentBean.get("start_time") == JSONObject.NULL ) {
			if(diff == null) {
				currentBean.remove("start_time");
			}
			else if(diff.containsKey("start_time")) {
				currentBean.put("start_time",diff.get("start_time").getOldValue());
			}
		}
		
		if (apiRequest.operation == EntityOperation.ADD && !WorklogUtil.getInstance().isNullTimeEntryAllowed()) {
			// Example: start 10:00:00 and end 10:00:30 differ by 30000 ms, under 60000 (one
			// minute), so the entry is invalid; a time spent under a minute is invalid the same
			// way.
			boolean invalid = (worklogBean.getStartTimeValue() != null && worklogBean.getEndTimeValue() != null) && (Math.abs(worklogBean.getStartTimeValue() - worklogBean.getEndTimeValue()) < 60000L || (worklogBean.getTimeSpentMilliSec() != null && worklogBean.getTimeSpentMilliSec() < 60000L));
			// Because && binds tighter than ||, an entry is also rejected when time spent is
			// exactly 0 and there is no start time or start equals end.
			if ((worklogBean.getStartTimeValue() == null || worklogBean.getStartTimeValue().equals(worklogBean.getEndTimeValue())) && worklogBean.getTimeSpentMilliSec().equals(0L) || invalid) {
				throw new SDPAPIException("sdp.worklog.no.timespent.entry", 4001);
			}
 		}
		
		if(WorklogUtil.getInstance().isWorkLogTypeMandatory() && worklogBean.getWorklogTypeId() == null){
			throw new SDPAPIException("sdp.worklog.worklogtype.mandatory.error", 4012);
		}
		
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		
		//Time fields need to be calculated.
		//1. On add operations
		//2. On update operations if any time field/include_non_operational_hours changes.
		//3. When calculateTimeFieldsForMSP requests it
		if (diff == null || diff.containsKey("start_time")  || diff.containsKey("end_time") || diff.containsKey("time_spent") || diff.containsKey("include_nonoperational_hours") || calculateTimeFieldsForMSP(currentBean) ) {
			handleTimeFields(diff, currentBean);
		}
		
		// Timesheet rules apply only when the timesheet feature flag is set and the is_enabled
		// config parses as true.
		if (ServiceDeskUtil.IS_TIMESHEET_ENABLED && Boolean.parseBoolean(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))) {
			checkIsAllowedToAddOrUpdateWorklog(currentBean, diff);
		}
		
		//Charge fields are recalculated on every add and update
		calculateTotalCharge(currentBean);
	}

	private void checkIsAllowedToAddOrUpdateWorklog(EntityBeanObject currentBean, Map<String, FieldDiff> diff) throws Exception {
		WorklogBean bean = (WorklogBean) currentBean;
		Long startDate = bean.getStartTimeValue();
		Long endDate =  bean.getEndTimeValue();
		Long techId = bean.getOwnerID();
		// The check runs only when both start and end times are known.
		if(startDate != null && endDate != null) {
			// Dates are compared in the default Calendar time zone; e.g. 23:30 on the 3rd to 00:30
			// on the 4th spans two days and is rejected unless multiday_worklog_addition is
			// "true".
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(startDate);
			int startDay = cal.get(Calendar.DAY_OF_MONTH);
			int startMonth = cal.get(Calendar.MONTH);
			int startYear = cal.get(Calendar.YEAR);
			cal.setTimeInMillis(endDate);
			int endDay = cal.get(Calendar.DAY_OF_MONTH);
			int endMonth = cal.get(Calendar.MONTH);
			int endYear = cal.get(Calendar.YEAR);
			if((startDay != endDay || startMonth != endMonth || startYear != endYear) && !"true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("multiday_worklog_addition"))) {
				throw new SDPAPIException("sdp.msp.worklog.add.multiday", 4001);
			}
			Long chargeId = bean.getId();
			// techTimesheetId is the owner's timesheet for the start date; chargeTimesheetId is
			// the one an existing work log belongs to and stays null when the bean has no id.
			Long techTimesheetId = TimesheetUtil.getInstance().getTechnicianTimesheetId(startDate, techId);
			Long chargeTimesheetId = null;
			if(chargeId != null) {
				chargeTimesheetId = TimesheetUtil.getInstance().getWorklogTimesheetId(chargeId);
			}
			boolean modifyPostTimesheetSubmissionOrApproval =  Boolean.parseBoolean(TimesheetUtil.getInstance().getTimesheetConfigValue("add_worklog_after_timesheet_approval"));
			if(!(modifyPostTimesheetSubmissionOrApproval)) {
				boolean throwTimesheetApprovedEx = false;
				// A log already in a submitted or approved timesheet is blocked only if start,
				// end, time spent or owner changed; otherwise it is blocked when the owner's
				// timesheet for the start date is submitted or approved.
				if(WorklogUtil.getInstance().checkIsTimesheetSubmittedOrApproved(chargeTimesheetId)) {
					if(isTimesheetRelatedFieldsChanged(diff)) {
						throwTimesheetApprovedEx = true;
					}
				}
				else if(WorklogUtil.getInstance().checkIsTimesheetSubmittedOrApproved(techTimesheetId)) {
					throwTimesheetApprovedEx = true;
				}

				if(throwTimesheetApprovedEx) {
					APIRequest apiRequest = APIContext.getAPIRequest();
					if(apiRequest.operation.equals(EntityOperation.ADD)) {
						throw new SDPAPIException("sdp.msp.worklog.add.timesheet.submit", 4002);
					} 
					else {
						throw new SDPAPIException("sdp.msp.worklog.update.timesheet.submit", 4002);
					}
				}
			}
		}
	}
	
	
	private boolean isTimesheetRelatedFieldsChanged(Map<String, FieldDiff> diff) throws Exception {
		// Returns false when diff is null, since there are no changes to compare.
		if(diff != null && (diff.containsKey("start_time")  || diff.containsKey("end_time") || diff.containsKey("time_spent") || diff.containsKey("owner"))) {
			return true;
		}
		return false;
	}

	protected void handleTimeFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		WorklogBean worklogBean = (WorklogBean) currentBean;
		Long endTime = worklogBean.getEndTimeValue();
		Long startTime = worklogBean.getStartTimeValue();
		Long timeSpent = worklogBean.getTimeSpentMilliSec(); //this is in ms
		boolean includeNonOpHrs = worklogBean.getInclueNonOprHours();
		Long parentSiteID = WorklogUtil.getInstance().getParentSiteID();

		// With no diff, time spent wins over end: a given start plus nonzero time spent that
		// disagrees with end recomputes end; with no start, start is derived back from end, or set
		// to end when time spent is 0.
		if (diff == null) {
			if (startTime == null && timeSpent.equals(0L)) {
				startTime = endTime;
			} else if (startTime != null && timeSpent.equals(0L)) {
				// calculateTimeSpent takes include_nonoperational_hours and the parent site id, so
				// the result can differ from plain end minus start.
				timeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
			} else if (startTime != null && !timeSpent.equals(0L)) {
				Long calculatedTimeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
				if (!calculatedTimeSpent.equals(timeSpent)) {
					endTime = WorklogUtil.getInstance().calculateEndTime(startTime, timeSpent, includeNonOpHrs, parentSiteID);
				}
			} else if (!timeSpent.equals(0L)) {
				startTime = WorklogUtil.getInstance().calculateStartTime(endTime, timeSpent, includeNonOpHrs, parentSiteID);
			}
		} else {
			// On update, time spent is recomputed from start and end unless the user gave it; if
			// given with end but not start, start is moved instead.
			if (!worklogBean.isUserGivenField("time_spent")) {
				timeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
			}
			else if (worklogBean.isUserGivenField("time_spent") && worklogBean.isUserGivenField("end_time") && !worklogBean.isUserGivenField("start_time")) {
				startTime = WorklogUtil.getInstance().calculateStartTime(endTime, timeSpent, includeNonOpHrs, parentSiteID);
			}
			else if (worklogBean.isUserGivenField("time_spent") && !worklogBean.isUserGivenField("start_time") && !worklogBean.isUserGivenField("end_time") && timeSpent.equals(0L)){
				// A time spent of 0 given alone collapses the log to zero length at the start
				// time.
				endTime = startTime;
			}
			else {
				Long calculatedTimeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
				if (!calculatedTimeSpent.equals(timeSpent)) {
					endTime = WorklogUtil.getInstance().calculateEndTime(startTime, timeSpent, includeNonOpHrs, parentSiteID);
				}
			}

			// On update a zero time spent is rejected unless null time entries are allowed.
			if (!WorklogUtil.getInstance().isNullTimeEntryAllowed() && timeSpent.equals(0L)) {
				throw new SDPAPIException("sdp.worklog.no.timespent.entry", 4001);
			}
		}

		JSONObject timeSpentJSON = worklogBean.getTimeSpentJSON(timeSpent);

		currentBean.put("start_time", startTime);
		currentBean.put("end_time", endTime);
		currentBean.put("time_spent", timeSpentJSON);
	}

	protected void calculateTotalCharge(EntityBeanObject currentBean) throws Exception {
		WorklogBean worklogBean = (WorklogBean) currentBean;
		JSONObject timeSpentJSON = worklogBean.getTimeSpentJSON();
		// Only hours and minutes count toward the charge; e.g. 1 h 30 min at 40.0 per hour gives
		// 40 + 30 × 40/60 = 60.0, and other charges are added for the total.
		Long timeSpentHrs = timeSpentJSON.optLong("hours");
		Long timeSpentMins = timeSpentJSON.optLong("minutes");
		Long techID = worklogBean.getOwnerID();
		// The owner's hourly cost is read from the cost map requested for that single user id.
		Double techChargePerHr = (Double) CommonUtil.getInstance().getUserCostMap(new ArrayList<Long>(Arrays.asList(techID))).get(techID);
		Double techCharge = (timeSpentHrs * techChargePerHr) + (timeSpentMins * (techChargePerHr / 60));
		worklogBean.setTechCharge(techCharge);
		Double otherCharge = worklogBean.getOtherCharge();
		Double totalCharge = techCharge + otherCharge;
		worklogBean.setTotalCharge(totalCharge);
	}

	protected boolean calculateTimeFieldsForMSP(EntityBeanObject currentBean) throws Exception {
		// Returns false by default, so time fields are recalculated only on add or when a time
		// field changes.
		return false;
	}
}
