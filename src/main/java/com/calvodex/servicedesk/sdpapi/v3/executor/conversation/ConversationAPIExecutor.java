/*
 * Lists the conversations under a parent change or request through the REST API, writing output,
 * paging info and status onto the shared SDPAPIForm. performOperation reads the parent module and
 * ID from the form and treats a missing technician ID as a system user. It acts only on GET_ALL
 * without an entity ID: it checks authorization, then builds paging for changes itself and hands
 * requests to ConversationAPIUtil. performOperation assigns the static messageUtil and convUtil
 * before it calls isAuthorizedToPerformOperation, which uses them. isValidAPIRequest checks the
 * path shape and whether the parent entity exists, through a bridge object created by reflection.
 */
package com.calvodex.servicedesk.sdpapi.v3.executor.conversation;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationAPIExecutor extends SDPAPIV2ModuleExecutor {

	private static MessageUtil messageUtil		= null;
	private static ConversationAPIUtil convUtil = null;
	private static Logger logger = Logger.getLogger(ConversationAPIExecutor.class.getName());
	private static String singularName = "";
	/**
	 * Created by reflection in the constructor; if that fails, the exception is printed and this
	 * field stays null.
	 */
	AeSdpBridgeInterface sdpBridge;
	
	public ConversationAPIExecutor(SDPAPIForm apiForm) {
		super(apiForm);
		try 
		{
		sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private enum possibleSubEntity {
		notes,
		notifications
	}
	
	/**
	 * Writes total_count, row_count and start_index into the form's existing list info JSON and
	 * sets it back. The total count comes from a separate count query, so it ignores paging. An
	 * exception from that query propagates, but JSON errors are only printed.
	 */
	private void setListInfo(Long startIndex, Long rowCount, String module, Long moduleId, boolean needSystemNotification) throws Exception
	{
		Integer totalCount = ConversationAPIUtil.getInstance().getTotalCount(module, moduleId,needSystemNotification);
		
		try
		{
			JSONObject listInfo = apiForm.getListInfoJson();
			listInfo.put("total_count", totalCount);
			listInfo.put("row_count", rowCount);
			listInfo.put("start_index", startIndex);
			
			apiForm.setListInfoJson(listInfo);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		
	}
	
	public Object performOperation() throws SDPAPIException, Exception 
	{
		String module		= apiForm.getParentEntity();
		Long moduleId		= apiForm.getParentEntityID();
		String subEntity	= apiForm.getEntity();
		JSONObject jsonObject = null;
		
		String operationName = apiForm.getOperationName();
		
		// These statics are reassigned on every call, and isAuthorizedToPerformOperation relies on
		// them being set first.
		messageUtil = MessageUtil.getInstance();
		convUtil = ConversationAPIUtil.getInstance();
		
		JSONObject inputJson = apiForm.getAPIInputData();
		
		boolean isSystemUser = false;
		boolean hasPrivilege = true;
		// A request with no technician ID is marked as a system user, which later skips the
		// per-user permission check for requests.
		if(apiForm.getTechnicianID() == null)
		{
			isSystemUser = true;
		}
		
		apiForm.setSystemUser(isSystemUser);
		
		boolean needSystemNotification = false;
		boolean isAscending = false;
			
			if(operationName.equalsIgnoreCase("GET_ALL"))
			{
				// A GET_ALL that names a single entity ID returns null without any output or
				// status.
				if(apiForm.getEntityID() != null)
				{
					return null;
				}
				
				if(isAuthorizedToPerformOperation(module, moduleId, "view") && apiForm.getEntityID()==null)
				{
					if(module.equalsIgnoreCase("changes")){
						// Paging defaults to start index 1 and 20 rows; values in list_info
						// replace either one on its own.
						Long startIndex = new Long(1);
						Long rowCount = new Long(20);
						
						if(inputJson.has("list_info")) {
							JSONObject listInfo = (JSONObject) inputJson.get("list_info");
							if(listInfo.has("start_index"))
							{
								startIndex = listInfo.getLong("start_index");
							}
							if(listInfo.has("row_count"))
							{
								rowCount = listInfo.getLong("row_count");
							}
						}
						if(inputJson.has("system_notifications"))
						{
							needSystemNotification = inputJson.getBoolean("system_notifications");  
						}
						
						// "asc" in any letter case sorts ascending; any other value, or no
						// sort_order at all, sorts descending.
						if(inputJson.has("sort_order"))
						{
							if(inputJson.getString("sort_order").equalsIgnoreCase("asc")) {
								isAscending = true;
							}
							else {
								isAscending = false;
							}
						}
						
						jsonObject = ConversationAPIUtil.getInstance().getConversationAsJSON(module, moduleId, startIndex, rowCount, needSystemNotification, isAscending);
						apiForm.addOutput(jsonObject);
					    // row_count reports how many conversations were actually returned. For
					    // example, a request for 20 rows that yields 7 conversations reports a
					    // row_count of 7.
					    Long actualRowCount = new Long(((JSONArray)jsonObject.get("conversations")).length());
						setListInfo(startIndex, actualRowCount, module, moduleId,needSystemNotification);
						StatusMessageForm statusForm = MessageUtil.getInstance().constructMSGForm("success", "sdp.api.operation.success");
						statusForm.setStatusType("operation_success");
						apiForm.addOperationStatus("0", statusForm);
					}
					else if(module.equalsIgnoreCase("requests")){
						// If list info is invalid, an invalid-operation error is added and the
						// list info is cleared. If it is valid but the sub-entity is not
						// "conversations", nothing is added.
						if(convUtil.validateListInfo(apiForm)){
							if("conversations".equals(subEntity)) {
								convUtil.getAllConversationDetails(moduleId, apiForm, ServiceDeskUtil.getInstance().isTechnician());
							}
						}
						else {
							
							apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.errormessage.invalid.operation"));
	  						apiForm.setListInfoJson(null);
						}
		                
					}
					else{
						//Invalid operation
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.errormessage.invalid.operation"));
		  				apiForm.setListInfoJson(null);
		  				return null;
					}
				}
				else {
					// Clears the list info before throwing, so no paging data goes out with the
					// authorization error.
					apiForm.setListInfoJson(null);
					throw messageUtil.constructSDException("sdp.common.operation.autherror");
				}
			} 
		
		return null;
	}

	@Override
	public Map<String, String> getFieldTypeMap() throws Exception {
		// A new map is built on each call, so callers may change it without affecting other calls.
		Map<String, String> attributeToType = new HashMap<String, String>();
		
		attributeToType.put("performed_by", "ReferEntity_User");
		attributeToType.put("performed_time", "DateTime");
		attributeToType.put("from", "ReferEntity_User");
		attributeToType.put("sent_time", "DateTime");
		attributeToType.put("time", "DateTime");
		attributeToType.put("created_by", "ReferEntity_User");
		attributeToType.put("merged_by", "ReferEntity_User");
		attributeToType.put("merged_on", "DateTime");
		attributeToType.put("title", "String");
		attributeToType.put("to", "String_Array");
		attributeToType.put("cc", "String_Array");
		attributeToType.put("description", "String");
		attributeToType.put("type", "String");
		attributeToType.put("has_attachments", "Boolean");
		attributeToType.put("id", "Integer");
		 
		return attributeToType;
	}

	public String[] getDefaultFields() throws Exception {
		String[] defaultFields = {"id"};
		
		return defaultFields;
	}

	@Override
	public String getSingularModuleName() throws Exception {
		
		return singularName;
	}

	public boolean isValidAPIRequest(String requestPath) throws Exception {
		// Drops the first character and splits on "/". For example, "/changes/5/conversations"
		// gives ["changes", "5", "conversations"]. A non-numeric ID makes parseLong throw
		// NumberFormatException.
		String url[] = requestPath.substring(1).split("/");
		if(url.length == 3 && url[2].equalsIgnoreCase("conversations"))	//url[0] is the module string
		{
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			Long moduleId = Long.parseLong(url[1]);
			// On an asset build the request is never valid; otherwise a missing entity adds a
			// failure status before false is returned.
			if (!sdUtil.isAssetBuild())
			{
				boolean isChangeValid = sdpBridge.isValidEntity(url[0], moduleId);
				if (!isChangeValid)
				{
					com.calvodex.servicedesk.framework.form.StatusMessageForm statusForm = MessageUtil.getInstance().constructMSGForm("error", "sdp.change.invalidchangeid.error");
					statusForm.setStatusType("failure");
					apiForm.addOperationStatus("0", statusForm);
				}
				return isChangeValid;
			}
		}
		return false;
	}
	
	/**
	 * Changes are checked by AccessTheChange. Requests are checked by approval key or by user
	 * permission, and modules other than changes and requests are allowed.
	 */
	private boolean isAuthorizedToPerformOperation(String module, Long moduleId, String operation) throws Exception {
		
		if(module.equalsIgnoreCase("changes")){
			return AccessTheChange.getInstance().hasNotificationAuthorization(operation, apiForm.getTechnicianID(), "null", moduleId);
		}
		else if(module.equalsIgnoreCase("requests")){
			try {
				boolean hasPrivilege = true;
				boolean checkPermission = true;

				//Allow view of approvals and approver actions to approver using the approval key
				if (apiForm.getHttpRequest() != null)
				{
					String approvalKey = apiForm.getHttpRequest().getParameter("APPROVAL_KEY");
					// An APPROVAL_KEY parameter replaces the user permission check: the key must
					// grant approval access, or an auth error is thrown.
					if (approvalKey != null)
					{
						checkPermission = false;
						if (!WorkOrderAPIUtil.getInstance().canViewApproval(moduleId, approvalKey)) 
							throw messageUtil.constructSDException("sdp.common.operation.autherror");
					}
				}

				// System users and approval-key callers keep the default of true.
				if (checkPermission && !apiForm.getSystemUser()) 
					hasPrivilege = convUtil.checkUserPermission(moduleId);

				return hasPrivilege;
			} 
			catch (Exception e) {
				// Clears the list info on any failure, then rethrows so performOperation's caller
				// sees the error.
				apiForm.setListInfoJson(null);
				throw e;
			}
		}
		return true;
	}
	
}
