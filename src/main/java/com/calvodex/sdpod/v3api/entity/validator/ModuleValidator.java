/*
 * Validates module beans before they are saved. doFieldValidation optionally prefixes name and
 * api_plural_name with a category prefix. For categories whose config sets field_shareable to
 * false, it rejects fields that are already mapped to another module. The check queries
 * EntityFieldMapping for the submitted field ids and then ColumnAliases to tolerate ids that are
 * system fields rather than UDFs. preProcess is overridden with an empty body, so it does no
 * preprocessing and does not call the superclass.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleValidator extends DefaultEntityValidator {

    public ModuleValidator(Entity entity) {
        super(entity);
    }

    /**
     * Returns null here, which turns off the prefixing in doFieldValidation; a subclass that
     * returns a value turns it on.
     */
    public String getPrefixForCategory() {
        return null;
    }
    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        String category = currentBean.getEntityBeanObject("category").getString("name");
        String prefix = getPrefixForCategory();

        // With prefix "cm", name "asset" becomes "cm_asset"; a name already starting with "cm" is
        // left as it is.
        if(prefix != null && !currentBean.isNull("name") && !currentBean.getString("name").startsWith(prefix)){
            currentBean.put("name", prefix + "_" + currentBean.getString("name"));
        }
        if(prefix != null && !currentBean.isNull("api_plural_name") && !currentBean.getString("api_plural_name").startsWith(prefix)){
            currentBean.put("api_plural_name", prefix + "_" + currentBean.getString("api_plural_name"));
        }
        // The check runs only when the config value is explicitly false; a null or true value
        // skips it.
        Boolean isFieldSharable = (Boolean) AdditionalFieldUtil.getConfig(category, "field_shareable");
        JSONArray fieldArray = currentBean.isNull("fields")? null : currentBean.getJSONArray("fields");
        if (isFieldSharable != null && !isFieldSharable && fieldArray != null && !fieldArray.isEmpty()){

            // check multiple modules for same field id
            List<Long> fieldIds = new ArrayList<>();
            for(int i=0;i<fieldArray.length();i++){
                JSONObject jobj = fieldArray.getJSONObject(i);
                // Each entry in fields must carry an id, or getLong throws.
                fieldIds.add(jobj.getLong("id"));
            }
            List<Long> existingFieldIds = new ArrayList<>();
            Criteria fieldIdCrit = new Criteria(Column.getColumn("EntityFieldMapping","FIELD_ID"), fieldIds.toArray(), QueryConstants.IN);
            // On update, the module's own id and its parent modules are excluded, so fields it
            // already shares with its ancestors are not counted as clashes.
            if(apiRequest.operation.equals(EntityOperation.UPDATE)){
                Long entityId = currentBean.getId();
                List<Long> parentIds = CustomModuleUtil.getParentModules(entityId);
                parentIds.add(entityId);
                fieldIdCrit = fieldIdCrit.and(new Criteria(Column.getColumn("EntityFieldMapping","ENTITY_ID"), parentIds.toArray(), QueryConstants.NOT_IN));
            }
            Iterator<Row> rows = DataAccessUtil.getInstance().get("EntityFieldMapping", fieldIdCrit).getRows("EntityFieldMapping");
            rows.forEachRemaining(row -> existingFieldIds.add(row.getLong("FIELD_ID")));

            // If already field ids exists in other module, check whether the field ids are its udfs or system fields.
            if(!existingFieldIds.isEmpty()) {
                fieldIdCrit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), existingFieldIds.toArray(), QueryConstants.IN);
                // Only system fields (IS_UDF false) are looked up here; they are then removed from
                // the clash list.
                fieldIdCrit = fieldIdCrit.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), false, QueryConstants.EQUAL));
                List<Long> duplicateFieldIds = new ArrayList<>();
                rows = DataAccessUtil.getInstance().get("ColumnAliases", fieldIdCrit).getRows("ColumnAliases");
                rows.forEachRemaining(row -> duplicateFieldIds.add(row.getLong("COLUMNALIASESID")));
                existingFieldIds.removeAll(duplicateFieldIds);
                // For example, if submitted ids 10, 11 and 12 are found, with 11 and 12 mapped in
                // another module and 11 a system field, the error lists [12] against "fields".
                if (!existingFieldIds.isEmpty()) {
                    throw new SDPAPIException("field ids: " + existingFieldIds.toString(), 4001, "fields");
                }
            }
        }
        return super.doFieldValidation(diff, apiRequest, currentBean);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {

    }
}
