/*
 * Runs the request-side half of an action plugin: it records plugin invocations in a request's
 * history, turns a request (current or from an earlier DataObject) into JSON for the plugin, and
 * applies what the plugin sends back. A plugin reply may carry a message, which is logged to
 * history, and an "operation" array whose entries add notes, edit fields or submit approvals
 * through the SDP API and approval utilities. getDiffJSONObject compares two such JSON snapshots
 * key by key. getAllowedMenus filters the configured menus by enabled flag, user role and request
 * template. checkUserAccess and updateRequest wrap permission checks and field edits in
 * SDPAPIException.
 */
package com.calvodex.servicedesk.actionplugin.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.mailutils.MailProcessor;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.servlet.workorder.RequestHandler;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkorderActionExecutor extends ActionExecutor{
    private HashMap<String, String[]> columnMap = new HashMap<String, String[]>();
    private static Logger logger = Logger.getLogger(WorkorderActionExecutor.class.getName());
    private String priority = "priority";
    private String status = "status";
    private String urgency = "urgency";
    private String level = "level";
    private String impact = "impact";
    private String department = "department";
    private String group = "group";
    private String category = "category";
    private String subcategory = "subcategory";
    private String item = "item";
    /**
     * Shared handler used by checkUserAccess to load the request's personality DataObject.
     */
    RequestHandler reqHandler =new RequestHandler();
    
    public WorkorderActionExecutor(String module) throws Exception{        
        super(module);
    }

    /**
     * Replaces the five HTML-significant characters with entities so plugin text is shown
     * literally inside the HTML history description; for example a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. Null input gives null rather than an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
 
    /**
     * This method is used to perform operations returned by the respective plugins to the corresponding entities
     * @param entityId
     * @param returnJSON
     * @param executorData
     */
    protected void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData) {
    	try{
	    	// The history text names either the automatic action (when isFromAutoIntegration is
	    	// present) or the menu that was clicked.
	    	HashMap additionalProps=executorData.getAdditionalProps();
	    	String invokeMsg = ""; // NO I18N
	    	if (additionalProps != null && additionalProps.containsKey("isFromAutoIntegration")) {
	    		invokeMsg="Action Executed is  :<b>"+additionalProps.get("actionName")+"</b>"; // NO I18N
	    	}
	    	else{
	    		invokeMsg="Menu Invoked is  :<b>"+additionalProps.get("MENUNAME")+"</b>"; // NO I18N
	    	}
	    	// With no logged-in user, the history owner and note author fall back to the USER_ID
	    	// of the AaaUser row whose FIRST_NAME matches the mandatory user.
	    	Long technicianID = ServiceDeskUtil.getInstance().getUserId();
            if(technicianID == null)
            {
                technicianID = (Long) DBUtilities.getInstance().getResultObject("AaaUser",
                        new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),
                        HdServiceDeskUtil.getMandatoryUser(), 0), "USER_ID"); // No I18N
            }
            String requestID = entityId.toString();
            // A history entry is written only when the plugin returned a message; the message is
            // escaped, while the surrounding bold markup is kept as HTML.
            if(returnJSON.has("message")){ // No I18N
            	Row historyRow = new Row("WorkOrderHistory");                          // No I18N
                historyRow.set("WORKORDERID", entityId);                               // No I18N
                historyRow.set("OPERATIONOWNERID", technicianID);                      // No I18N
                historyRow.set("OPERATION", "ACTION RESULT");                          // No I18N
                historyRow.set("DESCRIPTION", invokeMsg+"</br> Message: <b>"+escapeHtml(returnJSON.getString("message"))+"</b>");    // No I18N
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis())); // No I18N
                DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                historyDO.addRow(historyRow);
                ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
                logger.log(Level.INFO, "Return Message in Request Action Menu Invocation :: {0}",returnJSON.getString("message"));
            }
            // The "operation" array is required: if it is absent, getJSONArray throws, the catch
            // below swallows it, and only the history entry above remains.
            JSONArray operationArr = returnJSON.getJSONArray("operation");
            logger.log(Level.FINE, "Return JSON in Request Action Menu Invocation :: {0}",operationArr);
            // Operations run in array order, and each one runs against the request's state as left
            // by the earlier ones.
            for(int p=0;p<operationArr.length();p++){
                JSONObject jsonObj = (JSONObject) operationArr.get(p);
                String operationName = jsonObj.getString("OPERATIONNAME"); // No I18N
                JSONArray inputDataArray = jsonObj.getJSONArray("INPUT_DATA");  // No I18N
                if( "ADD_NOTE".equalsIgnoreCase(operationName)) // No I18N
                {
                    for(int k=0; k<inputDataArray.length();k++){
                        JSONObject notesObj = (JSONObject) inputDataArray.get(k);                   
                        if(notesObj.has("notes")) // No I18N
                        {
                            // Each "notes" value is itself a JSON string, so it is parsed a second
                            // time; only notes carrying a notestext key are added, and every key
                            // of the note is passed to addNote as a property.
                            String notesText = notesObj.getString("notes"); // No I18N
                            JSONObject noteObj = new JSONObject(notesText);
                            Properties elementProps = new Properties();
                            if(noteObj.has("notestext")){ // No I18N
                                Iterator itr = noteObj.keys();
                                while(itr.hasNext())
                                {
                                    String key = (String)itr.next();
                                    String value = noteObj.getString(key);
                                    elementProps.put(key,value);
                                }
                                SDPAPIRequestUtil.getInstance().addNote(requestID,elementProps,technicianID,"ForActionPlugIn");
                            }
                        }
                    }
                }                             
                else if( "EDIT_REQUEST".equalsIgnoreCase(operationName)) // No I18N
                {                	
                    Properties detailsProp = new Properties();
                    // Only the first INPUT_DATA element is used; keys and values are trimmed, and
                    // values are converted with toString so that numbers and booleans are accepted
                    // as field values.
                    JSONObject updateReqObj = (JSONObject) inputDataArray.get(0);
                    Iterator<String> iter = (Iterator<String>) updateReqObj.keys();
                    while(iter.hasNext())
                    {
                    	String key = iter.next();
                    	String value = updateReqObj.get(key).toString();
                    	detailsProp.put(key.trim(),value.trim());
                    }
                    updateRequest(requestID, detailsProp, operationName);
                }
                else{
                	// Every operation name other than ADD_NOTE and EDIT_REQUEST gets here. The
                	// subject and content of the Approval_Request notification are loaded first;
                	// for names other than the two approval operations below, nothing further
                	// happens.
                	DataObject dob = NotificationUtil.getInstance().getNotificationDetails("Approval_Request");
                	Row nRow = dob.getRow("NotificationContent");
                	Long approvalNotificaionId = (Long) nRow.get("NOTIFICATIONCONTENTID");
                	String subject = null;
                    String description = null;
                	SelectQuery nQeury = new SelectQueryImpl(Table.getTable("NotificationContent"));
                	nQeury.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
                	nQeury.addSelectColumn(Column.getColumn("NotificationContent", "CONTENT"));
                	nQeury.addSelectColumn(Column.getColumn("NotificationContent", "SUBJECT"));
                	Criteria nCr = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), approvalNotificaionId, 0);
                	nQeury.setCriteria(nCr);
                	DataObject nContent = DataAccessUtil.getInstance().get(nQeury);
                	Row r = nContent.getRow("NotificationContent");
                	subject = (String) r.get("SUBJECT");
                	description = (String) r.get("CONTENT");
                	String editingStatus = WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "EDITING_STATUS", new Long(requestID), "WORKORDERID").toString();
                	Long template_id =  Long.valueOf(WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", new Long(requestID), "WORKORDERID").toString());
                	// autosend starts false, so for a request that is not a service-catalog
                	// request, sendNotification stays false and approvers are submitted without
                	// notification.
                	Boolean autosend = false;
                	Boolean sendNotification = (!editingStatus.equals("1") && autosend) ? true : false;
                	if( "ADD_APPROVAL_STAGE".equalsIgnoreCase(operationName))
                	{
                		logger.log(Level.INFO, "In function ADD_APPROVAL_STAGE");
                		// Non-catalog requests allow only StageOne; catalog requests map stage
                		// numbers 1 to 5 to the keys StageOne through StageFive.
                		boolean isCatalog = ServiceCatalogUtil.getInstance().isServiceRequest(Long.valueOf(requestID));
                		HashMap app = new HashMap();
                		app.put(1, "StageOne");
                		if(isCatalog){
                			autosend = (ServiceCatalogUtil.getInstance().isAutoApprovalEnabled(template_id) && !editingStatus.equals(1));
                        	sendNotification  = (!editingStatus.equals("1") && autosend);
                			app.put(2, "StageTwo");
                			app.put(3, "StageThree");
                			app.put(4, "StageFour");
                			app.put(5, "StageFive");
                		}
                		HashMap details = new HashMap();
                		// i walks the INPUT_DATA elements, and only the first app.size() elements
                		// are read. j carries the stage number across elements, so the stages must
                		// appear in ascending order.
                		for (int j = 0, i = 0; i < inputDataArray.length(); i++)
                		{
                			logger.log(Level.INFO, "In function ADD_APPROVAL_STAGE:: LOOP"+(i+1));
                			if( i < app.size())
                			{
                				JSONObject approvalObj = (JSONObject) inputDataArray.get(i);
                    			JSONArray approval = null;
                    			// Moves j forward until the element holds the next stage key;
                    			// after the loop, j equals that stage's number. Example: an
                    			// element with only "StageTwo", starting from j=0, fails at
                    			// StageOne (j becomes 1), matches StageTwo, and leaves j=2, giving
                    			// STAGEID "2".
                    			while(approval == null)
                    			{
                    				 if(approvalObj.has((String) app.get(j+1)))
                         			 {
                         				 approval = approvalObj.getJSONArray((String) app.get(j+1));
                         			 }
                    				 j++;
                    			}
                    			for(int k=0; k<approval.length(); k++)
                    			{
                    				logger.log(Level.INFO, "In function ADD_APPROVAL_STAGE:: SECOND LOOP"+(k+1));
	                    			 String value = (String) approval.get(k);
	                    			 // The placeholders are resolved to the approver for this
	                    			 // request's personality and then to that user's email; a
	                    			 // missing or malformed address is sent as the literal
	                    			 // "INVALID".
	                    			 if( value.equalsIgnoreCase("$DEPT_HEAD$") || value.equalsIgnoreCase("$REPORTING_TO$"))
	                    			 {
	                    				 Long userid = SDPAPIRequestUtil.getInstance().getApprIdforApproverName(value, WorkOrderUtil.getInstance().getWorkOrderPersonality(Long.valueOf(requestID)));
	                    				 String email = ServiceDeskUtil.getInstance().getUserEMailID(userid);
	                    				 email = (email!=null && !"".equals(email))? email.trim() : "INVALID";
		                    			 if (!MailProcessor.getInstance().isValidMailID(email))
		                    			 {
		                    				 email = "INVALID";
		                    			 }
		                    			details.put("TO", email);
	                    			 }
	                    			 else
	                    			 {
	                    				value = (value!=null && !"".equals(value))? value.trim() : "INVALID";
	                    				if (!MailProcessor.getInstance().isValidMailID(value))
		                    			 {
		                    				 value = "INVALID";
		                    			 }
	                    				details.put("TO", value);
	                    			 }
	                    			
	                    			// details is reused for every approver, so each put overwrites
	                    			// the previous approver's values before each submission.
	                    			details.put("SENDNOTIFICATION", Boolean.toString(sendNotification));
				            		details.put("ITEMID", requestID);
				            		details.put("DESCRIPTION", description);
				            		details.put("SUBJECT", subject);
				            		details.put("contentType", "text/html"); 
				            		details.put("userID", technicianID.toString());
				            		details.put("STAGEID", String.valueOf(j));
				            		// An approver is submitted only when its stage is at or after
				            		// the request's current approval stage. For example, with
				            		// current stage 2, StageOne approvers are skipped and StageTwo
				            		// approvers are submitted.
				            		if(j >= ApprovalUtil.getInstance().getCurrentStage(new Long(requestID)))
				            		{
				            			ApprovalUtil.getInstance().submitForApproval(details,"Request");
				            		}
                    			}
                			}           			
                		}                 
                	}
                	else if("ADD_APPROVAL".equalsIgnoreCase(operationName))
                	{
                		logger.log(Level.INFO, "In function ADD_APPROVAL");
                		boolean isCatalog = ServiceCatalogUtil.getInstance().isServiceRequest(Long.valueOf(requestID));
                		if(isCatalog){
                			// Recomputed only for catalog requests, from the template's
                			// auto-approval setting; otherwise the earlier false value stands.
                			autosend = (ServiceCatalogUtil.getInstance().isAutoApprovalEnabled(template_id) && !editingStatus.equals(1));
                        	sendNotification  = (!editingStatus.equals("1") && autosend);
                		}
                		HashMap details = new HashMap();       			
                		for(int i=0; i<inputDataArray.length(); i++)
                		{
                			logger.log(Level.INFO, "In function ADD_APPROVAL:: LOOP"+(i+1));
                			 // Each INPUT_DATA entry is a single approver string, either an email
                			 // address or one of the two placeholders, resolved the same way as in
                			 // the stage branch.
                			 String value = (String) inputDataArray.get(i);
                			 if( value.equalsIgnoreCase("$DEPT_HEAD$") || value.equalsIgnoreCase("$REPORTING_TO$"))
                			 {
                				 Long userid = SDPAPIRequestUtil.getInstance().getApprIdforApproverName(value, WorkOrderUtil.getInstance().getWorkOrderPersonality(Long.valueOf(requestID)));
                				 String email = ServiceDeskUtil.getInstance().getUserEMailID(userid);
                				 email = (email!=null && !"".equals(email))? email.trim() : "INVALID";
                				 if(!MailProcessor.getInstance().isValidMailID(email)){
                					 email = "INVALID";
                				 }
	                    		 details.put("TO", email);
                			 }
                			 else
                			 {
                				 value = (value!=null && !"".equals(value))? value.trim() : "INVALID";
                				 if (!MailProcessor.getInstance().isValidMailID(value))
    	                    	 {
    	                    		 value = "INVALID";
    	                    	 }
                				 details.put("TO", value);
                			 }
                			details.put("SENDNOTIFICATION", Boolean.toString(sendNotification));
			            	details.put("ITEMID", requestID);
			            	details.put("DESCRIPTION", description);
			            	details.put("SUBJECT", subject);
			            	details.put("contentType", "text/html"); 
			            	details.put("userID", technicianID.toString());
			            	// Plain approvals carry no stage, and each approver is submitted with
			            	// no current-stage check.
			            	details.put("STAGEID", null);
			            	ApprovalUtil.getInstance().submitForApproval(details,"Request");
               					
               			}
                	}        	               	
                }
    		}  	
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * This method is used to fetch the Entity value details as a JSONObject
     * @param entityId
     * @param additionalProps
     */
    protected JSONObject fetchEntityAsJSON(Long entityId,HashMap additionalProps) {
    	// Builds the JSON from the API's request details for the plugin context, then adds
    	// resource information, before parsing it.
    	try {  
    		LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(entityId.toString(),"ForActionPlugIn");
			String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails,"Success");
			entityJSONString =SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(entityId.toString(), entityJSONString);
			JSONObject jsonObject = new JSONObject(entityJSONString);
			// The inner try lets the entity JSON be returned even when adding the login name or
			// user name fails; LOGGEDIN_USER_NAME is added only when a logged-in user id exists.
			try{
				String login_Name = HdServiceDeskUtil.getInstance().getLoginName();
				jsonObject.put("LOGIN_NAME", login_Name); // No I18N
				
				Long technicianID = ServiceDeskUtil.getInstance().getUserId(); //User id of the logged in user
				if(technicianID != null){
				    String logged_in_sup_name = ServiceDeskUtil.getInstance().getUserName(technicianID);
				    jsonObject.put("LOGGEDIN_USER_NAME",logged_in_sup_name); // No I18N
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			// A failure while building the JSON gives null, so callers must handle a null entity.
			return null;
		}
    }
    
    /**
     * This method is used to fetch the old Entity value details in DataObject as a JSONObject
     * @param oldWODO
     * @param requestID
     */
    protected JSONObject fetchOldDataObjectAsJSON(DataObject oldWODO,String requestID) {
    	// Produces the same JSON shape as fetchEntityAsJSON, but from a DataObject the caller
    	// already holds, so a request's earlier state can be compared with its current one.
    	try {
			LinkedHashMap hashOutput = new LinkedHashMap();
			RequestOperationUtil.getInstance().generateGetDetails(oldWODO,hashOutput,requestID,"ForActionPlugIn");
			// The operation status entry is removed from the generated map before it is turned
			// into a response string.
			SDPAPIRequestUtil.getInstance().removeOperationStatus(hashOutput);
			String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(hashOutput, "Success");
			entityJSONString = SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(requestID,entityJSONString);
			JSONObject jsonObject = new JSONObject(entityJSONString);
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }

    /**
     * This method will return the details must be updated in the JSON format
     *
     * @param firstObj
     * @param secondObj
     */
    protected JSONObject getDiffJSONObject(JSONObject firstObj, JSONObject secondObj) {

        // Reports only keys present in both objects whose string values differ; keys found only in
        // secondObj are ignored. Example: first {"a":"1","b":"2"} with second
        // {"a":"1","b":"3","c":"4"} gives {"b":{"OLD":"2","NEW":"3"}}.
        JSONObject diffObj = new JSONObject();
        try {
            Iterator iter = firstObj.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                // Values are cast to String, so a non-string value throws ClassCastException; the
                // catch then returns whatever differences were collected before that key.
                String firstObjVal = (String) firstObj.get(key);
                String secondObjVal = null;
                if (secondObj.has(key)) {
                    secondObjVal = (String) secondObj.get(key);
                }
                if (secondObjVal != null && !(firstObjVal.equals(secondObjVal))) {
                    JSONObject valObj = new JSONObject();
                    valObj.put("OLD", firstObjVal);
                    valObj.put("NEW", secondObjVal);
                    diffObj.put(key, valObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return diffObj;
    }  
    
    /**
     * Records an "ACTION" entry in the request's history naming the invoked menu or automatic
     * action. It builds the message and owner the same way handleReturnOperation does, but it does
     * not escape anything and does not need a plugin reply.
     */
    protected void handlePreInvokeAction(Long entityId, ExecutorData executorData){
    	try{
    		ExecutorData data = executorData; //No I18N
	      	HashMap additionalProps=data.getAdditionalProps();
	    	String invokeMsg = ""; // NO I18N
	    	if (additionalProps != null && additionalProps.containsKey("isFromAutoIntegration")) {
	    		invokeMsg="Action Executed is  :<b>"+additionalProps.get("actionName")+"</b>"; // NO I18N
	    	}
	    	else{
	    		invokeMsg="Menu Invoked is  :<b>"+additionalProps.get("MENUNAME")+"</b>"; // NO I18N
	    	}
	    	Long technicianID = ServiceDeskUtil.getInstance().getUserId();
            if(technicianID == null)
            {
                technicianID = (Long) DBUtilities.getInstance().getResultObject("AaaUser",
                        new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),
                        HdServiceDeskUtil.getMandatoryUser(), 0), "USER_ID"); // No I18N
            }
            Row historyRow = new Row("WorkOrderHistory");                          // No I18N
            historyRow.set("WORKORDERID", entityId);                               // No I18N
            historyRow.set("OPERATIONOWNERID", technicianID);                      // No I18N
            historyRow.set("OPERATION", "ACTION");                          // No I18N
            historyRow.set("DESCRIPTION", invokeMsg);    // No I18N
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis())); // No I18N
            DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            historyDO.addRow(historyRow);
            ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Returns the request's permission result for the current user. The "not found" exception is
     * thrown inside the try, so it is caught and rethrown as the generic permission-check error;
     * callers see only that message.
     */
    private boolean checkUserAccess(String requestID) throws SDPAPIException{
    	boolean access = false;
    	try{
    		DataObject woDO = reqHandler.getWOPersonality(requestID);
            
            // An empty personality DataObject, or one without a WorkOrder table, is treated as a
            // request that does not exist.
            if((woDO.isEmpty())||((!woDO.containsTable("WorkOrder")))){
                logger.log(Level.SEVERE,"No request found for ID - "+requestID);
                throw new SDPAPIException("No request found for ID - "+requestID);
            }
            access =WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(Long.parseLong(requestID)), woDO);

    	}catch(Exception e) {
            logger.log(Level.SEVERE,"Error when checking permissions for request - "+requestID,e);
            throw new SDPAPIException("Error when checking permissions for request - "+requestID);
        }
    	return access;		
    }

    
	/**
	 * Applies resource information to the properties first, then updates the request through the
	 * API for the plugin context. Failures go to logAndThrowAPIException; otherwise the API's
	 * update result is returned.
	 */
	public Boolean updateRequest(String requestID, Properties detailsProp, String operationName) throws SDPAPIException {
		Boolean isUpdated = false;
		try {	
			detailsProp = SDPAPIRequestUtil.getInstance().setResourceInfonInProps(detailsProp);
			 
			 isUpdated = SDPAPIRequestUtil.getInstance().updateRequest(
			 		requestID, detailsProp, operationName, "ForActionPlugIn");
			 }
		 catch (Exception e) {
	            SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Error when editing request details", e);
	        }
	    return isUpdated;
	}
	
	/**
	 * Returns a JSON object keyed by MENUID that holds each menu detail object the current user
	 * may see for the request template in additionalProps. Any exception leaves the menus
	 * collected so far.
	 */
	public JSONObject getAllowedMenus(HashMap additionalProps){	    	
    	JSONObject allowedMenus = new JSONObject();
    	try{
	    	JSONObject menusObj = RequestActionExecutionUtil.getInstance().getAllMenuDetails();
	    	JSONArray menusArray = menusObj.getJSONArray("MENUS"); // No I18N
	    	Long templateId = (Long) additionalProps.get("TEMPLATEID"); // No I18N
			Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			// Roles are looked up once, and each menu's ROLES keys are matched against this
			// table's keys as Long values.
			Hashtable roleTable = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
			
			for(int i=0; i<menusArray.length(); i++){
				boolean isMenuAllowed = false;
				JSONObject menuDetObj = menusArray.getJSONObject(i);
				JSONObject allowedTemplates = new JSONObject();
				// FOR_TEMPLATES selects the template kind when a menu lists no specific templates:
				// 1 means any template, 2 means non-catalog templates only, 3 means catalog
				// templates only. Any other value hides the menu.
				int forTemp = menuDetObj.getInt("FOR_TEMPLATES"); // No I18N
				// Disabled menus are never added, because isMenuAllowed stays false.
				if(menuDetObj.getBoolean("ISENABLED")){ // No I18N
				
					if(menuDetObj.has("TEMPLATES")){ // No I18N
						allowedTemplates = menuDetObj.getJSONObject("TEMPLATES"); // No I18N
					}
					JSONObject allowedRoles = new JSONObject();
					if(menuDetObj.has("ROLES")){ // No I18N
						allowedRoles = menuDetObj.getJSONObject("ROLES"); // No I18N
					}
					
					// An empty ROLES object allows every user; otherwise the user needs at least
					// one listed role.
					if(allowedRoles.length()!=0){
						Iterator rolesIter = allowedRoles.keys();
						while(rolesIter.hasNext()){
							Long role = new Long(rolesIter.next().toString());
							if(roleTable.containsKey(role)){
								isMenuAllowed = true;
								break;
							}
						}
					}
					else{
						isMenuAllowed = true;
					}
					// Example: a role-allowed menu with no TEMPLATES and FOR_TEMPLATES 3 on a
					// non-catalog template fails every condition, so it is hidden.
					if(allowedTemplates.length()==0 && isMenuAllowed){
						if(forTemp==1 || (forTemp==2 && !isCatalogTemplate) || (forTemp==3 && isCatalogTemplate)){
							isMenuAllowed = true;
						}
						else{
							isMenuAllowed = false;
						}
					}
					else if(allowedTemplates.length()>0 && isMenuAllowed){
						isMenuAllowed = false;
						Iterator tempIter = allowedTemplates.keys();
						while(tempIter.hasNext()){
							Long template = new Long(tempIter.next().toString());
							if(templateId.equals(template)){
								isMenuAllowed = true;
								break;
							}
						}
					}
				}
				if(isMenuAllowed){
					allowedMenus.put(menuDetObj.get("MENUID").toString(), menuDetObj);
				}
			}	    	
			
			logger.log(Level.FINE, "Allowed Menus for the Request Template ::: {0}",allowedMenus);
    	}
    	catch (Exception ex){
    		ex.printStackTrace();
    	}
    	return allowedMenus;
    }	
}
