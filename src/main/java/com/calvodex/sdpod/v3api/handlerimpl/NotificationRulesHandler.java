/*
 * Adapts the admin history view for notification rule entities, each override calling the parent
 * first and then adjusting its result. For mobile_app_notification_rule, the history filter is
 * narrowed for users holding one role but not another. Each history diff is rewritten into
 * readable, localized values. Each history record gets a rule label plus field labels taken from
 * the entity's field definitions.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationRulesHandler extends AdminEntityHandler {
    
    final Logger logger = Logger.getLogger(NotificationRulesHandler.class.getName());
    /**
     * Entities whose history diffs are relabelled field by field in transformHistoryJson. Other
     * entities only get the rule label.
     */
    static final ArrayList<String> CUSTOM_FIELD_ENTITIES = new ArrayList<String>(Arrays.asList("request_notification_rule", "mobile_app_notification_rule", "esm_notification_rule"));

    public NotificationRulesHandler(Entity entity) {
        super(entity);
    }
    
    @Override
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        
        Criteria criteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
        
        // Applies only to mobile_app_notification_rule for a user who holds HelpdeskConfig without
        // SDAdmin. That user's history is limited to the listed columns.
        if (entity.getName().equals("mobile_app_notification_rule") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){

            // Each request event appears together with its _notify_always variant, the same suffix
            // transformHistoryJson relabels.
            String[] keys = {"req_assign","req_assign_notify_always","req_reply","req_reply_notify_always","req_approved","req_approved_notify_always","req_rejected","req_rejected_notify_always","notes_add","notes_add_notify_always","req_edit","req_edit_notify_always","req_share","req_share_notify_always"};
            // The column restriction is merged with the parent's criteria rather than replacing
            // them.
            criteria = SDPAPIUtil.mergeCriteria(new Criteria(new Column("AdminAuditHistoryDiff", "COLUMNNAME"), keys, QueryConstants.IN), criteria);
        }
        
        return criteria;
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        String fieldName = histDiff.getString("field");
        try {
            if(fieldName.contains("escalate_to_ids")){
                // Values are stored as JSON array text. A null side becomes an empty list, which
                // maps to an empty name string.
                JSONArray oldUserIdJson = histDiff.isNull("previous_value") ? new JSONArray() : new JSONArray(histDiff.getString("previous_value"));
                JSONArray newUserIdJson = histDiff.isNull("current_value") ? new JSONArray() : new JSONArray(histDiff.getString("current_value"));
                histDiff.put("previous_value", getUserNameFromUserIDList(oldUserIdJson));
                histDiff.put("current_value", getUserNameFromUserIDList(newUserIdJson));
            }
            histDiff.put("field", fieldName);
            histDiff =  super.transformHistoryDiffJson(histDiff);
            String currentValue = histDiff.getString("current_value");
            // The comparison ignores case, so "TRUE", "true" and "On" all map to the enabled
            // label. Any other value is left as the parent produced it.
            if (currentValue.equalsIgnoreCase(Boolean.TRUE.toString()) || currentValue.equalsIgnoreCase("on")){
                histDiff.put("current_value",SDResourceBundle.getI18nMsg("sdp.admin.notificationrules.enabled"));
                histDiff.put("previous_value", "");
            }
            else if(currentValue.equalsIgnoreCase(Boolean.FALSE.toString()) || currentValue.equalsIgnoreCase("off")){
                histDiff.put("current_value",SDResourceBundle.getI18nMsg("common.disabled"));
                histDiff.put("previous_value", "");
            }
            else if(currentValue.equalsIgnoreCase("updated")){
                histDiff.put("current_value",SDResourceBundle.getI18nMsg("sdp.requests.history.updated"));
                histDiff.put("previous_value", "");
            }
        } catch (Exception exception) {
            logger.severe("Exception While Transform HistoryDiffJSON : " + histDiff);
            exception.printStackTrace();
        }
        return histDiff;
    }

    /**
     * Sets the rule label: the localized display_name, or empty when the record has none. For
     * custom-field entities it also relabels each diff field.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData)
            throws Exception {
        super.transformHistoryJson(historyJson, historyRowData);
        String entityName = entity.getName();
        JSONObject entityJSONObj = historyJson.optJSONObject(entityName);
        if (entityJSONObj == null) {
            entityJSONObj = new JSONObject();
            entityJSONObj.put("name","");
            entityJSONObj.put("display_name","");
        }else{
            entityJSONObj.put("name",SDResourceBundle.getI18nMsg(entityJSONObj.getString("display_name")));
        }
        if (CUSTOM_FIELD_ENTITIES.contains(entityName)) {
            List<Field> globalConfigEntries=entity.getFields();
            JSONArray diff = historyJson.getJSONArray("diff");
            
            for( int index = 0; index < diff.length(); index++){
                JSONObject parentField = diff.getJSONObject(index);
                JSONObject field = parentField.getJSONObject("field");
                String fieldName = field.getString("name");
                for (Field fieldIter : globalConfigEntries) {
                    // A custom_fields member gives the record that field's display value as its
                    // name, and the field is shown as a status change.
                    if (fieldIter.getName().equals(fieldName) && fieldIter.getGroup() != null && fieldIter.getGroup().equals("custom_fields")) {
                        entityJSONObj.put("name", fieldIter.getDisplayValue());
                        field.put("display_name", SDResourceBundle.getI18nMsg("common.status"));
                        break;
                    }
                }
                // These branches run after the custom field match and can overwrite the
                // display_name it set.
                if (entityName.equals("mobile_app_notification_rule")) {
                    // A _notify_always field is labelled by its base field with the push-always
                    // heading. For example, req_assign_notify_always takes the label of
                    // req_assign.
                    if(fieldName.contains("_notify_always")){
                        fieldName = fieldName.replace("_notify_always", "");
                        Field templateField = EntityFields.getFieldByName(entity, fieldName);
                        entityJSONObj.put("name", templateField.getDisplayValue());
                        field.put("display_name", SDResourceBundle.getI18nMsg("sdp.notifications.mobile.heading.push.always"));
                    }else{
                        field.put("display_name", SDResourceBundle.getI18nMsg("sdp.notifications.mobile.heading.technician"));
                    }
                }else if (entityName.equals("request_notification_rule")) {
                    // The escalation field takes its label from escalate_to_ids. The record name
                    // comes from the field left after removing the _escalate_to_ids suffix, but
                    // only when no name is set yet.
                    if (fieldName.contains("email_system_error_escalate_to_ids")) {
                        if (entityJSONObj.opt("name") == null || entityJSONObj.opt("name").equals("") ) {
                            fieldName = fieldName.replace("_escalate_to_ids", "");
                            Field templateField = EntityFields.getFieldByName(entity, fieldName);
                            entityJSONObj.put("name", templateField.getDisplayValue());
                        }
                        Field templateField = EntityFields.getFieldByName(entity, "escalate_to_ids");
                        field.put("display_name", templateField.getDisplayValue());
                    }
                }
                parentField.put("field", field);
                diff.put(index, parentField);
            }
            historyJson.put("diff", diff);
        }
        historyJson.put(entityName, entityJSONObj);
        return historyJson;
    }
    
    private String getUserNameFromUserIDList(JSONArray userIds) throws Exception {
        // Each name is added with a leading ", " and the first separator is then removed. Ids [4,
        // 9] give ", name4, name9" and then "name4, name9"; an empty list gives an empty string.
        String commaSeperatedUserNameStr = "";
        for (int i = 0; i < userIds.length(); i++) {
            commaSeperatedUserNameStr += ", " + ServiceDeskUtil.getInstance().getUserName(Long.valueOf(userIds.getLong(i)));
        }
        return commaSeperatedUserNameStr.replaceFirst(", ", "");
    }
}
