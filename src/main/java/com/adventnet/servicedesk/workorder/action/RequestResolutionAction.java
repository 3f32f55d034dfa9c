/*
 * Handles a submitted request resolution from start to redirect. It checks the caller's access to
 * the work order and to the request, then either shows the resolution page (mode viewWOResolution)
 * or requires ModifyRequests and acts on whichever button was pressed. A save stores or clears the
 * resolution text, its inline images, attachments and solution link, and can copy the resolution
 * to linked requests. It then optionally logs time and applies the chosen status, with dependency,
 * closing-rule and on-hold checks. The order matters: the resolution is saved before the status is
 * touched, so a failed status change still leaves the resolution and work log saved. Every outcome
 * ends in an ActionForward, most of them built by createActionForward.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.RequestResolutionForm;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RequestResolutionAction extends Action
{
    private static Logger logger = Logger.getLogger(RequestResolutionAction.class.getName());
    /**
     * This method blocks the action from modify the request
     * when user doesn't have modify request permission
     * If the user enter the Resolution from the view workorder page , This action attaches the resolution to the workorder
     * If the user is entering the resolution from add resolution dialog , This action updates the status
     * and returns back to view workorder page
     *
     * @param mapping
     * @param form object of type RequestResolutionForm
     * @param request which contains resolution , request ID , Status id
     * @param response
     * @return Action Forward ( depends on the value of status )
     * @throws Exception
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Set before any branch, so every forward returned below, error forwards included, carries
        // the header tab label.
        request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
        RequestResolutionForm resolutionForm = (RequestResolutionForm) form;
        Long requestID = resolutionForm.getRequestID();
        String resolution = resolutionForm.getResolution();

        logger.log(Level.FINE, "requestID : {0}", requestID);

        String cancelButton = resolutionForm.getCancelButton();
        logger.log(Level.FINE, "cancelButton : {0}", cancelButton);

        String addResolutionButton = resolutionForm.getAddResolutionButton();
        logger.log(Level.FINE, "addResolutionButton : {0}", addResolutionButton);

        String saveAndAddAsSolutionButn = resolutionForm.getSaveAndAddAsSolutionButn();
        logger.log(Level.FINE, "saveAndAddAsSolutionButn : {0}", saveAndAddAsSolutionButn);

        String saveAndCloseReqButton = resolutionForm.getSaveAndCloseReqButton();
        logger.log(Level.FINE, "---->>>>> saveAndCloseReqButton {0}", saveAndCloseReqButton);

        String timeSpent = resolutionForm.getTimeSpent();

        logger.log(Level.FINE, "timeSpent : {0}", timeSpent);

        // mode and woStatus come from raw request parameters rather than from the form bean.
        String mode = request.getParameter("mode");
        String woStatus = request.getParameter("woStatus");
        String addResolutionToLinkedRequest = resolutionForm.getAddToLinkedRequest();

        Long woID = null;
        ResourcesUtil.getInstance().getResourceBundle(request);
        SDRequestWrapper requestWrapper = new SDRequestWrapper(request);
        boolean resolutionAdded = false;
        boolean timeEntryAdded = false;
        boolean statusUpdationFailed = false;
        DataObject personalityDO = null;

        try{
            // woID is optional; a non-numeric value throws inside this try, which only adds a
            // failure message and lets execution go on with woID and personalityDO still null.
            if(request.getParameter("woID") != null && !request.getParameter("woID").equals(""))
            {
                woID = new Long(request.getParameter("woID"));
                personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID.longValue()));
                // The form's requestID falls back to woID when it is missing or -1, for example
                // form requestID -1 and woID=42 gives requestID 42.
                if(woID != null && (requestID == null || requestID.longValue() == -1))
                {
                    requestID = woID;
                }
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while adding the resolution - No or Invalid WorkOrderID Passed: ",e);
            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.norequestdata"), true);
        }

        // The work order check runs only when its personality was loaded; a user who fails
        // checkUserAccessPersmission still passes if they hold the ViewRequests role.
        if(personalityDO != null)
        {
            boolean canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woID.longValue()), personalityDO);
            if((canAccess == false) && (!HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))){
                return mapping.findForward("AuthError");
            }
        }

        // When the form names a different request than woID, that request is checked as well, so
        // both IDs this action may touch are authorized; for example woID=42 and requestID=57 also
        // checks 57.
        if(requestID != null && requestID.longValue() != -1 && !requestID.equals(woID))
        {
            DataObject reqPersonalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(requestID);
            if(reqPersonalityDO != null)
            {
                boolean canAccessRequest = WorkOrderUtil.getInstance().checkUserAccessPersmission(requestID, reqPersonalityDO);
                if((canAccessRequest == false) && (!HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests"))){
                    return mapping.findForward("AuthError");
                }
            }
        }

        // The view mode reads data only, so it skips the ModifyRequests check and returns before
        // any write; every other mode must pass that check.
        if(mode!=null && mode.equals("viewWOResolution"))
        {
            try
            {
                // Loads the stored resolution into the form and exposes the FCR status and the
                // WOResolution attachments of woID to the page.
                WorkOrderUtil.getInstance().setReqResolutionForm(requestID, request);

                request.setAttribute("from", "resolution");
                request.setAttribute("woID", woID);
                Boolean fcrStatus = WorkOrderUtil.getInstance().checkFCRStatus( woID);

                request.setAttribute("fcrstatus",fcrStatus);

                request.setAttribute("workOrderID", woID.toString());

                Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("WOResolution", woID);
                request.setAttribute("attDetails",attDetails);
                resolutionForm.setRequestID(woID);
                return mapping.findForward("viewResolutionPage");
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"Exception while viewing resolution page : ",e);
                HdServiceDeskUtil .addFailureMessage(request,ResourcesUtil .getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.resolutionerrormsg"), true);
                return createActionForward(request, mapping.findForward("success"), requestID, true);
            }
        }
        else if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests")){
            return mapping.findForward("AuthError");
        }

        // Cancel returns before anything is written.
        if(cancelButton != null) {
            return createActionForward(request, mapping.findForward("success"), requestID, false);
        }

        ArrayList al = null;

        // All three save buttons share this path; with an empty resolution only Add Resolution
        // clears the stored resolution and its solution links, while the other two leave them as
        // they are and resolutionAdded stays false.
        if(addResolutionButton != null || saveAndAddAsSolutionButn != null || saveAndCloseReqButton != null) {
            // isHtmlAreaEmpty also treats editor markup with no content as empty.
            if(resolution == null || StringUtil.getInstance().isHtmlAreaEmpty(resolution)) {
                if(addResolutionButton != null) {
                    WorkOrderUtil.getInstance().removeResolution(requestID);
                    SolutionAssociationUtil.getInstance().dissociateAllSolutionsFromRequest(requestWrapper);
                }
            } else {
                try {
                    boolean resolutionToLinkedRequest = false;
                    boolean deleteTempFile = true;
                    // Holds the text before image URLs are rewritten for this request, so each
                    // linked request gets its own rewrite from the untouched text.
                    String copyResolution = resolution;

                    // The checkbox value is accepted as "true" or "on" in any case; linked
                    // requests are filtered by the user's permission, and the copy happens only if
                    // at least one remains.
                    if(addResolutionToLinkedRequest != null && (addResolutionToLinkedRequest.equalsIgnoreCase("true") || addResolutionToLinkedRequest.equalsIgnoreCase("on")))
                    {
                        al = WorkOrderUtil.getInstance().getLinkedRequests(requestID);
                        al = WorkOrderUtil.getInstance().checkUserPermissionForList(al);

                        if(al.size() > 0) {
                            resolutionToLinkedRequest = true;
                            // Keeps the temporary inline image files after this request's rewrite
                            // so the linked copies below can still use them.
                            deleteTempFile = false;
                        }
                    }

                    resolution = ServiceDeskUtil.getInstance().updateImageURLInData(resolution,requestID,request.getParameterValues("INLINEIMAGES"),request.getParameter("MOD_IND"),"Resolution",request.getRealPath("/"),deleteTempFile);

                    String solutionID = request.getParameter("solutionID");

                    // The page may send the literal text "null" for no solution. A chosen solution
                    // is associated, and its attachments are copied from type Solutions to this
                    // request's WOResolution attachments.
                    if(solutionID != null && !solutionID.equals("null")){
                        SolutionAssociationForm assocForm = SolutionAssociationUtil.getInstance().getAssocForm(requestWrapper);
                        SolutionAssociationUtil.getInstance().associateSolutionToRequest(requestWrapper, assocForm);
                        HdAttachmentUtil.getInstance().copyAttachments(new Long(solutionID), requestID, "Solutions", "WOResolution", null);
                    }
                    WorkOrderUtil.getInstance().enterResolution(requestID,resolution,request);

                    logger.log(Level.INFO,"Going to return the request page : {0}", requestID);
                    String[] toBeDeleted = request.getParameterValues("toBeDeleted");
                    if(toBeDeleted != null)
                    {
                        // Each ID is checked against this request's current WOResolution
                        // attachments, so IDs that belong elsewhere are skipped; a non-numeric ID
                        // throws and ends in the catch below.
                        for (int cn = 0; cn < toBeDeleted.length; cn++)
                        {
                            String attId = toBeDeleted[cn];
                            if(!AttachmentUtil.getInstance().getAttachments("WOResolution", requestID).containsKey(new Long(attId)))
                            {
                                continue;
                            }
                            // The attachment name is read before deletion so the delete history
                            // can still record it.
                            String attName = (String)DBUtilities.getInstance().getResultObject("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"),new Long(attId),QueryConstants.EQUAL),"ATTACHMENTNAME");
                            AttachmentUtil.getInstance().getAttachmentPath(new Long(attId));
                            AttachmentUtil.getInstance().deleteAttachments(new Long(attId));
                            WorkOrderUtil.getInstance().updateResolnAttachDeleteHistory(requestID, attName);
                        }
                    }
                    // Builds comma-terminated lists in step, for example attach=[a.txt,b.pdf] and
                    // attSize=[10,20] give "a.txt,b.pdf," and "10,20,"; attSize needs at least as
                    // many entries as attach.
                    if(request != null && request.getParameter("attach") != null){
                        String[] attachments = request.getParameterValues("attach");
                        String[] attachSize = request.getParameterValues("attSize");
                        request.getParameterValues("att_desc");
                        String atts = "";
                        String sizes="";
                        for(int i=0; i < attachments.length; i++){
                            atts=atts+attachments[i]+",";
                            sizes=sizes+attachSize[i]+",";
                        }
                        AttachmentUtil.getInstance().addAttachments(atts,sizes,"WOResolution",HdServiceDeskUtil.getInstance().getUserId(),requestID,new Long(System.currentTimeMillis()).longValue());
                    }
                    // Set only after this request's resolution and attachments are stored; a
                    // failure while copying to linked requests still returns through the catch
                    // below.
                    resolutionAdded = true;

                    if(resolutionToLinkedRequest)
                    {
                        int size = al.size();
                        for (int i = 0; i < size; i++) {
                            Long linkedId = (Long)al.get(i);
                            String tempResolution = copyResolution;
                            // The wrapper carries the linked ID, so the calls below dissociate
                            // that request's solutions and then give it the same solutions as
                            // requestID.
                            requestWrapper.setAttribute("linkedRequestID", linkedId);

                            SolutionAssociationUtil.getInstance().dissociateAllSolutionsFromRequest(requestWrapper);
                            SolutionAssociationUtil.getInstance().associateSolutionToLinkedRequest(requestWrapper, requestID);

                            // Temporary image files are deleted only on the last pass; with three
                            // linked requests, passes 0 and 1 keep them and pass 2 deletes them.
                            if(i == size - 1)
                            {
                                tempResolution = ServiceDeskUtil.getInstance().updateImageURLInData(tempResolution,linkedId,request.getParameterValues("INLINEIMAGES"),request.getParameter("MOD_IND"),"Resolution",request.getRealPath("/"),true);
                            }
                            else
                            {
                                tempResolution = ServiceDeskUtil.getInstance().updateImageURLInData(tempResolution,linkedId,request.getParameterValues("INLINEIMAGES"),request.getParameter("MOD_IND"),"Resolution",request.getRealPath("/"),false);
                            }

                            WorkOrderUtil.getInstance().enterResolution(linkedId,tempResolution,request);
                        }
                        // Resolution attachments are copied to the linked requests only after
                        // every linked resolution text is stored.
                        HdAttachmentUtil.getInstance().copyResolutionToLinkedRequests(requestID);
                    }
                } catch (Exception resE) {
                    logger.log(Level.SEVERE,"Exception occurred while adding Resolution",resE);
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.resolutionerrormsg"), false);
                    return createActionForward(request, mapping.findForward("success"), requestID, false);
                }
            }
            // The work log is built from the same request parameters through a new wrapper.
            if((timeSpent != null) && (timeSpent.equals("true"))){
                WorkLogUtil.getInstance().addWorkLog(new SDRequestWrapper(request));
                timeEntryAdded = true;
                request.setAttribute("StatusMessage",null);
            }

            // A null or "-1" status skips this block; the form is put into spot-edit mode carrying
            // only the new status.
            if(woStatus != null && !woStatus.equals("-1")){
                WorkOrderForm woForm = new WorkOrderForm();
                woForm.setInitialValues();
                woForm.setSpotEdit(true);
                woForm.setStatus(woStatus);
                ArrayList notFilled = new ArrayList();
                try{
                    // For a status that is not pending, a request with dependencies that are still
                    // open is sent to the dependency tab with a warning; its status is left
                    // unchanged, but the resolution and work log stay saved.
                    if(!HdServiceDeskUtil.getInstance().getIsPending(new Long(woStatus))){
                        boolean hasDependency = RequestDependencyUtil.getInstance().hasDependencyForRequest(requestID);
                        if(hasDependency)
                        {
                            boolean isDepReqClosed = RequestDependencyUtil.getInstance().isDependencyReqClosed(requestID);
                            if(!isDepReqClosed)
                            {
                                String failMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.dependencyclose.failuremsg");
                                HdServiceDeskUtil.getInstance().addWarningMessage(request, failMessage);
                                logger.log(Level.FINE,"forwarding to dependency tab in view request details page");
                                String path="/WorkOrder.do?woMode=viewWO&DependencySubmit=true"+"&woID="+requestID;
                                ActionForward af=new ActionForward(path);
                                return af;
                            }
                        }
                    }
                    // An unknown status name falls back to "Open", so only a status named Closed
                    // enters the closing path.
                    String statusName = SDUtil.getStatusName(new Long(woStatus), "Open");
                    if(statusName.equals("Closed")){
                        Hashtable<String, String> closeParams = new Hashtable<String, String>();
                        // checkClosability fills notFilled with the missing mandatory fields; if
                        // closing is refused, the exception thrown here carries that list and is
                        // handled by the ServiceDeskException catch below.
                        Boolean canClose = WorkOrderUtil.getInstance().checkClosability( requestID.toString(),notFilled);
                        if(!canClose)
                        {
                            ResultObject resultObj = new ResultObject();
                            resultObj.setAttribute("CANNOT_CLOSE_REQUEST",true);
                            resultObj.setAttribute("MANDATORY_CLOSE_FIELDS", notFilled);
                            ServiceDeskException cannotCloseReq = new ServiceDeskException("Request Closing Rule Violation. Request cannot be closed");
                            cannotCloseReq.setErrorCode(ServiceDeskErrorCode.MANDATORY_CLOSE_FIELDS_VIOLATION);
                            cannotCloseReq.setResultObj(resultObj);
                            throw cannotCloseReq;
                        }
                        try{
                            // Only parameters present in the request are copied, under the key
                            // names closeRequest reads.
                            if (request.getParameter("closureCode") != null) closeParams.put("CLOSURECODE", request.getParameter("closureCode"));
                            if (request.getParameter("closeComment") != null) closeParams.put("CLOSECOMMENT", request.getParameter("closeComment"));
                            if (request.getParameter("closeAccepted") != null) closeParams.put("CLOSEACCEPTED", request.getParameter("closeAccepted"));
                            if (request.getParameter("requestclosurecomment") != null) closeParams.put("CLOSURECOMMENT", request.getParameter("requestclosurecomment"));
                            if (request.getParameter("markFCR") != null) closeParams.put("markFCR", request.getParameter("markFCR"));

                            WorkOrderUtil.getInstance().closeRequest(requestID.toString(),ServiceDeskUtil.getInstance().getUserId(),request.getScheme(),closeParams);
                        }catch(Exception e){
                            throw e;
                        }
                    }
                    // Runs after closeRequest on a closing path, and on its own for any other
                    // status.
                    WorkOrderUtil.getInstance().updateRequest(requestID.toString(), woForm, request, Boolean.valueOf(false));

                    //To check request is scheduled for OnHold.
                    String scheduleDateStr = request.getParameter("date1@@@1");
                    Long schedule = null;
                    String changeStatusStr = request.getParameter("selectedStatus@@@1");
                    Long changeStatus =null;
                    String onHoldCommentsStr = request.getParameter("onHoldComments@@@1");
                    String onHoldSetStr = request.getParameter("onHoldSet1");
                    // The on-hold schedule is stored only when onHoldSet1 is "ONHOLD"; the target
                    // status is parsed if it is neither blank nor "null", and the schedule time
                    // only when that status was parsed. Blank or "null" comments are passed as
                    // null, and a non-numeric value throws into the generic catch.
                    if(onHoldSetStr != null && onHoldSetStr.equals("ONHOLD")){ 
                        if(changeStatusStr!=null && !(changeStatusStr.equals(""))&&!(changeStatusStr.equals("null")))
                        {
                        changeStatus =Long.valueOf(changeStatusStr);   
                        }
                        if(scheduleDateStr!=null && !(scheduleDateStr.equals(""))&&!(scheduleDateStr.equals("null"))&&changeStatus!=null)
                        {    
                            schedule = Long.parseLong(scheduleDateStr);    
                        }
                        if(onHoldCommentsStr != null && (onHoldCommentsStr.trim().equals("") || onHoldCommentsStr.trim().equals("null"))){
                           onHoldCommentsStr = null; 
                        }
                        Boolean scheduleEntry = WorkOrderUtil.getInstance().storeOnHoldSchedule(requestID,changeStatus,schedule,HdServiceDeskUtil.getInstance().getUserId(), onHoldCommentsStr);
                        if(scheduleEntry == Boolean.TRUE)
                        {
                            logger.log(Level.INFO, "ONHOLD SCHEDULER ENTRY SUCCESS FOR REQUEST "+requestID);
                        }
                    }
                    
                }
                catch(ServiceDeskException updateExp){
                    // Records the unfinished update, then returns to the request view.
                    WorkOrderUtil.getInstance().requestNotCompleted(requestID.toString(),request,updateExp);
                    int statusCode = updateExp.getErrorCode();
                    // For error code 80000 the REASON text is HTML-encoded into a session failure
                    // message, and an entry with ACTION_INFO and the user name goes to the system
                    // log.
                    if(statusCode == 80000)
                    {
                        String negateComments = (String) updateExp.getResultObj().getAttribute("REASON");
                        HdServiceDeskUtil.addFailureMessageToSession(request, MessageFormat.format((ResourcesUtil.getInstance().getResourceBundle(request)).getString("sdp.request.operation.denied"), XSSEncoder.getInstance().encodeHTML(negateComments)), false);
                        String actionDetails = (String) updateExp.getResultObj().getAttribute("ACTION_INFO");
                        String loggedInUserName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
                        String msg = "Negate action : Status edit for WorkOrderID : " + requestID + " by User : " + loggedInUserName + " is denied by System. Reason : " + negateComments;
                        logger.log(Level.INFO, msg);
                        ServiceDeskUtil.getInstance().populateSystemLog("Request", "", msg, actionDetails, 1, 2);
                    }
                    return createActionForward(request, mapping.findForward("success"), requestID, false);
                }
                catch(Exception ue){
                    // Other failures are logged with woID, not requestID, and return to the
                    // request view.
                    logger.log(Level.SEVERE,"Exception occurred while updating the status"+woID,ue); 
                    return createActionForward(request, mapping.findForward("success"), requestID, false);
                }
            }
            else if(woStatus == null || statusUpdationFailed){
                if(resolutionAdded)
                {
                    DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(requestID); 
                    Long reqID = (Long)woDO.getFirstValue("WorkOrder", "REQUESTERID");
                    WorkOrderUtil.getInstance().notifyOnRequest(requestID, reqID,"RequesterUpdate");
                }
            }
            if(addResolutionButton != null) {
                // The message depends on what was saved; if neither the resolution nor a time
                // entry was saved, no success message is added.
                if(resolutionAdded && !timeEntryAdded){
                    HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.resolutionsuccessmsg"));
                } else if(!resolutionAdded && timeEntryAdded){
                    HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.worklogsuccessmsg"));
                } else if(resolutionAdded && timeEntryAdded){
                    HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.resandwlsuccessmsg"));
                }
                // A request whose status is set to Closed is routed to the requests home page.
                String reqStatus = woStatus != null ? SDUtil.getStatusName(new Long(woStatus),null) : null;
                // Statuses "0" and "-1" never route to the home page; any other status whose name
                // is Closed does.
                if(woStatus != null && !woStatus.equals("0") && !woStatus.equals("-1") && reqStatus.equals("Closed"))
                {
                    return createActionForward(request, mapping.findForward("showRequestsHomePage"), requestID, false);
                }
                else
                {
                    return createActionForward(request, mapping.findForward("success"), requestID, false);
                }
            } 
            else if(saveAndAddAsSolutionButn != null) {
                // Redirects to the add-solution page only when a resolution was saved; for example
                // requestID 42, woStatus "3" and "on" give
                // "?woID=42&statusID=3&submitaction=newResolution&addToLinkedRequest=on". A null
                // woStatus or flag is appended as the text "null".
                if(resolutionAdded){
                    HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.resolutionsuccessmsg"));
                    ActionForward af = mapping.findForward("addSolution");
                    String path = af.getPath();
                    path += ("?woID="+requestID.toString());
                    path += ("&statusID="+woStatus);
                    path +="&submitaction=" + "newResolution";
                    path +="&" +"addToLinkedRequest" + "=" + addResolutionToLinkedRequest;

                    ActionForward newAF = new ActionForward(path);
                    logger.log(Level.FINE,"path : {0}", path);
                    return newAF;
                }
                else
                {
                    logger.log(Level.WARNING,"Empty Resolution cannot be added as Solution");
                    HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.resolution.emptyResolutionAsSolution"), false);
                    return createActionForward(request, mapping.findForward("success"), requestID, false);
                }
            } else if(saveAndCloseReqButton != null) {
                // Goes to the close page even when the resolution was empty, since this branch
                // does not check resolutionAdded.
                ActionForward af = mapping.findForward("addResolutionAndClose");
                String path = af.getPath();
                path += ("?woID="+requestID.toString());
                ActionForward newAF = new ActionForward(path);
                logger.log(Level.FINE,"path : {0}", path);
                return newAF;
            }
        }
        // Reached when no save or cancel button was sent.
        return createActionForward(request, mapping.findForward("success"), requestID, false);
    }
    /**
     * Appends the view query to the mapped path; for a path P and requestID 42, false gives
     * "P?woMode=viewWO&woID=42&fromModule=addResolution" and sets showResolution, while true gives
     * "P?woMode=viewWO&woID=42&editResolution=true". requestID must not be null.
     */
    private ActionForward createActionForward(HttpServletRequest request, ActionForward af, Long requestID, boolean showEditResolution){
        String path = af.getPath();
        if(!showEditResolution){
            request.setAttribute("showResolution", "true");
            path += ("?woMode=viewWO&woID="+requestID.toString()+"&fromModule=addResolution");
        } else {
            path += ("?woMode=viewWO&woID="+requestID.toString()+"&editResolution=true");
        }
        ActionForward newAF = new ActionForward(path);
        return newAF;
    }
}
