/*
 * Validates and fills in workflow_action beans before they are written, and triggers cleanup and
 * system logging afterwards. Before the write, the action's type name selects a branch. On update,
 * the webhook, abort, invokeurl, task and notification branches carry the stored sub-record's id
 * into the new bean. Notification adds and updates also get their module and notification type
 * set. Field update entries are checked against what the action's module supports. After the
 * write, a successful delete of a FieldUpdate or Notification action is passed to workflow
 * cleanup. System logs are generated for every action type except Abort and FieldUpdate.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkflowActionBean;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionEntityListener implements EntityListener {
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        EntityBeanObject oldBean = event.old_ro_beanobj;
        EntityBeanObject newBean = event.new_beanobj;
        String actionType = null;
        // Only workflow_action events are examined; for any other entity beforeDBEvent does
        // nothing.
        if (event.getEntity().getName().equalsIgnoreCase("workflow_action")) {
            JSONObject typeJson;
            // Add events read the type from the new bean, while update and delete read it from the
            // stored old bean, so an update's branch follows the stored type. Any other event type
            // leaves actionType null, which skips every branch.
            if (type == EventType.UPDATE || type == EventType.ADD || type == EventType.DELETE) {
                if (type == EventType.ADD) {
                    typeJson = newBean.getJSONObject("type");
                } else {
                    typeJson = oldBean.getJSONObject("type");
                }
                actionType = typeJson.getString("name");
            }
            if (actionType != null && actionType.equals("Webhook")) {
                JSONObject oldWebhookDetails;
                JSONObject newWebhookDetails;
                if (type == EventType.UPDATE) {//Webhook details are updated along with Action
                    oldWebhookDetails = oldBean.getJSONObject("webhook");
                    newWebhookDetails = newBean.getJSONObject("webhook");
                    newWebhookDetails.putOpt("id", oldWebhookDetails.get("id"));
                }
            } else if(actionType != null && actionType.equals("Task")){
                EntityBeanObject tempObj;
                Field templateId;
                if(type == EventType. UPDATE) {
                    tempObj = newBean.getEntityBeanObject("task");
                    templateId = EntityFields.getIdentifierField(Entity.getByName("wftask"));
                    // The stored task identifier comes back as a String and is parsed to Long
                    // before being set on the new task bean, so the update keeps pointing at the
                    // same task template. A non-numeric value throws NumberFormatException.
                    Long oldTemplateId = Long.parseLong((String) event.old_ro_beanobj.getEntityBeanObject("task").get(templateId));
                    tempObj.put(templateId, oldTemplateId);
                }
            }else if (actionType != null && actionType.equals("Notification")) {
                EntityBeanObject tempObj;
                Field templateId;
                // The module is set first because setNotificationContentType reads the template's
                // module field to decide whether to assign a notification type.
                if (type == EventType.ADD || type == EventType.UPDATE) {
                    // Copies the action's module onto the notification template.
                    setModuleOnNotificationTemplate(event.new_beanobj);
                    // only when Action is added/updated, this function is invoked.
                    setNotificationContentType(event.new_beanobj, event.request);
                }
                if (type == EventType.UPDATE) {
                    tempObj = newBean.getEntityBeanObject("notification");
                    templateId = EntityFields.getIdentifierField(Entity.getByName("wfnotification"));
                    Long oldTemplateId = Long.parseLong((String) event.old_ro_beanobj.getEntityBeanObject("notification").get(templateId));
                    tempObj.put(templateId, oldTemplateId);
                }
            } else if (actionType != null && actionType.equals("Abort")) {
                JSONObject oldAbortDetails;
                JSONObject newAbortDetails;
                if (type == EventType.UPDATE) {//Abort details are updated along with Action
                    oldAbortDetails = oldBean.getJSONObject("abort");
                    newAbortDetails = newBean.getJSONObject("abort");
                    newAbortDetails.putOpt("id", oldAbortDetails.get("id"));
                }
            } else if (actionType != null && actionType.equals("InvokeURL")) {
                JSONObject oldInvokeURLDetails;
                JSONObject newInvokeURLDetails;
                if (type == EventType.UPDATE) {//InvokeURL details are updated along with Action
                    oldInvokeURLDetails = oldBean.getJSONObject("invokeurl");
                    newInvokeURLDetails = newBean.getJSONObject("invokeurl");
                    newInvokeURLDetails.putOpt("id", oldInvokeURLDetails.get("id"));
                }
            } else if (actionType != null && actionType.equals("FieldUpdate")) {
                // Each field_update row names a field of the action's module. A row is rejected
                // with a 4001 error naming the field when its UDF key is missing, when it is a
                // date or datetime UDF on change or release, when the field is not supported for
                // field update, or when an assets list is too long.
                if (type == EventType.UPDATE || type == EventType.ADD) {
                    JSONObject moduleJson = newBean.getJSONObject("module");
                    String moduleName = moduleJson.getString("name");
                    Entity moduleEnt = Entity.getByName(moduleName);
                    JSONArray newFUDetails = newBean.getJSONArray("field_update");
                    for (int i = 0; i < newFUDetails.length(); i++) {
                        JSONObject fieldRow = newFUDetails.getJSONObject(i);
                        String fieldName = fieldRow.getString("name");
                        // Dotted names split into a holder and a key, for example "a.b" gives
                        // ["a", "b"]. A name made only of dots splits into an empty array, in
                        // which case the whole name is looked up.
                        String[] fnames = fieldName.split("\\.");
                        Field field = EntityFields.getFieldByName(moduleEnt, fnames.length > 0 ? fnames[0] : fieldName);
                        // A valid UDF holder entry skips the remaining checks through the continue
                        // below. Only change and release modules resolve the dynamic field to
                        // inspect its type.
                        if (field.isUDFFieldHolder()) {
                            if (fnames.length < 2) {
                                throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.wfaction.input.invalid.field.name.msg", new Object[]{fieldName}), 4001, "fieldname", true);
                            }
                            String udfKey = fnames[1];
                            if ("change".equals(moduleName) || "release".equals(moduleName)) {
                                DynamicField dynamicField = (DynamicField) UDFValueHandler.getDynamicField(field, udfKey);
                                if (dynamicField.getFieldType() == FieldType.DATE || dynamicField.getFieldType() == FieldType.DATETIME) {
                                    throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.wfaction.input.invalid.field.name.msg", new Object[]{udfKey}), 4001, "fieldname", true);
                                }
                            }
                            continue;
                        }
                        if (fnames.length > 1) field = EntityFields.getFieldByName(moduleEnt, fnames[0]);
                        if (!WorkflowActionUtil.isFieldUpdateSupportedField(field, moduleEnt, fieldName)) {
                            throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.wfaction.input.invalid.field.name.msg", new Object[]{fieldName}), 4001, "fieldname", true);
                        }
                        if ("assets".equals(fieldName)) {
                            String value = (String) fieldRow.get("value");
                            // A bracketed value is counted by its comma-separated items between
                            // the brackets, for example "[1,2,3]" gives 3, and is rejected when
                            // the count exceeds the change CI limit. Values that do not start with
                            // "[" are not counted.
                            if (value != null && value.startsWith("[") && value.substring(1, value.length() - 1).split(",").length > AccessTheChange.getInstance().getMaxCIforChange()) {
                                throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.wfaction.input.invalid.field.value.msg", new Object[]{fieldName}), 4001, "fieldname", true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void setNotificationContentType(EntityBeanObject new_ebo, APIRequest apiRequest) {
        JSONObject template = new_ebo.getJSONObject("notification");
        // A missing or null mode defaults to EMAIL, giving WFNotification_EMAIL. Change and
        // release templates keep whatever notification_type they already had.
        String mode = template.isNull("mode") ? "EMAIL" : template.getString("mode");
        String module = template.getString("module");
        if (!("change".equalsIgnoreCase(module) || "release".equalsIgnoreCase(module))) {
            template.put("notification_type", "WFNotification_" + mode);
        }
    }

    /**
     * Resolves the module by name, checked through an id lookup, or else by id, resolved to a
     * name; name wins when both keys are present. The name is then written onto the notification
     * template. An unknown module throws a 4001 error, and a module bean with neither key leaves
     * the template unchanged.
     */
    private void setModuleOnNotificationTemplate(EntityBeanObject beanObj) throws Exception {
        JSONObject notifyTemplate = beanObj.getJSONObject("notification");
        EntityBeanObject moduleBean = beanObj.getEntityBeanObject("module"); // If the name is invalid for the module we have to throw error
        if (moduleBean.has("name")) {
            Long moduleId = WorkflowActionUtil.getModuleIDByName(moduleBean.getString("name"));
            if (moduleId == null) {
                throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.action.invalidmodule"), 4001, null, true);
            }
            notifyTemplate.put("module", moduleBean.getString("name"));
        } else if (moduleBean.has("id")) {
            String moduleName = WorkflowActionUtil.getModuleNameById(moduleBean.getId());
            if (moduleName == null) {
                throw new SDPAPIException(SDResourceBundle.getI18nMsg("sdp.admin.action.invalidmodule"), 4001, null, true);
            }
            notifyTemplate.put("module", moduleName);
        }
    }

    public boolean isNotificationNeededForDeleteFailure(){
        return true;
    }
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EventType type = event.getType();
        if(event.getType().equals(EventType.DELETE)) {
            APIRequest request = event.request;
        }
        String entityName = null;
        String actionName = null;
        Long entityId = null;
        // Add and update read the name, type and id from the new bean; delete and
        // marked-as-deleted read them from the old bean.
        if (event.getType()==EventType.ADD || event.getType()==EventType.UPDATE) {
            entityName = event.new_beanobj.getString("name");
            actionName = event.new_beanobj.getJSONObject("type").optString("name");
            entityId = event.new_beanobj.getLong("id");
        } else if(event.getType()==EventType.DELETE || event.getType()==EventType.MARKED_AS_DELETED) {
            entityName = event.old_ro_beanobj.getString("name");
            actionName = event.old_ro_beanobj.getJSONObject("type").optString("name");
            entityId = event.old_ro_beanobj.getLong("id");
        }

        if(type.equals(EventType.DELETE) || type.equals(EventType.UPDATE)){
            WorkflowActionBean oldBean = (WorkflowActionBean) event.old_ro_beanobj;
            // Cleanup runs only after a successful DELETE of a FieldUpdate or Notification action.
            // UPDATE events pass the outer check but never satisfy the inner DELETE condition.
            if(oldBean != null && (oldBean.getActionType().equals("FieldUpdate") || oldBean.getActionType().equals("Notification")) && type.equals(EventType.DELETE) && event.deleteSuccess)
                WorkflowUtil.handleActionDelete(event.old_ro_beanobj, event.deleteSuccess);
        }
        // optString yields an empty string when the type has no name, so such actions are still
        // logged.
        if(!(actionName.equals("Abort")) && !(actionName.equals("FieldUpdate"))) {
            WorkflowActionUtil.generateSystemLogsForCUDoperations(event.getType(), actionName, entityName, entityId, event, true);
        }
    }
}
