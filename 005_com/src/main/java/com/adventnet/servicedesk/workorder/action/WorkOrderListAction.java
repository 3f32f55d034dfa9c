/*
 * Serves the request list page: it works out which view and global view to show, runs any bulk
 * operation the list submitted (delete, restore, close, merge, link, assign or pick up), and fills
 * request attributes and form fields for the page behind the "success" forward. execute drives all
 * of it, calling getDefaultGlobalViews for the global view menu, appendErrorMessageForCloseFailure
 * to build close failure text and validateAssignTechForWO to compare the owners shown in the list
 * against the database before assigning. State moves through the WorkOrderListForm, session
 * attributes keyed with a helpdesk suffix, and stored user preferences. The form's operation is
 * set back to null on most paths so it is not run again. Early returns forward to "AuthError",
 * "assignConflict" or "pickUpConflict" instead of "success".
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderListForm;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.StoreActionsUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.workorder.util.WOAdvancedSearchUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts action built on CommonAction; the inherited execute runs first inside this class's
 * execute, and any exception it throws is printed and ignored so the list still renders.
 */
public class WorkOrderListAction extends CommonAction 
{
	/**
	 * One logger per instance; most step-by-step detail is logged at FINE, while operation entry,
	 * exit and timing lines are logged at INFO.
	 */
	private Logger logger = Logger.getLogger(WorkOrderListAction.class.getName());

