package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.setup.workflow.entitydata.RequestEntityData;
import com.calvodex.servicedesk.setup.workflow.handler.RequestWorkFlowHandler;
import com.calvodex.servicedesk.setup.workflow.handler.WorkFlowChain;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static DBUtilities dbUtils = null;
    private HdServiceDeskUtil sdUtil = null;
    private static int buf_len = 1024;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    /**
     * Builds a live request from the scheduled request sReqID and returns the new WORKORDERID. It
     * returns null without writing anything when the scheduled request has no SWorkOrder or no
     * SWorkOrderStates row. A null request means no resource bundle is read, and the history text
     * falls back to fixed English.
     */
    public Long createReqFromSReq(Long sReqID, HttpServletRequest request) throws Exception {
        Long woID = null;
        SelectQuery sq = getSReqSelectQuery(sReqID);
        DataObject sReqDO = DataAccessUtil.getInstance().get(sq);

        if(sReqDO.containsTable("SWorkOrder") && sReqDO.containsTable("SWorkOrderStates")) {
            DataObject woDO = DataAccessUtil.getInstance().constructDataObject();

            Row sWORow = sReqDO.getFirstRow("SWorkOrder");
            Row sWOSRow = sReqDO.getFirstRow("SWorkOrderStates");

            Long statusID = (Long)sWOSRow.get("STATUSID");
            Long queueID = (Long) sWOSRow.get("QUEUEID");
            Long ownerID = (Long)sWOSRow.get("OWNERID");
              
            Long reqTemplateID = (Long)sWORow.get("TEMPLATEID");
            Long siteID = (Long)sWORow.get("SITEID");
            Long serviceID = (Long)sWORow.get("SERVICEID");
            
            // A missing template or a template id of 0 both fall back to the default template, so
            // the later template checks always see a real id.
            if(reqTemplateID == null || reqTemplateID.equals(0L)){
                reqTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
            }
            Boolean isCatalog =  (Boolean)sWORow.get("IS_CATALOG_TEMPLATE");
            
            if(isCatalog && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
            	HdServiceDeskUtil.getInstance().toggleScheduleServiceRequest();
            	ServiceDeskException exception = new ServiceDeskException("The Service Catalog module is not enabled due to licensing.");
            	exception.setErrorCode(10001);
            	throw exception;
            }
            if(serviceID != null && ServiceCatalogUtil.getInstance().getActiveServiceMap().get(serviceID) == null){
            	CalendarScheduler.disableTaskInputForSchedule("ScheduledRequest"+sReqID.toString());
            	ServiceDeskException exception = new ServiceDeskException("Service Category used is marked as inactive");
            	exception.setErrorCode(10002);
            	throw exception;
            }
            // Each of these three checks (codes 10001, 10002 and 10003) throws before any row is
            // built or written. The last two also disable the schedule input "ScheduledRequest"
            // plus sReqID, so the same scheduled request is not run again with an inactive service
            // or template.
            if(WOTemplateUtil.getInstance().isTemplateDeleted(reqTemplateID)){
            	CalendarScheduler.disableTaskInputForSchedule("ScheduledRequest"+sReqID.toString());
            	ServiceDeskException exception = new ServiceDeskException("Template used is marked as inactive");
            	exception.setErrorCode(10003);
            	throw exception;
            }
            
            Row woRow = new Row("WorkOrder");
            Row wosRow = new Row("WorkOrderStates");
            Row woDesc = new Row("WorkOrderToDescription");
            
            boolean isPending = true;
            long completedTime = 0;
            long timeSpentOnReq = 0;
            long respondedTime = 0;
            long createdTime = System.currentTimeMillis();

            // WorkOrder keeps a copy of the description trimmed to 500 characters. The full text
            // goes to WorkOrderToDescription below.
            String woDescription = (String) sWORow.get("DESCRIPTION");
            if(woDescription != null)
                    woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription, 500);
            woRow.set("DESCRIPTION",woDescription);
            Long reqID =(Long) sWORow.get("REQUESTERID");
            woRow.set("REQUESTERID", reqID);
            woRow.set("TITLE",sWORow.get("TITLE"));
            String desc = (String)sWORow.get("DESCRIPTION");
            Boolean addDescAttachment = false;
            int descsize = (int)ServiceDeskUtil.getInstance().getDescriptionSize();
            // A description of descsize characters or more is stored trimmed, and the original
            // text is attached as a file after the request is added. For example, with descsize
            // 1000, a 999-character text is kept whole, while a 1000-character text is trimmed and
            // attached.
            if(desc.length() < descsize) {
                    woDesc.set("FULLDESCRIPTION",sWORow.get("DESCRIPTION"));
            }
            else{
                    woDesc.set("FULLDESCRIPTION",StringUtil.getInstance().getUnHTMLTrimmedString(desc,descsize));
                    addDescAttachment = true;
            }
            // The description, queue, states and threaded rows all take WORKORDERID from woRow.
            // This keeps them tied to the one request row.
            woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
            woRow.set("MODEID",sWORow.get("MODEID"));

            Long[] newCIs = WorkOrderToCIUtil.getInstance().getAllCIsFromSReq(sReqDO);
            if(newCIs != null && newCIs.length > 0){
                // When several CIs are linked, the first one becomes the request's CIID, and all
                // of them go to the mapping.
                woRow.set("CIID",newCIs[0]);
                WorkOrderToCIUtil.getInstance().updateWorkOrderToCIMapping(newCIs, woRow, woDO);
            }
                           
            woRow.set("CREATEDTIME", new Long(createdTime));

            woRow.set("CREATEDBYID", sdUtil.getSystemUser() );
            woRow.set("TEMPLATEID",reqTemplateID);     
            
            woRow.set("SITEID",siteID);
            woRow.set("SERVICEID",serviceID);
            woRow.set("IS_CATALOG_TEMPLATE",isCatalog);
            woDO.addRow(woDesc);

            // A non-pending status means the request is created already completed, so completed
            // and resolved times equal the creation time. If the lookup fails, isPending stays
            // true and both times stay 0.
            if(statusID !=null) {
                try {
                    isPending = (Boolean) DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), (Object)statusID , 0), "ISPENDING");
                    if(!isPending)
                    {
                        completedTime = createdTime;
                        timeSpentOnReq = 0;
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            woRow.set("COMPLETEDTIME",new Long(completedTime));
            woRow.set("RESOLVEDTIME",new Long(completedTime));
            woRow.set("TIMESPENTONREQ",new Long(timeSpentOnReq));
            woRow.set("RESPONDEDTIME" ,new Long(respondedTime));
            
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester ( new Long(reqID.longValue())) ;

            if( deptID != null ) {
                    woRow.set("DEPTID", deptID);
            }

            wosRow.set("CATEGORYID",sWOSRow.get("CATEGORYID"));           
            wosRow.set("SUBCATEGORYID",sWOSRow.get("SUBCATEGORYID"));  
            wosRow.set("ITEMID",sWOSRow.get("ITEMID"));  
            wosRow.set("PRIORITYID",sWOSRow.get("PRIORITYID"));  
            wosRow.set("URGENCYID",sWOSRow.get("URGENCYID"));  
            wosRow.set("IMPACTID",sWOSRow.get("IMPACTID"));  
            wosRow.set("REQUESTTYPEID",sWOSRow.get("REQUESTTYPEID"));  
            wosRow.set("IMPACTDETAILS",sWOSRow.get("IMPACTDETAILS"));

            wosRow.set("STATUSID",statusID);
            wosRow.set("LEVELID",sWOSRow.get("LEVELID"));
            wosRow.set("OWNERID", ownerID);
            wosRow.set("ASSIGNEDTIME", new Long(createdTime));
            
            Long editorID = (Long)sWOSRow.get("EDITORID");
            wosRow.set("EDITORID", editorID);
            // Editing status 1 is set only when an editor is present and the status is a pending
            // one.
            if(editorID != null && HdServiceDeskUtil.getInstance().getIsPending(new Long(statusID))){
                wosRow.set("EDITING_STATUS", Integer.valueOf(1));
            } 

            if (sReqDO.containsTable("SWorkOrderAttachment")) {
                    wosRow.set("HASATTACHMENT",Boolean.TRUE);
            }

            if( queueID != null ) {
                    Row qRow = new Row("WorkOrder_Queue");
                    qRow.set("WORKORDERID" , woRow.get("WORKORDERID"));
                    qRow.set("QUEUEID" , queueID);
                    qRow.set("CREATEDTIME" , Long.valueOf(System.currentTimeMillis()));
                    woDO.addRow(qRow);
            }

            woDO.addRow(woRow);

            wosRow.set("WORKORDERID", woRow.get("WORKORDERID"));
            woDO.addRow(wosRow);

            // A new request is its own thread head, so THD_WOID equals WORKORDERID.
            Row wotRow = new Row("WorkOrder_Threaded");
            wotRow.set("THD_WOID", woRow.get("WORKORDERID"));
            wotRow.set("WORKORDERID", woRow.get("WORKORDERID"));
            woDO.addRow(wotRow);
            
            copyAdditionalFieldToWorkorder(sReqDO, woDO, "SWorkOrder_Fields", "WorkOrder_Fields");
            copyAdditionalFieldToWorkorder(sReqDO, woDO, "SWorkOrder_Multi_Fields", "WorkOrder_Multi_Fields");
            
            if(isCatalog){
            	copyAdditionalFieldToWorkorder(sReqDO, woDO,"SServiceCatalog_Fields","ServiceCatalog_Fields");
            	String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
            	copyAdditionalFieldToWorkorder(sReqDO, woDO,"S" + serviceTableName,serviceTableName);
            }
              
            // Business rules, the priority matrix and the SLA run on the unsaved object and may
            // change the status. That is why STATUSID is read back from the row afterwards.
            RequestEntityData requestInputData = new RequestEntityData(woDO);
            WorkFlowChain requestWorkFlow  = (WorkFlowChain) new RequestWorkFlowHandler(requestInputData, "add");
            requestWorkFlow.initWorkFlowPlan("BUSINESS_RULE_WORKFLOW");
            requestWorkFlow.executePreWorkFlow("BUSINESS_RULE_WORKFLOW");
            applyPriorityMatrix(woDO);
            getSLAID(woDO);
            Row tempWosRow = woDO.getRow("WorkOrderStates");
            Long tempStatus = (Long)tempWosRow.get("STATUSID");
            if(tempStatus != null){
                statusID = tempStatus;
            }

            boolean isResolvedStatus = false;
            // A Resolved status is saved as Open. The resolution is applied afterwards through
            // resolveRequest, once the request is stored and the notifications have been sent.
            if(statusID != null && statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))){
                isResolvedStatus = true;
                tempWosRow.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));                
            }
            
            
            // A stop-clock status puts the new request on hold. Resolved is excluded because it
            // was already changed to Open above.
            if(statusID != null && sdUtil.getStatusStopClock(statusID) && !isResolvedStatus) {
                requestHoldOperation(woDO, "hold", request, statusID.toString());
            }
            
            Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
            Long ownerIDNew = (Long)wosRowNew.get("OWNERID");
            
            boolean asssignTechIfApprovedEnabled = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(new Long(reqTemplateID.longValue()), null);
            // Category-based ownership applies only when there is no group, no owner and a
            // category is set. Catalog requests with assign-if-approved are skipped.
            if(!isCatalog || !asssignTechIfApprovedEnabled){
                if (!woDO.containsTable("WorkOrder_Queue") && ownerIDNew == null && wosRowNew.get("CATEGORYID")!=null) {
                    ownerIDNew = DBUtilities.getInstance().getOwnerForCategory((Long)wosRowNew.get("CATEGORYID"));
                    wosRowNew.set("OWNERID", ownerIDNew);
                    wosRowNew.set("ASSIGNEDTIME", new Long(createdTime));
                    ownerID = ownerIDNew;
                }
            }
            Row woRowNew = woDO.getFirstRow("WorkOrder");
            Long duebytime = (Long)woRowNew.get("DUEBYTIME");
            // The owner may be swapped for a backup technician. From here on, ownerID holds the
            // technician actually used.
            if(ownerIDNew != null){
                ownerID = assignBackUpTech(woDO, ownerIDNew);
            }
            
            boolean techAssigned = false;
            if(ownerID != null){
                techAssigned = true;
            }
            boolean isTechAssignedByTAA = false;//On adding new request, whether TAA applied or not
            boolean isOwnerRemoved = false;
            
            // Non-catalog requests always go through technician auto-assign. Catalog requests with
            // assign-if-approved have their owner passed to markTechnician and then cleared from
            // the row. Other catalog requests use auto-assign only when it is enabled for service
            // requests. Otherwise, a preset owner only updates the round-robin state.
            if(!isCatalog){
                isTechAssignedByTAA = applyTechAutoAssign(woDO, "ADD");//On adding new request
            }
            else if (asssignTechIfApprovedEnabled)  {
                	if(techAssigned){
                		WorkOrderOperationUtil.getInstance().markTechnician(ownerID, woDO, "Add");
                		isOwnerRemoved = true;
                		ownerID = null;
                		wosRowNew.set("OWNERID", null);
                        wosRowNew.set("ASSIGNEDTIME", null);
                	}
            }
            else {
                if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()){
                     isTechAssignedByTAA = applyTechAutoAssign(woDO, "ADD");//On adding new request
                }
                else {
                    if(ownerID != null){
                        boolean isTAAEnabled = TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled();
                        String taaModel = TechAutoAssignUtil.getInstance().getTAAModel();
                        logger.log(Level.FINE, "isTAAEnabled is: {0},taaModel is :{1}",new Object[]{isTAAEnabled,taaModel});
                        if(isTAAEnabled){
                            if(taaModel.equals("Round Robin")){
                               TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
                          }
                        }
                    }
                }
            }
                        
            // Auto-assign may have replaced the owner, so the stored value is read back before the
            // notifications.
            if(isTechAssignedByTAA){
                ownerID = (Long)woDO.getFirstValue("WorkOrderStates", "OWNERID");
            }
            // woDO is replaced by the returned objects. woRow still refers to the row built above
            // and is used next to read the new WORKORDERID.
            woDO = getModifiedDO(woDO, sReqDO);
            woDO = ResourcesUtil.getInstance().add(woDO);

            woID = (Long)woRow.get("WORKORDERID");
            if(ServiceDeskUtil.isMSPLicense()){
                // A contract id of 0 means none is linked yet, so one is added only in that case.
                if(MSPFactory.getMSPBillingUtil().getContractId(woID) == 0L){
                	MSPFactory.getMSPBillingUtil().addContractIdToWO(woID);
                }
            }

            if (editorID != null) {
                getInstance().stopTimer(woDO, "Onhold");
                DataObject woDoForNotification = getInstance().getRequestNotificationDO(woID, null, null);
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, editorID,"Auto_IM_RequestWaiting_Editor");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester");
            }

