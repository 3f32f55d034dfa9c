/*
 * Serves GET_ALL for the conversations listed under a parent change or request record. It checks
 * the caller may view the parent, then fills the form with the conversations and a success status.
 * For changes it builds paging itself from `list_info` and records total count, start index and
 * returned row count. For requests it hands the whole form to the conversation utility after
 * list-info validation. Request access can be granted by an approval key, a move operation or a
 * system caller instead of role checks. `isValidAPIRequest` accepts only paths of the form
 * `/<module>/<id>/conversations` whose entity the bridge confirms.
 */
package com.calvodex.servicedesk.sdpapi.v3.executor.conversation;

import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.notification.ConversationAPIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationAPIExecutor extends SDPAPIV2ModuleExecutor
{
    private static MessageUtil messageUtil = null;
    private static ConversationAPIUtil convUtil = null;
    private static final Logger LOGGER = Logger.getLogger(ConversationAPIExecutor.class.getName());
    private static final String SINGULARNAME = "";
    /**
     * Set once in the constructor by reflection. If loading the implementation fails, the stack
     * trace is printed and this stays null.
     */
    AeSdpBridgeInterface sdpBridge;
    
    public ConversationAPIExecutor(SDPAPIForm apiForm)
    {
        super(apiForm);
        try {
	        sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * The total count is fetched outside the try, so errors from the count query propagate. JSON
     * errors after it are only printed and leave list info unchanged. `rowCount` is the number of
     * conversations actually returned, not the number asked for.
     */
    private void setListInfo(Long startIndex, Long rowCount, String module, Long moduleId, boolean needSystemNotification) throws Exception {
    	Integer totalCount = ConversationAPIUtil.getInstance().getTotalCount(module, moduleId,needSystemNotification);
        try {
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

    /* (non-Javadoc)
     * @see com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor#performOperation()
     */
    @Override
    public Object performOperation() throws SDPAPIException, Exception
	{
        String module = apiForm.getParentEntity();
        Long moduleId = apiForm.getParentEntityID();
        String subEntity = apiForm.getEntity();
        JSONObject jsonObject = null;
		String operationName = apiForm.getOperationName();
        messageUtil = MessageUtil.getInstance();
        convUtil = ConversationAPIUtil.getInstance();
        
        JSONObject inputJson = apiForm.getAPIInputData();
        
        boolean isSystemUser = false;
        boolean hasPrivilege = true;
        
        // A call with no technician is treated as a system caller. The authorization check reads
        // this flag to bypass role checks for requests.
        if (apiForm.getTechnicianID() == null) {
        	isSystemUser = true;
        }
        apiForm.setSystemUser(isSystemUser);
        boolean needSystemNotification = false;
        boolean isAscending=false;
        if (operationName.equalsIgnoreCase("GET_ALL")) {
        	// A GET_ALL that targets one conversation ID returns without output or status.
        	if(apiForm.getEntityID() != null)
        	{
        		return null;	
        	}
			
	    	apiForm.setForMoveRequest(inputJson.optBoolean("forMove"));
	    	boolean isFromApproval = false;
	    	
	    	if(inputJson.has("fromApproval")){
	    		isFromApproval = inputJson.optBoolean("fromApproval");
	    	}

			// Failing authorization clears list info and throws before any data is read.
			boolean isAuthorized = isAuthorizedToPerformOperation(module, moduleId, "view");
			if (!isAuthorized) {
				apiForm.setListInfoJson(null);
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
			if (isAuthorized) {
		        if(apiForm.getEntityID() == null )
		        {
		        	if(module.equalsIgnoreCase("changes"))
		        	{
		        		// Paging defaults for changes are start 1 and 20 rows. Either value is
		        		// overridden only when present in `list_info`.
		        		Long startIndex = new Long(1);
		        		Long rowCount = new Long(20);
		        		if(inputJson.has("list_info")){
		        			JSONObject listInfo = (JSONObject) inputJson.get("list_info");
			        		if(listInfo.has("start_index")){
			    				startIndex = listInfo.getLong("start_index");
			        		}
			        		if(listInfo.has("row_count")){
			    				rowCount = listInfo.getLong("row_count");
			        		}
		        		}
		        		if(inputJson.has("system_notifications")){
		        			needSystemNotification = inputJson.getBoolean("system_notifications");
		        		}
		        		if(inputJson.has("sort_order")){
		        			// Any `sort_order` other than "asc", in any case, gives descending
		        			// order, and so does a missing one.
		        			if(inputJson.get("sort_order").toString().equalsIgnoreCase("asc")) {
		        				isAscending = true;
		        			}
		        			else {
		        				isAscending = false;
		        			}
            			}
		        		jsonObject = ConversationAPIUtil.getInstance().getConversationAsJSON(module, moduleId, startIndex, rowCount,needSystemNotification,isAscending);
		        		apiForm.addOutput(jsonObject);
		        		// Example: `start_index` 21 with `row_count` 20, but only 5 conversations
		        		// returned, gives list info with `start_index` 21 and `row_count` 5.
		        		// `total_count` comes from the separate count query.
		        		Long actualRowCount = new Long(((JSONArray)jsonObject.get("conversations")).length());
		        		setListInfo(startIndex, actualRowCount,module,moduleId,needSystemNotification);
		                StatusMessageForm statusForm = MessageUtil.getInstance().constructMSGForm("success", "sdp.api.operation.success");
		                statusForm.setStatusType("operation_success");
		                apiForm.addOperationStatus("0", statusForm);  	        		
		        	}
		        	else if(module.equalsIgnoreCase("requests")){
		        			// Requests rely on the utility's list-info validation. A failed
		        			// validation yields an invalid-operation error and no list info.
		        			if(convUtil.validateListInfo(apiForm)){
	            			if("conversations".equals(subEntity)) {
	            				// Tells the conversation utility the caller is a system caller
	            				// through the input JSON, which `getAllConversationDetails`
	            				// receives through the form.
	            				inputJson.put("is_system_user", isSystemUser);
	            				if(isFromApproval && !isSystemUser){
	            					// An approver viewing from an approval has the whole
	            					// `list_info` replaced with just a 500-row count, so any start
	            					// index or search fields sent are dropped.
	            					JSONObject row_count = new JSONObject().put("row_count", 500L);
	            					inputJson.put("list_info", row_count);
	            				}
	            				JSONObject conversationJSON = convUtil.getAllConversationDetails(null, apiForm);
	            				// Output and success status are added only when the utility
	            				// returns a `conversation` array. Otherwise the call ends with
	            				// neither.
	            				if(!JSONObject.NULL.equals(conversationJSON) && conversationJSON.optJSONArray("conversation") != null){
	                                apiForm.addOutput("conversations",conversationJSON.optJSONArray("conversation"));
	                                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "api.fetched.success", Arrays.asList("conversations")));
	            				}
	            			}
		        		} else {
		    		    	apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.errormessage.invalid.operation"));
		    		    	apiForm.setListInfoJson(null);
		    		    	return null;
		    		    }
		        	}
		        	else
		        	{
		        		// Parents other than changes and requests are rejected, with list info
		        		// cleared.
		        		apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.errormessage.invalid.operation"));
		        		apiForm.setListInfoJson(null);
		    		    return null;
		        	}
		        }
			}
        } 
	    return null;
	}

    /* (non-Javadoc)
     * @see com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor#getFieldTypeMap()
     */
    @Override
    public Map<String, String> getFieldTypeMap() throws Exception
    {
        // Type labels for each conversation attribute: people as user references, timestamps as
        // date-times, recipients as string arrays.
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
        attributeToType.put("id","Integer");
        return attributeToType;

    }

    /* (non-Javadoc)
     * @see com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor#getDefaultFields()
     */
    @Override
    public String[] getDefaultFields() throws Exception
    {
        return new String[]{"id"};
    }

    private enum possibleSubEntity{
        notes, notifications
    }

    @Override
    public String getSingularModuleName() throws Exception
    {
        return SINGULARNAME;
    }

    @Override
    public boolean isValidAPIRequest(String requestPath) throws Exception
    {
    	// Example: "/changes/15/conversations" drops the leading slash and splits into ["changes",
    	// "15", "conversations"]. A non-numeric ID makes `parseLong` throw
    	// `NumberFormatException`.
    	String[] url = requestPath.substring(1).split("/");
        if (url.length == 3 && url[2].equalsIgnoreCase("conversations"))
        {
        	ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            Long moduleId = Long.parseLong(url[1]);
            // In asset builds the path is never accepted and no status is added.
            if(!sdUtil.isAssetBuild()){
	        	boolean isChangeValid = sdpBridge.isValidEntity(url[0], moduleId, "view");
	            if(!isChangeValid){
	    	        // The form is built with the "success" type, then relabelled as a failure so
	    	        // the caller sees an invalid-entity status.
	    	        StatusMessageForm statusForm = MessageUtil.getInstance().constructMSGForm("success", "sdp.change.invalidchangeid.error");
	    	        statusForm.setStatusType("failure");
	    	        this.apiForm.addOperationStatus("0", statusForm);
	            }
	            return isChangeValid; 
            }
        }
        return false;
    }
    
    private boolean isAuthorizedToPerformOperation(String module, Long moduleId, String operation) throws Exception
    {
        if (module.equalsIgnoreCase("changes")) {
	    	// Change access is delegated entirely to the change authorizer for the given
	    	// operation, passing the literal string "null" as its third argument.
	    	return AccessTheChange.getInstance().hasNotificationAuthorization(operation,apiForm.getTechnicianID(),"null",moduleId);

    	}
    	if(module.equalsIgnoreCase("requests")){
      		try{
      			boolean checkPermission = true;
      			// Within an HTTP request, a valid approver of this request skips role checks.
      			// Sending an approval key that does not match throws an authorization error rather
      			// than falling back to role checks.
      			if(apiForm.getHttpRequest() != null){
	    			String approvalKey = apiForm.getHttpRequest().getParameter("APPROVAL_KEY");
	    			if(ApprovalUtil.getInstance().isApproverOfRequest(moduleId, approvalKey)){
						checkPermission = false;
					} else if (approvalKey != null){
						throw messageUtil.constructSDException("sdp.common.operation.autherror");
					}
					
				} else {
					// Without an HTTP request, only move operations and system callers skip role
					// checks.
					if(apiForm.getForMoveRequest() || apiForm.getSystemUser()){
						checkPermission = false;
					}
				}
      			
      			// When checks apply, the caller needs both the ViewRequests role and work-order
      			// level authorization for this request.
      			boolean hasPrivilege = (!checkPermission || (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")
            			&& (WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(moduleId, true))));
      			return hasPrivilege;
      		} catch(Exception e){
      			apiForm.setListInfoJson(null);
      			throw e;
      		}
		} 
    	// Modules other than changes and requests pass without any check.
    	return true;
    }
}
