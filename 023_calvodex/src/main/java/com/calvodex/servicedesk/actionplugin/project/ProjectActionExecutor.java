/*
 * Records history for custom actions run on projects and milestones, and carries out the follow-up
 * operations an action returns. Before an action runs, handlePreInvokeAction writes a trigger
 * history entry. After it returns, handleReturnOperation applies any UPDATE_PROJECT or
 * ADD_COMMENTS operations through the v3 API, counts failures, and writes a result history entry.
 * Both paths go through populateProjectHistory, which builds one history row plus its diff rows
 * and adds them in a single call. The entity JSON comes from the caller-supplied "new_JSON" value
 * rather than from a lookup by id.
 */
package com.calvodex.servicedesk.actionplugin.project;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectActionExecutor extends ActionExecutor  {
	
	/**
	 * Serves as the module name for the utility lookups, as the entity name in the project API
	 * path, and as the key read from an operation's input_data.
	 */
	private String project = "project"; 
	private CustomTriggerUtil ctUtil = CustomTriggerUtil.getInstance();		
	
	public ProjectActionExecutor(String module){
		super(module);
	}

	@Override
	public void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData) {
		try{
			// Counts failed return operations. Any non-zero value adds a single localized failure
			// entry to the result history, not one entry per failure.
			int failedCount = 0; 
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			Map<String,String> triggerResult = new HashMap<String, String>();
			
			JSONObject entityJSON = executorData.getDataJSON();
			// If actionName or operation is missing from the additional properties, toString
			// throws here and the outer catch only prints it, so no history is written.
			String actionName = executorData.getAdditionalProps().get("actionName").toString();
			String operation = executorData.getAdditionalProps().get("operation").toString();						
						
			if(returnJSON.has("message")){
				triggerResult.put("Result", returnJSON.getString("message"));
			}
			if(returnJSON.has("operations")){
				try{
				// An exception anywhere in this block, including a malformed operation entry, adds
				// one failure and skips the remaining operations.
				String projectEntityPath = TaskUtil.getInstance().getFullPath(project, entityId);
				JSONArray operationArr = returnJSON.getJSONArray("operations");
				for(int i=0; i< operationArr.length(); i++){
					JSONObject jsonObj = (JSONObject)operationArr.get(i);									
					String operationName = jsonObj.getString("operation_name");
					JSONObject inputData = jsonObj.getJSONObject("input_data");
					APIRequest req = null;
					// Operation names match case-insensitively. A name that is neither of these
					// two, or that lacks its input_data key, leaves req null, and req is still
					// passed to the failure check.
					if("UPDATE_PROJECT".equalsIgnoreCase(operationName) && inputData.has(project)){
						req = SDPAPIUtil.invokeUpdateAPI(project, entityId, projectEntityPath, inputData.getJSONObject(project), userId, false, false, true, false, null, false);
					}else if("ADD_COMMENTS".equalsIgnoreCase(operationName) && inputData.has("comment")){
						// Comments are posted under the project's own path, that is, the full
						// project path followed by "/comments".
						req = SDPAPIUtil.invokeAddAPI("comment", projectEntityPath+"/comments", inputData.getJSONObject("comment"), userId, false, false, true, false, null, false);
					}
					if(ctUtil.isReturnOperationFailed(req, operationName, project)){
						failedCount++;
					}
				}
				}catch(Exception e){
					e.printStackTrace();
					failedCount++;
				}
			}			
			
			if(failedCount>0){
				SDResourceBundle bnd = new SDResourceBundle(userId);
				triggerResult.put("Return operations result", bnd.getString("sdp.common.failed") +" : "+bnd.getString("sdp.task.history.trigger.returnoperation.logs") );
			}		
			// The result entry is written even when the return JSON has neither a message nor
			// operations; in that case only the Action row is recorded.
			populateProjectHistory(entityId, entityJSON, "RESULT_projectcustomaction", operation, actionName, triggerResult); 			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps) {
		try{
			// entityId is not used here. The caller must put the entity JSON under "new_JSON"; a
			// value of another type fails the cast and yields null.
			if(additionalProps == null || !additionalProps.containsKey("new_JSON")){
				return null;
			}
			return (JSONObject)additionalProps.get("new_JSON");			
		
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected JSONObject fetchOldDataObjectAsJSON(DataObject dataObj,String requestId) {
		return null;
	}

	@Override
	protected JSONObject getDiffJSONObject(JSONObject oldJSON, JSONObject newJSON) {
		try {
			return ctUtil.getJSONDiff(oldJSON, newJSON);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returning an empty object on failure lets callers treat a failed diff as having no
		// changes.
		return new JSONObject();
	}

	@Override
	public void handlePreInvokeAction(Long entityId, ExecutorData executorData) {
		try{
			JSONObject entityJSON = executorData.getDataJSON();
			String actionName = executorData.getAdditionalProps().get("actionName").toString();
			String operation = executorData.getAdditionalProps().get("operation").toString();
			populateProjectHistory(entityId, entityJSON, "TRIGGER_projectcustomaction", operation, actionName, null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getAllowedMenus(HashMap additionalProps) {
		return null;
	}
	
	/**
	 * History is attributed to the system user, not the acting user. A milestone id is read only
	 * when entityOperation starts with "Milestone" (case-sensitive), and then entityJSON must hold
	 * a milestone object with an id. The history row uses entries 0 and 1 of the module's table
	 * details; every diff row goes to entry 2 and links back through the row's HISTORYID.
	 */
	private void populateProjectHistory(Long entityID, JSONObject entityJSON, String operation, String entityOperation, String actionName, Map<String, String> triggerResult) throws Exception {
		Long technicianID = ServiceDeskUtil.getInstance().getSystemUser();
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		String[] historyTable = ctUtil.getHistoryTableDetails(project);				

		String milestoneId = entityOperation.startsWith("Milestone")? entityJSON.getJSONObject("milestone").getString("id") : null;
		Row historyRow = ctUtil.fillHistoryRow(historyTable[0], technicianID, operation, historyTable[1], entityID, null, milestoneId);
		historyDO.addRow(historyRow);

		Row historyDiffRow = ctUtil.fillHistoryDiffRow(historyTable[2], historyRow.get("HISTORYID"), "Action", actionName, null);
		historyDO.addRow(historyDiffRow);

		if(triggerResult != null){			
			// triggerResult is a HashMap, so these diff rows follow its iteration order, not the
			// order the entries were put in.
			for(Map.Entry<String, String> entry : triggerResult.entrySet()){
				historyDiffRow = ctUtil.fillHistoryDiffRow(historyTable[2], historyRow.get("HISTORYID"), entry.getKey(), entry.getValue(), null);
				historyDO.addRow(historyDiffRow);
			}	
		}

		// The history row and all its diff rows are passed to storage in one call.
		ResourcesUtil.getInstance().add(historyDO);
	}

}
