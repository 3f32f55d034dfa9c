/*
 * Handles worklog additional cost items and records their history on the worklog's parent (the
 * grandparent) rather than on the worklog. Add and delete go through the grandparent handler's
 * child-operation history. Other operations use its child-update history, fed by the diff that
 * addHistoryForOperation computes here. Only technicians pass on to the inherited authorization
 * check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorklogAddCostItemsHandler extends DefaultEntityHandler{
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // getGrandParentInfo() is dereferenced unchecked, so info must carry grandparent details.
        if (info != null && info.getGrandParentInfo().getParentEntity()!=null && info.getGrandParentInfo().getParentEntity().isHistoryNeeded()  && info.getGrandParentInfo().getParentEntity().isSubEntityHistoryNeeded()) {
            // A copy of the id map is made before adding this entity's id, so the caller's map is
            // not changed. The id is cast to Long.
            if(entityIDMap.containsKey(entity.getName()) == false){
                Map tmp = new LinkedHashMap();
                tmp.putAll(entityIDMap);
                entityIDMap = tmp;
                entityIDMap.put(entity.getName(), (Long) id);
            }
            APIHandler handler = info.getGrandParentInfo().getParentEntity().getHandlerInstance();
            // An id of 5 under worklog 12 gives "WorklogId: 12 WorklogAdditionalCostItemId:5".
            String description = "WorklogId: "+info.getParentId().toString()+" WorklogAdditionalCostItemId:"+ id.toString();
            if(operation.equals("add") || operation.equals("delete")) {
                // If the grandparent handler is not a DefaultEntityHandler, no history is
                // recorded.
                if(handler instanceof  DefaultEntityHandler ){
                    ((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getGrandParentInfo().getParentId(), entity, entity.getName() + "_" + operation, description, partialObj, childDO, entityIDMap);
                }
            }else{
                // Updates are recorded only when the grandparent handler is a
                // PreDefaultEntityHandler.
                if(handler instanceof PreDefaultEntityHandler  ){
                    ((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(info.getGrandParentInfo().getParentId(), entity, entity.getName() + "_" + operation, description, historyDiffValues, childDO, entityIDMap,null);
                }
            }
        }
    }


    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIContext.getLoggedInUserId();
        entity.getHistoryTable();
        entity.getHistoryDiffTable();

        List<FieldDiff> historyDiffValues = null;
        // The diff is computed only for non-delete operations whose grandparent keeps history;
        // otherwise null is returned.
        if(!operation.equals("delete") && info!= null && info.getGrandParentInfo().getParentEntity()!=null && info.getGrandParentInfo().getParentEntity().isHistoryNeeded()){
            historyDiffValues =  getDiff(olddo,newdo);
            getDiffForHtmlField(oldBean,newBean,historyDiffValues);
        }
        return historyDiffValues;
    }

    public String getColumnNameForHistoryDiff(Field field) {
        // Dynamic fields use their display name. Other columns keep an upper-case first letter and
        // lower-case the rest, so ADDITIONALCOST becomes Additionalcost.
        if (field.isDynamicField()) {
            return field.getDisplay_name();
        }
        String columnName = field.getColumnName();
        columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
        return columnName;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        // Non-technicians are refused before any role check.
        if(!ServiceDeskUtil.getInstance().isTechnician()) {
            return false;
        }

        return super.isAuthorized(info, definedRoles, eob, apiRequest);

    }

    public WorklogAddCostItemsHandler(Entity entity) {
        super(entity);
    }

}
