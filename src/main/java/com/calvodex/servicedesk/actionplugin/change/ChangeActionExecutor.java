/*
 * Handles the change side of custom triggers. It records when a trigger is invoked and what it
 * returned in the change's history, supplies the change's roles as JSON for the trigger to read,
 * and applies the operations the trigger sends back. handlePreInvokeAction, fetchEntityAsJSON and
 * handleReturnOperation each play one part of that run. Every history entry goes through
 * populateChangeHistory under the "System" user. Exceptions are printed and swallowed rather than
 * passed to the caller, except in handlePreInvokeAction.
 */
package com.calvodex.servicedesk.actionplugin.change;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.change.api.ChangeAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeActionExecutor extends ActionExecutor {
  private static Logger logger = Logger.getLogger(ChangeActionExecutor.class.getName());

  public ChangeActionExecutor(String module) {
    super(module);
  }

  /**
   * Applies a trigger's reply to the change. Any optional "message" is recorded first, then each
   * entry of "operations" is run in order.
   */
  @Override
public void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData) {
    try{
      JSONArray operationArr = null;
        // The message is written as ACTION_TRIGGER_RESULT even if reading "operations" fails
        // afterwards.
        if(returnJSON.has("message")){
          String message = returnJSON.get("message").toString();	
          populateChangeHistory(entityId, message,"ACTION_TRIGGER_RESULT");	
        }
        // "operations" is required: if it is absent, getJSONArray throws, the outer catch prints
        // it, and no operation runs.
        operationArr = returnJSON.getJSONArray("operations");
      String operationName, responseStatus;
      for (int i = 0; i < operationArr.length(); i++) {
        // The reset runs at the start of every iteration, so each operation begins with the
        // ChangeManagementUtil thread-local state reset.
        ChangeManagementUtil.getInstance().resetThreadLocal();
        JSONObject jsonObj = (JSONObject) operationArr.get(i);
        operationName = jsonObj.getString("operation_name");
        JSONObject inputData = jsonObj.getJSONObject("input_data");
        JSONObject responseJSON=new JSONObject();
        // The only operation name accepted is UPDATE_ROLES, matched case-insensitively, and its
        // input_data is applied as the System user.
        if("UPDATE_ROLES".equalsIgnoreCase(operationName)){
          responseJSON = ChangeAPI.getInstance().updateChangeFromCustomTrigger(entityId, inputData,((ServiceDeskUtil.getInstance()).getUserID("System",(true))));
        }else{
          // An unsupported name is recorded as a failure and logged, and continue moves on to the
          // next operation.
          populateChangeHistory(entityId, "Error processing the response of Custom Trigger '"+executorData.getAdditionalProps().get("actionName")+"' for the operation: '"+operationName+"'. Kindly refer logs for more details.","ACTION_TRIGGER_FAILURE");
          logger.log(Level.INFO,"Custom Trigger Execution for operation "+operationName+" is not supported");
          continue;
        }
        // A reply without response_status or status throws, which ends the loop, so later
        // operations are skipped. Any status other than "failed" records nothing.
        JSONObject responseStatusJSON=(JSONObject)responseJSON.get("response_status");
        responseStatus=(String)responseStatusJSON.get("status");
        if(responseStatus.equalsIgnoreCase("failed")){
          populateChangeHistory(entityId, "Error processing the response of Custom Trigger '"+executorData.getAdditionalProps().get("actionName")+"' for the operation: '"+operationName+"'. Kindly refer logs for more details.","ACTION_TRIGGER_FAILURE");
          logger.log(Level.INFO,"Custom Trigger Execution for operation "+operationName+" Response"+responseStatusJSON.get("messages"));
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Writes one history entry: a ChangeHistory row whose OPERATION is historyDesc, plus a
   * ChangeHistoryDiff row linked by HISTORYID whose Trigger_Result column holds the message. Both
   * rows go into one DataObject and are stored by a single add. A failure is printed and not
   * rethrown, so callers carry on.
   */
  private void populateChangeHistory(Long entityId, String message,String historyDesc){
    try{
      Long technicianID =((ServiceDeskUtil.getInstance()).getUserID("System",(true)));
      Row historyRow = new Row("ChangeHistory");
      historyRow.set("CHANGEID", entityId);
      historyRow.set("OPERATIONOWNERID", technicianID);
      historyRow.set("OPERATION", historyDesc);
      historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
      historyRow.set("DESCRIPTION","Trigger Result");
      DataObject historyDO = ((ResourcesUtil.getInstance()).constructDataObject());
      historyDO.addRow(historyRow);
      Row historyDiffRow = new Row("ChangeHistoryDiff");
      historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
      historyDiffRow.set("COLUMNNAME","Trigger_Result");
      historyDiffRow.set("CURRENT_VALUE",message);
      historyDO.addRow(historyDiffRow);
      (ResourcesUtil.getInstance()).add(historyDO);
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Requests only the "roles" field as the current user. It returns the inner "change" object only
   * when response_status.id equals "success" (case ignored), and null otherwise or on any
   * exception.
   */
  @Override
public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps) {
    try{
      Long technicianID = ServiceDeskUtil.getInstance().getUserId();
      ArrayList<String> fieldsRequired=new ArrayList<String>();
      fieldsRequired.add("roles");
      JSONObject changeJSON=ChangeAPI.getInstance().getChange(entityId, fieldsRequired, technicianID);
      JSONObject response_status = (JSONObject) changeJSON.get("response_status");
      String statusMsg = (String) response_status.get("id");
      if(!statusMsg.equalsIgnoreCase("success"))
      {
        return null;
      }
      JSONObject finalJSON = (JSONObject) changeJSON.get("change");
      return finalJSON;
    }catch(Exception e){
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Requires "actionName" in the additional props. With no try here, a missing name throws to the
   * caller instead of being printed.
   */
  @Override
public void handlePreInvokeAction(Long entityId, ExecutorData executorData) {
    populateChangeHistory(entityId, ((executorData.getAdditionalProps()).get("actionName")).toString(),"ACTION_TRIGGER_INVOCATION");
  }

  /**
   * Returning null means the change module offers no menus here.
   */
  @Override
public JSONObject getAllowedMenus(HashMap additionalProps) {
    return null;
  }
    @Override
    protected JSONObject fetchOldDataObjectAsJSON(DataObject dataObj, String requestId) {
        return null;
    }
}
