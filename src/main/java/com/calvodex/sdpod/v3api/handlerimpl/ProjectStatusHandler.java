/*
 * Handles the project status entity on top of the cached entity handler, keeping each status's
 * internal name tied to its display name. Adding checks the name against existing internal names
 * before the base conversion; renaming a status other than Open, Closed or Canceled updates its
 * internal name too, while those three keep theirs. When a status is deleted or made inactive,
 * project and milestone templates that used it are switched to the status whose internal name is
 * Open.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class ProjectStatusHandler extends CachedEntityHandler
{
    public ProjectStatusHandler(Entity entity)
    {
        super(entity);
    }
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj,APIRequest apiRequest) throws Exception {
        // Same gate as the role handler: import or skip-authorization passes, allowed-values or
        // web client requests get the inherited check, anything else is refused.
        if(apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.skipAuthorization){
            return true;
        }
        if (("allowed_values").equals(apiRequest.convenienceOperationName) || SDPAPIUtil.fromWebClient(apiRequest)) {  // No I18N
            return super.isAuthorized(info, definedRoles,beanObj,apiRequest);
        }
        return false;
    }


    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {

        EntityBeanObject curJSON = apiRequest.inputData.getCurrentBeanObject();

        String statusName = curJSON.getString("name");

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ProjectStatus"));
        sq.addSelectColumn(Column.getColumn("ProjectStatus", "STATUSID"));
        // Looks for any status whose internal name equals the requested name; a single match is
        // enough to reject the add.
        sq.setCriteria(new Criteria(Column.getColumn("ProjectStatus", "INTERNALNAME"), statusName, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if(!dob.isEmpty()){
            throw new SDPAPIException(4001, "name"); // status name already exists
        }
        curJSON.put("internal_name", statusName); // status internal name is set to the status name
        return super.convertToDO(apiRequest);

    }

    @Override

    protected void markAsDeleted(Entity entity,Long[] ids, List<APIRequest> reserList) throws SDPAPIException {
        try {
            // Statuses are deleted first; templates still pointing at each id are then moved to
            // the Open status. Non-API failures become error 4004.
            super.markAsDeleted(entity, ids,reserList);
            for (Long id : ids) {
                updateTemplate(id);
            }
        }
        catch (SDPAPIException sdpex){
            throw sdpex;
        }
        catch (Exception e){
            throw new SDPAPIException(4004);
        }
    }

    private void updateTemplate(Long id) throws Exception {
        // Looks up the id of the first status with internal name Open on every call; both template
        // tables then get it in place of the old id.
        Long defaultStatusID = getPartialData(new String[]{"Open"},"internal_name").getJSONObject(0).getLong("id");
        updateTemplateStatus("ProjectTemplate", "STATUSID", id, defaultStatusID);    // No I18N
        updateTemplateStatus("MilestoneTemplate", "STATUSID", id, defaultStatusID);    // No I18N
    }

    private void updateTemplateStatus(String tableName,String columnName,Long oldValue , Long newValue) throws Exception {
        // Sets columnName to newValue on every row of tableName where it currently equals
        // oldValue.
        UpdateQueryImpl sql = new UpdateQueryImpl(tableName);
        sql.setCriteria(new Criteria(Column.getColumn(tableName, columnName), oldValue, QueryConstants.EQUAL));    // No I18N
        sql.setUpdateColumn(columnName, newValue);    // No I18N
        ResourcesUtil.getInstance().update(sql);
    }

    @Override
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper){
        JSONArray nonEditableFields = new JSONArray();
        List<String> prominentRecords = Arrays.asList("Open","Closed","Canceled");
        try {
            // Loads the bean by id when none is given.
            if (eob == null) {
                eob = get(eid);
            }
            String internal_name = eob.getString("internal_name");
            // For the three built-in statuses, deleted and completed become non-editable; any
            // failure in this block leaves the list empty.
            if (prominentRecords.contains(internal_name)) {
                nonEditableFields.put("deleted");
                nonEditableFields.put("completed");
            }
        } catch (Exception e) {
        }

        return nonEditableFields;

    }
    /**
     * Internal names that are not overwritten when such a status is renamed; updateTemplate looks
     * the Open status up by its internal name.
     */
    private ArrayList<String> defaultStatusNames = new ArrayList<String>(Arrays.asList("Open","Closed","Canceled"));

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject curObj = apiRequest.inputData.getCurrentBeanObject();
        EntityBeanObject origObj = apiRequest.authInfo.oldBean;
        // A status made inactive in this edit moves its templates to Open before the base edit;
        // the id is read as a String and parsed.
        if(ProjectUtil.getInstance().isEntityMadeInactive(origObj, curObj)) {
            updateTemplate(Long.valueOf((String) curObj.get("id")));
        }
        if(curObj.isUserGivenField("name")) {
            String internalName = curObj.getString("internal_name");
            if(!defaultStatusNames.contains(internalName)){
                String statusName = curObj.getString("name");
                curObj.put("internal_name",statusName);
            }
        }
        super.updateDOForEdit(apiRequest, dobj);


    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> origFieldDiffs = super.getDiff(olddo, newdo);
        List<FieldDiff> fieldDiffs = new ArrayList<FieldDiff>();
        for(FieldDiff fieldDiff : origFieldDiffs){
            // Internal name changes are left out of the returned diff list, keeping every other
            // inherited diff.
            if(!fieldDiff.getFieldOrColName().equals("internal_name")) {
                fieldDiffs.add(fieldDiff);
            }
        }
        return fieldDiffs;
    }
}
