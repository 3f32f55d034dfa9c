/*
 * Checks and fills a worklog's time and cost fields before it is saved. validateAndPreProcess
 * stops tracking the cost keys on update and skips the inherited processing for copies flagged
 * "isFromLinkedRequest". doFieldValidation normalises "time_spent" and a null "start_time", and
 * rejects an add that carries no time. preProcess reconciles start, end and time spent through
 * WorklogUtil when any of them, or "include_nonoperational_hours", changed, or whenever diff is
 * null. It then always recomputes the owner and total charges from the owner's hourly cost.
 */
package com.calvodex.sdpod.v3api.entity.validator;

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

import java.util.ArrayList;
import java.util.Arrays;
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
			// The cost keys leave the tracked set on update because calculateTotalCharge writes
			// both values itself.
			newBean.getTrackedJSONKeys().remove("owner_cost");
			newBean.getTrackedJSONKeys().remove("total_cost");
		}
		// WorklogListener sets this transient value when it copies a worklog to linked requests,
		// so those copies skip the inherited validation.
		if (APIContext.getAPIRequest().getTransientValue("isFromLinkedRequest") == null) {
			super.validateAndPreProcess(oldBean, newBean);
		}
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		WorklogBean worklogBean = (WorklogBean) currentBean;
		if (currentBean.has("time_spent") && currentBean.optJSONObject("time_spent") == null) {
			// A "time_spent" that is present but not an object is replaced by the zero-duration
			// display value, so later reads get an object.
			worklogBean.setTimeSpentJSON(FieldType.TIMEDIFF.getValueToDisplay(0L, entity.getFieldByName("time_spent")));
		}
		if (currentBean.has("start_time") && currentBean.get("start_time") == JSONObject.NULL) {
			// With no diff (the add path), a null start is dropped; on update, the previous start
			// from the diff is put back.
			if (diff == null) {
				currentBean.remove("start_time");
			} else if (diff.containsKey("start_time")) {
				currentBean.put("start_time", diff.get("start_time").getOldValue());
			}
		}
		// On add, either a start/end time range or a time spent value must be specified.
		if (apiRequest.operation == EntityOperation.ADD && !WorklogUtil.getInstance().isNullTimeEntryAllowed() && (worklogBean.getStartTimeValue() == null || worklogBean.getStartTimeValue().equals(worklogBean.getEndTimeValue())) && worklogBean.getTimeSpentMilliSec().equals(0L)) {
			// A start equal to the end counts as no range; for example, start 1000 and end 1000
			// with zero time spent fails when null entries are not allowed.
			throw new SDPAPIException("sdp.worklog.no.timespent.entry", 4001);
		}
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		if (diff == null || diff.containsKey("start_time") || diff.containsKey("end_time") || diff.containsKey("time_spent") || diff.containsKey("include_nonoperational_hours")) {
			// A null diff is the add path, so all time fields are computed on every add.
			handleTimeFields(diff, currentBean);
		}
		// Charges are recomputed on every preProcess, even when no time field changed.
		calculateTotalCharge(currentBean);
	}

	private void handleTimeFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		WorklogBean worklogBean = (WorklogBean) currentBean;
		// calculate time related fields if add operation or update operation has time related fields.
		Long endTime = worklogBean.getEndTimeValue();
		Long startTime = worklogBean.getStartTimeValue();
		Long timeSpent = worklogBean.getTimeSpentMilliSec();
		boolean includeNonOpHrs = worklogBean.getInclueNonOprHours();
		Long parentSiteID = WorklogUtil.getInstance().getParentSiteID();
		// This calculation is for update operation
		if (diff != null) {
			if (!worklogBean.isUserGivenField("time_spent") || diff.containsKey("include_nonoperational_hours")) {
				// On update, the range decides the duration unless the caller supplied time spent
				// without changing the non-operational-hours flag.
				timeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
			} else if (worklogBean.isUserGivenField("time_spent") && worklogBean.isUserGivenField("end_time") && (!worklogBean.isUserGivenField("start_time"))) {
				// Only time spent and end were given, so the start is worked back from the end.
				startTime = WorklogUtil.getInstance().calculateStartTime(endTime, timeSpent, includeNonOpHrs, parentSiteID);
			} else if ((worklogBean.isUserGivenField("time_spent")) && (!worklogBean.isUserGivenField("start_time")) && (!worklogBean.isUserGivenField("end_time")) && (timeSpent.equals(0L))) {
				// A zero time spent given alone collapses the range to the start.
				endTime = startTime;
			} else {// else apply for time spent - (start & end validation)
				// Otherwise time spent wins: if a 9:00 to 10:00 range disagrees with a given two
				// hours, calculateEndTime moves the end and the start stays.
				Long calculatedTimeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
				if (!calculatedTimeSpent.equals(timeSpent)) {
					endTime = WorklogUtil.getInstance().calculateEndTime(startTime, timeSpent, includeNonOpHrs, parentSiteID);
				}
			}
			// validation for time entry
			if (!WorklogUtil.getInstance().isNullTimeEntryAllowed() && timeSpent.equals(0L)) {
				throw new SDPAPIException("sdp.worklog.no.timespent.entry", 4001);
			}
		} else { // This calculation is for add operation
			if (startTime == null && timeSpent.equals(0L)) {
				// With no start and no duration, the range collapses onto the end, which is the
				// current time when the end is JSON null.
				startTime = endTime;
			} else if (startTime != null && timeSpent.equals(0L)) {
				// A start without a duration derives the duration from the range.
				timeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
			} else if (startTime != null && !timeSpent.equals(0L)) {
				// When both are present and disagree, the end is moved to match the given
				// duration.
				Long calculatedTimeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
				if (!calculatedTimeSpent.equals(timeSpent)) {
					endTime = WorklogUtil.getInstance().calculateEndTime(startTime, timeSpent, includeNonOpHrs, parentSiteID);
				}
			} else if (!timeSpent.equals(0L)) {
				// Only a duration was given, so the start is worked back from the end.
				startTime = WorklogUtil.getInstance().calculateStartTime(endTime, timeSpent, includeNonOpHrs, parentSiteID);
			}

		}
		// Set values to bean object
		JSONObject timeSpentJSON = worklogBean.getTimeSpentJSON(timeSpent);
		// Values are written back only after the time-spent JSON is built, so a failure while
		// building it leaves the bean unchanged.
		currentBean.put("start_time", startTime);
		currentBean.put("end_time", endTime);
		currentBean.put("time_spent", timeSpentJSON);
	}

	private void calculateTotalCharge(EntityBeanObject currentBean) throws Exception {
		WorklogBean worklogBean = (WorklogBean) currentBean;
		JSONObject timeSpentJSON = worklogBean.getTimeSpentJSON();
		// A missing "hours" or "minutes" key reads as 0.
		Long timeSpentHrs = timeSpentJSON.optLong("hours");
		Long timeSpentMins = timeSpentJSON.optLong("minutes");
		Long techID = worklogBean.getOwnerID();

		// The cost map is keyed by owner ID and yields the hourly rate for that owner.
		Double techChargePerHr = (Double) CommonUtil.getInstance().getUserCostMap(new ArrayList<>(Arrays.asList(techID))).get(techID);
		// Minutes are charged pro rata: 2 hours 30 minutes at 60 per hour gives 2*60 + 30*(60/60)
		// = 150.
		Double techCharge = (timeSpentHrs * techChargePerHr) + (timeSpentMins * (techChargePerHr / 60));
		worklogBean.setTechCharge(techCharge);
		Double otherCharge = worklogBean.getOtherCharge();
		Double totalCharge = techCharge + otherCharge;
		worklogBean.setTotalCharge(totalCharge);
	}

}
