/*
 * Handles admin requests for change statuses. It first refuses the request when the change module
 * is not enabled. It then puts a notification template option list on the request and branches on
 * the "mode" parameter. In "add" mode it creates a status from request parameters and reports the
 * outcome through success or failure messages. In "delete" mode it removes the status and its
 * workflow actions, or marks it deleted when removal fails with a data-access error, and writes a
 * JSON-like reply directly to the response. Every path that gets past the module check ends by
 * returning a ListView forward with the status id appended.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.setup.form.StageandStatusForm;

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

public class StageandStatusAction extends Action {
	private static Logger logger = Logger.getLogger(StageandStatusAction.class.getName());

	 private WorkOrderUtil woUtil = null;
	 private ResourceBundle bnd = null;

	public ActionForward execute(ActionMapping  mapping, ActionForm form, HttpServletRequest  request, HttpServletResponse response)throws Exception {
		bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		// When the module is disabled the method returns the AuthError forward before reading any
		// parameters, with an empty "module" attribute and the license error message.
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
	                request.setAttribute("ErrorMsg",bnd.getString("sdp.change.license.error"));
					request.setAttribute("module","");
	                return mapping.findForward("AuthError");
	        }
		String divToShow = "listView";
		StageandStatusForm ctf = (StageandStatusForm)form;
        SDResourceBundle bnd=new SDResourceBundle(request);
        request.setAttribute("tabName",bnd.getString("sdp.header.admin"));
		String mode = request.getParameter("mode");
		logger.log(Level.INFO,"mode in stageandstatusaction ::"+mode);
		// The status id used by the delete criteria and by the final forward; add mode overwrites
		// it with the id of the newly created status.
		String id = request.getParameter("commonid");
		String stagename = request.getParameter("module");

		// A "choose" placeholder with id "0" is put at index 0, so options [A, B] become [choose,
		// A, B] in the "columnnames" attribute.
		ArrayList list = NotificationStringParser.getOptionsForType(request,  "Change_Status");
		CommonListForm clf = new CommonListForm();
		clf.setId("0");
		clf.setName(bnd.getString("sdp.admin.notificationrules.customize.notify.template.choose"));
		list.add(0, clf);
		logger.log(Level.FINER,"list in action::"+list);
		request.setAttribute("columnnames", list);

        if (mode != null && mode.equals("add")) {
			 String task = bnd.getString("sdp.tasks.Status");
	       	try{
			 String stageid = request.getParameter("stageid");
			 String statusname = request.getParameter("statusname");
			 String actionname = request.getParameter("actionname");
			 String description = request.getParameter("description");
			 // notify_name is only logged; addStatusInfo receives notify_id as the recipient.
			 String notify_name = request.getParameter("notify_name");
			 String notify_to = request.getParameter("notify_id");
			 String subject = request.getParameter("subject");
			 String message = request.getParameter("message");
			 // The message body is cleaned before it is stored with the status.
			 message = StringUtil.removeJunkInNotification(message);
			 Long statusid = ChangeAdminUtil.getInstance().addStatusInfo(stageid,statusname,actionname,description,subject,message,notify_to);
			  logger.log(Level.FINE, "Add mode: stageid:"+stageid+" statusname:"+statusname+" actionname:"+actionname+" description:"+description+" notifyname:"+notify_name+" notifyto:"+notify_to+" subject:"+subject+" message:"+message+" statusid:"+statusid);
			 id = statusid.toString();
			 ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Status","Id: \"" + id + "\" has added.", "", 2, 1);
			 String message1 = bnd.getString("sdp.admin.change.statusadded.successmsg",new Object[]{statusname});
	        HdServiceDeskUtil.addSuccessMessage(request,message1);
	}catch(DataAccessException dae){
		dae.printStackTrace();
		 ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Status","Error while adding "+task, dae.toString(), 1, 1);
		String message =bnd.getString("sdp.admin.common.failure.duplicate",new Object[]{task});
			HdServiceDeskUtil.addFailureMessage(request,message,false);
	}catch(Exception e){
		e.printStackTrace();
		 ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Status","Error while adding "+task, e.toString(), 1, 1);
       String fmessage = bnd.getString("sdp.admin.change.newcommonlist.exception",new Object[]{task});
        HdServiceDeskUtil.addFailureMessage(request,fmessage,false);
	}
	}

	//For delete functionality
	if (mode != null && mode.equals("delete")) {
		Criteria delCriteria = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"),id,0);
		Criteria ctCriteria = new Criteria(Column.getColumn("ChangeWF_Actions", "CURRENTSTATUSID"),id,0);
		Criteria ntCriteria = new Criteria(Column.getColumn("ChangeWF_Actions", "NEXTSTATUSID"),id,0);
		DataObject delDO=null;

		// The status row is loaded before the try block so that its display name is available to
		// every reply and the DataAccessException branch can mark the same row deleted; an error
		// here propagates out of execute.
		delDO = DataAccessUtil.getInstance().get("Change_StatusDefinition",delCriteria);
		String statusname = delDO.getValue("Change_StatusDefinition","STATUSDISPLAYNAME",delCriteria).toString();

		try{
			// The first action row whose next status is this status has its next status and next
			// stage cleared before the deletes run.
			DataObject actiondo = DataAccessUtil.getInstance().get("ChangeWF_Actions",ntCriteria);
			Row actionrow = actiondo.getRow("ChangeWF_Actions");
			if(actionrow != null)
					{
			actionrow.set("NEXTSTATUSID",null);
			actionrow.set("NEXTSTAGEID",null);
			actiondo.updateRow(actionrow);
			ResourcesUtil.getInstance().update(actiondo);
					}
		logger.log(Level.FINER, "deletecriteria delcrit::"+delCriteria);
		logger.log(Level.FINER, "deletecriteria ctcrit::"+ctCriteria);
		logger.log(Level.FINER, "deletecriteria ntcrit::"+ntCriteria);
		// The status definition is deleted first, then the actions whose current status is this
		// status.
		ResourcesUtil.getInstance().getPersistenceRemote().delete(delCriteria);
		ResourcesUtil.getInstance().getPersistenceRemote().delete(ctCriteria);
		String message=bnd.getString("sdp.admin.commonlistview.delete.success",new Object[]{bnd.getString("sdp.requests.common.status"),statusname});
		// URLEncoder turns spaces into "+", so they are swapped for "%20", e.g. "Status X deleted"
		// becomes "Status%20X%20deleted". The one-argument encode uses the platform default
		// charset.
		message = URLEncoder.encode(message);
		message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
		response.setContentType("text/html");
		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Status", "Id: \"" + id + "\" has deleted.", "", 2, 3);
		PrintWriter out =response.getWriter();
		// The reply is written and the writer closed, yet execution still reaches the forward
		// built at the end of the method.
		out.print("{status:'success',successMsg:'"+message+"'}");
		out.close();

		HdServiceDeskUtil.addSuccessMessage(request,message);
		}catch(DataAccessException dae){
			// When deletion fails with a data-access error, the status is kept and its ISDELETED
			// flag is set to true, and the client receives status 'greyedout'.
			logger.log(Level.INFO,"DAE while deleting Status. Setting it to DELETED state");
			Row delRow = delDO.getRow("Change_StatusDefinition");
			if(delRow!=null){
				delRow.set("ISDELETED",true);
				delDO.updateRow(delRow);
				ResourcesUtil.getInstance().update(delDO);
				String message=bnd.getString("sdp.change.delete.greyedout.msg",new Object[]{bnd.getString("sdp.requests.common.status"),statusname});
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				response.setContentType("text/html");
				PrintWriter out =response.getWriter();
				out.print("{status:'greyedout',greyedMsg:'"+message+"'}");
				out.close();
				HdServiceDeskUtil.addSuccessMessage(request,message);
			}
			else{
				logger.log(Level.SEVERE,"No row found for :"+id+" \n Exception while deleting and setting ISDELETED status");
				String message = bnd.getString("sdp.admin.commonlistview.delete.failure.defaulterror",new Object[]{bnd.getString("sdp.requests.common.status"),statusname});
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				 ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Status","Error while deleting change status", dae.toString(), 1, 3);
				PrintWriter out =response.getWriter();
				out.print("{status:'failure',failedMsg:'"+message+"'}");
			}
	     }catch(Exception e){
			 // Any other error yields a failure message on the request and a 'failure' reply
			 // carrying the same encoded text.
			 logger.log(Level.SEVERE,  "Exception occurred while deleting status:"+id , e);
	                String fmessage = bnd.getString("sdp.admin.commonlistview.delete.failure.defaulterror",new Object[]{bnd.getString("sdp.requests.common.status"),statusname});
	                fmessage = URLEncoder.encode(fmessage);
	                fmessage = StringUtil.getInstance().replaceSomeString(fmessage, "+", "%20");
					HdServiceDeskUtil.addFailureMessage(request,fmessage,true);
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Status","Error while deleting change status", e.toString(), 1, 3);
					PrintWriter out =response.getWriter();
					out.print("{status:'failure',failedMsg:'"+fmessage+"'}");
					out.close();
	     }

      }

	      // The query string is appended to the ListView path, e.g. path "/p.do" and id 12 give
	      // "/p.do?forwardTo=stageandstatus&task=stageandstatus&id=12".
	      ActionForward af = mapping.findForward("ListView");
		  String path = af.getPath();
		  path = path+"?forwardTo=stageandstatus&task=stageandstatus&id="+id;
		  ActionForward newAF = new ActionForward(path);
		  return newAF;
	}

}
