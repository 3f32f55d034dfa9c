/*
 * Records workflow history for release entities. Notification handling, external-action handling
 * (script, custom function, webhook) and custom-trigger rule runs each build a JSON description,
 * which is a list of "details" entries holding a field key, an i18n value key and parameters, and
 * queue it as a history entry. constructHistoryDO turns the queued entries into ReleaseHistory
 * rows, plus ReleaseHistoryDiff rows, and the callers write them with DataAccessUtil. The instance
 * keeps shared state that the private helpers read (entity id, user, execution IO, action detail,
 * result, workflow type), so handleHistoryForAction or handleHistoryForWorkFlow must set it first.
 * Entries are written right away when persistHistory is set, or later through the persist methods.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseOPWorkFlowHistory implements WorkFlowHistory {

	/**
	 * One queued history entry. When accumulateHistoryFunction is present the entry is a
	 * placeholder: it is grouped with other placeholders of the same operation name, merged by
	 * that function, and never written as a row itself.
	 */
	@SuppressWarnings("CanBeFinal")
	private static class ReleaseOPWorkFlowHistoryDetail
	{
		Long operationOwnerID;
		Long operationTime;
		String operationName;
		String description;
		/**
		 * When non-null, each element becomes one ReleaseHistoryDiff row linked to this entry's
		 * HISTORYID.
		 */
		ArrayList<ReleaseOPWorkFlowHistoryDiffDetail> historyDiff;

		/**
		 * Takes all placeholders sharing this entry's operation name and returns the single merged
		 * entry to write in their place.
		 */
		Optional<Function<List<ReleaseOPWorkFlowHistoryDetail>,ReleaseOPWorkFlowHistoryDetail>>
				accumulateHistoryFunction = Optional.empty();

		/**
		 * Used as the grouping key when placeholders are merged in constructHistoryDO.
		 */
		public String getOperationName() {
			return operationName;
		}
	}

	/**
	 * One column change under a history entry; its previous and current values are written only
	 * when both are non-null.
	 */
	@SuppressWarnings("CanBeFinal")
	private class ReleaseOPWorkFlowHistoryDiffDetail
	{
		String columnName;
		String prevValue;
		String currentValue;
	}

	/**
	 * Stays null until a handler sets it; while it is null, constructHistoryDO(null) returns null
	 * and nothing is written.
	 */
	Long 							entityID = null;
	ActionDetail					actionDetail;
	ActionResult					actionResult;
	WorkFlowConfig.WorkFlowType 				workFlowType;
	/**
	 * Set by both handlers; helpers call get() on it, so they only work once it has been set.
	 */
	Optional<WorkFlowExecutionIO> workFlowExecutionIO;
	Optional<WorkFlowOperationInfo.OperationDetail> operationDetail;
	Long							userID = null;
	/**
	 * Entries waiting to be written by the next constructHistoryDO call.
	 */
	ArrayList<ReleaseOPWorkFlowHistoryDetail> historyRows = new ArrayList<>();
	/**
	 * Placeholder entries, kept apart from historyRows until persistAccumulatedHistoryEntries
	 * merges and writes them.
	 */
	ArrayList<ReleaseOPWorkFlowHistoryDetail> accumulatedHistoryEntries = new ArrayList<>();


	/**
	 * Queues a plain entry; with no accumulate function it always lands in historyRows.
	 */
	private ReleaseOPWorkFlowHistoryDetail addToHistory(Long operationOwnerID, Long operationTime, String operationName, String description)
	{
		return addToHistory(operationOwnerID, operationTime, operationName, description, Optional.empty());
	}
	
	/**
	 * Sends the entry to accumulatedHistoryEntries when a merge function is given, otherwise to
	 * historyRows. It returns the entry so the caller can still attach data such as diffs before
	 * it is written.
	 */
	private ReleaseOPWorkFlowHistoryDetail addToHistory(Long operationOwnerID, Long operationTime, String operationName, String description, Optional<Function<List<ReleaseOPWorkFlowHistoryDetail>,ReleaseOPWorkFlowHistoryDetail>> accumulateFunction)
	{
		ReleaseOPWorkFlowHistoryDetail detail = new ReleaseOPWorkFlowHistoryDetail();
		detail.operationOwnerID = operationOwnerID;
		detail.operationTime = operationTime;
		detail.operationName = operationName;
		detail.description = description;
		if(accumulateFunction.isPresent())
		{
			detail.accumulateHistoryFunction = accumulateFunction;
			accumulatedHistoryEntries.add(detail);
		}
		else
		{
			historyRows.add(detail);
		}
		
		return detail;
	}

	/**
	 * creates a History DO for Release Operation.
	 * @param woDO - DataObject holding the release details, or null to use the current entity id
	 * @return  - returns the DataObject that needs to be added to database, or null if there is nothing to add
	 */
	public DataObject constructHistoryDO(DataObject woDO){
		
		// The two-argument overload clears historyRows in its own finally block. Replacing the
		// list here as well means the queue is empty after every call, whether a DataObject came
		// back, null came back, or an error occurred, so no entry is written twice.
		try {
			return constructHistoryDO(woDO, historyRows);
		}finally {
			historyRows = new ArrayList<>();
		}
		
	}
	
	/**
	 * Builds the DataObject from the given list and clears that same list on every path, including
	 * an early null return or an exception.
	 */
	public DataObject constructHistoryDO(DataObject woDO, List<ReleaseOPWorkFlowHistoryDetail> historyRows)
	{
		try
		{
			// With no DataObject the id set by the last handler is used; otherwise the RELEASEID
			// of the first ReleaseDetails row is used.
			Object entityID = (woDO == null) ? this.entityID : woDO.getFirstValue("ReleaseDetails", "RELEASEID");
			// Returns null when there is no entity or nothing is queued. The finally block still
			// clears the list.
			if (entityID == null || historyRows.isEmpty()) {
				return null;
			}
			
			// Placeholders are grouped by operation name, and the first member's function is
			// applied to each whole group. For example, three placeholders named X and one named Y
			// give two merged entries. Groups come from a hash map, so their order does not follow
			// the order in which they were queued.
			List<ReleaseOPWorkFlowHistoryDetail> newList = historyRows.stream().
					filter(h -> h.accumulateHistoryFunction.isPresent()).
					collect(Collectors.groupingBy(ReleaseOPWorkFlowHistoryDetail::getOperationName)).values().stream().
					map(historyArr -> historyArr.get(0).accumulateHistoryFunction.get().apply(historyArr)).
					collect(Collectors.toList());
			
			if(newList.isEmpty() == false)
			{
				// The merged entries are appended to the caller's list itself, and the loop below
				// then writes them.
				historyRows.addAll(newList);
			}
			
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
			
			for (ReleaseOPWorkFlowHistoryDetail history : historyRows)
			{
				// Placeholders are skipped. A merged entry is written only if its own accumulate
				// function is empty.
				if(history.accumulateHistoryFunction.isPresent())
				{
					continue;
				}
				
				Row historyRow = new Row("ReleaseHistory");
				historyRow.set("RELEASEID", entityID);
				historyRow.set("OPERATIONOWNERID", history.operationOwnerID);
				historyRow.set("OPERATION", history.operationName);
				historyRow.set("DESCRIPTION", history.description);
				historyRow.set("OPERATIONTIME", history.operationTime);
				historyDO.addRow(historyRow);
				
				if(history.historyDiff != null)
				{
					// The id is read back from the parent row after it is added, so every diff row
					// points at this history entry.
					Object historyID = historyRow.get("HISTORYID");
					for (ReleaseOPWorkFlowHistoryDiffDetail historyDiff : history.historyDiff)
					{
						Row historyDiffRow = new Row("ReleaseHistoryDiff");
						historyDiffRow.set("HISTORYID", historyID);
						historyDiffRow.set("COLUMNNAME", historyDiff.columnName);
						// When either value is missing, the diff row carries only the column name.
						if(historyDiff.prevValue != null && historyDiff.currentValue != null) {
							historyDiffRow.set("PREV_VALUE", historyDiff.prevValue);
							historyDiffRow.set("CURRENT_VALUE", historyDiff.currentValue);
						}
						historyDO.addRow(historyDiffRow);
					}
				}
			}
			
			return historyDO;
		}
		catch (Exception ex)
		{
			// Any failure here becomes a null result, which the callers treat the same as having
			// nothing to write.
			ex.printStackTrace();
			return null;
		}
		finally
		{
			historyRows.clear();
		}
	}
	
	/**
	 * Entry point for a single workflow action. It stores its arguments in the fields the helpers
	 * use, records history only for notification and external actions, and writes the queue at
	 * once when persistHistory is true.
	 */
	@Override
	public void handleHistoryForAction(Long entityID, ActionDetail actionDetail, boolean persistHistory, ActionResult actionResult, Optional<WorkFlowExecutionIO> workFlowExecutionIO, Optional<WorkFlowOperationInfo.OperationDetail> workFlowOperationDetail) {
		
		this.entityID = entityID;
		this.workFlowExecutionIO = workFlowExecutionIO;
		this.actionDetail = actionDetail;
		this.operationDetail = workFlowOperationDetail;
		this.actionResult	  = actionResult;
		
		try
		{
			if(workFlowExecutionIO.isPresent())
			{
				userID = workFlowExecutionIO.get().workFlowInvokerUserID;
				workFlowType = workFlowExecutionIO.get().workFlowType;
				// Deletes without an API convenience operation name record nothing and write
				// nothing. This check calls get() on the operation info, so that info is expected
				// to be present whenever the execution IO is.
				if(workFlowExecutionIO.get().entityOperation == EntityOperation.DELETE && workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getAPIConvenienceOperationName() == null)
				{
					return;
				}
			}
			else
			{
				// Without execution IO, the current service-desk user is recorded as the operation
				// owner.
				userID = ServiceDeskUtil.getInstance().getUserId();
			}

			if(actionDetail != null){
				switch (actionDetail.getActionType())
				{
					case NOTIFICATION:
						handleNotificationHistory();
						break;
					case SCRIPT:
					case CUSTOM_FUNCTION:
					case WEBHOOK:
						handleExternalActionHistory(actionDetail.getActionType());
						break;
					default:
						break;
				}
			}
		
			// When persistHistory is false the entries stay queued in historyRows for a later
			// persistHistoryEntries call.
			if(persistHistory)
			{
				DataObject historyDO = constructHistoryDO(null);
				if(historyDO != null)
				{
					DataAccessUtil.getInstance().add(historyDO);
				}
			}
		}
		catch (Exception ex)
		{
			// Logging only. Errors are not rethrown, so history problems never fail the action
			// itself.
			WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while storing history.");
			WorkFlowRuleUtil.logSevereMessage(this, "Actiondetail : " + actionDetail);
			WorkFlowRuleUtil.logSevereMessage(this, " Action Result : " + actionResult);
			WorkFlowRuleUtil.logSevereMessage(this, " Action Result : " + actionResult);
			ex.printStackTrace();
		}
	}

	/**
	 * Queues a notification entry when the notification failed, returned a non-empty result, or
	 * was not scheduled. Even then an entry is written only when the result JSON has content.
	 */
	private void handleNotificationHistory() throws Exception {

		WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail = ((WorkFlowNotificationActionDispatcher.NotificationActionDetail) actionDetail);
		if ((actionResult != null && (actionResult.isActionFailed || ((actionResult.actionResultJSON != null) && (actionResult.actionResultJSON.length() > 0)))) || !notificationActionDetail.isExecuteInSchedule()) {
			// When there is no result JSON, an empty one is used, which makes the check below skip
			// the entry.
			JSONObject resultJSON = ((actionResult != null) && (actionResult.actionResultJSON != null)) ? actionResult.actionResultJSON : new JSONObject();
			if (resultJSON.length() > 0) {
				JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, WorkFlowConfig.ActionType.NOTIFICATION);

				// Puts the triggering internal event first in the details, when the operation info
				// carries one.
				if (workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
					WorkFlowOperationInfo workFlowOperationInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get();
					if (workFlowOperationInfo.getEntityInternalEvent().isPresent()) {
						EntityInternalEvent internalEvent = workFlowOperationInfo.getEntityInternalEvent().get();
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", internalEvent.getI18NKeyForOperationDescription(), internalEvent.getParamsForOperationDescription());
					}
				}
				populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);
				// An error code in the result picks a failure message; without one the
				// notification is logged as sent.
				if (resultJSON.has("NOTIFICATION_ERROR_CODE")) {
					Integer notificationErrorCode = resultJSON.getInt("NOTIFICATION_ERROR_CODE");
					historyDescriptionJSON.put("NOTIFICATION_ERROR_CODE", notificationErrorCode.toString());
					switch (notificationErrorCode) {
						case ServiceDeskErrorCode.ER_MAIL_SENDING_FAILED: {
							String notificationTemplate = resultJSON.optString("notification_template");
							String toAddress = resultJSON.optString("NOTIFICATION_SENT_TO");
							String ccAddress = resultJSON.optString("NOTIFICATION_SENT_CC");
							// optString gives an empty string for a missing key, so CC is appended
							// only when it has a value. For example, TO "a" and CC "b" are
							// recorded as "a, b".
							if (ccAddress != null && (!ccAddress.isEmpty())) {
								toAddress = toAddress + ", " + ccAddress;
							}
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.failure", new JSONArray().put(notificationTemplate).put(toAddress));
							break;
						}
						case ServiceDeskErrorCode.ER_POPULATING_NOTIFICATION_TABLE:
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "populate.notification.failure");
							break;
						case ServiceDeskErrorCode.ER_GETTING_TO_ADDRESSES:
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.failure.no.address", new JSONArray().put(resultJSON.optString("notification_template")));
							break;
						default:
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "sdp.common.sendemail.failuremsg");
							break;
					}
				} else {
					String notificationTemplate = resultJSON.optString("notification_template");
					String toAddress = resultJSON.optString("NOTIFICATION_SENT_TO");
					String ccAddress = resultJSON.optString("NOTIFICATION_SENT_CC");
					if (ccAddress != null && (!ccAddress.isEmpty())) {
						toAddress = toAddress + ", " + ccAddress;
					}
					appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", "notification.template.mail.success", new JSONArray().put(notificationTemplate).put(toAddress));
				}
				// Uses the current time and a name that tells SMS notifications apart from e-mail
				// notifications.
				addToHistory(userID, System.currentTimeMillis(), getHistoryOperationName(WorkFlowConfig.ActionType.NOTIFICATION), historyDescriptionJSON.toString());
			}
		}

	}

	/**
	 *History for SCRIPT, CUSTOM_FUNCTION and WEBHOOK will be stored here
	 */
	private void handleExternalActionHistory(WorkFlowConfig.ActionType actionType) {

		if(workFlowExecutionIO.isPresent())
		{
			JSONObject historyDescriptionJSON = getNewHistoryJSON(workFlowType, actionType);

			if(((actionResult.actionResultJSON != null) && (actionResult.actionResultJSON.length() > 0)) || (WorkFlowConfig.WorkFlowType.CUSTOM_MENU.equals(workFlowType)))
			{
				// Set by any failure found below; it decides whether a system-log record is also
				// written.
				boolean actionFailure = false;

				if (workFlowExecutionIO.get().getWorkFlowOperationInfo().isPresent()) {
					WorkFlowOperationInfo workFlowOperationInfo = workFlowExecutionIO.get().getWorkFlowOperationInfo().get();
					if (workFlowOperationInfo.getEntityInternalEvent().isPresent()) {
						EntityInternalEvent internalEvent = workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get();
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.requests.history.operation", internalEvent.getI18NKeyForOperationDescription(), internalEvent.getParamsForOperationDescription());
					}
				}
				populateActionExecutedFromHistoryEntry(historyDescriptionJSON, workFlowType);
				if((actionResult.actionResultJSON != null) && (actionResult.actionResultJSON.length() > 0))
				{
					JSONObject returnJSON = actionResult.actionResultJSON;

					@SuppressWarnings("unchecked")
					List<Pair<String, ActionResult>> returnOperationsList = (List<Pair<String, ActionResult>>) actionResult.additionalInfo.get("RETURN_OPERATION_RESULTS");
					Optional<Pair<String,ActionResult>> failedOperation = returnOperationsList != null ? returnOperationsList.stream().filter(pair -> pair.getRight().isActionFailed).findFirst() : Optional.empty();
					// The overall result is recorded only when no return operation failed. A
					// failed flag or result "failure" counts as failed, "success" counts as
					// success, and any other value adds no result detail.
					if(!failedOperation.isPresent()) {
						if(actionResult.isActionFailed || "failure".equalsIgnoreCase(returnJSON.optString("result")))
						{
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.failed");
							actionFailure = true;
						}
						else if("success".equalsIgnoreCase(returnJSON.optString("result")))
						{
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "sdp.common.success");
						}
					}
					if(actionResult.actionResultMessage != null)
					{
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.message", actionResult.actionResultMessage);
					}
					if(failedOperation.isPresent())
					{
						actionFailure = true;
						String returnOperationName = failedOperation.get().getLeft();
						appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.result", "return.operation.failure", returnOperationName);
						ActionResult returnoperationResult = failedOperation.get().getRight();
						// For a POST_DB internal API call or notification return operation, or a
						// failed operation without a message, an error detail is added only when
						// the stored exception is an InvocationTargetException and a message
						// exists. In every other case the failed operation's message is added
						// directly.
						if(((workFlowExecutionIO.get().invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) && (returnOperationName.equalsIgnoreCase("INTERNAL_API_CALL") || returnOperationName.equalsIgnoreCase(WorkFlowConfig.ExternalActionReturnOperationType.NOTIFICATION.toString()))) || (failedOperation.get().getRight().actionResultMessage == null)) {
							if(returnoperationResult.additionalInfo != null && returnoperationResult.additionalInfo.containsKey("RETURN_OPERATION_EXCEPTION")) {
								Exception returnOperationException = (Exception)returnoperationResult.additionalInfo.get("RETURN_OPERATION_EXCEPTION");
								if(returnOperationException instanceof InvocationTargetException && failedOperation.get().getRight().actionResultMessage != null) {
									appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.common.error", failedOperation.get().getRight().actionResultMessage);
								}
							}
						}
						else
						{
							appendToHistoryDescriptionJSON(historyDescriptionJSON, "sdp.common.error", failedOperation.get().getRight().actionResultMessage);
						}
					}
				}
				String scriptOperationName =  getHistoryOperationName(actionType);
				addToHistory(userID, System.currentTimeMillis(), scriptOperationName, historyDescriptionJSON.toString());
				// Failures also go to the system log, using the same details that were queued for
				// history.
				if(actionFailure) {
					populateSystemLog("External action failure.", historyDescriptionJSON);
				}
			}
		}
	}

	/**
	 * Builds a plain-text system-log record from the history details and writes it with a code
	 * taken from the entity operation. Any error is printed and ignored.
	 */
	private void populateSystemLog(String mainMessage, JSONObject historyDescriptionJSON) {
		try {
			Integer systemLogCode = null;
			// ADD maps to 1, UPDATE to 2 and DELETE to 3; any other operation leaves the code
			// null.
			switch (workFlowExecutionIO.get().entityOperation) {
				case ADD:
					systemLogCode = 1;
					break;
				case UPDATE:
					systemLogCode = 2;
					break;
				case DELETE:
					systemLogCode = 3;
					break;
				default:
					break;
			}

			// The message is the main text, then an entity-id line, then one "label: value." line
			// for each detail in order.
			StringBuilder sysLogMessage = new StringBuilder(mainMessage + "\n");
			if (workFlowExecutionIO.get().entityID != null) {
				sysLogMessage.append("Entity Id" + " : ").append(workFlowExecutionIO.get().entityID).append(".\n");
			}
			if (historyDescriptionJSON != null) {
				// getJSONArray throws when there is no details key, and the outer catch ends the
				// method before anything is written.
				JSONArray detailArr = historyDescriptionJSON.getJSONArray("details");
				for (Object detail : detailArr) {
					JSONObject detailJSON = (JSONObject) detail;
					String field = detailJSON.getString("field");
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getSystemUser());
					try {
						// When no bundle entry exists for the field key, the raw key is kept as
						// the label.
						field = bnd.getString(field);
					} catch (MissingResourceException e) {
						e.printStackTrace();
					}
					String value = ReleaseOPWorkFlowUtil.getInstance().getDisplayValueFromHistoryJSON(detailJSON, bnd);
					sysLogMessage.append(field).append(": ").append(value).append(".\n");
				}
			}
			ServiceDeskUtil.getInstance().populateSystemLog(workFlowExecutionIO.get().baseEntityName, "", sysLogMessage.toString(), "", 3, systemLogCode);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Records which custom-trigger rules were applied during one workflow run, then writes the
	 * queue when the execution asks for persistence. Returning early because the operation info is
	 * null or a delete has no convenience name also skips persistence.
	 */
	public void handleHistoryForWorkFlow(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowOperationInfo workFlowOperationInfo) {

		this.workFlowExecutionIO = Optional.ofNullable(workFlowExecutionIO);
		this.entityID = workFlowExecutionIO.entityID;
		this.userID = workFlowExecutionIO.loginUserID;
		if(workFlowOperationInfo == null)
		{
			return;
		}
		try
		{
			if(workFlowExecutionIO.entityOperation == EntityOperation.DELETE && workFlowOperationInfo.getAPIConvenienceOperationName() == null)
			{
				return;
			}

			workFlowType = workFlowExecutionIO.workFlowType;

			if(workFlowType == WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER)
			{
				JSONArray ruleNames = new JSONArray();
				// Each stack holds the chain of operations that were applied, with index 0 at the
				// bottom.
				Iterator<Stack<WorkFlowOperationInfo.OperationDetail>> appliedWorkFlowStackIter = workFlowOperationInfo.getAppliedWorkFlowOperationsIterator();
				HashSet<Long> appliedRuleIds = new HashSet<>();
				StringBuilder templateChangeFailureRules = new StringBuilder();
				while (appliedWorkFlowStackIter.hasNext()) {
					Stack<WorkFlowOperationInfo.OperationDetail> operationDetailStack = appliedWorkFlowStackIter.next();
					// Only stacks whose top belongs to this workflow type and that hold at least a
					// group level and a rule level are considered.
					if (operationDetailStack.isEmpty() || !operationDetailStack.peek().getWorkFlowType().equals(workFlowType) || (operationDetailStack.size() <= 1)) {
						continue;
					}
					String ruleDetail = null;
					String ruleGroup = null;
					// Walks the stack from the bottom. A RULE_LIST level sets the group name from
					// index 0, and the first RULE level adds the name at index 1 and stops. For
					// example, group "G" under rule "R" gives "R (G)". A rule identifier that has
					// already been seen is not added again.
					for (int i = 0; i < operationDetailStack.size(); i++) {
						if (operationDetailStack.get(i).getWorkFlowType().equals(workFlowType)) {
							if (WorkFlowConfig.ActionType.RULE_LIST.equals(WorkFlowConfig.ActionType.getValueForString(operationDetailStack.get(i).getOperationType()))) {
								WorkFlowOperationInfo.OperationDetail opDetail = operationDetailStack.get(0);
								ruleGroup = opDetail.getOperationName();
							}
							if (WorkFlowConfig.ActionType.RULE.equals(WorkFlowConfig.ActionType.getValueForString(operationDetailStack.get(i).getOperationType()))) {
								WorkFlowOperationInfo.OperationDetail opDetail = operationDetailStack.get(1);
								if (!appliedRuleIds.contains(opDetail.getOperationIdentifier())) {
									appliedRuleIds.add(opDetail.getOperationIdentifier());
									ruleDetail = opDetail.getOperationName() + ((ruleGroup != null) ? (" (" + ruleGroup + ")") : "");
									ruleNames.put(ruleDetail);
								}
								break;
							}
						}
					}
				}

				// No entry is written when no rule was applied.
				if(ruleNames.length() != 0)
				{
					String operationName = "WORKFLOW_APPLIED_CUSTOM_TRIGGER";
					JSONObject historyJSON = new JSONObject();

					if (workFlowOperationInfo.getEntityInternalEvent().isPresent()) {
						EntityInternalEvent internalEvent = this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getEntityInternalEvent().get();
						appendToHistoryDescriptionJSON(historyJSON, "sdp.requests.history.operation", internalEvent.getI18NKeyForOperationDescription(), internalEvent.getParamsForOperationDescription());
					}
					// The rule names go in as parameters with no value key.
					appendToHistoryDescriptionJSON(historyJSON, "sdp.requests.fieldFormRules.listview.rules", null, ruleNames);

					if(templateChangeFailureRules.length() > 0)
					{
						appendToHistoryDescriptionJSON(historyJSON, "sdp.common.warning", "br.template.update.failure", templateChangeFailureRules.toString());
					}
					// The owner here is the workflow invoker rather than the login user stored in
					// userID.
					addToHistory(workFlowExecutionIO.workFlowInvokerUserID, System.currentTimeMillis(), operationName, historyJSON.toString());
				}
			}

			if(workFlowExecutionIO.persistHistory)
			{
				DataObject historyDO = constructHistoryDO(null);
				if(historyDO != null)
				{
					DataAccessUtil.getInstance().add(historyDO);
				}
			}

		}
		catch (Exception ex)
		{
			WorkFlowRuleUtil.logSevereMessage(this, "Exception occurred while handling release history");
			ex.printStackTrace();
		}
	}

    /**
     * Writes whatever is left in historyRows. The execution IO argument is not read.
     * constructHistoryDO clears the list even when it returns null, so those entries are dropped.
     */
    public void persistHistoryEntries(WorkFlowExecutionIO workFlowExecutionIO)
	{
        if(!historyRows.isEmpty())
		{
            try
			{
                DataObject historyDO = constructHistoryDO(null, historyRows);
                if(historyDO != null)
				{
                    DataAccessUtil.getInstance().add(historyDO);
					historyRows = new ArrayList<>();
                }
            }
			catch (Exception e)
			{
				e.printStackTrace();
                WorkFlowRuleUtil.logSevereMessage(this, "Exception while persisting history.");
			}
        }
	}
	
	@Override
	public void persistAccumulatedHistoryEntries(WorkFlowExecutionIO workFlowExecutionIO)
	{
		if(!accumulatedHistoryEntries.isEmpty())
		{
			try
			{
				// Passing the accumulated list makes constructHistoryDO merge each name group,
				// write the merged entries and clear the list.
				DataObject historyDO = workFlowExecutionIO.persistHistory ? constructHistoryDO(null, accumulatedHistoryEntries) : null;
				// The entries are merged and the list is emptied only when persistHistory is
				// true; with that flag off the accumulated history is kept for a later write.
				if(workFlowExecutionIO.persistHistory && historyDO != null)
				{
					DataAccessUtil.getInstance().add(historyDO);
					accumulatedHistoryEntries = new ArrayList<>();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * For custom-trigger workflows only, adds a workflow label whose parameters are two operation
	 * names from the ongoing stack. With more than one level and a stored operation detail these
	 * are indexes 0 and 1; otherwise they are "-" and index 0, for example ["-", "T"].
	 */
	private void populateActionExecutedFromHistoryEntry(JSONObject historyDescriptionJSON, WorkFlowConfig.WorkFlowType workFlowType) {

		Stack<WorkFlowOperationInfo.OperationDetail> onGoingStack = this.workFlowExecutionIO.get().getWorkFlowOperationInfo().get().getOnGoingWorkFlowOperationStack();
		JSONArray actionNameVal = new JSONArray();

		if(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER.equals(workFlowType)) {
			String actionValKey = "history.ct";
			if(onGoingStack.size() > 1 && this.operationDetail.isPresent())
			{
				actionNameVal.put(onGoingStack.get(0).getOperationName());
				actionNameVal.put(onGoingStack.get(1).getOperationName());
			}
			else
			{
				actionNameVal.put("-");
				actionNameVal.put(onGoingStack.get(0).getOperationName());
			}

			appendToHistoryDescriptionJSON(historyDescriptionJSON, "common.workflow.label", actionValKey, actionNameVal);
		}
	}

	private JSONObject getNewHistoryJSON(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.ActionType actionType)
	{
		// Every description starts with the workflow type; the action key is left out when
		// actionType is null.
		JSONObject historyJSON = new JSONObject().put("workflow", workFlowType.toString());
		if(actionType != null) {
			historyJSON.put("action", actionType.toString());
		}
		return historyJSON;
	}

	private String getHistoryOperationName(WorkFlowConfig.ActionType actionType)
	{
		// Maps an action to the stored OPERATION value. Unlisted action types become "WORKFLOW_"
		// plus the upper-cased type name, so a type named "abc" gives "WORKFLOW_ABC".
		switch (actionType) {
			case NOTIFICATION:
				if ((actionDetail instanceof WorkFlowNotificationActionDispatcher.NotificationActionDetail) && ((WorkFlowNotificationActionDispatcher.NotificationActionDetail) actionDetail).getNotificationMode() == WorkFlowConfig.NotificationModeType.SMS)
					return "WORKFLOW_SMS_NOTIFICATION";
				else
					return "WORKFLOW_E_MAIL_NOTIFICATION";
			case SCRIPT:
			case CUSTOM_FUNCTION:
			case WEBHOOK:
				// A missing result JSON, or an empty one on a custom-menu workflow, is recorded as
				// a custom-menu run rather than an external action.
				if ((actionResult.actionResultJSON == null) || ((actionResult.actionResultJSON.length() == 0) && WorkFlowConfig.WorkFlowType.CUSTOM_MENU.equals(workFlowType))) {
					return "WORKFLOW_CUSTOM_MENU";
				} else return "WORKFLOW_EXTERNAL_ACTION";
			case INTERNAL_API_CALL_ACTION:
				return "WORKFLOW_API_INVOCATION";
			default:
				return "WORKFLOW_" + actionType.toString().toUpperCase();
		}
	}

	private void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey)
	{
		appendToHistoryDescriptionJSON(historyJSON, fieldKey, valueI18NKey, (String) null);
	}

	private void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey, String valueParam)
	{
		// A single parameter is wrapped in a one-element array. A null parameter leaves
		// value_params null, and org.json's put then leaves that key out.
		appendToHistoryDescriptionJSON(historyJSON, fieldKey, valueI18NKey, (valueParam != null) ? new JSONArray().put(valueParam) : null);
	}

	/**
	 * Appends one detail to the description's details array, creating the array on first use, so
	 * details keep the order in which they were added.
	 */
	private void appendToHistoryDescriptionJSON(JSONObject historyJSON, String fieldKey, String valueI18NKey, JSONArray valueParams)
	{
		JSONArray detailArr = new JSONArray();
		if(historyJSON.has("details"))
		{
			detailArr = historyJSON.getJSONArray("details");
		}

		JSONObject newInfo = new JSONObject();
		newInfo.put("field", fieldKey);
		newInfo.put("value_key", valueI18NKey);
		newInfo.put("value_params", valueParams);

		detailArr.put(newInfo);
		// Putting the array back is needed the first time, when it was just created; after that it
		// replaces the key with the same array.
		historyJSON.put("details", detailArr);
	}

}
