/*
 * Links service requests (work orders) to projects and builds the queries that count a project's
 * linked requests. Association and disassociation first look up the current user's role on the
 * project and check it for the "ViewProject" permission. They then write or delete WOToProjects
 * rows, set the work order's HASPROJECT field, and record history through addToWOHistory and
 * HistoryUtil. The two count methods build a query over active or archived work orders filtered by
 * project id, narrow it by requester or technician scope criteria, and read the total record count
 * from a table model. The shared helpers in the static fields are set only inside getInstance, so
 * instance methods rely on it having run first.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthenticationUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveQueryUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProjectRequestAssociationUtil
{
	
	private static Logger logger = Logger.getLogger(ProjectRequestAssociationUtil.class.getName());
	/**
	 * Lazily created single instance and the helper singletons it uses; all are assigned together
	 * in getInstance under the class lock.
	 */
	private static ProjectRequestAssociationUtil projectreqassocUtil = null;
	private static ServiceDeskUtil sdeskUtil = null;
	private static MessageUtil messageUtil = null;
	private static ProjectUtil projectUtil = null;
	private static PermissionUtil projectpermUtil = null;

	/**
	 * This method is used to get the ProjectRequestAssociationUtil instance
	 * @return ProjectRequestAssociationUtil Object
	 * */
	public static synchronized ProjectRequestAssociationUtil getInstance() throws Exception
	{
		// The null check runs under the synchronized class lock, so only one instance is created
		// and the helpers are assigned exactly once alongside it.
		if (projectreqassocUtil == null)
		{
			projectreqassocUtil = new ProjectRequestAssociationUtil();
			sdeskUtil = ServiceDeskUtil.getInstance();
			messageUtil =MessageUtil.getInstance();
			projectUtil = ProjectUtil.getInstance();
			projectpermUtil = PermissionUtil.getInstance();
		}
		return projectreqassocUtil;
	}

	/**
	 * Parses both ids before the try block, so a missing or non-numeric parameter throws
	 * NumberFormatException to the caller instead of becoming a user message. On success a success
	 * message is appended and true is returned; any failure while saving is logged, turned into a
	 * message on the request, and reported as false.
	 */
	public Boolean associateProjectToRequest(SDRequestWrapper request) throws Exception
	{
		Long projectid = new Long(request.getParameter("projectid"));
		Long woID = new Long(request.getParameter("WORKORDERID"));
		Boolean returnTo = true;
		try
		{
			associateProjectToRequestInDB(projectid, woID);
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.requests.projectdialog.successmsg"));
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error Occurred While Associating Project to Request{0}", e);
			messageUtil.handleServiceDeskException(request, e);
			returnTo = false;
		} 
		return returnTo;
	}
	
	/**
	 * Writes nothing and raises no error when the user's role lacks "ViewProject", so callers
	 * cannot tell a refused association from a completed one.
	 */
	public void associateProjectToRequestInDB(Long projectid, Long requestid) throws Exception
	{
		Long projectRole = projectpermUtil.getUserProjectRole(HdServiceDeskUtil.getInstance().getUserId(), projectid);
		logger.log(Level.FINE, "projectRole---> {0}", projectRole);
		Boolean isPermitted = projectpermUtil.checkRoleTOPermisson(projectRole, "ViewProject");
		if (isPermitted)
		{
			DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			// Step order: insert the mapping row, flag the work order as having a project, write
			// the work order history, then the project's own history entry.
			Row row = new Row("WOToProjects");
			row.set("WORKORDERID", requestid);
			row.set("PROJECTID", projectid);
			dob.addRow(row);
			ResourcesUtil.getInstance().add(dob);
			WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT", true, requestid);
			addToWOHistory("ADD_Project", requestid, projectid);
			ProjectForm form = projectUtil.getProjectDetails(projectid);
			// The project form carries the request id so the "requestAssociation" history entry
			// records which request was linked.
			form.setWORKORDERID(new Long(requestid));
			HistoryUtil.getInstance().createEntityHistory(null, form, "requestAssociation", "ADD", projectid);
		}
	}
	
	/**
	 * A null or empty array returns before any permission lookup. Otherwise each request id is
	 * handled in turn, mirroring the steps of associateProjectToRequestInDB in reverse.
	 */
	public void disassociateProjectToRequestInDB(Long projectId, Long[] incidents) throws Exception
	{
		if (incidents == null || incidents.length == 0)
			return;
		Long projectRole = projectpermUtil.getUserProjectRole(HdServiceDeskUtil.getInstance().getUserId(), projectId);
		logger.log(Level.INFO, "projectRole--->{0}", projectRole);
		Boolean isPermitted = projectpermUtil.checkRoleTOPermisson(projectRole, "ViewProject");
		if (isPermitted)
		{
			for (int count = 0; count < incidents.length; count++)
			{
				logger.log(Level.FINE, "Project UTil inside projecct module check and dissociation is completed");
				// The delete criterion matches on WORKORDERID alone, so every WOToProjects row for
				// that request is removed, whichever project it points to.
				Criteria crit = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), incidents[count], QueryConstants.EQUAL);
				ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
				DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
				// HASPROJECT is set to false for each request in the array.
				WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT", false, incidents[count]);
				addToWOHistory("REMOVE_Project", incidents[count], projectId);
				ResourcesUtil.getInstance().add(dob);
				ProjectForm form = projectUtil.getProjectDetails(projectId);
				form.setWORKORDERID(incidents[count]);
				HistoryUtil.getInstance().createEntityHistory(null, form, "requestAssociation", "DELETE", projectId);
			}
		}
	}
	
	/**
	 * Chooses the branch by substring match on the operation name; any operation containing
	 * neither "ADD_Project" nor "REMOVE_Project" writes no history. Both branches first create an
	 * "UPDATE" history row and hang a PROJECTID diff row on its HISTORYID.
	 */
	public void addToWOHistory(String operation, Long requestid, Long projectid) throws Exception
	{
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
		if (operation.indexOf("ADD_Project") != -1)
		{
			DataObject  historyWODO = woUtil.addWOHistory(userId, requestid, "UPDATE");
			// The history id is read from the WorkOrderHistory row just created, tying the diff to
			// this update.
			DataObject  historyDiffWODO = woUtil.addWOHistoryDiff((Long) historyWODO.getFirstValue("WorkOrderHistory","HISTORYID"), "PROJECTID", projectid.toString());
			logger.log(Level.FINE, "addToWOHistory() historyWODO:{0}\n historydiffWODO: {1}", new Object[] { historyWODO, historyDiffWODO });
		}
		else if (operation.indexOf("REMOVE_Project") != -1)
		{
			DataObject  historyWODO = woUtil.addWOHistory(userId, requestid, "UPDATE");
			// Removal goes through the local addWOHistoryDiff, recording the project id as the
			// previous value and "-" as the current value.
			DataObject historyDiffWODO = addWOHistoryDiff((Long)historyWODO.getFirstValue("WorkOrderHistory", "HISTORYID"),"PROJECTID", projectid.toString(), "-");
			logger.log(Level.FINE, "addToWOHistory() historyWODO:{0}\n historydiffWODO: {1}", new Object[] { historyWODO, historyDiffWODO });
		}
	}
	
	/**
	 * Counts active requests linked to the project that the current user may see. The requester
	 * restriction comes from getActiveRequestSQ, and any site restriction for alias "wo" is ANDed
	 * on before the query is run.
	 */
	public Long getProjectRequestsCount(Long projectId) throws Exception
	{
		SelectQuery mappingSql;
		SelectQuery qry;
		mappingSql = getActiveRequestSQ(projectId.toString(), sdeskUtil.getUserId());
		Criteria siteCriteria = ProblemAndChangeUtil.getInstance().getSiteRestrictionCriteria(sdeskUtil.getUserId(), "wo");
		if (siteCriteria != null)
			mappingSql.setCriteria(mappingSql.getCriteria().and(siteCriteria));
		qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(mappingSql);
		CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(qry);
		// The count comes from the table model's total records rather than from a row count of a
		// fetched page.
		return impl.getTotalRecordsCount();
	}
	
	/**
	 * Archive counterpart of getProjectRequestsCount. A null scope from getTechnicianScopeCriteria
	 * (non-technicians, admins, unrestricted technicians) leaves the query unnarrowed.
	 */
	public Long getArcProjectRequestsCount(Long projectId) throws Exception
	{
		SelectQuery mappingSql;
		SelectQuery qry;
		mappingSql = getArchiveRequestSQ(projectId.toString(), sdeskUtil.getUserId());
		Criteria siteCriteria = getTechnicianScopeCriteria(sdeskUtil.getUserId());
		if (siteCriteria != null)
			mappingSql.setCriteria(mappingSql.getCriteria().and(siteCriteria));
		qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(mappingSql);
		CVTableModelImpl impl = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(qry);
		return impl.getTotalRecordsCount();
	}
	
	/**
	 * Builds on the "All_Requests" view query and left-joins WorkOrder_Fields and WOToProjects to
	 * WorkOrder (alias "wo") on WORKORDERID. The equality filter on WOToProjects.PROJECTID then
	 * drops requests that have no mapping to this project, so only linked requests remain.
	 */
	public SelectQuery getActiveRequestSQ(String projectId, Long userID) throws Exception
	{
		SelectQuery mappingSql = null;
		String viewName = null;
		String userType = sdeskUtil.getUserType();
		
		
		viewName = "All_Requests";
		mappingSql = HdSelectQueryUtil.getInstance().getSelectQuery(viewName, new HashMap());
		mappingSql.addSelectColumn(Column.getColumn("WorkOrder_Fields", "*"));
		mappingSql.addJoin(new Join("WorkOrder", "WorkOrder_Fields", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },"wo", "WorkOrder_Fields", Join.LEFT_JOIN));
	
		mappingSql.addSelectColumn(Column.getColumn("WOToProjects","PROJECTID"));
		mappingSql.addSelectColumn(Column.getColumn("WOToProjects", "WORKORDERID"));
		mappingSql.addJoin(new Join("WorkOrder", "WOToProjects", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },"wo", "WOToProjects", Join.LEFT_JOIN));
		// Constructing the criteria with project id
		Criteria existing = mappingSql.getCriteria();
		// The project filter is ANDed onto whatever criteria the view already carries, or becomes
		// the only criteria when there are none.
		if (existing == null)
			mappingSql.setCriteria(new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL));
		else
			mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL)));
		// Only requesters get the extra row restriction; other user types see every request linked
		// to the project before site filtering.
		if ((userType != null) && (userType.equals("Requester")))
		{
			Criteria reqCriteria = getUserRestrictionCriteria(userID, "wo");
			if (reqCriteria != null)
				mappingSql.setCriteria(mappingSql.getCriteria().and(reqCriteria));
		}
		SelectQuery modifiedQry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(mappingSql);
		return modifiedQry;
	}
	
	/**
	 * Same construction as getActiveRequestSQ over the archive tables, starting from the archive's
	 * associated-incidents query and filtering on Arc_WOToProjects.PROJECTID.
	 */
	public SelectQuery getArchiveRequestSQ(String projectId, Long userID) throws Exception
	{
		SelectQuery mappingSql;
		String userType = sdeskUtil.getUserType();
		mappingSql = SDArchiveQueryUtil.getInstance().getAssociatedIndicentsSQ();
		 mappingSql.addSelectColumn(Column.getColumn("Arc_WOToProjects","PROJECTID"));
		 mappingSql.addSelectColumn(Column.getColumn("Arc_WOToProjects", "WORKORDERID"));
		mappingSql.addJoin(new Join("Arc_WorkOrder", "Arc_WOToProjects", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
		Criteria existing = mappingSql.getCriteria();
		if (existing == null)
			mappingSql.setCriteria(new Criteria(Column.getColumn("Arc_WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL));
		else
			mappingSql.setCriteria(existing.and(new Criteria(Column.getColumn("Arc_WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL)));
		if ((userType != null) && (userType.equals("Requester")))
		{
			Criteria reqCriteria = getUserRestrictionCriteria(userID, "Arc_WorkOrder");
			if (reqCriteria != null)
				mappingSql.setCriteria(mappingSql.getCriteria().and(reqCriteria));
		}
		SelectQuery modifiedQry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(mappingSql);
		return modifiedQry;
	}
	
	/**
	 * Returns null for any user who is not a requester. For a requester it ORs together an
	 * optional department or site criterion (for managers), plus REQUESTERID, OBOID and EDITORID
	 * equal to the user. Example: requester 5 with no manager row on alias "wo" yields
	 * REQUESTERID=5 OR OBOID=5 OR wos.EDITORID=5.
	 */
	public Criteria getUserRestrictionCriteria(Long userID, String tableAlias) throws Exception
	{
		
		String userType = sdeskUtil.getUserType();
		Criteria critUser = null;
		if ((userType != null) && (userType.equals("Requester")))
		{
			Criteria crtUsrMgr = new Criteria(Column.getColumn("UserManager", "USERID"), userID, QueryConstants.EQUAL);
			// The whole UserManager table is loaded once and cached under "USER_MANAGER", tied to
			// the UserManager and AaaUser tables; the user's row is then picked from the cached
			// data object.
			DataObject usrmgrDo = (DataObject) CacheUtil.getFromCache("USER_MANAGER");
			if (usrmgrDo == null)
			{
				usrmgrDo = DataAccessUtil.getInstance().get("UserManager", (Criteria) null);
				ArrayList tablesList = new ArrayList();
				tablesList.add("UserManager");
				tablesList.add("AaaUser");
				CacheUtil.addToCache("USER_MANAGER", usrmgrDo, tablesList);
			}
			if (!usrmgrDo.isEmpty())
			{
				Row rowDept = usrmgrDo.getRow("UserManager", crtUsrMgr);
				if (rowDept != null)
				{
					Integer mRole = (Integer)rowDept.get("MANAGERROLE");
					if (UserAdminUtil.MANAGERROLE_DEPT_REQUEST.equals(mRole))
					{
						Long userDeptID = HdServiceDeskUtil.getInstance().getUserDeptID(userID);
						
						// Active work orders store the department by id, so DEPTID is compared
						// directly. Archived ones store the department name, so the name is looked
						// up from DepartmentDefinition, and a missing name matches archived rows
						// with a null DEPTNAME.
						if (tableAlias.equals("wo"))
						{
							critUser = new Criteria(Column.getColumn(tableAlias, "DEPTID"), userDeptID, QueryConstants.EQUAL);
						}
						else
							if ((tableAlias.equals("Arc_WorkOrder")) && (userDeptID != null))
							{
								Criteria critDept = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), userDeptID, QueryConstants.EQUAL);
								String deptName = (String) DBUtilities.getInstance().getResultObject("DepartmentDefinition", critDept, "DEPTNAME");
								if (deptName != null)
									critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), deptName, QueryConstants.EQUAL, false);
								else
									critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "DEPTNAME"), null, QueryConstants.EQUAL);
							}
					}
					else
						if (UserAdminUtil.MANAGERROLE_SITE_REQUEST.equals(mRole))
						{
							Long userSiteID = HdServiceDeskUtil.getInstance().getRequesterSite(userID);
							if (tableAlias.equals("wo"))
							{
								// A site id of -1 is treated as "no site" and matches work orders
								// whose SITEID is null.
								if (userSiteID.longValue() != -1)
								{
									critUser = new Criteria(Column.getColumn(tableAlias, "SITEID"), userSiteID, QueryConstants.EQUAL);
								}
								else
								{
									critUser = new Criteria(Column.getColumn(tableAlias, "SITEID"), null, QueryConstants.EQUAL);
								}
							}
							else
								if (tableAlias.equals("Arc_WorkOrder"))
								{
									// Archived rows hold the site name, so the id is turned into
									// the SDOrganization NAME; when no name is found, archived
									// rows with a null SITENAME match.
									Criteria critSiteID = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), userSiteID, QueryConstants.EQUAL);
									String siteName = (String) DBUtilities.getInstance().getResultObject("SDOrganization", critSiteID, "NAME");
									if (siteName != null)
										critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteName, QueryConstants.EQUAL, false);
									else
										critUser = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), null, QueryConstants.EQUAL);
								}
						}
				}
			}
			Criteria critRequester = new Criteria(Column.getColumn(tableAlias, "REQUESTERID"), userID, QueryConstants.EQUAL);
			if (critUser != null)
				critUser = critUser.or(critRequester);
			else
				critUser = critRequester;
			
			Criteria critOBOUser = new Criteria(Column.getColumn(tableAlias, "OBOID"), userID, QueryConstants.EQUAL);
			if (critOBOUser != null)
				critUser = critUser.or(critOBOUser);
			// The editor column is referenced through alias "wos" for active queries; only the
			// editor criterion uses this alias, and the active query must provide it.
			if (tableAlias.equals("wo"))
				tableAlias = "wos";
			Criteria critEditorUser = new Criteria(Column.getColumn(tableAlias, "EDITORID"), userID, QueryConstants.EQUAL);
			if (critEditorUser != null)
			{
				if (critUser != null)
					critUser = critUser.or(critEditorUser);
				else
					critUser = critEditorUser;
			}
		}
		return critUser;
	}

	/**
	 * Persists one WorkOrderHistoryDiff row holding the column name with its previous and current
	 * values, and returns the data object produced by the add.
	 */
	public DataObject addWOHistoryDiff(Long historyID, String strColName, String strPrevValue, String strCurrValue) throws Exception
	{

		Row histDiffRow = new Row("WorkOrderHistoryDiff");
		histDiffRow.set("HISTORYID", historyID);
		histDiffRow.set("COLUMNNAME", strColName);
		histDiffRow.set("PREV_VALUE", strPrevValue);
		histDiffRow.set("CURRENT_VALUE", strCurrValue);
		DataObject historyDiffDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		historyDiffDO.addRow(histDiffRow);
		DataObject addedHistory = ResourcesUtil.getInstance().add(historyDiffDO);
		return addedHistory;
	}
	
	/**
	 * This is the method to be invoked to get criteria for sites associated in the archived workorders
	 * @param userId
	 * @param userType
	 * @return Criteria
	 * @throws Exception
	 */
	 private Criteria getArcSiteCriteria(Long userId, String userType) throws Exception
	 {
	 // Returns null unless the user type is "Technician" and the technician has at least one site.
	 // If any site name is "Not associated to any site", the result is SITENAME IS NULL OR
	 // SITENAME IN (all names); otherwise it is just SITENAME IN (all names).
	 Criteria userSiteCriteria = null;
	 if (userType.equals("Technician")) {
	 Map userSitesMap = HdServiceDeskUtil.getInstance().getUserSites(userId);
	 
	 Criteria sCriteria = null;
	 if ((userSitesMap != null) && (userSitesMap.size() > 0))
	 {
	 				Object[] siteNames = userSitesMap.values().toArray();
	 				
	 				
	 				if ((siteNames != null) && (siteNames.length > 0))
	 {
	 						for (int i = 0; i < siteNames.length; i++)
	 {
	 							String siteName = siteNames[i].toString();
	 							if ("Not associated to any site".equals(siteName))
	 {
	 								userSiteCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), null, QueryConstants.EQUAL);
	 								break;
	 }
	 }
	 						
	 					if(userSiteCriteria== null)	
	 					{
	 						userSiteCriteria= new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN);
	 						return userSiteCriteria;
	 					}
	 // Reached only after the null-site criterion was set, so unassigned archived requests are
	 // kept alongside the named sites.
	 userSiteCriteria = userSiteCriteria.or(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN));
	 return userSiteCriteria;
	 }
	 					else{
	 						logger.log(Level.FINE, " siteNames is NULL/Empty @ getAssociatedSiteCriteriaForArcWO >> {0}", siteNames);
	 					}
	 }
	 }
	 return userSiteCriteria;
	 }
	 
	 /**
	  * Returns null for non-technicians, and for technicians who hold SDAdmin or lack "Restrict
	  * site access", which leaves archive queries unrestricted. Restricted technicians start from
	  * OWNERID or REQUESTERID equal to their id. "ViewScopedReq" stops there, "ViewQueueReq" adds
	  * queue-and-site matches, and "ViewAssociatedSiteData" adds site matches. A restricted
	  * technician with none of these three roles also gets null.
	  */
	 public Criteria getTechnicianScopeCriteria(Long technicianId) throws Exception
	 {
		 Criteria technicianScopeCriteria = null;
		    Credential cred = AuthenticationUtil.getUserCredential();
		    Criteria finalCrit = null;
		    if (sdeskUtil.getUserType().equals("Technician"))
		    {
		      Criteria ownerCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "OWNERID"), technicianId, QueryConstants.EQUAL);
		      Criteria requesterCrit = new Criteria(Column.getColumn("Arc_WorkOrder", "REQUESTERID"), technicianId, QueryConstants.EQUAL);
		      technicianScopeCriteria = ownerCrit.or(requesterCrit);
		      if ((!cred.containsRole("SDAdmin")) && (cred.containsRole("Restrict site access")))
		      {
		        if (cred.containsRole("ViewScopedReq")) {
		          finalCrit = technicianScopeCriteria;
		        } else if (cred.containsRole("ViewQueueReq")) {
		          Criteria queueCriteria = null;
		          DataObject techQueueDataObject = QueueUtil.getInstance().getTechnicianQueueDO(technicianId);
		          Map techSiteMap = HdServiceDeskUtil.getInstance().getTechnicianSites(technicianId);
		          int siteCnt = techSiteMap.size();
		          // The localized label for the default organization is read in the current user's
		          // locale to detect whether the technician belongs to it.
		          ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		          String siteStr = bundle.getString("sdp.admin.org.technician.organizationdefault");
		          Object[] siteNames = new String[siteCnt + 1];
		          // When the default organization is among the technician's sites, a null value is
		          // added to the map, so the IN list also matches archived rows with no site name.
		          if (techSiteMap.containsValue(siteStr)) {
		            techSiteMap.put(new Long(1L), null);
		          }
		          siteNames = techSiteMap.values().toArray();
		          ArrayList techQueue = new ArrayList();
		          if (!techQueueDataObject.isEmpty())
		          {
		            // Queue names are collected without duplicates, so each queue yields one OR
		            // term.
		            Iterator queNameItr = techQueueDataObject.get("QueueDefinition", "QUEUENAME");
		            while (queNameItr.hasNext())
		            {
		              String queueName = (String)queNameItr.next();
		              if (!techQueue.contains(queueName)) {
		                techQueue.add(queueName);
		              }
		            }
		          }
		          // For queues A and B and sites S1, S2 this builds (QUEUENAME=A AND SITENAME IN
		          // (S1,S2)) OR (QUEUENAME=B AND SITENAME IN (S1,S2)), which is then ORed onto the
		          // owner-or-requester criterion.
		          if (techQueue.size() > 0)
		          {
		            Iterator queueIter = techQueue.iterator();
		            while (queueIter.hasNext())
		            {
		              String queueName = (String)queueIter.next();
		              if (queueCriteria == null)
		              {
		                queueCriteria = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueName, QueryConstants.EQUAL);
		                queueCriteria = queueCriteria.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN));
		              }
		              else
		              {
		                Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder", "QUEUENAME"), queueName, QueryConstants.EQUAL);
		                c = c.and(new Criteria(Column.getColumn("Arc_WorkOrder", "SITENAME"), siteNames, QueryConstants.IN));
		                queueCriteria = queueCriteria.or(c);
		              }
		            }
		          }
		          if (queueCriteria != null) {
		            technicianScopeCriteria = technicianScopeCriteria.or(queueCriteria);
		          }
		          finalCrit = technicianScopeCriteria;
		        }
		        else if (cred.containsRole("ViewAssociatedSiteData"))
		        {
		          // Site criteria come from getArcSiteCriteria and are ORed on only when the
		          // technician has sites.
		          Criteria siteCriteria = getArcSiteCriteria(technicianId, "Technician");
		          if (siteCriteria != null) {
		            technicianScopeCriteria = technicianScopeCriteria.or(siteCriteria);
		          }
		          finalCrit = technicianScopeCriteria;
		        }
		      }
		      else
		      {
		        // Admins and technicians without site restriction get no scope criteria.
		        finalCrit = null;
		      }
		    }
		    return finalCrit;
	 }
}
