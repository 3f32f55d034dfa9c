/*
 * Handles the change module's admin requests for its lookup lists (closure codes, reasons for
 * change, workflows, roles, stages and risks), choosing the work from the "mode" request
 * parameter. Request parameters, the target table name and a localized task label are gathered
 * into one detailsMap, which is handed to AccessTheChange or ChangeAdminUtil to add, edit or
 * delete rows. The add, edit, delete, editinfo and workflow save modes write a single-quoted
 * object literal straight to the response and return null, so Struts does no forward. The other
 * modes return a forward with query parameters appended. printTraceAndResponseOnException is the
 * shared failure path for the add and edit modes.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.security.UnauthorizedAccessException;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.form.NewCommonListForm;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * One Struts action serves every lookup list; the module parameter picks the table and the mode
 * parameter picks the operation.
 */
public class NewCommonListAction extends Action {

	private static Logger logger = Logger.getLogger(NewCommonListAction.class.getName());	
	/**
	 * Assigned at the start of each execute call that passes the license check, then read by the
	 * delete, updateandconfigureworkflow and configureworkflow branches.
	 */
	private AccessTheChange cmAcc = null;
	/**
	 * Returns null after writing the response body itself, or returns a forward to a page. When
	 * the change module is disabled, it returns the AuthError forward before reading any
	 * parameter.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

		SDResourceBundle bnd = new SDResourceBundle(request);
		if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
			request.setAttribute("module", "");
			return  mapping.findForward("AuthError");	
		}
		cmAcc = AccessTheChange.getInstance();
		String divToShow = "listView";
		NewCommonListForm ctf = (NewCommonListForm)form;
		request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
		// The encoding must be set before the first getParameter call, or the servlet container
		// has already decoded the parameters and ignores it; non-ASCII names would then come
		// through garbled.
		request.setCharacterEncoding("UTF-8");
		String name = request.getParameter("name");
		String description = request.getParameter("description");
		String tableName = "";
		String mode = request.getParameter("mode");
		logger.log(Level.INFO, "mode in newcommonlistaction::"+mode);
		String id = request.getParameter("commonid");
		// detailsMap uses lowercase keys and stores raw request strings; a missing description
		// becomes "" rather than null.
		HashMap detailsMap = new HashMap();
		detailsMap.put("name",name);
		detailsMap.put("description",description == null ? "" : description);
		detailsMap.put("mode",mode);
		detailsMap.put("id",id);

		// Both flags are put as false first, so the keys are present even when the checkboxes are
		// absent. A checkbox counts only when it posts "on" or "true".
		Boolean isEmergency = false;
		Boolean isDefault = false;
		detailsMap.put("isemergency",isEmergency);
		detailsMap.put("isdefault",isDefault);
		if(request.getParameter("isemergencywf") != null && (request.getParameter("isemergencywf").equals("on") || request.getParameter("isemergencywf").equals("true"))){
			isEmergency = true;
			detailsMap.put("isemergency",isEmergency);
		}
		if(request.getParameter("isdefaultwf") != null && (request.getParameter("isdefaultwf").equals("on") || request.getParameter("isdefaultwf").equals("true"))){
			isDefault = true;
			detailsMap.put("isdefault",isDefault);
		}
		// Boolean.valueOf yields true only for "true" in any case; a missing parameter gives
		// false.
		Boolean isdeleted = Boolean.valueOf(request.getParameter("isdeleted"));
		String usertype = request.getParameter("usertype");
		String module = request.getParameter("module");
		// isdeleted is left out for stages and also when module is null.
		if(module != null && !module.equalsIgnoreCase("changestage")){
			detailsMap.put("isdeleted",isdeleted);
		}
		detailsMap.put("usertype",usertype);
		detailsMap.put("module",module);
		// An unknown or null module leaves tableName and task as "", and every later table query
		// uses that empty name.
		String task="";
		if(module!=null && module.equals("changeclosurecode")){
			tableName = "Change_ClosureCode";
			task=bnd.getString("sdp.admin.change.changeclosurecode");
		}else if(module!=null && module.equals("reasonforchange")){
			tableName = "ReasonForChangeDetails";
			task=bnd.getString("sdp.admin.change.reasonforchange");
		}else if(module!=null && module.equals("changeworkflow")){
			tableName = "ChangeWF_Definition";
			task=bnd.getString("sdp.admin.changeworkflow");
			// The workflow list filter comes from the current account's saved preference, with
			// "viewall" used when none is stored or it is blank.
			long uid = ServiceDeskUtil.getInstance().getAccountId();
			String ftype = UserPersonalizationAPI.getUserPreference("ChangeWFListView", uid);
			if( ftype == null || ftype.trim().equals("")){
				ftype = "viewall";
			}
			request.setAttribute("wfType",ftype); 
			String attName = request.getParameter("attName");
			// The attachment size is copied only together with a name, and may still be null if it
			// was not posted.
			if(attName!=null){
				String attSize = request.getParameter("attSize");
				detailsMap.put("attname", attName);
				detailsMap.put("attsize",attSize );
			}
			
		}else if(module!=null && module.equals("changeroles")){
			tableName = "ChangeRoles";
			task=bnd.getString("sdp.admin.change.changerole");
			// The three role permission ids are passed through as the raw strings posted.
			String viewid = request.getParameter("view_id");
			String editid = request.getParameter("edit_id");
			String approveid = request.getParameter("approve_id");
			detailsMap.put("view_id", viewid);
			detailsMap.put("edit_id", editid);
			detailsMap.put("approve_id", approveid);
		}else if(module!=null && module.equals("changestage")){
			tableName="Change_StageDefinition";
			task=bnd.getString("sdp.admin.change.changestage");
		}else if(module!=null && module.equals("risk")){
			tableName = "RiskDefinition";
			task=bnd.getString("sdp.admin.change.risk");
		}
		detailsMap.put("tablename",tableName);
		detailsMap.put("task",task);
		// Add: id is replaced by the key the add call returns. inserted becomes true only after
		// that call succeeds, which lets the catch block tell an insert failure from a later
		// failure.
		if(mode != null && mode.equals("add")){
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			boolean inserted = false;
			try{
				logger.log(Level.FINER, "detailsmap in add()::"+detailsMap);
				id= AccessTheChange.getInstance().addCommonListValues(detailsMap).toString();
				inserted = true;
				// A null criteria fetches every row of the table, so rowcount is the table's total
				// row count after the insert.
				int rowCount = DataAccessUtil.getInstance().get(tableName, (Criteria)null).size(tableName);
				String message = bnd.getString("sdp.admin.change.commonlistview.successmsg",new Object[]{task,name});
				HdServiceDeskUtil.addSuccessMessage(request, message);
				// Stages are not in this list, so adding a stage writes no system log entry.
				if(module!=null && (module.equals("changeworkflow") || module.equals("changeroles") || module.equals("risk") || module.equals("reasonforchange") || module.equals("changeclosurecode"))){
					ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"\""+name+"\" (Id: \""+id+"\") has been added.","",2,1);
				}
				// URLEncoder turns spaces into "+". Replacing them with "%20" keeps them as spaces
				// under URI-component decoding as well as form decoding. For example, "Risk added"
				// becomes "Risk+added" and then "Risk%20added".
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				// The body is a JavaScript-style literal with unquoted keys and single quotes, not
				// strict JSON.
				out.print("{status:'success',id:'"+id+"',rowcount:'"+rowCount+"',msg:'"+message+"'}");
			}catch(DataAccessException dae){
				dae.printStackTrace();
				String status = "alreadyexists";
				String message = bnd.getString("sdp.admin.common.failure.duplicate",new Object[]{task});
				if(inserted || dae.getErrorCode() != 1001){
					status = "failure";
					message = bnd.getString("sdp.admin.change.newcommonlist.exception",new Object[]{name});
				}
				HdServiceDeskUtil.addFailureMessage(request, message,false);
				if(module!=null && (module.equals("changeworkflow") || module.equals("changeroles") || module.equals("risk") || module.equals("reasonforchange") || module.equals("changeclosurecode"))){
					ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Error while adding "+task,dae.toString(),1,1);
				}
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				out.print("{status:'"+status+"',msg:'"+message+"'}");
			}catch(UnauthorizedAccessException ex){
				String message = bnd.getString("sdp.common.userprivilege");
				String status = "failure";
				printTraceAndResponseOnException(request, module, status, message, ex, out, task, name, id);
			}catch(Exception e){			
				String status = "failure";
				String message = bnd.getString("sdp.admin.change.newcommonlist.exception",new Object[]{name});
				printTraceAndResponseOnException(request, module, status, message, e, out, task, tableName, id);
			}
			out.close();

			return null;
		}else if(mode != null && mode.equals("edit")){
			// The key column defaults to ID. Stages use WFSTAGEID and risks use RISKID, and the
			// edit call receives these as columnname.
			String buttonname = "";
			String columnname = "ID";
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			try{
				if(module!=null && module.equals("changestage")){
					columnname = "WFSTAGEID";
					buttonname=bnd.getString("sdp.admin.change.changestage");
				}else if(module!=null && module.equals("risk")){
					buttonname=bnd.getString("sdp.admin.change.risk");
					columnname = "RISKID";
				}else if(module!=null && module.equals("changeroles")){
					buttonname=bnd.getString("sdp.admin.change.changerole");
				}else if(module!=null && module.equals("changeworkflow")){
					buttonname=bnd.getString("sdp.admin.changeworkflow");
				}else if(module!=null && module.equals("reasonforchange")){
					buttonname=bnd.getString("sdp.admin.change.reasonforchange");
				}else if(module!=null && module.equals("changeclosurecode")){
					buttonname=bnd.getString("sdp.admin.change.closurecode");
				}
				detailsMap.put("columnname",columnname);
				detailsMap.put("buttonname",buttonname);
				logger.log(Level.FINER, "detailsmap in edit()::"+detailsMap);
				// The returned map supplies internalname and isprominent, which are echoed back to
				// the caller.
				HashMap map = AccessTheChange.getInstance().editCommonListValues(detailsMap);
				// Unlike add, a stage edit is logged here.
				if(module!=null && (module.equals("changeworkflow") || module.equals("changeroles") || module.equals("risk") || module.equals("reasonforchange") || module.equals("changestage") || module.equals("changeclosurecode"))){
					ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"\""+name+"\" (Id: \""+id+"\") has been updated.","",2,2);
				}
				String internalName = (String)map.get("internalname");
				Boolean isprominent = (Boolean)map.get("isprominent");
				int rowCount = DataAccessUtil.getInstance().get(tableName, (Criteria)null).size(tableName);
				String message = bnd.getString("sdp.admin.change.updated.successmsg", new Object[]{task,name});
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				// The internal name goes through the same URL encoding as the message. buttonname
				// is written as it is.
				internalName = URLEncoder.encode(internalName);
				internalName = StringUtil.getInstance().replaceSomeString(internalName, "+", "%20");
				out.print("{status:'success',rowcount:'"+rowCount+"',internalName:'"+internalName+"',msg:'"+message+"',isprominent:'"+isprominent+"',buttonname:'"+buttonname+"'}");
			}catch(DataAccessException dae){
				// Error code 1001 maps to the duplicate message with status "alreadyexist"; any
				// other data error gets the generic failure message.
				if(dae.getErrorCode() == 1001){
					String message = bnd.getString("sdp.admin.common.failure.duplicate",new Object[]{task});
					printTraceAndResponseOnException(request, module, "alreadyexist", message, dae, out, task, name, id);
				}else{
					String message =bnd.getString("sdp.admin.change.newcommonlist.exception",new Object[]{name});
					printTraceAndResponseOnException(request, module, "failure", message, dae, out, task, name, id);
				}
			}catch(ServiceDeskException e){
				String message = bnd.getString("sdp.admin.change.newcommonlist.exception",new Object[]{name});
				// A ServiceDeskException with code 50003 replaces the generic text with the stage
				// message; every other code keeps the generic text.
				if(e.getErrorCode() == 50003){
					message	=bnd.getString("sdp.admin.change.stage.delete");
				}
				printTraceAndResponseOnException(request, module, "failure", message, e, out, task, name, id);
			}catch(UnauthorizedAccessException ex){
				String message = bnd.getString("sdp.common.userprivilege");
				String status = "failure";
				printTraceAndResponseOnException(request, module, status, message, ex, out, task, name, id);
			}catch(Exception e){
				String message =bnd.getString("sdp.admin.change.newcommonlist.exception",new Object[]{name});
				printTraceAndResponseOnException(request, module, "failure", message, e, out, task, name, id);
			}
			out.close();

			return null;
		}else if(mode != null && mode.equals("editinfo")){
			PrintWriter out = response.getWriter();
			id = request.getParameter("commonid");
			Criteria cri = new Criteria(Column.getColumn(tableName,"ID"),id,QueryConstants.EQUAL);
			if(cri != null){
				String nameVal = (String)DBUtilities.getInstance().getResultObject(tableName,cri,"NAME");
				nameVal = URLEncoder.encode(nameVal);
				nameVal = StringUtil.getInstance().replaceSomeString(nameVal, "+", "%20");
				String descVal = (String)DBUtilities.getInstance().getResultObject(tableName,cri,"DESCRIPTION");
				descVal = URLEncoder.encode(descVal);
				descVal = StringUtil.getInstance().replaceSomeString(descVal, "+", "%20");
				String idVal = id;
				// The echoed id is encoded only when present; a missing commonid is printed as the
				// text null.
				if(idVal != null){
					idVal = URLEncoder.encode(idVal);
					idVal = StringUtil.getInstance().replaceSomeString(idVal, "+", "%20");
				}
				out.print("{status: 'success', id: '"+idVal+"', name: '"+nameVal+"', desc: '"+descVal+"' }");
			}
			return null;
		}else if(mode != null && mode.equals("delete")){
			Boolean isChangeApprover = false;
			// The delete key column follows the same module-to-column rule as edit.
			String col = "ID";
			if(module!=null && module.equals("changestage")){
				col = "WFSTAGEID";
			}
			if(module!=null && module.equals("risk")){
				col = "RISKID";
			}
			if(module!=null && module.equals("changeroles")){
				// For roles, the posted id is compared as text with the ChangeApprover role id.
				// The client receives the result back as isapprover.
				Long apprId = cmAcc.getRoleID("ChangeApprover");
				if(id.equals(apprId.toString())){
					isChangeApprover=true;
				}
			}
			detailsMap.put("col",col);
			detailsMap.put("id",id);
			detailsMap.put("ischangeapprover",isChangeApprover);
			try{
				logger.log(Level.FINER, "detailsmap in delete()::"+detailsMap);
				ChangeAdminUtil.getInstance().deleteCommonListValues(detailsMap);
				String message = bnd.getString("sdp.admin.commonlistview.delete.success",new Object[]{task,name});
				HdServiceDeskUtil.addSuccessMessage(request, message);
				// Successful deletes are logged for every module, with no module filter as the
				// other branches have.
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Id: \""+id+"\" has deleted.","",2,3);
				int rowCount = DataAccessUtil.getInstance().get(tableName, (Criteria)null).size(tableName);
				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				out.print("{status:'success',rowcount:'"+rowCount+"',successMsg:'"+message+"',isapprover:'"+isChangeApprover+"'}");
				out.close();
			}catch(DataAccessException dae){
				logger.log(Level.INFO,"DAE while deleting "+task+". Setting it to DELETED state");
				String message = bnd.getString("sdp.change.delete.greyedout.msg",new Object[]{task,name});
				HdServiceDeskUtil.addSuccessMessage(request, message);
				response.setContentType("text/html");
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				PrintWriter out = response.getWriter();
				out.print("{status:'greyedout',greyedMsg:'"+message+"',isapprover:'"+isChangeApprover+"'}");
				out.close();
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception occurred while deleting "+task+":"+id,e);
				String fmessage = bnd.getString("sdp.admin.commonlistview.delete.failure.defaulterror",new Object[]{task,name});
				HdServiceDeskUtil.addFailureMessage(request, fmessage,false);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Error while deleting "+task,e.toString(),1,3);
				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				fmessage = URLEncoder.encode(fmessage);
				fmessage = StringUtil.getInstance().replaceSomeString(fmessage, "+", "%20");
				out.print("{status:'failure',failedMsg:'"+fmessage+"'}");
				out.close();
			}
			return null;
		}else if(mode != null && mode.equals("addandconfigureworkflow")){
			PrintWriter out = response.getWriter();			
			try{
				logger.log(Level.FINER, "detailsmap in addandconfigureworkflow()::"+detailsMap);
				// The new workflow id comes from addAndConfigureWorkflow. Here any
				// DataAccessException is reported as "alreadyexists", without checking the error
				// code as the add branch does.
				Long wfid = ChangeAdminUtil.getInstance().addAndConfigureWorkflow(detailsMap);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Id: \""+wfid+"\" has saved and configured.","",2,1);
				out.print("{status:'success',wfid:'"+wfid+"'}");
			}
			catch(DataAccessException dae){
				dae.printStackTrace();
				String message = bnd.getString("sdp.admin.common.failure.duplicate",new Object[]{task});
				HdServiceDeskUtil.addFailureMessage(request, message,false);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Error while save and configuring "+task,dae.toString(),1,1);
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				out.print("{status:'alreadyexists',msg:'"+message+"'}");
			}
			catch(Exception e){
				e.printStackTrace();
				String message = bnd.getString("sdp.admin.change.newcommonlist.exception",new Object[]{name});
				HdServiceDeskUtil.addFailureMessage(request, message,false);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Error while save and configuring "+task,e.toString(),1,1);
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				out.print("{status:'failure',msg:'"+message+"'}");
			}
			out.close();

			return null;
		}else if(mode != null && mode.equals("updateandconfigureworkflow")){
			PrintWriter out = response.getWriter();
			try{
				// The workflow id is read from commonid. stageArrayList is set on the request even
				// though this branch writes the response directly.
				String wfid = request.getParameter("commonid");
				logger.log(Level.FINER, "detailsmap in updateandconfigureworkflow()::"+detailsMap);
				ChangeAdminUtil.getInstance().updateAndConfigureWorkflow(detailsMap);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Id: \""+wfid+"\" has updated and configured.","",2,2);
				request.setAttribute("stageArrayList",cmAcc.getStageDetails());
				String wfidVal = wfid;
				if(wfidVal != null){
					wfidVal = URLEncoder.encode(wfidVal);
					wfidVal = StringUtil.getInstance().replaceSomeString(wfidVal, "+", "%20");
				}
				out.print("{status:'success',wfid:'"+wfidVal+"'}");
			}
			catch(DataAccessException dae){
				dae.printStackTrace();
				// As in addandconfigureworkflow, every data error here is reported as a duplicate.
				String message = bnd.getString("sdp.admin.common.failure.duplicate",new Object[]{task});
				HdServiceDeskUtil.addFailureMessage(request, message,false);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Error while update and configuring "+task+" :Id: \""+id+"\"",dae.toString(),1,2);
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				out.print("{status:'alreadyexists',msg:'"+message+"'}");
			}
			catch(Exception e){
				e.printStackTrace();
				String message = bnd.getString("sdp.admin.change.newcommonlist.exception",new Object[]{name});
				HdServiceDeskUtil.addFailureMessage(request, message,false);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Error while update and configuring "+task+" :Id: \""+id+"\"",e.toString(),1,2);
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				out.println("{status:'failure',msg:'"+message+"'}");
			}
			out.close();
			return null;
		}
		else if(mode != null && mode.equals("configureworkflow")){

			// The stage list is put on the request for the forwarded page. The forward path
			// receives task, stageid and wfid, each URL-encoded through XSSEncoder, and a new
			// ActionForward is built because the mapped forward's path cannot carry per-request
			// parameters.
			String stageid = request.getParameter("stageid");			
			String wfid = request.getParameter("commonid");
			request.setAttribute("stageArrayList",cmAcc.getStageDetails());
			ActionForward af1 = mapping.findForward("configureworkflow");
			String path1 = af1.getPath();
			path1 = path1+"?task="+XSSEncoder.getInstance().encodeURL(module)+"&stageid="+XSSEncoder.getInstance().encodeURL(stageid)+"&wfid="+XSSEncoder.getInstance().encodeURL(wfid);
			ActionForward newAF1 = new ActionForward(path1);

			return newAF1;
		}
		else if(mode != null && mode.equals("singleview")){

			// Builds the same kind of forward as configureworkflow, with only task and wfid.
			String wfid = request.getParameter("wfid");
			ActionForward af1 = mapping.findForward("singleview");
			String path1 = af1.getPath();
			path1 = path1+"?task="+XSSEncoder.getInstance().encodeURL(module)+"&wfid="+XSSEncoder.getInstance().encodeURL(wfid);
			ActionForward newAF1 = new ActionForward(path1);

			return newAF1;
		}

		else if(mode != null && mode.equals("viewworkflow")){

			// A missing or non-numeric wfid makes parseLong throw NumberFormatException out of
			// execute. Once parsed, the number is appended without encoding.
			Long wfid = Long.parseLong(request.getParameter("wfid"));
			String changeId = request.getParameter("changeId");
			String key = request.getParameter("KEY");
			String userID = request.getParameter("USERID");
			ActionForward af1 = mapping.findForward("viewworkflow");
			String path1 = af1.getPath();
			path1 = path1+"?task="+XSSEncoder.getInstance().encodeURL(module)+"&wfid="+wfid+"&changeId="+XSSEncoder.getInstance().encodeURL(changeId)
			+"&KEY="+XSSEncoder.getInstance().encodeURL(key)+"&USERID="+XSSEncoder.getInstance().encodeURL(userID);
			ActionForward newAF1 = new ActionForward(path1);

			return newAF1;
		}
		else if(mode != null && mode.equals("duplicate_wf")){
			// The suggested copy name takes a suffix from Math.round(Math.random()*100), which
			// ranges from 0 to 100. For example, a workflow named "Standard" with a draw of 0.423
			// becomes "Copy of Standard_42". The suffix is random, so two copies can get the same
			// name.
			String wfname = request.getParameter("name");
			String wfid = request.getParameter("wfid");
			String from = request.getParameter("from");
			String isemergency = request.getParameter("isemergency");
			request.setAttribute("wfId",wfid);
			request.setAttribute("duplicateReportName", "Copy of "+wfname+"_"+Math.round(Math.random()*100));
			request.setAttribute("from",from);
			request.setAttribute("isemergency",isemergency);
			ActionForward af1 = mapping.findForward("duplicatewf");
			String path1 = af1.getPath();
			path1 = path1+"?task="+XSSEncoder.getInstance().encodeURL(module);
			ActionForward newAF1 = new ActionForward(path1);
			return newAF1;

		}
		else
		{
			// No mode, or an unrecognized one, falls through to the list view, with the module as
			// both task and forwardTo and the commonid as id.
			ActionForward af = mapping.findForward("ListView");
			String path = af.getPath();
			path = path+"?task="+XSSEncoder.getInstance().encodeURL(module)+"&forwardTo="+XSSEncoder.getInstance().encodeURL(module)+"&id="+XSSEncoder.getInstance().encodeURL(id);
			ActionForward newAF = new ActionForward(path);

			return newAF;
		}
	}

	/**
	 * Shared error response for add and edit. It logs only for the six known modules, always
	 * passing the trailing codes 1,2 whichever operation failed. It also records a failure
	 * message, URL-encodes both status and message, and writes {status, msg}. Any exception raised
	 * while doing this is printed and swallowed, so the caller still closes the writer and returns
	 * normally.
	 */
	private void printTraceAndResponseOnException(HttpServletRequest request,
			String module, String status, String message, Exception e,
			PrintWriter out, String task, String name, String id) {
		try{
			e.printStackTrace();
			if(module!=null && (module.equals("changeworkflow") || module.equals("changeroles") || module.equals("risk") || 
					module.equals("reasonforchange") || module.equals("changestage") || module.equals("changeclosurecode"))){
				ServiceDeskUtil.getInstance().populateSystemLog("Admin",task,"Error occured while performing  "+task+": \""+name+"\" (Id: \""+id+"\")",e.toString(),1,2);
			}
			HdServiceDeskUtil.addFailureMessage(request, message, false);
			message = URLEncoder.encode(message);
			message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
			status = URLEncoder.encode(status);
			out.println("{status:'"+status+"',msg:'"+message+"'}");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
