/*
 * Shapes field-definition records for API responses, adding per-module nullability and resolving
 * selectable default values. During list rendering, initListRendering reads the parent module's
 * field mappings once and stores a field-id-to-nullable map as a transient value on the request.
 * transformEntityJSON runs per record afterwards, reads that map back and copies the flag into
 * each record. getTransformedValue turns nulls into JSON null and localises display names.
 * transformEntityJSON also copies caller-supplied flags, replaces the field group with partial
 * data, and replaces a numeric default option id with that option's partial data.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class UDFTransformer extends DefaultEntityTransformer {

    /**
     * Key under which initListRendering and transformEntityJSON share the field-id-to-nullable map
     * on the request.
     */
    private static final String FIELD_NULLABLE_PROPERTY_MAP = "FIELD_NULLABLE_PROPERTY_MAP";

    public UDFTransformer(Entity entity) {
        super(entity);
    }
    
    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
        super.initListRendering(apiRequest, resultObj);
        if (apiRequest.navigationInfo != null) {
            Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
            // Only navigation under the module entity or one of its descendants builds the
            // nullability map. For any other parent the request carries no map, so
            // transformEntityJSON adds no nullable key.
            boolean forModule = parentEntity.isDescendantOf(Entity.getByName("module"))
                        || parentEntity.equals(Entity.getByName("module"));
                if (!forModule) {
                    return;
                }
            // The parent id is the module whose field mappings are read.
            long parentId = apiRequest.navigationInfo.getParentId();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
            selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "MAPPING_ID"));
            selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
            selectQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "NULLABLE"));
            // 0: EQUAL comparator
            selectQuery.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), Long.valueOf(parentId),
                    0));
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            // The map stays empty when the module has no mappings, and it is still stored, so
            // later lookups simply miss.
            Map<Long, Boolean> fieldPropertyMap = new HashMap<Long, Boolean>();
            if(dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> iterable = dataObject.getRows("EntityFieldMapping");
                while (iterable.hasNext()) {
                    Row row = (Row) iterable.next();
                    // A later row with the same FIELD_ID overwrites an earlier one.
                    fieldPropertyMap.put(row.getLong("FIELD_ID"), row.getBoolean("NULLABLE"));
                }
            }
            apiRequest.setTransientValue(FIELD_NULLABLE_PROPERTY_MAP, fieldPropertyMap);
        }
    }
    
    @Override
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
        // Null values become JSON null before any name check, so the superclass is never handed
        // null.
        if (value == null) {
            return JSONObject.NULL;
        }
        // Display names go through the i18n lookup, so a stored key comes back as localised text.
        if("display_name".equals(field.getName())) {
            return SDPAPIUtil.getI18NString(value.toString());
        } else {
            return super.getTransformedValue(field, value, listInfo);
        }
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The superclass runs first so that the flags and replacements below work on the
        // already-built bean.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if (additionalInfo != null) {
            if (additionalInfo.containsKey("STANDALONE_CRUD")) {
                entityJSON.put("standalone_crud", additionalInfo.get("STANDALONE_CRUD"));
            }
            if (additionalInfo.containsKey("ADD_REFERENCE_ENTITY")) {
                entityJSON.put("add_reference_entity", additionalInfo.get("ADD_REFERENCE_ENTITY"));
            }
        }
        // Replacing field_group needs the category name from the same record. The group value is
        // swapped for partial data scoped to that category.
        if (!entityJSON.isNull("field_group")) {
            EntityBeanObject categoryBean = entityJSON.getEntityBeanObject("category");
            entityJSON.put("field_group", AdditionalFieldUtil.getPartialDataForFieldGroup(categoryBean.getString("name"), entityJSON.get("field_group")));
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        // This applies only to external requests with a non-empty default on a field that does not
        // reference another entity. Internal callers keep the raw stored default.
        if (!apiRequest.isInternalReq && !entityJSON.isNull("field_type") && !entityJSON.optString("default_value").isEmpty() && entityJSON.isNull("reference_entity")) {
            CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(entityJSON.getString("field_type"));
            // Selectable types store the default as an option id. For example, "42" becomes the
            // partial data of option 42 from the option entity tied to this field's id.
            if (fieldType.isSelectable()) {
                try {
                    Long defaultOption = Long.parseLong(entityJSON.getString("default_value"));
                    JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFFieldId(entityJSON.getLong("id")), defaultOption);
                    entityJSON.put("default_value", partialData);
                } catch (Exception exception) {
                    entityJSON.remove("default_value");
                }
            }
        }
        // The map exists only if initListRendering ran for a module parent on this same request.
        if (apiRequest.getTransientValue(FIELD_NULLABLE_PROPERTY_MAP) != null) {
            Map<Long, Boolean> fieldPropertyMap = (Map<Long, Boolean>) apiRequest.getTransientValue(FIELD_NULLABLE_PROPERTY_MAP);
     // Fields absent from the map, or mapped to null, get no nullable key.
     if(fieldPropertyMap != null && fieldPropertyMap.getOrDefault(entityJSON.getId(), null) != null) {
         entityJSON.put("nullable", fieldPropertyMap.get(entityJSON.getId()));
     }
        }
    }

}
