/*
 * Runs custom actions on project entities. Before an action runs, it writes a trigger history
 * entry. Afterwards it applies the action's returned operations, updating the project or adding a
 * comment through the API layer, and writes a result history entry. Each history entry is one main
 * row plus linked diff rows for the action name and each result. The entity JSON comes from the
 * "new_JSON" additional property. The old-data and allowed-menus hooks return null.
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

public class ProjectActionExecutor extends ActionExecutor 
{	
	/**
	 * Serves as the entity name for API calls, the key read from operation input, and the key for
	 * the history table lookup.
	 */
	private String project = "project";
	private CustomTriggerUtil ctUtil = null;
	
	public ProjectActionExecutor(String module)
	{
		super(module);
		ctUtil = CustomTriggerUtil.getInstance();
	}
	
	@Override
	public void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData) 
	{
		try 
		{
			int failedCount = 0;
			Long userId = ServiceDeskUtil.getInstance().getUserId();			
			
			Map<String, String> triggerResult = new HashMap<>();
			JSONObject entityJSON = executorData.getDataJSON();
			// The additional props must hold actionName and operation, or an exception skips
			// writing history.
			String actionName = executorData.getAdditionalProps().get("actionName").toString();
			String operation = executorData.getAdditionalProps().get("operation").toString();
			
			// The action's message is recorded under "Result" as a history diff row.
			if(returnJSON.has("message"))
			{
				triggerResult.put("Result", returnJSON.getString("message"));
			}
			
			if(returnJSON.has("operations"))
			{						
				try
				{
				// The path is computed once and reused; comments are posted under it with
				// "/comments" appended.
				String projectEntityPath = TaskUtil.getInstance().getFullPath(project, entityId);
				JSONArray operationArr = returnJSON.getJSONArray("operations");
				
				for(int i = 0; i < operationArr.length(); i++)
				{
					JSONObject jsonObj = (JSONObject)operationArr.get(i);
					String operationName = jsonObj.getString("operation_name");
					JSONObject inputData = jsonObj.getJSONObject("input_data");
					
					APIRequest req = null;
					
					// An unknown operation name, or a missing input key, leaves req null before
					// the failure check.
					if("UPDATE_PROJECT".equalsIgnoreCase(operationName) && inputData.has(project))
					{
						req = SDPAPIUtil.invokeUpdateAPI(project, entityId, projectEntityPath, inputData.getJSONObject(project), userId, false, false, true, false, null, false, false);
					}
					else if("ADD_COMMENTS".equalsIgnoreCase(operationName) && inputData.has("comment"))
					{
						req = SDPAPIUtil.invokeAddAPI("comment", projectEntityPath+"/comments", inputData.getJSONObject("comment"), userId, false, false, true, false, null, false, false);
					}

					if(ctUtil.isReturnOperationFailed(req, operationName, project))
					{
						failedCount++;
					}
				}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					failedCount++;
				}
			}			
			
			// One summary entry is added however many operations failed.
			if(failedCount > 0)
			{
				SDResourceBundle bnd = new SDResourceBundle(userId);
				triggerResult.put("Return operations result", bnd.getString("sdp.common.failed")+" : "+bnd.getString("sdp.task.history.trigger.returnoperation.logs"));
			}
						
			populateProjectHistory(entityId, entityJSON, "RESULT_projectcustomaction", operation, actionName, triggerResult);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps)
	{
		try 
		{
			// Returns null when the props are missing or lack "new_JSON".
			if(additionalProps == null || !additionalProps.containsKey("new_JSON")) 
			{
				return null;				
			}
			return (JSONObject) additionalProps.get("new_JSON"); // No I18N			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	protected JSONObject fetchOldDataObjectAsJSON(DataObject dataObj, String requestId) 
	{
		return null;
	}

	@Override
	protected JSONObject getDiffJSONObject(JSONObject oldJSON, JSONObject newJSON) 
	{
		try 
		{
			return ctUtil.getJSONDiff(oldJSON, newJSON);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return new JSONObject();
	}

	@Override
	public void handlePreInvokeAction(Long entityId, ExecutorData executorData) 
	{
		try 
		{
			JSONObject entityJSON = executorData.getDataJSON();
			String actionName = executorData.getAdditionalProps().get("actionName").toString();
			String operation = executorData.getAdditionalProps().get("operation").toString();
						
			populateProjectHistory(entityId, entityJSON, "TRIGGER_projectcustomaction", operation, actionName, null);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getAllowedMenus(HashMap additionalProps) 
	{
		return null;
	}
	
	/**
	 * The main row is filled first because every diff row links to its HISTORYID. Entries from
	 * triggerResult are added in HashMap order, which is not fixed. Rows are attributed to the
	 * system user.
	 */
	private void populateProjectHistory(Long entityID, JSONObject entityJSON, String operation, String entityOperation, String actionName, Map<String, String> triggerResult) throws Exception
	{
		Long technicianID = ServiceDeskUtil.getInstance().getSystemUser();
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		String[] historyTable = ctUtil.getHistoryTableDetails(project);
		// For Milestone operations, the entity JSON must contain milestone.id, or this throws and
		// no history is stored.
		String milestoneId = entityOperation.startsWith("Milestone") ? entityJSON.getJSONObject("milestone").getString("id") : null; 
		
		// fill main history table
		Row historyRow = ctUtil.fillHistoryRow(historyTable[0], technicianID, operation, historyTable[1], entityID, null, milestoneId);
		historyDO.addRow(historyRow);
		
		// fill action name to history
		Row historyDiffRow = ctUtil.fillHistoryDiffRow(historyTable[2], historyRow.get("HISTORYID"), "Action", actionName, null);
		historyDO.addRow(historyDiffRow);
		
		if(triggerResult != null)
		{
			for (Map.Entry<String, String> entry : triggerResult.entrySet())
			{
				Row historyDiffRow1 = ctUtil.fillHistoryDiffRow(historyTable[2], historyRow.get("HISTORYID"), entry.getKey(), entry.getValue(), null);
				historyDO.addRow(historyDiffRow1);
			}
		}		
		
		ResourcesUtil.getInstance().add(historyDO);
	}
}
