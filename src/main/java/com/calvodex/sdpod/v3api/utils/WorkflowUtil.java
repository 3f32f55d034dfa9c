package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The workflows of changes and releases: a workflow is statements (stages, statuses, approvals,
 * notifications, ... each with key/value attributes in Statement_Attribute) joined by connectors
 * (with attributes in Statement_Connector_Attribute) from one port to another. A module's util
 * (ChangeWorkflowUtil, ReleaseWorkflowUtil) names its stages and statuses; the registry's
 * "workflow_utils" names it.
 */
public class WorkflowUtil {

	protected static final Logger LOGGER = Logger.getLogger(WorkflowUtil.class.getName());

	/** The forms of the notification template types that workflows make (excluded from the rules). */
	public static final List<String> NOTIFICATION_TEMPLATE_TYPE_FORMAT = Arrays.asList("WF_NOTIFICATION_", "WF_STAGE_", "WF_[A-Z_]+_\\d+");

	private static final Map<String, WorkflowUtil> INSTANCES = new ConcurrentHashMap<>();
	private static final String WORKFLOW_MODULES = "WORKFLOW_MODULES";

	protected final String module;

	protected WorkflowUtil(String module) {
		this.module = module;
	}

	/**
	 * The workflow util of a module (the registry's "workflow_utils" class, by its getInstance);
	 * a plain one for a module without its own.
	 */
	public static WorkflowUtil getInstance(String module) {
		return INSTANCES.computeIfAbsent(module, name -> {
			JSONObject utils = Entity.getRegistrySettings().optJSONObject("workflow_utils");
			String className = utils == null ? null : utils.optString(name, null);
			if (className != null) {
				try {
					Method getInstance = Class.forName(className).getMethod("getInstance");
					return (WorkflowUtil) getInstance.invoke(null);
				} catch (Throwable e) {
					LOGGER.log(Level.SEVERE, "Workflow util " + className + " of " + name + " could not be made", e);
				}
			}
			return new WorkflowUtil(name);
		});
	}

	// ------------------------------------------------------------------ workflows and statements

	/**
	 * The workflow of that id as the API gives it; null when there is none.
	 */
	public static WorkflowBean getWorkflow(Long workflowId) throws Exception {
		JSONObject workflow = SDPAPIUtil.getJSONObjectForEntity("workflow", workflowId, EntityOperation.GET, null, null, Boolean.TRUE, null);
		return workflow == null ? null : toBean(new WorkflowBean(), workflow);
	}

	/**
	 * The module (entity name) a workflow is for.
	 */
	public static String getModule(WorkflowBean workflow) {
		if (workflow == null) {
			return null;
		}
		EntityBeanObject module = workflow.getModule();
		return module == null ? workflow.optString("module", null) : module.optString("name", null);
	}

