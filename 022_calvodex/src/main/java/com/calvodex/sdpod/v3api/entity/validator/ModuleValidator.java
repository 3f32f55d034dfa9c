/*
 * Validates a module before it is saved. For modules not flagged is_default, it can prefix name
 * and api_plural_name with a category prefix. When the category's field_shareable config is false,
 * it rejects submitted fields that are already mapped to another module. That check runs two
 * queries: EntityFieldMapping finds which submitted field ids are mapped at all (on UPDATE leaving
 * out this module and its parent modules), and ColumnAliases then removes the non-UDF ids from
 * that set. preProcess does nothing, and the rest of the validation is left to
 * DefaultEntityValidator after these checks.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
     * Returns null here, which turns off the name prefixing in doFieldValidation unless a subclass
     * returns a prefix.
     */
    public String getPrefixForCategory() {
        return null;
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {

    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        String category = currentBean.getEntityBeanObject("category").getString("name");
        if(!currentBean.optBoolean("is_default")){
            String prefix = getPrefixForCategory();
            // The startsWith test leaves out the underscore: with prefix cm, name asset becomes
            // cm_asset, while cm_asset and also cmdb stay unchanged.
            if(prefix != null && !currentBean.isNull("name") && !currentBean.getString("name").startsWith(prefix)){
                currentBean.put("name", prefix + "_" + currentBean.getString("name"));
            }
            if(prefix != null && !currentBean.isNull("api_plural_name") && !currentBean.getString("api_plural_name").startsWith(prefix)){
                currentBean.put("api_plural_name", prefix+ "_" + currentBean.getString("api_plural_name"));
            }
        }

        // A null config means the category has no field_shareable setting, and the whole sharing
        // check is then skipped, just as it is when fields is absent or empty.
        Boolean isFieldSharable = (Boolean) AdditionalFieldUtil.getConfig(category, "field_shareable");
        JSONArray fieldArray = currentBean.isNull("fields") ? null : currentBean.getJSONArray("fields");
        if(isFieldSharable != null && !isFieldSharable && fieldArray != null && !fieldArray.isEmpty()) {
            List<Long> fieldIds = new ArrayList<>();
            for(int i=0;i<fieldArray.length();i++) {
                JSONObject jobj = fieldArray.getJSONObject(i);
                fieldIds.add(jobj.getLong("id"));
            }
            List<Long> existingFieldIds = new ArrayList<>();

            // 8 = IN, 9 = NOT IN, 0 = EQUAL
            Criteria fieldIdCrit = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldIds.toArray(), 8);
            // On update, the module's own mappings and those of its parent modules are excluded,
            // so fields it already owns or inherits do not count as taken.
            if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
                Long entityId = currentBean.getId();
                List<Long> parentIds = CustomModuleUtil.getParentModules(entityId);
                parentIds.add(entityId);
                fieldIdCrit = fieldIdCrit.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), parentIds.toArray(), 9));
            }
            Iterator<Row> rows = DataAccessUtil.getInstance().get("EntityFieldMapping",fieldIdCrit).getRows("EntityFieldMapping");
            rows.forEachRemaining(row -> existingFieldIds.add(row.getLong("FIELD_ID")));

            if(!existingFieldIds.isEmpty()) {
                fieldIdCrit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), existingFieldIds.toArray(), 8);
                fieldIdCrit = fieldIdCrit.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), false, 0));
                List<Long> duplicateFieldIds = new ArrayList<>();
                rows = DataAccessUtil.getInstance().get("ColumnAliases",fieldIdCrit).getRows("ColumnAliases");
                rows.forEachRemaining(row -> duplicateFieldIds.add(row.getLong("COLUMNALIASESID")));

                // Non-UDF fields may be shared, so only UDF ids mapped elsewhere are left. For
                // example, if 11 and 12 are submitted and both are mapped elsewhere, with 11
                // non-UDF, the request fails with field ids: [12].
                existingFieldIds.removeAll(duplicateFieldIds);

                if(!existingFieldIds.isEmpty()) {
                    throw new SDPAPIException("field ids: "+existingFieldIds.toString(), 4001,"fields");
                }
            }
        }
        return super.doFieldValidation(diff, apiRequest, currentBean);
    }
}
