package com.calvodex.servicedesk.actionplugin.change;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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

    @Override
    protected void handleReturnOperation(Long workOrderIDLong, JSONObject returnJSON, ExecutorData executorData) {
        try {

            if (returnJSON.has("message")) {
                populateChangeHistory(workOrderIDLong, returnJSON.get("message").toString(), "ACTION_TRIGGER_RESULT");
            }

            JSONArray operationArr = null;
            operationArr = (JSONArray) returnJSON.getJSONArray("operations");
            for (int p = 0; p < operationArr.length(); p++) {
                JSONObject jsonObj = (JSONObject) operationArr.get(p);
                String operationName = jsonObj.getString("operation_name");
                JSONObject inputData = jsonObj.getJSONObject("input_data");
                JSONObject responseJSON = new JSONObject();
                if ("UPDATE_ROLES".equalsIgnoreCase(operationName)) {
                    responseJSON = ChangeAPI.getInstance().updateChangeFromCustomTrigger(workOrderIDLong, inputData, ServiceDeskUtil.getInstance().getUserID("System", true));
                } else {
                    continue;
                }
                JSONObject responseStatusJSON = (JSONObject) responseJSON.get("response_status");
                String responseStatus = (String) responseStatusJSON.get("status");
                if (responseStatus.equalsIgnoreCase("failed")) {
                    populateChangeHistory(workOrderIDLong, "Error processing the response of Custom Trigger '" + executorData.getAdditionalProps().get("actionName") + "' for the operation: '" + operationName + "'. Kindly refer logs for more details.", "ACTION_TRIGGER_FAILURE");
                    logger.log(Level.INFO, "Custom Trigger Execution for operation " + operationName + " Response" + responseStatusJSON.get("messages"));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void populateChangeHistory(Long changeTriggerId, String message, String historyDesc) {
        try {
            Long technicianID = ServiceDeskUtil.getInstance().getUserID("System", true);
            Row historyRow = new Row("ChangeHistory");
            historyRow.set("CHANGEID", changeTriggerId);
            historyRow.set("OPERATIONOWNERID", technicianID);
            historyRow.set("OPERATION", historyDesc);
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            historyRow.set("DESCRIPTION", "Trigger Result");
            DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            historyDO.addRow(historyRow);
            Row historyDiffRow = new Row("ChangeHistoryDiff");
            historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            historyDiffRow.set("COLUMNNAME", "Trigger_Result");
            historyDiffRow.set("CURRENT_VALUE", message);
            historyDO.addRow(historyDiffRow);
            ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected JSONObject fetchEntityAsJSON(Long changeIDLong, HashMap additionalProps) {
        try {
            Long technicianID = ServiceDeskUtil.getInstance().getUserId();
            ArrayList<String> fieldsRequired = new ArrayList<String>();
            fieldsRequired.add("roles");
            JSONObject changeJSON = ChangeAPI.getInstance().getChange(changeIDLong, fieldsRequired, technicianID);
            JSONObject response_status = (JSONObject) changeJSON.get("response_status");
            String statusMsg = (String) response_status.get("id");
            if (!statusMsg.equalsIgnoreCase("success")) {
                return null;
            }
            JSONObject finalJSON = (JSONObject) changeJSON.get("change");
            return finalJSON;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected JSONObject fetchOldDataObjectAsJSON(DataObject dataObj, String keyParam) {
        return null;
    }

    @Override
    protected void handlePreInvokeAction(Long changeIDLong, ExecutorData executorData) {
        populateChangeHistory(changeIDLong, executorData.getAdditionalProps().get("actionName").toString(), "ACTION_TRIGGER_INVOCATION");
    }

    @Override
    public JSONObject getAllowedMenus(HashMap additionalProps) {
        return null;
    }
}
