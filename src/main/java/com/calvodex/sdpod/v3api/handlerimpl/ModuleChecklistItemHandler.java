/*
 * Serves checklist items that belong to a module record. The owning module is reached through the
 * parent or, when the parent is a checklist, the grandparent. The handler applies role checks for
 * the request module, adds picklist values, forces item order in lists, and sends history of item
 * changes to the grandparent record. Edit history keeps only the value change and the item name,
 * and the order field is dropped from partial data.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleChecklistItemHandler extends DefaultEntityHandler {

    public ModuleChecklistItemHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (!apiRequest.requestPolicy.skipAuthorization && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            Boolean isAuthorized = false;
            NavigationInfo navigationInfo = apiRequest.navigationInfo != null ? apiRequest.navigationInfo : info.parentInfo;
            Entity moduleEntity = navigationInfo.getParentEntity();
            EntityOperation operation = info.originalEntityOperation;
            // When items are reached through a checklist, the module whose roles apply is one
            // level higher.
            if (moduleEntity.getName().equalsIgnoreCase("checklist")) {
                moduleEntity = navigationInfo.getGrandParentInfo().getParentEntity();
            }
            // For requests each operation maps to a role; for example, UPDATE needs ModifyRequests
            // and ADD accepts CreateRequests or ModifyRequests. Any other operation leaves the
            // flag false and is denied. After a pass, the parent request is checked only for view
            // access rather than for the original operation.
            if ("request".equals(moduleEntity.getName())) {
                switch (operation) {
                    case GET:
                        isAuthorized = apiRequest.isUserInRole("ViewRequests");
                        break;
                    case ADD:
                        isAuthorized = (apiRequest.isUserInRole("CreateRequests") || apiRequest.isUserInRole("ModifyRequests"));
                        break;
                    case UPDATE:
                        isAuthorized = apiRequest.isUserInRole("ModifyRequests");
                        break;
                    case DELETE:
                        isAuthorized = (apiRequest.isUserInRole("DeleteRequests"));
                        break;
                    default:
                        break;
                }
                if (!isAuthorized) {
                    return false;
                }
                info.parentOpertionToCheck = EntityOperation.GET;
            }
            // For every module the parent is then checked by the default authorization.
            info.checkParent = true;
            return super.isAuthorized(info, definedRoles, eob, apiRequest);
        }
        return true;
    }

    @Override
    protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception {
        super.fillAllowedValues(inputData, er, thisEntityJSON);
        // Picklist entries are appended after the default allowed values are filled.
        ChecklistUtil.appendPicklistListToAllowedValues(er);
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        // The item order column is added before any requested sort field, so items are ordered by
        // CHECKLISTITEMORDER first and a requested field only breaks ties. Without a requested
        // field, the default sort handling is skipped.
        if(query.getTableList().contains(Table.getTable("ModuleChecklistItem"))) {
            query.addSortColumn(new SortColumn(Column.getColumn("ModuleChecklistItem","CHECKLISTITEMORDER"),true));
        }
        if (input != null && input.getSortField() != null) {
            super.handleSortField(input,query);
        }
    }

    @Override
    public boolean isSubReqErrorMsgNeeded(){
        return true;
    }


    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // History goes to the grandparent entity, and only when it records both its own history
        // and sub-entity history. Without navigation info or a grandparent, nothing is written.
        if (info != null && info.getGrandParentInfo() != null && info.getGrandParentInfo().getParentEntity().isHistoryNeeded() && info.getGrandParentInfo().getParentEntity().isSubEntityHistoryNeeded()) {
            Entity parentEntity = info.getGrandParentInfo().getParentEntity();
            Field parentHistoryField = EntityFields.getFieldByName(parentEntity, parentEntity.getHistoryField());
            // With a history field, the entry is built by the grandparent's handler and stored as a
            // history record; without one, it is added on the grandparent's handler directly.
            if (parentHistoryField != null) {
                APIHandler handler = info.getGrandParentInfo().getParentEntity().getHandlerInstance();
                EntityBeanObject histBean = ((PreDefaultEntityHandler) handler).getHistoryBeanForChildOperation(parentHistoryField, entity.getName() + "_" + operation, APIContext.getLoggedInUserId(), desc, (DataObject) null, (DataObject) null, childDO, partialObj, entityIDMap, historyDiffValues, info);
                if (histBean != null) {
                    InputData inputData = new InputData(histBean, parentHistoryField.getRefEntity(), (Long) null);
                    NavigationInfo navInfo = new NavigationInfo(parentEntity, info.getGrandParentInfo().getParentId(), parentHistoryField, (NavigationInfo) null);
                    handleHistoryRequest(inputData, navInfo, operation);
                }
            } else {
                // The id map is copied into a new LinkedHashMap before this item's name and id are
                // added, leaving the caller's map unchanged.
                if (!entityIDMap.containsKey(entity)) {
                    Map tmp = new LinkedHashMap();
                    tmp.putAll(entityIDMap);
                    entityIDMap = tmp;
                    tmp.put(entity.getName(), (Long) id);
                }

                APIHandler handler = info.getGrandParentInfo().getParentEntity().getHandlerInstance();
                // Only edit and delete are recorded on this path; other operations write nothing.
                if ("edit".equalsIgnoreCase(operation)) {
                    if (handler instanceof PreDefaultEntityHandler) {
                        ((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(info.getGrandParentInfo().getParentId(), entity, entity.getName() + "_" + operation, desc, historyDiffValues, childDO, entityIDMap, getAdditionalInfoForHistory((Long) id));
                    }
                } else if ("delete".equalsIgnoreCase(operation)) {
                    if (handler instanceof PreDefaultEntityHandler) {
                        EntityBeanObject oldBean = APIContext.getAPIRequest().authInfo.oldBean;
                        // The deleted item's name is taken from the old bean on the current
                        // request and put into the partial object, so the history entry names the
                        // item.
                        if(oldBean != null && oldBean.has("item")){
                            JSONObject itemObj = oldBean.getJSONObject("item");
                            partialObj.put("item",itemObj.optString("name"));
                        }
                        ((PreDefaultEntityHandler) handler).addHistoryForChildOperation(info.getGrandParentInfo().getParentId(), entity, entity.getName() + "_" + operation, desc, partialObj, childDO, entityIDMap);
                    }
                }
            }
        }
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo,NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> historyDiffValues = null;
        if (operation.equals("edit")) {
            historyDiffValues = this.getDiff(olddo, newdo);
            List<FieldDiff> updatedHistoryDiffValues = new ArrayList<>();
            for (FieldDiff fieldDiff : historyDiffValues) {
                String fname = fieldDiff.getFieldOrColName();
                if("CL_VALUE".equalsIgnoreCase(fname) || "value".equalsIgnoreCase(fname)){
                    updatedHistoryDiffValues.add(fieldDiff);
                    break;
                }
            }
            updatedHistoryDiffValues.add(new FieldDiff("item",null,newBean.getJSONObject("item").getString("name")));
            return updatedHistoryDiffValues;
        }
        return historyDiffValues;
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newDO) throws Exception {
        EntityBeanObject eob = super.getPartialFieldsForParentHistory(newDO);
        // The order field is dropped so that reordering does not appear in the parent's history.
        if(eob.has("order")){
            eob.remove("order");
        }
        return eob;
    }
}
