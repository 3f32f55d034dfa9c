/*
 * Handles the admin page for change statuses. If the change module is enabled, it prepares the
 * notification-template choices and the modified-entity id for the page. In add mode it creates a
 * status and reports the outcome as a request message. In delete mode it removes a status and
 * writes a small JavaScript-style reply to the response. Any request past the module check ends by
 * forwarding to the list view with the current id appended, even when a reply was already written.
 * Failures go to the system log.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.form.StageandStatusForm;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class StageandStatusAction extends Action{
    private static Logger logger = Logger.getLogger(StageandStatusAction.class.getName());
    private WorkOrderUtil woUtil =null; 
    private ResourceBundle bnd = null;
    private AccessTheChange acChange = null;
    /**
     * sdUtil is assigned in execute and used again by printStackTraceAndResponse, so that helper
     * relies on execute having run first.
     */
    private ServiceDeskUtil sdUtil = null;
    
    public ActionForward execute(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception { 

        sdUtil=ServiceDeskUtil.getInstance();

        bnd = ResourcesUtil.getInstance().getResourceBundle(request);//NO I18N
        acChange = AccessTheChange.getInstance();//NO I18N
        // Without the change module the request stops here with a license error and an empty
        // module attribute, before any parameter is read.
        if(!sdUtil.isModuleEnabled("ChangeModule"))//NO I18N
        {
            request.setAttribute("ErrorMsg",bnd.getString("sdp.change.license.error"));//NO I18N
            request.setAttribute("module","");//NO I18N

                                return mapping.findForward("AuthError");
        }

        String divToShow = "listView";                                                                            
        StageandStatusForm ctf = (StageandStatusForm)form;
        // From here on bnd refers to this local SDResourceBundle, which shadows the field and also
        // accepts format arguments.
        SDResourceBundle bnd = new SDResourceBundle(request);
        request.setAttribute("tabName",bnd.getString("sdp.header.admin"));//NO I18N
        String mode = request.getParameter("mode");//NO I18N
        logger.log(Level.INFO,"mode in stageandstatusaction ::"+mode);//NO I18N
        String id=request.getParameter("commonid");//NO I18N
        request.getParameter("module");//NO I18N

        // The Change_Status notification options get a placeholder entry with id 0 at index 0,
        // labelled with the choose-template text, so the selection starts on a prompt.
        ArrayList list = NotificationStringParser.getInstance().getOptionsForType(request,"Change_Status");//NO I18N
        CommonListForm clf = new CommonListForm();
        clf.setId("0");//NO I18N
        clf.setName(bnd.getString("sdp.admin.notificationrules.customize.notify.template.choose"));
        list.add(0,clf);
        logger.log(Level.FINER,"list in action::"+list);//NO I18N
        request.setAttribute("columnnames",list);//NO I18N


        ArrayList entityList = DelimiterUtil.getInstance().getModifiedEntity("Change");//NO I18N
        logger.log(Level.INFO, "entitylist::{0}",entityList);//NO I18N

        // The second element of the modified-entity list is exposed as ModifiedEntityId, so that
        // list must hold at least two entries.
        String modEntity =(String)entityList.get(1);
        request.setAttribute("ModifiedEntityId" , modEntity);//NO I18N


        if((mode!=null)&&(mode.equals("add")))
        {
            String task=bnd.getString("sdp.tasks.Status");
            try
            {
                String stageid=request.getParameter("stageid");     //no i18n
                String statusname=request.getParameter("statusname");//no i18n   
                String actionname=request.getParameter("actionname");//no i18n   
                String description=request.getParameter("description");//no i18n   
                String notify_name=request.getParameter("notify_name");//no i18n
                String notify_to=request.getParameter("notify_id");//no i18n  
                String subject=request.getParameter("subject");//no i18n   
                String message=request.getParameter("message");//no i18n   
                // The message body is passed through removeJunkInNotification before it is stored.
                message = StringUtil.removeJunkInNotification(message);
                // addStatusInfo returns the new status id. That id replaces the commonid
                // parameter, so the final forward points at the new status. notify_name is only
                // logged.
                Long statusid=acChange.addStatusInfo(stageid, statusname, actionname, description, subject, message, notify_to);                
                logger.log(Level.FINE,"Add mode: stageid:"+stageid+" statusname:"+statusname+" actionname:"+actionname+" description:"+description+" notifyname:"+notify_name+" notifyto:"+notify_to+" subject:"+subject+" message:"+message+" statusid:"+statusid);//NO I18N    
                id=statusid.toString();  
                // The last two numbers differ per case: a successful add logs 2,1 and a delete
                // logs 2,3. Add failures log 1,1 and delete failures log 1,3.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change Status","Id: \""+id+"\" has added.","",2,1); //NO I18N
                // The status name is HTML-encoded before it is inserted into the success text.
                String message1 = bnd.getString("sdp.admin.change.statusadded.successmsg",new Object[]{XSSEncoder.getInstance().encodeHTML(statusname)});
                HdServiceDeskUtil.addSuccessMessage(request,message1);

            }
            catch(UnauthorizedAccessException ex){
                // Privilege failures are caught ahead of the generic handler, so the user sees the
                // privilege message instead of the generic add error.
                ex.printStackTrace();
                sdUtil.populateSystemLog("Admin","Change Status","Not enough privelege for the operation add",ex.toString(),1,1); //NO I18N
                String message = bnd.getString("sdp.common.userprivilege");
                HdServiceDeskUtil.addFailureMessage(request,message, false);
            }        
            catch(Exception e){
                e.printStackTrace();        
                sdUtil.populateSystemLog("Admin","Change Status","Error while adding "+task,e.toString(),1,1); //NO I18N    
                String fmessage = bnd.getString("sdp.admin.change.newcommonlist.exception",new Object[]{task});
                HdServiceDeskUtil.addFailureMessage(request,fmessage, false);         
            }
        }
        if((mode!=null)&&(mode.equals("delete")))
        {              
          // The display name is looked up before the delete so it can still be named in the
          // success or failure text. This lookup runs outside the try, and commonid must be a
          // decimal long.
          String statusname = acChange.getStatusDisplayName(Long.parseLong(id), false);
          try
            {
                acChange.deleteStatus(id);
                String message = bnd.getString("sdp.admin.commonlistview.delete.success",new Object[]{bnd.getString("sdp.requests.common.status"),statusname});
                // URLEncoder turns spaces into +, and each + is then replaced with %20, so "Status
                // deleted" becomes "Status%20deleted".
                message = URLEncoder.encode(message);
                message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
                response.setContentType("text/html"); 

                sdUtil.populateSystemLog("Admin","Change Status","Id: \""+id+"\" has deleted.","",2,3); //NO I18N
                PrintWriter out = response.getWriter();
                // The reply is an object literal with single-quoted values, and the writer is
                // closed before the forward below is returned.
                out.print("{status:'success',successMsg:'"+message+"'}");//NO I18N
                out.close();   
                HdServiceDeskUtil.addSuccessMessage(request,message);

            }
            catch(UnauthorizedAccessException ex){
                String message = bnd.getString("sdp.common.userprivilege");
                String status = "failure";
                                String messageParam = "failedMsg";
                printStackTraceAndResponse(status,messageParam,message,ex,request,response); 
            }
            catch(ServiceDeskException sde){
                String status = "failure";
                                String messageParam = "failedMsg";
                String message = bnd.getString("sdp.change.exception.msg");
                // Error codes choose the text. 50004 gives the prominent-status message, 50005
                // reports a greyed-out status under greyedMsg, and 50006 gives the default delete
                // failure. Any other code keeps the generic change message.
                if(sde.getErrorCode()==50004){
                                    message = bnd.getString("sdp.admin.change.status.prominent.delete");
                                }
                else if(sde.getErrorCode()==50005){
                  message = bnd.getString("sdp.change.delete.greyedout.msg",new Object[]{bnd.getString("sdp.requests.common.status"), XSSEncoder.getInstance().encodeHTML(statusname)});
                  status="greyedout";
                                        messageParam = "greyedMsg";
                                        response.setContentType("text/html");
                                        // Only the 50005 case sets the content type and also adds
                                        // the text as a success message before the shared handler
                                        // adds it as a failure message.
                                        HdServiceDeskUtil.addSuccessMessage(request,message);
                                }
                else if(sde.getErrorCode()==50006){
                  message = bnd.getString("sdp.admin.commonlistview.delete.failure.defaulterror",new Object[]{bnd.getString("sdp.requests.common.status"),XSSEncoder.getInstance().encodeHTML(statusname)});
                }
                printStackTraceAndResponse(status, messageParam, message, sde,request, response); 
                }
            catch(Exception e){
            // Unexpected errors are logged with the status id, then replied to as a plain failure
            // naming the status.
            logger.log(Level.SEVERE,"Exception occurred while deleting status:"+id,e);

                String fmessage = bnd.getString("sdp.admin.commonlistview.delete.failure.defaulterror",new Object[]{bnd.getString("sdp.requests.common.status"),XSSEncoder.getInstance().encodeHTML(statusname)});
                printStackTraceAndResponse("failure", "failedMsg", fmessage, e,request, response); //NO I18N
         } 
                }
        
        // The ListView forward path gets forwardTo, task and the URL-encoded id appended. In add
        // mode the id is the new status id; otherwise it is the commonid parameter.
        ActionForward af = mapping.findForward("ListView");//NO I18N
        String path = af.getPath();
        path+="?forwardTo=stageandstatus&task=stageandstatus&id="+XSSEncoder.getInstance().encodeURL(id); //no i18n
        ActionForward newAF=new ActionForward(path);     
        return newAF;                  

    }
    
    /**
     * Shared failure reply for delete. It prints the stack trace and URL-encodes the message as
     * the success path does. It then records a failure message and a delete-error system log
     * entry, and writes status plus the message under messageParam to the response. Any exception
     * raised while replying is only printed, so it never reaches execute.
     */
    private void printStackTraceAndResponse(String status, String messageParam,String fmessage, Exception e,
            HttpServletRequest request, HttpServletResponse response)
    {

        try
        {
             e.printStackTrace();
             fmessage = URLEncoder.encode(fmessage);
             fmessage = StringUtil.getInstance().replaceSomeString(fmessage, "+", "%20");
             HdServiceDeskUtil.addFailureMessage(request,fmessage, true);
             sdUtil.populateSystemLog("Admin","Change Status","Error while deleting change status",e.toString(),1,3); //NO I18N
             PrintWriter out = response.getWriter();
             out.print("{status:'"+status+"',"+messageParam+":'"+fmessage+"'}"); //NO I18N
             out.close();
        }
        catch(Exception ex){
             ex.printStackTrace();
        } 
    }

}
