/*
 * Handles a submission from the global search box. It reads the search text, the target module and
 * an optional sub-module, then chooses a Struts forward to that module's list view and leaves the
 * text in request attributes for the view to use. Before routing, it rejects some modules on
 * remote servers, a missing module, and modules that requester users may not search. A numeric
 * request search can skip the list and open one request directly through requestSearch.
 * Requester-picker modules get a forward path with extra query parameters.
 */
package com.adventnet.servicedesk.search.action;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>
 * A utility class to global search some important modules and
 * redirect them to the corresponding listview.
 * 
 */
public class SearchNAction extends Action
{
	private static Logger logger = Logger.getLogger(SearchNAction.class.getName());

	/**
	 * Returns the forward for the module that matched. When nothing sets forwardTo, the method
	 * falls back to solutionListView at the end.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception
	{
		logger.entering("SearchNAction", "execute" , new Object[]{mapping , form , request , response});
                String REQUESTS = "requests"; // NO I18N
                String ARCREQUESTS = "arcrequests"; // NO I18N
		String PROBLEMS = "problems"; // NO I18N
		String CHANGES = "changes"; // NO I18N
		String releases = "releases"; // NO I18N
		String projects = "projects"; // NO I18N
		String solutions = "solutions"; // NO I18N
	
		String assets = "assets"; // NO I18N
		String cmdb = "cmdb"; // NO I18N
		String cis = "cis"; // NO I18N
		String purchase = "purchase"; // NO I18N
		String contract = "contracts"; // NO I18N
		String admin = "admin"; // NO I18N
		String support = "support"; // NO I18N
		String software = "software"; // NO I18N
		String workstation = "workstation"; // NO I18N
		String requestid = "requestid";
		// Acts as an extra alias for the asset list, next to assets and "All Resources".
		String resources = "All Assets"; // NO I18N

		String searchText = request.getParameter("searchText"); //no i18n
		String searchsubModule = request.getParameter("subModSelText"); //no i18n
		String excludeUserID = request.getParameter("excludeUserid"); //no i18n
		String searchFields = request.getParameter("search_fields"); //NO I18N
		if (searchText != null) {
			searchText = searchText.trim();
		}
		String module = request.getParameter("selectName");//no i18n
		
		// These constant-first equals calls are safe with a null module, so this check can run
		// before the null check below. On a remote server, CMDB, CI, purchase and contract
		// searches always end at AuthError.
		if(ServiceDeskUtil.getInstance().isRemoteServer() && (cis.equals(module) || cmdb.equals(module) || purchase.equals(module) || contract.equals(module))){
			return mapping.findForward("AuthError");//No I18N
		}
		
		// From here on the module is non-null, so the many module.equals and module.startsWith
		// calls below cannot throw.
		if (module == null) {
			request.setAttribute("ErrorMsg", ServiceDeskUtil.getInstance().getResourceBundleObject(request).getString("sdp.api.change.error.attribute.notfound", new Object[] { "'selectName'" }));//No I18N
			return mapping.findForward("AuthError");
		}
		// SITE and requester are localized labels with the HTML apostrophe entity turned back into
		// a plain apostrophe. The page sends module values in the user's language, and the site
		// and requester branches compare against these labels.
		String SITE = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.workstation.listview.site").replaceAll("&#39;", "'");
		String requester = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requester").replaceAll("&#39;", "'");
		String usertype = ServiceDeskUtil.getInstance().getUserType();

		// Limits Requester users, matched case-insensitively, to requests, solutions, projects or
		// an empty module. For example, a Requester searching "problems" gets AuthError. A null
		// user type skips this restriction entirely.
		if(usertype != null && ("Requester".equalsIgnoreCase(usertype) && !REQUESTS.equals(module) && (!module.isEmpty()) && !solutions.equals(module) && !projects.equals(module))){
			return mapping.findForward("AuthError");//No I18N
		}

		logger.log(Level.INFO, "Search params : txt : {0}, module : {1}, "
				+ "searchsubModule : {2}", new Object[]{searchText, module, searchsubModule});//NO I18N

		// Picks the tab title shown by the list view. Solutions and projects build the resource
		// key from the module, for example "sdp.header.solutions". Unmatched modules use the raw
		// module string as the title.
		if(assets.equals(module) || workstation.equals(module)){
			request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.inventory"));
		} else if (cmdb.equals(module) || cis.equals(module)) {
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("ae.cmdb").trim());
		}
		else if(solutions.equals(module) || projects.equals(module)){
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header." + module).trim());
		} else {
			request.setAttribute("tabName", module);
		}
		request.setAttribute("globalSearchString", searchText);

		HashMap hm = new HashMap();
		// Wraps the text in asterisks for a contains-style match, so "mail" becomes "*mail*".
		hm.put("KEYWORD", "*" + searchText + "*");

		String forwardTo = null;
		logger.log(Level.INFO, "Module name in SearchNAction : {0}",module);
		// An empty module is treated as a request search, which matches the empty case allowed in
		// the requester gate above.
		if(REQUESTS.equals(module) || module.isEmpty() ){
			logger.log(Level.FINEST, "Module : Requests");//No I18N
			request.setAttribute("searchsubModule",searchsubModule);
			Long requestID = null;
			try {
				// Only numeric text yields an id, for example "1234" gives 1234. Text such as
				// "printer" throws, and the exception is swallowed, leaving requestID null.
				requestID = new Long(searchText);
			} catch (Exception e) {
			}
			// This is an exact, case-sensitive comparison, unlike the case-insensitive gate above.
			boolean isRequester = (ServiceDeskUtil.getInstance().getUserType()).equals("Requester");
			// For a request-id sub-module or a requester user, the code first tries to open the
			// request directly. When requestSearch returns null, it shows the list view with the
			// sub-module replaced by the localized default search label.
			if((searchsubModule != null && searchsubModule.equals(requestid)) || isRequester) {
				ActionForward requestaAF = requestSearch(requestID,isRequester,searchText);
				if(requestaAF != null) { 
					return requestaAF;
				}
				request.setAttribute("searchsubModule",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requestdefault.search").replaceAll("&#39;", "'"));
				forwardTo="woListView";//NO I18N
			} else if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
				forwardTo="woListView";//NO I18N
			} else {//on asset builds, requests are searched in the Asset module
				logger.log(Level.FINEST, "Module : Asset");
				forwardTo = "assetListView";
			}
		}
		else if (cmdb.equals(module) || cis.equals(module)) {
			logger.log(Level.FINE, "Module : CMDB");
			forwardTo = "searchCI";
		}
                else if (module.equals(ARCREQUESTS)) {
			logger.log(Level.FINEST, "Module : Archive Requests");
			request.setAttribute("searchsubModule",searchsubModule);
			Long requestID = null;
			try {
				requestID = new Long(searchText);
			} catch (Exception e) {
			}
			// Unlike the requests branch, this branch takes the user type from the session
			// attribute "userType".
			boolean isRequester = (request.getSession().getAttribute("userType").equals("Requester"));
			if((searchsubModule != null && searchsubModule.equals(requestid)) || isRequester) {
				ActionForward arcRequestAF = requestSearch(requestID,isRequester,searchText);
				if(arcRequestAF != null) { 
					return arcRequestAF;
				}
				// Whether or not a direct open was attempted, a miss always lands on the
				// archived-requests list.
				forwardTo="arcWoListView";//NO I18N
			} else {
				forwardTo="arcWoListView";//NO I18N
			}
		}
		else if (module.equals(workstation)) {
			logger.log(Level.FINEST, "Module : Workstation");
			// Both flags are set only for workstation searches; asset searches reach the same list
			// area without them.
			request.setAttribute("displayAll", "true");
			request.setAttribute("headerSearchForWSAndServer", "true");
			forwardTo = "listviewws";
		}
		else if (software.equals(module)) {
			logger.log(Level.FINEST, "Module : Software");
			forwardTo = "softwareListView";
		}
		else if(assets.equals(module) || module.equals("All Resources") || module.equals(resources)) {
			logger.log(Level.FINEST, "Module : Asset");
			forwardTo = "assetListView";
		}
		else if (module.equals("Users") || admin.equals(module)) {
			// Records "Admin" as the current tab for the logged-in user in the shared static map,
			// before forwarding to the user list.
			ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Admin");
			logger.log(Level.FINEST, "Module : Users");
			forwardTo = "userListView";
		}
		else if (purchase.equals(module)) {
			logger.log(Level.FINEST, "Module : Purchase");
			forwardTo = "poListView";
		}
		else if (module.equals(contract)) {
			logger.log(Level.FINEST, "Module : Contract");
			forwardTo = "contractListView";
		} 
		else if(projects.equals(module)) {
			logger.log(Level.FINEST, "Module : Projects");
			forwardTo = "projectListView";
		}
		else if(solutions.equals(module)) {
			logger.log(Level.FINEST, "Module : Solutions");
			forwardTo = "solutionListView";
			// When getUserId returns null, the target is the user's own solutions list. If search
			// fields were posted, they are stored in the session instead and forwardTo becomes
			// null.
			Long user_id = ServiceDeskUtil.getInstance().getUserId();
			if (user_id == null) {
				if(searchFields!=null) {
					request.getSession().setAttribute("Solution_Search_Fields", searchFields);
					forwardTo=null;
				} else {
					forwardTo = "mysolutionListView";//NO I18N
				}
			}
			logger.log(Level.INFO, "To be forwarded to : {0}", forwardTo);
			// A failure while writing the search to the system log is only logged and never blocks
			// the forward.
			try {
				String msg = "Search key : "+searchText;
				ServiceDeskUtil.getInstance().populateSystemLog("Solutions", "", msg, "", 2, 4);
			} catch( Exception se) {
				logger.log(Level.SEVERE, "Exception while trying to log search keys" , se);
			} 
			// This branch returns early, so it sets forwardedFromSearch instead of the
			// forwardedFrom attribute that other modules receive further down.
			request.setAttribute("forwardedFromSearch", searchText);
		        return mapping.findForward(forwardTo);
		}
		else if (support.equals(module)) {
			logger.log(Level.FINEST, "Module : System Log");
			forwardTo = "diagnosticsListView";
		}
		else if (module.startsWith(requester)) {
			logger.log(Level.FINEST, "Module : Requester");
			forwardTo = "userListView";
			if (searchText != null) {
				searchText = searchText.trim();
			}
			request.setAttribute("forwardedFrom", searchText);
			logger.log(Level.INFO, "forwardedFrom : setAttribute : {0}" , searchText);
			if (module.equals(requester+"Pop")) {
				ActionForward af = mapping.findForward(forwardTo);
				String path = af.getPath();
				// Uses "&" if the forward path already has a query string and "?" if not. So
				// "/a.do" becomes "/a.do?pop=true" and "/a.do?x=1" becomes "/a.do?x=1&pop=true".
				if (path.contains("?")) {
					path = path + "&pop=true";
				} else {
					path = path + "?pop=true";
				}
				return new ActionForward(path);
			}
			else if(module.startsWith(requester+"From")) {
				logger.log(Level.INFO, "module is here= {0}",module);
				// Maps the suffix after "From" to a fromModule name, and any unrecognized suffix
				// becomes WorkOrder. For UserGroups the rest of the module name is kept, so
				// requester+"FromUserGroupsOwner" gives "UserGroupsOwner".
				String fromModule = null;
				if(module.equals(requester+"FromQuickReq")){
					fromModule = "QuickReq";
				}
				else if(module.equals(requester+"FromScheduleRequest")){
					fromModule = "ScheduleRequest";
				}
				else if(module.equals(requester+"FromProblem")){
					fromModule = "Problem";
				}
				else if(module.equals(requester+"FromChange")){
					fromModule = "Change";
				}
				else if (module.startsWith(requester+"FromUserGroups")) {
					// Keeps the UserGroups part of the module name, which tells
					// which field opened the search
					fromModule = module.substring(module.indexOf("UserGroups"));

				}
				else if(module.startsWith(requester+"FromDepartment")){
					fromModule = "Department";
				}
				else if(module.equals(requester+"FromIntermediateEditing")){
					fromModule = "Intermediate_Editing";
				}
				else if(module.equals(requester+"FromWorkOrder_EMailCC")){
					fromModule = "WorkOrder_EMailCC";
				}
				else if(module.equals(requester+"FromreportingTo")){
					fromModule = "reportingTo";
				}
				else {
					fromModule = "WorkOrder";
				}

				ActionForward af = mapping.findForward("searchReqFromWO");
				String path = af.getPath();
				// Each branch appends fromModule and, for form-based callers, references to fields
				// of the calling page's form. Fixed names are appended as they are, while values
				// taken from the request are URL-encoded first.
				if (fromModule.equals("WorkOrder") || fromModule.equals("QuickReq")) {
					path = path + "?fromModule=" + fromModule + "&woReqName=document.WorkOrderForm.reqName&reqMobile=document.WorkOrderForm.contactNumber&reqDept=document.WorkOrderForm.location&woReqID=document.WorkOrderForm.reqID&reqWS=document.WorkOrderForm.workstationID";
				}
				else if (fromModule.equals("WorkOrder_EMailCC")){
					path = path + "?fromModule=" + fromModule;
				}
				else if (fromModule.equals("Intermediate_Editing")) {
					path = path + "?fromModule=" + fromModule;
				}
				else if (fromModule.equals("Problem")) {
					path = path + "?fromModule=" + fromModule + "&woReqName=document.ProblemForm.reqName&reqMobile=document.ProblemForm.contactNumber&reqDept=document.ProblemForm.location&woReqID=document.ProblemForm.reqID";
				}
				else if (fromModule.equals("Change")) {
					path = path + "?fromModule=" + fromModule + "&woReqName=document.ChangeForm.reqName&reqMobile=document.ChangeForm.contactNumber&reqDept=document.ChangeForm.location&woReqID=document.ChangeForm.reqID";
				}
				else if (fromModule.equals("ScheduleRequest")) {
					path = path + "?fromModule=" + fromModule + "&woReqName=document.ScheduleRequestForm.reqName&reqMobile=document.ScheduleRequestForm.contactNumber&reqDept=document.ScheduleRequestForm.location&woReqID=document.ScheduleRequestForm.reqID&reqWS=document.ScheduleRequestForm.workstationID";
				}
				else if (fromModule.startsWith("UserGroups")) {
					path = path + "?fromModule=" + XSSEncoder.getInstance().encodeURL(fromModule);
				}
				else if (fromModule.equalsIgnoreCase("Department")) {
					path = path + "?fromModule="+fromModule;
					String siteCheck = request.getParameter("showUserForSite");
					// showUserForSite is added only when present and non-empty.
					if(siteCheck != null && !"".equals(siteCheck)) {
						path = path + "&showUserForSite=" + XSSEncoder.getInstance().encodeURL(siteCheck);
					}
				}
				else if(fromModule.equals("reportingTo")){
					// excludeUID comes from the excludeUserid request parameter and is URL-encoded
					// before it is added.
					path = path + "?fromModule="+fromModule+"&excludeUID="+XSSEncoder.getInstance().encodeURL(excludeUserID);
				}
				return new ActionForward(path);
			}
			// Reached only by a requester module that has neither the Pop suffix nor a From
			// suffix.
			return mapping.findForward(forwardTo);
		}
		else if(PROBLEMS.equals(module))
		{
			logger.log(Level.INFO, "Module : Problem");
			forwardTo="problemListView";//NO I18N
		}
		else if(CHANGES.equals(module))
		{
			logger.log(Level.INFO, "Module : Change");
			forwardTo="changeListView";//NO I18N
		}
		else if(releases.equals(module))
		{
			logger.log(Level.INFO, "Module : Release");
			forwardTo="releaseListView";//NO I18N
		}
		else if (SITE.equals(module)) {
			logger.log(Level.INFO, "Module : Controller Site Configuration ListView");
			forwardTo="cntrlrSiteListView";
			String configID = request.getParameter("configID");
			String userConfigID = request.getParameter("userConfigID");
			String SELECTSITE = request.getParameter("SELECTSITE");
			ActionForward af = mapping.findForward(forwardTo);
			String path = af.getPath();
			path = path + "?configID="+configID+"&userConfigID="+userConfigID+"&SELECTSITE="+SELECTSITE;
		}
		// Each branch that does not return early passes through here, so its list view receives
		// the search text as forwardedFrom.
		request.setAttribute("forwardedFrom", searchText);
		logger.log(Level.FINE, "forwardedFrom : setAttribute : {0}" , searchText);
		if (forwardTo != null) {
			return mapping.findForward(forwardTo);
		}

		// Reached only when forwardTo is still null, meaning the module matched no branch.
		return mapping.findForward("solutionListView");
	}
	/**
	 * Loads the bridge implementation by class name on every call. It returns a direct path only
	 * for the first case that matches: the checkTrash call or requester flag, trash, a parent work
	 * order, an archived parent, or a merged archived request. Otherwise it returns null. Any
	 * exception is logged and also returns null, so callers fall back to a list view.
	 */
	private ActionForward requestSearch(Long requestID,Boolean isRequester,String searchText) throws Exception{	
		try{
		AeSdpBridgeInterface sdpBridge =(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		// A requester always gets the direct view path, even when the text was not numeric and
		// requestID is null. In that case the raw search text becomes woID.
		if((requestID != null && sdpBridge.checkTrash(requestID)) || isRequester){
			String path = "/WorkOrder.do?woMode=viewWO&woID=" + searchText;//NO I18N
			return new ActionForward(path);
		}
		else if (requestID!=null && sdpBridge.isTrashRequest(requestID)){
			// woMode appears twice in this path, first as trashWO and then as viewWO.
			String path = "/WorkOrder.do?woMode=trashWO&woMode=viewWO&woID="+searchText;//NO I18N
			return new ActionForward(path);
		}
		else if(requestID != null){
			// A non-null parent id means the request is opened by its searched id, not by the
			// parent id.
			Long parentWoId = sdpBridge.getParentWOId(requestID);
			if (parentWoId != null) { 
				String path = "/WorkOrder.do?woMode=viewWO&woID=" + searchText;//NO I18N
				return new ActionForward(path);
			} else {
				logger.log(Level.INFO, "Going to check if the request is archived : {0}", requestID);
				// If request 55 maps to archived id 40, the path is
				// "/SDArchiveWorkOrder.do?woMode=viewWO&woID=40", so the archived id replaces the
				// searched one.
				Long arcRequestId = sdpBridge.getParentArchivedRequest(requestID); //Check if the request ID is archived
				if (arcRequestId != null) { // Seems to be an archived request
					logger.log(Level.INFO, "The request seem to be archived.  Hence going to open archive request id : {0}", arcRequestId);
					String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID=" + arcRequestId;//NO I18N
					return new ActionForward(arcWoPath);
				} else {
					logger.log(Level.INFO, "Going to check if the merged request is archived : {0}", requestID);
					Long arcMergedRequestId = sdpBridge.getMergedArchivedRequest(requestID);//Check if the merged request ID is archived
					if (arcMergedRequestId != null) { // Seems to be a merged & archived request
						logger.log(Level.INFO, "The request seem to be merged & archived.  Hence going to open archive request id : {0}", arcMergedRequestId);
						String arcWoPath = "/SDArchiveWorkOrder.do?woMode=viewWO&woID=" + arcMergedRequestId;//NO I18N
						logger.log(Level.FINE, "PATH = {0}", arcWoPath);
						return new ActionForward(arcWoPath);
					} else {
						// Returning null tells the caller to show the list view instead.
						return null;
					}
				}
			}
		}
		else
			return null;
	} catch(Exception e){
		logger.log(Level.INFO, "Exception while searching Request sub module {0}" , e);
		return null;
	}
	}
}
