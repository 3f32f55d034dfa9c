/*
 * Cached handler for task types that limits API access and keeps task templates consistent when a
 * type goes away. Access is granted to imports, skip-authorization requests, allowed-values
 * lookups and web-client calls. When a type is deleted or made inactive, the templates that use it
 * lose their type. Allowed-values responses add the "color" field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;

public class TaskTypeHandler extends CachedEntityHandler {

    public TaskTypeHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
        // An import or a skip-authorization policy grants access with no further check.
        if(apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization){
            return  true;
        }
        // Otherwise, only allowed-values lookups and web-client requests reach the superclass
        // check; every other caller is denied.
        if("allowed_values".equals(apiRequest.convenienceOperationName) || SDPAPIUtil.fromWebClient(apiRequest)){
            return super.isAuthorized(info,definedRoles,beanObj,apiRequest);
        }
        return false;
    }

    @Override
    protected void markAsDeleted(Entity entity, Long ids[], List<APIRequest> reqList) throws SDPAPIException {
        try {
            // Templates are unlinked only after the superclass has marked all ids deleted, so if
            // that fails, no template is touched.
            super.markAsDeleted(entity, ids, reqList);
            for (Long id : ids) {
                updateTemplateType(id);
            }
        } catch (SDPAPIException sdpex) {
            // SDPAPIException passes through unchanged; any other failure, including a template
            // update, becomes code 4004.
            throw sdpex;
        } catch(Exception e) {
            throw new SDPAPIException(4004);
        }
    }

    private void updateTemplateType(Long typeID) throws Exception {
        // Clears TASKTYPEID on every template pointing at this type; if none match, nothing
        // changes.
        UpdateQueryImpl sql = new UpdateQueryImpl("TaskTemplateDetails");
        sql.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TASKTYPEID"), typeID, QueryConstants.EQUAL));
        sql.setUpdateColumn("TASKTYPEID", null);
        ResourcesUtil.getInstance().update(sql);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
        String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
        // Copies the parent's fields and appends "color", e.g. ["id","name"] becomes
        // ["id","name","color"].
        String fieldsForAllowedValues[] = new String[parentAllowedFieldsArray.length + 1];
        int i=0;
        for(i=0;i<parentAllowedFieldsArray.length;i++){
            fieldsForAllowedValues[i] = parentAllowedFieldsArray[i];
        }
        fieldsForAllowedValues[i] = "color";
        return fieldsForAllowedValues;
    }
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject curObj = apiRequest.inputData.getCurrentBeanObject();
        // Templates are unlinked only when this edit turns an active type inactive; the id is read
        // from the current bean as a String.
        if (ProjectUtil.getInstance().isEntityMadeInactive(apiRequest.authInfo.oldBean, curObj)) {
            updateTemplateType(Long.valueOf((String) curObj.get("id")));
        }
        super.updateDOForEdit(apiRequest, dobj);
    }
}
