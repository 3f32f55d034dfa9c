/*
 * Serves the admin screen for technicians as a Struts action. execute first turns away callers
 * without the SDAdmin or SDSiteAdmin role, then fills request attributes the page reads: user
 * defined fields, CI attributes, departments, and login and role data. It then dispatches on the
 * "module" parameter and on which form button is set. Branches that change data write a text
 * response and return null, or forward to "userAdded" or "technicianPage". Helpers load a
 * technician into the form, build site and group lists, count free license seats and find clashing
 * login names, passing state through request attributes such as "isreq" and "ispermit".
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.LocaleUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.setup.form.TechnicianDefForm;
import com.adventnet.servicedesk.setup.util.HDAdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.avaya.jtapi.tsapi.TsapiPlatformException;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.setup.util.DCTechnicianUtil;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Struts reuses one Action instance for many requests, so per-request data lives only in locals,
 * the form and request attributes. The fields hold only a logger, a separator and the shared admin
 * helper.
 */
public class SDTechnicianDefAction extends Action
{

	private static Logger logger = Logger.getLogger(SDTechnicianDefAction.class.getName());

	/**
	 * Separator that getGroupName puts between a group name and its site name, so group "Network"
	 * in site "Site A" is shown as "Network, Site A".
	 */
	protected static final String COMMA = ", ";

	/**
	 * Helper fetched once when the action is created. Every branch uses it for user lookups,
	 * saves, login removal and counts.
	 */
	HdUserAdminUtil userUtil = HdUserAdminUtil.getInstance();

