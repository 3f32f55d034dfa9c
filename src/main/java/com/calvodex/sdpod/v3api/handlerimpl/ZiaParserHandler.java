/*
 * Handles three custom operations of the zia_parser API entity, chosen by the convenience
 * operation name, and passes any other operation to the parent handler. The get and save
 * acknowledgement operations read or rewrite a notification template named by the operation
 * parameter. A save that succeeds is then recorded in the admin audit history. The training-status
 * operation works out one of four status strings and attaches either a localised message or the
 * parser's sample sentences. Field metadata is extended with allowed values for excluded actions
 * and included fields, built from what the request-module parser supports.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZiaParser;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZiaParserHandler extends CachedEntityHandler {
	public ZiaParserHandler(Entity entity) {
		super(entity);
	}

	private static Logger logger = Logger.getLogger(ZiaParserHandler.class.getName());

	/**
	 * Status strings returned by getParserTrainingStatus. They are sent to the client unchanged as
	 * the status field and compared in handleOperation to pick the accompanying message.
	 */
	private static final String TRAINING_IN_PROGRESS = "TrainingInProgress";
	private static final String INSUFFICIENT_DATASET = "InsufficientDataset";
	private static final String COMPLETED = "Completed";
	private static final String ENABLE_PARSER = "EnableParser";

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		if (apiRequest.convenienceOperationName.equals("get_acknowledgement_details")) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_parser");
			// Any exception from the lookups below is logged and turned into a 4004 failure
			// message inside the response, so the caller still receives an APIResult.
			try {
				String notificationName = apiRequest.convenienceOperationParam;
				JSONObject acknowledgementDetails = new JSONObject();
				boolean isHtmlEnabled = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
				acknowledgementDetails.put("is_html_enabled", isHtmlEnabled);
				HashMap notificationMap = ApprovalUtil.getInstance().getApprovalActionAckNotification(notificationName);
				String description = (String) notificationMap.get("desc");
				if (!isHtmlEnabled) {
					// Plain-text notifications cannot show HTML breaks, so every <br>, <br/> or
					// <BR /> tag (any case) becomes the &#10; newline entity. For example, "a<BR
					// />b" becomes "a&#10;b".
					description = RegExUtils.replaceAll(description, "(?i)<br */?>", "&#10;");
				}
				String subject = (String) notificationMap.get("subject");
				acknowledgementDetails.put("subject", subject);
				acknowledgementDetails.put("description", description);
				er.setData(acknowledgementDetails);
			} catch (Exception ex) {
				EntityMessages em = new EntityMessages();
				logger.log(Level.SEVERE, "Exception in getting the acknowledgement template details", ex);
				SDPAPIException exception = new SDPAPIException("Failed to parse content", 4004);
				em.addFailure(exception);
				er.addMessages(em);
			}
			return new APIResult(er);
		} else if (apiRequest.convenienceOperationName.equals("save_acknowledgement_details")) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_parser");
			String notificationName = apiRequest.convenienceOperationParam;
			// The input must carry a parser_acknowledgement object with subject and description.
			// These reads sit before the try block, so a missing object or key propagates out of
			// handleOperation rather than becoming a 4004 failure message.
			JSONObject parserAckJson = apiRequest.inputData.getInputJSON().optJSONObject("parser_acknowledgement");
			String subject = parserAckJson.getString("subject");
			String description = parserAckJson.getString("description");
			try {
				NotificationFactory.getInstance().updateNotificationContent(notificationName, subject, description);
				// The audit entry is written only after the content update returns, since an
				// exception from the update jumps straight to the catch and skips it.
				updateHistoryForCustomize(notificationName);
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Exception in saving the acknowledge template details", ex);
				EntityMessages em = new EntityMessages();
				SDPAPIException exception = new SDPAPIException("Failed to parse content", 4004);
				em.addFailure(exception);
				er.addMessages(em);
			}
			return new APIResult(er);
		} else if (apiRequest.convenienceOperationName.equals("get_parser_training_status")) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("zia_parser");
			EntityMessages em = new EntityMessages();
			// getParserTrainingStatus wraps its failures in IllegalStateException, which nothing
			// here catches, so it leaves handleOperation.
			String status = getParserTrainingStatus();

			JSONObject result = new JSONObject();
			result.put("status", status);

			if (status.equals(TRAINING_IN_PROGRESS)) {
				result.put("message", SDResourceBundle.getI18nMsg("zia.parser.training.inprogress"));
			} else if (status.equals(INSUFFICIENT_DATASET)) {
				result.put("message", SDResourceBundle.getI18nMsg("zia.parser.not.ready"));
			} else if (status.equals(ENABLE_PARSER)) {
				result.put("message", SDResourceBundle.getI18nMsg("zia.parser.training.notenabled"));
			} else if (status.equals(COMPLETED)) {
				// Only the COMPLETED status carries sample sentences instead of a message; a
				// status matching none of the four constants gets neither.
				result.put("sample_sentence", ZiaParser.getInstance("request").getSampleSentences());
			}

			er.setData(result);
			er.addMessages(em);

			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	}

	/**
	 * Records an "edit" entry for the zia_parser module in the admin audit history, keyed by the
	 * configured parser id, with one field diff named after the lowercased notification name.
	 * Errors are logged and swallowed, so a template that was already saved is not reported as
	 * failed because the audit step failed.
	 */
	protected void updateHistoryForCustomize(String notificationName) {
		try {
			HashMap paramsMap = new HashMap();
			List<FieldDiff> fieldDiffList = new ArrayList<>();
			paramsMap.put("module", "zia_parser");
			paramsMap.put("operation", "edit");
			paramsMap.put("entityId", EmailCommandConfig.getEmailCommandConfig().getZiaParserId());
			fieldDiffList.add(new FieldDiff(notificationName.toLowerCase(), null, true));
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paramsMap);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Failure in updating the history for ack template customisation", ex);
		}
	}

	/**
	 * An initialised bot short-circuits to COMPLETED without any dataset or database check. If the
	 * dataset lookup or the query throws, the exception is logged and rethrown as unchecked.
	 */
	protected String getParserTrainingStatus() {
		String message = COMPLETED;
		if (!ZiaParser.getInstance().isBotInitialised()) {
			TrainingParameter trParams = new TrainingParameter();
			AIModule aiModule = AIModuleDAO.getInstance().getModule("request", "parser");
			trParams.setAimodule(aiModule);
			trParams.setOperation("create");
			try {
				// The dataset check decides first: a failure status means INSUFFICIENT_DATASET
				// whatever the job table holds. A status that is neither failure nor success
				// leaves the result at COMPLETED.
				JSONObject result = AIUtil.getTrainingDataset(trParams, false);
				if (result.getString("status").equals("failure")) {
					message = INSUFFICIENT_DATASET;
				} else if (result.getString("status").equals("success")) {
					// Looks for a training job of the parser module whose joined detail row has
					// STATUS INPROGRESS. Although the join is a left join, the STATUS condition
					// drops jobs that have no detail row, so only jobs with a matching in-progress
					// detail are counted.
					SelectQuery sq = new SelectQueryImpl(Table.getTable("AI_TrainingJob"));
					sq.addSelectColumn(Column.getColumn("AI_TrainingJob", "JOBID"));
					sq.addSelectColumn(Column.getColumn("AI_TrainingDetail", "TRAININGID"));
					Join trainingJoin = new Join("AI_TrainingJob", "AI_TrainingDetail",
							new String[] { "JOBID" }, new String[] { "JOBID" }, Join.LEFT_JOIN);
					sq.addJoin(trainingJoin);
					Criteria parserCriteria = new Criteria(Column.getColumn("AI_TrainingJob", "MODULEID"), aiModule.getId(), QueryConstants.EQUAL);
					parserCriteria = parserCriteria.and(new Criteria(Column.getColumn("AI_TrainingDetail", "STATUS"), "INPROGRESS", QueryConstants.EQUAL, false));
					sq.setCriteria(parserCriteria);
					DataObject trainingDO = DataAccessUtil.getInstance().get(sq);
					// No matching row means the dataset is sufficient but no training is running,
					// so the client is told the parser is not enabled.
					if (trainingDO.isEmpty()) {
						message = ENABLE_PARSER;
					} else {
						message = TRAINING_IN_PROGRESS;
					}
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "Failed to get Training status", ex);
				throw new IllegalStateException("Failed to get Training status", ex);
			}
		}
		return message;
	}

	@Override
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		// Both blocks below fill allowed_values only when the parent metadata already declares
		// that field. Otherwise the metadata is returned as the parent built it.
		JSONObject metaInfoObj = super.getMetaInfoFor(apiRequest);
		JSONObject metaFieldsObj = metaInfoObj.optJSONObject("fields");
		// Display labels always come from the English bundle, whatever the request's locale.
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(Locale.ENGLISH);

		if (metaFieldsObj != null && metaFieldsObj.has("excluded_actions")) {
			Map<String, Map<String, Object>> actions = ZiaParser.getInstance("Request").supportedActions();
			JSONObject excludedActionsJson = metaFieldsObj.optJSONObject("excluded_actions");
			JSONArray supportedActions = new JSONArray();
			// Each supported action becomes a single-key object mapping the action key to its
			// display text, for example {"key": "label"}. A bundle without the ACTION_DISPLAY_KEY
			// entry makes getString throw, which aborts the metadata call.
			actions.forEach((key, value) -> supportedActions
					.put(new JSONObject().put(key, bundle.getString((String) value.get("ACTION_DISPLAY_KEY")))));
			excludedActionsJson.put("allowed_values", supportedActions);
		}

		if (metaFieldsObj != null && metaFieldsObj.has("included_fields")) {
			ZiaParser moduleParser = ZiaParser.getInstance("Request");
			// The removal acts on this copy, so the map returned by the parser is left untouched.
			HashMap<String,String> fields = new HashMap<>(moduleParser.supportedFields(false));
			fields.remove("department");
			JSONObject includedFieldsJson = metaFieldsObj.optJSONObject("included_fields");
			JSONArray supportedFields = new JSONArray();
			fields.forEach((key, value) -> {
				boolean isUDF = moduleParser.isUDF(key);
				// UDF values are used as the label as they stand. Other values are treated as
				// bundle keys and translated.
				String i18nValue = isUDF? value : bundle.getString(value);
				supportedFields.put(new JSONObject().put(key, i18nValue));
			});
			includedFieldsJson.put("allowed_values", supportedFields);
		}

		return metaInfoObj;
	}
}
