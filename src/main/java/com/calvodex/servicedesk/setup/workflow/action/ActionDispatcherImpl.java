/*
 * Queues workflow actions for one entity and runs them in order. createAction accepts only NEGATE,
 * UPDATE and SCRIPT, and dispatchAllActions drains the queue, sending each action to a handler by
 * its name. A NEGATE action stops the run by throwing a ServiceDeskException with code 80000. A
 * SCRIPT action builds executor data, runs the script through SDPScriptExecutor, then reads the
 * operations the script returns, which can apply an UPDATE or replace the queue with a NEGATE. The
 * fields entityData and actionData hold the entity and action being dispatched, and the helpers
 * read them instead of taking arguments. Subclasses supply the update step and the history record.
 */
package com.calvodex.servicedesk.setup.workflow.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.ActionData;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.SDPScriptExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.setup.workflow.entitydata.EntityData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActionDispatcherImpl extends ActionExecutor implements ActionDispatcher {

	private static Logger logger = Logger.getLogger(ActionDispatcherImpl.class.getName());

	/**
	 * Pending actions in insertion order. A NEGATE coming back from a script, or a failed subclass
	 * update, clears this queue and leaves a single NEGATE, which the loop in dispatchAllActions
	 * then takes next.
	 */
	protected Queue<ActionData> actionQueue = new LinkedList<>();

	/**
	 * The entity and action being dispatched. dispatchAction sets both before any helper runs, and
	 * every helper below reads them from here.
	 */
	protected EntityData entityData;
	protected ActionData actionData = new ActionData();

	/**
	 * Names that both createAction methods accept; any other name is refused with false.
	 * createScheduleAction queues without this check.
	 */
	public static final HashSet<String> SUPPORTED_ACTIONS = new HashSet<String>() {

		{
			add(ActionDispatcher.NEGATE_ACTION);
			add(ActionDispatcher.UPDATE_ACTION);
			add(ActionDispatcher.SCRIPT_ACTION);
		}
	};

	/**
	 * Maps a module name to a dispatcher class name; both request modules share
	 * RequestBRActionDispatcher.
	 */
	private static HashMap<String, String> moduleToActionDispatcherMap = new HashMap<String, String>() {

		{
			put("Request", "com.calvodex.servicedesk.setup.workflow.action.RequestBRActionDispatcher");
			put("ServiceRequest", "com.calvodex.servicedesk.setup.workflow.action.RequestBRActionDispatcher");
		}
	};

	/**
	 * Loads the mapped class by name and calls its no-argument constructor, so every mapped class
	 * needs one. An unmapped module returns null rather than throwing.
	 */
	public static ActionDispatcherImpl getNewInstanceForActionDispatcher(String module) throws Exception {

		if (moduleToActionDispatcherMap.containsKey(module)) {
			Class actionDispatcherClass = Class.forName(moduleToActionDispatcherMap.get(module));
			return (ActionDispatcherImpl) actionDispatcherClass.newInstance();
		}
		return null;
	}

	/**
	 * The dispatcher of a module for the executor that runs it (a life cycle's actions before or
	 * after its transition, life_cycle_pre or life_cycle_post); the module's dispatcher serves both.
	 */
	public static ActionDispatcherImpl getNewInstanceForActionDispatcher(String module, String executor) throws Exception {

		return getNewInstanceForActionDispatcher(module);
	}

	public ActionDispatcherImpl(String module) {

		super(module);
	}

	public boolean createAction(String actionName, HashMap actionProperties) {

		try {
			// An unsupported name is refused before any ActionData is built.
			if (!SUPPORTED_ACTIONS.contains(actionName)) {
				return false;
			}
			ActionData actionData = new ActionData();
			actionData.setActionName(actionName);
			actionData.setActionProperties(actionProperties);

			this.actionQueue.add(actionData);

			return true;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Queued whatever its name: an action this dispatcher does not run (a notification) is not
	 * dispatched, as dispatchAction answers.
	 */
	public boolean createScheduleAction(String actionName, HashMap actionProperties) {
		ActionData scheduled = new ActionData();
		scheduled.setActionName(actionName);
		scheduled.setActionProperties(actionProperties);
		return this.actionQueue.add(scheduled);
	}

	/**
	 * Queues the caller's ActionData object itself, so any later change made to that object is
	 * seen when it is dispatched. Null and unsupported names return false.
	 */
	public boolean createAction(ActionData actionData) {

		try {
			if (actionData == null) {
				return false;
			}
			if (!SUPPORTED_ACTIONS.contains(actionData.getActionName())) {
				return false;
			}
			this.actionQueue.add(actionData);

			return true;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The arguments go into the shared fields first because every dispatch helper reads them.
	 * NEGATE never returns normally, since dispatchNegateAction always throws. A name outside the
	 * three, such as a scheduled notification, returns false.
	 */
	public boolean dispatchAction(ActionData actionData, EntityData entityData) throws Exception {

		this.entityData = entityData;
		this.actionData = actionData;

		if (ActionDispatcher.NEGATE_ACTION.equals(actionData.getActionName())) {
			dispatchNegateAction();
		} else if (ActionDispatcher.UPDATE_ACTION.equals(actionData.getActionName())) {
			return dispatchUpdateAction();
		} else if (ActionDispatcher.SCRIPT_ACTION.equals(actionData.getActionName())) {
			return dispatchScriptAction();
		}
		return false;
	}

	/**
	 * Drains the queue with poll until it is empty, so an action queued during a dispatch, such as
	 * a script's NEGATE, is also taken. Because && short-circuits, once one dispatch returns false
	 * the rest are polled but not dispatched, and the result is false. An exception, such as the
	 * one NEGATE throws, leaves the remaining actions in the queue.
	 */
	public boolean dispatchAllActions(EntityData entityData) throws Exception {
		if (this.actionQueue.isEmpty()) {
			logger.log(Level.INFO, "No actions were created in actionQueue.");
			return false;
		}
		boolean allActionsApplied = true;
		ActionData nextActionData;
		while ((nextActionData = this.actionQueue.poll()) != null) {
			allActionsApplied = (allActionsApplied) && (dispatchAction(nextActionData, entityData));
		}
		return allActionsApplied;
	}

	/**
	 * Always throws a ServiceDeskException with error code 80000 that carries the reason and, when
	 * ACTION_INFO is present, a summary line. With no properties the reason defaults to "-".
	 */
	protected void dispatchNegateAction() throws ServiceDeskException {

		ResultObject resultObj = new ResultObject();

		String negateReason = "-";
		String sdExceptionMessage = "Operation is denied by system. Reason : -";
		HashMap actionProperties = this.actionData.getActionProperties();
		if (actionProperties != null) {
			if (actionProperties.containsKey("REASON")) {
				negateReason = (String) actionProperties.get("REASON");
			}
			if (actionProperties.containsKey("ACTION_INFO")) {
				HashMap actionInfo = (HashMap) actionProperties.get("ACTION_INFO");
				// Produces "<OPERATION_INVOKE>. Id : <ACTION_ID>. Name : <actionName>"; a missing
				// key prints as "null" through string concatenation.
				String negateActionInfo = actionInfo.get("OPERATION_INVOKE") + ". Id : "
						+ actionInfo.get("ACTION_ID") + ". Name : " + actionInfo.get("actionName");

				resultObj.setAttribute("ACTION_INFO", negateActionInfo);
			}
		}

		StatusMessageForm statusMessageForm = null;
		// The localized form and message are best effort. If the lookup fails, the exception still
		// carries the English default message and possibly a null status form.
		try {
			statusMessageForm = MessageUtil.getInstance().constructMSGForm("error", "sdp.request.apiv2.operation.denied",
					Arrays.asList(new String[] { negateReason }));

			// Only a known user gets the message from their own resource bundle.
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			if (userID != null) {
				SDResourceBundle bnd = new SDResourceBundle(userID);
				sdExceptionMessage = bnd.getString("sdp.request.apiv2.operation.denied", new String[] { negateReason });
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while in dispatchNegateAction");
			e.printStackTrace();
		}

		ServiceDeskException sdException = new ServiceDeskException(sdExceptionMessage);
		sdException.setErrorCode(80000);
		resultObj.setAttribute("REASON", negateReason);
		sdException.setResultObj(resultObj);
		sdException.setStatusMessageForm(statusMessageForm);
		logger.log(Level.FINE, sdExceptionMessage);
		throw sdException;
	}

	protected boolean dispatchUpdateAction() throws Exception {
		logger.log(Level.INFO, "Action not supported for the given Module");
		return false;
	}

	/**
	 * Runs only when SCRIPT_COMMAND is present and non-empty. The entity ID comes from the new
	 * entity DataObject. The result is recorded in history whether or not the script succeeded,
	 * and the action counts as applied only if "result" is exactly "success".
	 */
	protected boolean dispatchScriptAction() throws Exception {

		HashMap actionProperties = this.actionData.getActionProperties();
		if (actionProperties.containsKey("SCRIPT_COMMAND")) {
			String scriptCommand = (String) actionProperties.get("SCRIPT_COMMAND");
			if ((scriptCommand == null) || ("".equals(scriptCommand))) {
				return false;
			}
			Long entityID = this.entityData.getEntityIDFromDO(this.entityData.getNewEntityDO());
			JSONObject returnJSON = invokeScript(entityID, scriptCommand, this.entityData.getModule());

			addActionResultToHistory(entityID, returnJSON, actionProperties);
			if ((returnJSON != null) && ("success".equals(returnJSON.optString("result")))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * If building the data, the pre-invoke hook or the executor throws, handleReturnOperation is
	 * skipped. The caller then gets a JSON object with result "failure" and the exception's
	 * message instead of an exception.
	 */
	public JSONObject invokeScript(Long entityId, String scriptCommand, String module) throws Exception {

		JSONObject returnJSON = new JSONObject();
		try {
			ExecutorData executorData = getExecutorData(entityId, scriptCommand, module, this.actionData.getActionProperties());
			handlePreInvokeAction(entityId, executorData);
			returnJSON = new SDPScriptExecutor().execute(executorData);
			handleReturnOperation(entityId, returnJSON, executorData);
		} catch (Exception e) {
			returnJSON.put("result", "failure");
			returnJSON.put("message", e.getMessage());
			logger.log(Level.INFO, "Exception while executing external script via workflow" + returnJSON);
			e.printStackTrace();
		}
		return returnJSON;
	}

	/**
	 * Packs the module, the script name, the timeout and output-file flags, and the logged-in
	 * user's name, ID and type into the executor's properties. Without logged-in credentials the
	 * name and ID fields stay "-" and the type comes from getMandatoryUser.
	 */
	protected ExecutorData getExecutorData(Long entityId, String scriptCommand, String module, HashMap additionalProps) throws Exception {

		HashMap executorDataAdditionalProps = new HashMap();
		JSONObject entityJSONObject = new JSONObject();
		JSONObject diffJSON = null;

		executorDataAdditionalProps.put("EXECUTOR_MODULE", module);
		executorDataAdditionalProps.put("scriptName", scriptCommand);
		executorDataAdditionalProps.put("USE_SCRIPT_TIMEOUT", Boolean.valueOf(true));
		executorDataAdditionalProps.put("READ_OUTPUT_FROM_INPUTFILE", Boolean.valueOf(true));
		JSONObject additionalInfoJSON = new JSONObject();
		String loginName = "-";
		String loginID = "-";
		String loggedInUserName = "-";
		String loggedInUserType = ServiceDeskUtil.getInstance().getMandatoryUser();
		if (ServiceDeskUtil.getInstance().getLoggedInUserCredentials() != null) {
			loginName = ServiceDeskUtil.getInstance().getLoginName();
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			if (userID != null) {
				loginID = userID.toString();
				loggedInUserName = ServiceDeskUtil.getInstance().getUserName(userID);
			}
			loggedInUserType = ServiceDeskUtil.getInstance().getUserType();
		}
		additionalInfoJSON.put("LOGIN_NAME", loginName);
		additionalInfoJSON.put("LOGIN_USER_ID", loginID);
		additionalInfoJSON.put("LOGGEDIN_USER_NAME", loggedInUserName);
		additionalInfoJSON.put("LOGGEDIN_USER_TYPE", loggedInUserType);

		executorDataAdditionalProps.put("ADDITIONAL_INFO_JSON", additionalInfoJSON);

		// OPERATION_TYPE is passed on to the executor only when the action carries it.
		if ((additionalProps != null) && (additionalProps.containsKey("OPERATION_TYPE"))) {
			executorDataAdditionalProps.put("OPERATION_TYPE", additionalProps.get("OPERATION_TYPE"));
		}

		// The full entity JSON and its diff are fetched only when the command contains the
		// $COMPLETE_V3_JSON_FILE placeholder. Otherwise the executor gets an empty entity object
		// and a null diff.
		if (scriptCommand.contains("$COMPLETE_V3_JSON_FILE")) {
			entityJSONObject = fetchEntityAsJSON(entityId, additionalProps);
			diffJSON = getDiffJSONFromDO(additionalProps);
		}
		logger.log(Level.INFO, "entityJSONObject : " + entityJSONObject + " \n diffJSON : " + diffJSON);
		ExecutorData executorData = new ExecutorData(executorDataAdditionalProps, entityJSONObject, diffJSON, null);
		return executorData;
	}

	/**
	 * Acts only on a "success" result that has an "operation" array, walking its object entries in
	 * order. Each UPDATE entry is applied. The first NEGATE entry replaces the queue and ends the
	 * walk, so entries after it are ignored, while UPDATEs before it have already been applied.
	 * Exceptions are logged and swallowed, so the caller still returns the script's result.
	 */
	public void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData) {
		try {
			if (returnJSON != null) {
				if ("success".equals(returnJSON.optString("result"))) {
					JSONArray operationArr = returnJSON.optJSONArray("operation");
					if (operationArr != null) {

						for (int jsonIndex = 0; jsonIndex < operationArr.length(); jsonIndex++) {

							JSONObject jsonObj = operationArr.optJSONObject(jsonIndex);
							if (jsonObj != null) {

								String operationName = jsonObj.optString("OPERATIONNAME");
								if (ActionDispatcher.NEGATE_ACTION.equals(operationName)) {
									handleReturnNegateOperation(jsonObj);
									return;
								}
								if (ActionDispatcher.UPDATE_ACTION.equals(operationName)) {
									handleReturnUpdateOperation(jsonObj);
								}
							}
						}
					}
				}
			}
		} catch (JSONException je) {
			je.printStackTrace();
			logger.log(Level.WARNING, "JSONException occured while executing external script. Given input is not in proper format.");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception occured while handling script operation for JSON : " + returnJSON);
			e.printStackTrace();
		}
	}

	/**
	 * Turns a script's NEGATE into a queued NEGATE that reuses the current action's property map,
	 * so ACTION_INFO carries over. The script's REASON replaces the stored one: an empty reason
	 * becomes "-", and one longer than 200 characters keeps only its first 200. Clearing the queue
	 * drops every action still waiting.
	 */
	protected void handleReturnNegateOperation(JSONObject scriptJSON) {
		HashMap actionProperties = this.actionData.getActionProperties();

		String comments = (String) scriptJSON.opt("REASON");

		if (comments != null) {
			if ("".equals(comments)) {
				comments = "-";
			} else if (comments.length() > 200) {
				comments = comments.substring(0, 200);
			}
			actionProperties.put("REASON", comments);
		}

		ActionData newScripActionData = new ActionData();
		newScripActionData.setActionName(ActionDispatcher.NEGATE_ACTION);
		newScripActionData.setActionProperties(actionProperties);
		this.actionQueue.clear();

		this.actionQueue.add(newScripActionData);
	}

	/**
	 * Stores the script's INPUT_DATA in the current action's properties, forces overrideValues to
	 * true, and sets negateIfInvalidData from whether that key exists, without reading its value.
	 * It then runs the module's update on this same action and ignores the update's return value.
	 * A missing INPUT_DATA makes getJSONArray throw, and handleReturnOperation catches it.
	 */
	protected void handleReturnUpdateOperation(JSONObject scriptJSON) throws Exception {

		JSONArray inputDataArray = scriptJSON.getJSONArray("INPUT_DATA");
		HashMap actionProperties = this.actionData.getActionProperties();

		actionProperties.put("UPDATE_INPUT_DATA", inputDataArray);
		actionProperties.put("negateIfInvalidData", Boolean.valueOf(scriptJSON.has("negateIfInvalidData")));
		actionProperties.put("overrideValues", Boolean.valueOf(true));
		this.actionData.setActionProperties(actionProperties);
		dispatchUpdateAction();
	}

	/**
	 * If reading the diff throws, an empty JSON object is returned instead.
	 */
	protected JSONObject getDiffJSONFromDO(HashMap additionalProps) throws JSONException {
		JSONObject diffJSON = new JSONObject();
		try {
			diffJSON = this.entityData.getDiffJSONObject(additionalProps);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while obtaining diff from JSONUtil");
			e.printStackTrace();
		}
		return diffJSON;
	}

	/**
	 * Returns null here; a subclass may override it.
	 */
	protected JSONObject getDiffJSONObject(JSONObject oldJSON, JSONObject newJSON) throws JSONException {
		return null;
	}

	/**
	 * Returns null instead of throwing when the entity cannot be rendered as JSON.
	 */
	public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps) {

		JSONObject entityJSON = null;
		try {
			entityJSON = this.entityData.fetchNewDataObjectAsJSON(additionalProps);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching NewDataObject As JSON");
			e.printStackTrace();
		}
		return entityJSON;
	}

	/**
	 * Returns null here; a subclass may override it.
	 */
	protected JSONObject fetchOldDataObjectAsJSON(DataObject dataObj, String entityID) {
		return null;
	}

	/**
	 * Returns null here; a subclass may override it.
	 */
	public JSONObject getAllowedMenus(HashMap additionalProps) {
		return null;
	}

	/**
	 * Called after the executor data is built and before the script runs; it does nothing here.
	 */
	public void handlePreInvokeAction(Long entityId, ExecutorData executorData) {
	}

	/**
	 * Records each script run's result against the entity; it is called after every run, whether
	 * it succeeded or not.
	 */
	protected abstract void addActionResultToHistory(Long entityId, JSONObject actionOutputJSON, HashMap additionalProps);
}
