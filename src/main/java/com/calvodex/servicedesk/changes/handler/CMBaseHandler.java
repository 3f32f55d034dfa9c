/*
 * Abstract base for per-stage change handlers that supplies default behavior for subclasses to
 * override. Most hooks are no-ops or pass-throughs: convenience operations yield null, while
 * non-editable fields, history diffs and allowed-values criteria come back unchanged. The
 * authorization methods turn the request's operation into a view, edit or approve check on a stage
 * through the shared access helper. scopeEntityData strips a stage's fields when view is denied.
 * addHistoryDiffRows turns field diffs into ChangeHistoryDiff rows tied to the ChangeHistory row
 * already in the history DataObject. Shared utility instances are fetched once in a static block
 * when the class loads.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CMBaseHandler {
    
    private static Logger logger = Logger.getLogger(CMBaseHandler.class.getName());

    private static AccessTheChange cmAcc ;
    private static ServiceDeskUtil sdUtil;
    private static ChangeAdminODAPIUtil chgAdminUtil;
    private static ChangeODAPIUtil chgODUtil;

    static{
        // If one getInstance throws, the ones after it are not fetched and stay null. The only
        // record is a SEVERE log line.
        try{
            cmAcc = AccessTheChange.getInstance();
            sdUtil = ServiceDeskUtil.getInstance();
            chgAdminUtil = ChangeAdminODAPIUtil.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
        }
    }

    /**
     * Default for stages without convenience operations: no result.
     */
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception{
        return null;
    }

    public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {  // Field Level Security
        
        logger.log(Level.INFO, "Scoping Entity data for stage: " + stageJSON.getString("internal_name"));
        
		// Starts false, so a check that throws counts as denied and the fields are removed.
		Boolean viewPermission = false;
        HashMap nonLogin = (HashMap) apiRequest.getTransientValue("nonLogin");
        try {
            viewPermission = cmAcc.authorizeUserOperation(stageJSON, obj, "view",nonLogin ,false);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "No permission for stage: " + stageJSON.getString("internal_name"));
        }
		if(!viewPermission)
		{
			chgODUtil.removeFields(stageJSON, obj, null);
		}
     }

	// Authorizes the request against the given stage; non-update requests on the change itself are always allowed
	public Boolean isAuthorized(JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception{
        
        logger.log(Level.INFO, "Is Authorized called.");
        
		if(apiRequest.operation.equals(EntityOperation.UPDATE) || !apiRequest.entity.getName().equals("change"))
		{
			String permissionToCheck = null;
			// Example: a GET on a change sub-entity checks "view"; an UPDATE on the change, or a
			// sub-entity add or delete, checks "edit".
			if(apiRequest.operation.equals(EntityOperation.GET))
			{
				permissionToCheck = "view";
			}
            else{
                permissionToCheck = "edit";
            }
            return cmAcc.authorizeUserOperation(stageJSON, changeBean, permissionToCheck, false);

		}
		return true;
    }
    
    /**
     * The stage's check for a link or an operation of the API (info): by default the stage's own
     * permission, as isAuthorized without it.
     */
    public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception{
        return isAuthorized(stageJSON, diff, changeBean, apiRequest);
    }

    /**
     * The fields this stage makes non editable, added to those given; none by default.
     */
    public JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields) {
        return nonEditableFields;
    }

    /**
     * A change's history entry's operation as this stage shows it; unchanged by default.
     */
    public void transformHistoryOperation(JSONObject historyJson, Row historyRow) throws Exception {

    }

    // Authorizes a status action for the current add or update operation
    public Boolean isStatusActionAuthorized(EntityBeanObject eob, JSONObject statusJSON) throws Exception {
        // The operation comes from APIContext rather than from a parameter.
        EntityOperation operation = APIContext.getAPIRequest().operation;
        // The Submission stage is the fallback for edit permission when a non-prominent status is
        // set on update.
        JSONObject subStage = chgAdminUtil.getChangeStagesFromInternalNames("Submission").getJSONObject(0);
        // Null when there is no status or its "stage" is JSON null, and that null is passed on to
        // the permission checks.
        JSONObject stageInfo = (statusJSON != null && !statusJSON.isNull("stage")) ? statusJSON.optJSONObject("stage") : null;

        Boolean isProminentAction = statusJSON != null && statusJSON.optBoolean("prominent");

        // A prominent status on add needs the SDChangeManager role. Non-prominent adds, and
        // operations other than add or update, fall through to true.
        if(EntityOperation.ADD.equals(operation) && isProminentAction)
        {
            return sdUtil.isUserContainsRole("SDChangeManager");
        }
        else if (EntityOperation.UPDATE.equals(operation)) {
            if(isProminentAction)
            {
                return cmAcc.authorizeUserOperation(stageInfo, eob, "approve", false);
            }
            // Example: a non-prominent status on update passes with edit permission on the
            // status's stage or, failing that, on Submission.
            return cmAcc.authorizeUserOperation(stageInfo, eob, "edit", false) || cmAcc.authorizeUserOperation(subStage, eob, "edit", false);
        }
        logger.log(Level.INFO, "Status Action authorized");
        return true;
    }
    
    public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception{
        
    }
    protected void addHistoryDiffRow(String columnName, Object prevValue, Object currentValue, DataObject historyDO) throws DataAccessException{
		// HISTORYID is read from the ChangeHistory row, so historyDO must already hold one.
		Row historyDiff = new Row("ChangeHistoryDiff");
		historyDiff.set("COLUMNNAME", columnName);
		historyDiff.set("PREV_VALUE", prevValue);
		historyDiff.set("CURRENT_VALUE", currentValue);
		historyDiff.set("HISTORYID", historyDO.getRow("ChangeHistory").get("HISTORYID"));
		historyDO.addRow(historyDiff);
    }
    
    protected void addHistoryDiffRows(Map<String, String> fieldNameMappings, List<FieldDiff> differingValues, DataObject historyDO, boolean skipExtras) throws DataAccessException
	{
		// Example: with mappings {"status":"Status"}, diffs on status and title, and skipExtras
		// true, only a "Status" row is added. With skipExtras false, a "title" row is added too
		// under its raw name.
		for (int index = 0 ; index < differingValues.size(); index++)
		{
			FieldDiff diff = differingValues.get(index);
			String fieldName = diff.getFieldOrColName();
			if(fieldNameMappings.containsKey(fieldName))
			{
				fieldName = fieldNameMappings.get(fieldName);
			}
			else if(skipExtras)
			{
				continue;
			}
			addHistoryDiffRow(fieldName, diff.getOldValue(), diff.getNewValue() ,historyDO);
		}
    }

    public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {
        
    }

    /**
     * Default: a new empty object on each call.
     */
    public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest) {
        return new JSONObject();
    }

    public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    public void transformHistoryDiff(JSONArray diff, Row historyRow) throws Exception {

    }


    public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) throws Exception {
        return diffForHistory;
    }

    
	public void handleChangeTrashRestore(Long changeId, APIRequest apiRequest, JSONObject input, boolean moveToTrash, String title) throws Exception{}

}
