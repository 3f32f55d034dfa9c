/*
 * Supports custom triggers on tasks, milestones, projects and related records. checkrule tests
 * parsed criteria against a bean built from record JSON. invokeCustomTrigger wraps old and new
 * JSON into beans and computes the changed fields. It then adds task parent details or swaps a
 * milestone for its parent project, and passes everything to the shared action executor.
 * addTriggerIds turns a trigger name and changed fields into action IDs. The remaining methods
 * build history rows, pick history tables, log failed return operations and reshape stored record
 * JSON into API-style JSON.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.transformer.ListViewFilterTransformer;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomTriggerUtil {

	/**
	 * Shared by getJSONDiff, which builds per-field diff entries, and invokeCustomTrigger, which
	 * runs the auto actions.
	 */
	private ActionExecutionUtil actionUtil = ActionExecutionUtil.getInstance();

	private static Logger logger = Logger.getLogger(CustomTriggerUtil.class.getName());

	private static CustomTriggerUtil instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CustomTriggerUtil getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new CustomTriggerUtil();
		return instance;
	}

	/**
	 * Returns false when either the parsed rule or the built bean is null; otherwise the rule is
	 * evaluated on a holder wrapping the bean.
	 */
	public boolean checkrule(JSONArray criteriaJSON, JSONObject entityJSON, String module) throws Exception {
		Entity entity = Entity.getByName(module);
		EntityBeanObject beanObject = EntityBeanObject.getNewBeanObject(entity, entityJSON);
		Rule rule = RuleParser.getRule(criteriaJSON, new EntityRuleValidator(entity, null));
		if (rule != null && beanObject != null) {
			return rule.eval(new EntityDOHolder(entity, null, beanObject));
		}
		return false;
	}

	/**
	 * The module key gets a suffix, so "task" is stored as "task_custom_trigger"; the other three
	 * arguments are stored unchanged under their own names.
	 */
	public Map getParamMapForAudit(String module, Long entityId, String operation, boolean captureFullJsonValue) throws Exception {
		Map paramap = new HashMap();
		paramap.put("module", module + "_custom_trigger");
		paramap.put("entityId", entityId);
		paramap.put("operation", operation);
		paramap.put("captureFullJsonValue", captureFullJsonValue);
		return paramap;
	}

	/**
	 * Both arguments are cast to EntityBeanObject, so callers must pass beans or null; the result
	 * is empty when no field differs.
	 */
	public JSONObject getJSONDiff(JSONObject oldJSON, JSONObject newJSON) throws Exception {
		Map<String, FieldDiff> differingValues = EntityBeanUtil.getDiff((EntityBeanObject) oldJSON, (EntityBeanObject) newJSON);
		JSONObject diffJSON = new JSONObject();
		if (differingValues != null) {
			for (String key : differingValues.keySet()) {
				// An add has no old record and a delete no new one: that side is empty.
				actionUtil.constructDiffJSONForFields(key, oldJSON != null ? oldJSON : new JSONObject(), newJSON != null ? newJSON : new JSONObject(), diffJSON);
			}
		}
		return diffJSON;
	}

	/**
	 * Appends to triggerIDS, and the branch order decides the outcome. Milestone-prefixed names
	 * are checked first whatever the module, then module "task", then a name lookup when the list
	 * is still empty. The project branch runs only when triggerIDS already holds entries on entry.
	 * For example, "MilestoneEdit" with scheduled_end_time changed adds EDIT_MILESTONE,
	 * SCHEDULE_CHANGE_MILESTONE and then ADD_EDIT_MILESTONE. The MilestoneEdit path reads
	 * differingValues without a null check.
	 */
	public void addTriggerIds(String module, String triggerName, ArrayList triggerIDS, Map<String, FieldDiff> differingValues) {
		if (triggerName.startsWith("Milestone")) {
			if ("MilestoneAdd".equals(triggerName)) {
				triggerIDS.add(RequestActionExecutionUtil.ADD_MILESTONE);
			} else if ("MilestoneEdit".equals(triggerName)) {
				triggerIDS.add(RequestActionExecutionUtil.EDIT_MILESTONE);
				if (differingValues.containsKey("scheduled_start_time") || differingValues.containsKey("scheduled_end_time")) {
					triggerIDS.add(RequestActionExecutionUtil.SCHEDULE_CHANGE_MILESTONE);
				}
				if (differingValues.containsKey("estimated_hours")) {
					triggerIDS.add(RequestActionExecutionUtil.ESTIMATED_HOURS_MILESTONE);
				}
			}
			// Added for every name starting with "Milestone", including names other than
			// MilestoneAdd and MilestoneEdit.
			triggerIDS.add(RequestActionExecutionUtil.ADD_EDIT_MILESTONE);
		} else if ("task".equals(module)) {
			if ("Triggered".equals(triggerName)) {
				// "Triggered" adds these four IDs, including the schedule change, whatever the
				// diff holds; any other task trigger adds the schedule change only when the start
				// or end time differs.
				triggerIDS.add(RequestActionExecutionUtil.TRIGGER_OPERATION);
				triggerIDS.add(RequestActionExecutionUtil.EDIT_OPERATION);
				triggerIDS.add(RequestActionExecutionUtil.ADD_EDIT_OPERATION);
				triggerIDS.add(RequestActionExecutionUtil.SCHEDULE_CHANGE_TASK);
			} else if (differingValues != null && (differingValues.containsKey("scheduled_start_time") || differingValues.containsKey("scheduled_end_time"))) {
				triggerIDS.add(RequestActionExecutionUtil.SCHEDULE_CHANGE_TASK);
			}
		} else if (triggerIDS.isEmpty()) {
			Map<String, Integer> additionalTriggers = new HashMap<String, Integer>();
			additionalTriggers.put("MemberAdded", RequestActionExecutionUtil.MEMBER_ADD_PROJECT);
			additionalTriggers.put("MemberDeleted", RequestActionExecutionUtil.MEMBER_DELETE_PROJECT);
			additionalTriggers.put("CommentAdded", RequestActionExecutionUtil.COMMENT_ADD_PROJECT);
			additionalTriggers.put("CommentUpdated", RequestActionExecutionUtil.COMMENT_UPDATE_PROJECT);
			additionalTriggers.put("ProjectRequestAssociated", RequestActionExecutionUtil.ASSOCIATION_REQ_PROJECT);
			additionalTriggers.put("ProjectRequestDissociated", RequestActionExecutionUtil.DISSOCIATION_REQ_PROJECT);
			additionalTriggers.put("ProjectChangeAssociated", RequestActionExecutionUtil.ASSOCIATION_CHG_PROJECT);
			additionalTriggers.put("ProjectChangeDissociated", RequestActionExecutionUtil.DISSOCIATION_CHG_PROJECT);

			// A name missing from this map adds a null entry, since HashMap.get returns null.
			triggerIDS.add(additionalTriggers.get(triggerName));
		} else if ("project".equals(module)) {
			// Each of the three field groups adds its own ID, so one edit can add up to three IDs.
			if (differingValues != null) {
				if (differingValues.containsKey("scheduled_start_time") || differingValues.containsKey("scheduled_end_time")) {
					triggerIDS.add(RequestActionExecutionUtil.SCHEDULE_CHANGE_PROJECT);
				}
				if (differingValues.containsKey("estimated_hours")) {
					triggerIDS.add(RequestActionExecutionUtil.ESTIMATED_HOURS_PROJECT);
				}
				if (differingValues.containsKey("estimated_cost")) {
					triggerIDS.add(RequestActionExecutionUtil.ESTIMATED_COST_PROJECT);
				}
			}
		}
	}

	public void invokeCustomTrigger(String entity, String operation, JSONObject prevJSON, JSONObject updatedJSON, String additionalEntity, JSONObject additionalEntityJSON) throws Exception {
		// Builds beans of the named entity from both JSON objects, then delegates together with
		// their field diff.
		EntityBeanObject newJSON = EntityBeanObject.getNewBeanObject(Entity.getByName(entity), updatedJSON);
		EntityBeanObject oldJSON = EntityBeanObject.getNewBeanObject(Entity.getByName(entity), prevJSON);
		invokeCustomTrigger(entity, operation, oldJSON, newJSON, EntityBeanUtil.getDiff(oldJSON, newJSON), additionalEntity, additionalEntityJSON);
	}

	public void invokeCustomTrigger(String entity, String operation, EntityBeanObject oldJSON, EntityBeanObject newJSON, Map<String, FieldDiff> differingValues, String additionalEntity, JSONObject additionalEntityJSON) throws Exception {
		// Computed before the milestone branch replaces newJSON and clears oldJSON, so the diff
		// reflects the milestone's own fields and not the project's.
		JSONObject diffJSON = getJSONDiff(oldJSON, newJSON);
		if ("task".equals(entity)) {
			if ("Delete".equals(operation) && oldJSON.isReadOnly()) {
				// The listeners' old bean is read-only: its parents are filled in on a copy.
				oldJSON = EntityBeanObject.getNewBeanObject(Entity.getByName(entity), oldJSON);
			}
			// On delete the new bean carries no record, so parent details are filled on the old
			// one.
			TaskUtils.getInstance().fillparentdetails(("Delete".equals(operation)) ? oldJSON : newJSON);
		} else if ("milestone".equals(entity)) {
			// A milestone event is raised on its parent project: the entity name switches, the
			// full project is fetched by the id in the milestone's project reference, and no old
			// state is passed on.
			entity = "project";
			Long projectId = newJSON.getJSONObject("project").getLong("id");
			newJSON = (EntityBeanObject) SDPAPIUtil.invokeGetAPI(entity, projectId, null, null, true, true, false, null).er.getData();
			oldJSON = null;
		}
		// The related record is attached under its own key; for a milestone, a non-empty diff is
		// also stored under "milestone_diff".
		if (additionalEntity != null && additionalEntityJSON != null) {
			newJSON.put(additionalEntity, additionalEntityJSON);
			if ("milestone".equals(additionalEntity)) { //No I18N
				if (diffJSON != null && diffJSON.length() > 0) {
					newJSON.put(additionalEntity + "_diff", diffJSON);
				}
			}
		}
		// The record ID comes from the old bean on delete and from the new bean otherwise.
		actionUtil.invokeAutoActionExecutor(null, null, (!"Delete".equals(operation)) ? newJSON.getId() : oldJSON.getId(), operation, entity, oldJSON, newJSON, differingValues);
	}


	/**
	 * Builds one diff row per changed column, linked to its history row through HISTORYID.
	 */
	public Row fillHistoryDiffRow(String historyTableName, Object historyId, String columnName, String curVal, String prevVal) {
		Row row = new Row(historyTableName);
		row.set("HISTORYID", historyId); //No I18N
		row.set("COLUMNNAME", columnName); //No I18N
		row.set("CURRENT_VALUE", curVal); //No I18N
		row.set("PREV_VALUE", prevVal); //No I18N
		return row;
	}

	/**
	 * Stamps the row with the current time and stores entityId under entityColumn, such as
	 * WORKORDERID from getHistoryTableDetails. PROJECTID is set only when projectId is non-null
	 * and the operation contains "taskcustomaction". MILESTONEID is set whenever milestoneId is
	 * non-null, in either branch.
	 */
	public Row fillHistoryRow(String historyTableName, Long operationOwnerId, String operation, String entityColumn, Long entityId, String projectId, String milestoneId) {
		Row row = new Row(historyTableName);
		row.set("OPERATIONOWNERID", operationOwnerId); //No I18N
		row.set("OPERATION", operation); //No I18N
		row.set("OPERATIONTIME", new Long(System.currentTimeMillis())); //No I18N
		row.set(entityColumn, entityId);
		if (projectId != null && operation.contains("taskcustomaction")) {
			row.set("PROJECTID", projectId); //No I18N
			if (milestoneId != null) {
				row.set("MILESTONEID", milestoneId); //No I18N
			}
		} else if (milestoneId != null) {
			row.set("MILESTONEID", milestoneId); //No I18N
		}
		return row;
	}

	/**
	 * Returns {history table, id column, diff table}; milestone and projecttask share the project
	 * tables but key on MILESTONEID and TASKID. An unknown entity gives null, and the map is
	 * rebuilt on every call.
	 */
	public String[] getHistoryTableDetails(String parentEntity) {
		HashMap historyTableDetails = new HashMap();
		historyTableDetails.put("request", new String[]{"WorkOrderHistory", "WORKORDERID", "WorkOrderHistoryDiff"}); //No I18N
		historyTableDetails.put("problem", new String[]{"ProblemHistory", "PROBLEMID", "ProblemHistoryDiff"}); //No I18N
		historyTableDetails.put("change", new String[]{"ChangeHistory", "CHANGEID", "ChangeHistoryDiff"}); //No I18N
		historyTableDetails.put("project", new String[]{"ProjectHistory", "PROJECTID", "ProjectHistoryDiff"}); //No I18N
		historyTableDetails.put("milestone", new String[]{"ProjectHistory", "MILESTONEID", "ProjectHistoryDiff"}); //No I18N
		historyTableDetails.put("task", new String[]{"TaskDetailsHistory", "TASKID", "TaskDetailsHistoryDiff"}); //No I18N
		historyTableDetails.put("projecttask", new String[]{"ProjectHistory", "TASKID", "ProjectHistoryDiff"});
		return (String[]) historyTableDetails.get(parentEntity);
	}


	/**
	 * When the call failed, only the first message of the first message group is logged, and true
	 * is returned.
	 */
	public Boolean isReturnOperationFailed(APIRequest req, String operationName, String module) throws Exception {
		if (!SDPAPIUtil.isAPICallSuccessfull(req)) {
			JSONObject message = req.result.er.getMessages().get(0).getMessages().get(0).getMessageJSON();
			// 1 for add, 2 for edit
			int action = operationName.contains("ADD") ? 1 : 2;
			String cause = operationName + " return operation";
			// log level 2 marks a system error
			ServiceDeskUtil.getInstance().populateSystemLog(module, "Custom triggers", message.getString("message"), cause, 2, action, ServiceDeskUtil.getInstance().getUserID("System", true));    //No I18N
			logger.log(Level.INFO, module.toUpperCase() + "Custom Trigger Execution of operation " + operationName + " Response " + message);    //No I18N
			return true;
		}
		return false;
	}

	/**
	 * Changes entityJSON in place and returns it. It first renames stored keys to API field names
	 * for the given entity, then converts each non-null value according to its field.
	 */
	public JSONObject replaceValuesWithJSON(String entityName, JSONObject entityJSON) throws Exception {
		Entity entity = Entity.getByName(entityName);

		if ("project_member".equals(entityName)) {
			entityJSON.put("role", entityJSON.get("project_role")); //No I18N
			entityJSON.remove("project_role");
		} else if ("task".equals(entityName)) {
			if (entityJSON.has("request")) {
				// The request object is replaced by its id string.
				entityJSON.put("request", entityJSON.getJSONObject("request").getString("id"));
			}
			entityJSON.put("created_time", entityJSON.getLong("created_date"));
			entityJSON.remove("created_date");
			entityJSON.put("type", entityJSON.get("task_type"));
			entityJSON.remove("task_type");
			// Each unit key first holds its localized unit label, which is then used to strip the
			// unit from the flat estimated_effort_<unit> value.
			JSONObject estimated_effort = new JSONObject();
			estimated_effort.put("hours", SDPAPIUtil.getI18NString("sdp.common.hrs"));
			estimated_effort.put("minutes", SDPAPIUtil.getI18NString("sdp.common.mins"));
			estimated_effort.put("days", SDPAPIUtil.getI18NString("sdp.contract.printView.day"));
			Iterator<String> it = estimated_effort.keys();
			while (it.hasNext()) {
				String key = it.next();
				String value = entityJSON.optString("estimated_effort_" + key);
				if (value == null || value.equals("")) {
					estimated_effort.put(key, "0");
				} else {
					// Keeps the text before the label minus one separator character. If the label
					// were "hrs" and the value "5 hrs", indexOf gives 2 and substring(0, 1) gives
					// "5", stored as 5. A missing or empty value becomes the string "0".
					estimated_effort.put(key, new Long(value.substring(0, value.indexOf(estimated_effort.getString(key)) - 1)));
				}
				entityJSON.remove("estimated_effort_" + key);
			}
			entityJSON.put("estimated_effort", estimated_effort);
			if (ServiceDeskUtil.isMSPLicense()) {
				String accountName = entityJSON.optString("account");
				if (accountName != null && !accountName.isEmpty()) {
					// Under an MSP license the account name is replaced by that account's id.
					entityJSON.put("account", MSPFactory.getAccountUtil().getMSPAccountId(accountName));
				}
			}
		} else if ("project".equals(entityName)) {
			entityJSON.put("type", entityJSON.get("project_type"));
			entityJSON.remove("project_type");
			entityJSON.put("code", entityJSON.get("project_code"));
			entityJSON.remove("project_code");
			entityJSON.put("requester", entityJSON.get("requested_by"));
			entityJSON.remove("requested_by");
			entityJSON.put("projected_end_time", entityJSON.get("projected_on"));
			entityJSON.remove("projected_on");
			entityJSON.put("template", entityJSON.get("project_template"));
			entityJSON.remove("project_template");
			if (ServiceDeskUtil.isMSPLicense()) {
				Long projectID = entityJSON.getLong("id");
				// The project's account id is looked up by project id, and the display name key is
				// removed.
				entityJSON.put("account", MSPFactory.getMSPProjectConfigUtil().getProjectAccountID(projectID));
				entityJSON.remove("AccountName");
			}
		} else if ("milestone".equals(entityName)) {
			entityJSON.put("projected_end_time", entityJSON.get("projected_on"));
			entityJSON.remove("projected_on");
		}
		Iterator keys = entityJSON.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Field field = entity.getFieldByName(key);
			// Field type is checked before the udf_fields name, so dates and doubles win;
			// reference fields are replaced by partial data of the referenced entity, loaded by
			// the value read as a long.
			if (!JSONObject.NULL.equals(entityJSON.get(key))) {
				Object value = entityJSON.opt(key);
				if (field != null && field.getFieldType().equals(FieldType.DATETIME)) {
					entityJSON.put(key, SDPAPIUtil.getDateTimeObject(value));
				} else if (field != null && field.getFieldType().equals(FieldType.DOUBLE)) {
					entityJSON.put(key, SDPAPIUtil.getDoubleObject(value));
				} else if ("udf_fields".equals(key)) {
					entityJSON.put(key, transformUdfJSON(entityJSON.getJSONObject(key)));
				} else if (field != null && field.getRefEntity() != null) {
					entityJSON.put(key, APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), Long.valueOf(entityJSON.optLong(key))));
				}
			}
		}
		return entityJSON;
	}

	/**
	 * Only keys containing "date" are changed: each non-null value is parsed from its text as a
	 * long and turned into a date-time object, and all other keys stay as they are.
	 */
	public JSONObject transformUdfJSON(JSONObject udfJSON) throws Exception { //To handle the udf date values
		Iterator keys = udfJSON.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			if (!JSONObject.NULL.equals(udfJSON.get(key))) {
				if (key.contains("date")) {
					udfJSON.put(key, SDPAPIUtil.getDateTimeObject(Long.valueOf(udfJSON.get(key).toString())));
				}
			}
		}
		return udfJSON;
	}

	//Transforms each criterion and its children for display; a NumberFormatException on a top-level criterion is reported as error 4001
	public void transformCriteriaForDisplay(JSONArray criteria, String module) throws Exception {
		ListViewFilterTransformer trans = (ListViewFilterTransformer) Entity.getByName("list_view_filter").getTransformer();
		for (int i = 0; i < criteria.length(); i++) {
			JSONObject jsonObject = criteria.getJSONObject(i);
			try {
				trans.transformCriteria(module, jsonObject);
			} catch (Exception e) {
				if (e instanceof NumberFormatException) {
					throw new SDPAPIException(4001);
				}
				throw e;
			}
			// Only one level of children is transformed; their exceptions are rethrown as they
			// are, not turned into 4001.
			if (jsonObject.has("children")) {
				JSONArray nestedCriteria = jsonObject.getJSONArray("children");
				for (int j = 0; j < nestedCriteria.length(); j++) {
					JSONObject criterion = nestedCriteria.getJSONObject(j);
					trans.transformCriteria(module, criterion);
				}
			}
		}

	}


}
