/*
 * Checks and normalizes a custom-field bean before it is saved, changing currentBean in place. It
 * requires api_name for non-UDF fields and clears it for UDF fields. It limits default_value to
 * the field type's maximum length and validates the referred entity and on_delete rule of
 * reference fields. allowed_values is required for selectable types and dropped for the rest. A
 * field attached to a template gets its index and owning module filled in from the template, while
 * a field attached to a module loses the template-only properties.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CustomFieldValidator extends DefaultEntityValidator {

    private static final List<String> ON_DELETE_LIST = Arrays.asList(new String[]{"CASCADE", "SET_NULL", "RESTRICT"});

    public CustomFieldValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        String apiName = currentBean.optString("api_name");
        String fieldTypeStr = currentBean.optString("field_type");

        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);

        // An empty or missing api_name is error 4001 only for non-UDF fields; UDF fields have it
        // set to null in the next step, whatever was sent.
        if (!currentBean.getBoolean("is_udf") && (apiName == null || apiName.equals(""))) {
            throw new SDPAPIException(4001, "api_name");
        }

        if (currentBean.getBoolean("is_udf")) {                                                                         // NO I18N
            currentBean.put("api_name", (Object) null);
        }

        // A maximum length of 0 or less means no limit. With a limit of 250, a 300-character
        // default value is rejected.
        if (!currentBean.isNull("default_value") && fieldType.getMaxLength() > 0 && currentBean.getString("default_value").length() > fieldType.getMaxLength()) {
            throw new SDPAPIException("sdp.api.security.exception.value.toolong", 4001, "default_value");
        }

        if (fieldType == CustomModuleConstants.CustomFieldType.REF_ENTITY) {
            String refEnt = currentBean.optString("refer_entity");
            Entity entity = Entity.getByName(refEnt);
            if (entity == null) {
                throw new SDPAPIException(4001, "refer_entity");
            }

            String onDelete = currentBean.optString("on_delete");
            // Only CASCADE, SET_NULL or RESTRICT are accepted, matched exactly and
            // case-sensitively, so "cascade" or a missing value gives error 4001.
            if (!ON_DELETE_LIST.contains(onDelete)) {
                throw new SDPAPIException(4001, "on_delete");
            }
        }

        // A selectable type without allowed_values is error 4012; for other types any
        // allowed_values sent are dropped.
        if (fieldType.isSelectable() && !currentBean.has("allowed_values")) {
            throw new SDPAPIException(4012, "allowed_values");
        }

        if (!fieldType.isSelectable()) {
            currentBean.remove("allowed_values");
        }

        if (currentBean.has("template") && currentBean.get("template") != JSONObject.NULL) {
            // pre-process to fill in entity and set index if not given
            Long templateId = currentBean.getEntityBeanObject("template").getId();                                 //NO I18N
            if (!currentBean.has("index")) {
                // With no index given, the field is placed after the template's last one: a
                // maximum index of 4 gives 5.
                Long index = CustomModuleUtil.getMaxIndexforTemplate(templateId) + 1L;
                currentBean.put("index", index);
            }

            List<String> tableNames = Arrays.asList(new String[]{"EntityDefinition","TemplateDefinition"});            //NO I18N
            boolean[] isLeftJoins = new boolean[tableNames.size()];
            Arrays.fill(isLeftJoins, true);
            // The owning module's ID is read from the EntityDefinition row joined to the template.
            // A fresh custom_module bean carrying that ID replaces whatever module was sent.
            Criteria condition = new Criteria(Column.getColumn("TemplateDefinition", "TEMPLATEID"), templateId, QueryConstants.EQUAL); //NO I18N
            SelectQuery sql = QueryConstructor.get(tableNames, isLeftJoins, condition);
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Long  id = (Long)dob.getFirstValue("EntityDefinition","ENTITY_ID");                                 //NO I18N
            EntityBeanObject moduleBean = currentBean.getEntityBeanObject(entity.getFieldByName("module"));                                                                        //NO I18N
            moduleBean= EntityBeanObject.getNewBeanObject(Entity.getByName("custom_module"));    //NO I18N
            moduleBean.setId(id);
            currentBean.put("module",moduleBean);
            // The default value sent is kept as the template's default.
            currentBean.put("template_default_value",currentBean.opt("default_value"));
        } else if (currentBean.has("module") && currentBean.get("module") != JSONObject.NULL) {                 //NO I18N
            // pre-process to remove field properties of template field if the field is added to a module
            currentBean.remove("index");                                                                        //NO I18N
            currentBean.remove("mandatory");                                                                    //NO I18N
            currentBean.remove("readonly");                                                                     //NO I18N
            currentBean.remove("template");                                                                     //NO I18N
            currentBean.remove("template_default_value");                                                       //NO I18N
            // For module fields the default value is copied into field_default_value instead.
            currentBean.put("field_default_value",currentBean.opt("default_value"));                            //NO I18N
        }
    }

}
