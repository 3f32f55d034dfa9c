/*
 * Runs the request side of the action plug-in: it logs action invocations and results in
 * WorkOrderHistory, applies the operations an action returns, serializes a request to JSON, diffs
 * JSON snapshots and filters menus for the user and template. handleReturnOperation dispatches on
 * each returned OPERATIONNAME. Approval operations pass through ifSetApproval, which may delete
 * pending approvals, then addApprovalDetails, which resolves an approver to an address, and
 * filterEmailsConfiguredForApprovalStage, which drops addresses already pending at the stage,
 * before submitForApproval. Stage names StageOne to StageFive map to stages 1 to 5. Most methods
 * catch and print their exceptions, so failures surface as partial effects or null or empty
 * results.
 */
package com.calvodex.servicedesk.actionplugin.workorder;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.mailutils.MailProcessor;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.servlet.workorder.RequestHandler;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIAssociatedApplicationsUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

 /**
  * Specializes ActionExecutor for requests; the module name goes unchanged to the superclass, and
  * the overriding methods below supply the request-specific behavior.
  */
 public class WorkorderActionExecutor extends ActionExecutor
 {
private HashMap<String, String[]> columnMap = new HashMap<>();
	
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
        
    RequestHandler reqHandler = new RequestHandler();

	public WorkorderActionExecutor(String module) throws Exception
	{
		super(module);
	}

	/**
	 * Applies an action's returned JSON to request entityId. A "message" is stored as an ACTION
	 * RESULT history entry, then each element of "operation" is handled by its OPERATIONNAME, with
	 * INPUT_DATA carrying the payload. The whole body sits in one try, so the first exception ends
	 * processing of the remaining operations and is only printed, while operations handled before
	 * it keep their effects.
	 */
	@Override
	public void handleReturnOperation(Long entityId,JSONObject returnJSON,ExecutorData executorData)
	{
            try
            {	
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                HashMap additionalProps = executorData.getAdditionalProps();
                String invokeMsg = "";
                JSONObject action_json = new JSONObject();
                // Only the presence of isFromAutoIntegration matters, not its value: it selects
                // the generic action label and the actionName entry; otherwise the external-action
                // label and MENUNAME are used, with NAME null when there are no additional
                // properties.
                if(additionalProps != null && additionalProps.containsKey("isFromAutoIntegration"))
                {
                   action_json.put("OPERATION_INVOKE", bnd.getString("common.action.name"));
                   action_json.put("NAME", additionalProps.get("actionName"));
                }
                else
                {
                    action_json.put("OPERATION_INVOKE", bnd.getString("sdp.request.externalaction.actionname"));
                    action_json.put("NAME", additionalProps != null ? additionalProps.get("MENUNAME") : null);
                }
     		// Without a user in the current context, the owner falls back to the AaaUser whose
     		// FIRST_NAME equals the mandatory user name, so the history row below still gets an
     		// OPERATIONOWNERID.
     		Long technicianID = ServiceDeskUtil.getInstance().getUserId();
     		if(technicianID == null){
				technicianID = (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), HdServiceDeskUtil.getMandatoryUser(), QueryConstants.EQUAL), "USER_ID");
			}

			String requestID = entityId.toString();

				// History is written here only when the action returned a message; action_json
				// gains MESSAGE and becomes the row's DESCRIPTION, pairing with the ACTION row
				// that handlePreInvokeAction writes without a message.
				if(returnJSON.has("message"))
				{
                                        action_json.put("MESSAGE", returnJSON.getString("message"));
                                        
					Row historyRow = new Row("WorkOrderHistory");
					historyRow.set("WORKORDERID", entityId);
					historyRow.set("OPERATIONOWNERID", technicianID);
					historyRow.set("OPERATION", "ACTION RESULT");
					historyRow.set("DESCRIPTION", action_json.toString());
					historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
					DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
					historyDO.addRow(historyRow);
					ResourcesUtil.getInstance().add(historyDO);
					logger.log(Level.INFO,"Return Message in Request Action Menu Invocation :: {0}",returnJSON.getString("message"));
				}

				// Elements must be objects carrying OPERATIONNAME and INPUT_DATA; getString and
				// getJSONArray throw on a missing key, which ends the loop through the outer
				// catch.
				JSONArray operationArr = returnJSON.optJSONArray("operation");
				logger.log(Level.FINE,"Return JSON in Request Action Menu Invocation :: {0}",operationArr);
				 //operationJSON object will contain details about the operation that has to be performed.
				 //Each operationJSON will contain the name of the operation and inputData, which is again an JSONArray (for bulk operations)
				 for(int p=0;p<operationArr.length();p++)
				 {
						 JSONObject jsonObj = (JSONObject) operationArr.get(p);
						 String operationName = jsonObj.getString("OPERATIONNAME");
						 JSONArray inputDataArray = jsonObj.getJSONArray("INPUT_DATA");
                                                 // send_immediately is read as a string and later
                                                 // compared with "true" ignoring case; when absent or
                                                 // any other value, the notification decision is left
                                                 // to the catalog rule below.
                                                 String send_immediately = "false";
                                                 if(jsonObj.has("send_immediately"))
                                                     send_immediately = jsonObj.getString("send_immediately");
                                                 // ADD_NOTE: an INPUT_DATA element may carry "notes"
                                                 // whose value is itself JSON text and is parsed a
                                                 // second time. Elements without "notes", or whose
                                                 // parsed object lacks "notestext", are skipped
                                                 // silently.
                                                 if("ADD_NOTE".equalsIgnoreCase(operationName))
                                                 {                                                     
                                                     for(int k=0;k<inputDataArray.length();k++)
                                                     {
									JSONObject notesObj = (JSONObject) inputDataArray.get(k);
									if(notesObj.has("notes"))
									{
                                                                            String notesText = notesObj.getString("notes");
                                                                            JSONObject noteObj = new JSONObject(notesText);   
                                                                            Properties elementProps = new Properties();
                                                                            if(noteObj.has("notestext"))
                                                                            {                                                                                
                                                                                // Every key of the parsed note, not only notestext,
                                                                                // becomes a note property. Example: notes
                                                                                // "{\"notestext\":\"Done\",\"ispublic\":\"true\"}"
                                                                                // yields notestext=Done and ispublic=true for
                                                                                // addNote.
                                                                                Iterator itr = noteObj.keys();
                                                                                while(itr.hasNext())
                                                                                {
                                                                                    String key = (String)itr.next();
                                                                                    String value = noteObj.getString(key);
                                                                                    elementProps.put(key, value);
                                                                                }
                                                                                // Each qualifying element adds a separate note,
                                                                                // owned by the technician id resolved above.
                                                                                SDPAPIRequestUtil.getInstance().addNote(requestID, elementProps, technicianID,"ForActionPlugIn");
                                                                            }                                                                            
									}
                                                     }
                                                 }
                                                 else if("EDIT_REQUEST".equalsIgnoreCase(operationName))
                                                 {
                                                        // EDIT_REQUEST reads only the first INPUT_DATA
                                                        // element; its keys and stringified values are
                                                        // trimmed into request properties, so " status ":"
                                                        // Closed " becomes status=Closed and a number 5
                                                        // becomes "5".
                                                        Properties detailsProp = new Properties();
                                                        JSONObject updateReqObj = (JSONObject) inputDataArray.get(0);
                                                        Iterator<String> iter = updateReqObj.keys();
                                                        while (iter.hasNext()) {
                                                            String key = iter.next();
                                                            String value = updateReqObj.get(key).toString();
                                                            detailsProp.put(key.trim(), value.trim());
                                                        }
                                                        boolean is_empty_crit = false;
                                                        // is_empty_crit comes from the executor's additional
                                                        // properties and defaults to false; updateRequest
                                                        // turns true into skip_CT_update "true".
                                                        if(additionalProps.containsKey("is_empty_crit"))
                                                            is_empty_crit = (Boolean) additionalProps.get("is_empty_crit");
                                                        updateRequest(requestID, detailsProp, operationName,is_empty_crit);                                                       
                                                 }
						 else
						 {
							// Any other OPERATIONNAME lands here. The subject and content of the
							// Approval_Request notification are loaded first and reused as the
							// SUBJECT and DESCRIPTION of every approval mail; a name matching none
							// of the four approval operations passes through this setup and then
							// does nothing.
							DataObject dob = NotificationUtil.getInstance().getNotificationDetails("Approval_Request");
							Row nRow = dob.getRow("NotificationContent");
							Long approvalNotificaionId = (Long) nRow.get("NOTIFICATIONCONTENTID");
							String subject = null;
							String description = null;
							//Getting the Content and Subject of the Notification to be sent
							SelectQuery nQeury = new SelectQueryImpl(Table.getTable("NotificationContent"));
							nQeury.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
							nQeury.addSelectColumn(Column.getColumn("NotificationContent", "CONTENT"));
							nQeury.addSelectColumn(Column.getColumn("NotificationContent", "SUBJECT"));
							Criteria nCr = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), approvalNotificaionId , QueryConstants.EQUAL);
							nQeury.setCriteria(nCr);
							DataObject nContent = DataAccessUtil.getInstance().get(nQeury);
							Row r = nContent.getRow("NotificationContent");
							subject = (String) r.get("SUBJECT");
							description = (String)r.get("CONTENT");

							// An EDITING_STATUS of "1" blocks notification under both rules below;
							// the template id feeds the auto-approval check.
							String editingStatus = WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates","EDITING_STATUS",new Long(requestID),"WORKORDERID").toString();
                                                        Long template_id  = Long.valueOf(WorkOrderUtil.getInstance().getRequestValue("WorkOrder","TEMPLATEID",new Long(requestID),"WORKORDERID").toString());
							boolean sendNotification = false;
                                                        // For service-catalog requests sendNotification
                                                        // follows isAutoApproval; send_immediately "true"
                                                        // then forces it on. Example: a non-catalog request
                                                        // with send_immediately "true" and EDITING_STATUS
                                                        // "0" notifies, while with EDITING_STATUS "1" it
                                                        // stays false either way.
                                                        boolean isCatalog = ServiceCatalogUtil.getInstance().isServiceRequest(Long.valueOf(requestID));
                                                        if(isCatalog)
                                                            sendNotification = ApprovalUtil.getInstance().isAutoApproval(entityId,template_id) && !editingStatus.equals("1");
                                                        if("true".equalsIgnoreCase(send_immediately) && !editingStatus.equals("1")) 
                                                            sendNotification = true;
							// Stage operations: INPUT_DATA holds objects keyed by stage name, each
							// mapping to an array of approvers. SET_APPROVAL_STAGE first runs
							// ifSetApproval, whose false result for an already approved or denied
							// request skips adding; the timer is stopped afterwards whether or not
							// approvers were added.
							if("ADD_APPROVAL_STAGE".equalsIgnoreCase(operationName) || "SET_APPROVAL_STAGE".equalsIgnoreCase(operationName))
							{
                                                                boolean addApprovers = true;
                                                                if("SET_APPROVAL_STAGE".equalsIgnoreCase(operationName))
                                                                {
                                                                    logger.log(Level.INFO,"In function SET_APPROVAL_STAGE");
                                                                    addApprovers = ifSetApproval(operationName,requestID,inputDataArray);
                                                                }
                                                                if(addApprovers)
                                                                {
                                                                    logger.log(Level.INFO,"In function ADD_APPROVAL_STAGE");
                                                                    // Non-catalog requests accept only StageOne, catalog
                                                                    // requests StageOne to StageFive. app.size() also
                                                                    // limits how many INPUT_DATA objects are read, to 1
                                                                    // or 5; later ones are skipped.
                                                                    HashMap app = new HashMap();
                                                                    app.put(1, "StageOne");
                                                                    if(isCatalog)
                                                                    {
                                                                        app.put(2, "StageTwo");
                                                                        app.put(3, "StageThree");
                                                                        app.put(4, "StageFour");
                                                                        app.put(5, "StageFive");
                                                                    }

                                                                    HashMap details = new HashMap();
                                                                    // currentStage is shared across elements, so stages
                                                                    // must appear in ascending order: each object is
                                                                    // matched to the first stage name it contains after
                                                                    // the previous object's stage. Example on a catalog
                                                                    // request: [{StageTwo},{StageOne}] uses stage 2,
                                                                    // then the second object finds none of StageThree to
                                                                    // StageFive, currentStage reaches 6 and the loop
                                                                    // stops.
                                                                    int currentStage = 0;
                                                                    for(int i=0;i<inputDataArray.length(); i++)
                                                                    {
                                                                            if(i < app.size())
                                                                            {                
                                                                                JSONObject approvalObj = (JSONObject) inputDataArray.get(i);
                                                                                JSONArray approval = null;
                                                                                // The search advances one stage per pass; past the
                                                                                // mapped names the lookup finds nothing and the
                                                                                // search ends with currentStage at 6.
                                                                                while(approval == null && currentStage <= 5)
                                                                                {
                                                                                    currentStage++;
                                                                                    if(approvalObj.has((String)app.get(currentStage)))
                                                                                        approval = approvalObj.getJSONArray((String)app.get(currentStage));
                                                                                }

                                                                                // A stage past 5 ends the whole loop; stages earlier
                                                                                // than the request's current approval stage are
                                                                                // skipped, and the current or later stages are
                                                                                // submitted.
                                                                                if(currentStage > 5)
                                                                                    break;
                                                                                else if(currentStage >= ApprovalUtil.getInstance().getCurrentStage(new Long(requestID)))
                                                                                {
                                                                                   // Each approver entry is a string, either an
                                                                                   // address, $DEPT_HEAD$, $REPORTING_TO$ or an
                                                                                   // organization role name, resolved by
                                                                                   // addApprovalDetails; approvers are submitted one at
                                                                                   // a time.
                                                                                   for(int k=0;k<approval.length();k++) //Submit the approvals for Request
                                                                                   {
                                                                                           String value = (String) approval.get(k);

                                                                                           details = addApprovalDetails(value, requestID, String.valueOf(currentStage), description, subject, sendNotification);

                                                                                            // Addresses already pending at this stage are
                                                                                            // removed; an empty remainder means nothing is
                                                                                            // submitted, otherwise TO is replaced by the
                                                                                            // filtered list.
                                                                                            String toEmail = filterEmailsConfiguredForApprovalStage(details);
                                                                                            if(!toEmail.isEmpty())
                                                                                           {
                                                                                               details.put("TO", toEmail);
                                                                                               ApprovalUtil.getInstance().submitForApproval(details,"Request"); 
                                                                                           }
                                                                                   }
                                                                                }
                                                                            }                            
                                                                    }
                                                                }
								//Below for STOP_TIMER
								WorkOrderUtil.getInstance().stopTimer(Long.valueOf(Long.parseLong(requestID)));
							}
							else if("ADD_APPROVAL".equalsIgnoreCase(operationName) || "SET_APPROVAL".equalsIgnoreCase(operationName))
							{
                                                                // ADD_APPROVAL and SET_APPROVAL take a flat
                                                                // INPUT_DATA array of approver strings with no
                                                                // stage, so STAGEID stays null and filtering uses
                                                                // the request's current stage; SET_APPROVAL consults
                                                                // ifSetApproval first.
                                                                boolean addApprovers = true;
                                                                if("SET_APPROVAL".equalsIgnoreCase(operationName))
                                                                {
                                                                    logger.log(Level.INFO,"In function SET_APPROVAL");
                                                                    addApprovers = ifSetApproval(operationName,requestID,inputDataArray);
                                                                }
                                                                if(addApprovers)
                                                                {
                                                                    logger.log(Level.INFO,"In function ADD_APPROVAL");
                                                                    HashMap details = new HashMap();
                                                                    for(int i=0;i<inputDataArray.length();i++)
                                                                    {
                                                                        logger.log(Level.INFO,"In function ADD_APPROVAL:: LOOP"+(i+1));
                                                                        String value = (String) inputDataArray.get(i);

                                                                        details = addApprovalDetails(value, requestID, null, description, subject, sendNotification);

                                                                        String toEmail = filterEmailsConfiguredForApprovalStage(details);

                                                                        if(!toEmail.isEmpty())
                                                                       {
                                                                           details.put("TO", toEmail);
                                                                           ApprovalUtil.getInstance().submitForApproval(details,"Request");
                                                                       }

                                                                    }
                                                                }
								// As with the stage operations, the request timer is stopped
								// whether or not any approver was submitted.
								WorkOrderUtil.getInstance().stopTimer(Long.valueOf(Long.parseLong(requestID)));
							}
						 }
                        }
                                }catch(Exception e){
                            e.printStackTrace();
                        }
	}
        
        /**
         * to check if set approval can be done to the request or not 
         * if already a request has a set approval performed once and exist 
         * then allow it or not  
         * @param operationName
         * @param requestID
         * @param inputDataArray
         * @return 
         */
        private boolean ifSetApproval(String operationName,String requestID,JSONArray inputDataArray)
        {
            // Starts true and turns false only when the request's approval status is already
            // Approved or Denied. Otherwise it deletes pending approvals at a matching stage whose
            // approver is absent from the new list, provided every new entry resolves to a valid
            // address, so SET replaces rather than adds. Example: pending a@x at the current stage
            // with new list [b@x] deletes a@x; new list [a@x,b@x] keeps it, and the later filter
            // then submits only b@x.
            boolean addApprovers = true;
            HashMap app = new HashMap();
            app.put(1, "StageOne");
            app.put(2, "StageTwo");
            app.put(3, "StageThree");
            app.put(4, "StageFour");
            app.put(5, "StageFive");
            
            logger.log(Level.INFO,"In function SET_APPROVAL_CHECK");
            
            try
            {
                Object obj = WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates","APPR_STATUSID",new Long(requestID),"WORKORDERID");
                // A missing status becomes the text "null", which matches neither status id, so a
                // request without an approval status goes on to replacement.
                String approvalStatus = obj==null?"null":obj.toString();
                if(!(ApprovalUtil.getInstance().getApprStatusId("Approved").toString().equals(approvalStatus)) && !(ApprovalUtil.getInstance().getApprStatusId("Denied").toString().equals(approvalStatus)))
                {
                    // approvalId runs parallel to the pending list; slots for approvals that are
                    // kept stay null.
                    ArrayList appdetails = ApprovalUtil.getInstance().getPendingApprovals(requestID,true);
                    Long[] approvalId = new Long[appdetails.size()];
                    for(int j= 0; j<appdetails.size();j++){
                        HashMap pendingApproval = (HashMap)appdetails.get(j);
                        if("SET_APPROVAL_STAGE".equalsIgnoreCase(operationName))
                        {
                            // For stage replacement the new input is walked afresh for every
                            // pending approval, with the same ascending stage matching as
                            // handleReturnOperation but all five stage names whether or not the
                            // request is a catalog request; only the approver array of the pending
                            // approval's own stage is validated.
                            int currentStage = 0;
                            for(int i=0;i<inputDataArray.length(); i++)
                            {
                                    JSONObject approvalObj = (JSONObject) inputDataArray.get(i);
                                    JSONArray approval = null;
                                    while(approval == null && currentStage <= 5)
                                    {
                                        currentStage++;
                                        if(approvalObj.has((String)app.get(currentStage)))
                                        approval = approvalObj.getJSONArray((String)app.get(currentStage));
                                    }
                                    if(currentStage > 5)
                                        break;
                                    else if(new Long(pendingApproval.get("stage").toString()).longValue() == currentStage)
                                    {
                                       
                                       if(validateIDS(approval, requestID,pendingApproval.get("email").toString()))
                                           approvalId[j] = new Long(Long.valueOf(pendingApproval.get("id").toString()).longValue());
                                    }                           
                            }
                        }
                        else
                        {
                            // For SET_APPROVAL only pending approvals at the request's current
                            // stage are candidates, and the whole input array is the new approver
                            // list.
                            Long currentStage = ApprovalUtil.getInstance().getCurrentStage(new Long(requestID));
                            if(new Long(pendingApproval.get("stage").toString()).equals(currentStage) )
                            {
                                if(validateIDS(inputDataArray, requestID,pendingApproval.get("email").toString() ))
                                   approvalId[j] = new Long(Long.valueOf(pendingApproval.get("id").toString()).longValue());
                            }
                        }
                    }

                    // The list only serves to count selected ids; deleteApproval runs, as the
                    // System user, when at least one pending approval was chosen.
                    List<Long> myArrayList = new ArrayList<>();
                    for(Long s : approvalId)
                    {
                        if(s != null)
                            myArrayList.add(s);
                    }
                    if(myArrayList.size() > 0)
                   ApprovalUtil.getInstance().deleteApproval(approvalId,ServiceDeskUtil.getInstance().getUserID("System", true));
                }
                else{
                    addApprovers = false;
                }
            }
            catch(Exception e){
                // The exception is printed and addApprovers keeps its value, true unless already
                // cleared, so approvers are still added after a failed check.
                e.printStackTrace();
            }
            return addApprovers;
        }
        
        /**
         * Resolves one approver entry to a mail address and packs the map that submitForApproval
         * receives. $DEPT_HEAD$ and $REPORTING_TO$ resolve through the request's requester to a
         * user's address; a role name resolves to the user holding that role for the requester;
         * anything else is taken as an address. A null, empty or invalid result becomes "INVALID".
         * STAGEID is null for stage-less operations. On an exception the map is returned as filled
         * so far, possibly empty.
         */
        private HashMap addApprovalDetails(String value,String requestID,String stageid,String description,String subject,boolean sendNotification)
        {
            HashMap details = new HashMap();
            try
            {            
                Map<String,Long> allRoles = RoleUtils.getInstance().getAllRolesMap();

                // The two placeholders match ignoring case and are checked before role names.
                if(value.equalsIgnoreCase("$DEPT_HEAD$") || value.equalsIgnoreCase("$REPORTING_TO$"))
                {
                    Long userid = SDPAPIRequestUtil.getInstance().getApprIdforApproverName(value,WorkOrderUtil.getInstance().getWorkOrderPersonality(Long.valueOf(requestID)));        			
                    value = ServiceDeskUtil.getInstance().getUserEMailID(userid);
                    // A null address stays null here and becomes "INVALID" below; the log line is
                    // the only trace.
                    if(value == null)
                    {
                        logger.log(Level.INFO,"No $DEPT_HEAD$ or $REPORTING_TO$ is configured");
                    }
                }
                else if(allRoles.containsKey(value))   // role configured use case::     
                {
                    Long roleId = allRoles.get(value);
                    Long requesterId = null;
                    // With no requester on the request the role name is left unchanged and then
                    // goes through the same address check as a literal address.
                    requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(Long.valueOf(requestID));
                    if(requesterId != null){
                        // Only the first user returned for the role is used; any others holding it
                        // are not added.
                        Long userIdForRole = RoleUtils.getInstance().getOrgRoleUserFor(requesterId, roleId).get(0);
                        value = ServiceDeskUtil.getInstance().getUserEMailID(userIdForRole);
                    }

                }
                // Whitespace is trimmed only after resolution, so a placeholder or role name must
                // match exactly as given.
                value = value!= null && !"".equals(value) ?value.trim():"INVALID";    				
                if(! MailProcessor.getInstance().isValidMailID(value))
                {
                        value = "INVALID";
                }    				
                details.put("TO",value);   
                // SENDNOTIFICATION is stored as the text "true" or "false"; userID is the System
                // user's id, not the technician's.
                details.put("SENDNOTIFICATION", Boolean.toString(sendNotification));
                details.put("ITEMID",requestID);
                details.put("DESCRIPTION", description); 
                details.put("SUBJECT", subject);
                details.put("contentType", "text/html");
                details.put("userID", ServiceDeskUtil.getInstance().getUserID("System", true).toString()); //System User id of LoginID
                details.put("STAGEID",stageid);

            }
            catch(Exception e){
                e.printStackTrace();
            }
            return details;
        }
        
        /**
         * Returns true only when every value resolves to a valid address that differs from
         * emailid. An empty array returns true. If an error occurs midway, false is returned.
         */
        private boolean validateIDS(JSONArray inputDataArray,String requestID,String emailid)
        {
            int invalidIDs = 0;
            try
            {
                Map<String,Long> allRoles = RoleUtils.getInstance().getAllRolesMap();
                for(int i=0;i<inputDataArray.length();i++)
                {
                    String value = (String) inputDataArray.get(i);
                   
                    // Resolution repeats the steps of addApprovalDetails, so the comparison is
                    // made on the address that would actually be submitted.
                    if(value.equalsIgnoreCase("$DEPT_HEAD$") || value.equalsIgnoreCase("$REPORTING_TO$"))
                    {
                        Long userid = SDPAPIRequestUtil.getInstance().getApprIdforApproverName(value,WorkOrderUtil.getInstance().getWorkOrderPersonality(Long.valueOf(requestID)));        			
                        value = ServiceDeskUtil.getInstance().getUserEMailID(userid);
                    }
                    else if(allRoles.containsKey(value))   // role configured use case::     
                    {
                        Long roleId = allRoles.get(value);
                        Long requesterId = null;
                        requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(Long.valueOf(requestID));
                        if(requesterId != null){
                            Long userIdForRole = RoleUtils.getInstance().getOrgRoleUserFor(requesterId, roleId).get(0);
                            value = ServiceDeskUtil.getInstance().getUserEMailID(userIdForRole);
                        }

                    }
                    value = value!= null && !"".equals(value) ?value.trim():"INVALID";    				
                    if(! MailProcessor.getInstance().isValidMailID(value))
                    {
                            value = "INVALID";
                    }    				
                    // The match against emailid is exact and case-sensitive after trimming.
                    // Example: values [b@x] against pending a@x count 0 and return true; [a@x,
                    // b@x] count 1 and return false, keeping a@x's approval.
                    if("INVALID".equalsIgnoreCase(value)||value.equals(emailid))
                        invalidIDs++;

                }
            }
            catch(Exception e){
                invalidIDs++;
                e.printStackTrace();
            }
            if(invalidIDs>0)
               return false;
            else
               return true;
        }
	
	/**
	 * Serializes request entityId for the action: details fetched in the action plug-in view are
	 * wrapped as a success response, resource information is merged in, and LOGIN_NAME and
	 * LOGGEDIN_USER_NAME are copied from additionalProps. Those two puts have their own try, so a
	 * failure there still returns the request JSON; a missing entry leaves the key absent, since
	 * org.json removes a key put with null. Any earlier failure returns null.
	 */
	@Override
	public JSONObject fetchEntityAsJSON(Long entityId,HashMap additionalProps)
	{
            try{
                    LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(entityId.toString(),"ForActionPlugIn");
                    String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails,"Success");
                    entityJSONString = SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(entityId.toString(),entityJSONString);
                    JSONObject jsonObject = new JSONObject(entityJSONString);
                    try{
                        jsonObject.put("LOGIN_NAME", (String)additionalProps.get("LOGIN_NAME"));
                        jsonObject.put("LOGGEDIN_USER_NAME", (String)additionalProps.get("LOGGEDIN_USER_NAME"));
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                    return jsonObject;
            }
            catch(Exception e)
		{
		    e.printStackTrace();
		    return null;
		}
	}

	/**
	 * Builds the same JSON shape as fetchEntityAsJSON from a supplied DataObject snapshot instead
	 * of reloading the request; removeOperationStatus strips the operation status from the details
	 * before wrapping, and resource information is merged by requestID. Returns null on any
	 * failure.
	 */
	@Override
	protected JSONObject fetchOldDataObjectAsJSON(DataObject oldWODO,String requestID)
	{
		try
		{
			LinkedHashMap hashOutput= new LinkedHashMap();
                        RequestOperationUtil.getInstance().generateGetDetails(oldWODO, hashOutput,requestID,"ForActionPlugIn");
                         SDPAPIRequestUtil.getInstance().removeOperationStatus(hashOutput);
                        String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(hashOutput,"Success");
                        entityJSONString = SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(requestID,entityJSONString);
                        JSONObject jsonObject = new JSONObject(entityJSONString);
                        return jsonObject;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}	

	/**
	 * Reports keys of firstObj whose value in secondObj is present and different, as an OLD and
	 * NEW pair; keys only in secondObj, or missing from it, are ignored. Example: first {status:
	 * Open, priority: High} and second {status: Closed} give {status: {OLD: Open, NEW: Closed}}.
	 * Values are cast to String, so a non-string value ends the scan with an exception and the
	 * pairs found so far are returned.
	 */
	@Override
	protected JSONObject getDiffJSONObject(JSONObject firstObj,JSONObject secondObj)
	{
	JSONObject diffObj = new JSONObject();
            try{
                Iterator iter = firstObj.keys();
                while(iter.hasNext())
                {
                  String key = (String)iter.next();
                  String firstObjVal = (String)firstObj.get(key);
                  String secondObjVal = null;
                  if(secondObj.has(key))
                    secondObjVal = (String)secondObj.get(key);
                  if(secondObjVal != null)
                  {
                    if(!firstObjVal.equals(secondObjVal))
                    {
                        JSONObject valObj = new JSONObject();
                        valObj.put("OLD", firstObjVal);
                        valObj.put("NEW", secondObjVal);
                        diffObj.put(key, valObj);
                    }
                  }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
	return diffObj;
	}

	/**
	 * Records that an action is about to run on request entityId, as a WorkOrderHistory row with
	 * OPERATION "ACTION" and the same label and name choice as handleReturnOperation, but no
	 * message. The technician fallback matches too; failures are printed and not propagated.
	 */
	@Override
	public void handlePreInvokeAction(Long entityId,ExecutorData executorData)
	{
            try{
                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                     HashMap additionalProps = executorData.getAdditionalProps();
                      String invokeMsg = "";

                      JSONObject action_json = new JSONObject();
                      if(additionalProps != null && additionalProps.containsKey("isFromAutoIntegration"))
                      {
                         action_json.put("OPERATION_INVOKE", bnd.getString("common.action.name"));
                         action_json.put("NAME", additionalProps.get("actionName"));
                      }
                      else
                      {
                          action_json.put("OPERATION_INVOKE", bnd.getString("sdp.request.externalaction.actionname"));
                          action_json.put("NAME", additionalProps != null ? additionalProps.get("MENUNAME") : null);
                      }
                         Long technicianID = ServiceDeskUtil.getInstance().getUserId();
                           if(technicianID == null){
                             technicianID = (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), HdServiceDeskUtil.getMandatoryUser(), QueryConstants.EQUAL), "USER_ID");
                           }
                           Row historyRow = new Row("WorkOrderHistory");
                           historyRow.set("WORKORDERID", entityId);
                           historyRow.set("OPERATIONOWNERID", technicianID);
                           historyRow.set("OPERATION", "ACTION");
                           historyRow.set("DESCRIPTION", action_json.toString());
                           historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                           DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                           historyDO.addRow(historyRow);
                           ResourcesUtil.getInstance().add(historyDO);
            }
            catch(Exception e){
                e.printStackTrace();
            }
	}
	
	 /**
	  * Applies edited fields to the request through the API utility. skip_CT_update is "true" only
	  * when is_empty_crit is true, and setResourceInfonInProps supplies the properties actually
	  * sent. On failure the message is logged and written to the system log inside its own try, so
	  * a logging error is printed and does not skip handing the exception to
	  * logAndThrowAPIException.
	  */
	 public Boolean updateRequest(String requestID, Properties detailsProp, String operationName, boolean is_empty_crit) throws SDPAPIException
	    {
	    	Boolean isUpdated = false;
	    	try
	        {
	    		String skip_CT_update = "true";
	    		if(!is_empty_crit){
	    			skip_CT_update = "false";
	    		}
	    		detailsProp = SDPAPIRequestUtil.getInstance().setResourceInfonInProps(detailsProp);
	            isUpdated = SDPAPIRequestUtil.getInstance().updateRequest(requestID, detailsProp, operationName,"ForActionPlugIn",skip_CT_update);
	    	}
	        catch(Exception e)
	        {
				try{
					logger.log(Level.SEVERE,e.getMessage());
					ServiceDeskUtil.getInstance().populateSystemLog("Request", "Custom Trigger/Custom Menu", e.getMessage(), "-", 1, 2);
				}catch(Exception ue){
					logger.log(Level.SEVERE,"Exception occured while populating system log");
					ue.printStackTrace();
				}
	        	SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Error when editing request details", e);
	        }
	    	return isUpdated;
	    }

	/**
	 * Returns the menus the current user may see for the request template in additionalProps,
	 * keyed by MENUID. A menu must be enabled, pass the role check, which passes when ROLES is
	 * empty or any ROLES value is among the user's roles, and pass the template check: with no
	 * TEMPLATES, FOR_TEMPLATES 1 allows every template, 2 only non-catalog and 3 only catalog
	 * templates, other values deny; with TEMPLATES, its keys must include the template id. Menus
	 * are annotated in place with ISENABLED and HTML_FOUND. On an exception the menus collected so
	 * far are returned.
	 */
	@Override
	public JSONObject getAllowedMenus(HashMap additionalProps){
		
		JSONObject allowedMenus = new JSONObject();
		try{
			JSONObject menusObj = RequestActionExecutionUtil.getInstance().getAllMenuDetails();
			JSONArray menusArray = menusObj.getJSONArray("MENUS");
			// TEMPLATEID must be a Long; whether it is a catalog template drives the FOR_TEMPLATES
			// rule.
			Long templateId = (Long) additionalProps.get("TEMPLATEID");
			Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
			// Role names from the logged-in user's credential, compared with the values of each
			// menu's ROLES object.
			List roleList = AuthUtil.getUserCredential().getRoles();
			
			for(int i=0;i<menusArray.length();i++){
				boolean isMenuAllowed = false;
				JSONObject menuDetObj = menusArray.getJSONObject(i);
				JSONObject allowedTemplates = new JSONObject();
				int forTemp = menuDetObj.getInt("FOR_TEMPLATES");
				// The id of one associated application; menus bound to it get ISENABLED recomputed
				// from integration, module and role state instead of the stored flag.
				Long dcAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("DesktopCentral");
				if(menuDetObj.has("APP_ID"))
				{
					Long applicationId = menuDetObj.getLong("APP_ID");
					if(applicationId.equals(dcAppId))
					{
						boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
						// All three conditions are required: the application must be integrated,
						// the Assets module enabled, and the user must hold ViewInventoryWS.
						if(!isDCIntegrated || !ServiceDeskUtil.getInstance().isModuleEnabled("Assets") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")){
							menuDetObj.put("ISENABLED", false);
						}else{
							menuDetObj.put("ISENABLED", true);
						}
					}
				}
				if(menuDetObj.getBoolean("ISENABLED")){
					
					if(menuDetObj.has("TEMPLATES")){
						allowedTemplates = menuDetObj.getJSONObject("TEMPLATES");
					}
					JSONObject allowedRoles = new JSONObject();
					if(menuDetObj.has("ROLES")){
						allowedRoles = menuDetObj.getJSONObject("ROLES");
					}
					
					if(menuDetObj.has("HTML_LOAD")){
						// HTML_LOAD names a file under integration/resources beside the working
						// directory's parent; menus of three particular associated applications
						// use a per-application subfolder instead. HTML_FOUND records whether that
						// file exists.
						String htmlFilePath = System.getProperty("user.dir")+"/.."+File.separator+"integration"+ File.separator + "resources"+ File.separator+menuDetObj.getString("HTML_LOAD");
						if(menuDetObj.has("APP_ID"))
						{
							Long appId = menuDetObj.getLong("APP_ID");
							Long admpAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("ADManager Plus");
							if(appId.equals(admpAppId))
							{
								htmlFilePath = System.getProperty("user.dir")+"/.."+File.separator+"integration"+ File.separator + "resources"+ File.separator+"admp"+ File.separator+menuDetObj.getString("HTML_LOAD");
							}
							else if(appId.equals(dcAppId))
							{
                                                                htmlFilePath = System.getProperty("user.dir")+"/.."+File.separator+"integration"+ File.separator + "resources"+ File.separator+"dc"+ File.separator+menuDetObj.getString("HTML_LOAD");
                                                                // Loading this application's page also drops the
                                                                // current user's cached API entry for it.
                                                                CacheManager.getCacheRepository().removeCachedData("DESKTOPCENTRAL_API" + SDCacheUtil.SEPARATOR + ServiceDeskUtil.getInstance().getUserId());
                                                        }
                                                        else if(appId.equals(SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("Password Manager Pro")))
                                                        {
                                                                htmlFilePath = System.getProperty("user.dir")+"/.."+File.separator+"integration"+ File.separator + "resources"+ File.separator+"pmp"+ File.separator+menuDetObj.getString("HTML_LOAD");
                                                        }
						}
						File file = new File(htmlFilePath);
						if(!file.exists()){
							menuDetObj.put("HTML_FOUND", false);
						}else{
							menuDetObj.put("HTML_FOUND", true);
						}
					}

					// DC_TOOLS is resolved like HTML_LOAD and writes the same HTML_FOUND flag, so
					// when a menu has both, this result overwrites the earlier one.
					if(menuDetObj.has("DC_TOOLS"))
					{
						String htmlFilePath = System.getProperty("user.dir")+"/.."+File.separator+"integration"+ File.separator + "resources"+ File.separator+menuDetObj.getString("DC_TOOLS");
						if(menuDetObj.has("APP_ID"))
						{
							Long appId = menuDetObj.getLong("APP_ID");
							if(appId.equals(dcAppId))
							{
                                                                htmlFilePath = System.getProperty("user.dir")+"/.."+File.separator+"integration"+ File.separator + "resources"+ File.separator+"dc"+ File.separator+menuDetObj.getString("DC_TOOLS");
                                                                CacheManager.getCacheRepository().removeCachedData("DESKTOPCENTRAL_API" + SDCacheUtil.SEPARATOR + ServiceDeskUtil.getInstance().getUserId());
                                                        }
						}
						File file = new File(htmlFilePath);
						if(!file.exists())
						{
							menuDetObj.put("HTML_FOUND", false);
						}
						else
						{
							menuDetObj.put("HTML_FOUND", true);
						}
					}

					// Only the values of ROLES are compared, not its keys; the first match allows
					// the menu.
					if(allowedRoles.length() != 0)
					{
						Iterator rolesIter = allowedRoles.keys();
						while(rolesIter.hasNext())
						{
							if(roleList.contains(allowedRoles.getString((String)rolesIter.next())))
							{
								isMenuAllowed =  true;
								break;
							}
						}
					}
					else
					{
						isMenuAllowed = true;
					}
					// Example: FOR_TEMPLATES 2 on a catalog template gives false, as does 4 on any
					// template.
					if(allowedTemplates.length() == 0 && isMenuAllowed){
						if(forTemp == 1 || (forTemp == 2 && !isCatalogTemplate) || (forTemp == 3 && isCatalogTemplate)){
							isMenuAllowed = true;
						}
						else{
							isMenuAllowed = false;
						}
					}
					else if(allowedTemplates.length() > 0 && isMenuAllowed){
						// An explicit TEMPLATES list overrides FOR_TEMPLATES: the menu is kept
						// only if one key, parsed as a number, equals the template id; the values
						// are ignored.
						isMenuAllowed = false;
						Iterator tempIter = allowedTemplates.keys();
						while(tempIter.hasNext()){
							if(templateId.equals(new Long(tempIter.next().toString()))){
								isMenuAllowed = true;
								break;
							}
						}
					}
				}
				// A disabled menu never sets isMenuAllowed, so it is left out of the result.
				if(isMenuAllowed){
					allowedMenus.put(menuDetObj.get("MENUID").toString(),menuDetObj);
				}
			}
			logger.log(Level.FINE,"Allowed Menus for the Request Template ::: {0}",allowedMenus);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return allowedMenus;
	}
	
	/**
	 * Returns the TO addresses that may still receive an approval at the target stage, joined by
	 * StringUtil.makeString. The stage is STAGEID when present, else the request's current stage.
	 * Addresses held by pending approvals at that stage with a status other than "2" or "3" are
	 * dropped, and the rest are deduplicated in order. Example: TO "a@x,b@x,b@x" with a@x pending
	 * at stage 2 and STAGEID "2" leaves b@x. On an exception the addresses gathered so far are
	 * returned.
	 */
	public String filterEmailsConfiguredForApprovalStage(HashMap approvalDetails){
		
        Vector toAddress = new Vector();

        try{
        
        String woId = (String)approvalDetails.get("ITEMID");
        String stageIdStr = (String)approvalDetails.get("STAGEID");
        String toEmails = (String)approvalDetails.get("TO");

        // TO may hold several comma-separated addresses; nothing is trimmed after splitting, so
        // the matches below are exact.
        String toEmailArr[] = toEmails.split(",");

        Long stageId = null;

        if(stageIdStr != null)
            stageId = new Long(stageIdStr);

        else
            stageId = ApprovalUtil.getInstance().getCurrentStage(new Long(woId));

        // The stage, status and email of each pending entry are compared as strings through
        // toString.
        ArrayList appdetails = ApprovalUtil.getInstance().getPendingApprovals(woId,false);
        ArrayList approvalEmailList = new ArrayList();

        for(int j= 0; j<appdetails.size();j++)
        {
            HashMap pendingApproval = (HashMap)appdetails.get(j);
            // Approvals with status "2" or "3" do not count as occupying the stage, so their
            // addresses can be sent again.
            if(stageId.toString().equals(pendingApproval.get("stage").toString()) && !"2".equals(pendingApproval.get("status").toString())  && !"3".equals(pendingApproval.get("status").toString()))
            {               
                approvalEmailList.add(pendingApproval.get("email").toString());
            }
        }
        for(int i=0;i<toEmailArr.length;i++)
        {
            // "INVALID" is never treated as already configured and passes to the result like any
            // other unmatched entry.
            if(toEmailArr[i] != null && !toEmailArr[i].equals("INVALID") && approvalEmailList.contains(toEmailArr[i]))//compare other approvers
            {
                logger.log(Level.INFO,"Mail Id is already configured for the stage !! cannot send approval email unless some action is taken. ");
            }
            else if(!toAddress.contains(toEmailArr[i]))
                toAddress.add(toEmailArr[i]);
        }

        }catch(Exception e){
            e.printStackTrace();
        }

        return StringUtil.getInstance().makeString(toAddress);


}
}
