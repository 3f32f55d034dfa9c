/*
 * Supplies the request module's UPDATE handling and history recording on top of the shared
 * dispatcher. An UPDATE either merges a business rule's stored values into the request's WorkOrder
 * rows or applies request JSON returned by a script. A failed validation can replace the remaining
 * queue with a NEGATE. After each script run it appends a WorkOrderHistory row to the entity's
 * history DataObject, and it writes a system log entry when the result is not recognized as
 * success.
 */
package com.calvodex.servicedesk.setup.workflow.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.ActionData;
import com.calvodex.servicedesk.setup.workflow.entitydata.RequestEntityData;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBRActionDispatcher extends ActionDispatcherImpl {

	private static Logger logger = Logger.getLogger(RequestBRActionDispatcher.class.getName());

	/**
	 * The reflective lookup needs this no-argument constructor. It always passes "Request" as the
	 * module, including when the map selects it for ServiceRequest.
	 */
	public RequestBRActionDispatcher() {
		super("Request");
	}

	/**
	 * Returns true only on the business-rule path. The script-input path returns false whether it
	 * succeeds or fails, and its failures go into the action's properties as "result" and
	 * "message" rather than being thrown. Null properties also return false.
	 */
	@Override
	protected boolean dispatchUpdateAction() throws Exception {

		HashMap actionProperties = this.actionData.getActionProperties();
		if (actionProperties != null) {
			String operationType = (String) actionProperties.get("OPERATION_TYPE");

			boolean overrideValues = false;
			if (Boolean.valueOf(actionProperties.containsKey("overrideValues")).booleanValue()) {
				overrideValues = ((Boolean) actionProperties.get("overrideValues")).booleanValue();
			}

			// Business-rule path: the rule's row is merged into the WorkOrder and WorkOrderStates
			// rows, and both are written back into the DataObject. The status ID is read before
			// and after the merge so that a changed status can be pushed to the entity data.
			if (actionProperties.containsKey("BUSINESS_RULE_DATA")) {

				DataObject woDO = this.entityData.getNewEntityDO();
				Long statusBeforeUpdateAction = ((RequestEntityData) this.entityData).getStatusIDFromDO(woDO);

				Row ruleWOS = (Row) actionProperties.get("BUSINESS_RULE_DATA");
				Row woRow = woDO.getFirstRow("WorkOrder");
				Row wosRow = woDO.getFirstRow("WorkOrderStates");
				WorkOrderUtil.getInstance().updateActionValues(woDO, ruleWOS, wosRow, woRow, overrideValues);

				woDO.updateRow(woRow);
				woDO.updateRow(wosRow);

				Long statusAfterUpdateAction = ((RequestEntityData) this.entityData).getStatusIDFromDO(woDO);
				if (statusBeforeUpdateAction != statusAfterUpdateAction) {
					((RequestEntityData) this.entityData).setStatusID(statusAfterUpdateAction);
				}
				return true;
			}

			// Script path: only the "request" object of the first array element is applied, so
			// [{"request":{...}},{...}] uses only the first entry. Input that is not an array is
			// logged and skipped.
			if (actionProperties.containsKey("UPDATE_INPUT_DATA")) {
				try {
					Object scriptInputDataArray = actionProperties.get("UPDATE_INPUT_DATA");
					if ((scriptInputDataArray instanceof JSONArray)) {
						JSONObject scriptInputJSON = ((JSONArray) scriptInputDataArray).getJSONObject(0);
						JSONObject requestJSON = scriptInputJSON.getJSONObject("request");

						this.entityData.updateInputJSONToDO(this.entityData.getNewEntityDO(), requestJSON, operationType, actionProperties);
					} else {
						logger.log(Level.WARNING, "Given input is not in proper format. Requires JSONArray. Input : " + scriptInputDataArray);
					}
				} catch (JSONException je) {

					actionProperties.put("result", "failure");
					actionProperties.put("message", "Given input is not in proper format.");
					je.printStackTrace();
					logger.log(Level.WARNING, "JSONException occured while executing external script. Given input is not in proper format.");
				} catch (ServiceDeskException sde) {

					// For code 80002 the message is the REASON in the exception's result object.
					// Otherwise, a status form, when present, is localized with the system user's
					// bundle.
					int statusCode = sde.getErrorCode();
					String message = "ServiceDeskException occured.";
					if (statusCode == 80002) {
						message = (String) sde.getResultObj().getAttribute("REASON");
					} else if (sde.getStatusMessageForm() != null) {

						SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getSystemUser());
						message = sde.getStatusMessageForm().getMSGi8nValue(bnd);
					}

					actionProperties.put("result", "failure");
					actionProperties.put("message", message);
					logger.log(Level.WARNING, "Validation failed for given input. Reason :" + message);

					// The remaining actions are dropped only when negateIfInvalidData is true. The
					// NEGATE carries a fixed reason plus the failed action's ACTION_INFO, so its
					// summary names that action.
					if ((actionProperties.containsKey("negateIfInvalidData")) && (((Boolean) actionProperties.get("negateIfInvalidData")).booleanValue())) {
						String negateComments = "Exception while processing Business Rule Script. Contact Administrator";

						// Replace the remaining actions with a negate action
						ActionData negateActionData = new ActionData();
						negateActionData.setActionName(ActionDispatcher.NEGATE_ACTION);
						HashMap negateActionProperties = new HashMap();
						negateActionProperties.put("REASON", negateComments);
						if ((actionProperties != null) && (actionProperties.containsKey("ACTION_INFO"))) {
							negateActionProperties.put("ACTION_INFO", actionProperties.get("ACTION_INFO"));
						}
						negateActionData.setActionProperties(negateActionProperties);
						this.actionQueue.clear();

						this.actionQueue.add(negateActionData);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Result and message come from additionalProps when it holds "result", as it does after a
	 * failed script-input update, and from the script output otherwise. The script's message, and
	 * a result that is not success, are cut to 200 characters.
	 */
	protected void addActionResultToHistory(Long entityId, JSONObject actionOutputJSON, HashMap additionalProps) {
		try {
			boolean isActionSuccess = false;
			JSONObject historyMessage = new JSONObject();
			// In this branch isActionSuccess stays false, so a system log entry always follows.
			if ((additionalProps != null) && (additionalProps.containsKey("result"))) {
				String actionResult = (String) additionalProps.get("result");
				historyMessage.put("RESULT", actionResult);
				String executionMessage = (String) additionalProps.get("message");
				historyMessage.put("MESSAGE", executionMessage);
			} else if (actionOutputJSON != null) {
				if (actionOutputJSON.has("result")) {
					String actionResult = actionOutputJSON.optString("result");
					// Success is matched here ignoring case, while dispatchScriptAction requires
					// an exact "success".
					if (actionResult.equalsIgnoreCase("success")) {
						isActionSuccess = true;
					} else if (actionResult.length() > 200) {
						actionResult = actionResult.substring(0, 200);
					}
					historyMessage.put("RESULT", actionResult);
				}
				if (actionOutputJSON.has("message")) {
					String scriptMessage = actionOutputJSON.getString("message");
					if (scriptMessage.length() > 200) {
						scriptMessage = scriptMessage.substring(0, 200);
					}
					historyMessage.put("MESSAGE", scriptMessage);
				}
			}

			HashMap actionInfo = null;
			if ((additionalProps != null) && (additionalProps.containsKey("ACTION_INFO"))) {
				actionInfo = (HashMap) additionalProps.get("ACTION_INFO");
			}
			if (actionInfo != null) {
				historyMessage.put("OPERATION_INVOKE", actionInfo.get("OPERATION_INVOKE"));
				historyMessage.put("ACTION_ID", actionInfo.get("ACTION_ID"));
			}
			// Rows build up in the entity's history DataObject, which is created on first use and
			// stored back, so each later action adds to the same object.
			DataObject historyDO = this.entityData.getHistoryDO();
			if (historyDO == null) {
				historyDO = ResourcesUtil.getInstance().constructDataObject();
			}

			Long technicianID = HdServiceDeskUtil.getInstance().getSystemUser();
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", this.entityData.getNewEntityDO().getFirstValue("WorkOrder", "WORKORDERID"));
			historyRow.set("OPERATIONOWNERID", technicianID);
			historyRow.set("OPERATION", this.actionData.getActionName());
			historyRow.set("DESCRIPTION", historyMessage.toString());
			historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
			historyDO.addRow(historyRow);

			this.entityData.setHistoryDO(historyDO);
			logger.log(Level.FINE, "Return Message in Request Action Menu Invocation :: {0}", historyMessage.optString("MESSAGE"));

			// Logged with action code 2 when OPERATION_TYPE is "update" and 1 otherwise; for
			// example, an "add" type or no type at all gives 1. The message includes the request
			// ID when one is known.
			if (!isActionSuccess) {
				int action = 1;
				if (additionalProps != null) {
					String operationType = (String) additionalProps.get("OPERATION_TYPE");
					if ("add".equals(operationType)) {
						action = 1;
					} else if ("update".equals(operationType)) {
						action = 2;
					}
				}
				String cause = "";
				if (actionInfo != null) {
					cause = actionInfo.get("OPERATION_INVOKE") + ". Id : " + actionInfo.get("ACTION_ID") + ". Name : " + actionInfo.get("actionName");
				}
				String sysMsg = "Action Failure. Message : " + historyMessage.optString("MESSAGE");
				if (entityId != null) {
					sysMsg = "Action Failure for Request id : " + entityId + ". Message : " + historyMessage.optString("MESSAGE");
				}
				ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMsg, cause, 1, action);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while adding action result to history DO");
			e.printStackTrace();
		}
	}
}
