/*
 * Builds the database query behind the solutions list view. fetchAndCacheSelectQuery picks a
 * filter name from the request or the user's saved preference, then getSelectQuery adds conditions
 * in a fixed order: status, topic (only when no search text is present), search, and requester
 * visibility (only for users who are not technicians). The finished query is passed through
 * RelationalAPI and limited to a row range. The aliasMap field is filled during
 * fetchAndCacheSelectQuery and later passed to SearchSortController for sorting and column
 * criteria.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.action.SearchSortController;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SolutionsListViewController extends TableRetrieverAction {
    private static Logger logger = Logger.getLogger(SolutionsListViewController.class.getName());
    private HashMap alisesMap = null;
	
	/**
	 * Shared instance returned by getInstance; it is created on the first call and reused after
	 * that.
	 */
	private static SolutionsListViewController solutionsListViewController = null;

    public static SolutionsListViewController getInstance() throws Exception{
        if(solutionsListViewController == null){
        	solutionsListViewController=new SolutionsListViewController();
        }
        return solutionsListViewController;
    }
    
	public SolutionsListViewController() {
		super();
	}

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		// Clears any compiled column objects held in the view model before the query is rebuilt.
		viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
	    initAliasMap();
		String dataFor = null;
	    Long userID = ServiceDeskUtil.getInstance().getUserId();
	    // For a logged-in user the chosen view name is saved as a preference and then read back,
	    // so the choice carries over to later requests. Without a user it applies only to this
	    // call.
	    if(viewCtx.getStateParameter("viewName") != null){
	        if(userID == null){
	            dataFor = (String)viewCtx.getStateParameter("viewName");
	        }
	        else{
	        	ServiceDeskUtil.getInstance().setUserPreference(viewCtx.getRequest(), "Solution_List_PREFERENCE", (String)viewCtx.getStateParameter("viewName"));
	        }
	    }
	    if(userID != null){
	    	dataFor = ServiceDeskUtil.getInstance().getUserPreference(viewCtx.getRequest(), "Solution_List_PREFERENCE");	    	
	    }
	    // Example: a guest with no viewName reaches this line with dataFor still null and gets
	    // "AllSolutions".
	    if(dataFor == null){
	    	dataFor = "AllSolutions";
	    }
        return getSelectQuery(dataFor, viewCtx);
    }
	
	/**
	 * Returns null when filterType is null. Otherwise it combines conditions with AND onto the
	 * base query from SolutionDetailsUtil.
	 */
	public SelectQuery getSelectQuery(String filterType, ViewContext viewCtx) throws Exception {
		if(filterType == null){
			return null;
		}
		SelectQuery sqImpl = SolutionDetailsUtil.getInstance().getSolutionsSelectQuery();
		
		// Maps each list filter name to a solution status name. A filter not in this map, such as
		// "AllSolutions", adds no status criterion.
		Map  list_StatusFilterMap = new HashMap();
		list_StatusFilterMap.put("AllApprovedSolutions","Approved");
		list_StatusFilterMap.put("AllUnApprovedSolutions","UnApproved");
		list_StatusFilterMap.put("Approval_PendingSolutions","Approval Pending");
    	list_StatusFilterMap.put("RejectedSolutions", "Rejected");
    	
		Long listViewFilterStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId((String)list_StatusFilterMap.get(filterType));
		
		// Example: "RejectedSolutions" looks up the id for "Rejected" and limits Solution.STATUSID
		// to that value. This call replaces the criteria on the query, so it must run before the
		// other criteria are added with AND.
		if(list_StatusFilterMap.containsKey(filterType)){
			sqImpl.setCriteria(new Criteria(Column.getColumn("Solution", "STATUSID"),listViewFilterStatus,0));
		}
		// The search text comes from the request attribute first and from the view state parameter
		// second. applySearchCriteria uses the same lookup order.
		String searchText = (String) viewCtx.getRequest().getAttribute("SearchString");
		if(searchText == null){
			searchText = (String) viewCtx.getStateParameter("SearchString");
		}
		// Topic filtering applies only when no search is active
		if(searchText == null){
			applyTopicCriteria(sqImpl, viewCtx);
		}
		applySearchCriteria(sqImpl, viewCtx);
		// Users who are not technicians see only approved solutions that they are allowed to see.
		if(!"Technician".equals(HdServiceDeskUtil.getInstance().getUserType())){
			applyRequesterCriteria(sqImpl);
		}
		return getModifiedQuery(sqImpl);
	}
	
	/**
	 * Lets RelationalAPI rewrite the query and limits the result to the range starting at row 1
	 * with 25 rows.
	 */
	private SelectQuery getModifiedQuery(SelectQuery solutionQuery) throws Exception {
		SelectQuery modifiedQuery = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(solutionQuery);
		RelationalAPI.getInstance().getSelectSQL(modifiedQuery);
		modifiedQuery.setRange(new com.adventnet.ds.query.Range(1,25));
        
        return modifiedQuery;
    }

	/**
	 * Looks for the topic id in this order: request attribute, session attribute, the account's
	 * "PerferedTopicId" preference (only when a user id is present), then the view state
	 * parameter.
	 */
	private void applyTopicCriteria(SelectQuery solutionListQuery, ViewContext viewCtx) throws Exception {
        //Topic Id
		Long topicID = (Long) viewCtx.getRequest().getAttribute("TopicId");
		if(topicID == null){
			topicID = (Long)viewCtx.getRequest().getSession().getAttribute("TopicId");
		}
        if(topicID == null && HdServiceDeskUtil.getInstance().getUserId() != null && ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "PerferedTopicId") != null){
            topicID = new Long(ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "PerferedTopicId"));
        }
        if(topicID == null && viewCtx.getStateParameter("TopicId") != null){
			topicID = new Long((String)viewCtx.getStateParameter("TopicId"));
		}

        // A topic id of 0 is treated the same as no topic. Otherwise the id is saved in the view
        // state, and the list is limited to that topic plus all of its sub-topics, with the
        // selected topic added at index 0.
        if (topicID != null && topicID.longValue() != 0){
            viewCtx.setStateParameter("TopicId", topicID.toString());
            ArrayList subTopicIDs = TopicUtil.getInstance().getSubTopicIds(topicID);
            subTopicIDs.add(0,topicID);
            if (subTopicIDs != null){
                Criteria browseCriteria = new Criteria(Column.getColumn("Solution", "TOPICID"), subTopicIDs.toArray(), 8);
                solutionListQuery.setCriteria(solutionListQuery.getCriteria() != null ? solutionListQuery.getCriteria().and(browseCriteria) : browseCriteria);
             }
        }
    }
	
	private void applySearchCriteria(SelectQuery solutionListQuery, ViewContext viewCtx) throws Exception {
        //Search Criteria
        String searchText = (String) viewCtx.getRequest().getAttribute("SearchString");
        if(searchText == null){
			searchText = (String) viewCtx.getStateParameter("SearchString");
		}
        // The search text is kept in the view state so that later requests keep the search.
        // invokeSearch is expected to leave its result in the "SearchCriteria" request attribute.
        if (searchText != null) {
        	viewCtx.setStateParameter("SearchString", searchText);
            // For Search Results
            TopicDetailsAction.getInstance().invokeSearch(searchText, viewCtx.getRequest());
            Criteria searchCriteria = (Criteria) viewCtx.getRequest().getAttribute("SearchCriteria");
            // When the search produces no criteria, the code falls back to TOPICID -1, so an
            // active search still adds a restriction.
            if(searchCriteria == null){
            	searchCriteria = new Criteria(Column.getColumn("Solution", "TOPICID"),-1, 0);
            }
            solutionListQuery.setCriteria(solutionListQuery.getCriteria() != null ? solutionListQuery.getCriteria().and(searchCriteria) : searchCriteria);
         }
    }

	/**
	 * Uses the groups of the logged-in user.
	 */
	public void applyRequesterCriteria(SelectQuery solutionListQuery) throws Exception {
		applyRequesterCriteria(solutionListQuery,null);
	}
	
	/**
	 * Visible solutions must be public and approved, and must either have no user group or appear
	 * among the solutions permitted to the user's groups. An empty or null group list leaves only
	 * solutions with no user group.
	 */
	public void applyRequesterCriteria(SelectQuery solutionListQuery, Long userId) throws Exception {
		Criteria requesterCriteria = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"),Boolean.TRUE, 0);
		ArrayList usergp = new ArrayList();
		if (userId == null) {
			usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
		} else {
			usergp = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
		}
		logger.log(Level.FINE, "Permitted user groups:: {0}", usergp);
		Criteria userGroupCrit = new Criteria(Column.getColumn("SolutionInfo", "HAS_USER_GROUP"),Boolean.FALSE, 0);
		if (usergp != null && !usergp.isEmpty()) { 
			DerivedColumn solList = SolutionPermissionUtil.getInstance().getUserPermittedSolutions(usergp);
			userGroupCrit = userGroupCrit.or(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"),solList,8));
	    }
		requesterCriteria = requesterCriteria.and(userGroupCrit);	
		Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
        requesterCriteria = requesterCriteria.and(new Criteria(Column.getColumn("Solution", "STATUSID"),approveStatus, 0)); 
		solutionListQuery.setCriteria(solutionListQuery.getCriteria() != null ? solutionListQuery.getCriteria().and(requesterCriteria) : requesterCriteria);
	}
	
	/**
	 * The view title is the product name.
	 */
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}
	 @Override
	    public void setSortColumn(SelectQuery query, ViewContext viewCtx) {
	        super.setSortColumn(query, viewCtx);
	        SearchSortController.getInstance().setSortColumn(query, viewCtx, alisesMap);
	    }
	  /**
	   * Runs the base criteria first, then SearchSortController adds more using the same alias
	   * map.
	   */
	  public void setCriteria(SelectQuery query, ViewContext viewCtx){
	    super.setCriteria(query,viewCtx);
        SearchSortController.getInstance().setCriteria(query,viewCtx,alisesMap);
	  }
	   /**
	    * Each key maps to a three-string array: the SolutionInfo table, the column of the same
	    * name, and "UserName". This map is used to sort and filter the LASTUPDATEDBY and CREATEDBY
	    * columns.
	    */
	   private void initAliasMap() throws Exception{
	        alisesMap = new HashMap();
	        alisesMap.put("LASTUPDATEDBY", new String[]{"SolutionInfo","LASTUPDATEDBY","UserName"});
	        alisesMap.put("CREATEDBY", new String[]{"SolutionInfo","CREATEDBY","UserName"});
	    }
}
