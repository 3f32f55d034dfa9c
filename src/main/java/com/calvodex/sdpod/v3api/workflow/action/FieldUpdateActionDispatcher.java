package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets fields of the entity: before the write, on the entity being written (its references found
 * as the entity's validator finds them); after it, through an update of the entity made by the
 * workflow's user, which sets off no workflow of this type again. A business rule that changes
 * the template or the site stops the run, so that the rules of the new template or site are read
 * ("template_changed_in_br", "site_changed_in_br"). The fields come from the rule's action, each
 * {"name": field, "value": value}, or from a script's update operation (its INPUT_DATA, each
 * {"<module>": {field: value, ...}}).
 */
public class FieldUpdateActionDispatcher extends AbstractActionDispatcher {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(FieldUpdateActionDispatcher.class.getSimpleName());

	private final JSONArray fieldUpdates;

	public FieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
		this.fieldUpdates = actionDetail instanceof FieldUpdateActionDetail ? ((FieldUpdateActionDetail) actionDetail).fieldUpdates : new JSONArray();
	}

	public FieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputJSONFromScript) throws JSONException {
		super(workFlowExecutionIO, new FieldUpdateActionDetail(module, FieldUpdateActionDispatcher.class));
		this.module = module;
		this.fieldUpdates = new JSONArray();
		JSONArray inputData = inputJSONFromScript.optJSONArray("INPUT_DATA");
		for (int i = 0; inputData != null && i < inputData.length(); i++) {
			JSONObject input = inputData.optJSONObject(i);
			JSONObject fields = input == null ? null : input.optJSONObject(module);
			for (String name : fields == null ? new java.util.HashSet<String>() : fields.keySet()) {
				fieldUpdates.put(new JSONObject().put("name", name).put("value", fields.get(name)));
			}
		}
		((FieldUpdateActionDetail) actionDetail).fieldUpdates = fieldUpdates;
	}

	@Override
	protected void fireAction(EntityDOHolder bindings) throws Exception {
		EntityBeanObject bean = bindings.getNewEntityObject();
		Entity entity = bindings.getEntity();
		if (bean == null || entity == null || fieldUpdates.length() == 0) {
			return;
		}
		WorkFlowExecutionIO io = workFlowExecutionIO.orElse(null);
		if (io != null && io.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
			updateWrittenEntity(io, entity, bean);
			return;
		}
		JSONObject before = new JSONObject().put("template", idOf(bean.opt("template"))).put("site", idOf(bean.opt("site")));
		JSONObject failures = new JSONObject();
		for (int i = 0; i < fieldUpdates.length(); i++) {
			JSONObject update = fieldUpdates.getJSONObject(i);
			String name = WorkFlowRuleUtil.removeParenthesis(update.optString("name"));
			Field field = WorkFlowRuleUtil.getField(name, entity);
			if (field == null || field.isReadOnly()) {
				failures.put(name, "invalid field");
				continue;
			}
			Object value = update.opt("value");
			if (name.contains(".")) {
				String holder = name.substring(0, name.indexOf('.'));
				JSONObject values = bean.optJSONObject(holder);
				if (values == null) {
					values = new JSONObject();
					bean.put(holder, values);
				}
				values.put(name.substring(name.indexOf('.') + 1), value == null ? JSONObject.NULL : value);
			} else {
				bean.put(name, value == null ? JSONObject.NULL : value);
			}
		}
		if (failures.length() > 0) {
			actionResult.additionalInfo.put("FIELD_UPDATE_FAILURES", failures);
			addActionFailure("Fields not updated: " + failures.keySet());
		}
		entity.getValidatorInstance().checkAndFillRefEntityIDs(bindings.getOldEntityObject(), bean, APIContext.getAPIRequest());
		if (workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES) {
			if (!before.opt("template").equals(idOf(bean.opt("template")))) {
				throw new WorkFlowException("template_changed_in_br");
			}
			if (!before.opt("site").equals(idOf(bean.opt("site")))) {
				throw new WorkFlowException("site_changed_in_br");
			}
		}
	}

	private void updateWrittenEntity(WorkFlowExecutionIO io, Entity entity, EntityBeanObject bean) throws Exception {
		JSONObject input = new JSONObject();
		for (int i = 0; i < fieldUpdates.length(); i++) {
			JSONObject update = fieldUpdates.getJSONObject(i);
			String name = WorkFlowRuleUtil.removeParenthesis(update.optString("name"));
			Object value = update.opt("value");
			if (name.contains(".")) {
				String holder = name.substring(0, name.indexOf('.'));
				JSONObject values = input.optJSONObject(holder) == null ? new JSONObject() : input.getJSONObject(holder);
				values.put(name.substring(name.indexOf('.') + 1), value == null ? JSONObject.NULL : value);
				input.put(holder, values);
			} else {
				input.put(name, value == null ? JSONObject.NULL : value);
			}
		}
		WorkFlowTransientObject transientObject = new WorkFlowTransientObject();
		if (workFlowType != null) {
			transientObject.addToSkipWorkFlowList(workFlowType);
		}
		HashMap<String, Object> transientValues = new HashMap<>();
		transientValues.put(WorkFlowRuleUtil.WORKFLOW_TRANSIENT_OBJECT, transientObject);
		InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, bean.getId(), input)
				.setUserId(io.workFlowInvokerUserID).setTransientObj(transientValues).buildAndInvoke();
		if (!result.isAPICallSuccessfull()) {
			WF_LOGGER.log(Level.INFO, "Field update of {0} {1} failed: {2}", new Object[]{entity.getName(), bean.getId(), result.getResultJSON()});
			addActionFailure(WorkFlowRuleUtil.getFailureMessageObjectFromAPIRequest(result.getApiRequest()).optString("message", "update failed"));
		} else if (result.getOutputData() instanceof EntityBeanObject) {
			EntityBeanObject updated = (EntityBeanObject) result.getOutputData();
			for (String key : updated.keySet()) {
				bean.put(key, updated.get(key));
			}
		}
	}

	private static Object idOf(Object value) {
		if (value instanceof JSONObject) {
			Object id = ((JSONObject) value).opt("id");
			return id == null ? JSONObject.NULL : id.toString();
		}
		return value == null || value == JSONObject.NULL ? JSONObject.NULL : value.toString();
	}

	/**
	 * The fields a field update action sets, each {"name": field, "value": value}.
	 */
	public static class FieldUpdateActionDetail extends AbstractActionDetail<FieldUpdateActionDetail> {

		JSONArray fieldUpdates = new JSONArray();

		public FieldUpdateActionDetail(String module, Class actionDispatcherClass) {
			super(module, WorkFlowConfig.ActionType.FIELD_UPDATE, actionDispatcherClass);
		}

		public FieldUpdateActionDetail setFieldUpdates(JSONArray fieldUpdates) throws WorkFlowException {
			checkAndThrowReadOnlyError();
			this.fieldUpdates = fieldUpdates == null ? new JSONArray() : fieldUpdates;
			return this;
		}

		@Override
		public FieldUpdateActionDetail markAsReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
			return this;
		}
	}
}