	/**
	 * The module of a workflow, remembered for the thread's call.
	 */
	public static String getWorkflowModuleFromThreadLocal(Long workflowId) throws Exception {
		Map<Object, Object> modules = threadModules();
		Object module = modules.get(workflowId);
		if (module == null) {
			module = getModule(getWorkflow(workflowId));
			if (module != null) {
				modules.put(workflowId, module);
			}
		}
		return (String) module;
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, Object> threadModules() {
		Map<String, Object> local = APIContext.getThreadLocal();
		return (Map<Object, Object>) local.computeIfAbsent(WORKFLOW_MODULES, key -> new HashMap<>());
	}

	/**
	 * The statements of a workflow (its "statements", else read through the API).
	 */
	public static List<StatementBean> getStatements(WorkflowBean workflow) throws Exception {
		List<StatementBean> statements = new ArrayList<>();
		JSONArray array = workflow.optJSONArray("statements");
		if (array == null) {
			JSONObject listInfo = new JSONObject().put("row_count", 1000);
			array = SDPAPIUtil.getJSONArrayForEntity("statement", listInfo, "workflows/" + workflow.getId() + "/statements", Boolean.TRUE, Boolean.FALSE);
		}
		for (int i = 0; array != null && i < array.length(); i++) {
			Object statement = array.get(i);
			statements.add(statement instanceof StatementBean ? (StatementBean) statement : toBean(new StatementBean(), (JSONObject) statement));
		}
		return statements;
	}

	/**
	 * A statement as the API gives it; null when there is none.
	 */
	public static StatementBean getStatementDetails(Long statementId) throws Exception {
		JSONObject statement = SDPAPIUtil.getJSONObjectForEntity("statement", statementId, EntityOperation.GET, null, null, Boolean.TRUE, null);
		return statement == null ? null : toBean(new StatementBean(), statement);
	}

	private static <T extends EntityBeanObject> T toBean(T bean, JSONObject json) {
		for (String key : json.keySet()) {
			bean.put(key, json.get(key));
		}
		return bean;
	}

	/**
	 * The statement of that id among the workflow's.
	 */
	public static StatementBean findCurrentStatement(Long statementId, List<StatementBean> statements) {
		if (statementId == null) {
			return null;
		}
		for (StatementBean statement : statements) {
			if (statementId.equals(statement.getId())) {
				return statement;
			}
		}
		return null;
	}

	/**
	 * Whether the statement ends the workflow (type End).
	 */
	public static boolean isEndNode(StatementBean statement) {
		EntityBeanObject type = statement == null ? null : statement.getType();
		return type != null && "End".equalsIgnoreCase(type.optString("name"));
	}

	/**
	 * The statements from which a connector leads to the statement.
	 */
	public static List<StatementBean> getPrevStatements(StatementBean statement, List<StatementBean> allStatements) throws Exception {
		List<StatementBean> previous = new ArrayList<>();
		WorkflowBean workflow = statement.getWorkflow();
		JSONArray connectors = workflow == null ? null : workflow.optJSONArray("connectors");
		for (int i = 0; connectors != null && i < connectors.length(); i++) {
			JSONObject connector = connectors.getJSONObject(i);
			JSONObject target = connector.optJSONObject("target");
			JSONObject source = connector.optJSONObject("source");
			if (target != null && source != null && String.valueOf(statement.getId()).equals(target.optString("id"))) {
				StatementBean prev = findCurrentStatement(Long.valueOf(source.getString("id")), allStatements);
				if (prev != null) {
					previous.add(prev);
				}
			}
		}
		return previous;
	}

	/**
	 * The statement a connector starts from, among the workflow's.
	 */
	public static StatementBean getSourceStatement(ConnectorBean connector, List<StatementBean> statements) {
		return findEnd(connector, "source", statements);
	}

	/**
	 * The statement a connector leads to, among the workflow's.
	 */
	public static StatementBean getTargetStatement(ConnectorBean connector, List<StatementBean> statements) {
		return findEnd(connector, "target", statements);
	}

	private static StatementBean findEnd(ConnectorBean connector, String end, List<StatementBean> statements) {
		JSONObject point = connector.optJSONObject(end);
		return point == null || !point.has("id") ? null : findCurrentStatement(Long.valueOf(point.get("id").toString()), statements);
	}

	public static String getSourcePort(ConnectorBean connector) {
		JSONObject source = connector.optJSONObject("source");
		return source == null ? null : source.optString("source_port", null);
	}

	public static String getTargetPort(ConnectorBean connector) {
		JSONObject target = connector.optJSONObject("target");
		return target == null ? null : target.optString("target_port", null);
	}

	/**
	 * Whether two connectors join the same statements by the same ports.
	 */
	public static boolean areConnectorsSimilar(ConnectorBean first, ConnectorBean second, String module) {
		return sameEnd(first, second, "source", "source_port") && sameEnd(first, second, "target", "target_port");
	}

	private static boolean sameEnd(JSONObject first, JSONObject second, String end, String port) {
		JSONObject a = first.optJSONObject(end);
		JSONObject b = second.optJSONObject(end);
		if (a == null || b == null) {
			return a == b;
		}
		return a.optString("id").equals(b.optString("id")) && a.optString(port).equals(b.optString(port));
	}

	// ------------------------------------------------------------------ attributes

	/**
	 * The fields of statements that are kept as attributes (Statement_Attribute).
	 */
	public static List<Field> getStatementAttributeFields() {
		return getAttributeFields("statement", "Statement_Attribute");
	}

	/**
	 * The fields of connectors that are kept as attributes (Statement_Connector_Attribute).
	 */
	public static List<Field> getConnectorAttributeFields() {
		return getAttributeFields("connector", "Statement_Connector_Attribute");
	}

	private static List<Field> getAttributeFields(String entityName, String table) {
		List<Field> fields = new ArrayList<>();
		Entity entity = Entity.getByName(entityName);
		if (entity != null) {
			for (Field field : EntityFields.getFields(entity)) {
				if (table.equals(field.getTableName())) {
					fields.add(field);
				}
			}
		}
		return fields;
	}

	/**
	 * Adds the attribute rows of the current bean (one per attribute field given: key, value as
	 * JSON text) to the rows of a statement or connector being added.
	 */
	public static void addAttributesToDO(DataObject dobj, APIRequest apiRequest, List<Field> fields, Entity entity, String table, String fkColumn, String keyColumn, String valueColumn) throws Exception {
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		Field identifier = entity.getIdentifierField();
		Object id = dobj.getFirstValue(identifier.getTableName(), identifier.getColumnName());
		for (Field field : fields) {
			if (bean.has(field.getName()) && !bean.isNull(field.getName())) {
				Row row = new Row(table);
				row.set(fkColumn, id);
				row.set(keyColumn, field.getName());
				row.set(valueColumn, String.valueOf(bean.get(field.getName())));
				dobj.addRow(row);
			}
		}
	}

	/**
	 * Writes the attributes that an update gives: each replaces the stored row of its key (or is
	 * added; a null removes it).
	 */
	public static void addAttributesToDOForEdit(DataObject dobj, APIRequest apiRequest, List<Field> fields, Entity entity, String table, String fkColumn, String idColumn, String keyColumn, String valueColumn) throws Exception {
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		Long id = apiRequest.inputData.getCurrentEntityID() != null ? apiRequest.inputData.getCurrentEntityID() : apiRequest.entityId;
		for (Field field : fields) {
			if (!input.has(field.getName())) {
				continue;
			}
			Criteria criteria = new Criteria(Column.getColumn(table, fkColumn), id, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(table, keyColumn), field.getName(), QueryConstants.EQUAL));
			DataAccess.delete(criteria);
			if (!input.isNull(field.getName())) {
				Row row = new Row(table);
				row.set(fkColumn, id);
				row.set(keyColumn, field.getName());
				row.set(valueColumn, String.valueOf(input.get(field.getName())));
				dobj.addRow(row);
			}
		}
	}

