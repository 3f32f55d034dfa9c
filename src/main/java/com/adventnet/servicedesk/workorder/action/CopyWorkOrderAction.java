/*
 * Copies an existing request (work order) a chosen number of times as a Struts action. `execute`
 * checks permissions and loads the parent's data object once. It then loops once per copy:
 * `handleWOFieldValues` assembles the new rows from that same parent object, the result is
 * persisted, and contract, description-attachment, file-attachment and auto-action steps run
 * against the new id. The outcome goes back to the view through the `operationName` and
 * `operationRes` request attributes, and the `success` forward is returned unless an authorization
 * check fails.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.CopyWorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *This class is used to Copy/Clone a Request the requested number of times
 */
public class CopyWorkOrderAction extends Action{

    private Logger logger = Logger.getLogger(CopyWorkOrderAction.class.getName());
    @Override
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // The generic `ModifyRequests` permission is checked before the form is read, so
        // unauthorized users get the `AuthError` forward and nothing is loaded.
        if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests"))
        {
            return mapping.findForward("AuthError");
        }
        CopyWorkOrderForm copyForm = (CopyWorkOrderForm)form;
        String workOrderID = copyForm.getWorkOrderID();
        // Copying happens only when the `submitCopy` parameter is present; any other request skips
        // straight to the `success` forward without touching data.
        if(request.getParameter("submitCopy") != null)
        {
            String noOfCopies = copyForm.getNoOfCopies();
            // This parse sits outside the try block, so a non-numeric count propagates out of
            // `execute` instead of setting `Failed`. A count of zero or less runs the loop no
            // times and leaves `operationRes` unset.
            Integer noc = new Integer(noOfCopies);
            Long slaID=null,reqID=null;
            Long mainTechID = null;
            boolean isServiceTemplate = false;
            try{
            	// get Parent work order
            	DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(workOrderID));
            	// If the parent lacks either table, no copy is made and no result attribute is
            	// set, yet the `success` forward is still returned.
            	if (woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates")) {
            		// Beyond the generic permission, the user must also have access to this
            		// particular request.
            		if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(workOrderID), woDO)) {
            			return mapping.findForward("AuthError");
            		}
            		reqID = (Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
            		Long siteId = null;
                    if (woDO.getFirstValue("WorkOrder","SITEID") != null) {
                        siteId = (Long)woDO.getFirstValue("WorkOrder","SITEID");
                    }
                    slaID = (Long)woDO.getFirstValue("WorkOrder","SLAID");
                    isServiceTemplate = (Boolean)woDO.getFirstValue("WorkOrder","IS_CATALOG_TEMPLATE");
                    mainTechID = (Long)woDO.getFirstValue("WorkOrderStates","OWNERID");
                	// Each iteration takes its own `createdTime`, which is reused for the copy's
                	// created time, SLA due times, history time and attachment timestamp.
                	for(int i=0;i<noc.intValue();i++)
                    {
                		long createdTime = System.currentTimeMillis();
                		DataObject woDONew = handleWOFieldValues(woDO,slaID,request,siteId,isServiceTemplate,mainTechID,workOrderID,reqID,createdTime);
                        // The id of the new request is read from the object returned by `add`, not
                        // from the one built by `handleWOFieldValues`.
                        woDONew = ResourcesUtil.getInstance().add(woDONew);
                        WorkOrderUtil.getInstance().updateCMDB("CopyRequest", woDONew);
                        Long woIDNew = (Long)woDONew.getFirstValue("WorkOrder", "WORKORDERID");
                        //Tie Contract to Request only if it is active Contract
                        if(ServiceDeskUtil.isMSPLicense()){
                        	Long parentContId =  MSPFactory.getMSPBillingUtil().getContractId(new Long(workOrderID));
                        	if(MSPFactory.getMSPBillingUtil().isActiveContract(parentContId)){
                        		MSPFactory.getMSPBillingUtil().associateContractToRequest(woIDNew,parentContId);                        		
                        	}else{
                        		MSPFactory.getMSPBillingUtil().addContractIdToWO(woIDNew);                        		
                        	}
                        }
                        //If the description is stored as an attachment, read it and store it as attachment of the new Work Order
                        Iterator tmpItr = woDONew.getRows("WorkOrderToDescription");
                        // The first `WorkOrderToDescription` row is assumed to exist. An empty
                        // iterator throws here, which the outer catch turns into `Failed`.
                        Row tmpRow = (Row)tmpItr.next();
                        Long attachID = (Long)tmpRow.get("ATTACHMENTID");
                        int descsize = (int) ServiceDeskUtil.getInstance().getDescriptionSize();
                        // When the description lives in an attachment, its content is read back.
                        // If the content is non-empty, `FULLDESCRIPTION` gets the HTML-stripped
                        // text trimmed to the configured description size. The content is then
                        // stored as the new request's description attachment, and the change is
                        // persisted with `update`.
                        if(attachID != null)
                        {
                            String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                            if(content.length() > 0){
                                tmpRow.set("FULLDESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(content, descsize));
                                woDONew.updateRow(tmpRow);
                            }
                            WorkOrderUtil.getInstance().moveRequestDescriptionAsAttachment(content, woDONew);
                            ResourcesUtil.getInstance().update(woDONew);
                        }
                        // The parent's attachments are fetched again on every iteration. Each key
                        // is an attachment id, and each value is a list holding the file name at
                        // index 0 and its size at index 1.
                        Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Request",new Long(workOrderID));
                        logger.log(Level.FINE,"attDetails >> {0}",attDetails);
                        Enumeration attKeys = attDetails.keys();
                        // Names and sizes build up as comma-prefixed strings. For example, files
                        // `a.txt` (10) and `b.png` (20) give `",a.txt,b.png"` and `",10,20"`.
                        String attachments = "";
                        String attSize = "";
                        ArrayList attachList = new ArrayList();
                        // The loop is bounded by the table size, so each key from the enumeration
                        // is taken exactly once.
                        for(int j=0 ; j < attDetails.size() ; j++)
                        {
                        	Long attID = (Long)attKeys.nextElement();
                            ArrayList list = (ArrayList)attDetails.get(attID);
                            attachList.add(list);
                            String attachName = (String)list.get(0);
                            attachments += ","+attachName;
                            logger.log(Level.FINE," attachments >> {0} attachName {1}",new Object[]{attachments,attachName});
                            Long attachSize = (Long)list.get(1);
                            attSize += ","+attachSize.toString();
                        }
                        Long userID = (HdServiceDeskUtil.getInstance().getLoggedInUserID(request));
                        // This call is made even when the parent has no attachments, in which case
                        // both strings passed are empty.
                        AttachmentUtil.getInstance().addAttachments(attachments, attSize, "Request", userID,woIDNew,new Long(createdTime).longValue());
                        // File copying runs only when there is at least one attachment. A failure
                        // is logged and rethrown, which ends the whole loop in the outer catch,
                        // while copies already persisted in earlier iterations remain.
                        if(attachList.size() > 0)
                        {
                            try{
	                        	AttachmentUtil.getInstance().copyAttachments(attachList,createdTime,"Request",woIDNew);
                            }catch(Exception e)
                            {
                            	logger.log(Level.WARNING,"Exception while copying files"+e);
                            	throw e;
                            }
                        }
                        DataObject clonedWODO = (DataObject)woDONew.clone();
                        // The auto-action executor runs the `Add` rules on a clone of the new
                        // request's data object rather than on `woDONew` itself.
                        WorkOrderUtil.getInstance().invokeAutoActionExecutor(clonedWODO,null,woIDNew,"Add",null);
                        // These attributes are set after each finished copy. A failure in a later
                        // iteration replaces `operationRes` with `Failed` even though earlier
                        // copies were stored.
                        request.setAttribute("operationName", "CopyWO");
                        request.setAttribute("operationRes", "Success");
                    }
            	}
            }catch(Exception e){
            	// Every exception inside the try, including a failed per-request access lookup,
            	// ends here. The action still returns the `success` forward, marked `Failed`.
            	request.setAttribute("operationRes", "Failed");
                e.printStackTrace();
                logger.log(Level.INFO," Exception while trying to copy WorkOrder"+workOrderID);
            }
        }
       return mapping.findForward("success");
    }
    /**
     * Builds the unsaved data object for one copy. It takes the parent's rows, re-keys them to the
     * new `WorkOrder` row, resets per-request state, computes due times and adds the history rows.
     * It must run before `ResourcesUtil.add`, which persists the result.
     */
    protected DataObject handleWOFieldValues(DataObject woDO,Long slaID,HttpServletRequest request,Long siteId,boolean isServiceTemplate,Long mainTechID,String workOrderID,Long reqID,Long createdTime) throws Exception{
    	
        long dueByTime = 0;
        long frDueByTime = 0;
        
        // Without an SLA both due times stay 0. With one, the resolution (`SLA`) and
        // first-response (`FR_SLA`) deadlines are computed from `createdTime`, the site and the
        // catalog-template flag.
        if(slaID != null) {
            dueByTime = WorkOrderTimerUtil.getInstance().getDueByTime(slaID, new Long(createdTime), siteId, null, "SLA", null, isServiceTemplate);
            frDueByTime = WorkOrderTimerUtil.getInstance().getDueByTime(slaID, new Long(createdTime), siteId, null, "FR_SLA", null, isServiceTemplate);
        }
        DataObject woDONew = ResourcesUtil.getInstance().constructDataObject();
        Row woRow = new Row("WorkOrder");
        woRow.set("REQUESTERID", reqID) ;
        woRow.set("CREATEDTIME",new Long(createdTime));
        woRow.set("DUEBYTIME",new Long(dueByTime));
        woRow.set("FR_DUETIME", new Long(frDueByTime));
        Long statusId = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
        
        // A parent in `Closed` status makes the copy resolved and completed at `createdTime` with
        // zero time spent. A parent in `Resolved` status only gets the resolved time.
        if(statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))){
        	woRow.set("RESOLVEDTIME",new Long(createdTime));
        	woRow.set("COMPLETEDTIME",new Long(createdTime));
        	woRow.set("TIMESPENTONREQ",new Long(0));        	
        }
        if(statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))){
        	woRow.set("RESOLVEDTIME",new Long(createdTime));
        }
        woRow.set("TITLE",woDO.getFirstValue("WorkOrder","TITLE"));
        woRow.set("DESCRIPTION",woDO.getFirstValue("WorkOrder","DESCRIPTION"));
        woRow.set("MODEID",woDO.getFirstValue("WorkOrder","MODEID"));
        woRow.set("SLAID",slaID);
        woRow.set("CIID",woDO.getFirstValue("WorkOrder","CIID"));
        // Every CI link of the parent is copied, not just the first, each pointing at the new
        // request through `woRow`'s id.
        if(woDO.containsTable("WorkOrderToCI")){
        	Iterator itr = woDO.getRows("WorkOrderToCI");
        	while(itr.hasNext()){
        		Row orgRow = (Row)itr.next();
        		Row newRow = new Row("WorkOrderToCI");
        		newRow.set("WORKORDERID",woRow.get("WORKORDERID"));
        		newRow.set("CIID",orgRow.get("CIID"));
        		woDONew.addRow(newRow);
        	}
        }
        woRow.set("DEPTID",woDO.getFirstValue("WorkOrder","DEPTID"));
        woRow.set("SITEID",woDO.getFirstValue("WorkOrder","SITEID"));
        woRow.set("ISPARENT",woDO.getFirstValue("WorkOrder","ISPARENT"));
        woRow.set("TEMPLATEID",woDO.getFirstValue("WorkOrder","TEMPLATEID"));
        woRow.set("SERVICEID",woDO.getFirstValue("WorkOrder","SERVICEID"));
        Long createdById = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
        // When no logged-in user id is available, the system user is recorded as the creator.
        if(createdById != null){
        	woRow.set("CREATEDBYID",createdById);
        }else{
        	woRow.set("CREATEDBYID", HdServiceDeskUtil.getInstance().getSystemUser());
        }
        woDONew.addRow(woRow);
        
        // The parent's `WorkOrderStates` row supplies the status and other columns not reset
        // below. Overdue, escalation, read, reply, approval and link state are cleared, and the
        // owner is set to the parent's technician.
        Row wosRow = woDO.getFirstRow("WorkOrderStates");
        wosRow.set("WORKORDERID",woRow.get("WORKORDERID"));
        wosRow.set("ISOVERDUE",new Boolean(false));
        wosRow.set("ISESCALATED",new Boolean(false));
        wosRow.set("ISREAD",new Boolean(false));   
        wosRow.set("NOTIFICATIONSTATUS", "NO_REPLY");
        wosRow.set("UNREPLIEDCOUNT",null);
        wosRow.set("SHOWNOTESTOTECH",new Boolean(false));
        wosRow.set("APPR_STATUSID",null);
        wosRow.set("OWNERID",mainTechID);
        wosRow.set("IS_FR_OVERDUE", Boolean.FALSE);
        wosRow.set("HASLINKEDREQUEST", Boolean.FALSE);
        wosRow.set("LINKEDWORKORDERID", null);
        wosRow.set("LAST_TECH_UPDATE", new Long(0L));
        wosRow.set("ISFCR", Boolean.FALSE);
        woDONew.addRow(wosRow);
        
        // The description row is taken from the parent and re-keyed to the new request, so the
        // copy starts with the same text and attachment reference.
        Row descRow = woDO.getFirstRow("WorkOrderToDescription");
        descRow.set("WORKORDERID", woRow.get("WORKORDERID"));
        woDONew.addRow(descRow);
        
        // A new request is threaded to itself: both `THD_WOID` and `WORKORDERID` carry the same
        // id.
        Row woThdRow = new Row("WorkOrder_Threaded");
        woThdRow.set("THD_WOID",woRow.get("WORKORDERID"));
        woThdRow.set("WORKORDERID",woRow.get("WORKORDERID"));
        woDONew.addRow(woThdRow);
        
        // If the copied status stops the SLA clock, an on-hold period is opened. It starts at the
        // current time rather than at `createdTime`.
        if(HdServiceDeskUtil.getInstance().getStatusStopClock((Long)wosRow.get("STATUSID"))){
			Row reqHoldRow = new Row("RequestOnHold");
			reqHoldRow.set("WORKORDERID", woRow.get("WORKORDERID"));
			reqHoldRow.set("STARTTIME", new Long(System.currentTimeMillis()));
			woDONew.addRow(reqHoldRow);
		}
        // Only the first queue id of the parent is carried over, with escalation cleared and a
        // fresh creation time.
        if(woDO.containsTable("WorkOrder_Queue")){
        	Long copiedQVal = (Long)woDO.getFirstValue("WorkOrder_Queue","QUEUEID");
            Row woQRow = new Row("WorkOrder_Queue");
            woQRow.set("WORKORDERID",woRow.get("WORKORDERID"));
            woQRow.set("QUEUEID",copiedQVal);
            woQRow.set("ISESCALATED",new Boolean(false));
            woQRow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
            woDONew.addRow(woQRow);
        }
        // Only the first row of each custom-field table is copied and re-keyed to the new request.
        if(woDO.containsTable("WorkOrder_Fields")){
        	Row wofRow = (Row) woDO.getFirstRow("WorkOrder_Fields");
        	wofRow.set("WORKORDERID", woRow.get("WORKORDERID")) ;
        	woDONew.addRow(wofRow);
        }
        if(woDO.containsTable("WorkOrder_Multi_Fields")){
        	Row wofRow = (Row) woDO.getFirstRow("WorkOrder_Multi_Fields");
        	wofRow.set("WORKORDERID", woRow.get("WORKORDERID")) ;
        	woDONew.addRow(wofRow);
        }
        //tech auto assign
        boolean isTechAssignedByTAA = false;
        // Auto-assignment runs on the assembled object after the owner has been set from the
        // parent. Its boolean result decides whether a history diff is recorded.
        isTechAssignedByTAA = WorkOrderUtil.getInstance().applyTechAutoAssign(woDONew, "ADD");
        
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", woRow.get("WORKORDERID") );
        historyRow.set("OPERATIONOWNERID", HdServiceDeskUtil.getInstance().getLoggedInUserID(request));
        historyRow.set("OPERATION", "COPY");
        historyRow.set("OPERATIONTIME",new Long(createdTime));
        woDONew.addRow(historyRow);
        
        // When auto-assignment applied, a diff row marks `TECHAUTOASSIGN` as `YES`. It is tied to
        // the `COPY` history row by setting the same `HISTORYID` on both tables.
        if (isTechAssignedByTAA){
            Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
            woHistoryDiffRow.set("COLUMNNAME","TECHAUTOASSIGN");
            woHistoryDiffRow.set("CURRENT_VALUE","YES");
            woDONew.addRow(woHistoryDiffRow);
            woDONew.set("WorkOrderHistory","HISTORYID",historyRow.get("HISTORYID"));
            woDONew.set("WorkOrderHistoryDiff","HISTORYID",historyRow.get("HISTORYID"));
        }
        return woDONew;
    }
}
