/*
 * Serves survey-response API requests, most of them reached through a link whose parameters arrive
 * encrypted. Three convenience operations decrypt those parameters and load the portal for the
 * current thread. They then return locale-specific questions, list the configured translations, or
 * record a filled response; every other operation goes to the parent handler. Filling a response
 * reads the stored response and its survey settings and checks the resend count, the anonymity
 * rule and the answer ranges. It computes a percentage score, saves it through the update API,
 * then updates the request's survey status, the survey's valid-response count and the retake
 * count. Deletions are written to the system log, with survey names taken from a cached id-to-name
 * map.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.survey.util.SurveyUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds survey-specific convenience operations and delete logging on top of the generic admin
 * entity handling.
 */
public class SurveyResponseHandler extends AdminEntityHandler
{
	private static Logger logger = Logger.getLogger(SurveyResponseHandler.class.getName());

	public SurveyResponseHandler(Entity entity)
	{
		super(entity);
	}
	
	/**
	 * Returns null for every entity, so no primary field value is supplied for these records.
	 */
	@Override
	protected String getPrimaryFieldValue(Entity entityObject, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception
	{
		return null;
	}
	
	/**
	 * Logs only deletions, and only when system logging is enabled for the entity and the deleted
	 * record is present.
	 */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff)
	{
		 // Each part of the message is added only when its field exists. For survey 'S', user U
		 // and request 7 the text is "Survey response for the survey 'S' from U for request ID: 7
		 // has been removed".
		 if (entity.isSysLogEnabled() && operation.equals(EntityOperation.DELETE) && resultJSON != null) {
			 
			 String message = "Survey response ";
			 if(resultJSON.has("survey")) {
		 		 JSONObject surveyJson = resultJSON.getJSONObject("survey");
		 		 if(surveyJson != null && surveyJson.has("survey_id")){
		 			 // A failed name lookup is logged and the message simply goes on without the
		 			 // survey name.
		 			 try {					
							String surveyName = getSurveyName(surveyJson.getLong("survey_id"));
							if (surveyName != null && !surveyName.isEmpty()) {
								message = message + "for the survey '" + surveyName + "' ";
							}
						} catch (Exception ex) {
							logger.log(Level.SEVERE, "Exception while getting survey name", ex);
						}
		 		 }
		 	 }
		
			 if(resultJSON.has("user") && !(resultJSON.isNull("user"))) {
			 JSONObject userJson = resultJSON.getJSONObject("user");
			 	if ( userJson != null &&  userJson.has("name")) {
				 
					String userName = userJson.getString("name");
						if ( userName != null && !userName.isEmpty()) {
					            message += "from " + userName;
			          }
		        }
			 }
			 
			 if(resultJSON.has("workorder") && !(resultJSON.isNull("workorder"))) {
		 		 JSONObject workorderJson = resultJSON.getJSONObject("workorder");
		 		 if(workorderJson.has("id")){
		 			Long workorderId = workorderJson.getLong("id");
				 	if(workorderId != null) {
				 		message += " for request ID: "+workorderId +" ";
				    }
				} 
		 	}
			 
	          message +=" has been removed";

	          // The message is always written under the "Survey" module with the title "Survey
	          // Response Deleted"; the two trailing numbers are passed through unchanged.
	          ErrorLogUtil.getInstance().populateSystemLog("Survey", "Survey Response", message, "Survey Response Deleted", 2, 3);
		}
	}
	
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception
	{
		logger.log(Level.INFO, "handleoperation in SurveyResponseHandler");
		// Only these operation names are handled here; any other name falls through to the parent
		// handler at the end.
		ArrayList convenienceOpList = new ArrayList();
		convenienceOpList.add("get_survey_questions_for_locale");
		convenienceOpList.add("get_configured_translations");
		convenienceOpList.add("fill_survey_response");
		
		EntityMessages entityMessage = new EntityMessages();
		String convenienceOperationName = apiRequest.convenienceOperationName;
		// The generic error key is used for every failure that is not an SDPAPIException with code
		// 4001 or 4002.
		String errorMsgKey = "sdp.api.internalerror";
		APIResult result = null;
		Long moduleID = apiRequest.entityId;

		JSONObject inputJSON = apiRequest.inputData.getInputJSON();

		if (convenienceOpList.contains(convenienceOperationName)) {

			EntityOrRelationshipResponse response = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName());
			
			try
			{
				UpdateQuery updateQuery = new UpdateQueryImpl("Survey_Main");
				if("get_survey_questions_for_locale".equals(convenienceOperationName))
				{
					if(inputJSON.has("survey_response_config"))
					{
						// Unlike the other two branches, this one checks for its wrapper object
						// first, so a request without it returns an empty response instead of
						// failing.
						JSONObject responseConfigJSON = inputJSON.getJSONObject("survey_response_config");
						String encryptedSurveyData = responseConfigJSON.getString("surveyData");
						String locale = responseConfigJSON.getString("locale");
						if(encryptedSurveyData!=null)
						{
							// The decrypted map carries the link's parameters; a missing portalID
							// leaves the thread's portal details as they were.
							Map surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
							String pid = (String) surveyData.get("portalID");
							Long portalID = pid == null? null :Long.valueOf(Long.parseLong(pid));
							if(portalID!=null)
							{
								MDHThreadLocal.loadHelpdeskDetails(portalID);
							}
							response.setData(SurveyUtil.getInstance().getSurveyDetailsForLocale(encryptedSurveyData, locale));
						}
					}
				}
				else if ("get_configured_translations".equals(convenienceOperationName))
				{
					// getJSONObject and getString throw when the key is missing, which ends in the
					// generic error message through the catch block.
					JSONObject responseJSON = inputJSON.getJSONObject("survey_response_translation");
					String encryptedSurveyData = responseJSON.getString("surveyData");

					if (encryptedSurveyData != null)
					{
						Map surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
						String pid = (String) surveyData.get("portalID");
						Long portalID = pid == null? null :Long.valueOf(Long.parseLong(pid));
						if(portalID!=null)
						{
							MDHThreadLocal.loadHelpdeskDetails(portalID);
						}
						response.setData(SurveyUtil.getInstance().getTranslationListFromSurveyData(encryptedSurveyData));
					}
					response.addMessages(entityMessage);
				}
				else if("fill_survey_response".equals(convenienceOperationName ))
				{
					JSONObject responseJSON = inputJSON.getJSONObject("survey_response_main");
					String encryptedSurveyData = responseJSON.getString("surveyData");
					String locale = responseJSON.getString("locale");
					// An empty locale becomes null before the language id lookup, so it is treated
					// like no locale at all.
					if("".equals(locale))
					{
						locale = null;
					}
					if(encryptedSurveyData!=null)
					{ 
						Map surveyData = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
						String pid = (String) surveyData.get("portalID");
						Long portalID = pid == null? null :Long.valueOf(Long.parseLong(pid));
						if(portalID!=null)
						{
							MDHThreadLocal.loadHelpdeskDetails(portalID);
						}
						
						// userID and responseID must be in the decrypted data; a missing value
						// makes parseLong throw and the request ends with the generic error.
						Long userId = Long.parseLong((String)surveyData.get("userID"));
						Long responseId = Long.parseLong((String)surveyData.get("responseID"));

						JSONObject resultJSON = new JSONObject();

						Long matchLangID = SurveyUtil.getInstance().getLangIdFromLocale(locale);
						
						// Reads the stored response first, because its response time, type, survey
						// and request decide every later step.
						APIRequest getSurveyResponseMain = SDPAPIUtil.invokeGetAPI("survey_response_main", responseId, null, null, false, false, false, null);
						JSONObject surveyResponseMainJSON = (JSONObject) getSurveyResponseMain.er.getData();
						boolean isFirstResponse = false,resendSurvey = false,isResend = false,isSkipped = false;
						boolean isCommentMandatory = false;
						boolean isCommentRequired = false;
						DataObject surveyMainDO = null;
						Criteria surveyCriteria = null;
						Integer commentPercentage = null;
						Float surveyPercentageValue = null;
						Long submissionType = null;
						Long surveyId = null;
						int count = -1;
						// The survey settings are read only when the stored response names a
						// survey; otherwise the comment and resend flags stay false.
						if(surveyResponseMainJSON.has("survey")) {
							JSONObject surveyJSON = surveyResponseMainJSON.getJSONObject("survey");
							surveyId = surveyJSON.getLong("survey_id");
							SelectQuery surveyMainSelectQuery = new SelectQueryImpl(Table.getTable("Survey_Main"));
							surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "SURVEYID"));
							surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "VALID_RESPONSES"));
							surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "RESEND_ENABLED"));
							surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "SUBMISSION_TYPE"));
							surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "IS_COMMENTS_REQUIRED"));
							surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "IS_COMMENTS_MANDATORY"));
							surveyMainSelectQuery.addSelectColumn(Column.getColumn("Survey_Main", "COMMENT_PERCENTAGE"));
							surveyCriteria = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, 0);
							surveyMainSelectQuery.setCriteria(surveyCriteria);
							surveyMainDO = DataAccessUtil.getInstance().get(surveyMainSelectQuery);
							// A response whose survey row is gone is rejected with a localized
							// failure message and nothing is saved.
							if(surveyMainDO == null || surveyMainDO.isEmpty()) {
								logger.log(Level.SEVERE,"Survey is not present for this response");
								entityMessage.addLocalizedMesasge(MessageType.FAILED, "admin.survey.response.survey.error");
								response.addMessages(entityMessage);
								return new APIResult(response);
							}
							Row surveyRow = surveyMainDO.getFirstRow("Survey_Main");
							isCommentRequired = (boolean) surveyRow.getBoolean("IS_COMMENTS_REQUIRED");
							isCommentMandatory = (boolean) surveyRow.getBoolean("IS_COMMENTS_MANDATORY");
							submissionType = surveyRow.getLong("SUBMISSION_TYPE");
							resendSurvey = (boolean) surveyRow.getBoolean("RESEND_ENABLED");
							// The comment threshold is set only when the column has a value.
							if(surveyRow.get("COMMENT_PERCENTAGE") != null) {
							commentPercentage = surveyRow.getInt("COMMENT_PERCENTAGE");
						  }
						}
						
						// isResend is true only when the key is present and its text parses as
						// "true", ignoring case.
						isResend = surveyData.containsKey("isResend") && Boolean.parseBoolean(surveyData.get("isResend").toString());
						
						// A resend link is accepted only if its count equals the stored retake
						// count; a link carrying 1 while the stored count is 2 is refused as
						// already received.
						if(resendSurvey && isResend) {
							count =  Integer.parseInt(surveyData.get("count").toString());
							if(count != SurveyUtil.getInstance().getResendCount(responseId)) {
								entityMessage.addLocalizedMesasge(MessageType.FAILED, "admin.survey.resend.already.received");
								response.addMessages(entityMessage);
								return new APIResult(response);
							}
						}
						
						
						// A positive response time means the response was already submitted.
						// Unless this is a resend on a survey that allows resends, the
						// HTML-encoded failure text is returned as data and nothing is updated.
						if(surveyResponseMainJSON.has("response_time") && !surveyResponseMainJSON.isNull("response_time") && surveyResponseMainJSON.getJSONObject("response_time").getLong("value") > 0){
							if(!isResend || !resendSurvey) {
								resultJSON.put("responseText", XSSEncoder.getInstance().encodeHTML(SurveyUtil.getInstance().showFailureMsg(surveyResponseMainJSON
										.getLong("type_id"), matchLangID)));
								response.setData(resultJSON);
								return new APIResult(response);
							}
							isFirstResponse = false;
						}
						else {
							isFirstResponse = true;
						}
				
						// Submission type 1 rejects a request that asks to be anonymous, and type
						// 3 rejects one that sets is_anonymous to anything but true; any other
						// type accepts either.
						if(submissionType == 1) {
							if(responseJSON.has("is_anonymous") && responseJSON.optBoolean("is_anonymous") == true) {
								entityMessage.addFailure(4001,"is_anonymous");
								response.addMessages(entityMessage);
								return new APIResult(response);
							}
						}else if(submissionType == 3) {
							if((responseJSON.has("is_anonymous") && responseJSON.optBoolean("is_anonymous") != true)){
								entityMessage.addFailure(4001,"is_anonymous");
								response.addMessages(entityMessage);
								return new APIResult(response);
							}
						}
						
						// Anonymous submissions are saved under the system user, and that id is
						// also the one passed to the result notification.
						if(responseJSON.optBoolean("is_anonymous") == true) {
							userId = ServiceDeskUtil.getInstance().getSystemUser();
						}
						JSONObject userJSON = new JSONObject();
						userJSON.put("id", userId);
						JSONObject surveyResponseFinalJSON = new JSONObject();
						surveyResponseFinalJSON.put("submitted_by", userJSON);
						surveyResponseFinalJSON.put("response_type", responseJSON.getLong("response_type"));
						surveyResponseFinalJSON.put("response_comment", responseJSON.getString("response_comment"));

						if (responseJSON.has("survey_response_answer") && !responseJSON.isNull("survey_response_answer"))
						{
							JSONArray surveyAnswerJSONArray = (JSONArray) responseJSON.get("survey_response_answer");

							surveyPercentageValue = 0f;

							for (int iter = 0; iter < surveyAnswerJSONArray.length(); iter++)
							{
								JSONObject surveyAnswerJSON = surveyAnswerJSONArray.getJSONObject(iter);
								long answerValue = surveyAnswerJSON.getLong("value");
								long answerMaxValue = surveyAnswerJSON.getLong("max_val");
								// Every answer needs a positive maximum and a value from 0 to that
								// maximum; one bad answer rejects the whole submission before
								// anything is saved.
								if (answerMaxValue <= 0 || answerValue < 0 || answerValue > answerMaxValue)
								{
									entityMessage.addFailure(4001, "survey_response_answer");
									response.addMessages(entityMessage);
									return new APIResult(response);
								}
								// Each answer adds its fraction of the maximum to a running float
								// sum.
								surveyPercentageValue += Float.valueOf(answerValue)
										/ Float.valueOf(answerMaxValue);
							}

							// Averages the fractions as a percentage: answers 3 of 5 and 4 of 4
							// sum to 1.6, and 1.6*100/2 gives 80. An empty array gives 0/0, which
							// is NaN in float arithmetic, and Math.round(NaN) is 0.
							surveyPercentageValue = (surveyPercentageValue * 100/ surveyAnswerJSONArray.length());

							// The comment is enforced only when both flags are set, the rounded
							// score is at or below the configured percentage, and the comment is
							// blank. Nothing is saved, and the message is sent with type FAILED.
							if (isCommentRequired && isCommentMandatory && Math.round(surveyPercentageValue) <= commentPercentage && responseJSON.getString("response_comment").trim().isEmpty())
							{
								logger.log(Level.SEVERE, "The overall survey percentage is less than or equal to the configured percentage value and comments are not provided.");
								entityMessage.addLocalizedMesasge(MessageType.FAILED, "admin.survey.comment.mandatory");
								response.addMessages(entityMessage);
								return new APIResult(response);
							}
							// The stored result is the rounded percentage, and the submitted
							// answers are passed on unchanged.
							surveyResponseFinalJSON.put("result", Math.round(surveyPercentageValue));
							surveyResponseFinalJSON.put("survey_response_answer", responseJSON.get("survey_response_answer"));
						}
						else
						{
							// A response without answers is saved with result 0 and counted as
							// skipped, which later sets a different survey status on the request.
							surveyResponseFinalJSON.put("result", 0);
							isSkipped = true;
						}

						// updating the survey response main table
						APIRequest updateSurveyResponse = SDPAPIUtil.invokeUpdateAPI("survey_response_main", responseId, null, surveyResponseFinalJSON, null, false, true, true, false, null, false, true);
						if (SDPAPIUtil.isAPICallSuccessfull(updateSurveyResponse))
						{
							// The success text is looked up for the response type and the matched
							// language, then HTML-encoded.
							resultJSON.put("responseText", XSSEncoder.getInstance().encodeHTML(SurveyUtil.getInstance().showSuccessMsg(surveyResponseMainJSON.getLong("type_id"),matchLangID)));
							// For types other than 4, the linked request's SURVEYSTATUS becomes 3
							// for a skipped response and 2 otherwise, and a result notification is
							// sent.
							if (surveyResponseMainJSON.getLong("type_id") != 4)
							{
								if(isSkipped) {
									WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 3, surveyResponseMainJSON.getJSONObject("workorder").getLong("id"));
								}else {
									WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("SURVEYSTATUS", 2, surveyResponseMainJSON.getJSONObject("workorder").getLong("id"));
								}
								SurveyUtil.getInstance().sendSurveyResultNotification(responseId, surveyId, userId);
							}
									
								// The count is read again under a per-survey lock and is
								// written back incremented by one. It rises for every successful
								// update, including skipped responses and resends.
								synchronized (("SURVEY_VALID_RESPONSES_"+surveyId).intern()) {
									// The row is read again here, not taken from the earlier
									// query, so the increment starts from the latest stored value.
									surveyMainDO = DataAccessUtil.getInstance().get("Survey_Main", surveyCriteria);
									Integer validResponses = (Integer) (surveyMainDO.getFirstValue("Survey_Main", "VALID_RESPONSES"));
									validResponses = validResponses+1;
									UpdateQuery surveyMainUpdate = new UpdateQueryImpl("Survey_Main");
									surveyMainUpdate.setCriteria(surveyCriteria);
									surveyMainUpdate.setUpdateColumn("VALID_RESPONSES", validResponses);
									DataAccessUtil.getInstance().update(surveyMainUpdate);
								}
				
								// The retake count rises only when a resend replaces an answer
								// that already existed, never on a first answer.
								if(resendSurvey && isResend && (!isFirstResponse)) {
									
									// The new retake count is written to every mapping row for the
									// request's work order, under a lock per response id.
									synchronized (("SURVEY_RETAKE_COUNT_"+responseId).intern()) {
										int resendCount = SurveyUtil.getInstance().getResendCount(responseId);
										resendCount++;
										UpdateQuery updateQueryResend = new UpdateQueryImpl("SurveyResponseRequestMapping");
										updateQueryResend.setUpdateColumn("RETAKE_COUNT", resendCount);
										Criteria workOrderIDCrit = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"),
										surveyResponseMainJSON.getJSONObject("workorder").getLong("id"), 0);
										updateQueryResend.setCriteria(workOrderIDCrit);
										DataAccessUtil.getInstance().update(updateQueryResend);
									}
								}
								
								// For submission type 2 with an anonymous answer, the stored link
								// text has its userID marker rewritten to 1, so the saved link no
								// longer carries the submitter's id.
								if(submissionType == 2)
								{
									if(responseJSON.optBoolean("is_anonymous") == true) {
										Criteria urlEncryptionCriteria = new Criteria(new Column("URLEncryptionDetails","ENCRYPTEDKEY"),encryptedSurveyData,0);
										DataObject urlEncryptionDO = DataAccessUtil.getInstance().get("URLEncryptionDetails",urlEncryptionCriteria);
										if(urlEncryptionDO != null && !urlEncryptionDO.isEmpty()) {
											Row row = urlEncryptionDO.getRow("URLEncryptionDetails");
											String urlStr = (String) row.getString("ENCRYPTEDURL");
											String regex = "userID:::"+surveyData.get("userID");
											// The marker text built from the decrypted userID is
											// used as a regular expression; every match in the
											// stored link text is replaced.
											urlStr = RegExUtils.replaceAll(urlStr, regex, "userID:::1" );
											UpdateQuery updQuery = new UpdateQueryImpl("URLEncryptionDetails");
											updQuery.setUpdateColumn("ENCRYPTEDURL", urlStr);
											updQuery.setCriteria(urlEncryptionCriteria);
											DataAccessUtil.getInstance().update(updQuery);
										}else {
										// When no stored link matches the encrypted data, the
										// first message from the update call becomes the response
										// text instead.
										String message = ((EntityMessages) updateSurveyResponse.er.getMessages().get(0)).getMessagesJSON(null,false).optJSONArray("messages").getJSONObject(0).getString("message");
										resultJSON.put("responseText", message);
									}
								 }
							}
							// Data is set only after a successful update; a failed update returns
							// the response without data.
							response.setData(resultJSON);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Validation codes 4001 and 4002 keep the exception's own failure message; every
				// other exception gets the generic error key and a stack trace.
				if (e instanceof SDPAPIException)
				{
					int errorCode = ((SDPAPIException) e).getErrorCode();
					if ((4002 == errorCode)||(4001 == errorCode))
					{
						entityMessage.addFailure(e);
					}
					else
					{
						entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
						e.printStackTrace();
					}
				}
				else
				{
					entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
					e.printStackTrace();
				}
				response.addMessages(entityMessage);
			}
			return new APIResult(response);
		}
		// Operations that are not convenience operations of this handler get the parent's generic
		// entity handling.
		return super.handleOperation(apiRequest);
	}
	
	/**
	 * Returns the survey's name, or an empty string when the id is unknown.
	 */
	private String getSurveyName(Long surveyId) throws Exception 
	{
		String surveyName = "";
		// The cached JSON object maps each survey id, as text, to its name.
		JSONObject surveyMain = (JSONObject) CacheUtil.getFromCache("SurveyMain");
		// On a cache miss, the map is built from every Survey_Main row and cached together with
		// the table list, but only when rows were found; with no rows it is rebuilt on each call.
		if(surveyMain == null)
		{
			surveyMain = new JSONObject();
			ArrayList<String> tableNames = new ArrayList<String>();
			tableNames.add("Survey_Main");
			DataObject surveyMainDO = (DataObject) ResourcesUtil.getInstance().get("Survey_Main", (Criteria) null);
			if(surveyMainDO != null && !surveyMainDO.isEmpty())
			{
				Row surveyMainRow = null;
				Iterator surveyMainIter = surveyMainDO.getRows("Survey_Main");
				while(surveyMainIter.hasNext())
				{
					surveyMainRow = (Row) surveyMainIter.next();
					surveyMain.put(String.valueOf(surveyMainRow.get("SURVEYID")), (String) surveyMainRow.get("SURVEYNAME"));
				}
				CacheUtil.addToCache("SurveyMain", (JSONObject)surveyMain, tableNames);
			}
		}
		
		if(surveyMain.has(surveyId.toString()))
		{
			surveyName = surveyMain.getString(surveyId.toString());
		}
		return surveyName;
	}
}