	/**
	 * Steps run in a fixed order: role checks, shared page data, the toMove and move preparations,
	 * CI attribute loading and the provideLogin license check. Only then does the branch chosen by
	 * techID, module and the button fields run. Branches that write to the response return null,
	 * and the woReq popup flow forwards to "userAdded". Every other path ends at the forward to
	 * "technicianPage", where divToShow tells the page which view to open.
	 */
	public ActionForward execute(ActionMapping map, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {
			
		logger.log(Level.INFO,"Inside SDTechnicianDefAction ......... "); 
        // The state-changing branches (delete, add, update) forward to "AuthError" unless this is
        // true, so a plain GET link cannot trigger them.
        boolean isPostMethod = false;
        if("POST".equalsIgnoreCase(req.getMethod())){
            isPostMethod = true;
        }
		// Gate for every branch: a caller holding neither SDAdmin nor SDSiteAdmin gets the
		// AuthError page before any request data is read.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") &&
				!ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
			return map.findForward("AuthError");
		}
		
		// Opening an edit form is narrower. Outside an MSP license, any caller holding SDSiteAdmin
		// is refused, even one who also holds SDAdmin.
		if (req.getParameter("mode") != null && "edit".equals(req.getParameter("mode"))) { // While trying to edit the details.
			if(!ServiceDeskUtil.getInstance().isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
				 return map.findForward("AuthError");
			}
		}
		
		req.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.header.admin"));

			// The form carries both the submitted field values and the button markers. The values
			// are read here, before any branch overwrites them.
			TechnicianDefForm f = (TechnicianDefForm) form;
		String technicianID = f.getUserID();

		String provideLogin = f.getProvideLogin(), isAdmin = f.getIsAdmin();
		String[] assignedRoles = f.getAssignedRoles();

		f.getAvailableRoles();
		String divToShow = "listView";

		// mode and techID are replaced later by the "move" step, so that the edit path loads the
		// requester being converted.
		String techID = req.getParameter("id"), mode = req.getParameter("mode"), module = req.getParameter("module"),userDomain = req.getParameter("userDomain");
		req.getParameter("deleteButton");
		String updateButton = f.getUpdateButton();
		logger.log(Level.FINEST,"updateButton : {0}",updateButton);
		String updateAndAddNew = f.getUpdateAndAddNew();
		logger.log(Level.FINEST,"updateAndAddNew : {0}",updateAndAddNew);
		String cancel = f.getCancel();
		logger.log(Level.FINEST,"cancel : {0}",cancel);

		String addButton = f.getAddButton();
		logger.log(Level.FINEST,"addButton : {0}",addButton);
		String addAndAddNew = f.getAddAndAddNew();
		logger.log(Level.FINEST,"addAndAddNew : {0}",addAndAddNew);
		req.setAttribute("defaultCurrency", ServiceDeskUtil.getInstance().getDefaultCurrency());
		String projectrole = req.getParameter("projectrole");
		// An absent or empty projectrole leaves the form value null. A non-numeric value makes
		// Long.valueOf throw out of execute.
		f.setProjectrole(projectrole == null || projectrole.isEmpty() ? null : Long.valueOf(projectrole));
		// "-" is the placeholder for no domain. checkExistingLoginName and the update branch
		// substitute the same value for null or "None".
		if(userDomain == null)
		{
			userDomain ="-";
		}
		// Only the value "woReq" is copied to the page. The same value makes the edit, move and
		// update paths forward to "userAdded" instead of the technician page.
		String frm = req.getParameter("frm");
		if (frm != null && frm.equals("woReq")) {
			req.setAttribute("frm", frm);
		}
		
		try
		{
			// Looks up the caller's own account to decide whether the page shows the limited
			// site-admin view. Any failure here is only printed, so the page still renders without
			// that flag and acctID stays null.
			Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
			Criteria loggedInUserAcctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loggedUserID, QueryConstants.EQUAL);
			DataObject loggedInUserAcctDO = ResourcesUtil.getInstance().getForPersonality("AccountInfo", loggedInUserAcctCrit);
			Long acctID = null;
			if(loggedInUserAcctDO.containsTable("AaaAccount"))
			{
				acctID = (Long)loggedInUserAcctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
				Hashtable assoRoles = getAssociatedRolesForUser(acctID, req);
				
				logger.log(Level.INFO,"assoRoles "+assoRoles); 
			
				// Flags a caller whose stored roles contain SDSiteAdmin but not SDAdmin. Under an
				// MSP license getAssociatedRolesForUser stores a bundle label in place of the
				// SDSiteAdmin name. The container role check below sets the same flag on its own.
				if(!assoRoles.containsValue("SDAdmin") && assoRoles.containsValue("SDSiteAdmin"))
				{
					req.setAttribute("cotainsOnlySDSiteAdmin", true);
				}
			}
			if(!req.isUserInRole("SDAdmin") && req.isUserInRole("SDSiteAdmin"))
			{
				req.setAttribute("cotainsOnlySDSiteAdmin", true);
			}
			// Called even when no account row was found, in which case acctID is null.
			DCTechnicianUtil.getInstance().getDCLoginDetails(acctID,req);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		logger.log(Level.INFO, "module = {0}",module);

		// AJAX name check. When the name is already taken in this domain, the message goes out
		// with status 500 and nothing else runs. When it is free, execution carries on and the
		// normal page is rendered.
		if ("CheckLogin".equals(module)) {
			String userName = req.getParameter("userName");
			boolean checkLogin = checkExistingLoginName(userName, userDomain);
			
			if (checkLogin == true) {
				setErrorMessage(res,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.duplicatelogin"));
				return null;
			}
		}
		
		//Fetch User Defined Fields
		try {
			
		    // In edit mode the fields come with the stored values of technician "id"; otherwise
		    // only the field definitions are loaded. An empty result leaves techUDFProps unset,
		    // and a failure adds a page message instead of stopping the request.
		    Vector udfFields = null;
            if(req.getParameter("id")!=null && req.getParameter("mode")!=null && req.getParameter("mode").equals("edit")){
            	udfFields = ServiceDeskUtil.getInstance().getUDFWithValues("Technician_Fields", req.getParameter("id"));
            }else{
            	udfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields");
            }
            if (udfFields.size() > 0) {
                req.setAttribute("techUDFProps", udfFields);
            }
		}
		catch (Exception e) {
			ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.RequesterDefAction.failure.fetchUDF"), true);
			logger.log(Level.SEVERE,"Error while fetching the Technicians's User Defined fields : ",e);
		}	

		// toMove is set when an existing user is being turned into a technician. isreq is cleared
		// first so that checkForLicenseCount adds no page message. With no free seat the login is
		// removed. The form value is reset afterwards so the step does not repeat.
		String tomove = f.getToMove();
		if (tomove != null) {
			try {
				if (technicianID == null) {
					technicianID = req.getParameter("userID");
				}
				req.setAttribute("isreq", null);

				boolean isset = checkForLicenseCount(req);

				if (!isset) {
					userUtil.toRemoveLoginDetail(req, technicianID);
				}
				// Runs whether or not a seat was free, so any open session of that user ends after
				// the change.
				Long accountID = UserAdminUtil.getInstance().getAccountID(Long.valueOf(technicianID));
				UserAdminUtil.getInstance().invalidateSessions(accountID);

			}
			
			catch (Exception e) {
				ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.error.usertotechnician"), true);
				logger.log(Level.SEVERE," Exception while adding from user to technician.",e);
			}
			f.setToMove(null);
		}

		// Prepares the edit form for a requester being converted. The requester id replaces techID
		// and mode becomes "edit", so the edit branch below loads that user. If the user already
		// has a login and no seat is free, ispermit false and loginPermitted "false" are set.
		// setTechDetailsInForm reads ispermit and then leaves out the cost and telephony fields.
		String move = req.getParameter("move");
		if (move != null) {
			try {
				String reqerID = req.getParameter("userID");
				
				mode = "edit";
				techID = reqerID;
				req.setAttribute("isreq", "change");
				req.setAttribute("technicianID", reqerID);
				f.setUserID(reqerID);

				DataObject loginPresent = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(new Column("AaaLogin", "USER_ID"), reqerID, QueryConstants.EQUAL));
				if (loginPresent.containsTable("AaaLogin")) {
					boolean isset = checkForLicenseCount(req);
					String loginPermission = "permit";
					if (!isset) {
						loginPermission = "notPermit";
						req.setAttribute("ispermit", false);
						req.setAttribute("loginPermitted", "false");
					}

				}
				req.setAttribute("tomove", "yes");
           }
			catch (Exception e) {
				ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.error.usertotechnician"), true);
				logger.log(Level.SEVERE," Exception while moving from user to technician.",e);
			}
			// The woReq popup stops here after the preparation instead of building the full page.
			if (frm != null && frm.equals("woReq")) {
				return map.findForward("userAdded");
			}
		}
		
		String requesterID = req.getParameter("userID");
		// The id is turned into text with + "", so a null id becomes the string "null". The check
		// below treats that string as no CI type.
		String ciTypeId = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Technician")) + "";
		if(ciTypeId!=null && !ciTypeId.equals("null")) { 
			
			req.setAttribute("ciTypeId", ciTypeId);
			Vector ciInfo = new Vector();
			String empId = null;
			Long ciId = null;
			// Stored values are loaded only for an existing record, when editing or moving.
			// requesterID wins over techID because the move step passes the user through "userID".
			// A new technician gets the bare attribute definitions.
			if (( (techID != null && mode!=null && mode.equals("edit")) || (requesterID != null && move!=null ) )) {
				// To get the Attribute Values 
				Long ciTechId = (requesterID != null ? new Long(requesterID) : new Long(techID));
				// The SDUser row gives the user's CI id and employee id. When the row is missing,
				// both stay null and the attributes come back without stored values.
				DataObject udObj = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"),ciTechId,QueryConstants.EQUAL));
				if(udObj.containsTable("SDUser")) {
					Row tmpRow = udObj.getFirstRow("SDUser");
					ciId = (Long)tmpRow.get("CIID");
					empId = (String)tmpRow.get("EMPLOYEEID");
				}
				
				ciInfo = CMDBUtil.getInstance().getCITypeAttributesWithValues(new Long(ciTypeId), req,ciId);
			}
			else {
				ArrayList ar = new ArrayList();
				ciInfo = CMDBUtil.getInstance().getCITypeAttributes(new Long(ciTypeId),req, ar);
			}
			
			// Adds the employee id and description columns to the first attribute block before the
			// page receives it.
			updateAdditionalAttributes( req,  ciInfo,  empId);		
			
			// Instance attribute rows are loaded only for a user already linked to a CI.
			if(ciId != null) {
				updateInstanceAttributes(req,ciId);
			}
			
			if(ciInfo.size()>0) {
				req.setAttribute("CIInfoProp", ciInfo);
				
				// Maps request field names to form property names. getFormNameVsTableName filters
				// this map against the source mapping vector at index 3 of each block. The first
				// block's result replaces the empty map and later blocks are merged in, so a name
				// found in several blocks ends with the last block's value.
				HashMap formNameVsDBColumns = new HashMap();
				formNameVsDBColumns.put("CI_CIName","fullName");
				formNameVsDBColumns.put("SDUser_FIRSTNAME","firstName");
				formNameVsDBColumns.put("SDUser_MIDDLENAME","middleName");
				formNameVsDBColumns.put("SDUser_LASTNAME","lastName");
				formNameVsDBColumns.put("DepartmentDefinition_DEPTNAME","deptName");
				formNameVsDBColumns.put("AaaContactInfo_EMAILID","email");
				formNameVsDBColumns.put("AaaContactInfo_LANDLINE","phone");
				formNameVsDBColumns.put("AaaContactInfo_MOBILE","mobile");
				formNameVsDBColumns.put("SDUser_JOBTITLE","jobTitle");
				
				HashMap formNameVsDBColumnsReq = new HashMap();
				for(int index=0;index<ciInfo.size();index++) {
					Vector mainVec = (Vector) ciInfo.get(index);
					if(index ==0) {
						formNameVsDBColumnsReq = CMDBUtil.getInstance().getFormNameVsTableName(formNameVsDBColumns, (Vector)mainVec.get(3));
					}else {
						formNameVsDBColumnsReq.putAll(CMDBUtil.getInstance().getFormNameVsTableName(formNameVsDBColumns, (Vector)mainVec.get(3)));
					}
				}
				req.setAttribute("formNameVsDBColumns",formNameVsDBColumnsReq);
			}
		}
		

		logger.log(Level.INFO,"provideLogin {0} isAdmin {1} assignedRoles {2}",new Object[]{provideLogin, isAdmin, assignedRoles}); 
		// A request to give this technician a login is checked against the license. With isreq
		// "change", checkForLicenseCount adds its own page message. When no seat is free,
		// provideLogin is cleared and licenseCountExceeds is set, and the add branch then reports
		// the save together with the login count message.
		if (provideLogin != null) {
			if (technicianID != null && !technicianID.equals("")) {
				req.setAttribute("technicianID", new Long(technicianID));
				req.setAttribute("technicianName", f.getFullName());
			}
			req.setAttribute("isreq", "change");

			boolean isset = checkForLicenseCount(req);
			if (!isset) {
				f.setProvideLogin(null);
				req.setAttribute("licenseCountExceeds", "true");
			}
		}
		// The department list goes to the page only when at least one department exists.
		ArrayList arrList = userUtil.populateDepartment(true);
		if (arrList.size() > 0) {
			req.setAttribute("departmentList", arrList);
		}
		
		// techID, or the requester id set by the move step, selects an existing technician. Mode
		// "edit" loads the whole form. Any other request either returns login details or falls
		// through to the page.
		if (techID != null) {
			
			if (mode != null && "edit".equals(mode)) { // While trying to edit
														// the details.
				try {
					// Throws ServiceDeskException with ER_NO_DATA_EXISTS when the user has no
					// data. The catch below maps that code to the nodata message.
					setTechDetailsInForm(req, new Long(techID), form);
					req.setAttribute("technicianID", new Long(techID));
					
					// A null return means showLoginDetails has already written a license error to
					// the response, so nothing more may be written or forwarded.
					String strLoginReturn = showLoginDetails(req, res, new Long(techID), "edit");
					if (strLoginReturn == null)
						return null;
				}

				catch (ServiceDeskException sde) {
					Hashtable ht= new Hashtable();
					ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.edittechnician.failure.nodata"));
					ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.edittechnician.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),req,ht);

					logger.log(Level.SEVERE,"Exception while fetching the Technician details ",sde);
				}

				catch (DataAccessException dae) {
					Hashtable ht= new Hashtable();
					ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.edittechnician.failure.defaulterror"));
					ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),req,ht);
					logger.log(Level.SEVERE,"Exception while fetching the Technician details ",dae);
				}

				catch (Exception e) {
					ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.edittechnician.failure.defaulterror"), true);
					logger.log(Level.SEVERE," Exception while trying to get the Technician details : ",e);
				}
				if (frm != null && frm.equals("woReq")) {
					req.setAttribute("task", "Technician");

					return map.findForward("userAdded");
				}
			}
			else {
				// AJAX request for the login section only; the forward name equals the module
				// value. An exception writes an error with status 500 and stops.
				if ("show_login_details".equals(module)) {
					try
					{
						String strLoginReturn = showLoginDetails(req, res, new Long(techID), module);
						if (strLoginReturn == null)
							return null;
					}

					catch (Exception e)
					{
						e.printStackTrace();
						setErrorMessage(res,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.error.fetchlogindetails"));
						return null;
					}

					return map.findForward(module);
				}

				//Fetch User Defined Fields
				try {
					
				    // Repeats the field loading done earlier. Mode is not "edit" on this path, so
				    // the definitions are loaded without values.
				    Vector udfFields = null;
		            if(req.getParameter("id")!=null && req.getParameter("mode")!=null && req.getParameter("mode").equals("edit")){
		            	udfFields = ServiceDeskUtil.getInstance().getUDFWithValues("Technician_Fields", req.getParameter("id"));
		            }else{
		            	udfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields");
		            }
		            if (udfFields.size() > 0) {
		                req.setAttribute("techUDFProps", udfFields);
		            }
				}
				catch (Exception e) {
					ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.RequesterDefAction.failure.fetchUDF"), true);
					logger.log(Level.SEVERE,"Error while fetching the technicians's User Defined fields : ",e);
				}

				// The SDApprovePO role id is passed to the page as text.
				req.setAttribute("SDAPPROVEPOID", ""+getRoleId("SDApprovePO"));

			}
		}
		//Sites association mapping
		else if("associate_techToSite".equals(module)) {

			res.setContentType("text/xml");
            res.setCharacterEncoding("UTF-8");
            PrintWriter pout = res.getWriter();
			try{
				String techIdArray[] = userUtil.getUserIDList(req.getParameterValues("tech_Id"));
				String siteId=req.getParameter("Site_Id");
				String techBulkSave = req.getParameter("techBulkSave");

				logger.log(Level.FINE,"Inputs --->site---"+siteId+"--tech--"+techIdArray[0]);
				logger.log(Level.FINE,"Inputs --->techBulkSave:"+techBulkSave);

				ArrayList accList = null;
				// These two roles are granted with the default-site association and removed with
				// it.
				Long role1 = getRoleId("Resources not in any site");
				Long role2 = getRoleId("ViewRequestsNotInAnySite");

				// Computed before any row changes. Only the Dissociate step uses it, after the
				// clearing.
				Set uniqueAssocTech = HdUserAdminUtil.getInstance().checkUniqueSiteAssociationForTech(techIdArray,siteId);

				ResourcesUtil.getInstance().getUserTransaction().begin();

				if(siteId.equals("null"))
				{
					// Account ids come from the technicians' logins. A technician without a login
					// contributes none, so role rows change only for users who have a login.
					SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
					Join join1 = new Join("AaaLogin", "AaaAccount",
							new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" },
							Join.INNER_JOIN);
					sq.addJoin(join1);
					sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), techIdArray, QueryConstants.IN));
					sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
					DataObject useraccounts = DataAccessUtil.getInstance().get(sq);

					Iterator itr = useraccounts.get("AaaAccount","ACCOUNT_ID");
					accList = new ArrayList();
					while (itr.hasNext()){
						accList.add(itr.next());
					}

					// Role ids are passed as text for the IN criterion.
					String[] roleArray = { role1.toString(), role2.toString() };

					Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accList.toArray(), QueryConstants.IN);
					crit = crit.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleArray, QueryConstants.IN));
					// Removed whichever action follows; Associate adds them back below.
					ResourcesUtil.getInstance().delete(crit);

					Criteria crit1 = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techIdArray, QueryConstants.IN);
					Criteria critTemp = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, QueryConstants.EQUAL);
					// The code reads this map as site id to the site it refers to, with a null
					// value meaning the default. Example: with {5=null, 6=3}, the default deletes
					// rows where SITEID is null or in (5). Site "3" deletes rows where SITEID is 3
					// or in (6).
					Map referSites = ServiceDeskUtil.getInstance().getPureReferedSites(7);
					Set referSitesSet = referSites.keySet();
					if(referSitesSet.size() > 0) {
						ArrayList siteReferSiteAL = new ArrayList();
						Long siteReferValue = null;
						for(Object id : referSitesSet) {
							siteReferValue = (Long) referSites.get(id);
							if(siteReferValue == null) {
								siteReferSiteAL.add(id);
							}
						}
						critTemp = critTemp.or(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteReferSiteAL.toArray(), QueryConstants.IN));
					}
					crit1 = crit1.and(critTemp);
					logger.log(Level.FINE,"Inputs --->crit1::"+crit1);
					ResourcesUtil.getInstance().delete(crit1);
				}
				else {
					// A non-numeric Site_Id throws here, and the catch turns that into a rollback.
					Long site_Id_Long = new Long(siteId);
					Criteria crit = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techIdArray, QueryConstants.IN);
					Criteria critTemp = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), site_Id_Long, QueryConstants.EQUAL);
					Map referSites = ServiceDeskUtil.getInstance().getPureReferedSites(7);
					Set referSitesSet = referSites.keySet();
					if(referSitesSet.size() > 0) {
						ArrayList siteReferSiteAL = new ArrayList();
						Long siteReferValue = null;
						for(Object id : referSitesSet) {
							siteReferValue = (Long) referSites.get(id);
							if(site_Id_Long.equals(siteReferValue)) {
								siteReferSiteAL.add(id);
							}
						}
						critTemp = critTemp.or(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteReferSiteAL.toArray(), QueryConstants.IN));
					}
					crit = crit.and(critTemp);
					logger.log(Level.FINE,"Inputs --->crit::"+crit);
					ResourcesUtil.getInstance().delete(crit);
				}
				// accList was filled by the default-site deletion above, which runs under the same
				// siteId "null" test, so it is set here.
				if ("Associate".equals(techBulkSave)) {
					if(siteId.equals("null")) {

						// Each account gets both default-site roles.
						DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
						for (int i = 0; i < accList.size(); i++){
							Row site = new Row("AaaAuthorizedRole");
							site.set("ACCOUNT_ID", accList.get(i));
							site.set("ROLE_ID", role1);
							dObj.addRow(site);
							Row site1 = new Row("AaaAuthorizedRole");
							site1.set("ACCOUNT_ID", accList.get(i));
							site1.set("ROLE_ID", role2);
							dObj.addRow(site1);
						}
						ResourcesUtil.getInstance().add(dObj);

						// Each technician gets a null-site row plus one row for each site that
						// refers to the default.
						DataObject dObj1 = ResourcesUtil.getInstance().constructDataObject();
						for (int i = 0; i < techIdArray.length; i++){
							Row site = new Row("UserSiteMapping");
							site.set("USERID", techIdArray[i]);
							site.set("SITEID", null);
							dObj1.addRow(site);
						}
						
						Map referSiteMap = ServiceDeskUtil.getInstance().getPureReferedSites(7);
						Set referSitesSet = referSiteMap.keySet();
						Long siteReferValue = null;
						for(Object id : referSitesSet) {
							siteReferValue = (Long)referSiteMap.get(id);
							if(siteReferValue == null) {
								for (int j = 0; j < techIdArray.length; j++){
									Row site = new Row("UserSiteMapping");
									site.set("USERID", techIdArray[j]);
									site.set("SITEID", id);
									dObj1.addRow(site);
								}	
							}
						}
						ResourcesUtil.getInstance().add(dObj1);
					}
					else {
						// Each technician gets the chosen site plus every site that refers to it,
						// mirroring the rows deleted above.
						Long site_Id1 = new Long(siteId);
						DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
						for (int i = 0; i < techIdArray.length; i++){
							Row site = new Row("UserSiteMapping");
							site.set("USERID", techIdArray[i]);
							site.set("SITEID", site_Id1);
							dObj.addRow(site);
						}

						Map referSiteMap = ServiceDeskUtil.getInstance().getPureReferedSites(7);
						Set referSitesSet = referSiteMap.keySet();
						Long siteReferValue = null;
						for(Object id : referSitesSet) {
							siteReferValue = (Long) referSiteMap.get(id);
							if(site_Id1.equals(siteReferValue)) {
								for (int j = 0; j < techIdArray.length; j++){
									Row site = new Row("UserSiteMapping");
									site.set("USERID", techIdArray[j]);
									site.set("SITEID", id);
									dObj.addRow(site);
								}	
							}
						}
						ResourcesUtil.getInstance().add(dObj);
					}
				}
				else if ("Dissociate".equals(techBulkSave)) {
					// vec1 starts with Site_Id as given, so the default is passed as the string
					// "null". The ids of the sites that refer to the chosen site follow it.
					Vector vec1 = new Vector();
					vec1.add(siteId);

					Long site_Id1 = null;
					if(!siteId.equals("null")) {
						site_Id1 = new Long(siteId);
					}
					Map referSites = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(7));
					Set referSitesSet = referSites.keySet();
					if(referSites.size() > 0) {
						if(site_Id1 == null) {
							Long siteReferValue = null;
							for(Object id : referSitesSet) {
								siteReferValue = (Long) referSites.get(id);
								if(siteReferValue == null) {
									vec1.add(id);
								}
							}
						}
						else {
							Long siteReferValue = null;
							for(Object id : referSitesSet) {
								siteReferValue = (Long) referSites.get(id);
								if(site_Id1.equals(siteReferValue)) {
									vec1.add(id);
								}
							}
						}
					}

					Vector techVector = new Vector();
					for(int i=0; i<techIdArray.length; i++)
					{
						// Ids go through toString and Long, so a non-numeric entry throws and the
						// whole transaction is rolled back.
						techVector.add(new Long(techIdArray[i].toString()));
					}
					logger.log(Level.FINE,"test Dissociate--->techVector"+techVector);
					logger.log(Level.FINE,"site Dissociate--->siteVector"+vec1);
					HdUserAdminUtil.getInstance().clearTechAssociation(vec1, techVector);
					// Technicians found by checkUniqueSiteAssociationForTech before the changes
					// are passed to associtaeUsersWithDefaultSite once the clearing is done.
					if(uniqueAssocTech.size() > 0)
					{
						HdUserAdminUtil.getInstance().associtaeUsersWithDefaultSite(uniqueAssocTech.toArray());
					}
				}

				ResourcesUtil.getInstance().getUserTransaction().commit();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				ServiceDeskUtil.rollback("Exception while rolling back transaction, associate/dissociate_techToSite.");
			} 
			
			// Closed with an empty body both after the commit and after a rollback.
			pout.close();
			return null;
		}



		else if ("delete".equalsIgnoreCase(module)) {
			// Delete is POST only.
			if(!isPostMethod){
                return map.findForward("AuthError");
            }
		      
            res.setContentType("text/xml");
            res.setCharacterEncoding("UTF-8");
            PrintWriter pout = res.getWriter();
            
            // Address read from the integration configuration under "EmailID". A technician with
            // this address cannot be deleted.
            String zrEmailId = ConfigurationInterface.getConfigDetails("EmailID");
			
			try {
				// Each check below throws a ServiceDeskException coded ER_WBEM_ACCESS_DENIED, and
				// its message is returned with status 500. One disallowed id stops the whole batch
				// before anything is deleted.
				String [] techIdArray = userUtil.getUserIDList(req.getParameterValues("tech_Id"));
				String complianceType = req.getParameter("complianceType")!=null?req.getParameter("complianceType"):null;
				String anonymousUserNameMapping = req.getParameter("anonymousMap");
				// Parsed only when present and non-empty. Malformed JSON throws and ends in the
				// generic error.
				JSONObject anonymousUserNameMappingJSON = anonymousUserNameMapping   != null && !"".equals(anonymousUserNameMapping )  ? new JSONObject(anonymousUserNameMapping):null;
				ArrayList loggedTechArray = new ArrayList();
				ArrayList techIdArrayTemp = new ArrayList();
				
				// Stored as text so it can be compared with the string ids in the list.
				loggedTechArray.add(ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString());
				
				
				// Ids that isTechList does not return are dropped before any check.
				ArrayList techList = userUtil.isTechList(techIdArray);
				techIdArray = (String []) techList.toArray(new String[techList.size()]);
				
				for (int i = 0; i < techIdArray.length; i++)
				{
					// The caller cannot delete their own account.
					if(loggedTechArray.contains(techIdArray[i]))
					{
						ServiceDeskException sde = new ServiceDeskException(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.account.notdelete"));
						sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
						throw sde;
					}
					
					String userEmailID = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getEmailIDforUserID(techIdArray[i]);
					if(userEmailID != null && zrEmailId != null && userEmailID.equalsIgnoreCase(zrEmailId)){
						ServiceDeskException sde = new ServiceDeskException(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.zreports.technician.deletion.errormessage"));
						sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
						throw sde;
					}
					
					// Empty ids are skipped without error.
					if(!"".equals(techIdArray[i])) {
						// A site admin may delete only a technician who shares at least one site
						// with them. Example: caller sites {1,2} and technician sites {2,4}
						// intersect in {2}, so the id is kept; technician sites {4} alone would be
						// refused. When either lookup returns null, the id is neither refused nor
						// kept.
						if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){	
							Object [] loggedUserSitesArr = UserAdminUtil.getInstance().getUserSiteIDs(ServiceDeskUtil.getInstance().getLoggedInUserID(req));
							Object [] passedUserSitesArr = UserAdminUtil.getInstance().getUserSiteIDs(Long.parseLong(techIdArray[i]));
							
							if(loggedUserSitesArr != null && passedUserSitesArr != null){
								List loggedUserSites = Arrays.asList(loggedUserSitesArr); 
								List passedUserSites = Arrays.asList(passedUserSitesArr);
								Set loggedUserSitesSet = new HashSet(loggedUserSites);
								Set passedUserSitesSet = new HashSet(passedUserSites);
								passedUserSitesSet.retainAll(loggedUserSitesSet);
								if(passedUserSitesSet.isEmpty()){
									ServiceDeskException sde = new ServiceDeskException(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.account.nodelete.nositeaccess"));
									sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
									throw sde;
								} else {
									techIdArrayTemp.add(techIdArray[i]);
								}
							}
						} else {
							techIdArrayTemp.add(techIdArray[i]);
						}
					}
				}	
				// Rebuilds the array from the ids that passed. An empty result is reported as no
				// technician to delete.
				techIdArray = new String[techIdArrayTemp.size()];
				for(int i=0;i<techIdArrayTemp.size();i++) {
					techIdArray[i] = (String) techIdArrayTemp.get(i);
				}
				if(techIdArray.length == 0) {
					ServiceDeskException sde = new ServiceDeskException(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.account.delete.notech"));
					sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
					throw sde;
				}
				
				if(techIdArray.length >0 ){
					// Active sessions and account lock details are cleared before
					// deleteTechnicians runs, while the technicians' records still exist.
					RememberMeUtil util = new RememberMeUtil();
					SecuritySettingsUtil ssutil = new SecuritySettingsUtil();
					ArrayList<Long> accountIds = new  ArrayList<Long>();
					for(String techId : techIdArray) {
						util.removeAllActiveSessions(req, Long.valueOf(techId));
						logger.log(Level.INFO,"Technician session remove successfully!!!");
						accountIds.add(util.getAccountID(Long.valueOf(techId)));
					}
					if(accountIds.size()> 0){
						ssutil.removeAccountLockDetails(accountIds);
						logger.log(Level.INFO,"Technician locked details remove successfully...!!!");
					}
				}
				
				Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
				// complianceType and the anonymous name mapping are passed through unchanged.
				HDAdminOperationalUtil.getInstance().deleteTechnicians(techIdArray,userID,complianceType,anonymousUserNameMappingJSON);
				
				//Technician Delete in Integrated Applications
				List userDetailsList = DCTechnicianUtil.getInstance().getSDPLoginName(techIdArray);
				DCTechnicianUtil.getInstance().deleteUserDetails(req,userDetailsList,f,module);
				
				for(String techId : techIdArray){
				   // Each deleted technician's relationships in the CMDB are removed one id at a
				   // time.
				   CMDBUtil.getInstance().deleteUserRelationships(techId);
				}
				
				ServiceDeskUtil.addSuccessMessage(req, ResourcesUtil.getInstance().getResourceBundle(req).getString
						("sdp.admin.technician.deletetechnician.success"));
				
				TechnicianTimerUtil.getInstance().deleteTimerEntriesForTechnicians(techIdArray);

			}
			catch(ServiceDeskException sde){

				// Access-denied errors carry a message ready for the user. Any other
				// ServiceDeskException gets the general warning text.
				if (sde.getErrorCode() == ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"))
				{
					setErrorMessage(res, pout, sde.getMessage());
				}
				else
				{
					setErrorMessage(res, pout, ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.deletetechnician.warningmsg"));
				}
			}
			catch(DataAccessException dae){
				dae.printStackTrace();
				// The table pairs error-code names with messages, plus a Default_Message fallback,
				// for handleException. The response still gets the generic deletion error.
				Hashtable ht= new Hashtable();
				ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.deletetechnician.failure.nodata"));
				ht.put("ER_ROW_IS_REFERENCED",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.deletetechnician.failure.referenced"));
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.deletetechnician.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),req,ht);
				setErrorMessage(res, pout, ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.error.deletetechnician"));
			}
			catch (Exception e) {
				e.printStackTrace();
				ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.deletetechnician.failure.defaulterror"), true);
				setErrorMessage(res, pout, ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.error.deletetechnician"));
			}
			pout.close();
		return null;
		}

		else if ("move_tech_to_requester".equals(module)){			
			res.setContentType("text/xml");
            res.setCharacterEncoding("UTF-8");
            PrintWriter pout = res.getWriter();

			String [] techIdArray = userUtil.getUserIDList(req.getParameterValues("tech_Id"));
			Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
			
			List userDetailsList = DCTechnicianUtil.getInstance().getSDPLoginName(techIdArray);
			
			HDAdminOperationalUtil.getInstance().moveTechniciansAsRequesters(techIdArray,userID);
			
			DCTechnicianUtil.getInstance().deleteUserDetails(req,userDetailsList,f,module);
			TechnicianTimerUtil.getInstance().deleteTimerEntriesForTechnicians(userUtil.getUserIDList(req.getParameterValues("tech_Id")));
			userUtil.updateDelUsersCount("Requester");
			userUtil.updateDelUsersCount("Technician");
			pout.close();
			return null;
		}
		else if (updateButton == null && updateAndAddNew == null) {
			if (addButton != null || addAndAddNew != null) {

				// Add is POST only. The success text or error is written to the response, and
				// execution then continues to the page forward at the end.
				if(!isPostMethod){
                    return map.findForward("AuthError");
                }
				res.setContentType("text/xml");
				res.setCharacterEncoding("UTF-8");
				PrintWriter pout = res.getWriter();

				// Add-and-add-new reopens the detail view.
				if (addAndAddNew != null) {
					divToShow = "detView";
				}
				Long userAcctID = null;
				DataObject addUserDO = null;
				try{
					// A clashing login name skips the save and reports the duplicate.
					// checkExistingLoginName also returns false when its query fails, and the save
					// then goes ahead.
					if(!checkExistingLoginName(f.getUserName(), userDomain)){
						// Throws an access-denied ServiceDeskException when a site admin assigns
						// SDAdmin or a site outside their own. The generic catch reports it as
						// "Unable to add technician" with that message.
						isSDSiteAdminAllowed(f,req);
						// CI data is read from the request fields. The type id found earlier is
						// added, with the technician's full name as CI name.
						HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(req);
						dataMap.put("CI_CI_CITYPEID",ciTypeId);
						dataMap.put("CI_CI_CINAME",f.getFullName());
						f.setAllCIDataHash(dataMap);
						
						ServiceDeskUtil.getInstance().getLoginName();
						String techName = f.getFullName();
						f.setCiName(techName);
						
						// The returned data object goes to DCTechnicianUtil, whose status text is
						// appended to the success message.
						addUserDO = userUtil.addUserDetails(f, "Technician",userDomain);
						
						// The integrated applications receive whichever add button was pressed;
						// addButton wins when both are set.
						String actionVal = addAndAddNew;
						if(addButton != null){
							actionVal = addButton;
						}
						String statusMessage = DCTechnicianUtil.getInstance().addUserDetails(req,addUserDO,f, actionVal);
						req.setAttribute("actionVal",actionVal);
						ServiceDeskUtil.addSuccessMessage(req, ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.success") +"\n"+statusMessage);
						// licenseCountExceeds was set by the provideLogin check. The technician is
						// saved, but the response is sent as an error that adds the login count
						// message.
						if(req.getAttribute("licenseCountExceeds") == null){
							pout.print(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.success.technicianaddedsuccess"));
							
						}else{
							setErrorMessage(res, pout,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.success.technicianaddedsuccess")+"\n"+ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.error.logincountexceeds"));						
						}
					}
					else{
						// Rolls back and reports the duplicate name, or the operation_failed
						// message when another step set one.
						ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician.");
						req.setAttribute("technicianID", new Long(technicianID));
						if(req.getAttribute("operation_failed") != null){
							setErrorMessage(res, pout, req.getAttribute("operation_failed").toString());
						}else{
							setErrorMessage(res, pout,"Unable to save technician : " + ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.duplicatelogin"));
						}
					}
				}	
			catch (DataAccessException dae) {
				dae.printStackTrace();
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Technician.");
				Hashtable ht= new Hashtable();
				// The text chosen for ER_DUP_ENTRY depends on the message. A message naming
				// HelpDeskCrew gives the duplicate extension text; any other gives the duplicate
				// login text.
				String msg = dae.getMessage();
				if (msg.indexOf("HelpDeskCrew") < 0)
				{
					ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.duplicatelogin"));
				}
				else
				{
					ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.duplicateext"));
				}
				ht.put("ER_NO_REFERENCED_ROW",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.failure.noreference"));
				ht.put("ER_BAD_NULL_ERROR",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.failure.nullvalue"));
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),req,ht);
				if(req.getAttribute("operation_failed") != null){
					setErrorMessage(res, pout, req.getAttribute("operation_failed").toString());
				}else{
					setErrorMessage(res, pout, ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.error.technicianaddition"));
				}
			}
			catch (Exception e) {    
				e.printStackTrace();
				ServiceDeskUtil.rollback("Exception while rolling back transaction, add new Technician.");
				ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.failure.defaulterror"), true);
				setErrorMessage(res, pout,"Unable to add technician : " + e.getMessage());
				 
			}
			// Cleared so the page that follows does not open this technician.
			req.setAttribute("technicianID", null);
		}
			else if("disableLogin".equals(module))
			{
				res.setContentType("text/plain");
				res.setCharacterEncoding("UTF-8");
				
				PrintWriter pout = res.getWriter();
				String disableLogin = req.getParameter("login_id");
				
				String []  techIdArray = {disableLogin};
				List userDetailsList = DCTechnicianUtil.getInstance().getSDPLoginName(techIdArray);
				
				if(userUtil.toRemoveLoginDetail(req,disableLogin)){
					Long currentUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
					moveScheduledReportsOwnership(req.getParameter("technicianID"),currentUserID);
					HDAdminOperationalUtil.getInstance().removeRegisteredDevices(new String[]{req.getParameter("technicianID")});
					
					DCTechnicianUtil.getInstance().deleteUserDetails(req,userDetailsList,f,module);
					pout.println(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.success.loginremoved"));
					
					TechnicianTimerUtil.getInstance().deleteTimerEntriesForTechnician(Long.parseLong(req.getParameter("technicianID")));
					// The cached login count drops by one, so a cached 12 becomes 11. With nothing
					// cached, the count is read again through getTechnicianCount.
					int techCount = CacheUtil.getFromCache("TECHNICIAN_LOGIN_COUNT") == null ? UserAdminUtil.getInstance().getTechnicianCount() : ((Integer)CacheUtil.getFromCache("TECHNICIAN_LOGIN_COUNT")).intValue() -1;
					CacheUtil.addToCache("TECHNICIAN_LOGIN_COUNT", techCount, null);
						
				}
				else
				{
					pout.println(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.error.logindelete"));
				}
				pout.close();
				return null;
			}
			else {
				// Plain page load without buttons; only the fields are loaded here.
				try {
					
				    Vector udfFields = null;
			            if(req.getParameter("id")!=null && req.getParameter("mode")!=null && req.getParameter("mode").equals("edit")){
			            	udfFields = ServiceDeskUtil.getInstance().getUDFWithValues("Technician_Fields", req.getParameter("id"));
			            }else{
			            	udfFields = ServiceDeskUtil.getInstance().getUserDefinedFields("Technician_Fields");
			            }
			            if (udfFields.size() > 0) {
			                req.setAttribute("techUDFProps", udfFields);
			            }
				}
				catch (Exception e) {
					ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.RequesterDefAction.failure.fetchUDF"), true);
					logger.log(Level.SEVERE,"Error while fetching the Technicians's User Defined fields : ",e);
				}
			}
		}
		else {
			// Update is POST only. Errors are wrapped in <message> tags, unlike those of the add
			// branch.
			if(!isPostMethod){
                return map.findForward("AuthError");
            }
			res.setContentType("text/xml");
            res.setCharacterEncoding("UTF-8");
			PrintWriter pout = res.getWriter();
			
			if (updateAndAddNew != null) {
				divToShow = "detView";
			}			
			DataObject updtDO = null;

			try {
				boolean isUserExists = true;
				String userName = null;
				// "None" and null both mean no domain and become "-".
				String strUserDomain = f.getUserDomain();
				if((strUserDomain != null) && (strUserDomain.equals("None") == true)){
					strUserDomain = null;
				}
				if(strUserDomain == null){
					strUserDomain = "-";
				}
				
				Criteria techCrit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), technicianID, QueryConstants.EQUAL );
				// Domain of the technician's current login, or null when there is none.
				String strExistingDomain = (String) DBUtilities.getInstance().getResultObject("AaaLogin", techCrit, "DOMAINNAME");
				// The name clash check runs only when a real domain was posted and the form domain
				// differs from the stored one. Despite its name, isUserExists true means the save
				// may go ahead. It becomes false only when the name already exists in the new
				// domain.
				if (userDomain != null && !userDomain.equals("-") && strUserDomain != strExistingDomain && !strUserDomain.equals(strExistingDomain )) {
					isUserExists = !checkExistingLoginName(f.getUserName(), userDomain);
				}
		
				if (isUserExists) {
					// CI values come from the request. The form gets the user's CI id, and the
					// history record is built before saveUserDetails writes the changes.
					HashMap dataMap = CMDBUtil.getInstance().getCIAttributeValuesAsHashMap(req);
					Long userId = new Long(f.getUserID());
					f.setCiId(CMDBUtil.getInstance().getCIIDForUser(userId).toString());
					f.setAllCIDataHash(dataMap);
					String userID = f.getUserID();
					Long userCiId = CMDBUtil.getInstance().getCIIDForUser( new Long(userID));
					CMDBUtil.getInstance().constructDOForCIhistoryInfo(f, userCiId);
					updtDO = userUtil.saveUserDetails(f, "SDCrew", userDomain);

					// A toMove parameter marks a converted requester, whose alternate mail ids are
					// removed.
					if(req.getParameter("toMove") != null) {
						userUtil.deleteUserAlternateMailIds(userId);
					}
					DataObject ciHisDetailsDO = f.getCiHisDetailsDO();
					// The history is added only when it has both the header and the detail tables.
					if(ciHisDetailsDO!=null && !ciHisDetailsDO.isEmpty() && ciHisDetailsDO.containsTable("CIHistory") && ciHisDetailsDO.containsTable("CIHistoryDetails"))
					{
						ResourcesUtil.getInstance().add(ciHisDetailsDO);
					}

					// A posted loginPermitted of "false" removes the login that the save has just
					// kept.
					if("false".equals(req.getParameter("loginPermitted"))){
						String login_Id = updtDO.getValue("AaaLogin","LOGIN_ID",(Criteria)null).toString();
						if(login_Id != null){
							userUtil.toRemoveLoginDetail(req,login_Id);
						}
					} 

					if (updtDO.containsTable("AaaUser")) {
						userName = (String) updtDO.getFirstValue("AaaUser", "FIRST_NAME");
					}

					// For the woReq popup, the saved user's id, name, phone, job title and
					// department name are put on the request for the "userAdded" view.
					if (frm != null && frm.equals("woReq")) {

						Long id = (Long) updtDO.getFirstValue("AaaUser", "USER_ID");
						req.setAttribute("userID", id);
						req.setAttribute("userAdded", "userAdded");
						String name = (String) updtDO.getFirstValue("AaaUser", "FIRST_NAME");
						req.setAttribute("userName", name);
						if (updtDO.containsTable("AaaUserContactInfo")) {
							Long contactnoID = (Long) updtDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
							Criteria c1 = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactnoID, QueryConstants.EQUAL);
							DataObject userDataObject1 = DataAccessUtil.getInstance().get("AaaContactInfo", c1);
							String contactno = ((String) userDataObject1.getFirstValue("AaaContactInfo", "LANDLINE"));
							req.setAttribute("contactno", contactno);

						}
						if (updtDO.containsTable("SDUser")) {
							String jobTitle = ((String) updtDO.getFirstValue("SDUser", "JOBTITLE"));
							req.setAttribute("jobTitle", jobTitle);
						}

						if (!updtDO.isEmpty() && updtDO.containsTable("UserDepartment")) {
							Object deptid = (updtDO.getFirstValue("UserDepartment", "DEPTID"));
							Column col = Column.getColumn("DepartmentDefinition", "DEPTID");
							Criteria c = new Criteria(col, deptid, QueryConstants.EQUAL);
							DataObject userDataObject = DataAccessUtil.getInstance().get("DepartmentDefinition", c);
							String deptName = ((String) userDataObject.getFirstValue("DepartmentDefinition", "DEPTNAME"));
							req.setAttribute("location", deptName);
						}
					}

					if (frm != null && frm.equals("woReq")) {
						// The form is emptied for the next popup use. When callers edited their
						// own record, the session userName gets the new first name.
						userUtil.setFormValuesNull(f);
						f.setProvideLogin(null);
						f.setIsAdmin(null);
						Long loggedUID = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
						if (technicianID.equals(loggedUID.toString()) && userName != null) {
							HttpSession session = req.getSession();

							session.setAttribute("userName", userName);
						}
					} 
					else {
						pout.println(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.success.useradded"));
					}
					// updateButton is the default; update-and-add-new wins when both are set.
					String actionVal = updateButton;					
					if(updateAndAddNew != null){
						actionVal = updateAndAddNew;
					}
					//Saving Details in the Integrated Application Servers during Edit Technician
					String statusMessage = DCTechnicianUtil.getInstance().updateUserDetails(req,strExistingDomain,updtDO,f,actionVal);
					// Rows in UserManager for this user are deleted after the save.
					Criteria crit = new Criteria(Column.getColumn("UserManager","USERID"), userId, QueryConstants.EQUAL);
					ResourcesUtil.getInstance().delete(crit);
					req.setAttribute("actionVal",actionVal);
					ServiceDeskUtil.addSuccessMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.success")+"\n"+statusMessage);
					
					// When a requester was moved, the deleted-user counts for both types are
					// refreshed.
					if(req.getParameter("toMove") != null) {
						userUtil.updateDelUsersCount("Requester");
						userUtil.updateDelUsersCount("Technician");
					}
				} 
				else {
					// A clashing name: nothing is saved and the transaction is rolled back. The
					// duplicate text is returned, or operation_failed when it is set.
					ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician.");
					req.setAttribute("technicianID", new Long(technicianID));
					if(req.getAttribute("operation_failed") != null){
						setErrorMessage(res, pout,"<message>" + req.getAttribute("operation_failed").toString() + "</message>");
					}else{
						setErrorMessage(res, pout,"<message>Unable to save technician : " + ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.duplicatelogin")+"</message>");
					}
					
				}
				req.setAttribute("technicianID", null);	
			}
			catch (ServiceDeskException sde) {
				// Every catch below rolls back first. The message comes from operation_failed when
				// it is set, else from the exception.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician.");
				Hashtable ht= new Hashtable();
				ht.put("ER_NO_DATA_EXISTS",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.nodata"));
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(sde.getErrorCode(),req,ht);
				logger.log(Level.SEVERE,"Exception while saving the technician details---->1.",sde);

				if(req.getAttribute("operation_failed") != null){
					setErrorMessage(res, pout,"<message>" + req.getAttribute("operation_failed").toString() + "</message>");
				}else{
					setErrorMessage(res, pout,"<message>Unable to save technician : " + sde.getMessage() + "</message>");
				}
			}
			catch (DataAccessException dae) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician.");
				Hashtable ht= new Hashtable();
				String msg = dae.getMessage();
				if (msg.indexOf("HelpDeskCrew") < 0)
				{
					ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.duplicatelogin"));
				}
				else
				{
					ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.duplicateext"));
				}
				ht.put("ER_NO_REFERENCED_ROW",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.noreference"));
				ht.put("ER_BAD_NULL_ERROR",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.nullvalue"));
				ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.defaulterror"));
				ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),req,ht);
				logger.log(Level.SEVERE,"Exception while saving the technician details---->2 ",dae);
				req.setAttribute("technicianID", new Long(technicianID));
				if(req.getAttribute("operation_failed") != null){
					setErrorMessage(res, pout,"<message>" + req.getAttribute("operation_failed").toString() + "</message>");
				}else{
					setErrorMessage(res, pout,"<message>Unable to save technician : " + dae.getMessage() + "</message>");
				}
				// A data error keeps the detail view open.
				divToShow = "detView";
			}
			catch (TsapiPlatformException tpe) {
				// The platform exception from the telephony library gets its own failure message
				// on the page.
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician.");

				ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.enableavaya"), true);

				logger.log(Level.SEVERE," Exception while saving the technician details :---->3 ",tpe);
				req.setAttribute("technicianID", new Long(technicianID));
			    setErrorMessage(res, pout,"<message>Unable to save technician : " + tpe.getMessage() + "</message>");
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician.");
			}
			catch (Exception e) {
				ServiceDeskUtil.rollback("Exception while rolling back transaction, updation of Technician.");

				ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.savetechnician.failure.defaulterror"), true);

				logger.log(Level.SEVERE," Exception while saving the technician details :---->3 ",e);
				req.setAttribute("technicianID", new Long(technicianID));
				setErrorMessage(res, pout,"<message>Unable to save technician : " + e.getMessage() + "</message>");
			}
			// The popup flow forwards to "userAdded" after clearing the update buttons, whether or
			// not the save worked. After a failure the error text is already in the response.
			if (frm != null && frm.equals("woReq")) {
				req.setAttribute("task", "Technician");
				f.setUpdateButton(null);
				f.setUpdateAndAddNew(null);
				return map.findForward("userAdded");
			}
			
		}
		// Reached by page loads and by the add and update branches outside the popup flow.
		// divToShow is "listView" unless an add-and-new or update-and-new button asked for the
		// detail view.
		req.setAttribute("isreportingPopup","true");
		f.setDivToShow(divToShow);		

		return map.findForward("technicianPage");
	}

	/**
	 * Used when no writer has been taken yet. It sets an HTML content type, writes through the
	 * overload below and closes the writer, so nothing more can be written afterwards.
	 */
	private void setErrorMessage(HttpServletResponse res, String errorMsg) throws Exception 
	{
		res.setContentType("text/html;charset=UTF-8");
		PrintWriter pout = res.getWriter();
		if(pout != null) 
		{
			setErrorMessage(res, pout, errorMsg);
			pout.close();
		}
	}

	/**
	 * The status 500 goes first, since a status set after the body is committed has no effect. A
	 * null writer writes nothing.
	 */
	private void setErrorMessage(HttpServletResponse res, PrintWriter pout, String errorMsg) throws Exception{
		if (pout == null)
		{
			return;
		}
		res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		pout.print(errorMsg);
	}


	/**
	 * Fills the form and request for editing an existing technician: names, job title, manager,
	 * contact details, department, cost and telephony. Then come the associated and available site
	 * lists, the group lists, and the PO and service approval settings. An empty user data object
	 * throws ServiceDeskException coded ER_NO_DATA_EXISTS before anything is set.
	 */
	protected void setTechDetailsInForm(HttpServletRequest request, Long technicianID, ActionForm form) throws Exception
	{
		TechnicianDefForm f = (TechnicianDefForm) form;	
		String loginName = null;
		DataObject techDO = userUtil.getUserDO(technicianID);
		logger.log(Level.FINEST,"The edit technician DO is {0}",techDO);		
		
		if (techDO.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.technician.error.fetchtechniciandetails"));
			sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		if (techDO.containsTable("AaaUser")) {
			// The stored first name serves as full name and as CI name, and the user id becomes
			// the CI owner.
			String fName = (String) techDO.getFirstValue("AaaUser","FIRST_NAME" );
			f.setFullName(fName);
			
			f.setCiName(fName);
			f.setUserID(((Long) techDO.getFirstValue("AaaUser", "USER_ID")).toString());

			request.setAttribute("technicianName",fName);
			request.setAttribute("ciName",fName);	
			//Added to get Owner ID
			request.setAttribute("ciOwnedByID",(Long) techDO.getFirstValue("AaaUser", "USER_ID"));

		}
		if (techDO.containsTable("SDUser")) {
			Row sdRow = techDO.getFirstRow("SDUser");
			f.setFirstName((String) sdRow.get("FIRSTNAME"));
			f.setMiddleName((String) sdRow.get("MIDDLENAME"));
			f.setLastName((String) sdRow.get("LASTNAME"));
			f.setEmployeeID((String) sdRow.get("EMPLOYEEID"));
			// A null job title becomes "" so the field shows empty.
			if(sdRow.get("JOBTITLE")!=null)
			{
				f.setJobTitle((String)sdRow.get("JOBTITLE"));
			}
			else
			{
				f.setJobTitle("");
			}
			f.setSmsID((String) sdRow.get("SMSMAILID"));
			//Added for Manager Tag
			Long reportingToid = (Long) sdRow.get("REPORTINGTO");
			// The manager's name is looked up in AaaUser by id.
			if(reportingToid != null){
				f.setReportingToid(reportingToid.toString());
				request.setAttribute("reportingToid", reportingToid.toString());

				Criteria crit = new Criteria(Column
						.getColumn("AaaUser", "USER_ID"), reportingToid,
						QueryConstants.EQUAL);
				String reportingTo = (String) DBUtilities
						.getInstance().getResultObject("AaaUser", crit,
								"FIRST_NAME");
				f.setReportingTo(reportingTo);
			}
		}
		if (techDO.containsTable("AaaUserContactInfo")) {
			Long contID = (Long) techDO.getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
			
			if (contID != null) {
				// The contact row is fetched through a Row carrying only its CONTACTINFO_ID key.
				Row contRow = new Row("AaaContactInfo");
				contRow.set("CONTACTINFO_ID", contID);
				DataObject contactDO = DataAccessUtil.getInstance().get("AaaContactInfo", contRow);
				logger.log(Level.FINEST,"The technician contact DO is {0}",contactDO);
				Row contactInfoRow = contactDO.getFirstRow("AaaContactInfo");
				f.setEmail((String) contactInfoRow.get("EMAILID"));
				f.setPhone((String) contactInfoRow.get("LANDLINE"));
				f.setMobile((String) contactInfoRow.get("MOBILE"));
			}
		}

		if (techDO.containsTable("UserDepartment")) {				
			Long deptID = (Long) techDO.getFirstValue("UserDepartment", "DEPTID");
			f.setDeptName(deptID.toString());
			request.setAttribute("deptExists", "true");
		}

		// ispermit false comes from the move step when no license seat is free. The cost and
		// telephony fields are then left unset.
		if (request.getAttribute("ispermit") == null || (Boolean) request.getAttribute("ispermit")) {
			if (techDO.containsTable("SDUser"))
			{
				// The stored cost is turned into the locale's number text for display.
				String costval=(techDO.getFirstValue("SDUser","COSTPERHOUR")).toString();  
				f.setCost(LocaleUtil.getInstance().getValueString(costval));
				logger.log(Level.FINE,"value of cost is : {0}",costval);
				// Joining with "" turns a null into "null", which Boolean.valueOf reads as false.
				Boolean allowedToViewCost= Boolean.valueOf((techDO.getFirstValue("SDUser", "ALLOWEDTOVIEWCOST"))+"");  
				f.setAllowedToViewCost(allowedToViewCost);
				if(techDO.containsTable("HelpDeskCrew"))
				{
					Boolean enableTelephony=(Boolean)techDO.getFirstValue("HelpDeskCrew","ENABLETELEPHONY");
					logger.log(Level.FINER,"isTelephonyEnabled == "+enableTelephony);  
					// The telephony fields are copied only when telephony is enabled.
					if(enableTelephony)
					{
						f.setEnableTelephony(enableTelephony);
						String sipUser=((String)techDO.getFirstValue("HelpDeskCrew", "SIPUSER"));
						f.setSipUser(sipUser);
						String extenstion=((String)techDO.getFirstValue("HelpDeskCrew", "EXTENSION"));
						f.setExtension(extenstion);
					}

				}
			}
		}

		//Sites associatioin mapping
		request.setAttribute("technicianID", technicianID);
		
		// In this version these are the sites of the logged-in user, not of this technician, so
		// only they can be offered on the page.
		Map siteList = getSitesMap(technicianID);
		logger.log(Level.FINE,"siteList size::{0} siteList::{1}",new Object[]{siteList.size(), siteList.toString()});
		
		// Sites that refer to another site are removed, so they never appear as separate choices.
		Set techPureReferedSites = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(7)).keySet();
		Iterator pureReferedSitesItr = techPureReferedSites.iterator();
		while(pureReferedSitesItr.hasNext()) {
			siteList.remove(pureReferedSitesItr.next());
		}
		logger.log(Level.FINE,"siteList w/o refersites suize::{0} siteList::{1}",new Object[]{siteList.size(),siteList.toString()});
		
		Object associatedSites[] = null;
		Long userAssociatedSite = null;
		HashMap assoSite = new HashMap();
		boolean addNullAssoSite = false;
		
		// During a move, the single site from getUserSite decides. Both -1 and a site the caller
		// cannot see mark the default as associated. Example: site 9 outside siteList gives the
		// default, while site 3 inside it moves from available to associated.
		if(request.getParameter("move") !=null)
		{			
			Long siteID = ServiceDeskUtil.getInstance().getUserSite(technicianID);
			if(siteID.longValue() == -1L) {
				userAssociatedSite = null;
				addNullAssoSite = true;
			}
			else {
				userAssociatedSite = siteID;
				if (siteList.containsKey(siteID)){
					assoSite.put(siteID, siteList.get(siteID));
					siteList.remove(siteID);
				} else {
					userAssociatedSite = null;
					addNullAssoSite = true;
				}
			}
		}
		else
		{			
			// Otherwise every mapped site is read; "null" entries mark the default.
			associatedSites = UserAdminUtil.getInstance().getUserSiteIDs(technicianID);
			logger.log(Level.FINEST,"associatedSites::"+associatedSites);
		}
		if(associatedSites!=null && associatedSites.length > 0)
		{
			int length = associatedSites.length;
			for(int i = 0;i<length; i++)
			{
				Object siteId = associatedSites[i];
				String siteIds = associatedSites[i].toString();
				if(siteIds=="null") {
					addNullAssoSite = true;
				}
				else{
					// A site missing from siteList still goes in, with a null name.
					assoSite.put(siteId, siteList.get(siteId));
					siteList.remove(siteId);
				}
			}
		}
		if(siteList!=null)
		{
			siteList = ServiceDeskUtil.getInstance().getSortedMap(siteList);
		}
		if(assoSite!=null)
		{
			assoSite = ServiceDeskUtil.getInstance().getSortedMap(assoSite);
		}
		
		// A LinkedHashMap keeps the default entry first, with the sorted sites after it. When the
		// default is associated it leads the associated list. Otherwise callers with SDAdmin or
		// ViewRequestsNotInAnySite see it first among the available sites, and other callers do
		// not see it.
		HashMap sortedWithNullFirst = new LinkedHashMap();
		if(addNullAssoSite)
		{		
			sortedWithNullFirst.put("null", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.org.technician.organizationdefault"));
			sortedWithNullFirst.putAll(assoSite);
			request.setAttribute("associatedSiteList", sortedWithNullFirst);
			request.setAttribute("siteList", siteList);
		}
		else
		{
			if(!request.isUserInRole("SDAdmin") && !request.isUserInRole("ViewRequestsNotInAnySite")) 
			{
				request.setAttribute("associatedSiteList", assoSite);
				request.setAttribute("siteList", siteList);
			}
			else
			{
				sortedWithNullFirst.put("null", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.org.technician.organizationdefault"));
				sortedWithNullFirst.putAll(siteList);
				request.setAttribute("associatedSiteList", assoSite);
				request.setAttribute("siteList", sortedWithNullFirst);
			}
		}

		// Site group association
		// get the all the groups under current user site mapping.
		Set associatedGroupsSet = new HashSet(Arrays.asList(userUtil.getUserQueueIDs(technicianID)));
		logger.log(Level.FINE,"associatedGroupsSet : {0}",associatedGroupsSet );
		
		// With the default associated, the keys include the "null" string, which
		// setAvailableAndAssociatedGroup treats as site 0.
		Set siteKeySet = null;
		if(addNullAssoSite) {
			siteKeySet = sortedWithNullFirst.keySet();
		}
		else {
			siteKeySet = assoSite.keySet();
		}
		
		setAvailableAndAssociatedGroup(siteKeySet, request, sortedWithNullFirst, assoSite, addNullAssoSite, technicianID);

		request.setAttribute("isPO", "false");
		// Approval settings are read only when the Purchase module is on. A cost limit of -1 means
		// no limit. Any other limit is stored as text on the form and formatted through POUtil for
		// the page.
		if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
			if (POUtil.isPOApprover(technicianID)) {
				request.setAttribute("isPO", "true");
				f.setCanApprovePO(true);
				Double costLimit = POUtil.getApproverCostLimit(technicianID);
				if(costLimit.equals(new Double(-1))) {
					f.setApproveLimit("UNLIMITED");
					request.setAttribute("APPROVELIMIT", "-1");
				} else {
					POUtil putil = new POUtil();
					f.setApproveLimit("LIMITED");
					f.setApproveLimitValue(costLimit.toString());
					String tempCostLimit = putil.format(costLimit, 0, 0);
					request.setAttribute("APPROVELIMIT", tempCostLimit.toString());
				}
			} else {
				f.setCanApprovePO(false);
			}
		}
		// Service approval is set to true or false in every case.
		if (ServiceTemplateUtil.isServiceApprover(technicianID)) {
			f.setCanApproveSR(true);
		} else {
			f.setCanApproveSR(false);
		}
		//Set the user default project role
		f.setProjectrole(userUtil.getUserDefaultProjectRole(technicianID));
		request.setAttribute("UserDefaultProjectRole",f.getProjectrole());
	}

	/**
	 * Overridable hook for the site list. This version returns the SDP_REQUEST sites of the
	 * logged-in user.
	 */
	protected Map getSitesMap(Long technicianID) throws Exception{
		return ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId(), "SDP_REQUEST");
	}

	/**
	 * Selects this user's site mapping rows, left-joined with site settings. A row is kept when
	 * its config 7 setting is not "refer" or when no settings row joined. Example: a mapping to a
	 * site whose config 7 setting is "refer" is dropped; a null-site mapping joins no settings row
	 * and is kept.
	 */
	protected SelectQueryImpl getUserSiteIDsSelectQuery(Long technicianID) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		sq.addJoin(new Join("UserSiteMapping","SiteConfigSettings", new String [] {"SITEID"},new String [] {"SITEID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
		Criteria crit = new Criteria(Column.getColumn("UserSiteMapping","USERID"), technicianID, QueryConstants.EQUAL);
		
		Criteria crittemp = new Criteria(Column.getColumn("SiteConfigSettings","SETTINGDETAIL"),"refer",QueryConstants.NOT_EQUAL);
		crittemp = crittemp.and(new Criteria(Column.getColumn("SiteConfigSettings","CONFIGID"),Integer.valueOf(7),QueryConstants.EQUAL));
		Criteria crittemp1 = new Criteria(Column.getColumn("SiteConfigSettings","SITEID"),null,QueryConstants.EQUAL);
		crit = crit.and(crittemp.or(crittemp1));
		
		sq.setCriteria(crit);
		return sq;
	}

	/**
	 * Returns the site ids from the query above, with a null SITEID given as the string "null". No
	 * rows give an empty array.
	 */
	protected Object[] getUserSiteIDs(Long technicianID) throws Exception{
		Vector data = new Vector();
		SelectQueryImpl sq = getUserSiteIDsSelectQuery(technicianID);
		DataObject sites = DataAccessUtil.getInstance().get(sq);
		if(sites.containsTable("UserSiteMapping")){
			Iterator it = sites.getRows("UserSiteMapping");
			while(it.hasNext()){
				Row row = (Row)it.next();
				if(row.get("SITEID")==null){
					data.add("null");
				}
				else{
					data.add(row.get("SITEID"));
				}
			}
		}
		return data.toArray();
	}

	/**
	 * Map of ROLE_ID to role name for every role that getAllRolesCriteria allows. showLoginDetails
	 * hands it to the page as roleArrayList.
	 */
	private Hashtable getAllRoles() throws Exception
	{
		  logger.entering("AssociateRoleAction", "getAllRoles");		  
		  Hashtable roles = new Hashtable();
		  String[] baseTableColumns1 = { "ROLE_ID" };
		  String[] referencedTableColumns1 = { "ROLE_ID" };
		  Join join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1,referencedTableColumns1, Join.LEFT_JOIN);
		  Criteria criteria = getAllRolesCriteria();		 
		  roles = DBUtilities.getInstance().getKeyValueListAsHashtable("AaaRole", join1, criteria, "ROLE_ID","NAME");
		  logger.exiting("AssociateRoleAction", "getAllRoles", roles);
		  return roles;
	}


	/**
	 * Selects roles of this service with no category row, where the left join leaves
	 * AaaRoleToCategory.ROLE_ID null. SDGuest is removed in asset builds, and SDChangeManager and
	 * EnableCMDB when their modules are off. SDAdmin is removed when the caller is a site admin,
	 * and SDApprovePO is always removed.
	 */
	protected Criteria getAllRolesCriteria() throws Exception{
		Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
		Criteria serviceIDCrit1 = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"),serviceID,QueryConstants.EQUAL);
		
		Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory","ROLE_ID"),null,QueryConstants.EQUAL);
		criteria = criteria.and(serviceIDCrit1);

		if (ServiceDeskUtil.getInstance().isAssetBuild()) {
			criteria = criteria.and(new Criteria(Column.getColumn("AaaRole",
					"NAME"), "SDGuest", QueryConstants.NOT_EQUAL));
		}


		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
			Criteria itilCrit = new Criteria(Column.getColumn("AaaRole","NAME"),"SDChangeManager", QueryConstants.NOT_EQUAL);
			criteria = criteria.and(itilCrit);	
		}

		if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")){
			criteria = criteria.and(new Criteria(Column.getColumn("AaaRole","NAME"),"EnableCMDB", QueryConstants.NOT_EQUAL));
		}

		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
			criteria = criteria.and(new Criteria(Column.getColumn("AaaRole","NAME"), "SDAdmin", QueryConstants.NOT_EQUAL));
		}
		
		//This is for SDApprovePO role.
		Criteria sdAppRoleCrit = new Criteria(new Column("AaaRole", "NAME"), "SDApprovePO", QueryConstants.NOT_LIKE);		
		criteria = criteria.and(sdAppRoleCrit);
		return criteria;
	}

	/**
	 * Returns ROLE_ID to name for the roles granted to one account, with the same category and
	 * service filters and SDApprovePO left out. Under an MSP license the SDSiteAdmin name is
	 * replaced by its bundle label, so callers comparing values see that label.
	 */
	private Hashtable getAssociatedRolesForUser(Long acctID,HttpServletRequest req) throws Exception {
		logger.entering("AssociateRoleAction", "getAssociatedRolesForUser",acctID);
		Hashtable roles = new Hashtable();
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		Join join = new Join("AaaRole", "AaaAuthorizedRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.LEFT_JOIN);
		sq.addJoin(join);
		//Join Method for filtering Service Category roles
		String[] baseTableColumns1 = { "ROLE_ID" };
		String[] referencedTableColumns1 = { "ROLE_ID" };
		Join join1 = new Join("AaaRole", "AaaRoleToCategory", baseTableColumns1,referencedTableColumns1, Join.LEFT_JOIN);	
		sq.addJoin(join1);

		Criteria crit = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), acctID, QueryConstants.EQUAL);
		Long serviceID = ServiceDeskUtil.getInstance().getAaaServiceID();
		Criteria serviceIDCrit1 = new Criteria(Column.getColumn("AaaRole", "SERVICE_ID"),serviceID,QueryConstants.EQUAL);
		crit = crit.and(serviceIDCrit1);
		Criteria criteria = new Criteria(Column.getColumn("AaaRoleToCategory","ROLE_ID"),null,QueryConstants.EQUAL);
		crit = crit.and(criteria);
		//This is for SDApprovePO role.
		Criteria sdAppRoleCrit = new Criteria(new Column("AaaRole", "NAME"), "SDApprovePO", QueryConstants.NOT_LIKE);		
		crit = crit.and(sdAppRoleCrit);

		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
		DataObject userRoles = DataAccessUtil.getInstance().get(sq);
		logger.log(Level.FINEST,"SelectQuery return object is {0}",userRoles);
			
		Iterator  it = userRoles.getRows("AaaRole");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			String roleName = (String)row.get("NAME");
			if(ServiceDeskUtil.getInstance().isMSPLicense() && "SDSiteAdmin".equals(roleName)){
				roleName = ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.roles.sdsiteadmin");
			}
			roles.put(row.get("ROLE_ID"), roleName);
		}
		logger.exiting("AssociateRoleAction", "getAssociatedRolesForUser", roles);
		return roles;
	}
	
	/**
	 * True when another technician may get a login. "unlimited" always allows one. A number N
	 * allows one only while the current count is below N: N = 10 with 10 technicians gives false,
	 * and with 9 gives true. Failure messages go to the page only when the request carries an
	 * "isreq" attribute.
	 */
	public boolean checkForLicenseCount(HttpServletRequest req) throws Exception
	{
		Properties licenseProps = null;
		String isRequest = (String) req.getAttribute("isreq");
		try
		{
			licenseProps = new Properties(); licenseProps.putAll(ServiceDeskUtil.getInstance().getLicenseProperties());
		}
		catch(Exception e)
		{
			if(isRequest!= null)
			{
				ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.failure.checklicense"), true);
			}
			logger.log(Level.SEVERE,"Exception while getting the license : ",e);
		}	
		String allowedTechs = (String) licenseProps.get("NoOfUsers");
		if (allowedTechs == null) { // no licence, no count of technicians: none more is allowed
			return false;
		}
		if ((!allowedTechs.equalsIgnoreCase("unlimited"))) {
			int allowedTechCount = Integer.parseInt(allowedTechs);
			
			int techCount = 0;
			try
			{
				// If counting fails, techCount stays 0 and the check passes.
				techCount = userUtil.getTechnicianCount();
			}
			catch (Exception e)
			{
				if(isRequest!= null)
				{
					ServiceDeskUtil.addFailureMessage(req,ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.failure.checklicense"), true);
				}
				logger.log(Level.SEVERE,"Exception while getting the technician count : ",e);
			}
			
			if (allowedTechCount <= techCount) {
				if(isRequest!= null)
				{
					ServiceDeskUtil.addFailureMessage(req,MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.addtechnician.license.failure"), new Object[] {new Integer(allowedTechCount)}), false);
				}
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns the ROLE_ID stored for the given role name, as read by getResultObject.
	 */
	private Long getRoleId(String roleName) throws Exception{

		Criteria roleCrit = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL);
		Long roleID = (Long) DBUtilities.getInstance().getResultObject("AaaRole", roleCrit, "ROLE_ID");
		return roleID;
	}
	
	/**
	 * Method which sees if user has an account. If true , it returns true.
	 * @param loginName
	 * @param userDomain
	 * @return boolean
	 * @throws Exception
	 */
	private boolean checkExistingLoginName(String loginName, String userDomain) throws Exception {
		// "None" and null become "-", and the domain is matched with LIKE. Any failure in the
		// lookup is logged and reported as no clash.
		boolean bolCheck = false;
		
		try{
			if(userDomain.equals("None")){
				userDomain = null;
			}
			if(userDomain == null){
				userDomain = "-";
			}
			
			SelectQueryImpl sql = new SelectQueryImpl(new Table("AaaLogin"));
			sql.addSelectColumn(new Column("AaaLogin","*"));
			Join IdJoin = new Join("AaaLogin","SDUser",new String[] { "USER_ID"}, new String[] { "USERID"},  Join.LEFT_JOIN);
			Criteria crt1 = new Criteria( new Column("AaaLogin","NAME"), loginName, QueryConstants.EQUAL);
			Criteria crt2 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), userDomain, QueryConstants.LIKE);
			crt1=crt1.and(crt2);
			sql.addJoin(IdJoin);
			sql.setCriteria(crt1);
			DataObject daob = ResourcesUtil.getInstance().get(sql);
			Iterator it = daob.getRows("AaaLogin");
			if(it.hasNext()){
				bolCheck = true;
			}
			else{
				bolCheck = false;
			}
			
		}catch (Exception e) {
			logger.log(Level.INFO,"Error in Adding user details {0} ",e);
	    }
		return bolCheck;
	}	
	
	/**
	 * A null id does nothing. Otherwise the reports move to currentUserID through a one-element
	 * array.
	 */
	private void moveScheduledReportsOwnership(String userIdStr,Long currentUserID) throws Exception{
		if(userIdStr != null){
			Long userId = new Long(userIdStr);
			Long userIdArray[] = new Long[1];
			userIdArray[0] = userId;
			HDAdminOperationalUtil.getInstance().moveScheduledReportsOwnership(userIdArray,currentUserID);
		}
	}
	/**
	 * The first block of ciInfo holds parallel vectors: names, types, field types, source ids,
	 * operators, default values, and titles at index 12. Each gets an employee id entry in front
	 * and a description entry at the end, so all stay aligned. Example: names [Name, Phone] become
	 * [employee id label, Name, Phone, description label]. The default values gain empId (or "")
	 * first and the ciDescription attribute (or "") last.
	 */
	private void updateAdditionalAttributes(HttpServletRequest request,Vector ciInfo,String empId) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		Vector ciInfoProp = (Vector) ciInfo.get(0);
		Vector nameVec = (Vector) ciInfoProp.get(0);
		nameVec.add(0,bnd.getString("sdp.admin.technician.addtechnician.employeeid"));
		nameVec.add(nameVec.size(),bnd.getString("sdp.requests.common.desc"));
		Vector typeVec = (Vector) ciInfoProp.get(1);
		typeVec.add(0,"String");
		typeVec.add(typeVec.size(),"String");
		Vector fieldTypeVec = (Vector) ciInfoProp.get(2);
		fieldTypeVec.add(0,"single-line");
		fieldTypeVec.add(fieldTypeVec.size(),"multi-line");
		Vector srcMapIdVec = (Vector) ciInfoProp.get(3);
		srcMapIdVec.add(0,"employeeID");
		srcMapIdVec.add(srcMapIdVec.size(),"ciDescription");
		Vector operatorVec = (Vector) ciInfoProp.get(4);
		operatorVec.add(0,"");
		operatorVec.add(operatorVec.size(),"");
		Vector defValueVec = (Vector) ciInfoProp.get(5);
		defValueVec.add(0,(empId == null) ? "" : empId);
		defValueVec.add(defValueVec.size(),(request.getAttribute("ciDescription") == null) ? "" : request.getAttribute("ciDescription"));
		Vector titleVec = (Vector) ciInfoProp.get(12);
		titleVec.add(0,"");
		titleVec.add(titleVec.size(),"");
	}
	/**
	 * Loads every InstanceAttributes row of the CI for the page as CIInstanceAttrDO.
	 */
	private void updateInstanceAttributes(HttpServletRequest request,Long ciId) throws Exception{
		SelectQueryImpl sqImpl = new SelectQueryImpl(new Table("InstanceAttributes"));
        sqImpl.addSelectColumn(Column.getColumn("InstanceAttributes", "*"));
        Criteria c = new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, QueryConstants.EQUAL);
        sqImpl.setCriteria(c);
        DataObject CIInstanceAttrDO=ResourcesUtil.getInstance().get(sqImpl);
        request.setAttribute("CIInstanceAttrDO", CIInstanceAttrDO);
	}
	
	/**
	 * Fills the login section for one technician. It returns module, or null after writing a
	 * license error to the response. The full role list is always set. With a login, it also sets
	 * the login name, the domain ("-" when none), granted roles, admin role class and key expiry.
	 */
	private String showLoginDetails(HttpServletRequest req, HttpServletResponse res, Long tech_id, String module)throws Exception
	{
		res.setContentType("text/plain");
		res.setCharacterEncoding("UTF-8");
		Long acctID = null;
		ServiceDeskUtil.getInstance().getAsArrayList(this.getAllRoles(),req,"roleArrayList");
		if(tech_id != null)
		{
			DataObject techDO = userUtil.getUserDO(tech_id);
			// The posted loginPresent is kept unless a login exists, which forces "true".
			req.setAttribute("loginPresent", req.getParameter("loginPresent"));
			if (techDO.containsTable("AaaLogin"))
			{
				req.setAttribute("loginPresent", "true");
				Long loginID = (Long)techDO.getFirstValue("AaaLogin", "LOGIN_ID");
				String loginName = (String) techDO.getFirstValue("AaaLogin","NAME");
				req.setAttribute("loginName", loginName);	
				String domainName = null;
				domainName = (String) techDO.getFirstValue("AaaLogin","DOMAINNAME");
				if(domainName == null){
					domainName = "-";
				}
				req.setAttribute("domain", domainName);
				Criteria acctCrit = new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
				DataObject acctDO = ResourcesUtil.getInstance().getForPersonality("AccountInfo", acctCrit);

				if (acctDO.containsTable("AaaAccount"))
				{
					acctID = (Long) acctDO.getFirstValue("AaaAccount", "ACCOUNT_ID");
					Hashtable assoRoles = getAssociatedRolesForUser(acctID, req);
					ServiceDeskUtil.getInstance().getAsArrayList(assoRoles, req, "userRoleArrayList");
					// SDAdmin wins over SDSiteAdmin, and any other set of roles is shown as
					// "Custom".
					if (assoRoles.containsValue("SDAdmin"))
					{
						req.setAttribute("adminRole", "SDAdmin");
					}
					else if (assoRoles.containsValue("SDSiteAdmin"))
					{
						req.setAttribute("adminRole", "SDSiteAdmin");
					}
					else 
					{
						req.setAttribute("adminRole", "Custom");
					}
					  DCTechnicianUtil.getInstance().getDCLoginDetails(acctID,req);

				}
				req.setAttribute("loginID", loginID);
							
				
				DataObject techKeyDefDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);
				if(techKeyDefDO != null &&  !techKeyDefDO.isEmpty())
				{
					req.setAttribute("keyGenerated", "yes");
					Long validity = (Long) techKeyDefDO.getFirstValue("TechnicianKeyDefinition", "VALIDITY");
					// A validity of -1 becomes 0 before formatting.
					if(validity.longValue() == -1)
					{
						validity = 0L;
					}
					String formattedValidity =  ServiceDeskUtil.getTimeAsString(tech_id,validity,"-1");
					req.setAttribute("keyExpiresOn", formattedValidity);
				}
				
			}
			else if (!checkForLicenseCount(req) && req.getAttribute("loginPresent")!= null)
			{
				PrintWriter pout = res.getWriter();
				setErrorMessage(res, pout, ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.error.logincountexceeds"));  			
				pout.close();
				return null;
			}
			if(techDO.containsTable("AaaUser")) {
				req.setAttribute("technicianName", (String) techDO.getFirstValue("AaaUser","FIRST_NAME" ));
			}
			
			req.setAttribute("technicianID", tech_id);	
			req.setAttribute("canApprovePO", POUtil.isPOApprover(tech_id));

			req.setAttribute("SDAPPROVEPOID", ""+getRoleId("SDApprovePO"));

			// POSRPERMISSION is "false" only when the technician is the logged-in user.
			if(tech_id.equals(ServiceDeskUtil.getInstance().getUserId()))
				req.setAttribute("POSRPERMISSION", "false");
			else
				req.setAttribute("POSRPERMISSION", "true");
		}
		return module;
	}
	
	/**
	 * Applies only to a caller with SDSiteAdmin. It throws an access-denied ServiceDeskException
	 * when the assigned roles include the SDAdmin role id, or when the chosen sites are not all
	 * among the caller's. Example: with caller sites 1 and 2 and chosen sites 2 and 3, site 3 is
	 * missing, so the save is refused. Site ids are compared as strings.
	 */
	private void isSDSiteAdminAllowed(TechnicianDefForm f, HttpServletRequest req) throws Exception{
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
			String[] roles = f.getAssignedRoles();
			
			if(roles != null ){
				ArrayList rolesList = new ArrayList();
				rolesList.addAll(Arrays.asList(roles));
				Criteria rCr = new Criteria(Column.getColumn("AaaRole","NAME"),"SDAdmin", QueryConstants.EQUAL);
				DataObject roleDO = DataAccessUtil.getInstance().get("AaaRole", rCr);
				Row roleRow = roleDO.getRow("AaaRole");
				String sdAdminRoleId = roleRow.get("ROLE_ID").toString();
				
				if(rolesList.contains(sdAdminRoleId)){
					ServiceDeskException sde = new ServiceDeskException(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.sdsiteadmin.noroleaccess"));
					sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
					throw sde;	 
				}
			}
			
			String[] assocsites = f.getAssociatedSites();
			Long loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
	
			Object [] loggedUserSitesArr = UserAdminUtil.getInstance().getUserSiteIDs(loggedUser);
			if(assocsites != null && loggedUserSitesArr != null){
				ArrayList assocSiteList = new ArrayList();	
				for(int i =0;i< assocsites.length; i++) {
					assocSiteList.add(assocsites[i]);
				}
				ArrayList loggedUserSites = new ArrayList();
				for(int i =0;i< loggedUserSitesArr.length; i++) {
					loggedUserSites.add(loggedUserSitesArr[i].toString());
				}
				if(!loggedUserSites.containsAll(assocSiteList)) {
					ServiceDeskException sde = new ServiceDeskException(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.technician.sdsiteadmin.nositeaccess"));
					sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_WBEM_ACCESS_DENIED"));
					throw sde;	
				} 
			}
		}
	}

	/**
	 * Example: group id "12" mapped to ["Network", ...] with siteName "Site A" gives "Network,
	 * Site A". getJSONArray throws JSONException when the id is absent.
	 */
	protected String getGroupName(JSONObject groupJSON,String groupID,String siteName) throws Exception {
		StringBuffer groupNameBuf = new StringBuffer();
		groupNameBuf.append((String)groupJSON.getJSONArray(groupID).get(0));

		groupNameBuf.append(COMMA);
		groupNameBuf.append(siteName);
		return groupNameBuf.toString();
	}

	/**
	 * Builds the associated and available group lists for the sites in siteKeySet. Each site's
	 * groups come from index 1 of its entry in the site group model. A group the technician
	 * belongs to goes to associatedGroupList, and the rest go to queueList. The LinkedHashMaps
	 * keep site order, then group order.
	 */
	protected void setAvailableAndAssociatedGroup(Set siteKeySet,HttpServletRequest request,HashMap sortedWithNullFirst,HashMap assoSite, boolean addNullAssoSite,
			Long technicianID) throws Exception {

		Long siteId = null;
		String siteName = null;

		HashMap availQueue = new LinkedHashMap();
		HashMap assoGroup = new LinkedHashMap();

		Set associatedGroupsSet = new HashSet(Arrays.asList(userUtil.getUserQueueIDs(technicianID)));
		logger.log(Level.FINE,"associatedGroupsSet : {0}",associatedGroupsSet);

		Iterator i1 = siteKeySet.iterator();
		while(i1.hasNext()) {
			// The "null" key of the default site fails the Long cast. It is then treated as site
			// 0, and siteName keeps its previous value.
			try {
				siteId = (Long)i1.next();
				if(addNullAssoSite) {
					siteName = (String)sortedWithNullFirst.get(siteId);
				}
				else {
					siteName = (String)assoSite.get(siteId);
				}
			}
			catch(ClassCastException cce) {
				logger.log(Level.INFO,"siteId is null");
				siteId = new Long("0");
			}

			logger.log(Level.FINEST,"Inside allSiteGroupJSON siteId is {0} sitename is {1}",new Object[]{siteId, siteName});
			JSONObject groupJsonObject = null;
			try {
				// getJSONArray throws JSONException for a site without an entry, so that site adds
				// no groups. optJSONObject gives null when index 1 holds no object.
				groupJsonObject=WorkOrderUtil.getInstance().getSiteGroupModel().getJSONArray(siteId.toString()).optJSONObject(1);
			}
			catch(JSONException jsone) {
				logger.log(Level.INFO,"NO GROUPS AVAILABLE for this siteId is {0} sitename is {1}",new Object[]{siteId, siteName});
			}
			logger.log(Level.FINEST,"Inside allSiteGroupJSON groupJsonObject is {0}",groupJsonObject);
			if (groupJsonObject != null) {
				String groupId = null;
				String groupName = null;
				Iterator i2 = groupJsonObject.keys();
				// Default-site groups are listed by plain name; other groups get ", " and the site
				// name added.
				if(siteId.longValue() == 0) {//for groups under default site
					while (i2.hasNext()) {
						groupId = (String) i2.next();
						groupName = (String) groupJsonObject.getJSONArray(groupId).get(0);
					
						if (associatedGroupsSet.contains(Long.valueOf(groupId))) {
							assoGroup.put(Long.valueOf(groupId), groupName);
						}
						else {
							availQueue.put(Long.valueOf(groupId), groupName);
						}
					}
				}
				else {
					while (i2.hasNext()) {
						groupId = (String) i2.next();
						groupName = getGroupName(groupJsonObject,groupId,siteName);
						if (associatedGroupsSet.contains(Long.valueOf(groupId))) {
							assoGroup.put(Long.valueOf(groupId), groupName);
						}
						else {
							availQueue.put(Long.valueOf(groupId), groupName);
						}
					}
				}
			}
		}
	
		logger.log(Level.FINE,"availQueue size::{0} availQueue::{1}",new Object[]{availQueue.size(),availQueue.toString()});
		logger.log(Level.FINE,"assoGroup size::{0} assoGroup::{1}",	new Object[]{assoGroup.size(),assoGroup.toString()});
		// Both attributes are set even when the maps are empty.
		request.setAttribute("associatedGroupList", assoGroup);
		request.setAttribute("queueList", availQueue);
	}
	
}
