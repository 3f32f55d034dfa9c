/*
 * Manages the survey_main admin entity on top of the generic AdminEntityHandler flow. On create
 * and edit, it turns the survey's targeting input into a select query through SurveyUtil and
 * writes the query id and start and end times onto the Survey_Main row. handleOperation sends a
 * fixed set of named operations (start, stop, delete, reorder, report chart, response list, send
 * or resend for a ticket, user capacity) to SurveyUtil and wraps their data or messages in a
 * single response. List results are re-sorted by the stored survey order, and history diffs have
 * coded values swapped for readable or localized labels.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.ReminderConfigurationUtil;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Type ids 1 to 3 are ticket-based surveys whose targeting comes from "criteria", and type 4 is
 * periodic with targeting from "criteria_general". The labels in transformHistoryJson bear this
 * out.
 */
public class SurveyMainHandler extends AdminEntityHandler {

	private static Logger logger = Logger.getLogger(SurveyMainHandler.class.getName());

	public SurveyMainHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Returns the survey_name value only for an entity named survey_main, compared
	 * case-insensitively; every other entity gets null. The row is the first one of whatever table
	 * the survey_name field maps to in the DataObject built for the request.
	 */
	@Override
	protected String getPrimaryFieldValue(Entity entityObject, DataObject dataObject,
			List<FieldDiff> historyDiffValues) throws Exception {
		if (entityObject.getName().equalsIgnoreCase("survey_main")) {
			Field field = EntityFields.getFieldByName(entityObject, "survey_name");
			Row newRow = dataObject.getRow(field.getTableName());
			return (String) newRow.get(field.getColumnName());
		}
		return null;
	}