//            Set PMTaskToWorkOrder table with pmtaskID and WorkOrderID (Request ID)
            DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
            // Records which scheduled request produced this request.
            Row pmtaskToWorkorder = new Row("PMTaskToWorkOrder");
            pmtaskToWorkorder.set("WORKORDERID",woID);
            pmtaskToWorkorder.set("SWORKORDERID",sReqID);
            mappingDO.addRow(pmtaskToWorkorder);
           ResourcesUtil.getInstance().add(mappingDO);
           
           if(isCatalog){
	           //Data access to fetch the SWO_resources table information for the given request id
	           SelectQuery sql = new SelectQueryImpl(Table.getTable("SWO_Resources"));
	           // Loads the requested resources of the scheduled request together with their
	           // question and answer rows, so they can be copied to the new request.
	           Join resouceMapping=new Join("SWO_Resources","SResourcesQAMapping",new String[] {"UID"},new String[] {"MAPPINGID"},2);
	           sql.addJoin(resouceMapping);
	           sql.setCriteria(new Criteria(Column.getColumn("SWO_Resources","WOID"),sReqID,0));
	           sql.addSelectColumn(Column.getColumn("SWO_Resources","*"));
	           sql.addSelectColumn(Column.getColumn("SResourcesQAMapping","*"));
	           DataObject swo_ResourcesDO = ResourcesUtil.getInstance().get(sql);
	           if(!swo_ResourcesDO.isEmpty()){
	        	   DataObject wo_ResourcesDO = ResourcesUtil.getInstance().constructDataObject();
	        	   // Every answer appends its text followed by a comma. A blank, null or "null"
	        	   // answer appends "None". An option answer appends the label of the option whose
	        	   // first element matches, or nothing when no option matches. For example, a text
	        	   // answer "A" and a blank answer give "A,None," before the trim below.
	        	   StringBuffer descBuff=new StringBuffer("Following resources are added : \n");
	        	   Iterator iter = swo_ResourcesDO.getRows("SWO_Resources");
	        	   while(iter.hasNext()){
	        		   //copy all the resources from swo_resources to wo_resources
	        		   Row swo_Resources_Row = (Row)iter.next();
	        		   Row wo_Resources_Row = new Row("WO_Resources");
	        		   wo_Resources_Row.set("RESOURCEID", swo_Resources_Row.get("RESOURCEID"));
	        		   wo_Resources_Row.set("WOID", woID);
	        		   wo_Resources_Row.set("REQUESTED", true);
	        		   wo_ResourcesDO.addRow(wo_Resources_Row);
	        		   Long smappingId = (Long)swo_Resources_Row.get("UID");
	        		      
	        		   //fetch the mapping rows for the resource from the mapping table
	        		   Criteria mappingCr = new Criteria(Column.getColumn("SResourcesQAMapping", "MAPPINGID"), smappingId, 0);
	        		   Iterator resourcesMappingIter = swo_ResourcesDO.getRows("SResourcesQAMapping", mappingCr);    
	        		   while(resourcesMappingIter.hasNext()){
	        			   Row qAMappingRow = (Row)resourcesMappingIter.next();
	        			   Long questionId = (Long)qAMappingRow.get("QUESTIONID");
	        			   String answer =(String)qAMappingRow.get("ANSWER");
	        			   Row newQAMappingRow = new Row("ResourcesQAMapping");
	        			   newQAMappingRow.set("ANSWER", answer);
	        			   // Ties the copied answer to the new WO_Resources row rather than to the
	        			   // scheduled one.
	        			   newQAMappingRow.set("MAPPINGID", wo_Resources_Row.get("UID"));
	        			   newQAMappingRow.set("QUESTIONID", questionId);
	        			   wo_ResourcesDO.addRow(newQAMappingRow);
	        			   
	        			   JSONObject jsonObj = ServiceCatalogUtil.getInstance().getQuestionDetails(questionId);
                                           String referenceBy = jsonObj.getString("referenceBy");
	        			   if(answer == null || "null".equals(answer) || "".equals(answer.trim())){
	        				   descBuff.append("None");
	        			   }
	        			   else{
                                                if("0".equals(referenceBy)){
	        					   descBuff.append(answer);//Text
                                                }
                                                else 
                                                {
                                                    JSONArray optionsList = jsonObj.getJSONArray("options");
                                                    for(int index=0;index < optionsList.length();index++)
                                                    {
                                                        JSONArray jsonArr = optionsList.getJSONArray(index);
                                                        if(jsonArr.get(0).equals(answer)){
		                                          descBuff.append(jsonArr.get(1));	 
                                                       }
                                                    }
	        	                                }
	        			}    
	        		   descBuff.append(",");
	        		   }
	        	   } 
	        	   //populate the workorderhistory for the add resources operation
	        	   Row historyRow = new Row("WorkOrderHistory");
	        	   // Writes one history entry that lists all the resources added.
	        	   historyRow.set("WORKORDERID",woID);
	        	   historyRow.set("OPERATIONOWNERID",sdUtil.getSystemUser());
	        	   historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
	        	   historyRow.set("OPERATION", "ADD RESOURCES");
	        	   // Only a trailing comma is removed. With no answers at all, the text still ends
	        	   // with the header's newline.
	        	   if(descBuff.charAt(descBuff.length()-1) == ','){
	        		   descBuff.deleteCharAt(descBuff.length() - 1);
	        	   }
	        	   historyRow.set("DESCRIPTION", descBuff.toString());
	        	   wo_ResourcesDO.addRow(historyRow);
	               ResourcesUtil.getInstance().add(wo_ResourcesDO);
	           }
               
               //Create approval object
               List approverList = getApproversForScheduleRequest(sReqID);
               // A null approver list passes a null array to addServiceApproval.
               String approvers[] = null;
               if(approverList != null){
               	   approvers = new String[approverList.size()];
               	   for(int i=0;i< approverList.size();i++)
               		   approvers[i] = approverList.get(i).toString();
               }
               ApprovalUtil.getInstance().addServiceApproval(woDO, approvers);
               
           }
            if(addDescAttachment) {
                // The attachment is created only after the request exists. The update then saves
                // any change this made to woDO.
                getInstance().moveRequestDescriptionAsAttachment(desc,woDO);
                ResourcesUtil.getInstance().update(woDO);
            } 
            
            updateCMDB("CreateRequest",woDO);
            
            TemplateTaskReqUtils.getInstance().createScheduleRequestTasks(woID.toString(),sReqID,reqTemplateID);
            // Attachments go into a folder named by month abbreviation and four-digit year (US
            // locale), under the new request id.
            SimpleDateFormat sd = new SimpleDateFormat("MMMyyyy", Locale.US);
            String date = sd.format(Long.valueOf(createdTime));

            if (sReqDO.containsTable("SWorkOrderAttachment")) {
                DataObject attDO = DataAccessUtil.getInstance().constructDataObject();
                Iterator itSWOAtt = sReqDO.getRows("SDeskAttachment");
                Iterator itSDAAtt = sReqDO.getRows("SDeskAttachment");
                while (itSDAAtt.hasNext()){
                    Row sWOARow = (Row)itSWOAtt.next();
                    Row sdaRow =(Row) itSDAAtt.next();
                    Row sdaRowNew = new Row("SDeskAttachment");

                    String attachName = (String)sdaRow.get("ATTACHMENTNAME");
                    String sFile = (String)sdaRow.get("ATTACHMENTPATH");
                    String fileSep = File.separator;
                    String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
                    
                    // The regex matches the first '.' followed by any one character. For a stored
                    // path beginning with "..", that prefix is replaced by the attachment home.
                    // quoteReplacement keeps backslashes and '$' in the home path literal.
                    sFile = sFile.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome));
                    
                    // The database keeps this relative ".." path. Only the copy on disk uses the
                    // resolved path built further down.
                    String attachPath = ".." + fileSep + "fileAttachments" + fileSep + "Request" + fileSep + date + fileSep + woID.toString();
                    sdaRowNew.set("ATTACHMENTNAME",attachName);
                    sdaRowNew.set("ATTACHMENTPATH",attachPath + File.separator + attachName);
                    sdaRowNew.set("ATTACHMENTSIZE",sdaRow.get("ATTACHMENTSIZE"));
                    attDO.addRow(sdaRowNew);
                    Row woaRow = new Row("WorkOrderAttachment");
                    woaRow.set("ATTACHMENTID",sdaRowNew.get("ATTACHMENTID"));
                    woaRow.set("WORKORDERID", woID);
                    attDO.addRow(woaRow);

                    InputStream stream = null;
                    FileOutputStream fos = null;
                    BufferedInputStream bis = null;

                    // If a copy fails, it is logged and the loop goes on. The attachment and link
                    // rows for that file are still added to the database.
                    try {
                        stream = new FileInputStream(new File(sFile)); 
                        attachPath = attachPath.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome)); 

                        File outputPath = new File(attachPath);
                        File outputFile = new File(outputPath, attachName);

                        outputPath.mkdirs();
                        fos = new FileOutputStream(outputFile);

                        bis = new BufferedInputStream(stream, buf_len);
                        byte[] bufr = new byte[buf_len];

                        int c = 0 ;
                        int br = 0;

                        while(( c = bis.read(bufr, 0 , buf_len)) != -1) {
                            fos.write(bufr, 0, c);
                            br = br + c;
                        }

                        ReplicationUtil.logFileCreation("attachment",attachPath+fileSep+attachName);
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE, "Exception creating attachment for request" , e);
                    }
                    finally {
                        // Streams are closed in finally, so a failed copy does not leave file
                        // handles open.
                        if (fos != null) {
                            fos.close();
                        }
                        if (bis != null) {
                            bis.close();
                        }

                        if(stream != null) {
                            stream.close();
                        }

                    }
                }
                ResourcesUtil.getInstance().add(attDO);
            }

            // The owner and requester are told of the assignment only when an owner remains after
            // the steps above. A catalog owner cleared for approval is not notified here.
            if(ownerID != null) {
                    notifyOnRequest(woID,ownerID,"Technician", woDO);
                    notifyOnRequest(woID, (Long)woRow.get("REQUESTERID"),"RequestAssignReqrNotify", woDO);
            }
            /**
            If the request is added to a group (when scheduling a request), we need to send notifications to the members of the group
            **/
            
            
            if( woDO != null && woDO.containsTable("WorkOrder_Queue"))
            {
                try
                {
                    // Notification failures for the group are logged and put in the error log.
                    // They do not stop the rest of the creation.
                    QueueUtil.getInstance().checkAndSendQNotification(woID);
                }
                catch (Exception ex)
                {
                    String msg = "Exception while trying to send notification to group members, when a new request is added to the group";
                    logger.log(Level.SEVERE, msg, ex);
                    try
                    {
                        sdUtil.populateErrorLog("Helpdesk", msg, "");
                    }
                    catch (Exception se)
                    {
                        logger.log(Level.SEVERE, "Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.", se);
                    }
                }
            }
           //Notifying the requester that his request is addedd and acknowledged
            notifyOnRequest(woID,(Long)woRow.get("REQUESTERID"),"RequesterAck", woDO);
            
            // Runs only after the request, its attachments and notifications exist, so resolving
            // works on the stored request.
            if(isResolvedStatus){
            	this.resolveRequest(woID.toString(),sdUtil.getSystemUser(),ServiceDeskUtil.getInstance().getScheme());
            }
            notifyOnRequest(woID,null,"TechIntimation", woDO);
           // Post rules run after all writes and notifications, so they see the request in its
           // final saved state.
           requestWorkFlow.executePostWorkFlow("BUSINESS_RULE_WORKFLOW"); 

           Row historyRow = new Row("WorkOrderHistory");
           historyRow.set("WORKORDERID",woDO.getFirstRow("WorkOrder").get("WORKORDERID"));
           // The CREATE history entry is owned by the user whose first name is "System".
           Long userID = (Long)dbUtils.getResultObject("AaaUser",new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),"System",0),"USER_ID");
           historyRow.set("OPERATIONOWNERID",userID);
           historyRow.set("OPERATION", "CREATE");
            if(request != null){
		   historyRow.set("DESCRIPTION", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.srequest.execute.success.msg"),woID.toString(),sReqID.toString()));
            }else{
		   historyRow.set("DESCRIPTION", "New request with ID "+woID.toString()+", created from Preventive Maintenance Task "+sReqID.toString());
            }	
	   historyRow.set("OPERATIONTIME",new Long(createdTime));
	   DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
	   historyDO.addRow(historyRow);
	   if(isTechAssignedByTAA){
		   Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
		   woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
		   woHistoryDiffRow.set("CURRENT_VALUE", "YES");
		   historyDO.addRow(woHistoryDiffRow);
		   
		   // The auto-assign diff row must share HISTORYID with its history row to belong to it.
		   historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
		   historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
	   }
           DataObject workFlowHistoryDO = requestInputData.getHistoryDO();
           if(workFlowHistoryDO != null && !workFlowHistoryDO.isEmpty()) {
               // History rows produced by the workflow are pointed at the new request before they
               // are saved along with the CREATE entry.
               workFlowHistoryDO.set("WorkOrderHistory", "WORKORDERID", woID);
               historyDO.append(workFlowHistoryDO);
           }
	   ResourcesUtil.getInstance().add(historyDO);
	   // Auto actions get a clone, so changes they make to it do not reach woDO.
	   DataObject clonedWODO = (DataObject)woDO.clone();
	   invokeAutoActionExecutor(clonedWODO, null, woID, "Add", null);
        }
        logger.log(Level.FINE, " woID {0}",woID);
        return woID;
    }

}
