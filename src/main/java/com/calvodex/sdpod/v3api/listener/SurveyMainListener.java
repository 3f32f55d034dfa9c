/*
 * After a survey is added or updated with a type_id, several records are kept in step. A survey
 * with status 1 and a type other than 4 is added to the single Survey_Order rank list. A survey
 * with status 4 has its reminder schedule suspended. On add, a type 4 survey with status 1 and a
 * negative loop interval is sent once and set to status 2. On update, audit history is recorded
 * and status or submission-type changes set the reminder schedule to resume or suspend.
 * beforeDBEvent only logs.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.ReminderConfigurationUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyMainListener implements EntityListener {
	private Logger logger = Logger.getLogger(SurveyMainListener.class.getName());
	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		logger.log(Level.INFO, "Inside beforeDBEvent");
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		logger.log(Level.INFO, "Inside afterdbevent");
		EventType type = event.getType();
		Long surveyId = null;
		Long typeId = null, statusId = null;
		JSONObject reminderConf = null;
		Long reminderScheduleId = null;
		boolean isReminderEnabled = false;
		// Events without type_id do nothing; once type_id is present, status_id must be present
		// too, or getLong throws.
		if ((type.equals(EventType.ADD) || type.equals(EventType.UPDATE)) && event.new_beanobj.has("type_id")) {
			typeId = event.new_beanobj.getLong("type_id");
			statusId = event.new_beanobj.getLong("status_id");
			if (event.new_beanobj.has("reminder_configuration") && !event.new_beanobj.isNull("reminder_configuration")) {
				reminderConf = event.new_beanobj.getJSONObject("reminder_configuration");
				if (reminderConf.has("scheduler") && !reminderConf.isNull("scheduler")) {
					// A scheduler object without an id leaves reminderScheduleId null, and
					// reminder calls below need both that id and is_enabled true.
					reminderScheduleId = reminderConf.getJSONObject("scheduler").has("id") ? reminderConf.getJSONObject("scheduler").getLong("id"): null;
				}
				if (reminderConf.has("is_enabled")) {
					isReminderEnabled = reminderConf.getBoolean("is_enabled");
				}
			}
			if (event.new_beanobj.has("survey_id")) {
				surveyId = event.new_beanobj.getLong("survey_id");
			}
			if (surveyId != null) {
				// Ranking is skipped for type 4 and for any status other than 1.
				if (statusId == 1L && typeId != 4L) {
					DataObject surveyOrderDO = DataAccessUtil.getInstance().get("Survey_Order", (Criteria)null);
					if (surveyOrderDO != null) {
						// Survey_Order is used as one row whose RANK column holds a JSON array
						// string, and only its first row is read.
						if (surveyOrderDO.containsTable("Survey_Order") && surveyOrderDO.size("Survey_Order") > 0) {
							Row orderRow = surveyOrderDO.getRow("Survey_Order");
							JSONArray order = new JSONArray((String) orderRow.get("RANK"));
							List<Object> orderList =  order.toList();
							// The lookup tries Long and, for small ids, Integer because toList
							// returns small numbers as Integer.
							if (!orderList.contains(surveyId) && !(surveyId == surveyId.intValue() && orderList.contains(surveyId.intValue()))) {
								// The id is appended at the end; for example, RANK "[5,9]" with
								// survey 12 becomes "[5,9,12]", and the SURVEY_ORDER cache entry
								// is removed after the write.
								order.put(surveyId);
								orderRow.set("RANK", order.toString());
								surveyOrderDO.updateRow(orderRow);
								DataAccessUtil.getInstance().update(surveyOrderDO);
								CacheManager.getCacheRepository().removeCachedData("SURVEY_ORDER");
							}
						} else {
							// With no row yet, a new row is created holding a one-element array
							// such as "[12]".
							JSONArray surveyOrder = new JSONArray("[" + surveyId + "]");
							Row orderRow = new Row("Survey_Order");
							orderRow.set("RANK", surveyOrder.toString());
							surveyOrderDO.addRow(orderRow);
							DataAccessUtil.getInstance().add(surveyOrderDO);
						}
					}
				} else if (statusId == 4L && isReminderEnabled && reminderScheduleId != null && 
						!ReminderConfigurationUtil.getInstance().updateScheduleStatus(reminderScheduleId, "suspend")) {
					// The && chain calls updateScheduleStatus only when the earlier checks hold; a
					// false result is only logged and the event goes on.
					logger.log(Level.SEVERE, "Error while updating reminder schedule status");
				}
				// surveyMainRow stays null when no Survey_Main row matches the id.
				DataObject surveyMainDO = DataAccessUtil.getInstance().get("Survey_Main", new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL));
				Row surveyMainRow = null;
				if (surveyMainDO != null && !surveyMainDO.isEmpty()) {
					surveyMainRow = surveyMainDO.getRow("Survey_Main");
				}
				// loop_interval is read only on ADD, because the type check comes first, and there
				// it must be present or getInt throws.
				if (type.equals(EventType.ADD) && event.new_beanobj.getInt("loop_interval") < 0 && typeId == 4L && statusId == 1L) {
					SurveyUtil.getInstance().sendPeriodicSurvey(surveyMainRow);					
					UpdateQuery updateQuery = new UpdateQueryImpl("Survey_Main");
					updateQuery.setCriteria(new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL));
					updateQuery.setUpdateColumn("STATUSID", 2);
					// The status is set to 2 by a direct update query after the one-off send.
					DataAccessUtil.getInstance().update(updateQuery);
				}
				APIRequest apiRequest = event.request;
				if (type.equals(EventType.UPDATE)) {
					// The audit entry is built from the old read-only bean and the API request.
					SurveyUtil.getInstance().addAdminAuditHistoryForSurvey(event.old_ro_beanobj, apiRequest);
					if (surveyMainRow != null) {
						Long oldStatusId = (Long)surveyMainRow.get("STATUSID");
						String scheduleStatus = null;
						if (oldStatusId != statusId) {
							// Status 1 starts the survey and resumes the schedule; status 2 stops
							// it and suspends; status 3 only suspends.
							if (statusId == 1L) {
								SurveyUtil.getInstance().startSurvey(surveyId);
								scheduleStatus = "resume";
							} else if (statusId == 2L) {
								SurveyUtil.getInstance().stopSurvey(surveyId);
								scheduleStatus = "suspend";
							} else if (statusId == 3L) {
								scheduleStatus = "suspend";
							}
						}
						// Status 4 suspends whether or not the status changed.
						if (statusId == 4L) scheduleStatus = "suspend";
						Long oldSubmissionType = (Long)surveyMainRow.get("SUBMISSION_TYPE");
						Long submissionType = event.new_beanobj.has("submission_type") ? event.new_beanobj.getLong("submission_type") : null;
						// A new submission type other than 1 overrides the earlier choice; for
						// example, a move to status 1 sets "resume", but a submission_type change
						// to 2 turns it into "suspend".
						if (submissionType != null && oldSubmissionType != submissionType && submissionType != 1L) scheduleStatus = "suspend";
						// The schedule is updated only when one of the rules above set
						// scheduleStatus.
						if (isReminderEnabled && reminderScheduleId != null && scheduleStatus != null && !ReminderConfigurationUtil.getInstance().updateScheduleStatus(reminderScheduleId, scheduleStatus)) {
							logger.log(Level.SEVERE, "Error while updating reminder schedule status");
						}
					}
				}
			}
		}
	}
}
