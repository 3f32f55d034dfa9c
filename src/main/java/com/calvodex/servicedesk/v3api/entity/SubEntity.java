/*
 * Describes a module's sub-entity through the reference Field that links to it, together with a
 * configuration and a permission object. Most getters read the field directly. getAsJSON builds
 * the API object using the names of the module it refers to. The referred entity's operation list
 * is read once, at construction.
 */
package com.calvodex.servicedesk.v3api.entity;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SubEntity {
    private final Field field;
    private final JSONObject configuration;
    private final JSONObject permission;
    private final List<Operation> operationList;

    public Long getId() {
        return field.getId();
    }

    public String getName() {
        return field.getName();
    }

    public String getDisplayName(){return field.getDisplayValue();}

    public String getSingularName(){return field.getSingularFieldName();}

    public String getSubEntityName() {
       return field.getRefEntityName();
    }

    public Long getSubEntityId(){
        // Looked up by the referred entity's name on each call instead of being stored.
        return SDModuleUtil.getEntityID(field.getRefEntityName());
    }

    public boolean isCollection(){return field.isCollection();}

    /**
     * True only when the field's add-ref-entity value is exactly "after".
     */
    public boolean isSubForm(){return "after".equals(field.getAddRefEntity());}

    public List<TupleProperty> getTupleProperties(){
        return field.getTuplePropertyList();
    }

    public JSONObject getConfiguration() {
        // Returns a copy, so callers cannot change the stored configuration; the permission below
        // is copied the same way.
        return configuration != null ? new JSONObject(configuration.toMap()) : null;
    }

    public boolean isInternal() {
        return field.isInternal();
    }

    public JSONObject getPermission() {
        if (permission == null) {
            return null;
        }
        return new JSONObject(permission.toMap());
    }

    public String getRelationalMapping() {
        // Joins table and column with a dot, so table "T" and column "C" give "T.C".
        return field.getTableName()+"."+field.getColumnName();
    }

    public SubEntity(Field field, JSONObject conf, JSONObject permission) {
        this.field = field;
        this.configuration = conf;
        this.permission = permission;
        // The field's referred entity must already be available, since its operation list is read
        // here.
        this.operationList = setOperationList();
    }

    public JSONObject getAsJSON() {
        JSONObject subEntityJSON = new JSONObject();
        subEntityJSON.put("id", this.getId().toString());
        subEntityJSON.put("singular_name", this.getSingularName());
        subEntityJSON.put("display_name", this.getDisplayName());
        subEntityJSON.put("name", this.getName());
        subEntityJSON.put("internal", field.isInternal());
        subEntityJSON.put("is_subform", this.isSubForm());
        // The limit comes from the first tuple property only; with no tuple list the value is
        // null, which org.json's put treats as removing the key, and an empty list makes get(0)
        // throw.
        subEntityJSON.put("tuple_properties", new JSONObject().put("limit", field.getTuplePropertyList() != null ? field.getTuplePropertyList().get(0).getMaximumLimit() : null));
        subEntityJSON.put("configuration", this.getConfiguration());
        // The referred entity must be an SDModule, or the cast throws ClassCastException.
        SDModule referEntity = (SDModule) this.field.getRefEntity();
        JSONObject referEntityJSON = new JSONObject();
        referEntityJSON.put("id", this.getSubEntityId().toString());
        referEntityJSON.put("name",referEntity.getName());
        referEntityJSON.put("display_name",referEntity.getDisplayValue());
        // Slashes are stripped from the path, so "/tasks" becomes "tasks"; a null path gives null.
        referEntityJSON.put("api_plural_name", referEntity.getPath() != null ? StringUtils.replace(referEntity.getPath(),"/",""): null);
        referEntityJSON.put("display_plural_name", referEntity.getDisplayPluralName());
        subEntityJSON.put("sub_entity", referEntityJSON);

        return subEntityJSON;
    }

    public Map<String, Operation> getPublishedOperationMap() {
        // Only published operations are kept, and when two share a name the later one in the list
        // wins.
        return operationList.stream().filter(opr -> opr.isPublished()).collect(Collectors.toMap(opr -> opr.getName(), opr -> opr, (existing, replacement) -> replacement));
    }

    public List<Operation> setOperationList() {
        return field.getRefEntity().getOperationList();
    }
}
