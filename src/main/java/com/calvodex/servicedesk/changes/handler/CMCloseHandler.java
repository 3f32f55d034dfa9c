/*
 * Close-stage change handler. It handles the "close_change" convenience operation by turning the
 * user's comment and status internal name into an update of the change to the Close stage with
 * that status. The update runs through the update API as the requesting user. For history, it
 * relabels the "ID" diff column as "Close code". When diffs are shown, it turns Close code values
 * into change_closure_code references. A single instance is created lazily, and the shared
 * utilities are fetched in a static block.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

    static{
        try{
            chgAdminOD = ChangeAdminODAPIUtil.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils"+ ex.getMessage());
        }
    }
    
    private CMCloseHandler() {
        
    }
    
    public static CMCloseHandler getInstance() {
        if (closeHandler == null) {
            closeHandler = new CMCloseHandler();
        }
        return closeHandler;
    }

    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest,String convenienceOperation) throws Exception {
        APIResult apiResult = null;
        // Any other operation name gives null.
        if("close_change".equals(convenienceOperation))
        {
            apiResult = handlecloseChangeOperation(apiRequest);
        }
        return apiResult;
    }

    private APIResult handlecloseChangeOperation(APIRequest apiRequest) throws Exception {
        
        Long changeId = apiRequest.inputData.getEntityId();
        if(changeId == null)
        {
            // 4007 when the request names no change.
            throw new SDPAPIException(4007);
        }
        
        JSONObject userInput = apiRequest.inputData.getInputJSON();
        // get throws if "comment" is missing, and the cast fails if it is not a string; "status"
        // holds a status internal name.
        String comment = (String) userInput.get("comment");
        String statusName = userInput.getString("status");
        LOGGER.log(Level.INFO, "Handling Close Change convenience Operation for Status name " +statusName);
        // Resolves the Close stage's id first; the status is then looked up within that stage and
        // the first match is taken.
        Long stageId = chgAdminOD.getChangeStagesFromInternalNames("Close").getJSONObject(0).getLong("id");
        Long statusId = chgAdminOD.getChangeStatusJsonFromInternalName(statusName,stageId).getJSONArray("change_statuses").getJSONObject(0).getLong("id");
        // Builds {"stage":{"id":stageId},"status":{"id":statusId},"comment":comment} as the update
        // input.
        JSONObject inputJSON = new JSONObject();
        JSONObject stage = new JSONObject();
        stage.put("id",stageId);
        JSONObject status = new JSONObject();
        status.put("id",statusId);
        inputJSON.put("stage",stage);
        inputJSON.put("status",status);
        inputJSON.put("comment",comment);
        // The convenience call's result is the result of this update.
        APIRequest apiRed = SDPAPIUtil.invokeUpdateAPI("change",changeId,null, inputJSON,apiRequest.userId,false,false,false,false,null,false, Boolean.FALSE);  
        return apiRed.result;
    }

    public void modifyFilledHistoryDiffRow(DataObject newDO) throws Exception
    {
        // A diff row whose COLUMNNAME is "ID" is relabeled "Close code", the name
        // transformHistoryDiff matches.
        Row closeRow = newDO.getRow("ChangeHistoryDiff",new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"),"ID",QueryConstants.EQUAL));
        if(closeRow!=null){
            closeRow.set("COLUMNNAME","Close code");
            newDO.updateRow(closeRow);
        }
    }
    
    @Override
    public void transformHistoryDiff(JSONArray diff, Row historyRow) throws Exception {

        for(int i = 0; i < diff.length(); i++)
		{
			JSONObject diffJSON = diff.getJSONObject(i);
			JSONObject field = diffJSON.getJSONObject("field");
			String fieldName = field.getString("name");

			// Both values become change_closure_code references; optString yields "" when a value
			// is absent, and other fields are left untouched.
			if(fieldName.equals("Close code"))
			{
                    chgODUtil.setReferEntityForHistoryDiff(diffJSON, "current_value", diffJSON.optString("current_value"), "change_closure_code");
                    chgODUtil.setReferEntityForHistoryDiff(diffJSON, "previous_value", diffJSON.optString("previous_value"), "change_closure_code");
                }
                
			}
	}
}
