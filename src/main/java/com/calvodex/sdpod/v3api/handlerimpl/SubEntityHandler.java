/*
 * Extends the default entity handler so that a sub-entity's stored rows carry its relational
 * mapping and, for subforms, a matching column alias. On add, convertToDO builds the default data
 * object and then adds the mapping, ColumnAliases and EntityFieldMapping rows. On edit,
 * updateDOForEdit brings the existing alias row in line with the edited SubEntityMapping values.
 * History diffs for the custom module's sub_entities field are given that field's display value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SubEntityBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONObject;

public class SubEntityHandler extends DefaultEntityHandler {
    public SubEntityHandler(Entity entity) {
        super(entity);
    }
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dataObject = super.convertToDO(apiRequest);
        addSubEntityField(dataObject, apiRequest);
        return dataObject;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {

        //handling column aliases updation for sub entity

        super.updateDOForEdit(apiRequest, dobj);

        // Only edits whose data object holds a SubEntityMapping row flagged IS_SUBFORM have an
        // alias row to keep in step.
        if (dobj != null && !dobj.isEmpty() && dobj.containsTable("SubEntityMapping")) {

            if(dobj.getFirstRow("SubEntityMapping") != null && dobj.getFirstRow("SubEntityMapping").getBoolean("IS_SUBFORM")) {
                apiRequest.inputData.getCurrentBeanObject();
                Entity.getByName(CustomModuleUtil.getEntityName(dobj.getFirstRow("SubEntityMapping").getLong("SUB_ENTITY_ID")));

                NavigationInfo navigationInfo = apiRequest.navigationInfo;
                SubEntityBean oldbean = (SubEntityBean) apiRequest.authInfo.oldBean;

                Long parentEntityId = navigationInfo.getParentId();
                if (parentEntityId != null) {
                    BidiMap<Long, String> fieldIdNameMap = CustomModuleUtil.getFieldIdNameMap(parentEntityId);

                    // The alias is looked up under the name held before this edit, since the edit
                    // may have changed the name.
                    Long fieldId = fieldIdNameMap.getKey(oldbean.getName());

                    if (fieldId != null) {
                        Criteria criteria = new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), fieldId, QueryConstants.EQUAL);
                        DataObject columnAliasesObj = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
                        // Display name, API name and tuple properties are copied from the edited
                        // mapping row. The alias row is then merged into dobj and marked as
                        // updated, so it is saved with the sub-entity.
                        if (!columnAliasesObj.isEmpty()) {

                            Row row = columnAliasesObj.getFirstRow("ColumnAliases");
                            row.set("ALIASNAME", dobj.getFirstRow("SubEntityMapping").getString("DISPLAY_NAME"));
                            row.set("API_NAME", dobj.getFirstRow("SubEntityMapping").getString("NAME"));
                            row.set("CONFIG_JSON", dobj.getFirstRow("SubEntityMapping").getString("TUPLE_PROPERTIES"));

                            dobj.merge(columnAliasesObj);
                            dobj.updateRow(row);
                        }
                    }

                }
            }
        }

    }

    private void addSubEntityField(DataObject dobj, APIRequest apiRequest) throws Exception {
        EntityBeanObject entityJSON = apiRequest.inputData.getCurrentBeanObject();
        EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
        SubEntityBean subEntityBean = (SubEntityBean)entityJSON;

        String subEntityName = subEntityBean.getSubEntityID() != null ? CustomModuleUtil.getEntityName(subEntityBean.getSubEntityID()) : subEntityBean.getSubEntityName();

        Entity parentEntity =  Entity.getByName(parentBean.getString("name"));
        Entity childEntity =  Entity.getByName(subEntityName);
        Field relationshipField = EntityFields.getRelationshipField(parentEntity, childEntity);
        // Alias and mapping rows are added only when no relationship field already links the
        // parent and child entities.
        if (relationshipField == null) {


            // relational_mapping must already be set in the form table.column, as
            // SubEntityListener writes it; the column part becomes the alias column.
            String[] relMap = subEntityBean.getRelationalMapping().split("\\.");
            String tableName = relMap[0];
            String columnName = relMap[1];

            if (!dobj.isEmpty() && dobj.containsTable("SubEntityMapping")) {
                Row row = dobj.getFirstRow("SubEntityMapping");
                row.set("RELATIONAL_MAPPING", subEntityBean.getRelationalMapping());
                // The id from the request wins; otherwise the id already on the mapping row
                // becomes the alias's reference entity.
                Object subEntityId = subEntityBean.getSubEntityID() != null ? subEntityBean.getSubEntityID() : row.get("SUB_ENTITY_ID");

                if(subEntityBean.isSubForm()){

                    // The alias describes the mapping column as a pick-list reference field in the
                    // parent's category that points at the sub-entity, with a cascade foreign key
                    // and not flagged as a UDF.
                    row = new Row("ColumnAliases");
                    row.set("TABLENAME", tableName);
                    row.set("COLUMNNAME", columnName);
                    row.set("ALIASNAME", subEntityBean.getDisplayName());
                    row.set("ADMINLABEL", "Reference Field");
                    row.set("FIELD_TYPE","Pick List");
                    row.set("CATEGORY_ID", parentBean.getJSONObject("category").getLong("id"));
                    row.set("API_NAME", subEntityBean.getName());
                    row.set("REFERENCE_ENTITY_ID", subEntityId);
                    row.set("CONFIG_JSON", subEntityBean.getTupleProperties());
                    row.set("FK_CONSTRAINT", "cascade");
                    row.set("IS_UDF",false);
                    dobj.addRow(row);

                    row = new Row("EntityFieldMapping");
                    // The EntityFieldMapping row is added as a child row. The data object's first
                    // EntityFieldMapping row is then read back to set ENTITY_ID to the parent
                    // entity's id.
                    PersistenceUtil.addChildRowIntoDO(dobj, row);
                    row = dobj.getFirstRow("EntityFieldMapping");
                    row.set("ENTITY_ID", parentBean.getId());
                }
            }
        }
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        super.transformHistoryDiffJson(histDiff);

        // Only a diff for the custom module field named sub_entities gets a display_name, taken
        // from that field's display value; other diffs are returned as the parent transformation
        // left them.
        if(histDiff.has("field") ) {
            Field field = EntityFields.getFieldByName(Entity.getByName("custom_module"), histDiff.getJSONObject("field").getString("name"));
            if (field != null && field.getName().equals("sub_entities")) {
                histDiff.getJSONObject("field").put("display_name", field.getDisplayValue());
            }
        }

        return  histDiff;
    }
}