	/*
	* This is an overridden to create a criteria for survey creation
	* and add the criteria to the Survey Main Table
	* */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		logger.log(Level.INFO, "convertToDO starts");
		// The parent builds the DataObject from the request input first; everything below only
		// patches the Survey_Main row in that object.
		DataObject superDO = super.convertToDO(apiRequest);
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		JSONObject surveyMain = inputJSON.getJSONObject("survey_main");
		Long queryId = null;
		// Starts as an empty array so that a ticket-based survey sent without "criteria" still
		// gets a query built, from an empty criteria list.
		JSONArray criteriaArray = new JSONArray();
		//Check whether type is incident survey or service survey and create a criteria for it
		Long typeId = surveyMain.getLong("type_id");
		// Taken from the parent's DataObject; the branches below assume this row exists.
		Row surveyMainRow = superDO.getRow("Survey_Main");
		// Types 1, 2 and 3 build a ticket query from "criteria", and type 4 builds a periodic
		// query from user groups. Any other type id leaves QUERYID and the times as the parent set
		// them.
		if (typeId == 1 || typeId == 2 || typeId == 3) {
			if (surveyMain.has("criteria") && !surveyMain.isNull("criteria")) {
				criteriaArray = surveyMain.getJSONArray("criteria");
				for (int iter = 0; iter < criteriaArray.length(); iter++) {
					// Each criterion's values arrive as strings. A string that parses as a JSON
					// object is stored as that object, and anything else stays a plain string. For
					// example, "{\"id\":5}" becomes an object, while "High" or "[1]" throw
					// JSONException and are kept as strings.
					JSONArray valuesArray = criteriaArray.getJSONObject(iter).getJSONArray("values");
					JSONArray valueJSONArray = new JSONArray();
					for (int innerIter = 0; innerIter < valuesArray.length(); innerIter++) {
						String jsonString = valuesArray.getString(innerIter);
						try {
							JSONObject jsonObject = new JSONObject(jsonString);
							valueJSONArray.put(jsonObject);
						} catch (JSONException ex) {
							valueJSONArray.put(jsonString);
						}
					}
					JSONObject critJSONObj = criteriaArray.getJSONObject(iter);
					critJSONObj.put("values", valueJSONArray);
					// Writes the rebuilt criterion back at the same index, so the array keeps its
					// length and order for the query builder.
					criteriaArray.put(iter, critJSONObj);
				}
			}
			// On create, the call gets 0 and no existing id. The edit path passes 1 and the stored
			// query id instead.
			queryId = SurveyUtil.getInstance().createTicketSelectQuery(criteriaArray, 0, null);
			surveyMainRow.set("QUERYID", queryId);
			// getLong throws if status_id is absent. STARTTIME is stamped with the current time
			// only when the status is 1; otherwise it keeps the parent's value.
			Long statusId = surveyMain.getLong("status_id");
			if (statusId != null && statusId == 1L) {
				surveyMainRow.set("STARTTIME", System.currentTimeMillis());
			}
		} else if (typeId == 4) {
			// Stays empty when no criteria_general is given, so the periodic query is then built
			// with no user groups.
			long[] ugArr = new long[0];
			if (surveyMain.has("criteria_general") && !surveyMain.isNull("criteria_general")) {
				criteriaArray = surveyMain.getJSONArray("criteria_general");
				int size = criteriaArray.length();
				ugArr = new long[size];
				for (int i = 0; i < criteriaArray.length(); i++) {
					// optLong yields 0 when an entry has no numeric user_group, so such entries
					// become 0 in the array rather than being skipped.
					ugArr[i] = criteriaArray.getJSONObject(i).optLong("user_group");
				}
			}
			queryId = SurveyUtil.getInstance().createPeriodicSelectQuery(ugArr, 0, null);
			surveyMainRow.set("QUERYID", queryId);
			// Add start time and end time into Survey Row
			Long startTime = null;
			Long endTime = null;
			// An absent or null start_time or end_time leaves the local null, and that null is
			// still written to the row below. This replaces whatever the parent had set.
			if (surveyMain.has("start_time") && !surveyMain.isNull("start_time")) {
				startTime = surveyMain.optLong("start_time");
			}
			if (surveyMain.has("end_time") && !surveyMain.isNull("end_time")) {
				endTime = surveyMain.optLong("end_time");
			}
			surveyMainRow.set("STARTTIME", startTime);
			surveyMainRow.set("ENDTIME", endTime);
		}
		if (surveyMainRow != null) {
			// Pushes the modified row back into the DataObject so the changes are persisted with
			// it.
			superDO.updateRow(surveyMainRow);
		}
		return superDO;
	}

	/**
	 * Lets the parent apply the edited fields, then rebuilds the survey's query from the new
	 * targeting input. The type, status and existing query id are read from the stored survey
	 * rather than from the input.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		logger.log(Level.INFO, "updateDOForEdit starts");
		super.updateDOForEdit(apiRequest, dObj);
		// The DataObject is refreshed with generated values before the Survey_Main row is read
		// from it.
		dObj = DataAccessUtil.getInstance().fillGeneratedValues(dObj);
		Row surveyMainRow = dObj.getRow("Survey_Main");
		Long queryId = null;
		// Fetches the stored survey through the GET API. As a result, an edit that also sends a
		// new type_id still takes the branch for the stored type.
		APIRequest getSurveyMain = SDPAPIUtil.invokeGetAPI("survey_main", apiRequest.entityId,
				null, null, false, false, false, null);
		JSONObject surveyMainJSON = (JSONObject) getSurveyMain.er.getData();
		if (surveyMainJSON.has("query_id") && !surveyMainJSON.isNull("query_id")) {
			queryId = surveyMainJSON.getLong("query_id");
		}
		Long typeId = surveyMainJSON.getLong("type_id");
		Long statusId = surveyMainJSON.getLong("status_id");
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		JSONObject surveyMain = inputJSON.getJSONObject("survey_main");
		// With no stored query id, the whole targeting and time update is skipped, and the row is
		// only written back unchanged.
		if (queryId != null) {
			JSONArray criteriaArray = null;
			if (typeId == 1 || typeId == 2 || typeId == 3) {
				if (surveyMain.has("criteria") && !surveyMain.isNull("criteria")) {
					criteriaArray = surveyMain.getJSONArray("criteria");
					for (int iter = 0; iter < criteriaArray.length(); iter++) {
						JSONArray valuesArray = criteriaArray.getJSONObject(iter).getJSONArray("values");
						JSONArray valueJSONArray = new JSONArray();
						for (int innerIter = 0; innerIter < valuesArray.length(); innerIter++) {
							String jsonString = valuesArray.getString(innerIter);
							try {
								JSONObject jsonObject = new JSONObject(jsonString);
								valueJSONArray.put(jsonObject);
							} catch (JSONException ex) {
								valueJSONArray.put(jsonString);
							}
						}
						JSONObject critJSONObj = criteriaArray.getJSONObject(iter);
						critJSONObj.put("values", valueJSONArray);
						criteriaArray.put(iter, critJSONObj);
					}
					// STARTTIME is restamped only when criteria are sent along with a status_id
					// that differs numerically from the stored one. A status change without
					// criteria does not touch it.
					if (surveyMain.has("status_id") && !surveyMain.isNull("status_id")) {
						if (statusId != surveyMain.getLong("status_id")) {
							surveyMainRow.set("STARTTIME", System.currentTimeMillis());
						}
					}
					// Passes 1 and the stored query id; the returned id replaces queryId and is
					// written to the row below.
					queryId = SurveyUtil.getInstance().createTicketSelectQuery(criteriaArray, 1, queryId);
				}
			} else if (typeId == 4) {
				if (surveyMain.has("criteria_general") && !surveyMain.isNull("criteria_general")) {
					criteriaArray = surveyMain.getJSONArray("criteria_general");
					int size = criteriaArray.length();
					long[] ugArr = new long[size];
					for (int i = 0; i < criteriaArray.length(); i++) {
						ugArr[i] = criteriaArray.getJSONObject(i).optLong("user_group");
					}
					// Rebuilt only when criteria_general is present. Otherwise queryId keeps the
					// stored value.
					queryId = SurveyUtil.getInstance().createPeriodicSelectQuery(ugArr, 1, queryId);
				}
				Long startTime = null;
				Long endTime = null;
				// Without loop_interval, the times are left alone even if start_time or end_time
				// are sent. A value of -1 zeroes both. Any other value sets only the times
				// actually provided.
				if (surveyMain.has("loop_interval")) {
					if (surveyMain.getInt("loop_interval") == -1) {
						surveyMainRow.set("STARTTIME", 0);
						surveyMainRow.set("ENDTIME", 0);
					} else {
						if (surveyMain.has("start_time")
								&& !surveyMain.isNull("start_time")) {
							startTime = surveyMain.optLong("start_time");
							surveyMainRow.set("STARTTIME", startTime);
						}
						if (surveyMain.has("end_time")
								&& !surveyMain.isNull("end_time")) {
							endTime = surveyMain.optLong("end_time");
							surveyMainRow.set("ENDTIME", endTime);
						}
					}
				}
			}
			// Written even when no query was rebuilt; in that case it holds the stored id
			// unchanged.
			surveyMainRow.set("QUERYID", queryId);
		}
		dObj.updateRow(surveyMainRow);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		logger.log(Level.INFO, "handleoperation in SurveyMainHandler");
		// Names handled in this method; any other operation falls through to the parent at the
		// end.
		ArrayList convenienceOpList = new ArrayList();
		convenienceOpList.add("initiate_survey");
		convenienceOpList.add("stop_survey");
		convenienceOpList.add("delete_survey");
		convenienceOpList.add("reorder_survey");
		convenienceOpList.add("get_report_chart");
		convenienceOpList.add("get_response_list");
		convenienceOpList.add("send_survey_for_request");
		convenienceOpList.add("resend_survey_for_request");
		convenienceOpList.add("update_user_capacity");
		EntityMessages entityMessage = new EntityMessages();
		String convenienceOperationName = apiRequest.convenienceOperationName;
		String errorMsgKey = "sdp.api.internalerror";
		APIResult result = null;
		// The request's entity id is the survey id that the start, stop and delete calls act on.
		Long moduleID = apiRequest.entityId;
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		if (convenienceOpList.contains(convenienceOperationName)) {
			EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName());
			try {
				// The reminder schedule is looked up before every listed operation. Only start and
				// stop use it, and a null id means no schedule is resumed or suspended.
				Long reminderId = SurveyUtil.getInstance().getReminderScheduleId(moduleID);
				UpdateQueryImpl updateSurveyModule = new UpdateQueryImpl("Survey_Main");
				if ("initiate_survey".equals(convenienceOperationName)) {
					// Starting or stopping requires outgoing mail to be configured. Without it, a
					// failure message is added and the survey and reminder are left as they are.
					if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
						SurveyUtil.getInstance().startSurvey(moduleID);
						if (reminderId != null) {
							ReminderConfigurationUtil.getInstance().updateScheduleStatus(reminderId, "resume");
						}
						entityMessage.addLocalizedSuccessMessage("sdp.admin.survey.started");
					} else {
						entityMessage.addLocalizedMesasge(MessageType.FAILED, "sdp.common.mail.serverErr");
					}
				} else if ("stop_survey".equals(convenienceOperationName)) {
					if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
						SurveyUtil.getInstance().stopSurvey(moduleID);
						if (reminderId != null) {
							ReminderConfigurationUtil.getInstance().updateScheduleStatus(reminderId, "suspend");
						}
						entityMessage.addLocalizedSuccessMessage("sdp.admin.survey.stopped");
					} else {
						entityMessage.addLocalizedMesasge(MessageType.FAILED, "sdp.common.mail.serverErr");
					}
				} else if ("delete_survey".equals(convenienceOperationName)) {
					SurveyUtil.getInstance().deleteSurvey(moduleID);
					entityMessage.addLocalizedSuccessMessage("sdp.admin.survey.deleted");
				} else if ("reorder_survey".equals(convenienceOperationName)) {
					// Without survey_order, nothing is changed and no message is added.
					if (inputJSON.has("survey_order")) {
						JSONArray reorderArray = inputJSON.getJSONArray("survey_order");
						DataObject surveyDO = SurveyUtil.getInstance().getSurveyListDO();
						// The given order must cover every listed survey whose status and type are not 4
						Criteria crit = new Criteria(new Column("Survey_Main", "SURVEYID"), inputJSON.getJSONArray("survey_order").toList().toArray(), QueryConstants.IN);
						Criteria statusCrit = new Criteria(new Column("Survey_Main", "STATUSID"), 4, QueryConstants.NOT_EQUAL);
						Criteria typeCrit = new Criteria(new Column("Survey_Main", "TYPEID"), 4, QueryConstants.NOT_EQUAL);
						Criteria reorderCritiria = crit.and(statusCrit).and(typeCrit);
						// Counts the listed surveys that match every id in the request. For
						// example, the order [11, 12, 13] with only two matching surveys gives 2 ≠
						// 3 and fails. A duplicate such as [11, 11] counts once and also fails.
						if (reorderArray.length() == surveyDO.getDataObject("Survey_Main", reorderCritiria).size("Survey_Main")) {
							SurveyUtil.getInstance().updateSurveyOrder(inputJSON.getJSONArray("survey_order"));
						} else {
							entityMessage.addLocalizedMesasge(MessageType.FAILED, "sdp.admin.survey.reorder.error");
						}
					}
				} else if ("get_report_chart".equals(convenienceOperationName)) {
					if (inputJSON.has("report_config")) {
						JSONObject reportObj = inputJSON.getJSONObject("report_config");
						Long surveyType = 0L;
						// optLong gives 0 when survey_type is absent, and that 0 is what is passed
						// on.
						surveyType = reportObj.optLong("survey_type");
						JSONArray technicianArr = reportObj.optJSONArray("tech_ids");
						JSONArray requesterArr = reportObj.optJSONArray("requester_ids");
						JSONArray sidArr = reportObj.optJSONArray("survey_ids");
						JSONArray queueArr = reportObj.optJSONArray("group_ids");
						Long[] surveyIDS = null;
						Long[] techIDS = null;
						Long[] requesterIDS = null;
						Long[] queueIDS = null;
						// With no survey_ids key, surveyIDS stays null. An empty array means every
						// survey of the given type, fetched by getSurveyIds. A non-empty array
						// means exactly the ids given.
						if (sidArr != null) {
							if (sidArr.length() > 0) {
								surveyIDS = SurveyUtil.getInstance().getIdsFromJSONArray(sidArr);
							} else {
								surveyIDS = SurveyUtil.getInstance().getSurveyIds(surveyType);
							}
						}
						if (technicianArr != null) {
							techIDS = SurveyUtil.getInstance().getIdsFromJSONArray(technicianArr);
						}
						if (requesterArr != null) {
							requesterIDS = SurveyUtil.getInstance().getIdsFromJSONArray(requesterArr);
						}
						if (queueArr != null) {
							queueIDS = SurveyUtil.getInstance().getIdsFromJSONArray(queueArr);
						}
						int high_satisfaction = 0;
						int low_satisfaction = 0;
						// optInt yields 0 for a missing level, and 0 is passed on as the bound.
						high_satisfaction = reportObj.optInt("max_level");
						low_satisfaction = reportObj.optInt("min_level");
						Long fromDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("start_date"), true);
						Long toDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("end_date"), true);
						SelectQuery sq = SurveyUtil.getInstance().selectResponses(surveyType, surveyIDS, fromDate, toDate,
								queueIDS, techIDS, requesterIDS, low_satisfaction, high_satisfaction);
						// The chart data is built from the same response query that
						// get_response_list uses, without limit or offset.
						response.setData(SurveyUtil.getInstance().getReportChart(sq));
					}
				} else if ("get_response_list".equals(convenienceOperationName)) {
					if (inputJSON.has("report_config")) {
						JSONObject reportObj = inputJSON.getJSONObject("report_config");
						Long surveyType = reportObj.optLong("survey_type");
						JSONArray technicianArr = reportObj.optJSONArray("tech_ids");
						JSONArray requesterArr = reportObj.optJSONArray("requester_ids");
						JSONArray sidArr = reportObj.optJSONArray("survey_ids");
						JSONArray queueArr = reportObj.optJSONArray("group_ids");
						Long fromDate = null;
						Long toDate = null;
						int limit = 10;
						int offset = 0;
						int high_satisfaction = 0;
						int low_satisfaction = 0;
						Long[] surveyIDS = null;
						Long[] techIDS = null;
						Long[] requesterIDS = null;
						Long[] queueIDS = null;
						if (sidArr != null) {
							if (sidArr.length() > 0) {
								surveyIDS = SurveyUtil.getInstance().getIdsFromJSONArray(sidArr);
							} else {
								surveyIDS = SurveyUtil.getInstance().getSurveyIds(surveyType);
							}
						}
						if (technicianArr != null) {
							techIDS = SurveyUtil.getInstance().getIdsFromJSONArray(technicianArr);
						}
						if (requesterArr != null) {
							requesterIDS = SurveyUtil.getInstance().getIdsFromJSONArray(requesterArr);
						}
						if (queueArr != null) {
							queueIDS = SurveyUtil.getInstance().getIdsFromJSONArray(queueArr);
						}
						fromDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("start_date"), true);
						toDate = SurveyUtil.getInstance().dateToMillis(reportObj.optString("end_date"), true);
						limit = reportObj.optInt("limit");
						offset = reportObj.optInt("offset");
						high_satisfaction = reportObj.optInt("max_level");
						low_satisfaction = reportObj.optInt("min_level");
						SelectQuery sq = SurveyUtil.getInstance().selectResponses(surveyType, surveyIDS, fromDate, toDate,
								queueIDS, techIDS, requesterIDS, low_satisfaction, high_satisfaction);
						// The response list is the same filtered query as the chart, paged by the
						// limit and offset taken from report_config.
						response.setData(SurveyUtil.getInstance().getSurveyResponses(sq, limit, offset));
					}
				} else if ("send_survey_for_request".equals(convenienceOperationName)) {
					if (inputJSON.has("send_survey")) {
						JSONObject send_survey = inputJSON.getJSONObject("send_survey");
						Long ticketID = send_survey.getLong("ticket_id");
						Long requesterID = send_survey.getLong("requester_id");
						JSONObject responseObject = new JSONObject();
						// The ticket is checked for the current user before any mail goes out. An
						// unauthorized caller gets a localized warning as surveyMessage in the
						// data, not a failure message.
						boolean isAuthorized = WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(ticketID, false);
						if (isAuthorized) {
							// The last argument is false here and true in
							// resend_survey_for_request; that flag is the only difference between
							// the two branches.
							String surveyMessage = SurveyUtil.getInstance().sendTicketSurvey(ticketID, requesterID, false);
							responseObject.put("surveyMessage", surveyMessage);
						} else {
							responseObject.put("surveyMessage", SDPAPIUtil.getI18NString("sdp.dc.common.warning.not.authorized"));
						}
						response.setData(responseObject);
					}
					response.addMessages(entityMessage);
				} else if ("resend_survey_for_request".equals(convenienceOperationName)) {
					if (inputJSON.has("send_survey")) {
						JSONObject send_survey = inputJSON.getJSONObject("send_survey");
						Long ticketID = send_survey.getLong("ticket_id");
						Long requesterID = send_survey.getLong("requester_id");
						JSONObject responseObject = new JSONObject();
						boolean isAuthorized = WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(ticketID, false);
						if (isAuthorized) {
							String surveyMessage = SurveyUtil.getInstance().sendTicketSurvey(ticketID, requesterID, true);
							responseObject.put("surveyMessage", surveyMessage);
						} else {
							responseObject.put("surveyMessage", SDPAPIUtil.getI18NString("sdp.dc.common.warning.not.authorized"));
						}
						response.setData(responseObject);
					}
				} else if ("update_user_capacity".equals(convenienceOperationName)) {
					if (inputJSON.has("limit")) {
						Integer limit = inputJSON.getInt("limit");
						// The status field in the response carries the boolean returned by the
						// update.
						boolean isUpdated = SurveyUtil.getInstance().updateSurveyUserCap(limit);
						JSONObject responseObject = new JSONObject();
						responseObject.put("status", isUpdated);
						response.setData(responseObject);
					}
				}
				response.addMessages(entityMessage);
			} catch (Exception e) {
				if (e instanceof SDPAPIException) {
					int errorCode = ((SDPAPIException) e).getErrorCode();
					if (4002 == errorCode || 4001 == errorCode) {
						entityMessage.addFailure(e);
					} else {
						entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
						e.printStackTrace();
					}
				} else {
					entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
					e.printStackTrace();
				}
				response.addMessages(entityMessage);
			}
			return new APIResult(response);
		}
		// Names outside the list above are left to the parent handler.
		return super.handleOperation(apiRequest);
	}

	/**
	 * Re-sorts the parent's list by the survey order kept by SurveyUtil. For example, list ids [5,
	 * 7, 9] with stored order [9, 5] give 9, 5, then 7. Ordered ids missing from the list are
	 * skipped. Leftover surveys are appended in HashMap iteration order, which is not the original
	 * list order.
	 */
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
		JSONArray surveyJSONs = super.converToJSONArray(apiRequest, query, listInfo);
		JSONArray orderedSurveyJSONs = new JSONArray();
		Map<Long, Integer> surveyIdMap = new HashMap<Long, Integer>();
		if (surveyJSONs.length() > 0) {
			for (int iter = 0; iter < surveyJSONs.length(); iter++) {
				// Maps each survey id to its index. If the same id appears twice, the later index
				// wins and the earlier entry is not emitted.
				surveyIdMap.put(surveyJSONs.getJSONObject(iter).getLong("survey_id"), iter);
			}
			// The stored order is fetched only when the list is non-empty; an empty list returns
			// an empty array.
			JSONArray surveyOrder = SurveyUtil.getInstance().getSurveyOrder();
			for (int iter = 0; iter < surveyOrder.length(); iter++) {
				if (surveyIdMap.containsKey(surveyOrder.getLong(iter))) {
					orderedSurveyJSONs.put(surveyJSONs.getJSONObject(surveyIdMap.get(surveyOrder.getLong(iter))));
					// Removing the id after use stops it being appended again in the leftover
					// pass.
					surveyIdMap.remove(surveyOrder.getLong(iter));
				}
			}
			if (surveyIdMap.size() > 0) {
				for (Long surveyId: surveyIdMap.keySet()) {
					orderedSurveyJSONs.put(surveyJSONs.getJSONObject(surveyIdMap.get(surveyId)));
				}
			}
		}
		return orderedSurveyJSONs;
	}

	// To add extra information for history
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		// The parent's return value is ignored. Its changes and the label replacements below all
		// mutate historyJson in place.
		super.transformHistoryJson(historyJson, historyRowData);
		if(historyJson.has("diff")){
			JSONArray diffJSONArray = historyJson.getJSONArray("diff");
			int jsonArrLen = diffJSONArray.length();
			for(int i = 0; i < jsonArrLen; i++){
				JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
				JSONObject field = unitJSONObject.getJSONObject("field");
				String fieldName = field.optString("name");
				// optLong turns a missing or non-numeric value into 0, which has no label. Such a
				// value, like any other unmapped id, maps to null, and org.json's put with a null
				// value removes that key from the diff.
				if("type_id".equals(fieldName)){
					HashMap<Long, String> typeMap = new HashMap<Long, String>();
					typeMap.put(1L, "Incident Surveys");
					typeMap.put(2L, "Service Surveys");
					typeMap.put(3L, "Incident and Service Surveys");
					typeMap.put(4L, "Periodic Survyes");
					Long previous_value = unitJSONObject.optLong("previous_value");
					Long current_value = unitJSONObject.optLong("current_value");
					if(previous_value != null){
						unitJSONObject.put("previous_value", typeMap.get(previous_value));
					}
					if(current_value != null){
						unitJSONObject.put("current_value", typeMap.get(current_value));
					}
				} else if("status_id".equals(fieldName)){
					HashMap<Long, String> statusMap = new HashMap<Long, String>();
					statusMap.put(1L, "Running");
					statusMap.put(2L, "Stopped");
					statusMap.put(3L, "Deleted");
					statusMap.put(4L, "Saved");
					Long previous_value = unitJSONObject.optLong("previous_value");
					Long current_value = unitJSONObject.optLong("current_value");
					if(previous_value != null){
						unitJSONObject.put("previous_value", statusMap.get(previous_value));
					}
					if(current_value != null){
						unitJSONObject.put("current_value", statusMap.get(current_value));
					}
				} else if("query_id".equals(fieldName)){
					Long previous_value = unitJSONObject.optLong("previous_value");
					Long current_value = unitJSONObject.optLong("current_value");
					if((previous_value < 0) && (current_value > 0)){
						unitJSONObject.put("previous_value", SDPAPIUtil.getI18NString("sdp.admin.survey.allusercriteria"));
						unitJSONObject.put("current_value", SDPAPIUtil.getI18NString("sdp.admin.survey.config.periodic.availableug"));
					} else if((current_value < 0) && (previous_value > 0)){
						unitJSONObject.put("current_value", SDPAPIUtil.getI18NString("sdp.admin.survey.allusercriteria"));
						unitJSONObject.put("previous_value", SDPAPIUtil.getI18NString("sdp.admin.survey.config.periodic.availableug"));
					}
				} else if("submission_type".equals(fieldName)){
					HashMap<Long, String> submissionTypeMap = new HashMap<Long, String>();
					submissionTypeMap.put(1L, SDPAPIUtil.getI18NString("survey.identity.option"));
					submissionTypeMap.put(2L, SDPAPIUtil.getI18NString("survey.allowedanonymous.option"));
					submissionTypeMap.put(3L, SDPAPIUtil.getI18NString("survey.onlyanonymous.option"));
					Long previous_value = unitJSONObject.optLong("previous_value");
					Long current_value = unitJSONObject.optLong("current_value");
					if(previous_value != null){
						unitJSONObject.put("previous_value", submissionTypeMap.get(previous_value));
					}
					if(current_value != null){
						unitJSONObject.put("current_value", submissionTypeMap.get(current_value));
					}
				} else if("is_enabled".equals(fieldName) || "notification_limit_enabled".equals(fieldName)){
					unitJSONObject.put("previous_value", unitJSONObject.getBoolean("previous_value") ? SDPAPIUtil.getI18NString("sdp.admin.notificationrules.enabled") : SDPAPIUtil.getI18NString("sdp.admin.api.disabled"));
					unitJSONObject.put("current_value", unitJSONObject.getBoolean("current_value") ? SDPAPIUtil.getI18NString("sdp.admin.notificationrules.enabled") : SDPAPIUtil.getI18NString("sdp.admin.api.disabled"));
				} else if("remind_after_days".equals(fieldName)){
					unitJSONObject.put("previous_value", unitJSONObject.getString("previous_value").concat(" ").concat(SDPAPIUtil.getI18NString("common.plural.day")));
					unitJSONObject.put("current_value", unitJSONObject.getString("current_value").concat(" ").concat(SDPAPIUtil.getI18NString("common.plural.day")));
				} else if("remind_at".equals(fieldName)){
					JSONObject prevDate = unitJSONObject.getJSONObject("previous_value");
					JSONObject currDate = unitJSONObject.getJSONObject("current_value");
					unitJSONObject.put("previous_value", prevDate.getString("hours").concat(" ").concat(SDPAPIUtil.getI18NString("common.hours")).concat(" ").concat(prevDate.getString("minutes")).concat(" ").concat(SDPAPIUtil.getI18NString("common.minutes")));
					unitJSONObject.put("current_value", currDate.getString("hours").concat(" ").concat(SDPAPIUtil.getI18NString("common.hours")).concat(" ").concat(currDate.getString("minutes")).concat(" ").concat(SDPAPIUtil.getI18NString("common.minutes")));
				} else if("resend_enabled".equals(fieldName)){
					Boolean previous_value = unitJSONObject.getBoolean("previous_value");
					Boolean current_value = unitJSONObject.getBoolean("current_value");
					if(previous_value != null){
						unitJSONObject.put("previous_value", SDPAPIUtil.getI18NString(previous_value ? "common.enabled" : "common.disabled"));
					}
					if(current_value != null){
						unitJSONObject.put("current_value", SDPAPIUtil.getI18NString(current_value ? "common.enabled" : "common.disabled"));
					}
				} else if("resend_option".equals(fieldName)){
					HashMap<Integer, String> resendOption = new HashMap<Integer, String>();
					resendOption.put(1, SDPAPIUtil.getI18NString("admin.survey.resend.ticketowner"));
					resendOption.put(2, SDPAPIUtil.getI18NString("admin.survey.resend.criteria"));
					Integer previous_value = unitJSONObject.optInt("previous_value");
					Integer current_value = unitJSONObject.optInt("current_value");
					if(previous_value != null){
						unitJSONObject.put("previous_value", resendOption.get(previous_value));
					}
					if(current_value != null){
						unitJSONObject.put("current_value", resendOption.get(current_value));
					}
				} else if("result_notification_option".equals(fieldName)){
					JSONObject previous = unitJSONObject.optJSONObject("previous_value");
					JSONObject current = unitJSONObject.optJSONObject("current_value");
					unitJSONObject.put("previous_value", getResultNotificationRecipients(previous));
					unitJSONObject.put("current_value", getResultNotificationRecipients(current));
				}
			}
		}
		return historyJson;
	}

	/**
	 * Builds a comma-separated list in a fixed order: ticket owner, reporting-to, then technician.
	 * For example, {ticketowner: true, technician: true} gives the owner label, a comma, then the
	 * technician label. A null option, or one with no flag true, gives "None".
	 */
	private String getResultNotificationRecipients(JSONObject notificationOption) {
		if (notificationOption == null) {
			return "None";
		}

		StringBuilder recipients = new StringBuilder();

		if (notificationOption.optBoolean("ticketowner")) {
			recipients.append(SDPAPIUtil.getI18NString("admin.survey.result.notification.ticketowner"));
		}

		if (notificationOption.optBoolean("reportingto")) {
			// The separator is added only after an earlier entry, so the list never starts with a
			// comma.
			if (recipients.length() > 0) {
				recipients.append(", ");
			}
			recipients.append(SDPAPIUtil.getI18NString("admin.survey.result.notification.reportingTo"));
		}

		if (notificationOption.optBoolean("technician")) {
			if (recipients.length() > 0) {
				recipients.append(", ");
			}
			recipients.append(SDPAPIUtil.getI18NString("admin.survey.result.notification.technician"));
		}

		return recipients.length() > 0 ? recipients.toString() : "None";
	}
}