	/**
	 * Puts the stored attributes of a statement or connector in its bean.
	 */
	public static void addAttributesToJSON(EntityBeanObject bean, APIRequest apiRequest, DataObject dobj, Entity entity, String table, String fkColumn, String keyColumn, String valueColumn) throws Exception {
		DataObject attributes = DataAccess.get(table, new Criteria(Column.getColumn(table, fkColumn), bean.getId(), QueryConstants.EQUAL));
		putAttributes(bean, attributes, table, keyColumn, valueColumn);
	}

	/**
	 * Puts the stored attributes of each statement or connector of a list in its bean.
	 */
	public static void addAttributesToJSONArray(JSONArray list, APIRequest apiRequest, ListInfo listInfo, Entity entity, String table, String fkColumn, String keyColumn, String valueColumn) throws Exception {
		List<Object> ids = new ArrayList<>();
		for (int i = 0; i < list.length(); i++) {
			Object id = list.getJSONObject(i).opt("id");
			if (id != null) {
				ids.add(Long.valueOf(id.toString()));
			}
		}
		if (ids.isEmpty()) {
			return;
		}
		DataObject attributes = DataAccess.get(table, new Criteria(Column.getColumn(table, fkColumn), ids.toArray(), QueryConstants.IN));
		for (int i = 0; i < list.length(); i++) {
			JSONObject bean = list.getJSONObject(i);
			Object id = bean.opt("id");
			if (id == null || !attributes.containsTable(table)) {
				continue;
			}
			Iterator<?> rows = attributes.getRows(table, new Criteria(Column.getColumn(table, fkColumn), Long.valueOf(id.toString()), QueryConstants.EQUAL));
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				bean.put((String) row.get(keyColumn), parseValue(row.get(valueColumn)));
			}
		}
	}

	private static void putAttributes(JSONObject bean, DataObject attributes, String table, String keyColumn, String valueColumn) throws Exception {
		if (!attributes.containsTable(table)) {
			return;
		}
		Iterator<?> rows = attributes.getRows(table);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			bean.put((String) row.get(keyColumn), parseValue(row.get(valueColumn)));
		}
	}

	private static Object parseValue(Object value) {
		if (!(value instanceof String)) {
			return value == null ? JSONObject.NULL : value;
		}
		String text = ((String) value).trim();
		if (text.startsWith("{")) {
			return new JSONObject(text);
		}
		if (text.startsWith("[")) {
			return new JSONArray(text);
		}
		return value;
	}

	// ------------------------------------------------------------------ notifications of statements

	/**
	 * The type of the notification template that a notification statement makes.
	 */
	public static String getNotificationTemplateType(String statementType) {
		return "WF_" + statementType.toUpperCase().replace(' ', '_') + "_" + System.currentTimeMillis();
	}

	/**
	 * The type of the notification template of a stage statement's status.
	 */
	public static String getNotificationTemplateType(String statementType, Long statusId) {
		return "WF_" + statementType.toUpperCase().replace(' ', '_') + "_" + statusId + "_" + System.currentTimeMillis();
	}

	/**
	 * Queues, for a notification statement that gives its template's content, the add (or update)
	 * of that template as a sub-request.
	 */
	public static void addAttachNotificationContentSubRequest(APIRequest apiRequest) throws Exception {
		EntityBeanObject statement = apiRequest.inputData.getCurrentBeanObject();
		JSONObject template = statement == null ? null : statement.optJSONObject("notification_template");
		Field field = EntityFields.getFieldByName(apiRequest.entity, "notification_template");
		if (template == null || field == null || !template.has("subject")) {
			return;
		}
		InputData input = new InputData(template, field.getRefEntity(), template.has("id") ? Long.valueOf(template.get("id").toString()) : null);
		apiRequest.addSubRequest(field, input, true);
	}

	/**
	 * The _attach_notification_content operation of a statement: the notification template given
	 * is linked to it (its notification_template attribute).
	 */
	public static APIResult attachNotificationContent(APIRequest apiRequest) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONObject template = input == null ? null : input.optJSONObject("notification_template");
		if (template == null || !template.has("id") || apiRequest.entityId == null) {
			throw new SDPAPIException(4012, "notification_template");
		}
		Criteria criteria = new Criteria(Column.getColumn("Statement_Attribute", "STATEMENTID"), apiRequest.entityId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY"), "notification_template", QueryConstants.EQUAL));
		DataAccess.delete(criteria);
		DataObject dobj = DataAccess.constructDataObject();
		Row row = new Row("Statement_Attribute");
		row.set("STATEMENTID", apiRequest.entityId);
		row.set("ATTRIBUTE_KEY", "notification_template");
		row.set("ATTRIBUTE_VALUE", new JSONObject().put("id", template.get("id").toString()).toString());
		dobj.addRow(row);
		DataAccess.add(dobj);
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
		er.setData(new JSONObject().put("id", String.valueOf(apiRequest.entityId)).put("notification_template", template));
		er.addMessages(new EntityMessages());
		return new APIResult(er);
	}

	// ------------------------------------------------------------------ deletes that reach workflows

	/**
	 * Removes from the workflows' statements the value of a deleted field value (a template, ...):
	 * the attributes that name it go.
	 */
	public static void handleFieldValueDelete(String fieldName, Long valueId, String valueName, boolean isDeleted) throws Exception {
		if (!isDeleted) {
			return;
		}
		Criteria criteria = new Criteria(Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY"), fieldName, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Statement_Attribute", "ATTRIBUTE_VALUE"), "*\"" + valueId + "\"*", QueryConstants.LIKE));
		DataAccess.delete(criteria);
		LOGGER.log(Level.INFO, "{0} {1} removed from the workflows", new Object[]{fieldName, valueName});
	}

	/**
	 * A deleted field update or notification action leaves the statements that ran it.
	 */
	public static void handleActionDelete(EntityBeanObject action, boolean deleted) throws Exception {
		if (!deleted || action == null || action.getId() == null) {
			return;
		}
		Criteria criteria = new Criteria(Column.getColumn("Statement_Attribute", "ATTRIBUTE_KEY"), "action", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Statement_Attribute", "ATTRIBUTE_VALUE"), "*\"" + action.getId() + "\"*", QueryConstants.LIKE));
		DataAccess.delete(criteria);
	}

	/**
	 * A deleted status of a stage leaves the module's workflows (their statements' status
	 * attributes that name it go); a status only marked deleted stays.
	 */
	public void handleStatusDelete(Long stageId, String stageName, Long statusId, String statusName, boolean isDeleted) throws Exception {
		if (isDeleted) {
			handleFieldValueDelete("status", statusId, statusName, true);
		}
	}

	/**
	 * A deleted additional field leaves the module's workflows (decision statements on it go).
	 */
	public void handleUDFDelete(Long fieldId, String displayName) throws Exception {
		handleFieldValueDelete("field", fieldId, displayName, true);
	}

	/**
	 * A deleted option of an additional field leaves the connectors that branch on it.
	 */
	public void handleUDFValueDelete(Long fieldId, String displayName, String optionId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Statement_Connector_Attribute", "ATTRIBUTE_KEY"), "source_port", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Statement_Connector_Attribute", "ATTRIBUTE_VALUE"), optionId, QueryConstants.EQUAL));
		DataAccess.delete(criteria);
	}

	// ------------------------------------------------------------------ stages of the module

	/**
	 * Whether the stage takes part in the entity's workflow: always without a workflow or when it
	 * does not drive the stages; else when a statement of the workflow is that stage.
	 */
	public boolean isStageParticipating(Long entityId, String stageName) throws Exception {
		return isStageParticipating(entityId, stageName, null);
	}

	public boolean isStageParticipating(Long entityId, String stageName, JSONObject entity) throws Exception {
		if (entity == null && entityId != null) {
			entity = SDPAPIUtil.getJSONObjectForEntity(module, entityId, EntityOperation.GET, null, null, Boolean.TRUE, null);
		}
		JSONObject workflowRef = entity == null ? null : entity.optJSONObject("workflow");
		if (workflowRef == null || !workflowRef.has("id")) {
			return true;
		}
		WorkflowBean workflow = getWorkflow(Long.valueOf(workflowRef.get("id").toString()));
		if (workflow == null || !"ONLY_WF_STAGES".equals(workflow.optString("allowed_stages_config"))) {
			return true;
		}
		for (StatementBean statement : getStatements(workflow)) {
			JSONObject stage = statement.optJSONObject("stage");
			if (stage != null && (stageName.equalsIgnoreCase(stage.optString("internal_name")) || stageName.equalsIgnoreCase(stage.optString("name")))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the entity's workflow drives its stages (ONLY_WF_STAGES).
	 */
	public boolean isWFDrivenStageEnabled(EntityBeanObject entity) throws Exception {
		JSONObject workflowRef = entity == null ? null : entity.optJSONObject("workflow");
		if (workflowRef == null || !workflowRef.has("id")) {
			return false;
		}
		WorkflowBean workflow = getWorkflow(Long.valueOf(workflowRef.get("id").toString()));
		return workflow != null && "ONLY_WF_STAGES".equals(workflow.optString("allowed_stages_config"));
	}

	/**
	 * The stages of the module that no statement of the workflow is; kept in the call (transient
	 * REMOVED_STAGES_LIST: their ids and names) for the jobs that follow.
	 */
	public Map<String, ArrayList> getStagesNotInWorkflow(Long workflowId, WorkflowBean workflow) throws Exception {
		List<String> inWorkflow = new ArrayList<>();
		for (StatementBean statement : getStatements(workflow)) {
			JSONObject stage = statement.optJSONObject("stage");
			if (stage != null && stage.has("id")) {
				inWorkflow.add(stage.get("id").toString());
			}
		}
		ArrayList<Long> ids = new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();
		JSONArray stages = SDPAPIUtil.getJSONArrayForEntity(module + "_stage", new JSONObject().put("row_count", 100), null, Boolean.TRUE, Boolean.FALSE);
		for (int i = 0; stages != null && i < stages.length(); i++) {
			JSONObject stage = stages.getJSONObject(i);
			if (!inWorkflow.contains(stage.optString("id"))) {
				ids.add(Long.valueOf(stage.get("id").toString()));
				names.add(stage.optString("name"));
			}
		}
		Map<String, ArrayList> removed = new HashMap<>();
		removed.put("id", ids);
		removed.put("name", names);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null && !ids.isEmpty()) {
			apiRequest.setTransientValue("REMOVED_STAGES_LIST", removed);
		}
		return removed;
	}

	/**
	 * After the workflow's stages changed: the entities of the workflow in a removed stage move on.
	 */
	public void scheduleJobOnRemovedStagesOperations(Long workflowId, Map<String, ArrayList> removedStages) throws Exception {
		scheduleJobOnModifyStagesOperations(workflowId, removedStages, null);
	}

	/**
	 * After the workflow's stages changed: the removed stages' entities are handled now
	 * (performOperationWhenStageRemoved); the added stages need nothing.
	 */
	public void scheduleJobOnModifyStagesOperations(Long workflowId, Map<String, ArrayList> removedStages, Map<String, ArrayList> addedStages) throws Exception {
		if (removedStages != null && removedStages.get("id") != null && !removedStages.get("id").isEmpty()) {
			performOperationWhenStageRemoved(workflowId, removedStages);
		}
	}

	/**
	 * The entities of the workflow whose stage was removed from it go to the workflow's first stage.
	 */
	public void performOperationWhenStageRemoved(Long workflowId, Map removedStages) throws Exception {
		List<?> stageIds = removedStages == null ? null : (List<?>) removedStages.get("id");
		EntityBeanObject first = stageIds == null || stageIds.isEmpty() ? null : getFirstWorkflowStage(workflowId, stageIds);
		if (stageIds == null || stageIds.isEmpty() || first == null) {
			return;
		}
		Entity entity = Entity.getByName(module);
		Field stageField = entity == null ? null : EntityFields.getFieldByName(entity, "stage");
		Field workflowField = entity == null ? null : EntityFields.getFieldByName(entity, "workflow");
		if (stageField == null || workflowField == null || !stageField.getTableName().equals(workflowField.getTableName())) {
			return;
		}
		UpdateQueryImpl update = new UpdateQueryImpl(stageField.getTableName());
		update.setCriteria(new Criteria(Column.getColumn(workflowField.getTableName(), workflowField.getColumnName()), workflowId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(stageField.getTableName(), stageField.getColumnName()), stageIds.toArray(), QueryConstants.IN)));
		update.setUpdateColumn(stageField.getColumnName(), first.getId());
		DataAccess.update(update);
	}

	private EntityBeanObject getFirstWorkflowStage(Long workflowId, List<?> removedIds) throws Exception {
		WorkflowBean workflow = getWorkflow(workflowId);
		if (workflow == null) {
			return null;
		}
		List<String> inWorkflow = new ArrayList<>();
		for (StatementBean statement : getStatements(workflow)) {
			JSONObject stage = statement.optJSONObject("stage");
			if (stage != null && stage.has("id")) {
				inWorkflow.add(stage.get("id").toString());
			}
		}
		// A module whose stages have no stage_index (release) lists them in their order.
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		if (EntityFields.getFieldByName(Entity.getByName(module + "_stage"), "stage_index") != null) {
			listInfo.put("sort_field", "stage_index");
		}
		JSONArray stages = SDPAPIUtil.getJSONArrayForEntity(module + "_stage", listInfo, null, Boolean.TRUE, Boolean.FALSE);
		for (int i = 0; stages != null && i < stages.length(); i++) {
			JSONObject stage = stages.getJSONObject(i);
			String id = stage.optString("id");
			if (inWorkflow.contains(id) && removedIds.stream().noneMatch(removed -> id.equals(String.valueOf(removed)))) {
				return EntityBeanObject.getNewBeanObject(Entity.getByName(module + "_stage"), stage);
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ the module's stages and statuses

	public EntityBeanObject getStageDetails(Long stageId, boolean partial) throws Exception {
		return getReference(module + "_stage", stageId);
	}

	public EntityBeanObject getStageDetailsByInternalName(String stageInternalName, boolean partial) throws Exception {
		return findByName(module + "_stage", "internal_name", stageInternalName);
	}

	protected EntityBeanObject getStatusDetails(Long stageId, String statusInternalName, boolean partial) throws Exception {
		return findByName(module + "_status", "internal_name", statusInternalName);
	}

	public EntityBeanObject getStatusDetails(Long statusId, boolean partial) throws Exception {
		return getReference(module + "_status", statusId);
	}

	protected EntityBeanObject getStatusDetailsByDisplayName(Long stageId, String statusName) throws Exception {
		return findByName(module + "_status", "name", statusName);
	}

	public EntityBeanObject getRoleDetails(Long roleId) throws Exception {
		return getReference(module + "_role", roleId);
	}

	protected EntityBeanObject getFirstStageDetails() throws Exception {
		JSONArray stages = SDPAPIUtil.getJSONArrayForEntity(module + "_stage", new JSONObject().put("row_count", 1).put("sort_field", "stage_index"), null, Boolean.TRUE, Boolean.FALSE);
		return stages == null || stages.length() == 0 ? null : EntityBeanObject.getNewBeanObject(Entity.getByName(module + "_stage"), stages.getJSONObject(0));
	}

	protected EntityBeanObject getLastStageDetails() throws Exception {
		JSONArray stages = SDPAPIUtil.getJSONArrayForEntity(module + "_stage", new JSONObject().put("row_count", 1).put("sort_field", "stage_index").put("sort_order", "desc"), null, Boolean.TRUE, Boolean.FALSE);
		return stages == null || stages.length() == 0 ? null : EntityBeanObject.getNewBeanObject(Entity.getByName(module + "_stage"), stages.getJSONObject(0));
	}

	public Long getStageId(String name) throws Exception {
		EntityBeanObject stage = getStageDetailsByInternalName(name, true);
		return stage == null ? null : stage.getId();
	}

	protected String getStageEntityI18NName() {
		return module + " stage";
	}

	protected String getStatusEntityI18NName() {
		return module + " status";
	}

	public Long getStatusId(String stageName, String statusName) throws Exception {
		EntityBeanObject status = getStatusDetails(getStageId(stageName), statusName, true);
		return status == null ? null : status.getId();
	}

	public JSONArray getStatusIds(String stageName, String[] statusNames) {
		JSONArray ids = new JSONArray();
		for (String statusName : statusNames) {
			try {
				Long id = getStatusId(stageName, statusName);
				if (id != null) {
					ids.put(new JSONObject().put("id", id.toString()));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Status " + statusName + " of stage " + stageName + " not read", e);
			}
		}
		return ids;
	}

	private static EntityBeanObject getReference(String entityName, Long id) throws Exception {
		if (id == null) {
			return null;
		}
		JSONObject value = SDPAPIUtil.getJSONObjectForEntity(entityName, id, EntityOperation.GET, null, null, Boolean.TRUE, null);
		return value == null ? null : EntityBeanObject.getNewBeanObject(Entity.getByName(entityName), value);
	}

	private static EntityBeanObject findByName(String entityName, String field, String value) throws Exception {
		JSONObject criteria = new JSONObject().put("field", field).put("condition", "is").put("value", value);
		JSONArray found = SDPAPIUtil.getJSONArrayForEntity(entityName, new JSONObject().put("row_count", 1).put("search_criteria", criteria), null, Boolean.TRUE, Boolean.FALSE);
		return found == null || found.length() == 0 ? null : EntityBeanObject.getNewBeanObject(Entity.getByName(entityName), found.getJSONObject(0));
	}

	// ------------------------------------------------------------------ how statements are shown

	/**
	 * Checks a statement of the module's workflow before it is written: a stage or status it
	 * names must be one of the module's.
	 */
	public void validateAndPreprocessStatement(StatementBean statement) throws Exception {
		JSONObject stage = statement.optJSONObject("stage");
		if (stage != null && stage.has("id") && getStageDetails(Long.valueOf(stage.get("id").toString()), true) == null) {
			throw new SDPAPIException(4001, "stage");
		}
		JSONObject status = statement.optJSONObject("status");
		if (status != null && status.has("id") && getStatusDetails(Long.valueOf(status.get("id").toString()), true) == null) {
			throw new SDPAPIException(4001, "status");
		}
	}

	/**
	 * A statement as the client shows it; the module's utils change it.
	 */
	public StatementBean getTransformedStatement(StatementBean statement) throws Exception {
		return statement;
	}

	/**
	 * An attribute of a statement as the client shows it; a reference by id gets its name.
	 */
	public Object getTransformedStatementAttributeValue(String attribute, StatementBean statement) throws Exception {
		Object value = statement.opt(attribute);
		if (value instanceof JSONObject && ((JSONObject) value).has("id") && !((JSONObject) value).has("name")) {
			EntityBeanObject reference = "stage".equals(attribute) ? getStageDetails(Long.valueOf(((JSONObject) value).get("id").toString()), true)
					: "status".equals(attribute) ? getStatusDetails(Long.valueOf(((JSONObject) value).get("id").toString()), true) : null;
			if (reference != null) {
				return reference;
			}
		}
		return value;
	}

	/**
	 * An attribute of a statement as its history shows it: the name of what it refers to.
	 */
	public JSONObject getTransformedAttributeForHistory(String statementType, JSONObject attribute) throws Exception {
		Object value = attribute.opt("value");
		if (value instanceof JSONObject && ((JSONObject) value).has("name")) {
			return new JSONObject().put("key", attribute.getString("key")).put("value", ((JSONObject) value).get("name"));
		}
		return attribute;
	}

	/**
	 * The port a connector leaves a statement by, as the client names it (the option's name for
	 * a decision on an additional field).
	 */
	public String getTransformedConnectorSourcePort(StatementBean statement, String port) throws Exception {
		if (statement != null && statement.has("field") && port != null && port.matches("\\d+")) {
			return getTransformedConnectorSourcePortForUDF(port);
		}
		return port;
	}

	/**
	 * The port a connector enters a statement by, as the client names it.
	 */
	public String getTransformedConnectorTargetPort(StatementBean statement, String port) throws Exception {
		return port;
	}

	protected String getTransformedConnectorSourcePortForUDF(String sourcePort) throws Exception {
		return "output_" + sourcePort;
	}

	protected String getUntransformedConnectorSourcePortForUDF(StatementBean sourceStatement, String sourcePort) throws Exception {
		return sourcePort != null && sourcePort.startsWith("output_") ? sourcePort.substring("output_".length()) : sourcePort;
	}

	protected String getUDFAllowedValueId(JSONObject allowedValue) {
		return allowedValue.get("id").toString();
	}
}
