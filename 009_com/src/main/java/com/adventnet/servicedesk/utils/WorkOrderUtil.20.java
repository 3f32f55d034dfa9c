package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.form.BulkEditRequestForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.setup.workflow.entitydata.RequestEntityData;
import com.calvodex.servicedesk.setup.workflow.handler.RequestWorkFlowHandler;
import com.calvodex.servicedesk.setup.workflow.handler.WorkFlowChain;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.ActionForm;
import org.json.JSONObject;

public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;

   public static final Boolean IS_DESC_CHANGED = false;

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    public Boolean updateRequest(String requestID, ActionForm form,HttpServletRequest request, Boolean isBulkEdit,Boolean isForAPI, Boolean skip_updateCT, Boolean isCustomTrigger) throws ServiceDeskException {
        logger.log(Level.FINE,"isBulkEdit is "+isBulkEdit);
        WorkOrderForm updateForm = null;
        if(isBulkEdit) {
            updateForm = (BulkEditRequestForm)form;
        }
        else {
            updateForm = (WorkOrderForm)form;
        }
        String woID = requestID;
        if(woID!=null && !checkTrash(Long.valueOf(woID))){
            return false;
        }
        if(woID == null || woID.equals("")) return false;
        logger.log(Level.FINE,"Inside Update Request for  woID "+requestID);
        Long workorderID = new Long(woID);
        String memo = updateForm.getMemo();
        ServiceDeskException requestResolveExp = null;
        String statusChangeReason = null;
        String statusChangeCommentMand = null;
        boolean isStatusChangeCmntMand = false;
        String replyStatusChangeComment = updateForm.getStatusComment();
        try {
        statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory","StatusChangeReason");
        }catch (Exception ex) {
            throw (ServiceDeskException)ex;
        }
        if(statusChangeCommentMand !=null && statusChangeCommentMand.equals("true")){
                 isStatusChangeCmntMand = true;
        }
        if(isBulkEdit) {
            if(replyStatusChangeComment != null) {
                statusChangeReason = replyStatusChangeComment;
            }
            else {
                statusChangeReason = memo;
            }
        }
        else {
            if(request != null && request.getParameter("statusChangeComment")!= null){
                statusChangeReason= request.getParameter("statusChangeComment");
            }
        }

        logger.log(Level.FINE,"Update Request WorkOrderForm"+updateForm.toString());
        try {
            DataObject woDO = getWorkOrderPersonality(new Long(woID));
            logger.log(Level.FINE,"Inside update request and personality  DO is : {0}", woDO);
            logger.log(Level.FINE,"Inside update request and personality  DO is : {0}", woDO.isEmpty());
            if(woDO.isEmpty()) {
                return false;
            }
            DataObject OLDWODATAOBJECT=(DataObject)woDO.clone();
            logger.log(Level.FINE,"Inside update request and personality  DO after wodo check is : {0}", woDO.isEmpty());

            Long loggedInUserID =  HdServiceDeskUtil.getInstance().getUserId();
            if(loggedInUserID == null && isCustomTrigger){
                loggedInUserID  = HdServiceDeskUtil.getInstance().getSystemUser();

            }
            if(!isCustomTrigger &&  loggedInUserID != null && !checkUserAccessPersmission(workorderID,woDO)) {
                if(request!=null){
                    request.setAttribute("Auth-Error",true);
                    return false;
                }
                else{
                    logger.log(Level.SEVERE,"User does not have privilege for updating request.  Hence not updating the request.");
                    return false;
                }
            }
            if(!isCustomTrigger &&  loggedInUserID != null && !HdServiceDeskUtil.getInstance().isUserCanModifyRequest(new Long(workorderID)) && !HdSDAuthorizationUtil.getInstance().isEditor(new Long(workorderID))) {
                logger.log(Level.SEVERE,"User does not have privilege for updating request.  Hence not updating the request.");
                if(request!=null){
                    request.setAttribute("Auth-Error",true);
                }
                return false;
            }
            if(!isCustomTrigger &&  !isEditableIfClosed(woDO)) {
                logger.log(Level.INFO,"Request {0} is closed. User is not authorized to edit closed request.",new Object[] {woID});
                if(request!=null){
                    request.setAttribute("Auth-Error",true);
                }
                return false;
            }
            
            //In UpdateRequest Reason for Updation of request is mandatory in requester side   
            boolean isEditor = HdSDAuthorizationUtil.getInstance().isEditor(workorderID);
            if(!isCustomTrigger &&  loggedInUserID != null && !isEditor && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("RequesterFeatures", "IS_UPDATE_REASON_MANDATORY")){
                if(((memo == null) || (memo.trim().equals("")))){
                    if(request!=null){
                        String message=ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.update.reason.madatory");
                        if(!isForAPI){
                        HdServiceDeskUtil.addFailureMessage(request, message, false);
                        }
                        logger.log(Level.SEVERE,message);
                    }
                    return false;
                    }
                }
            Row woRow = woDO.getFirstRow("WorkOrder");
            Row wosRow = woDO.getFirstRow("WorkOrderStates");
            Long oldTechID = (Long)wosRow.get("OWNERID");
            long woCompletedTime_Old = (Long) woRow.get("COMPLETEDTIME");
            Long oldServiceId = (Long)woRow.get("SERVICEID");
            Long oldSiteID = (Long)woRow.get("SITEID");
            Long oldReqTemplate = (Long)woRow.get("TEMPLATEID");
            Long oldGroupID = woDO.containsTable("WorkOrder_Queue")?(Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID"):null;
            Long [] oldCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO);
            Long oldStatusID = (Long) wosRow.get("STATUSID");
            HashMap requestProperties = new HashMap();
            requestProperties.put("isBulkEdit", isBulkEdit);
            requestProperties.put("isForAPI", isForAPI);
            woDO = updateWOFormToDO(woDO, OLDWODATAOBJECT,workorderID, updateForm, request, requestProperties);  //For updating
            Boolean cancelEditing = requestProperties.containsKey("cancelEditing") ? (Boolean) requestProperties.get("cancelEditing"): false;
            Boolean toCloseRequest = requestProperties.containsKey("toCloseRequest") ? (Boolean) requestProperties.get("toCloseRequest") : false;
            Boolean requestCompleted = requestProperties.containsKey("requestCompleted") ? (Boolean) requestProperties.get("requestCompleted") : false;
            Boolean toResoleRequest = requestProperties.containsKey("toResoleRequest") ? (Boolean) requestProperties.get("toResoleRequest") : false;
            Boolean isStatusChanged = requestProperties.containsKey("isStatusChanged") ? (Boolean) requestProperties.get("isStatusChanged") : false;
            Boolean isSiteChanged = requestProperties.containsKey("isSiteChanged") ? (Boolean) requestProperties.get("isSiteChanged") : false;
            Boolean isGroupChanged = requestProperties.containsKey("isGroupChanged") ? (Boolean) requestProperties.get("isGroupChanged") : false;
            Boolean isTechnicianChanged = requestProperties.containsKey("isTechnicianChanged") ? (Boolean) requestProperties.get("isTechnicianChanged") : false;
            Boolean dissociatePRsFromSR = requestProperties.containsKey("dissociatePRsFromSR") ? (Boolean) requestProperties.get("dissociatePRsFromSR") : false;
            Long requestSite = requestProperties.containsKey("requestSite") ? (Long)requestProperties.get("requestSite") : oldSiteID;
            requestSite  = (requestSite == null) ? 0L : requestSite; 
            String group = requestProperties.containsKey("groups") ? (String)requestProperties.get("groups"):updateForm.getGroup();
            String tech = requestProperties.containsKey("technicians") ? (String)requestProperties.get("technicians"):updateForm.getTechnician();
            String status = requestProperties.containsKey("newStatus") ? (String)requestProperties.get("newStatus"):updateForm.getStatus();
            Boolean isCompletedStatus = requestProperties.containsKey("isCompletedStatus") ? (Boolean) requestProperties.get("isCompletedStatus") : false;
            Long techID = requestProperties.containsKey("techID") ? (Long) requestProperties.get("techID") : null;
            String resolution = updateForm.getResolution(); //storing resolution to add later
            String firstStatus = updateForm.getStatus();
            Boolean spotEdit = updateForm.getSpotEdit();
            Boolean isDueByTimeChanged = false;
            String oldDescription= requestProperties.get("oldDescription").toString();
            String newDescription="";
            Boolean isDescChanged=(Boolean)requestProperties.get(IS_DESC_CHANGED);
            //first intermediate update
            Long previousEditor = (Long) wosRow.get("EDITORID");
            if(status==null){
                status = oldStatusID.toString();
                }
            String editor = updateForm.getEditor();
            String editorName = updateForm.getEditorName();
            doIntermediateEditorOperations(woDO, status, editor, editorName, previousEditor, isEditor, spotEdit, cancelEditing, true);

            // apply business rule with intermediate data
            Row woRowBeforeRule = woDO.getFirstRow("WorkOrder");
            Long reqTemplateBeforeRule = null;

            reqTemplateBeforeRule = (Long)woRowBeforeRule.get("TEMPLATEID");

            Row wosRowBeforeRule = woDO.getFirstRow("WorkOrderStates");
            Long statusIdBeforeUpdate = (Long)wosRowBeforeRule.get("STATUSID");
            Long techByDefault = (Long) woDO.getFirstRow("WorkOrderStates").get("OWNERID");

                RequestEntityData requestInputData = new RequestEntityData(woDO,OLDWODATAOBJECT);
                if(status != null && !status.equals("") && !status.equals("0") && !status.equals("-1")){
                    requestInputData.setStatusID(new Long(status));
                }

                WorkFlowChain requestWorkFlow = new RequestWorkFlowHandler(requestInputData, "update");
                requestWorkFlow.initWorkFlowPlan("BUSINESS_RULE_WORKFLOW");
                requestWorkFlow.executePreWorkFlow("BUSINESS_RULE_WORKFLOW");

            woRow = woDO.getFirstRow("WorkOrder");
            wosRow = woDO.getFirstRow("WorkOrderStates");
            Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            Boolean resourceModified = requestProperties.containsKey("resourceModified") ? (Boolean) requestProperties.get("resourceModified") : false;
            Long [] newCIs = requestProperties.containsKey("newCIs") ? (Long []) requestProperties.get("newCIs") : null;

            HashMap reqPropsModifiedInWorkFlow = requestInputData.getEntityProperties();
            Boolean resourceModifiedInWorkFlow = reqPropsModifiedInWorkFlow.containsKey("resourceModified") ? (Boolean) reqPropsModifiedInWorkFlow.get("resourceModified") : false;
            resourceModified = resourceModified || resourceModifiedInWorkFlow;
            Long [] newCIsFromWorkFlow = reqPropsModifiedInWorkFlow.containsKey("newCIs") ? (Long []) reqPropsModifiedInWorkFlow.get("newCIs") : null;
            newCIs = (newCIsFromWorkFlow!=null)?newCIsFromWorkFlow:newCIs;
            HashMap statusChangeInfo = reqPropsModifiedInWorkFlow.containsKey("statusChangeInfo") ? (HashMap) reqPropsModifiedInWorkFlow.get("statusChangeInfo") :null;

            String requestTemplate = ((DataObject)woDO).getRow("WorkOrder").get("TEMPLATEID").toString();

            //second intermediate update after workflow
            doIntermediateEditorOperations(woDO, status, editor, editorName, previousEditor, isEditor, spotEdit, cancelEditing, false);
            DataObject historyDO= DataAccessUtil.getInstance().constructDataObject();

            if(isBulkEdit || isForAPI || request == null || "addResolutionForm".equalsIgnoreCase(request.getParameter("FORMNAME"))){
                //Ignore logic for bulkedit incase of normal edit we have process inline images and attachments
            }else{
                Long userID = ServiceDeskUtil.getInstance().getUserId();
                Locale locale = ResourcesUtil.getInstance().getLocale(userID);
                SDResourceBundle bnd = new SDResourceBundle(locale);
                Row descRow = woDO.getRow("WorkOrderToDescription");
                String desc = ServiceDeskUtil.getInstance().updateImageURLInData((String)descRow.get("FULLDESCRIPTION"), woRow.get("WORKORDERID"), request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), (String) null, request.getRealPath("/"));
                newDescription = desc;
                Boolean addDescAttachment = false;
                Long tempid = (Long)descRow.get("ATTACHMENTID");
                int descsize = (int)ServiceDeskUtil.getInstance().getDescriptionSize();
                if(desc.length() < descsize){
                    descRow.set("FULLDESCRIPTION", desc);
                    descRow.set("ATTACHMENTID", null);
                    if(tempid != null) {
                        AttachmentUtil.getInstance().deleteAttachments(tempid);
                    }
                }
                else{
                    addDescAttachment = true;
                    descRow.set("FULLDESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(desc, descsize));
                }
                woDO.updateRow(descRow);
                if(addDescAttachment){
                    moveRequestDescriptionAsAttachment(desc, woDO);
                    if(tempid != null) {
                        AttachmentUtil.getInstance().deleteAttachments(tempid);
                    }
                }

                //Adding logic for deletion of multiple attachments from Edit page
                String[] toBeDeleted = request.getParameterValues("toBeDeleted");
                if(toBeDeleted!=null) {
                    for(int cn = 0;cn < toBeDeleted.length; cn++) {
                        String attId = toBeDeleted[cn];
                        String attName = (String)DBUtilities.getInstance().getResultObject("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), new Long(attId), 0), "ATTACHMENTNAME");
                        String path = AttachmentUtil.getInstance().getAttachmentPath(new Long(attId));
                        AttachmentUtil.getInstance().deleteAttachments(new Long(attId));
                        String operationDetail = bnd.getString("sdp.notification.request.deleteAttachments", new Object[] { path, woID});
                        QueueUtil.getInstance().checkAndSendQEditNotification(new Long(woID), operationDetail);
                        addWOHistoryAndDiffForAttachment(userID, workorderID, "ATT_DELETE", attName);
                    }
                    HdAttachmentUtil.getInstance().updateWOAttachments(new Long(requestID));
                }

                //Adding logic for adding of multiple attachments from Edit page
                if(request != null && request.getParameter("attach") != null) {
                    String[] attachments = request.getParameterValues("attach");
                    String[] attachSize = request.getParameterValues("attSize");
                    request.getParameterValues("att_desc");
                    String atts = "";
                    String sizes = "";
                    for(int i=0; i < attachments.length; i++) {
                        atts = atts + attachments[i] + ",";
                        sizes = sizes + attachSize[i] + ",";
                    }

                    AttachmentUtil.getInstance().addAttachments(atts, sizes, "Request", HdServiceDeskUtil.getInstance().getUserId(), (Long)woRow.get("WORKORDERID"), ((Long)woRow.get("CREATEDTIME")).longValue());

                    for(String att:attachments){
                        Row r = new Row("WorkOrderHistoryDiff");
                        r.set("COLUMNNAME","ATTACHMENT");
                        r.set("CURRENT_VALUE",att);
                        historyDO.addRow(r);
                    }
                    String operationDetail = bnd.getString("sdp.notification.request.addAttachments", new Object[] { workorderID, atts });
                    QueueUtil.getInstance().checkAndSendQEditNotification(workorderID, operationDetail);
                    HdAttachmentUtil.getInstance().updateWOAttachments(workorderID);
                }
            }
            // after applying business rule from BR Workflow Rules
            Row wosRowAfterRule = woDO.getFirstRow("WorkOrderStates");
            Long statusIdAfterUpdate = (Long) wosRowAfterRule.get("STATUSID");

            boolean isCompletedByBusinessRule = false;

            boolean isOpenByBusinessRule = false;

            if( statusIdBeforeUpdate != null && statusIdAfterUpdate != null &&
                    !statusIdBeforeUpdate.equals(statusIdAfterUpdate) ){           // if modified through business rule
                    
                    if( statusIdAfterUpdate.toString().equals( this.sdUtil.getStatusID("Resolved").toString() ) &&
                            !statusIdBeforeUpdate.toString().equals(this.sdUtil.getStatusID("Resolved").toString()) ){       // if it moves to resolved state
                        toResoleRequest = true;
                        requestCompleted = true;
                        isCompletedByBusinessRule = true;
                        wosRow.set("STATUSID", new Long(statusIdBeforeUpdate.longValue()));
                        
                    }
                    
                    else if( statusIdAfterUpdate.toString().equals( this.sdUtil.getStatusID("Closed").toString() )&&
                            !statusIdBeforeUpdate.toString().equals(this.sdUtil.getStatusID("Closed").toString()) ){                   // if it moves to close state
                        toCloseRequest = true;
                        requestCompleted = true;
                        isCompletedByBusinessRule = true;
                        wosRow.set("STATUSID", new Long(statusIdBeforeUpdate.longValue()));

                    }                 
                    
                    else if( !this.sdUtil.getIsPending(statusIdAfterUpdate) ){
                        requestCompleted = true;           // if it moves to completed state
                        isCompletedByBusinessRule = true;
                        status = statusIdAfterUpdate.toString();  
                        wosRow.set("STATUSID", new Long(statusIdBeforeUpdate.longValue()));                        
                    }
                    else {
                        ServiceDeskUtil.getInstance();
                        if(ServiceDeskUtil.isMSPLicense() && statusIdAfterUpdate.toString().equals( this.sdUtil.getStatusID("Open").toString() )
                                && statusIdBeforeUpdate.toString().equals( this.sdUtil.getStatusID("Closed").toString() )){            // if it moves Open state from Closed
                            isOpenByBusinessRule = true;
                        }
                    }
                    if(statusChangeInfo!=null){
                        String changedStatusInWorkFlow = (String)statusChangeInfo.get("status");
                        if(changedStatusInWorkFlow != null && statusIdAfterUpdate.equals(Long.valueOf(changedStatusInWorkFlow))){
                            statusChangeReason= (String)statusChangeInfo.get("status_change_comments");
                        }
                    }
                 }

            ServiceDeskUtil.getInstance();
            if(ServiceDeskUtil.isMSPLicense() && isOpenByBusinessRule){
                MSPFactory.getMSPBillingUtil().removeConsumedUnitsForRequest(workorderID, MSPBillingUtilStub.ActionOnWorkOrder.REOPEN);
            }
            Long reqIDL = (Long)woDO.getFirstRow("WorkOrder").get("REQUESTERID");
            applyPriorityMatrix(woDO);
            //assign the category owner as technician
            Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
            Long ownerID = (Long) wosRowNew.get("OWNERID");
            if(ownerID == null && wosRowNew.get("CATEGORYID") != null ){
                Long cat_ownerID = DBUtilities.getInstance().getOwnerForCategory( (Long) wosRowNew.get("CATEGORYID") );
                HashMap siteTechMap=(HashMap)HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree((Long)woRow.get("SITEID"),false);
       			if(siteTechMap.containsKey(cat_ownerID) && (!cat_ownerID.equals(oldTechID)) ){
                    wosRowNew.set("OWNERID", cat_ownerID);
                    ownerID = cat_ownerID;
                    wosRowNew.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
                }
            }
            
            Long templateId = null;
            if(requestTemplate == null) {
            	templateId = (Long)woDO.getRow("WorkOrder").get("TEMPLATEID");
            }
            else {
            	templateId = new Long(requestTemplate);
            }
            Long approvedStatusID=ApprovalUtil.getApprStatusId("Approved");
        	Boolean isReqApproved = (woDO.getFirstValue("WorkOrderStates","APPR_STATUSID") == null || ((Long)woDO.getFirstValue("WorkOrderStates","APPR_STATUSID")).equals(approvedStatusID));
        	
        	if(ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, reqIDL) && ownerID != null && techByDefault == null && !isReqApproved){

        		WorkOrderOperationUtil.getInstance().markTechnician(ownerID, woDO, "Update");

        		wosRowNew.set("OWNERID", null);
                wosRowNew.set("ASSIGNEDTIME", new Long(0));
                ownerID = null;

        	}
        	
             Row woRowNew = woDO.getFirstRow("WorkOrder");
            Long duebytime = (Long)woRowNew.get("DUEBYTIME");
            if(ownerID != null && !ownerID.equals(oldTechID)){
            	ownerID = assignBackUpTech(woDO, ownerID);
            }

            Long dueByTime_Old = (Long) woRow.get("DUEBYTIME");
            Long frDueByTime_Old = (Long) woRow.get("FR_DUETIME");

            isDueByTimeChanged = handleSLACalculations(woDO, woRow, wosRow, updateForm, dueByTime_Old, frDueByTime_Old, isSiteChanged, oldSiteID, requestSite, isBulkEdit);
            
            if(isStatusChanged && !oldStatusID.toString().equals(status) ){//Status has to be updated only if status is changed
                if((!this.sdUtil.getStatusStopClock(oldStatusID) || !this.sdUtil.getStatusStopClock(new Long(status)))) {
                    if (this.sdUtil.getStatusStopClock(new Long(status)) && !this.sdUtil.getStatusStopClock(oldStatusID)) {                        
                        requestHoldOperation(woDO, "hold" , request, status);
                    } else if (!this.sdUtil.getStatusStopClock(new Long(status)) && this.sdUtil.getStatusStopClock(oldStatusID) && !new Long(status).equals(this.sdUtil.getStatusID("Closed"))) {                        
                        requestHoldOperation(woDO, "unhold" , request, status);
                    }
                }
            }
            if(isStatusChanged){
                if(status.equals(this.sdUtil.getStatusID("Closed").toString())){
                    toCloseRequest = true;
                    requestCompleted = true;
                }
                else if(status.equals(this.sdUtil.getStatusID("Resolved").toString())){
                    toResoleRequest = true;
                    requestCompleted = true;
                }
                else if(isCompletedStatus) { // Checking for completed status
                      requestCompleted = true;
                }
                else{
                    if(isBulkEdit || isForAPI || request == null){  // add only to when statuschagecomment is changed,this is for both edit and bulk edit(with stat change)
                        if (replyStatusChangeComment != null && !replyStatusChangeComment.trim().equals("")){
                            memo = replyStatusChangeComment;
                        }
				    }
                    
					else{                                                                                                        
						if(this.sdUtil.getStatusStopClock(new Long(status))) {
							statusChangeReason =request.getParameter("onHoldComments")!= null ? request.getParameter("onHoldComments"):request.getParameter("onHoldComments@@@1");
							if (!isNotNullAndIsEmpty(statusChangeReason) && !isOnholdScheduleMandatory()){
								memo = request.getParameter("statusChangeComment");
							}
						}
						else{
	                        if(isStatusChangeCmntMand && statusChangeReason != null && memo!=null &&!statusChangeReason.trim().equals("")){
	                            memo = statusChangeReason +" "+ memo;
	                         }
	                        else if (statusChangeReason != null && !statusChangeReason.trim().equals("")){
	                             memo = request.getParameter("statusChangeComment");
	                         }
	                       }
                        }
                   wosRow.set("STATUSID", new Long(status));
                   wosRow.set("ISFCR",false);

                   if(this.sdUtil.getIsPending(new Long(status))) {
                   	if(!this.sdUtil.getIsPending(oldStatusID)){
	                   		Long updatedDueByTime = (Long) woRow.get("DUEBYTIME");
	                   	if(updatedDueByTime != null && updatedDueByTime.longValue() == dueByTime_Old.longValue()){
	                        Long slaId = (Long) woRow.get("SLAID");
	
	                        
	                        if (slaId != null && woCompletedTime_Old != 0) {
	                                Long tempSiteID = (Long) woRow.get("SITEID");
	                                boolean isOD = (Boolean) wosRow.get("ISOVERDUE");
	
	                                long newDueByTime = WorkOrderUtil.getInstance().getDueByTimeForReopenedRequests(tempSiteID, slaId, woCompletedTime_Old, dueByTime_Old, isOD,workorderID,isCatalogTemplate);
	                                logger.log(Level.FINE, "The new due by time when updating request - " + newDueByTime);
	                                if (newDueByTime > 0) {
	                                    woRow.set("DUEBYTIME", newDueByTime);
	                                    woDO.updateRow(woRow);
	                                }
	                            } else {
	                                logger.log(Level.FINE, "Request is not overdue or no sla applied or no old DBT. New DBT not calculated");
	                            }
                   		}
                   	}
                   }
                }
              }

            Long userID = ServiceDeskUtil.getInstance().getUserId();
			if(userID == null){
                userID = HdServiceDeskUtil.getInstance().getSystemUser();
            }
			if(tech!=null && !tech.equals("0") && !tech.equals("-1") && !tech.equals("")){
				//For a new tech update isread to true if he is the tech.
					if(userID.equals(techID)){
						wosRow.set("ISREAD",Boolean.TRUE);
					}else
						wosRow.set("ISREAD",Boolean.FALSE);
				}
                    woDO.updateRow(wosRow);

            logger.log(Level.FINE, "Updated DO : {0} ", woDO);
            if(request != null){
                request.setAttribute("operationState", "success");
            }
            if(!isBulkEdit && !isForAPI){
            	updateForm.setReqID(null);
            	updateForm.setReqName(null);
            }
			
            
            /*TechAutoAssign -- Start*/
            
            /**
             * When Technician is assigned from the edit form, No changes will be done in LAT table
             * When Technician is not assigned and is assigned by TAA then update the Last Assigned Technician table
             * When Technician is assigned and changed to another technician then update the Last Assigned Technician table
             */

            boolean isTechAssignedByTAA = false;
            
            Long techIDBefTAA = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
            if(techIDBefTAA == null)
			{
            	if(!isCatalogTemplate)
            	{
            		isTechAssignedByTAA = applyTechAutoAssign(woDO, "EDIT");
            	}
				else
				{
					if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests())
					{
						Long catTemplId = (Long)woRow.get("TEMPLATEID");
						Long requesterId = (Long)woRow.get("REQUESTERID");
						boolean assignTechIfApproved = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(catTemplId,requesterId);
						Long finalStatus = ApprovalUtil.getInstance().getApprovalStatus(new Long(woID));
						Long ApprovedStatus = ApprovalUtil.getApprStatusId("Approved");
						logger.log(Level.FINE,"The templateid is {0},assignTechIfApproved value is {1},finalstatus is {2}",new Object[]{catTemplId,assignTechIfApproved,finalStatus});
						if(assignTechIfApproved)
						{
							if(finalStatus!=null && finalStatus.equals(ApprovedStatus))
							{
								isTechAssignedByTAA = applyTechAutoAssign(woDO, "EDIT");
							}
						}
						else
						{
							isTechAssignedByTAA = applyTechAutoAssign(woDO, "EDIT");
						}
					}
				}
            }
            else
            {
            	if(TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled())
                {
            		Long oldOwnerID = (Long)woDO.getRow("WorkOrderStates").getOriginalValue("OWNERID");
            	 	if(TechAutoAssignUtil.getInstance().isTechAssignedByTAA(techIDBefTAA,oldOwnerID)) {
            	 		TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
            	 	}
            	 	logger.log(Level.INFO, "Updating LAT Table in Edit");
                }
            }
            
            /*End*/
            Long newTechID = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
            String callbackURL=updateForm.getCallbackURL();
            if(callbackURL != null && !callbackURL.equals("") && !callbackURL.equalsIgnoreCase("null"))
            {
                if(woDO.containsTable("WORKORDER_CALLBACK")){
                Row woCallbackRow = woDO.getRow("WORKORDER_CALLBACK");
                woCallbackRow.set("CALLBACKURL",callbackURL);
                woDO.updateRow(woCallbackRow);
                }
                else{
                Row woCallback = new Row("WORKORDER_CALLBACK");
                woCallback.set("WORKORDERID",woRow.get("WORKORDERID") );
                woCallback.set("CALLBACKURL",callbackURL);
                woDO.addRow(woCallback);
                }
            }
            if(!isBulkEdit && resolution != null && !StringUtil.getInstance().isHtmlAreaEmpty(resolution))
            {
                insertResolutionInfo(woDO, woRow, resolution, ServiceDeskUtil.getInstance().getUserId());
            }
            else if(resolution != null && !isBulkEdit)
            {
                removeResolution(new Long(requestID));
                SDRequestWrapper requestWrapper = new SDRequestWrapper(request);
                SolutionAssociationForm assocForm = new SolutionAssociationForm();
                assocForm.setRequestID(requestID);
                assocForm.setAssociationType("applied");
                SolutionAssociationUtil.getInstance().dissociateAllSolutionsFromRequest(requestWrapper,assocForm);
            }
            
            try {
                    Row historyRow = new Row("WorkOrderHistory");
                    historyRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                    historyRow.set("OPERATIONOWNERID", userID);
                    historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                    if(isEditor) {
                        historyRow.set("OPERATION","INTERMEDIATE_UPDATE");
                    }else{
                        historyRow.set("OPERATION","UPDATE");
                    }
                    historyRow.set("DESCRIPTION", memo);
                    historyDO.addRow(historyRow);
                    getUpdatedData(woDO, historyDO, oldGroupID);

                    if(isTechAssignedByTAA) {
                        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                        woHistoryDiffRow.set("COLUMNNAME","TECHAUTOASSIGN");
                        woHistoryDiffRow.set("CURRENT_VALUE","YES");
                        historyDO.addRow(woHistoryDiffRow);
                    }

                    historyDO.set("WorkOrderHistory","HISTORYID",historyRow.get("HISTORYID"));
                    historyDO.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));
                    if(!"-1".equals(updateForm.getSelectedCIs())){ //CI Changed during update request
                        if(!historyDO.containsTable("WorkOrderHistoryDiff")){
                            historyDO.deleteRow(historyRow);
                        }
                        updateHistory4WOToCI(newCIs, oldCIs, (Long)woRow.get("WORKORDERID"), userID,historyDO);
                    }
                logger.log(Level.FINE, "History of Request is going to be logged : {0}",historyDO);
                ArrayList emptyArray = new ArrayList();
                if(((isStatusChanged && !checkClosability(requestID, emptyArray) ) || (request != null && request.getAttribute("fromResourceEdit") != null))&& !historyDO.containsTable("WorkOrderHistoryDiff")){
                        historyDO.deleteRow(historyRow);
                    }
                DataObject workFlowHistoryDO = requestInputData.getHistoryDO();
                if(workFlowHistoryDO != null && !workFlowHistoryDO.isEmpty()){
                    historyDO.append(workFlowHistoryDO);
                }
                    } catch (Exception shdo) {
                        logger.log(Level.SEVERE, "Exception while creating workorder history.", shdo);
                    }
            logger.log(Level.FINE, "Workorder entry : {0}", woDO);
            setLastUpdateTimeInDO(woDO, WOAction.TECH_EDIT);

            if(isStatusChangeCmntMand && statusChangeReason != null && !statusChangeReason.trim().equals("")){
                addStatusCommentInfo(statusChangeReason);
            }
            woDO = this.update(woDO);

            if ((isTechnicianChanged || isDueByTimeChanged) && request != null) {
                request.setAttribute("TECHORDUECHANGED", "true");
            }

            if (dissociatePRsFromSR) {
                (new PurchaseRequestFactory()).dissociatePRsFromSR(new Long(woID), new Long(requestSite.longValue()));
            }

            Long newGroupID = null;
            if(woDO.containsTable("WorkOrder_Queue")){
                newGroupID = (Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID");
            }
            if((group!=null && !group.equals("0") && !group.equals("-1") && isGroupChanged) || (newGroupID!=null && !newGroupID.equals(oldGroupID))){
                try {
                    QueueUtil.getInstance().checkAndSendQNotification(workorderID);
                }catch(Exception ex) {
                    String msg = "Exception while trying to send notification to group members, when a new request is added to the group";
                    logger.log(Level.SEVERE, msg , ex);
                    try { this.sdUtil.populateErrorLog("Helpdesk", msg, ""); } catch (Exception se) { logger.log(Level.SEVERE, "Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.", se); }
                }
            }

            try{
                if(resourceModified){
                       updateResourceHistory(OLDWODATAOBJECT, woDO, historyDO);
                    }
                ResourcesUtil.getInstance().add(historyDO);
                if(isDescChanged) {
                     HistoryUtil.getInstance().createHistoryDiffFiles(historyDO,oldDescription,newDescription,new Long(woID));
                 }


                }
            catch(Exception addWOHistory){
                    logger.log(Level.SEVERE, "Exception while adding workorder history." , addWOHistory);
                }

                if(requestCompleted){
                    Boolean reqClosed=null;
                    ArrayList notFilled= new ArrayList();
                    Boolean hasDependency = (Boolean)woRow.get("HASDEPENDENCY");
                    Boolean dependencyError = false;
                    if(hasDependency) {
                        try{
                            checkDependencyRequestsCompleted(new Long(requestID));
                        }catch(Exception e) {
                            dependencyError = true;
                            if(isCompletedByBusinessRule) {
                                logger.log(Level.INFO, "Unable to move request to completed status with status id : {0} via Business Rules due to incomplete dependent requests.", statusIdAfterUpdate);
                            }
                            else {
                                throw e;
                            }
                        }
                        
                    }

                    if(!dependencyError) {
                        Boolean canCompleteRequest = checkClosability(requestID, notFilled);

                        Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
                        String protocol = ServiceDeskUtil.getInstance().getScheme();

                        if(toResoleRequest){
                         if(canCompleteRequest){

                        	 removeOnHoldSchedule(new Long(requestID));
                        	 HashMap closureDetails = getClosureCodeDetailsForResolvedStatus(request);
                        	 if(isStatusChangeCmntMand && !isNotNullAndIsEmpty(statusChangeReason) && !closureDetails.isEmpty()){
                        		 statusChangeReason = request.getParameter("requestclosurecomment");
                        	 }
                        	 if(isStatusChangeCmntMand && statusChangeReason != null && !statusChangeReason.trim().equals("")){
                        		 resolveRequest(requestID, loggedUserID, protocol, statusChangeReason, closureDetails);
                        	 }else{
                        		 resolveRequest(requestID, loggedUserID, protocol, null, closureDetails);
                        	 }
                         }
                         else {
                            if(!isCompletedByBusinessRule) {
                                ResultObject resultObj = new ResultObject();
                                resultObj.setAttribute("CANNOT_CLOSE_REQUEST", true);   // Setting the variable
                                resultObj.setAttribute("MANDATORY_CLOSE_FIELDS", notFilled);
                                requestResolveExp = new ServiceDeskException("Request Closing Rule Violation. Request cannot be Resolved");
                                requestResolveExp.setErrorCode(20210);
                                requestResolveExp.setResultObj(resultObj);
                                throw requestResolveExp;
                            }
                            else {
                                logger.log(Level.INFO, "Unable to move request to completed status by Business Rule due to incomplete mandatory fields: {0}", notFilled);
                            }                   
                         }
                        }
                        
                        else if(toCloseRequest){
                            if(canCompleteRequest){
                            	Hashtable<String,String> closeParams= new Hashtable<String,String>();
                            	try{
									if(isBulkEdit && isStatusChangeCmntMand){
										closeParams.put("CLOSURECOMMENT", statusChangeReason);
									}
									closeParams.put("CLOSURECODE", request.getParameter("closureCode"));																		 
									closeParams.put("CLOSECOMMENT",request.getParameter("closeComment"));																			
									closeParams.put("CLOSEACCEPTED",request.getParameter("closeAccepted"));																		 
									closeParams.put("CLOSURECOMMENT",request.getParameter("requestclosurecomment"));																			
									closeParams.put("markFCR",request.getParameter("markFCR"));//No I18N
								}catch(Exception e){// close parameters that cannot be read stay unset
								}
                            	reqClosed = WorkOrderUtil.getInstance().closeRequest(requestID.toString(), loggedInUserID, protocol, closeParams,skip_updateCT);
                                if(reqClosed && request!=null) {
                                    HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));
                                    if(!isCustomTrigger && !ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest")) {
                                        request.setAttribute("canEditRequest","false");
                                    }                                    
                                    return reqClosed;
                                }
                                if(request!=null) {
                                    HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closefailuremsg"),false);//Close Request Fail Alert
                                }
                                return reqClosed;
                            }
                            else {
                                if(!isCompletedByBusinessRule) {
                                    ResultObject resultObj = new ResultObject();
                                    resultObj.setAttribute("CANNOT_CLOSE_REQUEST", true);   // Setting the variable
                                    resultObj.setAttribute("MANDATORY_CLOSE_FIELDS", notFilled);
                                    ServiceDeskException cannotCloseReq = new ServiceDeskException("Request Closing Rule Violation. Request cannot be closed");
                                    cannotCloseReq.setErrorCode(20210);
                                    cannotCloseReq.setResultObj(resultObj);
                                    throw cannotCloseReq;
                                }
                                else {
                                    logger.log(Level.INFO, "Business Rule tried to close request but fails due to incomplete mandatory fields : {0}", notFilled);
                                }             
                            }
                        }
                        else{
                            if(canCompleteRequest){
                                if(isStatusChangeCmntMand){
                            	    getInstance().setRequestToCompletedStatus(requestID, loggedUserID,new Long( status),statusChangeReason);
                                }else{
                                    getInstance().setRequestToCompletedStatus(requestID, loggedUserID,new Long( status));
                                }
                            }
                            else {
                                if(!isCompletedByBusinessRule) {
                                    ResultObject resultObj = new ResultObject();
                                    resultObj.setAttribute("CANNOT_CLOSE_REQUEST", true);   // Setting the variable
                                    resultObj.setAttribute("MANDATORY_CLOSE_FIELDS", notFilled);
                                    ServiceDeskException cannotCompleteRequestExp = new ServiceDeskException("Request Closing Rule Violation. Request cannot be put to a Completed State ");
                                    cannotCompleteRequestExp.setErrorCode(20210);
                                    cannotCompleteRequestExp.setResultObj(resultObj);
                                    throw cannotCompleteRequestExp;
                                }
                                else {
                                    logger.log(Level.INFO, "Business Rule tried to change status to {0} but fails due to incomplete mandatory fields : {1}", new Object[] {status, notFilled});
                                }
                               
                            }
                            
                        }
                    }
                }

                if(this.sdUtil.isCMDBEnabled()) {
                    DataObject newdaob = getWorkOrderPersonality(new Long(requestID));
                    Long newStatusID = (Long)newdaob.getFirstValue("WorkOrderStates", "STATUSID");
                    newCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(newdaob);
                    Long newServiceId = (Long)newdaob.getFirstValue("WorkOrder", "SERVICEID");
                    Boolean isNewStatusPending = this.sdUtil.getIsPending(newStatusID);
                    Boolean isServiceChanged = isFieldChanged(oldServiceId, newServiceId);
                    Boolean isCIAssociationChanged = WorkOrderToCIUtil.getInstance().isCIAssociationChanged(oldCIs, newCIs);
                    Boolean isOldStatusPending = this.sdUtil.getIsPending(oldStatusID);
                    if(isOldStatusPending && !isNewStatusPending){
                        if(oldServiceId!=null){
                            HdCMDBUtil.getInstance().decrementCount(oldServiceId, "Request", "service");
                        }
                        if(oldCIs!= null){
                            HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
                        }
                    }
                    else if(isOldStatusPending && isNewStatusPending){
                        if(isServiceChanged){
                            if(oldServiceId!=null){
                                HdCMDBUtil.getInstance().decrementCount(oldServiceId, "Request", "service");
                            }
                            if(newServiceId!=null){
                                HdCMDBUtil.getInstance().incrementCount(newServiceId, "Request", "service");
                            }
                        }
                        if(isCIAssociationChanged){
                            if(oldCIs!= null){
                                HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
                            }
                            if(newCIs!= null){
                                HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
                            }
                        }

                    }
                    else if(!isOldStatusPending && isNewStatusPending){
                        if(newCIs!= null){
                            HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
                        }
                        if(newServiceId!=null){
                            HdCMDBUtil.getInstance().incrementCount(newServiceId, "Request", "service");
                        }
                    }
                }

                if(!isEditableIfClosed(woDO) && request != null) {
                    request.setAttribute("canEditRequest","false");
                }

                invokeActionExecutor(woDO, getModifiedProperties(historyDO), "Edit");
                if(loggedInUserID!=null && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && !HdSDAuthorizationUtil.getInstance().isEditor(new Long(workorderID))  && checkNotifyEnabled("Technician_RequesterEdit", "E-Mail", workorderID)) {
                    notifyOnRequest(workorderID,(Long)wosRow.get("OWNERID"),"Technician_RequesterEdit", woDO);
                }

            ServiceDeskUtil.getInstance();
            if(!ServiceDeskUtil.isMSPLicense()|| status!=null && !(new Long(status).equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && checkNotifyEnabled("RequestResolved" , "E-Mail",workorderID)))
            {
                notifyOnRequest(workorderID,(Long)woRow.get("REQUESTERID"),"RequesterUpdate", woDO);
                Long oboID = (Long)woRow.get("OBOID");
                if(oboID != null){
                     notifyOnRequest(workorderID, oboID, "RequesterUpdate", woDO);
                }

                Row woQRow = woDO.getRow("WorkOrder_Queue");
                if(woQRow!=null){
                    try {
                            QueueUtil.getInstance().checkAndSendQEditNotification(workorderID);
                        }
                     catch(Exception ex) {
                          String msg = "Exception while trying to send notification to group members, when request is updated in the group";
                      logger.log(Level.SEVERE, msg , ex);
                      try { this.sdUtil.populateErrorLog("Helpdesk", msg, ""); } catch (Exception se) { logger.log(Level.SEVERE, "Exception while trying to log error, that occured when trying to send notification to group members, when request is updated in the group.", se); }
                        }
                }
            }


                requestWorkFlow.executePostWorkFlow("BUSINESS_RULE_WORKFLOW");

                if(((tech!=null && !tech.equals("") && newTechID!=null && !newTechID.equals(oldTechID)))||isTechAssignedByTAA )
                {
                logger.log(Level.INFO, "Going to trigger Tech assign notification :: {0}",newTechID);
                notifyOnRequest(workorderID, newTechID, "Technician", woDO);
                }
                if(( newTechID!=null && !newTechID.equals(oldTechID)))
                {
                    notifyOnRequest(workorderID, (Long)woRow.get("REQUESTERID"), "RequestAssignReqrNotify", woDO);
                }
                if(resourceModified){
                            ApprovalUtil.getInstance().revokeAllStages(new Long(woID));
                            ApprovalUtil.getInstance().setCurrentStage(new Long(woID),1L);//To resendApprNotification
                            ApprovalUtil.getInstance().resendApprovalNotification(new Long(woID));
                            stopTimer(new Long(woID));
                    }

		if(!isBulkEdit && isCatalogTemplate && request != null) {
			JSONObject catResJson = ServiceCatalogUtil.getInstance().getWorkOrderResources(new Long(requestTemplate), new Long(woID), true);
			if(catResJson != null) {
				request.setAttribute("SERVICE_RESOURCES", catResJson);
			}
		}
                
                if (!skip_updateCT) {
                    DataObject clonedWODO = (DataObject) woDO.clone();
                    if (firstStatus != null) {
                        Row woStatesRow = clonedWODO.getRow("WorkOrderStates");
                        woStatesRow.set("STATUSID", new Long(firstStatus));
                        clonedWODO.updateRow(woStatesRow);
                    }
                    invokeAutoActionExecutor(clonedWODO, OLDWODATAOBJECT, new Long(woID), "Edit", null);
                }
                Long templateIDAftrApplyingBusinessRule = (Long)woDO.getFirstValue("WorkOrder","TEMPLATEID");
                boolean isTemplateChangedfromRule = false;
                if(reqTemplateBeforeRule!=null && !reqTemplateBeforeRule.toString().equals(templateIDAftrApplyingBusinessRule.toString())){
                	isTemplateChangedfromRule = true;
                	updateForm.setIsTemplateChangedFromRule("true");
                }

		if(!isBulkEdit && !isCatalogTemplate && oldReqTemplate!= null &&
                   WOTemplateUtil.getInstance().getDefaultTemplateID().toString().equals(oldReqTemplate.toString()) && isTemplateChangedfromRule){ 
                       String[] templTasks = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateIDAftrApplyingBusinessRule.toString());
                       if(templTasks != null  && templTasks.length > 0){
                           ArrayList tasksList = new ArrayList();
                           tasksList.addAll(Arrays.asList(templTasks));
                           String tasksCreationResult = TemplateTaskReqUtils.getInstance().createReq_TempTaskToRequest(woID.toString(), tasksList, templateIDAftrApplyingBusinessRule);
                           if(!isForAPI && "Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && "dependencyCreationFailed".equals(tasksCreationResult)){
                               HdServiceDeskUtil.addWarningMessageToSession(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.create.fromtemplate.taskdependency.cannotcreate"));
                           }
                       }
                   }

                return true;
            }
            catch (Exception ure) {
                if (ure instanceof ServiceDeskException) {
                    throw (ServiceDeskException) ure;
                }
                logger.log(Level.SEVERE, "Exception occured while updating request " + requestID, ure);
                ServiceDeskException updateFailed = new ServiceDeskException("Exception while updating Workorder. "+ure.getMessage(),ure);
                updateFailed.setErrorCode(21000);
                throw updateFailed;
            }
    }

   public enum WOAction {
      TECH_EDIT("TECH_EDIT"),
      TECH_MERGE("TECH_MERGE"),
      TECH_REPLY ("TECH_REPLY"),
      TECH_NOTES ("TECH_NOTES"),
      TECH_WORKLOG ("TECH_WORKLOG");

      private String gcActionStr;

      WOAction(String actionStrArg) {
          gcActionStr = actionStrArg;
      }

      @Override
      public String toString() {
          return gcActionStr;
      }
   }

}
