/*
 * Builds the query and criteria behind a task list view. fetchAndCacheSelectQuery starts from the
 * task select query and narrows it in order: to the entity the tasks belong to
 * (getAssociatedEntityDetails, appendModuleCriteria), then to a chosen or saved custom filter or
 * preview criteria (processFilterCriteria), then trash and support group criteria, and finally
 * adds sort columns. setCriteria and setSortColumn apply the search and sort state and pass
 * alisesMap to SearchSortController. That map is null until initAliasMap runs, and initAliasMap
 * runs at the start of fetchAndCacheSelectQuery. Along the way the request attributes
 * Task_Filter_Name and filter and the session attribute Task_Filter are set.
 */
package com.adventnet.servicedesk.tasks.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.action.SearchSortController;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDetailsListController extends SDTableRetrieverAction
{
	private static Logger logger = Logger.getLogger(TaskDetailsListController.class.getName());

	/**
	 * Holds seven aliases, each mapped to a table name, a column name and a third name. It is
	 * rebuilt on every fetchAndCacheSelectQuery call and shared with the later search and sort
	 * calls on this instance.
	 */
	private HashMap alisesMap = null;

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception {
		// Must run first, because setSortColumn and setCriteria read alisesMap.
		initAliasMap();
		HttpServletRequest req = viewCtx.getRequest();
		// A MODULE request parameter is stored as search state, so setCriteria later adds a
		// criterion on the MODULE select column.
		if(req.getParameter("MODULE")!=null){
			viewCtx.setStateParameter("SEARCH_COLUMN", "MODULE");
			viewCtx.setStateParameter("SEARCH_VALUE", req.getParameter("MODULE"));
		}
		String from = req.getParameter("from");
		if(from==null || "".equals(from)) {
			from = "HomeAllTasks";
		}
		SelectQuery query = TaskUtils.getInstance().getTaskSelectQuery();

		Criteria existingCrit = null;

		// Entity criteria come first; the filter criteria are then ANDed onto them inside
		// processFilterCriteria.
		existingCrit = appendModuleCriteria(existingCrit,from,viewCtx);
		existingCrit = processFilterCriteria(query, existingCrit, from, req, viewCtx);
		// Trash criteria for requests, releases and changes are added only for the default
		// all-tasks list.
		if("HomeAllTasks".equals(from)) {
			existingCrit = TaskScopeUtils.getInstance().addRequestTrashCriteria(existingCrit);
			existingCrit = TaskScopeUtils.getInstance().addReleaseTrashCriteria(existingCrit);
			existingCrit = TaskScopeUtils.getInstance().addChangeTrashCriteria(existingCrit);
		}
		String fromModule = req.getParameter("fromModule");
		// Once a dashboard request sets fromModule, later requests without that parameter keep the
		// dashboard mode through view state. Without a new filter parameter, they also keep the
		// last dashboard filter.
		if("Dashboard".equals(fromModule) || (fromModule==null && "Dashboard".equals(viewCtx.getStateParameter("fromModule")))){
			fromModule = "Dashboard";
			viewCtx.setStateParameter("fromModule", fromModule);
			viewCtx.setStateParameter("dashboardFilter", req.getParameter("filter")!=null?req.getParameter("filter"):viewCtx.getStateParameter("dashboardFilter"));
		}
		existingCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCriteriaForTask(query, existingCrit, "Dashboard".equals(fromModule));
		query.setCriteria(existingCrit);
		//sort tasks based on TaskIndex
		if(!"HomeAllTasks".equals(from) && !"project".equals(from)) {
			query.addSortColumn(new SortColumn("TaskDetails", "TASKINDEX", true));
		}
		//sort tasks based on ScheduledTime
		query.addSortColumn(new SortColumn("TaskDetails", "SCHEDULEDSTARTTIME", true));
		query.addSortColumn(new SortColumn("TaskDetails", "TASKID", true));

		query = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);

		return query;
	}


	/**
	 * Every task list view gets the product name as its title.
	 */
	public String getTitle(ViewContext vc) {
		return SDDataManager.getInstance().getProductName();
	}

	
	@Override
	public void setSortColumn(SelectQuery query , ViewContext viewCtx) throws Exception
    {
		// The parent sort is applied first, then SearchSortController adjusts it using alisesMap
		// with TaskDetails.TASKID as the default column.
		super.setSortColumn(query , viewCtx);
		SearchSortController.getInstance().setSortColumn(query,viewCtx,alisesMap,"TaskDetails", "TASKID");
    }
	
	/**
	 * Pairs comma-separated SEARCH_COLUMN names with SEARCH_VALUE entries by position. For
	 * example, columns "MODULE,STATUSID" with values "request" give MODULE the value "request" and
	 * STATUSID an empty value. Each search name matches at most one select column by alias.
	 */
	@Override
	public void setCriteria(SelectQuery query , ViewContext viewCtx)
	{
		try
		{
			String searchColumns = (String)viewCtx.getStateParameter("SEARCH_COLUMN");
			String searchValues = (String)viewCtx.getStateParameter("SEARCH_VALUE");
				Criteria criteria = query.getCriteria();
				if (searchColumns != null)
				{
					String[] columnNames = searchColumns.split(",");
				    String[] columnValues = searchValues.split(",");
				    int colSize = columnNames.length;
				    int valSize = columnValues.length;
				    List selectColumns = query.getSelectColumns();                   
				    int size = selectColumns.size();

				    for (int count = 0; count < colSize; count++)
				    {
				    	Criteria crit = null;
						for (int i = 0; i < size; i++)
						{
							Column column = (Column) selectColumns.get(i);
							int function = column.getFunction();
							// Columns that carry a function are rebuilt as plain columns with the
							// same table, name, alias and type, so the criterion targets the raw
							// column.
							if (function > 0)
							{
								int type = column.getType();
								column = new Column(column.getTableAlias(), column.getColumnName(), column.getColumnAlias());
								column.setType(type);
							}
							String columnAlias = column.getColumnAlias();
							String columnName = column.getColumnName();
							if (columnAlias == null)
							{
								columnAlias = columnName;
							}
							int compare = 0;
							int type = column.getType();
							// On VARCHAR columns the value is wrapped in asterisks and compared
							// with comparator 2. The later blanking or comma restoration still
							// overwrites or rewrites this wrapped value.
							Object value = count < valSize ? columnValues[count] : "";
						    if(type==Types.VARCHAR)
							{
						    	compare = 2;
						    	value = "*"+value+"*";
							}
							if (columnAlias.equals(columnNames[count]))
							{
								if (value != null)
								{
									// A column with no matching value position gets an empty
									// string, replacing the wrapped value.
									if ((colSize != valSize) && (count > valSize - 1))
									{
										value = "";
									}
									else if (((String) value).indexOf("&#44;") > -1)
									{
										value = ((String) value).replaceAll("&#44;", ",");
									}
								}
								crit = new Criteria(column, (Object) value, compare,false);
								// For SITEID, "-1" becomes a criterion against null, while "0" or
								// "null" adds no criterion for that column.
								if(columnAlias.equals("SITEID"))
								{
									if(((String) value).equals("-1"))
									{
										crit = new Criteria(column, null , 0);
									}
									else if(((String) value).equals("0") || ((String) value).equals("null"))
									{
										continue;
									}
								}
								if(criteria != null)
								{
									criteria = criteria.and(crit);
								}
								else
								{
									criteria = crit;
								}
								// Stops at the first matching select column, so duplicate aliases
								// produce only one criterion.
								break;
							}
						}
					    query.setCriteria(criteria);
					}
				    // Saving the search strings back into state keeps the search across later
				    // requests for this view.
				    viewCtx.updateStateParameter("SEARCH_COLUMN", searchColumns);
					viewCtx.updateStateParameter("SEARCH_VALUE", searchValues);
				    SearchSortController.getInstance().setCriteria(query,viewCtx,alisesMap);	
				}
		}
		catch(Exception e)
		{
			// On failure, the query keeps whatever criteria were set before the exception.
			e.printStackTrace();
		}
	}
	
	public void initAliasMap() throws Exception
	{
		alisesMap = new HashMap();
		alisesMap.put("CREATEDBY", new String[]{"TaskDetails","CREATEDBY","UserName"});
		alisesMap.put("STATUSID", new String[]{"TaskDetails","STATUSID","StatusName"});
		alisesMap.put("PRIORITYID", new String[]{"TaskDetails","PRIORITYID","PriorityName"});
		alisesMap.put("OWNERID", new String[]{"TaskDetails","OWNERID","UserName"});
		alisesMap.put("TASKTYPEID", new String[]{"TaskDetails","TASKTYPEID","TaskType"});
		alisesMap.put("GROUPID", new String[]{"TaskDetails","GROUPID","GroupName"});
		alisesMap.put("MILESTONEID", new String[]{"TaskToProjects","MILESTONEID","MilestoneTitle"});
		
	}
	
	/**
	 * Resolves the entity type and id, then checks that the parent entity exists; HomeAllTasks and
	 * account_tab are checked as "general". If the check fails or throws, a failed status is added
	 * to apiForm and the id is dropped. In that case the task criteria are built without an entity
	 * id.
	 */
	private Criteria appendModuleCriteria(Criteria existingCrit,String from,ViewContext viewCtx) throws Exception{
		HttpServletRequest req = viewCtx.getRequest();
		logger.log(Level.INFO,"from--->"+from);
		Map assocDetails = getAssociatedEntityDetails(viewCtx.getRequest(),from);
		from = (String) assocDetails.get("associatedEntity");
		Long assocEntityId = (Long) assocDetails.get("associatedEntityID");
		SDPAPIForm apiForm = (SDPAPIForm)req.getAttribute("apiForm");
		try{
			if(!TaskScopeUtils.getInstance().isParentEntityExists(!"HomeAllTasks".equals(from) && !"account_tab".equals(from)?from:"general",assocEntityId)){
				throw new Exception();
			}
		}catch(Exception e){
			apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("info", "sdp.api.getall.filter.module.failed"));
			assocEntityId = null;
		}
		return TaskScopeUtils.getInstance().getTaskListCriteria(from, assocEntityId,req.getParameter("scopeid"));
	}
	
	/**
	 * Picks the filter id by precedence. An explicit filter parameter comes first, then the
	 * dashboard filter if the previous state came from the dashboard. Next is the user's saved
	 * list_info filter, and otherwise "0" (all tasks). The label uses the resource bundle when it
	 * resolves the filter name, else the raw name.
	 */
	private Criteria processFilterCriteria(SelectQuery query, Criteria existingCrit, String from, HttpServletRequest req, ViewContext viewCtx) throws Exception {
    	String filterid = "0";
		SDResourceBundle bnd = new SDResourceBundle(req);
		Map<String, String> filterMap = CustomFilterUtil.getInstance().getFilterAsMap("task");
	  	String filteridparam = req.getParameter("filter");
	  	if(filteridparam == null) {
	  		Map previousStateMap = viewCtx.getPreviousState();
	  		if(previousStateMap != null && "Dashboard".equals(previousStateMap.get("fromModule"))) {
		  		// If no dashboardFilter is stored, String.valueOf yields the text "null", which
		  		// then goes through the explicit-filter branch.
		  		filteridparam = String.valueOf(viewCtx.getStateParameter("dashboardFilter"));
		  	}
	  	}
	  	if(filteridparam != null){
	  	// An id of "0" or one absent from the filter map keeps filterid at "0" but shows the
	  	// all-tasks label.
	  	if ("0".equalsIgnoreCase(filteridparam) || !filterMap.containsKey(filteridparam)){
	  		req.setAttribute("Task_Filter_Name", bnd.getString("common.alltasks"));
	  	}
	  	else {
	    	if(filterMap.containsKey(filteridparam)) {
	    		filterid = filteridparam;
	    		try{
	  				req.setAttribute("Task_Filter_Name", bnd.getString(filterMap.get(filterid)));
	  			}catch(Exception e){
	  				req.setAttribute("Task_Filter_Name", filterMap.get(filterid));
	  			}
	    	}
	    }
	  	}
	  	else{
	    	
	    	JSONObject listinfo = null;
	    	
	    	try {
	    		if("HomeAllTasks".equals(from))
	    		{
	    			from = "sidebar";
	    		}
	    		
	    		if("milestone".equals(from))
	    		{
	    			from = "project_" + from;
	    		}
	    		// The personalization key combines view, source and user. For example, from
	    		// "milestone" and user 5 give "taskview_project_milestone_5". A missing entry or
	    		// missing filter leaves filterid at "0".
	    		listinfo = new JSONObject(PersonalizationUtil.getInstance().getUserPersonalization("taskview_"+from+"_"+ServiceDeskUtil.getInstance().getUserId(), "list_info"));
	    		filterid = listinfo.get("filter").toString();
	    	}catch(Exception e) {
	    		//No entry present or filter not set
	    	}
	    	// JSON requests (getasjson=true) ignore the saved filter and fall back to all tasks.
	    	if(filterMap.containsKey(filterid) && !"true".equals(req.getParameter("getasjson")))
			{
	    		try{
	    				req.setAttribute("Task_Filter_Name", bnd.getString(filterMap.get(filterid)));
	  			}catch(Exception e){
	  				req.setAttribute("Task_Filter_Name", filterMap.get(filterid));
	  			}
				
			}
			else
			{
				filterid = "0";
				req.setAttribute("Task_Filter_Name", bnd.getString("common.alltasks"));
			}
	  	}
    	req.getSession().setAttribute("Task_Filter", filterid);
    	Criteria newCriteria = null;
		if(filterid != null && !"0".equals(filterid)) {
   			newCriteria = CustomFilterUtil.getInstance().getFilterCriteria(Long.parseLong(filterid), query);
    	}
		// Preview criteria replace any saved-filter criteria and are kept in view state, so later
		// pages of the same view reuse them.
		Object previewCriteriaData = req.getParameter("criteria");
		if(previewCriteriaData == null) {
			previewCriteriaData = viewCtx.getStateParameter("criteria");
		}
		if(previewCriteriaData != null) {
	    	newCriteria = CustomFilterUtil.getInstance().getFilterCriteria("task", new JSONArray((String)previewCriteriaData), query);
	    	viewCtx.setStateParameter("criteria", previewCriteriaData);
	    }
	    logger.log(Level.INFO,"********type1******"+filterid);
		if(existingCrit != null && newCriteria != null)
			existingCrit = existingCrit.and(newCriteria);
		else if(newCriteria != null)
			existingCrit = newCriteria;
		req.setAttribute("filter", filterid);
	    logger.log(Level.FINE,"********Criteria******"+existingCrit);
		return existingCrit;
    }

    /**
     * Every filter type is accepted.
     */
    protected boolean isValidFilterType(String type)  throws Exception{
        return true;
    }	  
	  
    /**
     * Builds two branches on MODULE over milestone and project. The first uses comparator 9 and is
     * ANDed with scopeCriteria, or used alone when scopeCriteria is null. The second uses
     * comparator 8 and is ANDed with project scope criteria for tasks. The two branches are ORed
     * together.
     */
    protected Criteria getCriteriaForHomeListView(Criteria scopeCriteria) throws Exception{
    	Criteria projNotCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"milestone","project"}, 9);
		Criteria projCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"milestone","project"}, 8);
		projCriteria = projCriteria.and(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", null, null));
		if(scopeCriteria != null){
			scopeCriteria = scopeCriteria.and(projNotCriteria);
		}
		else{
			scopeCriteria = projNotCriteria;
		}
		scopeCriteria = scopeCriteria.or(projCriteria);
		return scopeCriteria;
    }

    /**
     * An associatedEntityID parameter wins and keeps the given from. Otherwise the first present
     * parameter among request, project, milestone, problem, change and release sets both type and
     * id. For example, request=12&project=4 yields ("request", 12). With none present, the id is
     * null and from is unchanged. Non-numeric ids throw NumberFormatException.
     */
    private Map getAssociatedEntityDetails(HttpServletRequest req,String from) throws Exception{
		Map associatedEntityDetails = new HashMap();
		Object associatedEntityId = req.getParameter("associatedEntityID");
		Object requestObj = req.getParameter("request");
		Object projectObj = req.getParameter("project");
		Object milestoneObj = req.getParameter("milestone");
		Object problemObj = req.getParameter("problem");
		Object changeObj = req.getParameter("change");
		Object releaseObj = req.getParameter("release");

		if(associatedEntityId == null){
			if(requestObj != null ){					
				associatedEntityId = new Long(requestObj.toString());
				from = "request";
			}
			else if(projectObj != null ){
				associatedEntityId = new Long(projectObj.toString());
				from = "project";
			}
			else if(milestoneObj != null ){
				associatedEntityId = new Long(milestoneObj.toString());
				from = "milestone";
			}
			else if(problemObj != null ){
				associatedEntityId = new Long(problemObj.toString());
				from = "problem";
			}else if(changeObj != null ){
				associatedEntityId = new Long(changeObj.toString());
				from = "change";
			}
			else if(releaseObj != null ){
				associatedEntityId = new Long(releaseObj.toString());
				from = "release";
			}
		}

		// The id is a String when it came from associatedEntityID and a Long when it came from an
		// entity parameter, so both forms are converted to Long.
		Long assocID = associatedEntityId instanceof String ?new Long((String)associatedEntityId):(Long)associatedEntityId;
		associatedEntityDetails.put("associatedEntity",from);
		associatedEntityDetails.put("associatedEntityID",assocID);

		return associatedEntityDetails;
	}
}
