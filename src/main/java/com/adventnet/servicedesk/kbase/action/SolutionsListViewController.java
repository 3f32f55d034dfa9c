/*
 * Builds the paged SelectQuery behind the solutions list view, both for the web list and for JSON
 * calls that list solutions for a request. fetchAndCacheSelectQuery picks a view name from request
 * parameters, the user's saved preference, a request attribute or the "AllSolutions" default.
 * getSolutionsListQuery then starts from the base solutions query and adds status, topic or topic
 * group, search and requester visibility criteria before fixing the range. For JSON calls carrying
 * a requestID, getSolutionAssociationDetails runs first and leaves request attributes and a
 * "solutionid" state parameter that the later criteria steps read. The column alias map built on
 * each call is shared with the sort and criteria overrides.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.action.SearchSortController;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * getInstance hands out one lazily created instance, and alisesMap lives on that instance, so
 * every fetchAndCacheSelectQuery call rebuilds the map that the sort and criteria overrides then
 * read.
 */
public class SolutionsListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(SolutionsListViewController.class.getName());
	/**
	 * Column alias map passed to SearchSortController; it stays null until initAliasMap runs at
	 * the start of fetchAndCacheSelectQuery.
	 */
	private HashMap alisesMap = null;
	private static SolutionsListViewController solutionsListViewController=null;
	private static MessageUtil messageUtil=MessageUtil.getInstance();
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static SolutionsListViewController getInstance() throws Exception{
		if(solutionsListViewController==null){
			solutionsListViewController= new SolutionsListViewController();
		}
		return solutionsListViewController;
	}
	
	/**
	 * The view name is chosen in this order: the JSON filter or logged-in preference, then the
	 * "viewName" request attribute, then "AllSolutions". For example, a JSON call with
	 * filter=Rejected yields "RejectedSolutions", while a logged-in web call reads back the
	 * preference it may just have saved.
	 */
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
        initAliasMap();
        String dataFor = null;
		// Association details must be gathered before getListFilter, because they may set the
		// SearchString and viewName attributes that the later steps fall back on.
		if("true".equals((String) viewCtx.getRequest().getParameter("getasjson"))){
			   if(viewCtx.getRequest().getParameter("requestID") != null){
				   getSolutionAssociationDetails(viewCtx);
			   }
			   dataFor =  getListFilter(viewCtx);
		}else{
			   Long userID =   ServiceDeskUtil.getInstance().getUserId();
			   // An anonymous user takes the view name directly; a logged-in user has it saved as
			   // a preference and then always reads it back from that preference.
			   if(viewCtx.getStateParameter("viewName")!=null){
				   if(userID==null){
					   dataFor = (String) viewCtx.getStateParameter("viewName");
				   }else{
					   ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(), "Solution_List_PREFERENCE", (String) viewCtx.getStateParameter("viewName"));
				   }
				}
				if(userID !=null){
				   dataFor= ServiceDeskUtil.getInstance().getUserPreference(viewCtx.getRequest(), "Solution_List_PREFERENCE");
				}
		}
		
		// getSolutionAssociationDetails sets this attribute to "AllApprovedSolutions" when the
		// request is eligible, so it applies only when no filter parameter matched.
		if(dataFor == null)
		{
			dataFor = (String) viewCtx.getRequest().getAttribute("viewName");	
		}
		if(dataFor == null)
		{
			dataFor = "AllSolutions";
		}
		SelectQuery sdpQuery = getSolutionsListQuery(dataFor,viewCtx);
		// Without viewAllSolutions, rows must either have a status other than UnApproved or
		// Approval Pending, or be created by the current user; this clause is ANDed onto
		// everything built so far, so it can only narrow the result.
		if(!viewCtx.getRequest().isUserInRole("viewAllSolutions"))
		{
			//Hide unapproved and approval-pending solutions from users without viewAllSolutions.
			Long unApprovedStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
			Long approvalPendingStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approval Pending"); 			
			String[] Status = {unApprovedStatus.toString(),approvalPendingStatus.toString()};
			Criteria crit1 =  new Criteria(Column.getColumn("Solution","STATUSID"),Status,QueryConstants.NOT_IN);
			//All user will able to show solutions created by them.		       
			crit1 = crit1.or(new Criteria(Column.getColumn("SolutionInfo","CREATEDBY"),ServiceDeskUtil.getInstance().getUserId(),QueryConstants.EQUAL));
					      		     	
			Criteria allCriteria = sdpQuery.getCriteria();
			if(allCriteria !=  null)
			{				      		    	
				crit1 = allCriteria.and(crit1);
			}
						
			sdpQuery.setCriteria(crit1);
			logger.log(Level.FINE,"Solution query after adding restricted criteria is {0}",RelationalAPI.getInstance().getSelectSQL(sdpQuery));
		}		
		return sdpQuery;
    }
		
	/**
	 * Translates the JSON search and filter parameters into request state and returns a view name,
	 * or null when no known filter was given.
	 */
	private String getListFilter(ViewContext viewCtx) throws Exception{
		HttpServletRequest request = viewCtx.getRequest();
		// The only caller runs this when getasjson is "true", so the JSON names "search_string"
		// and "filter" are the ones in effect.
		final String searchParamName = request.getParameter("getasjson") != null? "search_string" : "SearchString";
		final String filterParamName = request.getParameter("getasjson") != null? "filter" : "viewName";
		// An empty value or the literal text "null" counts as no search.
		if(request.getParameter(searchParamName) != null && !"".equals(request.getParameter(searchParamName)) && !"null".equals(request.getParameter(searchParamName)))
		{
			String searchString = request.getParameter(searchParamName);
			request.setAttribute("SearchString", searchString);
		}
		if(request.getParameter(filterParamName) != null && !"".equals(request.getParameter(filterParamName))){
			Map list_StatusFilterMap = new HashMap();
			list_StatusFilterMap.put("approved","AllApprovedSolutions");
			list_StatusFilterMap.put("unapproved","AllUnApprovedSolutions");
			list_StatusFilterMap.put("approval pending","Approval_PendingSolutions");
			list_StatusFilterMap.put("rejected","RejectedSolutions");
			// The filter is lowercased before lookup, so "Approval Pending" becomes "approval
			// pending" and maps to "Approval_PendingSolutions"; unknown values fall through to
			// null.
			String filter =  request.getParameter(filterParamName).toLowerCase();
			if(list_StatusFilterMap.containsKey(filter)){
			   return (String)list_StatusFilterMap.get(filter);
			}
		}
		return null;
	}
	
	private SelectQuery getSolutionsListQuery(String filterType,ViewContext viewCtx) throws Exception
	{
		// fetchAndCacheSelectQuery always supplies a default, so a null filter does not reach this
		// point from there.
		if(filterType == null){
			return null;
		}

		SelectQuery sqImpl = (SolutionDetailsUtil.getInstance()).getSolutionsSelectQuery();
		Map list_StatusFilterMap = new HashMap();
		list_StatusFilterMap.put("AllApprovedSolutions","Approved");
		list_StatusFilterMap.put("AllUnApprovedSolutions","UnApproved");
		list_StatusFilterMap.put("Approval_PendingSolutions","Approval Pending");
		list_StatusFilterMap.put("RejectedSolutions","Rejected");
		Long listViewFilterStatus  = (SolutionDetailsUtil.getInstance()).getSolutionStatusId((String)list_StatusFilterMap.get(filterType));
		// Only the four status views add a status clause; "AllSolutions" and other names leave the
		// base query's criteria as they are.
		if(list_StatusFilterMap.containsKey(filterType))
		{
			sqImpl.setCriteria(new Criteria(Column.getColumn("Solution", "STATUSID"),listViewFilterStatus, QueryConstants.EQUAL));
		}
		String searchText = (String)viewCtx.getRequest().getAttribute("SearchString");
		if (searchText == null) {
			searchText = (String) viewCtx.getStateParameter("SearchString");
		}
		// With an MSP license and a TopicGroupId attribute, topic group browsing wins; otherwise
		// topic browsing runs only when there is no search text, so searching spans all topics.
		if(ServiceDeskUtil.getInstance().isMSPLicense() && viewCtx.getRequest().getAttribute("TopicGroupId")!=null)
		{
			applyTopicGroupCriteria(sqImpl, viewCtx);
		}
		else if (searchText == null) {
			applyTopicCriteria(sqImpl, viewCtx);
		}
		applySearchCriteria(sqImpl, viewCtx);
		// Anyone who is not a Technician is limited to public, group-permitted, approved
		// solutions.
		if(!"Technician".equals(HdServiceDeskUtil.getInstance().getUserType())){
			applyRequesterCriteria(sqImpl);
		}
		// This replaces every clause built so far with the single condition SOLUTIONID = -1;
		// getSolutionAssociationDetails sets solutionid to "-1" when the association check fails,
		// as does a logged-in user lacking ViewSolutions.
		if ((ServiceDeskUtil.getInstance().getUserId() != null && !ServiceDeskUtil.getInstance()
				.isUserContainsRole("ViewSolutions"))
				|| viewCtx.getStateParameter("solutionid") != null && viewCtx.getStateParameter("solutionid").equals("-1")) {
			Criteria crit = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), new Long(-1l), QueryConstants.EQUAL);
			sqImpl.setCriteria(crit);
		}
		
		return getModifiedQuery(sqImpl);
	}
	
	private SelectQuery getModifiedQuery(SelectQuery solutionQuery) throws Exception
	{
		SelectQuery modifiedQuery = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(solutionQuery);
		RelationalAPI.getInstance().getSelectSQL(modifiedQuery);
		// The returned query always carries Range(1, 25) at this point.
		modifiedQuery.setRange(new Range(1, 25));
		return modifiedQuery;
	}

	/**
	 * Restricts the list to a topic and its sub topics, and removes solutions already associated
	 * with the request.
	 */
	private void applyTopicCriteria(SelectQuery solutionListQuery, ViewContext viewCtx) throws Exception {
		Long topicID = null;
		ArrayList associatedSolution = (ArrayList) viewCtx.getRequest().getAttribute("associatedSolutionIDs");
		topicID = (Long) viewCtx.getRequest().getAttribute("TopicId");
		// The topic id is taken from the request attribute, then the session, then the user's
		// "PerferedTopicId" preference, then the view state, stopping at the first non-null value.
		if (topicID == null) {
			topicID = (Long) viewCtx.getRequest().getSession().getAttribute("TopicId");
		}
		if (topicID == null && HdServiceDeskUtil.getInstance().getUserId() != null
				&& ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId(), "PerferedTopicId") != null) {
			topicID = new Long(ServiceDeskUtil.getInstance().getUserPreference(
					ServiceDeskUtil.getInstance().getAccountId(), "PerferedTopicId"));

		}
		if (topicID == null && viewCtx.getStateParameter("TopicId") != null) {
			topicID = new Long(((String) viewCtx.getStateParameter("TopicId")));
		}

		// A topic id of 0 is treated the same as no topic.
		if (topicID != null && topicID != 0) {
			viewCtx.setStateParameter("TopicId", topicID.toString());
			ArrayList subTopicIDs = TopicUtil.getInstance().getSubTopicIds(topicID);
			// The parent topic is put first in the list, so topic 5 with sub topics 7 and 9 yields
			// TOPICID IN (5, 7, 9).
			subTopicIDs.add(0, topicID);
			if (subTopicIDs != null) {
				Criteria browseCriteria = new Criteria(Column.getColumn("Solution", "TOPICID"), subTopicIDs.toArray(),
						QueryConstants.IN);
				solutionListQuery.setCriteria((solutionListQuery.getCriteria() != null ? (solutionListQuery
						.getCriteria().and(browseCriteria)) : browseCriteria));
			}
		}
		// associatedSolutionIDs is set by getSolutionAssociationDetails, so this exclusion applies
		// only to JSON calls made for a request.
		if (associatedSolution != null && !associatedSolution.isEmpty()) {

			Criteria criteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), associatedSolution.toArray(),
					QueryConstants.NOT_IN);
			solutionListQuery.setCriteria((solutionListQuery.getCriteria() != null ? (solutionListQuery.getCriteria()
					.and(criteria)) : criteria));
		}
}
    private void applyTopicGroupCriteria(SelectQuery solutionListQuery, ViewContext viewCtx) throws Exception 
    {
		Long tgID = (Long) viewCtx.getRequest().getAttribute("TopicGroupId");
		if (tgID != null && tgID != 0) 
		{
			ArrayList topicIDs = TopicUtil.getInstance().getTopicsFromGroup(tgID);
			// A group with no topics adds no clause, so the list is not limited by topic at all.
			if(!topicIDs.isEmpty())
			{
				Criteria browseCriteria = new Criteria(Column.getColumn("Solution", "TOPICID"), topicIDs.toArray(),
						QueryConstants.IN);
				solutionListQuery.setCriteria((solutionListQuery.getCriteria() != null ? (solutionListQuery.getCriteria().and(browseCriteria)) : browseCriteria));
			}
		}
	}
	/**
	 * Runs the shared search through TopicDetailsAction and ANDs the criteria it leaves in the
	 * "SearchCriteria" request attribute onto the query.
	 */
	private void applySearchCriteria(SelectQuery solutionListQuery, ViewContext viewCtx) throws Exception {
		String searchText = (String) viewCtx.getRequest().getAttribute("SearchString");
		String searchField = null;
		if (searchText == null) {
			searchText = (String) viewCtx.getStateParameter("SearchString");
		}
		if (searchText != null) {
			String plainSearchText = searchText;
			// The search field prefix comes from the request attribute, then the user preference,
			// then the session; for example "Entire_Content:" plus "printer" gives
			// "Entire_Content:printer".
			if (HdServiceDeskUtil.getInstance().getUserId() != null
					&& viewCtx.getRequest().getAttribute("Solution_Search_Fields") != null) {
				searchField = (String) viewCtx.getRequest().getAttribute("Solution_Search_Fields");
				searchText = searchField.concat(searchText);
			} else if (HdServiceDeskUtil.getInstance().getUserId() != null
					&& ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId(),
							"Solution_Search_Fields") != null) {
				searchField = ServiceDeskUtil.getInstance().getUserPreference(
						ServiceDeskUtil.getInstance().getAccountId(), "Solution_Search_Fields");
				searchText = searchField.concat(searchText);
			} else if (viewCtx.getRequest().getSession().getAttribute("Solution_Search_Fields") != null) {
				searchField = (String) viewCtx.getRequest().getSession().getAttribute("Solution_Search_Fields");
				searchText = searchField.concat(searchText);
			}
			// The unprefixed text is what goes into the view state, so the prefix is never saved
			// there.
			viewCtx.setStateParameter("SearchString", plainSearchText);
			TopicDetailsAction.getInstance().invokeSearch(searchText, viewCtx.getRequest(), viewCtx);
			Criteria searchCriteria = (Criteria) viewCtx.getRequest().getAttribute("SearchCriteria");
			// If the search leaves no criteria, TOPICID = -1 is used in its place.
			if (searchCriteria == null) {
				searchCriteria = new Criteria(Column.getColumn("Solution", "TOPICID"), new Integer(-1), QueryConstants.EQUAL);
			}
			solutionListQuery.setCriteria((solutionListQuery.getCriteria() != null) ? (solutionListQuery.getCriteria()
					.and(searchCriteria)) : searchCriteria);
		}
	}

	/**
	 * A null user id makes the two-argument form use the logged-in user's groups.
	 */
	public void applyRequesterCriteria(SelectQuery solutionListQuery) throws Exception {
		applyRequesterCriteria(solutionListQuery, null);
	}
	/**
	 * Adds ISPUBLIC = true AND (HAS_USER_GROUP = false OR SOLUTIONID IN the group-permitted
	 * solutions) AND status Approved.
	 */
	public void applyRequesterCriteria(SelectQuery solutionListQuery, Long userId) throws Exception {
		Criteria requesterCriteria = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
		ArrayList usergp = new ArrayList();
		if (userId == null) {
			usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
		} else {
			usergp = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
		}
		logger.log(Level.FINE, "Permitted user groups:: {0}", usergp);
		Criteria userGroupCrit = new Criteria(Column.getColumn("SolutionInfo", "HAS_USER_GROUP"), Boolean.FALSE, QueryConstants.EQUAL);
		// With no user groups, only solutions that have no user group restriction pass.
		if (usergp != null && !usergp.isEmpty()) {
			DerivedColumn solList = SolutionPermissionUtil.getInstance().getUserPermittedSolutions(usergp);
			userGroupCrit = userGroupCrit.or(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), solList, QueryConstants.IN));
		}
		requesterCriteria = requesterCriteria.and(userGroupCrit);
		Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
		requesterCriteria = requesterCriteria.and(new Criteria(Column.getColumn("Solution", "STATUSID"), approveStatus,
				QueryConstants.EQUAL));
		solutionListQuery.setCriteria((solutionListQuery.getCriteria() != null) ? (solutionListQuery.getCriteria()
				.and(requesterCriteria)) : requesterCriteria);
	}
	
	public String getTitle(ViewContext vc) 
	{
		return SDDataManager.getInstance().getProductName();
	}
	
	/**
	 * The framework's sort is applied first, then SearchSortController adjusts it using the alias
	 * map.
	 */
	public void setSortColumn(SelectQuery query,ViewContext viewCtx) throws Exception 
	{
		super.setSortColumn(query,viewCtx);		
		SearchSortController.getInstance().setSortColumn(query,viewCtx,alisesMap);		
    }
	
	/**
	 * The framework's criteria are applied first, then SearchSortController adds its own using the
	 * alias map.
	 */
	public void setCriteria(SelectQuery query,ViewContext viewCtx) 
	{
		super.setCriteria(query,viewCtx);
		SearchSortController.getInstance().setCriteria(query,viewCtx,alisesMap);
	}
	
	/**
	 * Each key maps to a three-element array of table name, column name and a third name, in the
	 * form SearchSortController reads.
	 */
	private void initAliasMap() throws Exception {
		alisesMap = new HashMap();
		
		alisesMap.put("LASTUPDATEDBY",new String[]{"SolutionInfo","LASTUPDATEDBY","UserName"});
		alisesMap.put("CREATEDBY",new String[]{"SolutionInfo","CREATEDBY","UserName"});
		alisesMap.put("TOPICID",new String[]{"Solution", "TOPICID","TopicName"});
		alisesMap.put("STATUSID",new String[]{"Solution", "STATUSID","SolutionStatus"});
	}
	
	/**
	 * Checks whether solutions may be listed for the given request and prepares request attributes
	 * for the later query steps.
	 */
	private void getSolutionAssociationDetails(ViewContext viewCtx) throws Exception{
	    Long statusID = null;
	     String status = null;
		// The requestID is parsed outside the try block, so a non-numeric value makes new Long
		// throw NumberFormatException out of fetchAndCacheSelectQuery.
		Long requestID = new Long(viewCtx.getRequest().getParameter("requestID"));
		SDPAPIForm apiForm = (SDPAPIForm) viewCtx.getRequest().getAttribute("apiForm");
		Long topicID = null;
		DataObject personalityDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(requestID);
		// Without a WorkOrderStates row the status stays null, and the resolved/closed check below
		// is skipped.
		if (personalityDO.containsTable("WorkOrderStates")) {
				Row wosRow = personalityDO.getRow("WorkOrderStates");
				statusID = (Long) wosRow.get("STATUSID");
				status = SDUtil.getInstance().getStatusInternalName(statusID, null);
		}
		// A TopicId parameter is copied to the request attribute read by applyTopicCriteria, and
		// it also stops the automatic search below.
		if(viewCtx.getRequest().getParameter("TopicId") != null){
			topicID = new Long(viewCtx.getRequest().getParameter("TopicId"));
			viewCtx.getRequest().setAttribute("TopicId", topicID);
			}
		apiForm.setEntity("solutions");
		try{
			// The caller must be a Technician holding both the ViewRequests and ViewSolutions
			// roles.
			if(!HdServiceDeskUtil.getInstance().getUserType().equalsIgnoreCase("Technician") || !HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") || !HdServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions") ){
				 logger.log(Level.INFO, "UNAUTHORIZED ACCESS");
				 throw MessageUtil.getInstance().constructNotAuthorizedSDException();
		    }
			else if(status != null && ("Resolved".equalsIgnoreCase(status) || "closed".equalsIgnoreCase(status))){
				ServiceDeskException sde = new ServiceDeskException();
				sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.api.solution.association.request.resolvedorclosed"));
				logger.log(Level.INFO, "SOLUTION SUGGESTIONS NOT LISTED FOR RESOLVED/CLOSED REQUEST");
				throw sde;
			}
			else if(SolutionAssociationUtil.getInstance().isRequestViewable(requestID) && !SolutionAssociationUtil.getInstance().isTrashRequest(requestID) && !SolutionAssociationUtil.getInstance().isArchiveRequest(requestID)){
			  ArrayList<Long> solutionIDs = SolutionAssociationUtil.getInstance().getAssociatedSolutionIDs(requestID);
				viewCtx.getRequest().setAttribute("associatedSolutionIDs", solutionIDs);
				// With no search text and no topic, the request's own search string is searched
				// across the entire content.
				if(((viewCtx.getRequest().getParameter("search_string") == null || "".equals(viewCtx.getRequest().getParameter("search_string")) || "null".equals(viewCtx.getRequest().getParameter("search_string"))) && topicID == null)){
					String searchString = SolutionAssociationUtil.getInstance().getSearchString(requestID);
					viewCtx.getRequest().setAttribute("SearchString", searchString);
					viewCtx.getRequest().setAttribute("Solution_Search_Fields", "Entire_Content:");
				}
				viewCtx.getRequest().setAttribute("viewName", "AllApprovedSolutions");
			}
		}
		catch(Exception e){
			// A ServiceDeskException's message is added to the API form as status "0"; any other
			// exception is only logged.
			if(e instanceof ServiceDeskException){
				apiForm.addOperationStatus("0", ((ServiceDeskException) e).getStatusMessageForm());
			}
			else{
				logger.log(Level.INFO, "Exception in get_all operation of solution to request association ---> " + e.getMessage());
				e.printStackTrace();
			}
			// Setting solutionid to "-1" makes getSolutionsListQuery replace all criteria with
			// SOLUTIONID = -1.
			viewCtx.setStateParameter("solutionid", "-1");
		}
		
	}
}
