/*
 * Customizes the cached entity handler for milestone templates. Authorization is checked against
 * the parent entity with the caller's original operation. History goes to the parent only for add
 * and delete. When navigation points at a task template reference, the history display name is
 * taken from the new value of a changed "name" field; otherwise each method falls back to the
 * superclass.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MilestoneTemplateHandler extends CachedEntityHandler {

      public MilestoneTemplateHandler(Entity e) {
        super(e);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
      // Both fields are set before calling super so the inherited check can read them and test the
      // parent using the operation the caller asked for.
      info.checkParent = true;
      info.parentOpertionToCheck = info.originalEntityOperation;
      return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
    /*
    override to skip adding history to project
     */
    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo navigationInfo,
                                            List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        //only add and delete operations propagate history to the parent entity
        if (operation.equals("add") || operation.equals("delete")) {
            super.propagateHistoryToParent(id, operation, desc, childDO, navigationInfo, historyDiffValues, partialObj, entityIDMap, additionalInfo);
        }
    }
    @Override
    protected String getNameFieldValueForEntity(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        String name = null;
        // Navigation info comes from the request context and may be null; in that case the
        // superclass name lookup is used.
        NavigationInfo navigationInfo = APIContext.getNavigationInfo();
        if (navigationInfo != null) {
            String refEntity = navigationInfo.getRefField().getRefEntityName();
            // The diff list is searched only when the referenced entity name contains
            // task_template. The first diff named "name" wins. Its new value goes through
            // String.valueOf, so a null new value becomes the text "null". If no such diff exists,
            // the superclass lookup runs.
            if(refEntity.contains("task_template")){
                for(FieldDiff diff: historyDiffValues){
                    if(diff.getFieldOrColName().equals("name")){
                        name = String.valueOf((Object) diff.getNewValue());
                        return name;
                    }
                }
            }
        }
        return super.getNameFieldValueForEntity(entity, dataObject, historyDiffValues);
    }

}
