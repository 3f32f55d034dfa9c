package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The validator of the actions of a module's workflow rules (each of a known kind, with its
 * details under the kind's name): a field update names fields of the module with values it
 * allows, a notification has a subject or template and someone to send to, a negate action a
 * reason, an SLA action an SLA, an external action what it runs. A failure is 4001 on actions.
 */
public class RuleActionValidator extends DefaultEntityValidator {

	public RuleActionValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		super.validateAndPreProcess(oldBean, newBean);
		if (newBean instanceof WFActionBean) {
			validateAction((WFActionBean) newBean, null, APIContext.getAPIRequest(), Entity.getByName(newBean.optString("module", null)));
		}
	}

	/**
	 * Checks an action of a rule on the module's entity.
	 */
	public void validateAction(WFActionBean bean, Map<String, FieldDiff> diff, APIRequest apiRequest, Entity moduleEntity) throws Exception {
		WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(bean.getActionType());
		if (type == null) {
			throw new SDPAPIException(4001, "actions");
		}
		Object section = bean.opt(type.getActionAPIName());
		switch (type) {
		case FIELD_UPDATE:
			bean.put("module", moduleEntity == null ? null : moduleEntity.getName());
			validateFieldUpdateActions(bean, diff, apiRequest);
			break;
		case NOTIFICATION:
			validateNotificationAction(bean, diff, apiRequest, type.getActionAPIName());
			break;
		case NEGATE:
			if (!(section instanceof JSONObject) || ((JSONObject) section).optString("reason").trim().isEmpty()) {
				throw new SDPAPIException(4012, "actions");
			}
			break;
		case SET_SLA:
			JSONObject slaSection = section instanceof JSONObject ? ((JSONObject) section).optJSONObject("sla") : null;
			Object slaId = slaSection == null ? null : slaSection.opt("id");
			DataObject sla = slaId == null ? null : DataAccessUtil.getInstance().get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), Long.valueOf(slaId.toString()), QueryConstants.EQUAL));
			if (sla == null || !sla.containsTable("SLADefinition")) {
				throw new SDPAPIException(4001, "actions");
			}
			break;
		case SCRIPT:
		case EXECUTE_CLASS:
		case CUSTOM_FUNCTION:
			String key = type == WorkFlowConfig.ActionType.SCRIPT ? "script_command" : type == WorkFlowConfig.ActionType.EXECUTE_CLASS ? "class_name" : "id";
			if (!(section instanceof JSONObject) || ((JSONObject) section).optString(key).trim().isEmpty()) {
				throw new SDPAPIException(4012, "actions");
			}
			break;
		default:
			if (!(section instanceof JSONObject)) {
				throw new SDPAPIException(4012, "actions");
			}
		}
	}

	/**
	 * Each field update names a field of the module that may be set, with a value it allows.
	 */
	public void validateFieldUpdateActions(WFActionBean bean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
		JSONArray updates = bean.getFieldUpdateActions();
		Entity moduleEntity = Entity.getByName(bean.optString("module", null));
		if (updates == null || updates.length() == 0 || moduleEntity == null) {
			throw new SDPAPIException(4012, "actions");
		}
		for (int i = 0; i < updates.length(); i++) {
			JSONObject update = updates.optJSONObject(i);
			String fieldName = update == null ? null : WorkFlowRuleUtil.removeParenthesis(update.optString("name", null));
			Field field = WorkFlowRuleUtil.getField(fieldName, moduleEntity);
			if (field == null || field.isReadOnly() || field.isIdentifier()) {
				throw new SDPAPIException(4001, "actions");
			}
			JSONObject metaObject = new JSONObject();
			if (field.getRefEntity() != null) {
				metaObject.put("href", "/api/v3/" + field.getRefEntity().getPluralName());
			}
			validateFieldValue(fieldName, moduleEntity, moduleEntity, update.opt("value"), field, metaObject, new HashMap<>(), new JSONObject(), "field_update");
		}
	}

	/**
	 * A value of a field a rule sets: one the field allows (a referred entity that its handler
	 * finds); a variable of the entity ($(field)) is taken as it is.
	 */
	public void validateFieldValue(String fieldName, Entity fieldModuleEntity, Entity moduleEntity, Object fieldValue, Field fld, JSONObject metaObject, Map<String, Object> valueMap,
			JSONObject fieldConfigJSON, String ruleErrMsgType) throws Exception {
		if (fieldValue == null || fieldValue == JSONObject.NULL || fld.getRefEntity() == null) {
			return;
		}
		if (fieldValue instanceof String && ((String) fieldValue).startsWith("$(")) {
			return;
		}
		APIHandler handler = fld.getRefEntity().getHandlerInstance();
		if (!(handler instanceof EntityHandler)) {
			return;
		}
		JSONObject refJSON = fieldValue instanceof JSONObject ? (JSONObject) fieldValue : new JSONObject().put(fld.getName().equals(fieldName) ? "id" : fieldName.substring(fieldName.indexOf('.') + 1), fieldValue.toString());
		try {
			Long id = ((EntityHandler) handler).checkAllowedValueAndGetID(fieldModuleEntity, fld, null, refJSON, null);
			valueMap.put(fieldName, id);
		} catch (SDPAPIException e) {
			throw new SDPAPIException(4001, "actions");
		}
	}

	/**
	 * A notification gives a subject (or a template) and someone to send to.
	 */
	public void validateNotificationAction(WFActionBean bean, Map<String, FieldDiff> diff, APIRequest apiRequest, String checkBeanKey) throws Exception {
		WFNotificationBean notification = bean.getNotificationAction(checkBeanKey);
		if (notification == null) {
			throw new SDPAPIException(4012, "actions");
		}
		if (notification.getNotificationTemplate() == null && notification.optString("subject").trim().isEmpty()) {
			throw new SDPAPIException(4012, "actions");
		}
		boolean hasRecipient = false;
		for (JSONObject section : new JSONObject[]{notification.getNotifyTo(), notification.getNotifyCC()}) {
			for (String key : new String[]{"notify_users", "notify_placeholders", "notify_org_roles"}) {
				hasRecipient |= section != null && section.optJSONArray(key) != null && section.getJSONArray(key).length() > 0;
			}
		}
		if (!hasRecipient) {
			throw new SDPAPIException(4012, "actions");
		}
		validateNotificationTemplate(diff, apiRequest, notification, bean, checkBeanKey);
	}

	/**
	 * A template a notification names must exist.
	 */
	protected void validateNotificationTemplate(Map<String, FieldDiff> diff, APIRequest apiRequest, WFNotificationBean notificationAction, WFActionBean bean, String checkBeanKey)
			throws Exception {
		Long templateId = notificationAction.getNotificationTemplate() == null || !notificationAction.getNotificationTemplate().has("id") ? null
				: Long.valueOf(notificationAction.getNotificationTemplate().get("id").toString());
		if (templateId == null) {
			return;
		}
		DataObject template = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), templateId, QueryConstants.EQUAL));
		if (!template.containsTable("NotificationContent")) {
			throw new SDPAPIException(4001, "actions");
		}
	}
}
