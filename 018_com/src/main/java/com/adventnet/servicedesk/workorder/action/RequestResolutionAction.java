/*
 * Handles the resolution form submitted for a request. The code first works out which request to
 * act on, then either shows the resolution view or, after a ModifyRequests permission check, saves
 * the resolution and does the follow-up work. That work can copy the resolution to linked
 * requests, log time, change status and redirect. Control runs top to bottom through execute, and
 * the non-null button fields of the form pick the branch. Local flags resolutionAdded and
 * timeEntryAdded carry results from earlier steps to the success messages and the requester
 * notification. Most exits go through createActionForward, which adds the request ID and view mode
 * to a mapped forward's path.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.RequestResolutionForm;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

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

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response
                                )
                         throws Exception
    {
    	// The header label is set before any branch, so every forward carries it, including the
    	// error ones.
    	request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
        RequestResolutionForm resolutionForm = (RequestResolutionForm)form;
        Long requestID = resolutionForm.getRequestID();
        String resolution = resolutionForm.getResolution();
        logger.log( Level.FINE, "requestID : {0}", requestID);
        
        // Each submit button arrives as its own form field, and the branches below treat a
        // non-null value as that button being pressed.
        String cancelButton = resolutionForm.getCancelButton();
        logger.log( Level.FINE, "cancelButton : {0}", cancelButton);
        
        String addResolutionButton = resolutionForm.getAddResolutionButton();
        logger.log( Level.FINE, "addResolutionButton : {0}", addResolutionButton);
        
        String saveAndAddAsSolutionButn = resolutionForm.getSaveAndAddAsSolutionButn();
        logger.log( Level.FINE, "saveAndAddAsSolutionButn : {0}", saveAndAddAsSolutionButn);
        
        String saveAndCloseReqButton = resolutionForm.getSaveAndCloseReqButton();
        logger.log( Level.FINE, "---->>>>> saveAndCloseReqButton {0}", saveAndCloseReqButton);
        
        // Time is logged only when this field is the exact text true.
        String timeSpent = resolutionForm.getTimeSpent();
        logger.log( Level.FINE, "timeSpent : {0}", timeSpent);
               
        // A woStatus of -1 or an absent woStatus means no status change is applied below.
        String mode = request.getParameter("mode");
        String woStatus = (String)request.getParameter("woStatus");
		// The linked-request copy is enabled by true or on, in any letter case.
		String addResolutionToLinkedRequest = resolutionForm.getAddToLinkedRequest();
        Long woID = null;
		boolean resolutionAdded=false;
        boolean timeEntryAdded=false;
        boolean statusUpdationFailed=false;
        try
        {
            // The woID parameter replaces requestID only when the form gave none or gave -1. For
            // example, form requestID -1 and woID=42 gives requestID 42. A non-numeric woID adds a
            // failure message but execution goes on with requestID unchanged.
            if(request.getParameter("woID") != null)            
            {
            	woID = new Long(request.getParameter("woID"));
                if(woID != null && (requestID == null || requestID.longValue() == -1L))
                {
                	requestID = woID;
                }
            }
        }
        catch(Exception e)
        {
        	logger.log(Level.SEVERE,"Exception while adding the resolution - No or Invalid WorkOrderID Passed: ",e);
        	HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.norequestdata"),true);
        }
        // The view mode fills the form from stored data and forwards before the permission check.
        // On failure it redirects with showEditResolution true, so the path ends in
        // editResolution=true.
        if(mode != null && mode.equals("viewWOResolution"))
        {
        	try{
        		WorkOrderUtil.getInstance().setReqResolutionForm(requestID, request);
        		request.setAttribute("from","resolution");
        	request.setAttribute("woID",woID);
        	request.setAttribute("workOrderID",woID.toString());
        	resolutionForm.setRequestID(woID);
        	return mapping.findForward("viewResolutionPage");
        	}
        	catch(Exception e)
        	{
        		logger.log(Level.SEVERE,"Exception while viewing resolution page : ",e);
        		HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.resolutionerrormsg"),true);
        		return createActionForward(request,mapping.findForward("success"),requestID,true);
        	}
        }
		
        // The permission check comes before every branch that changes data, and cancel needs it
        // too.
        if( ! ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") )
        {
            return mapping.findForward("AuthError");
        }
        // Cancel saves nothing and returns to the request view with fromModule=addResolution.
        if(cancelButton != null)
        {
            return createActionForward(request,mapping.findForward("success"),requestID, false);
        }
		// Holds the linked request IDs left after the user-permission filter. It is only filled
		// when the linked-request option is on.
		ArrayList al = null;
        if (addResolutionButton != null || saveAndAddAsSolutionButn != null || saveAndCloseReqButton != null )
        {
			// isHtmlAreaEmpty treats an editor value with no real content as empty, and such a
			// value goes to the else branch.
			if (resolution != null && !StringUtil.getInstance().isHtmlAreaEmpty(resolution)) 
			{
                try 
                {
					boolean resolutionToLinkedRequest = false;
					boolean deleteTempFile = true;

                	// Keeps the text as submitted, before image URLs are rewritten for requestID,
                	// so each linked request gets its own rewrite from the original.
                	String copyResolution = resolution;
					
					if(addResolutionToLinkedRequest != null && (addResolutionToLinkedRequest.equalsIgnoreCase("true") || addResolutionToLinkedRequest.equalsIgnoreCase("on")) ){
						al = WorkOrderUtil.getInstance().getLinkedRequests(requestID);
						al = WorkOrderUtil.getInstance().checkUserPermissionForList(al);
						if(al.size() > 0){
							resolutionToLinkedRequest = true;
                            // When there are linked copies, the inline image temp files are kept
                            // for them. Only the last linked rewrite passes true to delete them.
                            deleteTempFile = false;
						}
					}
                    
                    resolution = ServiceDeskUtil.getInstance().updateImageURLInData(resolution,requestID,request.getParameterValues("INLINEIMAGES"),request.getParameter("MOD_IND"),"Resolution",request.getRealPath("/"),deleteTempFile);

                    // The main request's resolution is saved before any linked copy. If a linked
                    // copy then fails, the catch below redirects with the main one already saved.
                    WorkOrderUtil.getInstance().enterResolution(requestID,resolution,request);
                    logger.log(Level.INFO, "Going to return the request page : {0}", requestID);                    
                    resolutionAdded=true;
                    
					if(resolutionToLinkedRequest){
						int size = al.size();
						for(int i=0;i<size;i++)
						{
							Long linkedId = (Long)al.get(i);
							String tempResolution = copyResolution;
                            // With three linked requests, indexes 0 and 1 pass false and index 2
                            // passes true, so the temp files survive until the final copy.
                            if( i== size-1 ){
                                tempResolution = ServiceDeskUtil.getInstance().updateImageURLInData(tempResolution,linkedId,request.getParameterValues("INLINEIMAGES"),request.getParameter("MOD_IND"),"Resolution",request.getRealPath("/"),true);
                            }
                            else
                            {
                                tempResolution = ServiceDeskUtil.getInstance().updateImageURLInData(tempResolution,linkedId,request.getParameterValues("INLINEIMAGES"),request.getParameter("MOD_IND"),"Resolution",request.getRealPath("/"),false);
                            }                            
							WorkOrderUtil.getInstance().enterResolution(linkedId,tempResolution,request);
						}
					}
                } 
                catch (Exception resE) 
                {
                    logger.log(Level.SEVERE,"Exception occurred while adding Resolution",resE);
                    HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.resolutionerrormsg"),false);
                    return createActionForward(request,mapping.findForward("success"),requestID, false);
                }
            }
        	else
            {
        		// Only the plain add button clears a stored resolution when the text is empty.
        		// Save-as-solution and save-and-close leave it in place.
        		if(addResolutionButton!=null)        		
                // case when user truncates the resolution. 
        			WorkOrderUtil.getInstance().removeResolution(requestID);        		
        	}
            if(timeSpent != null && timeSpent.equals("true"))
            {            	
            	// The work log entry is built from the whole request through SDRequestWrapper, not
            	// from the form fields read above.
            	WorkLogUtil.getInstance().addWorkLog(new SDRequestWrapper(request) );
            	timeEntryAdded=true;
            	request.setAttribute("StatusMessage",null);
            	
            }
            // A status change goes through a fresh WorkOrderForm in spot-edit mode that carries
            // only the chosen status.
            if(woStatus != null && !woStatus.equals("-1"))
            {
               WorkOrderForm form1 = new WorkOrderForm();
               form1.setInitialValues();
               form1.setSpotEdit(true);
               form1.setStatus(woStatus);
               ArrayList notFilled = new ArrayList();
               try{
                	if(!HdServiceDeskUtil.getInstance().getIsPending(new Long(woStatus)))//if the status chosen is not onhold or scheduled, then only we check out for dependency fields.
                	{
                		 // If isDependencyReqClosed reports false, the status change is dropped
                		 // and the user is sent to the request's dependency tab with a warning.
                		 // The resolution and work log saved above stay saved.
                		 boolean hasDependency = RequestDependencyUtil.getInstance().hasDependencyForRequest(requestID);
                         if(hasDependency)
                         {
                             boolean isDepReqClosed = RequestDependencyUtil.getInstance().isDependencyReqClosed(requestID);
                             if(!isDepReqClosed)
                             {
                                 String failMessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.dependencyclose.failuremsg");
                                 HdServiceDeskUtil.getInstance().addWarningMessage((HttpServletRequest)request, failMessage);
                                 logger.log(Level.FINE,"forwarding to dependency tab in view request details page");
                                 
                                 String path = "/WorkOrder.do?woMode=viewWO&DependencySubmit=true&woID="+requestID;
                                 ActionForward af = new ActionForward(path);                                                      
                                 return af; 
                             }                         
                         }
                	}
					
     			   // A status whose name is Closed first passes the closure rules and
     			   // closeRequest, and only then does updateRequest run. getStatusName is given
     			   // Open as its default.
     			   if(SDUtil.getStatusName(new Long(woStatus),"Open").equals("Closed"))
     			   {
     					// Start of CUSTOM Closure Rules Checking.
     				   	  Hashtable<String, String> closeParams = new Hashtable<String, String>();
     				   	  // notFilled is passed in here and then attached to the exception's
     				   	  // result object under MANDATORY_CLOSE_FIELDS.
     				   	  Boolean canClose = WorkOrderUtil.getInstance().checkClosability(requestID.toString(), notFilled);
     					  
     					  if(canClose == false)
     					  {
     						 ResultObject resultObj = new ResultObject();
     						 resultObj.setAttribute("CANNOT_CLOSE_REQUEST", true);
     						 resultObj.setAttribute("MANDATORY_CLOSE_FIELDS", notFilled);
     						 // This exception is thrown outside the inner try, so it reaches the
     						 // outer ServiceDeskException catch. There requestNotCompleted reports
     						 // it, and updateRequest is skipped.
     						 ServiceDeskException cannotCloseReq = new ServiceDeskException("Request Closing Rule Violation. Request cannot be closed");
                             cannotCloseReq.setErrorCode(20210);
     						 cannotCloseReq.setResultObj(resultObj);
 							throw cannotCloseReq;
     					  }
     					  // End of CUSTOM Closure Rules Checking.
     					  
     					  // Pass the modifications from request to Hashtable to close request.
     					  try{
							// Hashtable rejects null values, so each of these parameters must be
							// present. A missing one throws, and the catch below turns that into a
							// ServiceDeskException.
							closeParams.put("CLOSURECODE", request.getParameter("closureCode"));
							closeParams.put("CLOSECOMMENT", request.getParameter("closeComment"));
							closeParams.put("CLOSEACCEPTED", request.getParameter("closeAccepted"));
     					   	closeParams.put("CLOSURECOMMENT",request.getParameter("requestclosurecomment"));
     					   	 WorkOrderUtil.getInstance().closeRequest(requestID.toString(), ServiceDeskUtil.getInstance().getUserId(), request.getScheme(), closeParams);
                            }catch(Exception e)
                            {
                             // closing failures stop the status update and are reported to the user
                             logger.log(Level.SEVERE,"Exception occurred while closing the request "+requestID,e);
                             // Wrapping other exceptions sends every closing failure through
                             // requestNotCompleted in the outer catch instead of the generic one.
                             throw (e instanceof ServiceDeskException) ? (ServiceDeskException)e : new ServiceDeskException(e.getMessage());
                            }
                }
                // Applies the chosen status. For a closing status this runs only after
                // closeRequest has succeeded.
                WorkOrderUtil.getInstance().updateRequest(requestID.toString(), form1,request,false);
                String scheduleDateStr = request.getParameter("date1@@@1");
                Long schedule = null;
                String changeStatusStr = request.getParameter("selectedStatus@@@1");
                Long changeStatus = null;
                String onHoldCommentsStr = request.getParameter("onHoldComments@@@1");
                String onHoldSetStr = request.getParameter("onHoldSet1");
                /**
                 * The below code creates an entry in Scheduler for onHold requests         
                 */
                if(onHoldSetStr != null && onHoldSetStr.equals("ONHOLD"))
                {
                	// changeStatus is parsed only from a value that is non-blank and not the text
                	// null. schedule is parsed only when changeStatus was also set. For example, a
                	// blank selectedStatus with a date given leaves both null.
                	if(changeStatusStr != null && !changeStatusStr.equals("") && !changeStatusStr.equals("null"))
                	{
                		changeStatus = Long.valueOf(changeStatusStr);
                	}
                	if(scheduleDateStr != null && !scheduleDateStr.equals("") && !scheduleDateStr.equals("null") && changeStatus != null)
                	{
                			schedule = Long.parseLong(scheduleDateStr);    
                	}
                	// Comments that are blank or the text null are stored as null.
                	if(onHoldCommentsStr != null && (onHoldCommentsStr.trim().equals("") || onHoldCommentsStr.trim().equals("null")))
                	{
                		onHoldCommentsStr = null;
                	}
                    // The scheduler entry is made only when onHoldSet1 is ONHOLD, and that happens
                    // after the status update above.
                    Boolean scheduleEntry = WorkOrderUtil.getInstance().storeOnHoldSchedule(requestID,changeStatus,schedule,HdServiceDeskUtil.getInstance().getUserId(),onHoldCommentsStr);
                if(scheduleEntry == Boolean.TRUE)            		
                	logger.log(Level.INFO,"ONHOLD SCHEDULER ENTRY SUCCESS FOR REQUEST " +requestID);
                }
             
                
               }catch(ServiceDeskException updateExp)
               {
            	   WorkOrderUtil.getInstance().requestNotCompleted(requestID.toString(),request ,updateExp); 
                   return createActionForward(request,mapping.findForward("success"),requestID,false);
               }catch(Exception ue)
               {
                   logger.log(Level.SEVERE,"Exception occurred while updating the status"+woID,ue);
                   return createActionForward(request,mapping.findForward("success"),requestID,false);
               }
            }
			
			
            // When no woStatus was submitted and a resolution was saved, the requester is notified
            // with RequesterUpdate. The requester ID comes from the WorkOrder row.
            if(woStatus==null || statusUpdationFailed)
            { 
            	if(resolutionAdded){
	            	DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(requestID);
	            	Long reqID = (Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
	            	WorkOrderUtil.getInstance().notifyOnRequest(requestID,reqID,"RequesterUpdate");
            	}
            }
            
            
            
            // The message depends on which of the two steps happened. When neither did, no success
            // message is added.
            if(addResolutionButton!=null)
            {
            	if(resolutionAdded && !timeEntryAdded){            			
            		HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.resolutionsuccessmsg"));
            	}
            	else if(!resolutionAdded && timeEntryAdded){
            		HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.worklogsuccessmsg"));
            	}
            	else if(resolutionAdded && timeEntryAdded){
            		HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.resandwlsuccessmsg"));
            	}
            	// The name is looked up only when woStatus is present. The checks for 0 and -1
            	// come before the name comparison, and a closed request sends the user to the
            	// requests home page.
            	String reqStatus = woStatus != null ? SDUtil.getStatusName(new Long(woStatus), null) : null;
            	if(woStatus != null && !woStatus.equals("0") && !woStatus.equals("-1") && reqStatus.equals("Closed")){
            		return createActionForward(request,mapping.findForward("showRequestsHomePage"), requestID, false);
            	}
            	else{
            		return createActionForward(request,mapping.findForward("success"), requestID, false);
            	}
            }
            // Adding as a solution needs a saved resolution. Otherwise a failure message is shown
            // and the user returns to the request view.
            if(saveAndAddAsSolutionButn!=null)
            {
            	if(resolutionAdded){
            		HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.resolutionsuccessmsg"));
            		// With a mapped path P, requestID 42 and woStatus 3, the result is
            		// P?woID=42&statusID=3&submitaction=newResolution.
            		ActionForward af = mapping.findForward("addSolution");                    
                    String path = af.getPath();
                    path = path+"?woID="+requestID.toString();
                    path = path+"&statusID="+woStatus;
                    path = path+"&submitaction="+"newResolution";
                    ActionForward newAF = new ActionForward(path);  
                    logger.log(Level.FINE,"path : {0}",path);
                    return newAF;	            						
            	}
				else{
				   	logger.log(Level.WARNING, "Empty Resolution cannot be added as Solution");
                    HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.resolution.emptyResolutionAsSolution"),false);
		        	return createActionForward(request,mapping.findForward("success"),requestID,false);
        	
					
				}
				
            }
            // Save-and-close always redirects to the mapped close page with woID, whether or not a
            // resolution was saved.
            if(saveAndCloseReqButton != null)
            {
            	ActionForward af = mapping.findForward("addResolutionAndClose");                    
                String path = af.getPath();
                path = path+"?woID="+requestID.toString();
                ActionForward newAF = new ActionForward(path);              	
                logger.log(Level.FINE,"path : {0}",path);
                return newAF;
            }           
        }         
        // Reached when none of the save buttons was pressed, and also for an empty resolution with
        // no redirecting button.
        return createActionForward(request,mapping.findForward("success"),requestID, false);
    }
    
    /**
     * Builds the request-view redirect from a mapped forward. requestID must be non-null, because
     * it is turned into text with toString. With path P and requestID 42, false gives
     * P?woMode=viewWO&woID=42&fromModule=addResolution and also sets the showResolution attribute.
     * True gives P?woMode=viewWO&woID=42&editResolution=true.
     */
    private ActionForward createActionForward(HttpServletRequest request, ActionForward af, Long requestID, boolean showEditResolution )
    {
        String path = af.getPath();
        if(!showEditResolution)
        {
        	request.setAttribute("showResolution", "true");
        	path = path+"?woMode=viewWO&woID="+requestID.toString()+"&fromModule=addResolution";
        }
        else
        {
        	path = path+"?woMode=viewWO&woID="+requestID.toString()+"&editResolution=true";
        }
        ActionForward newAF = new ActionForward(path);        
        return newAF;
    }    
}
