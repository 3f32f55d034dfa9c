/*
 * Handles the project role entity on top of the cached entity handler: it limits who may call it,
 * drops the inactive-field criteria for some project member lookups, and keeps related data in
 * step when a role changes. On edit, a role made inactive is first removed from project templates,
 * then the base edit runs, then any change in the permission list is written as separate add and
 * delete audit rows in the same DataObject, and getDiff leaves permissions out of the generic
 * diff. Deleting roles also clears them from templates and from the SDUserProjectRoles rows that
 * point at them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.MemberUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class ProjectRoleHandler extends CachedEntityHandler
{
    public ProjectRoleHandler(Entity entity)
    {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj,APIRequest apiRequest) throws Exception {
        // Imports and requests flagged to skip authorization pass without any role check.
        if(apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization){
            return true;
        }
        // Only allowed-values lookups or web client requests reach the inherited role check; every
        // other caller is refused. The constant comes first in equals, so a null operation name
        // gives false rather than an exception.
        if ((("allowed_values").equals(apiRequest.convenienceOperationName) || SDPAPIUtil.fromWebClient(apiRequest))) {  // No I18N
            return super.isAuthorized(info, definedRoles,beanObj,apiRequest);
        }
        return false;
    }

    @Override
    public Criteria getInActiveFieldCriteria(Field deleted) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Sub-requests on project members get no inactive-field criteria at all; other requests go
        // on to the checks below.
        if(apiRequest.isSubRequest() && apiRequest.entity.getName().equals("project_member")){        // No I18N
            return null;
        }
        if(apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values")){
            // Allowed values for the user field of a project member also get no inactive-field
            // criteria; any other allowed-values request uses the inherited one.
            if(apiRequest.navigationInfo.getParentEntity().getName().equals("project_member") && apiRequest.navigationInfo.getRefField().getName().equals("user")){
                return null;
            }
        }
        return super.getInActiveFieldCriteria(deleted);
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject curObj = apiRequest.inputData.getCurrentBeanObject();
        EntityBeanObject origObj = apiRequest.authInfo.oldBean;
        // Runs before the base edit: when this edit turns an active role inactive, the role is
        // removed from project templates by its id.
        if(ProjectUtil.getInstance().isEntityMadeInactive(origObj,curObj)) {
            MemberUtil.getInstance().deleteRolesFromProjectTemplate(new Object[]{curObj.get("id")});
        }
        super.updateDOForEdit(apiRequest, dobj);

        EntityBeanObject inputJson = apiRequest.inputData.getCurrentBeanObject();
        // History is built only when the request itself sets permissions, and only if the old and
        // new ID lists differ as sets; the two containsAll checks ignore order, so [2,1] against
        // [1,2] writes nothing.
        if(inputJson.isUserGivenField("permissions")){
            ArrayList<Long> inputPermissionIDs = extractPermiIDasArrayList(inputJson);
            ArrayList<Long> oldPermissionIDs = extractPermiIDasArrayList(apiRequest.authInfo.oldBean);
            if(!(inputPermissionIDs.containsAll(oldPermissionIDs) && oldPermissionIDs.containsAll(inputPermissionIDs))) {
                // The add call gets copies because it removes entries from its first list, so the
                // delete call still sees both full lists. Example: old [1,2], new [2,3] gives an
                // add row naming 3 and a delete row naming 1.
                addAddedDeletedPermiHistory(apiRequest, new ArrayList<Long>(inputPermissionIDs), new ArrayList<Long>(oldPermissionIDs), dobj, "permission_add");
                addAddedDeletedPermiHistory(apiRequest, oldPermissionIDs, inputPermissionIDs, dobj, "permission_delete");
            }
        }
    }

    /**
     * Collects the id of each object in the bean's permissions array, in array order; getLong
     * throws if an element lacks a numeric id.
     */
    private ArrayList<Long> extractPermiIDasArrayList(EntityBeanObject bean){
        ArrayList<Long> permissionIDs = new ArrayList<Long>();
        JSONArray inputPermissions = bean.getJSONArray("permissions");                                                                                                             // No I18N
        for(int i = 0; i<inputPermissions.length() ;i++){
            permissionIDs.add(inputPermissions.getJSONObject(i).getLong("id"));                                                                                                    // No I18N
        }
        return permissionIDs;
    }

    /**
     * Writes one audit row and one diff row for the IDs in baseIDs that are not in toBeRemovedIDs.
     * baseIDs is changed in place, so a caller that reuses the list afterwards must pass a copy.
     */
    private void addAddedDeletedPermiHistory(APIRequest apiRequest, ArrayList<Long> baseIDs, ArrayList<Long> toBeRemovedIDs, DataObject dobj, String operation) throws Exception {

        baseIDs.removeAll(toBeRemovedIDs);
        Field field = entity.getFieldByName("permissions");                                                                                                        //No I18N
        StringBuffer permissionNames = new StringBuffer();
        // Names are joined with a comma and no space, so two IDs give name1,name2.
        for(int i = 0; i<baseIDs.size(); i++){
            permissionNames.append(getNameForReferEntity(baseIDs.get(i),field));                                                                                     //No I18N
            if(i != baseIDs.size()-1){
                permissionNames.append(",");                                                                                                                        //No I18N
            }
        }
        // With no IDs left after removal nothing was appended, so no history rows are written.
        if(permissionNames.toString().equals("")){                                                                                                                  //No I18N
            return;
        }
        // A delete stores the names as the previous value and an add stores them as the current
        // value; the other side stays null.
        StringBuffer prevValue  = (operation.equals("permission_delete") ? permissionNames : null);                                                               //No I18N
        StringBuffer currValue  = (operation.equals("permission_add") ? permissionNames : null);                                                                  //No I18N

        Row historyRow = new Row("AdminAuditHistory");                                                                                                             // No I18N
        historyRow.set("OPERATION", operation);                                                                                                              // No I18N
        historyRow.set("OPERATIONOWNERID", apiRequest.userId);                                                                                         // No I18N
        historyRow.set("OPERATIONTIME", getOperTimeForHistory());                                                                                                           // No I18N
        historyRow.set("ENTITY", entity.getName());                                                                                                             // No I18N
        historyRow.set("ENTITYID", apiRequest.inputData.getCurrentEntityID());                                                                                       // No I18N
        dobj.addRow(historyRow);

        Row historyDiffRow = new Row("AdminAuditHistoryDiff");                                                                                                          //No I18N
        historyDiffRow.set("COLUMNNAME","permissions");                                                                                                                 //No I18N
        historyDiffRow.set("PREV_VALUE", prevValue);                                                                                                                    //No I18N
        historyDiffRow.set("CURRENT_VALUE", currValue);                                                                                                                 //No I18N
        // Links the diff row to its history row through the HISTORYID value read back from that
        // row.
        historyDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));                                                                                                    //No I18N
        dobj.addRow(historyDiffRow);
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        // Keeps every inherited diff except those on permissions, whose changes are recorded by
        // addAddedDeletedPermiHistory instead.
        List<FieldDiff> origFieldDiffs = super.getDiff(olddo, newdo);
        List<FieldDiff> fieldDiffs = new ArrayList<FieldDiff>();
        for(FieldDiff fieldDiff : origFieldDiffs){
            if(!fieldDiff.getFieldOrColName().equals("permissions")) {
                fieldDiffs.add(fieldDiff);
            }
        }
        return fieldDiffs;
    }

    @Override
    protected void markAsDeleted(Entity entity,Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        try {
            // The base deletion runs first; template and user role cleanup happens per id only
            // after it returns.
            super.markAsDeleted(entity,ids, reqList);
            for (Long id : ids) {
                MemberUtil.getInstance().deleteRolesFromProjectTemplate(new Object[]{id});
                updateUserDefaultRole(id);
            }
        }
        catch (SDPAPIException sdpex){
            // API errors pass through unchanged; any other failure is reported as error 4004.
            throw sdpex;
        }
        catch (Exception e){
            throw new SDPAPIException(4004);
        }

    }

    /**
     * Deletes every SDUserProjectRoles row whose PROJECTROLEID is the given role. Failures are
     * printed and not rethrown, so the loop in markAsDeleted goes on with the next id.
     */
    private void updateUserDefaultRole(Long currentEntityID) {
        try {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDUserProjectRoles", "PROJECTROLEID"), currentEntityID, QueryConstants.EQUAL));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached data of the project_permission handler; the cast fails if that handler is
     * not a CachedEntityHandler.
     */
    public DataObject getPermissionsDO() throws Exception { //get this from permission handler cache
       Entity permissionEntity = Entity.getByName("project_permission");
       CachedEntityHandler permissionsHandler = (CachedEntityHandler) EntityLocator.getEntityHandler(permissionEntity);
       return permissionsHandler.getFromCache();
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field,InputData inputData, NavigationInfo parentInfo) {
        // The permissions field is left out of meta info even when the inherited check would
        // include it.
        List exceptions = Arrays.asList("permissions");
        return super.includeFieldInMetainfo(field, inputData,parentInfo) && !exceptions.contains(field.getName());
    }

    @Override
    protected String[] getFieldsForAllowedValues(){
        // Copies the inherited field names and appends description; after the loop i equals the
        // old length, so {id, name} becomes {id, name, description}.
        String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
        String[] fieldsForAllowedValues = new String[parentAllowedFieldsArray.length+1];
        int i=0;
        for(i=0; i<parentAllowedFieldsArray.length; i++){
            fieldsForAllowedValues[i] = parentAllowedFieldsArray[i];
        }
        fieldsForAllowedValues[i]="description";
        return fieldsForAllowedValues;
    }
}
