/*
 * Base class for stage-specific change handlers. It supplies default authorization, field scoping
 * and history-diff helpers that subclasses override for each stage. The authorization methods turn
 * the request's operation into a permission name ("view", "edit" or "approve") and leave the
 * decision to the shared AccessTheChange instance. The history helpers add ChangeHistoryDiff rows
 * to a history DataObject from the caller, which must already hold its ChangeHistory row; storing
 * that DataObject is left to the caller. The remaining hooks return null, their input or an empty
 * object, so a subclass overrides only what its stage needs.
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
    private static AccessTheChange cmAcc;
    private static ServiceDeskUtil sdUtil;
    private static ChangeAdminODAPIUtil chgAdminUtil;
    private static ChangeODAPIUtil chgODUtil;

    static {
        try {
            cmAcc = AccessTheChange.getInstance();
            sdUtil = ServiceDeskUtil.getInstance();
            chgAdminUtil = ChangeAdminODAPIUtil.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
        }
    }

    /**
     * By default this returns null, meaning no convenience operation is handled; CMCloseHandler
     * overrides it for "close_change".
     */
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
        return null;
    }

    /* Added to Scope Entity Data. If Permission not present, remove from JSON */
    public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {

        logger.log(Level.INFO, "Scoping Entity data for stage: " + stageJSON.getString("internal_name"));

        Boolean viewPermission = false;
        // The nonLogin transient value is passed to the authorization call exactly as it is stored
        // on the request.
        HashMap nonLogin = (HashMap) apiRequest.getTransientValue("nonLogin");

        // Any exception from the check is logged and counted as no view permission, so the stage's
        // fields are removed from obj instead of the call failing.
        try {
            viewPermission = cmAcc.authorizeUserOperation(stageJSON, obj, "view", nonLogin, false);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "No permission for stage: " + stageJSON.getString("internal_name"));
        }
        if (!viewPermission) {
            chgODUtil.removeFields(stageJSON, obj, null);
        }
    }

    /**
     * Check if the user has permission for the change or sub entity. If don't
     * have permission for the stage, for allowed entity do update.
     *
     * @param stageJSON Entity data Stage data.
     * @param diff difference of user input and oldentity.
     * @param changeBean old change data
     * @param apiRequest
     * @return isAuthorized
     * @throws Exception
     */
    public Boolean isAuthorized(JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {

        logger.log(Level.INFO, "Is Authorized called.");

        if (!apiRequest.operation.equals(EntityOperation.UPDATE) && apiRequest.entity.getName().equals("change")) { //For Add and get no need of authorization.
            return true;
        }
        // This point is reached for every UPDATE and for any operation on a sub-entity. GET checks
        // "view", and any other operation checks "edit".
        String permissionToCheck = null;
        if (apiRequest.operation.equals(EntityOperation.GET)) {
            permissionToCheck = "view";
        } else {
            permissionToCheck = "edit";
        }
        return cmAcc.authorizeUserOperation(stageJSON, changeBean, permissionToCheck, false);
    }

    /**
     * The operation comes from the request held by APIContext, not from a parameter. A status
     * counts as prominent only when statusJSON is non-null and its "prominent" flag is true.
     * Example: an UPDATE to a non-prominent status is allowed if the user may edit either the
     * status's own stage or the Submission stage. An ADD to a non-prominent status, or any GET,
     * falls through and returns true.
     */
    public Boolean isStatusActionAuthorized(EntityBeanObject eob, JSONObject statusJSON) throws Exception {
        EntityOperation operation = APIContext.getAPIRequest().operation;
        // Only the first stage returned for the "Submission" internal name is taken, and it is
        // consulted only for non-prominent updates.
        JSONObject subStage = (chgAdminUtil.getChangeStagesFromInternalNames("Submission")).getJSONObject(0);
        // A missing or JSON-null "stage" key gives a null stageInfo, which is passed as it is to
        // the authorization calls.
        JSONObject stageInfo = (statusJSON != null && !statusJSON.isNull("stage"))? statusJSON.optJSONObject("stage") : null;
        Boolean isProminentAction = statusJSON != null && statusJSON.optBoolean("prominent");
        if (EntityOperation.ADD.equals(operation) && isProminentAction) {
            return sdUtil.isUserContainsRole("SDChangeManager");
        } else if(EntityOperation.UPDATE.equals(operation)) {
            if(isProminentAction) {
                return cmAcc.authorizeUserOperation(stageInfo, eob, "approve", false);
            } else {
                return cmAcc.authorizeUserOperation(stageInfo, eob, "edit", false) || cmAcc.authorizeUserOperation(subStage, eob, "edit", false);
            }
        }
        logger.log(Level.INFO,"Status Action authorized");
        return true;
    }

    public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception {

    }

    /**
     * Adds one diff row linked to the HISTORYID of the ChangeHistory row already in historyDO. The
     * row is only added to the DataObject and is not stored, so callers must persist historyDO
     * afterwards.
     */
    protected void addHistoryDiffRow(String columnName, Object prevValue, Object currentValue, DataObject historyDO) throws DataAccessException {
        Row historyDiff = new Row("ChangeHistoryDiff");
        historyDiff.set("COLUMNNAME", columnName);
        historyDiff.set("PREV_VALUE", prevValue);
        historyDiff.set("CURRENT_VALUE", currentValue);
        historyDiff.set("HISTORYID", historyDO.getRow("ChangeHistory").get("HISTORYID"));
        historyDO.addRow(historyDiff);
    }

    /**
     * Writes one diff row for each FieldDiff, renaming the column through fieldNameMappings.
     * Unmapped columns keep their raw name, or are dropped when skipExtras is true. Example: with
     * mappings {STARTTIME→DT_STARTTIME} and diffs on STARTTIME and OWNER, skipExtras true gives
     * one row named DT_STARTTIME; false gives that row plus one named OWNER.
     */
    protected void addHistoryDiffRows(Map<String, String> fieldNameMappings, List<FieldDiff> differingValues, DataObject historyDO, boolean skipExtras) throws DataAccessException {
        for (int index = 0; index < differingValues.size(); index++) {
            FieldDiff diff = differingValues.get(index);
            String fieldName = diff.getFieldOrColName();
            if (fieldNameMappings.containsKey(fieldName)) {
                fieldName = fieldNameMappings.get(fieldName);
            } else if (skipExtras) {
                continue;
            }
            addHistoryDiffRow(fieldName, diff.getOldValue(), diff.getNewValue(), historyDO);
        }
    }

    public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {

    }

    public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest) {
        return new JSONObject();
    }

    /**
     * By default the allowed-values criteria come back unchanged and the joins list is not
     * touched.
     */
    public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }
 
    /**
     * Hook for transforming history diff entries; does nothing by default.
     */
    public void transformHistoryDiff(JSONArray diff, Row historyRow) throws Exception {
    }

    /**
     * Hook for adjusting the diff used for history; returns it unchanged by default.
     */
    public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) throws Exception {
      return diffForHistory;
    }
    
}
