/*
 * Handles the change template admin screens and dispatches on the "mode" request parameter. Each
 * request first checks the change module licence. It then fills request attributes with lookup
 * lists through setChangeTemplateFormValues and with list view data through getDataForListView.
 * Modes add, edit and duplicate (the last two with an id) load field details and assignment
 * models. deleteChangeTemplate removes the template and its field rows, or flags it deleted if
 * removal fails, and writes a status string straight to the response. A final switch on mode picks
 * the forward, and null is returned when none is picked, as after a delete.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.setup.form.ChangeTemplateForm;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeTemplateAction extends Action {

	private static Logger logger = Logger.getLogger(ChangeTemplateAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(request);
		// When the module is off, nothing else runs; the view gets the licence error and an empty
		// module.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
			request.setAttribute("module","");
			return mapping.findForward("AuthError");
		}

		AccessTheChange cmAcc = AccessTheChange.getInstance();
		String divToShow = "listView";
		ChangeTemplateForm ctf=(ChangeTemplateForm)form;
		request.setAttribute("tabName",bnd.getString("sdp.header.admin"));
		String mo= request.getParameter("mode");
		String id = request.getParameter("id");
		request.setAttribute("NewTemplate", "NewTemplate");
		request.setAttribute("ChangeTemplateFormWOF",ctf);
		// Only the edit path further down sets this to "true"; add and duplicate keep "false".
		request.setAttribute("editmode", "false");
		if("duplicate".equals(mo)){
			request.setAttribute("duplicatemode", "true");
		}
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		// Runs before mode is examined, so every mode, including delete and listview, gets these
		// list attributes.
		setChangeTemplateFormValues(ctf, request, cmAcc);

		logger.log(Level.FINE, "mode:::" +mo);
		logger.log(Level.FINE, "id::" +id);
		logger.log(Level.FINE, "uid::" +userID);
		if((("edit".equals(mo))||("duplicate".equals(mo))) && ((id !=null) && (!id.equals(""))) ) {

			// "default" stands for the default template and is swapped for its numeric id; any
			// other non-numeric id makes new Long below throw.
			if(id.equals("default")){
				id = ChangeTemplateUtil.getInstance().getDefaultTemplateID().toString();
				logger.log(Level.FINE, "id in if loop::" +id);
			}

			String wfid = "";
			// Maps template id to workflow id; a template with no mapping leaves WFID as the empty
			// string.
			ReadOnlyMap wfMap = cmAcc.getMappedTemplateWF();
			Long idL = new Long(id);
			if(wfMap.get(idL)!=null){
				wfid = wfMap.get(idL).toString();
			}
			logger.log(Level.FINE, "wfid::" +wfid);
			request.setAttribute("WFID", wfid);
			request.setAttribute("FieldDetails", ChangeTemplateUtil.getInstance().getTemplateFieldDetails(id,userID, null));
			request.setAttribute("CSI", WorkOrderUtil.getInstance().getCSIModel());
			request.setAttribute("GRPTECH", WorkOrderUtil.getInstance().getGroupTechModel());
			request.setAttribute("SITGRP", WorkOrderUtil.getInstance().getSiteGroupModel());
			request.setAttribute("SITETECH", WorkOrderUtil.getInstance().getSiteTechModel());
			request.setAttribute("CATEGORYCM", cmAcc.getCategoryCMModel());
			request.setAttribute("STAGESTATUSLIST", cmAcc.getStageStatusModel(false,null,null,null,"template"));
		} else if("add".equals(mo)){
			// A null template id asks for field details without a saved template.
			request.setAttribute("FieldDetails", ChangeTemplateUtil.getInstance().getTemplateFieldDetails(null,userID, null));
			request.setAttribute("CSI", WorkOrderUtil.getInstance().getCSIModel());
			request.setAttribute("GRPTECH", WorkOrderUtil.getInstance().getGroupTechModel());
			request.setAttribute("SITGRP", WorkOrderUtil.getInstance().getSiteGroupModel());
			request.setAttribute("SITETECH", WorkOrderUtil.getInstance().getSiteTechModel());
			request.setAttribute("defaultTemp", ChangeTemplateUtil.getInstance().getDefaultTemplateName());
			request.setAttribute("defaultTempId", ChangeTemplateUtil.getInstance().getDefaultTemplateID().toString());
			request.setAttribute("CATEGORYCM", cmAcc.getCategoryCMModel());
			request.setAttribute("STAGESTATUSLIST", cmAcc.getStageStatusModel(false,null,null,null,"template"));
		}

		// Runs for every mode; delete and add load the list data again later.
		getDataForListView(request);
		Vector udfVector = null;
		// id must be a numeric template id: a null or non-numeric value throws from new Long on
		// the next line, outside the try, and escapes execute.
		if("deleteChangeTemplate".equals(mo)){
			String delId = id;
			Criteria delCriteria = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), new Long(delId), QueryConstants.EQUAL);
			logger.log(Level.FINE,"deletecriteria:::" +delCriteria);
			DataObject rtDO  = null;
			String templateName = null;
			try{
				// The row is read before deleting so its name is available for every message
				// below.
				rtDO  = DataAccessUtil.getInstance().get("ChangeTemplate",delCriteria);
				templateName = (String)rtDO.getFirstValue("ChangeTemplate", "NAME");
				Criteria delRTCustomizations = new Criteria(Column.getColumn("CT_FieldChar", "TEMPLATEID"), new Long(delId), QueryConstants.EQUAL);
				logger.log(Level.FINE,"delrtcustomization cri::"+delRTCustomizations);		
				// The template row is deleted before its CT_FieldChar customizations; a
				// DataAccessException from either delete goes to the soft-delete fallback.
				ResourcesUtil.getInstance().getPersistenceRemote().delete(delCriteria);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(delRTCustomizations);			
				String message = bnd.getString("sdp.admin.commonlistview.delete.success",new Object[]{bnd.getString("sdp.common.changetemplate"),templateName});
				// URLEncoder turns spaces into "+" (a literal plus becomes %2B), so the next line
				// swaps "+" for "%20"; "Template X deleted" becomes "Template%20X%20deleted".
				message = URLEncoder.encode(message);
                message = StringUtil.getInstance().replaceSomeString(message,"+","%20");

				HdServiceDeskUtil.addSuccessMessage(request, message);

				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change template", "Id: \"" +delId +"\" has deleted.", "", 2, 3);

				response.setContentType("text/html");
				PrintWriter out = response.getWriter();
				// The body is a single-quoted object literal; the encoded message holds no raw
				// quote because URLEncoder writes "'" as %27. Delete writes one of four statuses:
				// success, greyedout, failed or failure.
				out.print("{status:'success',successMsg:'"+message+"'}");
	    		out.close();
			} catch (DataAccessException dae) {
				// Template could not be removed; mark it as deleted instead
				logger.log(Level.INFO, "DAE while deleting template "+ templateName +". Setting it to DELETED state");
				// Soft delete: ISDELETED is set on the row fetched before the failed delete and
				// written back, so the template stays in place.
				Row rtlRow = rtDO.getRow("ChangeTemplate");
				if (rtlRow != null) {
					rtlRow.set("ISDELETED",true);
					rtDO.updateRow(rtlRow);
					ResourcesUtil.getInstance().update(rtDO);

					String message = bnd.getString("sdp.change.delete.greyedout.msg",new Object[]{bnd.getString("sdp.common.changetemplate"),templateName});
					message = URLEncoder.encode(message);
                    message = StringUtil.getInstance().replaceSomeString(message,"+","%20"); 
	                HdServiceDeskUtil.addSuccessMessage(request, message);

					response.setContentType("text/html");
					PrintWriter  out = response.getWriter();
					out.print("{status:'greyedout',greyedMsg:'"+message+"'}");
					out.close();
	    		}else{
	    			// No ChangeTemplate row was available to flag, so status 'failed' is written
	    			// and no request message is added.
	    			logger.log(Level.SEVERE, "No REQUESTTEMPLATE_LIST row found for template "+templateName+":"+delId+" \n Exception while deleting and setting ISDELETED status");
	    			String message = bnd.getString("sdp.admin.commonlistview.delete.failure.defaulterror",new Object[]{bnd.getString("sdp.common.changetemplate"),templateName});
					message = URLEncoder.encode(message);
                    message = StringUtil.getInstance().replaceSomeString(message,"+","%20");				    
                    response.setContentType("text/html");
					PrintWriter  out = response.getWriter();
					out.print("{status:'failed',failedMsg:'"+message+"'}");
					out.close();
	    		}
	    	}catch(Exception e){
				logger.log(Level.SEVERE,"Exception occurred while deleting request template "+templateName+":"+delId, e);
				String fmessage = bnd.getString("sdp.admin.commonlistview.delete.failure.defaulterror",new Object[]{bnd.getString("sdp.common.changetemplate"),templateName});
				fmessage = URLEncoder.encode(fmessage);
                fmessage = StringUtil.getInstance().replaceSomeString(fmessage,"+","%20");				
				HdServiceDeskUtil.addFailureMessage(request,fmessage,true);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Template", "Error while deleting change template.", e.toString(), 1, 3);
				response.setContentType("text/html");
				PrintWriter  out = response.getWriter();
				out.print("{status:'failure',failedMsg:'"+fmessage+"'}");
				out.close();
			}
			// The response is already closed; execute later returns null, because no mode branch
			// below matches deleteChangeTemplate.
			ctf.setDeleteChangeTemplate(null);
			getDataForListView(request);
		}
		
		if(mo != null) {
			udfVector=null;
			
			if(mo.equals("templatechange")) {
				return mapping.findForward("ChangeTemplate");
			}

			else if(mo.equals("listview")) {
				long uid = ServiceDeskUtil.getInstance().getAccountId();
				// The preference is stored per account; a missing or blank value falls back to
				// "viewall".
				String ftype = UserPersonalizationAPI.getUserPreference("ChangeTempListView", uid);
				logger.log(Level.FINE,"ftype::"+ftype);
				if((ftype == null) || (ftype.trim().equals(""))) {
					ftype = "viewall";
				}
				request.setAttribute("tempType", ftype);
				// tempid is passed through unchecked from the request.
				request.setAttribute("tempid", request.getParameter("tempid"));

				return mapping.findForward("ChangeTempListView");
			}
			else if(mo.equals("add")) {
				getDataForListView(request);
				return mapping.findForward("ChangeTemp");
			}
			else if(mo.equals("edit") || mo.equals("duplicate")) {
				try {
					// These defaults reach the view when the query finds no ChangeTemplate row.
					Boolean isEmergency = false;
					Boolean isDefault = false;
					String tempName = null;
					String tempComments = null;
					String tempStr = null;
					Boolean isDeleted = false;
					// Here the id is compared as a string, while other paths convert it with new
					// Long.
					Criteria c = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"),id,QueryConstants.EQUAL);  
					SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
					// An inner join, so a template without a ChangeTplt_DefaultValues row yields
					// no ChangeTemplate rows and the form fields stay unset.
					Join joinctfields = new Join("ChangeTemplate", "ChangeTplt_DefaultValues", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.INNER_JOIN);
					sqi.addJoin(joinctfields);

					sqi.addSelectColumn(Column.getColumn("ChangeTplt_DefaultValues", "*"));
					sqi.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
					sqi.setCriteria(c);

					DataObject rtDO = DataAccessUtil.getInstance().get(sqi);
					if(rtDO.containsTable("ChangeTemplate")){
						Row rtlist1 = rtDO.getRow("ChangeTemplate");

						logger.log(Level.FINE,"template value :"+rtlist1);

						tempName = (String)rtlist1.get("NAME");						

						if(("duplicate").equals(mo)){
							// Math.round of a value in [0,100) gives 0 to 100, so a copy of
							// "Standard" might be named "Copy of Standard_42".
							tempName = "Copy of "+tempName+"_"+Math.round((Math.random()*100));
							// A duplicate copies only the emergency flag; default and deleted stay
							// false, so the copy starts as a normal template.
							request.setAttribute("editmode", "false");
							isEmergency = (Boolean)rtlist1.get("ISEMERGENCY");
						}else{
							request.setAttribute("editmode", "true");
							isEmergency = (Boolean)rtlist1.get("ISEMERGENCY");
							isDefault = (Boolean)rtlist1.get("ISDEFAULT");
							isDeleted = (Boolean)rtlist1.get("ISDELETED");
						}
						tempComments = (String)rtlist1.get("COMMENTS");
						logger.log(Level.FINE, "tempName:"+tempName+"tempComments:"+tempComments);

						request.setAttribute("isEmergency", isEmergency);
						request.setAttribute("isDefault", isDefault);
						request.setAttribute("defaultTemp", ChangeTemplateUtil.getInstance().getDefaultTemplateName());
						request.setAttribute("defaultTempId", ChangeTemplateUtil.getInstance().getDefaultTemplateID().toString());

						ctf.setTempName(tempName);
						ctf.setTempComments(tempComments);
						ctf.setIsDeleted(isDeleted);
						ctf.setTempStr(isEmergency.toString());
						ctf.setDefaultStr(isDefault.toString());
						ctf.setTempId(id);
						request.setAttribute("updateTempID", id);
						request.setAttribute("templateID", id);
						// Unboxes the Boolean read from the row; when true, the view is told the
						// template is deleted.
						if(isDeleted==true){
							request.setAttribute("isDeleted", "true");
						}
					}
					// Returned whether or not a row was found; the view then shows whatever the
					// form and attributes hold.
					return mapping.findForward("ChangeTemp");
				} catch (Exception e) {
					HdServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.requesttemplate.edittemplate.failure.defaulterror"), true);
					logger.log(Level.SEVERE," Exception while trying to get the Request Template details : ", e);

				}
			}
		}
		// Reached for delete, null or unknown modes and failed edit or duplicate loads; a null
		// forward tells Struts the response needs no forward.
		return null;
	}

	/**
	 * Puts the dropdown lists for the template form on the request under names ending in
	 * "ArrayList". An exception stops the sequence where it happens, leaving later lists unset,
	 * and is only printed.
	 */
	private void setChangeTemplateFormValues(ChangeTemplateForm ctf, HttpServletRequest request, AccessTheChange cmAcc) {
		
		try {
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().templateDefinition(), request, "templateArrayList");
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(), request, "levelArrayList");
			HdServiceDeskUtil.getAsArrayList(cmAcc.getAllStatusDefinition(), request, "wfstatusArrayList", false);
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(), request, "modeArrayList");
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(), request, "categoryArrayList");
			HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(), request, "priorityArrayList");
			HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(), request, "urgencyArrayList");
			HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(), request, "impactArrayList");
			HdServiceDeskUtil.getAsArrayList(AccessTheChange.getActiveChangeTypeDefinition(null),request, "changeTypeArrayList");
			HdServiceDeskUtil.getAsArrayList(cmAcc.getActiveReasonForChangeDetails(null),request, "reasonforchangeArrayList");
			HdServiceDeskUtil.getAsArrayList(cmAcc.getAllStageDefinition(), request, "wfstageArrayList", false);
			HdServiceDeskUtil.getAsArrayList(SDUtil.riskDefinition(), request, "riskArrayList");

			HdServiceDeskUtil.getAsArrayListWithDefault(WorkOrderUtil.getInstance().siteDefinition(), request, "siteArrayList",0L);
			Map siteHash = HdServiceDeskUtil.getInstance().getAllSite();

			// ShowSite is set only when at least one site exists; otherwise the attribute stays
			// absent.
			if(siteHash.size()>0)
				request.setAttribute("ShowSite","true");

			TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
			HdServiceDeskUtil.getAsArrayListTM(techHash, request, "technicianArrayList");

			// The change manager list holds the users of the role id supplied by CMCrossQueryUtil.
			LinkedHashMap cmHash = HdServiceDeskUtil.getInstance().getUsersforRole(CMCrossQueryUtil.getInstance().getSDCMRoleID(),request);
			HdServiceDeskUtil.getAsArrayList(cmHash, request, "changemanagerArrayList", false);
			
			TreeMap qHash = QueueUtil.getInstance().getSiteGroupsAsTree(null);
			// With no site groups the groupArrayList attribute is never set.
			if(!qHash.isEmpty())
				HdServiceDeskUtil.getAsArrayListTM(qHash,request, "groupArrayList");

			request.setAttribute("isretrospectiveArrayList" ,ServiceDeskUtil.getInstance().getYesNoCommonListForm());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	 
	

	/**
	 * ORs one equality criterion per id on RequestTemplate_List TEMPLATEID; {"3","7"} gives
	 * TEMPLATEID=3 OR TEMPLATEID=7. An empty array returns null, and each entry must parse as a
	 * long.
	 */
	private Criteria getCriteria(String[] checkbox) {
		Criteria criteria = null;

		for(int i=0;i<checkbox.length;i++) {

			logger.log(Level.FINE,"The selected request template id is {0}", checkbox[i]);
			Criteria c = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), new Long(checkbox[i]), QueryConstants.EQUAL);

			if(criteria != null)
				criteria = criteria.or(c);
			else
				criteria = c;
		}
		logger.log(Level.FINE," criteria {0}", criteria);
		return criteria;
	}

	/**
	 * Loads the "changetemplate" list view onto the request; failures are logged and swallowed so
	 * the action carries on.
	 */
	private void getDataForListView(HttpServletRequest request)
	{
		try
		{
			HdAdminUtil.getInstance().setCVToRequest("changetemplate", request); 
		}
		catch(Exception dae)
		{
			logger.log(Level.SEVERE," Exception while trying to get the template List.", dae);
		}
	}
}