	/**
	 * Runs in fixed phases: check the request method, resolve the view names, pick the refresh
	 * time, load the view menus and technician list, run at most one bulk operation chosen by
	 * reqOperation, settle the final view header, then add manager role, operation state and
	 * advanced search attributes before forwarding to "success".
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		String requestMethod = request.getMethod();
		// A request that is not POST but carries the sdpcsrfparam parameter is sent to AuthError
		// before any other work; only the parameter's presence is checked, not its value, and POST
		// requests skip this check.
		if (!requestMethod.equalsIgnoreCase("POST")) {
			String isCsrf = request.getParameter("sdpcsrfparam");
			if (isCsrf!=null) {
				return mapping.findForward("AuthError");
			}
		}

		// This bundle resolves the default view headers and is also used to recognise specific
		// close failure messages returned by the close API.
		SDResourceBundle bnd = new SDResourceBundle(request);
		try
		{
			// Failures in the base action are printed and swallowed so that the list page can
			// still be built.
			super.execute(mapping,form,request,response);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// 1 = technician module, 2 = requester module
		int currentUser = 1;
		// Only a user type equal to "Requester", ignoring case, selects the requester module; null
		// or any other type stays technician.
		String userType=HdServiceDeskUtil.getInstance().getUserType();
		if(userType!=null && "Requester".equalsIgnoreCase(userType) )
		{
			currentUser = 2;
		}
		// Header tab label, localized for this request; showNavigator turns on the page navigator.
		request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
		request.setAttribute("showNavigator", "yes");

		WorkOrderListForm woListForm = (WorkOrderListForm)form;
		boolean isSerReq = false;
		String errorMessage = null;
		String viewName = woListForm.getViewName();
		String gViewName = woListForm.getGlobalViewName();
		Long accountID = HdServiceDeskUtil.getInstance().getAccountId();
		String requestViewChanged = request.getParameter("requestViewChanged");
		// Empty for the default helpdesk, otherwise "-" followed by the helpdesk, so each helpdesk
		// keeps its own session copy of REQUEST_VIEWNAME and REQUEST_GLOBALVIEWNAME.
		String helpdeskID = "";
		if(!MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())){
			helpdeskID = "-"+MDHThreadLocal.getHelpdesk();
		}
		// With no view name on the form, or the search placeholder "SearchNWorkOrder", the user's
		// saved REQUEST_VIEWNAME preference is used and mirrored into the session.
		if(viewName == null || viewName.equalsIgnoreCase("SearchNWorkOrder"))
		{
			viewName = HdServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "REQUEST_VIEWNAME");
			request.getSession().setAttribute("REQUEST_VIEWNAME"+helpdeskID, viewName);
		}
		// The global view falls back to the saved REQUEST_GLOBALVIEWNAME preference in the same
		// way.
		if(gViewName == null)
		{
			gViewName = HdServiceDeskUtil.getInstance().getUserPreference(accountID.longValue(), "REQUEST_GLOBALVIEWNAME");
			request.getSession().setAttribute("REQUEST_GLOBALVIEWNAME"+helpdeskID, gViewName);
		}
		// Requesters are never left on the trash view; it is replaced by All_Requests.
		if(viewName != null && viewName.equals("TRASH") && currentUser == 2){
			viewName= "All_Requests";
		}
		// Only for requesters arriving from the dashboard: dashboard view names are rewritten into
		// requester views scoped by the user's manager role.
		if(viewName != null && currentUser == 2){
			String fromModule = request.getParameter("fromModule");
			if(fromModule != null && "Dashboard".equals(fromModule)){
				Long userID = ServiceDeskUtil.getInstance().getUserId();
				// The whole UserManager table is cached under USER_MANAGER on a miss and
				// registered with the UserManager and AaaUser tables; the same cache is read again
				// near the end of execute.
				DataObject deptDO=(DataObject)CacheUtil.getFromCache("USER_MANAGER");
				if(deptDO==null){
					deptDO=DataAccessUtil.getInstance().get("UserManager",(Criteria) null);
					ArrayList tablesList=new ArrayList();
					tablesList.add("UserManager");
					tablesList.add("AaaUser");
					CacheUtil.addToCache("USER_MANAGER", deptDO, tablesList);
				}
				// Criteria selecting this user's UserManager row; the comparator value 0 is passed
				// through as given.
				Criteria crDept = new Criteria(Column.getColumn("UserManager","USERID"),userID,0);
				// Role 0 is the default when the cache is empty or the user has no role value; the
				// role then indexes the suffix array, so it has to stay within 0 to 5 or the
				// lookup throws.
				Integer managerRole = 0;
				if(deptDO != null && !deptDO.isEmpty()){
					managerRole=(Integer) deptDO.getValue("UserManager", "MANAGERROLE", crDept);
					if(managerRole == null){
						managerRole = 0;
					}
				}
				// Suffix chosen by role: 0 is "_Requester", 1 "_Department", 2 "_Site", 3 and 5
				// add nothing, 4 is "_All".
				String[] requesterScopeBasedSuffix = {"_Requester","_Department","_Site","","_All",""};
				// Dashboard "overdue today" becomes a Pending view and sets overdueToday for the
				// page; role 0 gives "All_Pending_Requester", role 1 gives "Pending_Department",
				// role 3 gives plain "Pending".
				if("Overdue_System_Today".equals(viewName)){
					request.setAttribute("overdueToday", true);
					viewName = "Pending";
					if(managerRole == 0){
						viewName = "All_"+viewName;
					}
					viewName = viewName+requesterScopeBasedSuffix[managerRole];
				}
				else if("All_Completed".equals(viewName))
				{
					// Same pattern for completed requests: role 0 gives "All_Completed_Requester",
					// role 2 gives "Completed_Site".
					String prefix = "Completed";
					if(managerRole == 0){
						prefix = "All_"+prefix;
					}
					viewName = prefix + requesterScopeBasedSuffix[managerRole];
				}
				else if("All_Requests".equals(viewName) && managerRole == 4)
				{
					viewName = "Requests_All";
				}
				else if("Unassigned_System".equals(viewName))
				{
					// Unassigned requests become Open, or Onhold when redirectTo is "Onhold", plus
					// the role suffix; role 1 gives "Open_Department". The column and table
					// attributes (OWNERID, wos) are passed to the list page with it.
					String status = "Open";
					if("Onhold".equals(request.getParameter("redirectTo"))){
						status = "Onhold";
					}
					viewName = status +requesterScopeBasedSuffix[managerRole];
					request.setAttribute("column", "OWNERID");
					request.setAttribute("table", "wos");
				}
				else{
					// Any other name keeps only the text before its first underscore, and is
					// rewritten only if that prefix is one of the six listed filters:
					// "Onhold_System" with role 2 becomes "Onhold_Site", while "Closed_System" is
					// left unchanged.
					String viewFilter = viewName.split("_")[0];
					ArrayList<String> viewFilterPossibilities = new ArrayList<String>(3);
					viewFilterPossibilities.add("Open");
					viewFilterPossibilities.add("Onhold");
					viewFilterPossibilities.add("Overdue");
					viewFilterPossibilities.add("OverdueOpen");
					viewFilterPossibilities.add("Pending");
					viewFilterPossibilities.add("All");
					boolean containsViewFilter = viewFilterPossibilities.contains(viewFilter) ;
					if(containsViewFilter) {
						viewName = viewFilter + requesterScopeBasedSuffix[managerRole];
					}
				}
			}
		}
		// View choices are saved only when requestViewChanged is present and not "false"; this
		// runs after the dashboard rewrite, so a rewritten name is what gets stored, in both the
		// user preference and the session.
		if(requestViewChanged != null && !requestViewChanged.equals("false")) {
			HdServiceDeskUtil.getInstance().setUserPreference(accountID.longValue(), "REQUEST_VIEWNAME", viewName);
			HdServiceDeskUtil.getInstance().setUserPreference(accountID.longValue(), "REQUEST_GLOBALVIEWNAME", gViewName);
			request.getSession().setAttribute("REQUEST_VIEWNAME" + helpdeskID,viewName);
			request.getSession().setAttribute("REQUEST_GLOBALVIEWNAME" + helpdeskID,gViewName);
		}
		// Refresh time precedence: the session value for this helpdesk, then the REFRESH-TIME
		// preference, then "0".
		String rfsTime=(String) request.getSession().getAttribute("refresh_"+MDHThreadLocal.getHelpdesk());
		if(rfsTime!=null)
		{
			woListForm.setRefreshTime(rfsTime);
		} else
		{
			String fromPref=HdServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(),"REFRESH-TIME");
			if(fromPref!=null)
			{
				woListForm.setRefreshTime(fromPref);
			} else
			{
				woListForm.setRefreshTime("0");
			}
		}
		
		request.setAttribute("searchModule","Request");
		// These two flags steer assign and pick up: a value of "true" skips the conflict check,
		// and the presence of fromConflictPickUp blocks the Assign branch while fromConflictAssign
		// blocks the Pick up branch.
		String fromConflictPickUp = request.getParameter("fromConflictPickUp");
		String fromConflictAssign = request.getParameter("fromConflictAssign");
		logger.log(Level.FINE, "fromConflictPickUp : {0} ::: fromConflictAssign :{1}", new Object[]{fromConflictPickUp, fromConflictAssign});
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		try
		{
			long viewStartTime = System.currentTimeMillis();
			// Both menus are TreeMaps from view key to display label; the time to build them is
			// logged at INFO.
			TreeMap queues = WorkOrderUtil.getInstance().getDefaultViews(request);
			TreeMap gSelect = getDefaultGlobalViews(request);
			logger.log(Level.INFO,"Time taken for generating views for workorderlistview is {0}ms",(System.currentTimeMillis()- viewStartTime));
			// The global view menu is empty when the service catalog module is off; in that case
			// gViewName is kept as it is. Otherwise a gViewName that is not a key in the menu is
			// cleared to null.
			if (!gSelect.isEmpty())
			{
				request.setAttribute("defaultGlobalViews", gSelect);
				// The scan compares each key's string form with gViewName and stops at the first
				// match, whose label becomes gViewHeader.
				TreeMap viewList = (TreeMap)gSelect.clone();
				Set set = viewList.entrySet();
				Iterator it = set.iterator();
				String trStr = null;
				while(it.hasNext())
				{
					Map.Entry entry = (Map.Entry)it.next();
					Object eVn = entry.getKey();
					if(eVn != null && eVn.toString().equals(gViewName))
					{
						trStr = (String)entry.getValue();
						request.setAttribute("gViewHeader",trStr);
						break;
					}
				}
				if(trStr == null)
				{
					logger.log(Level.FINE, "does not contain key");
					gViewName = null;
				}

			}
			if (!queues.isEmpty())
			{
				request.setAttribute("defaultViews",queues);
				logger.log(Level.FINE, "queues "+queues+"\n viewName "+viewName);
				// A normalized copy is used only to find the header label: "OverdueOpen_Site" is
				// looked up as "Overdue_Site" and "OLA_Overdue_Open_System" as
				// "OLA_Overdue_System"; viewName itself is kept if a label is found.
				String tempViewName = viewName;
				if(tempViewName != null && tempViewName.startsWith("OverdueOpen")){
					tempViewName = "Overdue_"+tempViewName.split("_")[1];
				}else if(tempViewName != null && tempViewName.equalsIgnoreCase("OLA_Overdue_Open_System")){
					tempViewName = "OLA_Overdue_System";
				}
				TreeMap viewList = (TreeMap)queues.clone();
				Set set = viewList.entrySet();
				Iterator it = set.iterator();
				String trStr = null;
				// Names starting with GROUPOPT are never looked up, so such a name, like any name
				// missing from the menu, ends as null below.
				if(tempViewName != null && !tempViewName.startsWith("GROUPOPT"))
				{
					while(it.hasNext()) {
						Map.Entry entry = (Map.Entry)it.next();
						Object eVn = entry.getKey();
						if(eVn != null && eVn.toString().equals(tempViewName))
						{
							trStr = (String)entry.getValue();
							request.setAttribute("viewHeader",trStr);
							break;
						}
					}
				}
				// A null viewName makes the default step further down choose a view by user type.
				if(trStr == null)
				{
					logger.log(Level.FINE, "does not contain key");
					viewName = null;
				}
			}			
			// technicianArrayList is filled with all technicians under an SCP license; otherwise,
			// without an MSP license, it is limited to the user's sites when getUserSites returns
			// a map. Under an MSP license that is not SCP no list is set here.
			if(ServiceDeskUtil.isSCPLicense())
			{
				HdServiceDeskUtil.getAsArrayList(HdServiceDeskUtil.getInstance().getAllTechnician(),request,"technicianArrayList");
			}
			else{
				if(!ServiceDeskUtil.getInstance().isMSPLicense()){
					Map sites = HdServiceDeskUtil.getInstance().getUserSites(userID);
					Map techs = null;
					if(sites != null){
						request.setAttribute("userSites",sites);
						techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
					}
					else{
						techs = HdServiceDeskUtil.getInstance().getAllTechnician();
					}
					HdServiceDeskUtil.getAsArrayList(techs,request,"technicianArrayList");
				}
			}

		}
		catch(Exception e)
		{
			// Any failure in view or technician loading is only logged, so the page continues with
			// whatever view names were already adjusted.
			logger.log(Level.SEVERE, "Excepiton while fetching technicians. {0}", e);
		}
		// When another action forwarded here and set forwardedFrom, no list operation runs and the
		// page shows the search view instead.
		String forwardedFrom = (String)request.getAttribute("forwardedFrom");
		logger.log(Level.FINE,"forwardedFrom :: "+forwardedFrom);
		// deletFrom is read only for logging.
		String deletFrom = request.getParameter("deletFrom");

		logger.log(Level.FINE,"deletFrom :: "+deletFrom);
		if(forwardedFrom == null )
		{
			logger.log(Level.FINE, "\nAssign : "+woListForm.getTechnician()+"\ntechnician : "+woListForm.getTechnician());

			// The chosen technician ID is used only by the Assign branch.
			String techID= woListForm.getTechnician();

			if(woListForm.getReqOperation()!=null)
			{
				// Delete and DeleteFromTRASH share this branch: it needs the DeleteRequests
				// permission, records the action, then works on the selected IDs.
				if((woListForm.getReqOperation()).trim().equals("Delete") || (woListForm.getReqOperation()).trim().equals("DeleteFromTRASH"))
				{
					logger.log(Level.FINE," Inside DeleteRequest ....");
					if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "DeleteRequests"))
					{
						logger.log(Level.INFO,"User {0} does not have permission to delete requests.",HdServiceDeskUtil.getInstance().getLoginName());
						woListForm.setReqOperation(null);
						return mapping.findForward("AuthError");
					}
					logger.log(Level.FINE,"Going to store Request list view delete action.");
					StoreActionsUtil.getInstance().storeAction("Delete Request","Delete Request From ListView",currentUser);
					String[] checkbox = woListForm.getCheckbox();
					// The form's selection is cleared before processing so the rendered list
					// starts with nothing ticked.
					String[] temp = {};
					woListForm.setCheckbox(temp);
					if(checkbox != null && checkbox.length > 0)
					{
						int trashValue = 0;
						Long[] woIDList = new Long[checkbox.length];	
						ArrayList woIDArrayList = new ArrayList();
						Long workordID;
						Row row;
						DataObject dobj;
						for(int m=0;m<checkbox.length;m++)
						{
							// Each selected value is parsed as a Long; a non-numeric value throws
							// NumberFormatException, which is not caught here and leaves execute.
							woIDList[m] = new Long(checkbox[m]);
							woIDArrayList.add(woIDList[m]);

						}
						// All or nothing: if even one selected request is not authorized for this
						// user, nothing is deleted and AuthError is returned.
						ArrayList authorizedList = WorkOrderUtil.getInstance().checkUserPermissionForList(woIDArrayList);
						if(woIDArrayList.size() != authorizedList.size())
						{
							logger.log(Level.INFO,"User {0} does not have permission to delete unAuth requests.",HdServiceDeskUtil.getInstance().getLoginName());
							woListForm.setReqOperation(null);
							return mapping.findForward("AuthError");
						}
						// Each request is read from WorkOrder; rows whose ISPARENT value is
						// Boolean.TRUE go to trash and set trashValue to 1, and technician timer
						// entries are removed for every selected ID whether or not it was trashed.
						for(int i=0; i<woIDList.length; i++)
						{
							workordID = woIDList[i];
							Criteria crit = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), workordID, 0);
							dobj = DataAccessUtil.getInstance().get("WorkOrder", crit);
							row = dobj.getRow("WorkOrder");
							if(row.get("ISPARENT") == Boolean.TRUE){
								trashValue = 1;
								request.setAttribute("operationName","deleteRequestToTrash");
								WorkOrderUtil.getInstance().deleteToTrash(workordID);
		                		request.setAttribute("operationState","success");
							}
							TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(workordID);
						}
						
						// Permanent deletion happens only when no selected request went to trash
						// and the operation is DeleteFromTRASH; a mixed selection containing one
						// parent skips it for all the others.
						if(trashValue == 0 && (woListForm.getReqOperation()).trim().equals("DeleteFromTRASH")){
							try{
								request.setAttribute("operationName","deleteRequest");
								// deleteWorkOrders returns the IDs it could not delete; a
								// non-empty list turns the state to failed and shows them in a
								// session failure message.
								ArrayList failedList=WorkOrderAPIUtil.getInstance().deleteWorkOrders(woIDList,false);
								if(failedList.size()>0)
								{
									request.setAttribute("failedToDeleteList",failedList.toString());
									// The failed IDs are put into the localized template first,
									// and the whole message is HTML-encoded before it is stored in
									// the session.
									String exceptionMsg = MessageFormat.format( ResourcesUtil.getInstance().getResourceBundle(request).getString("request.bulk.failed.delete"), failedList.toString());
									HdServiceDeskUtil.addFailureMessageToSession(request,XSSEncoder.getInstance().encodeHTML(exceptionMsg), false);	
									request.setAttribute("operationState","failed");
									logger.log(Level.SEVERE,"Exception while deleting Request(s):::"+failedList.toString());
								}
								else
								{
									request.setAttribute("operationState","success");
								}
							}catch(Exception e)
							{
								e.printStackTrace();
								logger.log(Level.SEVERE,"Exception while deleting Request ");
								request.setAttribute("operationState","failed");
							}
						}
					}
					woListForm.setReqOperation(null);
				}
				else if(woListForm.getReqOperation().equals("Restore"))
				{
					String[] checkbox = woListForm.getCheckbox();
					String[] temp = {};
					woListForm.setCheckbox(temp);

					if(checkbox != null && checkbox.length > 0)
					{
						Long workordID;
						Long[] woIDList = new Long[checkbox.length];	
						ArrayList woIDArrayList = new ArrayList();
						for(int m=0;m<checkbox.length;m++)
						{
							woIDList[m] = new Long(checkbox[m]);
							woIDArrayList.add(woIDList[m]);
						}
						ArrayList authorizedList = WorkOrderUtil.getInstance().checkUserPermissionForList(woIDArrayList);
						if(woIDArrayList.size() != authorizedList.size())
						{
							logger.log(Level.INFO,"User {0} does not have permission to restore unAuth requests.",HdServiceDeskUtil.getInstance().getLoginName());
							woListForm.setReqOperation(null);
							return mapping.findForward("AuthError");
						}
						for(int i=0; i<woIDList.length; i++)
						{
							workordID = woIDList[i];
							WorkOrderUtil.getInstance().restoreWorkorder(workordID);

						}
					}
					request.setAttribute("operationName","restoreRequest");
					request.setAttribute("operationState","success");
					logger.log(Level.FINE,"RESTORED REQUESTS");
					woListForm.setReqOperation(null);
				}
				else if(woListForm.getReqOperation().equals("Close"))
				{
					logger.log(Level.FINE," Inside CloseRequest ....");
					if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ClosingRequest"))
					{
						logger.log(Level.INFO,"User {0} does not have permission to close requests.",HdServiceDeskUtil.getInstance().getLoginName());
						woListForm.setReqOperation(null);
						return mapping.findForward("AuthError");
					}
					logger.log(Level.FINE,"Going to store Request list view close action.");
					StoreActionsUtil.getInstance().storeAction("Close Request","Close Request From ListView",currentUser);
					String[] checkbox = woListForm.getCheckbox();
					logger.log(Level.FINE,"checbox : "+((checkbox == null)?"null":checkbox.length));
					// Missing close inputs get defaults: acceptance "NO", empty comments, and the
					// literal string "null" for the closure code so the later check can skip it.
					String closeAccept = request.getParameter("closeAccepted");
					String closeComment = request.getParameter("closeComment");
					String closureCode = request.getParameter("closurecode");
					String closureComment = request.getParameter("requestclosurecomment");
					logger.log(Level.FINE,"closeAccept: {0} closeComment: {1}",new Object[]{closeAccept, closeComment});
					if(closeAccept == null || closeAccept.equals("")) {
						closeAccept = "NO";
					}
					if(closeComment == null) {
						closeComment = "";
					}
					if(closureComment == null) {
						closureComment = "";
					}
					if(closureCode == null) {
						closureCode = "null";
					}
					String[] temp = {};
					woListForm.setCheckbox(temp);
					if(checkbox != null && checkbox.length > 0)
					{
						try{
							ArrayList closeErrorWO = new ArrayList();
							ArrayList notClosedWO = new ArrayList();
							ArrayList hasPendingDependencyWO = new ArrayList();
							ArrayList negatedWO = new ArrayList();
							ArrayList lifeCycleErrorWO = new ArrayList();
							// Each request is closed on its own through updateStatusForRequest
							// with a fresh request bean holding Closed status, the
							// acknowledgement, and the optional comments and closure code; a
							// failed close does not stop the loop, it only puts the ID into one of
							// five lists.
							for(int i=0; i<checkbox.length; i++)
							{
								String woID= checkbox[i];
								long startTime = System.currentTimeMillis();
								logger.log(Level.INFO,"OPERATION:ENTERING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2}",new Object[]{"Close Request","Close Request From ListView",woID});
								logger.log(Level.FINE,"workorder ID is "+woID);
								Long loggedUserID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
								WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
								woBean.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
								// The requester acknowledgement is true only when closeAccepted is
								// exactly "YES".
								woBean.setRequester_Ack_Resolution("YES".equals(closeAccept));
								if(!closeComment.isEmpty()) {
									woBean.setRequesterAckComments(closeComment);
								}
								// The closure code is set only when it is neither the "null"
								// default nor empty; a non-numeric code throws and is handled by
								// the catch below.
								if(!("null".equals(closureCode))&&(!closureCode.isEmpty())) {
									woBean.setClosureCode(new Long(closureCode));
								}
								if(!(closureComment.isEmpty())) {
									woBean.setClosureComments(closureComment);
								}
								JSONObject closeAPIOutput = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(new Long(woID), loggedUserID, HdServiceDeskUtil.getInstance().getStatusID("Closed"), woBean, Boolean.valueOf(false), null);
								// A FAILED result is sorted in order: the close failure text goes
								// to notClosedWO, the dependent request text to
								// hasPendingDependencyWO, the LIFE_CYCLE_NEGATE code to
								// lifeCycleErrorWO, status code 4510 to negatedWO, anything else
								// to closeErrorWO. The text checks need the API message to match
								// the same bundle strings exactly.
								if(closeAPIOutput.has("operation_status") && closeAPIOutput.get("operation_status").toString().equalsIgnoreCase(MessageType.FAILED.name())){
									String messageStr = (String) closeAPIOutput.get("message");
									Integer status_code = (Integer) closeAPIOutput.get("status_code");
									if(bnd.getString("api.request.close.failuremsg").equals(messageStr)){
										notClosedWO.add(woID);
									}else if(bnd.getString("sdp.requests.closingrules.closedependentrequest").equals(messageStr)){
										hasPendingDependencyWO.add(woID);
									}else if(APICodes.CodeEnum.LIFE_CYCLE_NEGATE.getCode() == status_code.intValue()){
										lifeCycleErrorWO.add(woID);
									}else if(4510 == status_code.intValue()){
										negatedWO.add(woID);
									}else{
										closeErrorWO.add(woID);
									}
									logger.log(Level.INFO," errMessage "+ messageStr);
								}
								logger.log(Level.INFO,"OPERATION:EXITING,ACTION:{0},SUBACTION:{1},WORKORDERID:{2},TIME_TAKEN:{3}ms",new Object[]{"Close Request","Close Request From ListView",woID,(System.currentTimeMillis()-startTime)});
							}
							logger.log(Level.FINE,"WO not closed :"+notClosedWO+"dependency WO :"+hasPendingDependencyWO+"negated wo :"+negatedWO+"life cycle negated wo :"+lifeCycleErrorWO);

							// With all five lists empty a single success message is shown;
							// otherwise one of three failure messages is built from the non-empty
							// lists.
							if(notClosedWO.size()==0 && hasPendingDependencyWO.size()==0 && lifeCycleErrorWO.isEmpty() && negatedWO.isEmpty() && closeErrorWO.isEmpty()){
								HdServiceDeskUtil.getInstance();
								HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));		
							}
							else if(notClosedWO.size() == 0 && hasPendingDependencyWO.size()>0){
								String wolist="";
								for(int i=0;i<hasPendingDependencyWO.size();i++){
									wolist+=(String)hasPendingDependencyWO.get(i);
									wolist = wolist+", ";
								}
								wolist = wolist.substring(0, wolist.length()-2);
								String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg1")+" ";
								message = message + wolist+" "+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg2") + "\n";
								message += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.listview.dependency.pending.helpicon");

								message = appendErrorMessageForCloseFailure(request,message,lifeCycleErrorWO,"request.lifecycle.conflict");
								message = appendErrorMessageForCloseFailure(request,message,negatedWO,"sdp.request.bulkedit.operation.denied");
								message = appendErrorMessageForCloseFailure(request,message,closeErrorWO,"sdp.requests.warning.notclosed");

								HdServiceDeskUtil.getInstance();
								HdServiceDeskUtil.addFailureMessage(request, message, false);

							}else if(notClosedWO.isEmpty() && hasPendingDependencyWO.isEmpty() && (!lifeCycleErrorWO.isEmpty() || !negatedWO.isEmpty() || !closeErrorWO.isEmpty() )){
								
								String message = null;
								message = appendErrorMessageForCloseFailure(request,message,lifeCycleErrorWO,"request.lifecycle.conflict");
								message = appendErrorMessageForCloseFailure(request,message,negatedWO,"sdp.request.bulkedit.operation.denied");
								message = appendErrorMessageForCloseFailure(request,message,closeErrorWO,"sdp.requests.warning.notclosed");
								
								HdServiceDeskUtil.getInstance();
								HdServiceDeskUtil.addFailureMessage(request, message, false);
							}
							else if((notClosedWO.size()>0) || (hasPendingDependencyWO.size()>0))
							{
								String wolist = "";
								String reqDepList = "";
								for(int i=0;i<notClosedWO.size();i++)
								{
									wolist+=(String)notClosedWO.get(i);
									wolist = wolist+", ";
								}
								for(int i=0;i<hasPendingDependencyWO.size();i++){
									reqDepList+=(String)hasPendingDependencyWO.get(i);
									reqDepList = reqDepList+", ";
								}
								// Dependency IDs follow the refused ones; notClosedWO [5] and
								// hasPendingDependencyWO [7] give "5, 7, ", cut to "5, 7".
								wolist = wolist+reqDepList;
								wolist = wolist.substring(0, wolist.length()-2);
								ArrayList mcFields = WorkOrderUtil.getInstance().getMandatoryCloseFields(request);
								logger.log(Level.FINE,"mandatory close field list:"+mcFields);
								String fieldList="";
								String strVal = "";
								for(int j=0;j<mcFields.size();j++)
								{
									strVal = (String)mcFields.get(j);
									if(strVal.contains("'"))
										;
									fieldList+=strVal;
									fieldList = fieldList+", ";
								}	
								// Cutting the last two characters needs at least one mandatory
								// field; with none, substring throws and the catch below marks the
								// operation as failed.
								fieldList = fieldList.substring(0, fieldList.length()-2);
								logger.log(Level.FINE,"mandatory close field list:"+fieldList);
								String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg1")+" ";
								message = message +wolist+" "+ ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg2") + "\n";
								// The field names are HTML-encoded before they join the message;
								// the IDs are added without encoding.
								message += ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.close.failuremsg3")+XSSEncoder.getInstance().encodeHTML(fieldList);

								// reqDepList still has its trailing ", " here, so the same cut is
								// applied before the help text is added after a line break.
								if(hasPendingDependencyWO.size()>0) {
									message += ". <br>"+reqDepList.substring(0, reqDepList.length() - 2) +" - "+ ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.listview.dependency.pending.helpicon");
								}
								message = appendErrorMessageForCloseFailure(request,message,lifeCycleErrorWO,"request.lifecycle.conflict");
								message = appendErrorMessageForCloseFailure(request,message,negatedWO,"sdp.request.bulkedit.operation.denied");
								message = appendErrorMessageForCloseFailure(request,message,closeErrorWO,"sdp.requests.warning.notclosed");
								
								HdServiceDeskUtil.getInstance();
								HdServiceDeskUtil.addFailureMessage(request, message, false);
							}
						}catch(Exception e)
						{
							// Any exception while closing stops the remaining requests and marks
							// the operation failed; requests already closed stay closed.
							e.printStackTrace();
							logger.log(Level.SEVERE,"Exception while close Request ");
							request.setAttribute("operationState","failed");
						}
					}
					woListForm.setReqOperation(null);
				}
				else if(woListForm.getReqOperation().equals("merge"))
				{
					// Merge needs the MergingRequests permission; the operation is reset before
					// any work, so the merge runs at most once per submission.
					long startTime = System.currentTimeMillis();
					logger.log(Level.INFO,"OPERATION:ENTERING,ACTION:{0},SUBACTION:{1}",new Object[]{"Merge Request","Merge Request From ListView"});
                    if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "MergingRequests"))
                    {
                    	logger.log(Level.INFO,"User {0} does not have permission to merge requests.",HdServiceDeskUtil.getInstance().getLoginName());
                    	woListForm.setReqOperation(null);
                    	return mapping.findForward("AuthError");
                    }
                    logger.log(Level.FINE,"Going to store request list view merge action.");
                    StoreActionsUtil.getInstance().storeAction("Merge Request","Merge Request From ListView",currentUser);
                    woListForm.setReqOperation(null);
                    String[] checkbox = woListForm.getCheckbox();
                    String[] temp = {};
                    woListForm.setCheckbox(temp);
					// The merge parent comes from the form and is parsed outside the try block, so
					// a non-numeric value leaves execute with an exception.
					Long orgReqID = Long.parseLong(woListForm.getMergeParent()) ;
                    boolean sameRequests = false;
                    if(checkbox != null && checkbox.length > 0)
                    {
                        // The child array is sized for the selection minus the parent; the parent
                        // is expected to be one of the selected IDs.
                        Long[] woIDList = new Long[checkbox.length-1];
                        ArrayList woIDAL = new ArrayList();
                        for(int m=0;m<checkbox.length;m++)
                        {
                            // A repeated ID in the selection is flagged here and turned into error
                            // 70001 inside the try block.
                            if(woIDAL.contains(new Long(checkbox[m]))){
        						sameRequests = true;
        					}
                            woIDAL.add(m, new Long(checkbox[m]));                           
                        }//end for
                        // remove(Object) takes out the parent by value, not by position, leaving
                        // only the children to copy into woIDList.
                        woIDAL.remove(orgReqID);
                        woIDAL.toArray(woIDList);
						ArrayList nonDependentReqIDs= new ArrayList();
                    	try{
                			if(sameRequests){
        						ServiceDeskException invalidReq = new ServiceDeskException("Invalid Request ID");
								invalidReq.setErrorCode(70001);
        						throw invalidReq;
        					}
							// Children outside the parent's dependency group are collected and
							// reported with error 21010.
							nonDependentReqIDs =RequestDependencyUtil.getInstance().nonDependentReqIDs(orgReqID, woIDList);
							if(!nonDependentReqIDs.isEmpty()){
								ServiceDeskException havNonDependentIDsToMerge = new ServiceDeskException("Requests cannot be merged as they are in different dependency groups");
								havNonDependentIDsToMerge.setErrorCode(21010);
								throw havNonDependentIDsToMerge;
							}
                			// woList is the same list as woIDAL, so adding the parent changes
                			// both; woIDList was filled before this and still holds only the
                			// children.
                			ArrayList woList = woIDAL;
                			woList.add(orgReqID); //Added the parent WOID for validation
                			JSONObject validateJSON=WorkOrderUtil.getInstance().validateWOMerge(woList);
        					// Validation failures map as follows: unauthorized access forwards to
        					// AuthError with ErrorMsg and a return url, invalid request throws
        					// 70001, a service template mismatch throws 70000, and under an MSP
        					// license a cross-account merge throws 80002.
        					if("failure".equals(validateJSON.get("status").toString())){
        						if("unauthorised access".equals(validateJSON.get("message").toString())){
        							request.setAttribute("ErrorMsg", new SDResourceBundle(request).getString("sdp.requests.updaterequest.autherror"));
        							woListForm.setReqOperation(null);
        							request.setAttribute("url", "/WOListView.do");
        							return mapping.findForward("AuthError");
        						}else if("invalid request".equals(validateJSON.get("message").toString())){
									ServiceDeskException invalidReq = new ServiceDeskException("Invalid Request ID");
									invalidReq.setErrorCode(70001);
									throw invalidReq;
        						}else if("service template error".equals(validateJSON.get("message").toString())){
									ServiceDeskException serviceTempError = new ServiceDeskException("Service requests to be merged should be of the same service template");
									serviceTempError.setErrorCode(70000);
									throw serviceTempError;
        						} else if(ServiceDeskUtil.isMSPLicense() && "Cannot merge across accounts".equals(validateJSON.getString("message"))) {
									ServiceDeskException serviceTempError = new ServiceDeskException("Cannot merge across accounts");
									serviceTempError.setErrorCode(80002);
									throw serviceTempError;
        						}
							}
							// Only after every check passes are the children's conversations
							// merged into the parent by the current user.
							WorkOrderUtil.getInstance().mergeConversationToRequest(orgReqID, woIDList, userID);                    	
                    	}
						catch(Exception e)
						{
							// Error codes from ServiceDeskException pick a localized failure
							// message; any other exception, or an unmatched code, gets the generic
							// merge error, logged at SEVERE.
							int errCode = 0;
							if(e instanceof ServiceDeskException){
								ServiceDeskException sde=(ServiceDeskException)e;
								errCode = sde.getErrorCode();
							}

							if(21010 == errCode){
								logger.log(Level.INFO," Exception while trying to merging as they are in different dependency groups "+nonDependentReqIDs.toString() , e);
								HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.depmergeerrormsg")+nonDependentReqIDs.toString(), false);
							}
							else if(errCode == 70000){
								logger.log(Level.INFO," Exception while merging : ", e);
								HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.merge.servicetemplate.error"), false);
							}
							else if(errCode == 70001){
								logger.log(Level.INFO," Exception while merging : ", e);
								HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error"), false);
							}
							else if(ServiceDeskUtil.isMSPLicense() && errCode == 80002){
								logger.log(Level.INFO," Exception while merging : ", e);
								HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("msp.request.merge.across.accounts"), false);
							}
							else{
								logger.log(Level.SEVERE," Exception while trying to merging as threaded request "+woIDList.toString() , e);
								HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.mergeerrormsg"), true);
							}	                        	
						}//end catch
					}//end if
                    logger.log(Level.INFO,"OPERATION:EXITING,ACTION:{0},SUBACTION:{1},TIME_TAKEN:{2}ms",new Object[]{"Merge Request","Merge Request From ListView",(System.currentTimeMillis()-startTime)});
				}
				else if(woListForm.getReqOperation().equals("link"))
				{
					long startTime = System.currentTimeMillis();
					logger.log(Level.INFO,"OPERATION:ENTERING,ACTION:{0},SUBACTION:{1}",new Object[]{"Link Request","Link Request From ListView"});
					String linkComment = request.getParameter("linkRequestComment");
					if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request,"ModifyRequests"))
					{
						logger.log(Level.INFO,"User {0} does not have permission to link requests.",HdServiceDeskUtil.getInstance().getLoginName());
						woListForm.setLinkRequest(null);
						return mapping.findForward("AuthError");
					}
					logger.log(Level.INFO,"Going to store request list view link action.");
					StoreActionsUtil.getInstance().storeAction("Link Request","Link Request From ListView",currentUser);
					woListForm.setLinkRequest(null);
					String[] checkbox = woListForm.getCheckbox();
					String[] temp = {};
					woListForm.setCheckbox(temp);
					if(checkbox != null && checkbox.length > 0)
					{	//Not included WO with lowest ID
						Long[] woIDList = new Long[checkbox.length-1];
						Long[] woIDList1 = new Long[checkbox.length];
						ArrayList al = new ArrayList();
						Long tempLong;
						// The smallest selected ID becomes the request the others link to; for a
						// selection of 30, 12 and 45, orgReqID is 12 and woIDList is [30, 45].
						Long tempID = new Long(checkbox[0]);
						for(int m=0;m<checkbox.length;m++)
						{
							tempLong = new Long(checkbox[m]);
							woIDList1[m] = tempLong;
							al.add(tempLong);
							if(tempID != null && (tempID.longValue()) > (tempLong.longValue()))
							{
								tempID = tempLong; // Maintains the lowest ID
							}
						}

						// As with delete, one unauthorized request in the selection rejects the
						// whole link operation.
						ArrayList wl = WorkOrderUtil.getInstance().checkUserPermissionForList(al);
						if(wl.size() != al.size())
						{
							logger.log(Level.INFO,"User {0} does not have permission to link requests.",HdServiceDeskUtil.getInstance().getLoginName());
							woListForm.setLinkRequest(null);
							return mapping.findForward("AuthError");
						}
						int i = 0;
						for(int n=0;n<checkbox.length;n++)
						{
							tempLong = woIDList1[n];
							// isSerReq is set if any selected request, parent included, is a
							// service request.
							if(HdServiceDeskUtil.getInstance().isServiceRequest(tempLong)){
								isSerReq = true;
							}
							if(!tempLong.equals(tempID))
							{
								woIDList[i] = tempLong;
								i++;
							}
						}
						Long orgReqID = tempID;
						if(HdServiceDeskUtil.getInstance().isServiceRequest(orgReqID)){
							isSerReq = true;
						}
						// The service request link error key is kept in errorMessage for later
						// use.
						errorMessage="sdp.requests.servicerequests.linkerror";

						try
						{	
							logger.log(Level.INFO,"Going to link requests : {0} with workorder : {1}",new Object[]{woIDList, orgReqID});
							// The optional linkRequestComment is passed along; a failure shows a
							// localized error instead of the success message.
							WorkOrderUtil.getInstance().linkRequests(orgReqID, woIDList, userID,linkComment);
							HdServiceDeskUtil.getInstance();
							HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.link.success"));
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE," Exception while trying to link requests "+woIDList.toString() , e);
							HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.link.failure"), true);
						}
					}
					logger.log(Level.INFO,"OPERATION:EXITING,ACTION:{0},SUBACTION:{1},TIME_TAKEN:{2}ms",new Object[]{"Link Request","Link Request From ListView",(System.currentTimeMillis()-startTime)});
				}
				else if(techID != null && !techID.equals("null") && !techID.equals("0") && (woListForm.getReqOperation()).equals("Assign") && fromConflictPickUp == null)
				{	
					long startTime = System.currentTimeMillis();
					logger.log(Level.INFO,"OPERATION:ENTERING,ACTION:{0},SUBACTION:{1}",new Object[]{"Assign Request","Assign Request From ListView"});
					if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AssigningTechnician"))
					{
						logger.log(Level.INFO,"User {0} does not have permission to assign requests.",HdServiceDeskUtil.getInstance().getLoginName());
						woListForm.setReqOperation(null);
						return mapping.findForward("AuthError");
					}
					StoreActionsUtil.getInstance().storeAction("Assign Request","Assign Request From ListView",currentUser);
						// An unparsable technician ID leaves ownerID null without any error.
						Long ownerID = null;
						try
						{
							ownerID=new Long(techID);
						}
						catch(Exception ne){}

					String[] checkbox = woListForm.getCheckbox();
					String[] temp = {};
					woListForm.setCheckbox(temp);
					// The technician selector is reset to "0" so the form does not keep the last
					// choice.
					woListForm.setTechnician("0");
					try
					{

						// With fromConflictAssign equal to "true", every selected request is
						// assigned without the conflict check and the conflict page is shown
						// straight away.
						if(fromConflictAssign != null && fromConflictAssign != "" && fromConflictAssign.equals("true")) {
							WorkOrderUtil.getInstance().assignOwnerForBulkRequests(ownerID,checkbox,request,"assignTech",false);  // isBulk passed as false
							return mapping.findForward("assignConflict");
						}  
						// Otherwise the selection is split: requests with no owner conflict are
						// assigned now, and conflicting ones, with their titles, go to the
						// conflict page so the user can decide.
						HashMap data = validateAssignTechForWO(ownerID,checkbox,request);
						ArrayList conflictlist = (ArrayList)data.get("CONFLICT");
						ArrayList proceedlist = (ArrayList) data.get("PROCEED");
						HashMap woIDtoTitle = (HashMap) data.get("TITLE");
						if(proceedlist.isEmpty() == false && proceedlist.size()>0) {
							checkbox = new String[proceedlist.size()];
							for(int k=0 ;k < proceedlist.size() ; k++) {
								String aa =  proceedlist.get(k).toString();
								logger.log(Level.FINE,"WOID Proceed {0}",aa);
								checkbox[k] = aa;
							}
							// successList holds the number of assigned requests as a string.
							request.setAttribute("successList", checkbox.length+"");
							WorkOrderUtil.getInstance().assignOwnerForBulkRequests(ownerID,checkbox,request,"assignTech",false);
						} 
						if(conflictlist.isEmpty() == false && conflictlist.size()>0) {
							logger.log(Level.FINE,"WO Conflicted >>" );
							request.setAttribute("assignConflict", "true");
							request.setAttribute("conflictdata", conflictlist);
							request.setAttribute("title", woIDtoTitle);
						} 
						// The successful path always ends on the conflict page, with or without
						// conflicts; after an exception the operation is reset and the normal list
						// is shown.
						return mapping.findForward("assignConflict");
					}
					catch(Exception e)
					{
						e.printStackTrace();
						logger.log(Level.SEVERE,"Exception while assigning Request ");
						request.setAttribute("operationState","failed");
						logger.log(Level.INFO,"OPERATION:EXITING,ACTION:{0},SUBACTION:{1},TIME_TAKEN:{2}ms",new Object[]{"Assign Request","Assign Request From ListView",(System.currentTimeMillis()-startTime)});
						woListForm.setReqOperation(null);
					}

				}
				else if((woListForm.getReqOperation()).equals("Pick up") && fromConflictAssign == null)
				{
					long startTime = System.currentTimeMillis();
					logger.log(Level.INFO,"OPERATION:ENTERING,ACTION:{0},SUBACTION:{1}",new Object[]{"Pickup Request","Pickup Request From ListView"});
					if(!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AssigningTechnician"))
					{
						logger.log(Level.INFO,"User {0} does not have permission to pickup requests.",HdServiceDeskUtil.getInstance().getLoginName());
						woListForm.setReqOperation(null);
						return mapping.findForward("AuthError");
					}
					logger.log(Level.FINE,"Going to store request list view pickup action.");
					StoreActionsUtil.getInstance().storeAction("Pickup Request","Pickup Request From ListView",currentUser);

					String[] checkbox = woListForm.getCheckbox();

					String[] temp = {};
					woListForm.setCheckbox(temp);

					// The selected IDs are converted to Longs and filtered by authorization; if
					// the count changes, at least one request is not allowed and AuthError is
					// returned with no changes.
					ArrayList returnList= new ArrayList(Arrays.asList(WorkOrderUtil.getInstance().getAsLongArray(checkbox)));
					returnList = WorkOrderUtil.getInstance().checkUserPermissionForList(returnList);
					if(returnList.size() != checkbox.length)
					{
						return mapping.findForward("AuthError");
					}
					// An empty selection does nothing and falls through to the normal list.
					if(checkbox.length > 0)
					{
						try{
							// Same flow as assign, with the current user as owner: "true" in
							// fromConflictPickUp skips the check, otherwise only requests without
							// a conflict are picked up and the rest go to the pickUpConflict page.
							if(fromConflictPickUp != null  && !"".equals(fromConflictPickUp) && fromConflictPickUp.equals("true")) {
								WorkOrderUtil.getInstance().assignOwnerForBulkRequests(userID,checkbox,request,"pickUp",false); //TO pickup
								return mapping.findForward("pickUpConflict");
							}

							HashMap data = validateAssignTechForWO(userID,checkbox,request);
							ArrayList conflictlist = (ArrayList)data.get("CONFLICT");
							ArrayList proceedlist = (ArrayList) data.get("PROCEED");
							HashMap woIDtoTitle = (HashMap) data.get("TITLE");
							if(proceedlist.isEmpty() == false && proceedlist.size()>0) {
								checkbox = new String[proceedlist.size()];
								for(int k=0 ;k < proceedlist.size() ; k++) {
									String aa =  proceedlist.get(k).toString();
									logger.log(Level.FINE,"WOID Proceed {0}",aa);
									checkbox[k] = aa;
								}
								request.setAttribute("successList", checkbox.length+"");
								WorkOrderUtil.getInstance().assignOwnerForBulkRequests(userID,checkbox,request,"pickUp",false);
							} 
							if(conflictlist.isEmpty() == false && conflictlist.size()>0) {
								request.setAttribute("pickUpConflict", "true");
								request.setAttribute("conflictdata", conflictlist);
								request.setAttribute("title", woIDtoTitle);
							} 
							return mapping.findForward("pickUpConflict");
						}
						catch(Exception e)
						{
							e.printStackTrace();
							logger.log(Level.SEVERE,"Exception while picking Request ");
							request.setAttribute("operationState","failed");
							logger.log(Level.INFO,"OPERATION:EXITING,ACTION:{0},SUBACTION:{1},TIME_TAKEN:{2}ms",new Object[]{"Pickup Request","Pickup Request From ListView",(System.currentTimeMillis()-startTime)});
							woListForm.setReqOperation(null);
						}
					}
				}
			}
			else
			{
				// With no operation this request is a plain list view, which is recorded as such.
				logger.log(Level.FINE,"Going to store request list view action.");
				StoreActionsUtil.getInstance().storeAction("Request ListView",null,currentUser);
			}
			
			// The search placeholder is never kept as a list view; it is cleared on both the local
			// name and the form.
			if(viewName != null && viewName.equalsIgnoreCase("SearchNWorkOrder"))
			{		
				viewName = null;
				woListForm.setViewName(null);
			}
			// No usable view: technicians get Open_System, requesters All_Pending_Requester, and a
			// sales rep user under MSP or SCP gets Open_Account, which overrides both. Other user
			// types stay null; the result is saved to the session only, not to preferences.
			if(viewName == null)
			{
				if(userType!=null&&userType.equals("Technician"))
				{
					viewName = "Open_System";
					request.setAttribute("viewHeader",bnd.getString("sdp.requests.viewrequest.openrequests"));

				}
				if(userType != null && userType.equals("Requester"))
				{
					viewName = "All_Pending_Requester";
					request.setAttribute("viewHeader",bnd.getString("sdp.requests.viewrequest.allmypendingrequests"));

				}
				if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSalesRepSDUserType()){
					viewName = "Open_Account";
					request.setAttribute("viewHeader",bnd.getString("sdp.msp.requests.viewrequest.requester.accountopenrequests"));
				}
				request.getSession().setAttribute("REQUEST_VIEWNAME" + helpdeskID,viewName);
			}	
			else
			{
				// The default views are fetched again, and the label of the last key matching
				// viewName becomes the header; with no match the raw view name is used.
				TreeMap defaultViews = WorkOrderUtil.getInstance().getDefaultViews(request);
				Set set = defaultViews.entrySet();
				Iterator it = set.iterator();
				Map.Entry entry;
				Object eVn;
				String name = viewName;
				while(it.hasNext())
				{
					entry = (Map.Entry)it.next();
					eVn = entry.getKey();
					if(eVn != null && eVn.toString().equals(viewName))
					{
						name = (String)entry.getValue();
					}
				}
				request.setAttribute("viewHeader",name);
			}
			logger.log(Level.INFO,"--->>> viewName : "+viewName);
			request.setAttribute("viewName",viewName);
			woListForm.setReqOperation(null);
		}
		else
		{
			// A forwarded search always shows the SearchNWorkOrder view, while the form below
			// still gets the view name resolved earlier.
			request.setAttribute("forwardedFrom",forwardedFrom);
			request.setAttribute("viewName","SearchNWorkOrder");
			logger.log(Level.FINE,"--->>> search viewName : "+viewName);
			woListForm.setReqOperation(null);
		}
		// Form fields and globalViewName are set on both the search path and the list path, so the
		// page always reflects the final resolved names.
		woListForm.setTechnician("0");
		woListForm.setViewName(viewName);
		woListForm.setGlobalViewName(gViewName);
		request.setAttribute("globalViewName",gViewName);
		// The USER_MANAGER cache is read, or loaded again on a miss, to expose the user's manager
		// role to the page.
		Criteria crDept = new Criteria(Column.getColumn("UserManager","USERID"),userID,0);
		DataObject deptDO=(DataObject)CacheUtil.getFromCache("USER_MANAGER");
		if(deptDO==null){
			deptDO=DataAccessUtil.getInstance().get("UserManager",(Criteria) null);
			ArrayList tablesList=new ArrayList();
			tablesList.add("UserManager");
			tablesList.add("AaaUser");
			CacheUtil.addToCache("USER_MANAGER", deptDO, tablesList);
		}
		if(!deptDO.isEmpty()){
			Row r = deptDO.getRow("UserManager", crDept);
			if(r!=null){
				// ManagerRole is stored as a string, so a missing column value appears as "null";
				// no attribute is set when the user has no UserManager row.
				request.setAttribute("ManagerRole", r.get("MANAGERROLE")+"");
			}
			logger.log(Level.FINE,"setting CanSeeDepartmentRequests to true");
		}

	 	logger.log(Level.FINE,"Find forward to WOListView");

		request.setAttribute("forwardTo", "/WOListView.do");

		String woID = request.getParameter("woID");
		String woMode = request.getParameter("woMode");
		// A deleteWO mode only marks the operation as successful; siterestrictMode with a woID
		// marks a viewRequest, or a closeRequest when fromModule is "addResolution".
		if(woMode != null && "deleteWO".equals(woMode))
		{
			request.setAttribute("operationState","success");
		}
		else if(woID != null && woID != "null" )
		{

			if("siterestrictMode".equalsIgnoreCase(request.getParameter("woMode")))
			{
				request.setAttribute("operationState","success");
				request.setAttribute("operationName","viewRequest");
				Object fromModule = request.getParameter("fromModule");
				if(fromModule != null && "addResolution".equals(fromModule.toString())){
					request.setAttribute("operationName","closeRequest");
				}

			}
		}
		if(isSerReq && "merge".equals(woListForm.getReqOperation())) {
			HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(errorMessage),false);
		}
		String advParentView = request.getParameter("parentView");
		// From advanced search the filter columns are loaded for the request's locale; if the
		// cached search query maps to a filter, the view becomes that filter ID plus "_MyView", so
		// filter 42 gives "42_MyView".
		if(advParentView != null && advParentView.equals("advancedsearch")) {
			Locale locale = ResourcesUtil.getInstance().getLocale(request);
			request.setAttribute("filter_columns",WorkOrderUtil.getInstance().getColumnDetailsForFilter(Integer.parseInt("1"),locale));
			request.setAttribute("forwardedFrom","advancedsearch");
			
			Long queryID = WOAdvancedSearchUtil.getInstance().getAdvSearchCacheInfo();
			logger.log(Level.FINE,"queryID ::"+queryID);
			if(queryID != null) {
				Long filterId = WOAdvancedSearchUtil.getInstance().getFilterIDFromQID(queryID);
				if(filterId != null) {
					request.setAttribute("viewName", filterId+"_MyView");
				}
			}
		}
		return mapping.findForward("success");
	}

	/**
	 * Appends one error line for a list of request IDs, for example message "A", label "Denied"
	 * and IDs ["9", "11"] give "A<br>Denied: 9, 11". An empty list, or a null request or key,
	 * returns the message unchanged, so a null message stays null; a null message with a non-empty
	 * list starts from "" and so gets no leading "<br>".
	 */
	private String appendErrorMessageForCloseFailure(HttpServletRequest request,String messageStr,ArrayList woIDsList,String i18nKeyForErroMessage)throws Exception{
		if(woIDsList.size() > 0 && request != null && i18nKeyForErroMessage != null){
			String lifeCycleErrorList = "";
			for (int i = 0; i < woIDsList.size(); i++) {
				lifeCycleErrorList += (String)woIDsList.get(i);
				lifeCycleErrorList = lifeCycleErrorList+", ";
			}
			messageStr=(messageStr == null)?"":messageStr;
			if(messageStr.length() > 0){
				messageStr = messageStr+"<br>";
			}
			messageStr += ResourcesUtil.getInstance().getResourceBundle(request).getString(i18nKeyForErroMessage)+": "+lifeCycleErrorList.substring(0, lifeCycleErrorList.length() - 2);
		}
		
		return messageStr;
	}
	/**
	 * Checks whether the pickUp/assign technician is in conflict with the technician currently stored for each request.
	 */
	@SuppressWarnings({ "unchecked" })
	private HashMap validateAssignTechForWO(Long ownerID,String[] checkbox,HttpServletRequest request) throws Exception{

		// The result map holds CONFLICT, a list of Vectors of [request ID, owner shown in the
		// list, owner in the database, new owner]; PROCEED, the request IDs as strings; and TITLE,
		// a map from request ID to title.
		ArrayList woToAssign = new ArrayList();
		ArrayList woConflict = new ArrayList();
		ArrayList woToProceed = new ArrayList();
		HashMap woIDToTitle = new HashMap();
		HashMap dataToReturn = new HashMap();
		HashMap techIdMapFromDB = new HashMap();

		if(checkbox != null && checkbox.length>0){

			for(int i=0;i<checkbox.length;i++) {
				woToAssign.add(checkbox[i]);
			}
		}
		logger.log(Level.FINE,"WorkOrderToPerform {0}",woToAssign);

		if(woToAssign !=null && woToAssign.size() > 0){
			// One query reads each selected request's title together with its current owner from
			// WorkOrderStates, so the owners are checked against the stored data rather than the
			// form.
			SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","TITLE"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
			sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates","OWNERID"));

			Join j1 = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },2);
			sqlImpl.addJoin(j1);
			Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woToAssign.toArray(),8);
			sqlImpl.setCriteria(c1);

			DataObject dObj = DataAccessUtil.getInstance().get(sqlImpl);
			
			logger.log(Level.FINE,"DO to check DB entry {0}",dObj);
			
			if(dObj != null && ! dObj.isEmpty()){
				Iterator it = dObj.getRows("WorkOrderStates");
				while (it.hasNext()){
					Row r1 = (Row)it.next();
					Long woidL = (Long)r1.get("WORKORDERID");
					Long owneridL = (Long)r1.get("OWNERID");
					// Both ID and owner are turned into strings, so a request with no owner is
					// stored as the text "null", which the comparison below relies on.
					String woid = "" + woidL;
					String ownerid = "" + owneridL ;
					techIdMapFromDB.put(woid, ownerid);
				}
				
				Iterator it2 = dObj.getRows("WorkOrder");
				while (it2.hasNext()){
					Row r2 = (Row)it2.next();
					Long woid2 = (Long)r2.get("WORKORDERID");
					String title = (String)r2.get("TITLE");
					woIDToTitle.put(woid2.toString(),title);
				}		
			}
		}
		logger.log(Level.FINE,"techIdMapFromDB {0}",techIdMapFromDB);
		logger.log(Level.FINE,"woIDToTitle {0}",woIDToTitle);

		// The session map, keyed per helpdesk, holds the owner each request had when the list was
		// shown, keyed by request ID string; an entry is read for every selected request.
		HashMap techIdMap = (HashMap)request.getSession().getAttribute("TECHID_MAP_"+MDHThreadLocal.getHelpdesk());
		logger.log(Level.FINE,"techIdMapFromListView taken from session {0}",techIdMap);

		for(int i=0;i<woToAssign.size();i++){
			String woid = woToAssign.get(i).toString();
			logger.log(Level.FINE,"Iterating for each woToPerform {0}",woid);
			logger.log(Level.FINE,"techIdMap.get(woid) {0} techIdMapFromDB.get(woid) {1}",new Object[]{techIdMap.get(woid),techIdMapFromDB.get(woid)});
			Long woidL = new Long(woid);
			logger.log(Level.FINE,"Longgg  techIdMap.get(woid) {0} techIdMapFromDB.get(woid) {1}",new Object[]{techIdMap.get(woidL),techIdMapFromDB.get(woidL)});
			String techInView = techIdMap.get(woid).toString();
			String techInDB = techIdMapFromDB.get(woid).toString();
			String assignToTech = ownerID.toString();

			// check1 is true when the listed owner matches the database owner, including both
			// being "null", and false when they differ or only one side is "null".
			boolean check1 = true;
			if("null".equals(techInView) && "null".equals(techInDB)){
				check1 = true;
			}else if(!"null".equals(techInView) && !"null".equals(techInDB)){
				check1 = techInView.equals(techInDB);
			}else if(!"null".equals(techInView) && "null".equals(techInDB) || "null".equals(techInView) && !"null".equals(techInDB)){
				check1 = false;
			}

			// A conflict needs both a changed owner and a target that differs from the current
			// database owner; listed 5, stored 7, assigning 9 is a conflict, while assigning 7
			// proceeds because the result would match what is already stored.
			if(!check1 && !assignToTech.equals(techInDB)){ // Conflict
				Vector v = new Vector();
				v.add(woid);
				v.add(techInView);
				v.add(techInDB);
				v.add(assignToTech);
				logger.log(Level.INFO,"Conflict Data : WOID : {0} : ListViewID {1} : DabaseID {2} : AssignOwner {3} ",new Object[]{woid,techInView,techInDB,assignToTech});
				woConflict.add(v);
			}else{// No Conflict
				woToProceed.add(woid);
				logger.log(Level.INFO,"Proceed Data : WOID :{0}",woid);
			}
		}
		dataToReturn.put("CONFLICT", woConflict);
		dataToReturn.put("PROCEED", woToProceed);
		dataToReturn.put("TITLE", woIDToTitle);
		logger.log(Level.FINE,"CONFLICT {0}",woConflict);
		logger.log(Level.FINE,"PROCEED {0}",woToProceed);

		return dataToReturn;
	}

	/**
	 * Builds the select query for a view and user with WorkOrderUtil, passing the extra hash
	 * along, and returns the table model produced from it by HdSelectQueryUtil.
	 */
	public CVTableModelImpl getDisplayModel(String viewName,Long userID,HashMap hash)throws Exception{

		SelectQuery sq = WorkOrderUtil.getInstance().getSelectQuery(viewName,userID,hash);
		return (CVTableModelImpl)HdSelectQueryUtil.getInstance().getTableModel(sq);
	}

	/**
	 * Returns an empty menu when the service catalog module is off, which makes execute skip the
	 * global view check. Technicians and requesters each get a GROUPOPT heading key plus the All,
	 * Service and Incident request views, ordered by CompareImpl; any other user type gets an
	 * empty menu.
	 */
	private TreeMap getDefaultGlobalViews(HttpServletRequest request) throws Exception{

		SDResourceBundle bnd = new SDResourceBundle(request);
		TreeMap viewList = new TreeMap(new CompareImpl());
		if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
			return viewList;
		}
		String userType=HdServiceDeskUtil.getInstance().getUserType();
		HdServiceDeskUtil.getInstance().getUserId();
		if(userType!=null && userType.equals("Technician"))
		{
			viewList.put("GROUPOPT1",bnd.getString("sdp.header.requests"));//No I18N
			viewList.put("All_Requests",bnd.getString("sdp.requests.common.allrequests"));//No I18N
			viewList.put("Service_Requests",bnd.getString("sdp.requests.viewrequest.servicerequests"));//No I18N
			viewList.put("Incident_Requests",bnd.getString("sdp.requests.viewrequest.incidentrequests"));//No I18N
			logger.log(Level.FINE,"viewList before getFiltersAsTree "+viewList);

		}
		if(userType!=null && userType.equals("Requester"))
		{
			viewList.put("GROUPOPT2","My Requests");//No I18N
			viewList.put("All_Requests",bnd.getString("sdp.requests.common.allrequests"));//No I18N
			viewList.put("Service_Requests",bnd.getString("sdp.requests.viewrequest.servicerequests"));//No I18N
			viewList.put("Incident_Requests",bnd.getString("sdp.requests.viewrequest.incidentrequests"));//No I18N

		}    

		return viewList;    	
	}
}
