/*
 * Handles the "close_change" convenience operation, which moves a change into the Close stage with
 * a named status, and adjusts the close-related history. The close operation looks up the stage
 * and status ids through ChangeAdminODAPIUtil and then runs an ordinary update of the change, so
 * that update's own path handles the rest of the work. The history methods relabel the close-code
 * diff entries and turn their values into references.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCloseHandler extends CMBaseHandler {

    private static CMCloseHandler closeHandler;
    private static ChangeAdminODAPIUtil chgAdminOD;
    private static ChangeODAPIUtil chgODUtil;
    private static final Logger LOGGER = Logger.getLogger(CMCloseHandler.class.getName());
    
    static {
        try {
            chgAdminOD = ChangeAdminODAPIUtil.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils"+ex.getMessage());
        }
    }
	
    private CMCloseHandler() {

    }

    /**
     * The single instance is created on the first call. The constructor is private, so this is the
     * only way to get one.
     */
    public static CMCloseHandler getInstance() {
        if (closeHandler == null) {
            closeHandler = new CMCloseHandler();
        }
        return closeHandler;
    }

    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception {
        APIResult apiResult = null;
        if ("close_change".equals(convenienceOperation)) {
            apiResult = handlecloseChangeOperation(apiRequest);
        }
        return apiResult;
    }
    
    private APIResult handlecloseChangeOperation(APIRequest apiRequest) throws Exception {
        Long changeId = apiRequest.inputData.getEntityId();
        // The close needs the change id from the request path; without it the request is rejected
        // before any lookup.
        if(changeId == null) { 
            throw new SDPAPIException(4007);
        }
        JSONObject userInput = apiRequest.inputData.getInputJSON();
        // get throws if "comment" is absent, and the cast fails for a non-string value. So comment
        // and status are both required input.
        String comment = (String)userInput.get("comment");
        String statusName = userInput.getString("status");
        LOGGER.log(Level.INFO, "Handling Close Change convenience Operation for Status name "+statusName);
        // Only the first stage returned for "Close" is used. The status name is looked up within
        // that stage, so a status of the same name in another stage is not matched.
        Long stageId = chgAdminOD.getChangeStagesFromInternalNames("Close").getJSONObject(0).getLong("id");
        Long statusId = chgAdminOD.getChangeStatusJsonFromInternalName(statusName, stageId).getJSONArray("change_statuses").getJSONObject(0).getLong("id");
        JSONObject inputJSON = new JSONObject();
        JSONObject stage = new JSONObject();
        stage.put("id", stageId);
        JSONObject status = new JSONObject();
        status.put("id", statusId);
        inputJSON.put("stage", stage);
        inputJSON.put("status", status);
        inputJSON.put("comment", comment);
        // The close is done as a regular update of the change, carrying stage, status and comment,
        // for the calling user. The result of that inner request is returned as this operation's
        // result.
        APIRequest apiRed = SDPAPIUtil.invokeUpdateAPI("change", changeId, null, inputJSON, apiRequest.userId, false, false, false, false, null, false);
        return apiRed.result;
    }

    /**
     * Modify the History for Close stage
     *
     * @param newDO
     * @throws Exception
     */
    public void modifyFilledHistoryDiffRow(DataObject newDO) throws Exception {
        // Picks a ChangeHistoryDiff row by a criteria on COLUMNNAME against "ID" and renames it to
        // "Close code". If no row matches, nothing changes.
        Row closeRow = newDO.getRow("ChangeHistoryDiff", new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), "ID", 0));
        if (closeRow != null) {
            closeRow.set("COLUMNNAME", "Close code");
            newDO.updateRow(closeRow);
        }
    }

    /**
     * Resolves the close code values of the history diff to closure code
     * entities.
     *
     * @param diff
     * @param historyRow
     */
    @Override
    public void transformHistoryDiff(JSONArray diff, Row historyRow) throws Exception {
        // Only entries named "Close code", the label that modifyFilledHistoryDiffRow writes, are
        // changed. Both their current and previous values are replaced with change_closure_code
        // references, and an absent value is passed on as an empty string.
        for (int i = 0; i < diff.length(); i++) {
            JSONObject diffJSON = diff.getJSONObject(i);
            JSONObject field = diffJSON.getJSONObject("field");
            String fieldName = field.getString("name");
            if (fieldName.equals("Close code")) {
                chgODUtil.setReferEntityForHistoryDiff(diffJSON, "current_value", diffJSON.optString("current_value"), "change_closure_code");
                chgODUtil.setReferEntityForHistoryDiff(diffJSON, "previous_value", diffJSON.optString("previous_value"), "change_closure_code");
            }
        }
    }
}
