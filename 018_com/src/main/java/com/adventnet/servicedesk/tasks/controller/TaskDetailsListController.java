package com.adventnet.servicedesk.tasks.controller;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.calvodex.servicedesk.common.action.SearchSortController;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TaskDetailsListController extends TableRetrieverAction {

    private static Logger logger = Logger.getLogger(TaskDetailsListController.class.getName());
    /**
     * Maps a column alias to a three-element array: table name, column name and a third name that
     * SearchSortController uses.
     */
    private HashMap alisesMap = null;

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
    	initAliasMap();
		HttpServletRequest req = viewCtx.getRequest();
		// A MODULE parameter becomes search state, so setCriteria later filters on the select
		// column whose alias is MODULE.
		if (req.getParameter("MODULE") != null) {
			viewCtx.setStateParameter("SEARCH_COLUMN", "MODULE");
			viewCtx.setStateParameter("SEARCH_VALUE", req.getParameter("MODULE"));
		}

		String from = req.getParameter("from");
		if (from == null || "".equals(from)) {
			from = "HomeAllTasks";
		}

		SelectQuery query = TaskUtils.getInstance().getTaskSelectQuery();
		Criteria existingCrit = null;
		// The module and scope criteria come first, so later steps combine with it through AND.
		existingCrit = appendModuleCriteria(existingCrit, from, req);

		existingCrit = processFilterCriteria(existingCrit, from, req);
		if ("HomeAllTasks".equals(from)) {
			existingCrit = TaskScopeUtils.getInstance().addRequestTrashCriteria(existingCrit);
		}

		query.setCriteria(existingCrit);

		// Lists other than the home and project lists sort by TASKINDEX first. Every list then
		// sorts by scheduled start time, with TASKID as the final tie-break.
		if (!"HomeAllTasks".equals(from) && !"project".equals(from)) {
			query.addSortColumn(new SortColumn("TaskDetails", "TASKINDEX", true));
		}
		query.addSortColumn(new SortColumn("TaskDetails", "SCHEDULEDSTARTTIME", true));
		query.addSortColumn(new SortColumn("TaskDetails", "TASKID", true));

		query = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);

		return query;
        }

    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) {
    	// The base class sorting runs first, then SearchSortController applies alias-based sorting
    	// on top of it.
    	super.setSortColumn(query, viewCtx);
    	SearchSortController.getInstance().setSortColumn(query, viewCtx, alisesMap);
    }

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		String searchColumns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
		String searchValues = (String) viewCtx.getStateParameter("SEARCH_VALUE");
		Criteria criteria = query.getCriteria();

		if (searchColumns != null) {
			// Columns are separated by commas and values by "#$#" ($ escaped for the regex), and
			// they pair by index. For example, "STATUSID,TITLE" with "2#$#disk" gives STATUSID
			// with 2 and TITLE with disk. There must be at least as many values as columns, or
			// indexing throws.
			String[] columnNames = searchColumns.split(",");
			String[] columnValues = searchValues.split("#\\$#");
			int colSize = columnNames.length;

			for (int count = 0; count < colSize; count++) {

				List selectColumns = query.getSelectColumns();
				int size = selectColumns.size();

				for (int i = 0; i < size; i++) {
					Column column = (Column) selectColumns.get(i);
					int function = column.getFunction();
					// A select column that carries a function is replaced by a plain copy with the
					// same table alias, name, alias and type, so the criterion tests the raw
					// column.
					if (function > 0) {

						int type = column.getType();
						column = new Column(column.getTableAlias(), column.getColumnName(), column.getColumnAlias());
						column.setType(type);

					}
					String columnAlias = column.getColumnAlias();
					String columnName = column.getColumnName();
					if (columnAlias == null) {
						columnAlias = columnName;
					}

					int compare = 0;
					int type = column.getType();

					String value = columnValues[count];
					// A VARCHAR column gets compare code 2 and a value wrapped in asterisks, so
					// disk becomes *disk*. Other types keep code 0 and the raw value.
					if (type == Types.VARCHAR) {
						compare = 2;
						value = '*' + columnValues[count] + '*';
					}
					if (columnAlias.equals(columnNames[count])) {
						Criteria crit = new Criteria(column, value, compare, false);
						// For SITEID, "-1" becomes a criterion on a null value, while "0" or
						// "null" skips the column so no site filter is added. The checks test the
						// value after any asterisk wrapping.
						if (columnAlias.equals("SITEID")) {
							if (value.equals("-1")) {
								crit = new Criteria(column, null, 0);
							} else if (value.equals("0") || value.equals("null")) {
								continue;
							}
						}
						if (criteria != null) {
							criteria = criteria.and(crit);
						} else {
							criteria = crit;
						}
						// Only the first select column whose alias matches is used for each search
						// column.
						break;
					}
				}
				query.setCriteria(criteria);
			}
			// The search state is saved again so it stays in effect on the next refresh of the
			// view.
			viewCtx.updateStateParameter("SEARCH_COLUMN", searchColumns);
			viewCtx.updateStateParameter("SEARCH_VALUE", searchValues);
			SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
		}
	}
    
    public void initAliasMap() throws Exception {
		alisesMap = new HashMap();
		alisesMap.put("CREATEDBY", new String[] {"TaskDetails","CREATEDBY","UserName"});
		alisesMap.put("STATUSID", new String[] {"TaskDetails","STATUSID","StatusName"});
		alisesMap.put("PRIORITYID", new String[] {"TaskDetails","PRIORITYID","PriorityName"});
		alisesMap.put("OWNERID", new String[] {"TaskDetails","OWNERID","UserName"});
		alisesMap.put("TASKTYPEID", new String[] {"TaskDetails","TASKTYPEID","TaskType"});
		alisesMap.put("GROUPID", new String[] {"TaskDetails","GROUPID","GroupName"});
		alisesMap.put("MILESTONEID", new String[] {"TaskToProjects","MILESTONEID","MilestoneTitle"});
	}

    private Criteria getModuleCriteria(String from, Long assocEntityId, HttpServletRequest request) throws Exception
	{
		// Maps each module name to its link table and id column. Project and milestone both use
		// TaskToProjects, with different id columns.
		HashMap map = new HashMap();
		map.put("request",new String[] {"WorkOrderToTaskDetails","WORKORDERID"});
		map.put("problem",new String[] {"ProblemToTaskDetails","PROBLEMID"});
		map.put("change",new String[] {"ChangeToTaskDetails","CHANGEID"});
		map.put("project",new String[] { "TaskToProjects","PROJECTID" });
		map.put("milestone",new String[] { "TaskToProjects","MILESTONEID" });
			
		// A request without getasjson always gets a criterion on the link column when the module
		// is known, even if the id is null. A request with getasjson needs a non-null id for that.
		// Otherwise tasks are matched on TaskDetails.MODULE equal to from, for example MODULE =
		// "HomeAllTasks".
		if((request.getParameter("getasjson") == null) && ((String[])map.get(from) != null))
		{
			return new Criteria(Column.getColumn(((String[])map.get(from))[0], ((String[])map.get(from))[1]), assocEntityId, 0);
		}
		else if((assocEntityId != null) && ((String[])map.get(from) != null))
		{
			return new Criteria(Column.getColumn(((String[])map.get(from))[0], ((String[])map.get(from))[1]), assocEntityId, 0);
		}
		else if(from != null)
		{
			return new Criteria(Column.getColumn("TaskDetails", "MODULE"), from, 0);
		}
		return null;
	}
    
   
    private Criteria appendModuleCriteria(Criteria existingCrit, String from, HttpServletRequest req)throws Exception {
		logger.log(Level.INFO, "from--->" + from);
		Criteria scopeCriteria = TaskScopeUtils.getInstance().getScopeCriteriaForUser();
		Long assocEntityId = null;
		Criteria moduleCrit = null;
		if (req.getParameter("associatedEntityID") != null) {
			assocEntityId = new Long(req.getParameter("associatedEntityID"));
		}
		// The session's apiForm is used only on the failure path below, so that path relies on it
		// being present.
		SDPAPIForm apiForm = (SDPAPIForm)req.getSession().getAttribute("apiForm");
		try {
			// HomeAllTasks is checked as "general". Any exception, including the one thrown for a
			// missing parent, records operation status "0" with an info message and drops the id,
			// so getModuleCriteria falls back as its rules describe.
			if(!TaskScopeUtils.getInstance().isParentEntityExists("HomeAllTasks".equals(from) ? "general" : from , assocEntityId))
			{
				throw new Exception();
			}			
		} catch(Exception e) {
			apiForm.getIOWrapper().addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("info", "sdp.api.getall.filter.module.failed"));
			assocEntityId =  null;
		}
		moduleCrit = getModuleCriteria(from, assocEntityId, req);
		if ("request".equals(from) || "problem".equals(from) || "change".equals(from)) {
			boolean hasAccess = TaskScopeUtils.getInstance().userAllowedToViewEntity(from, assocEntityId);
			// For request, problem and change lists, the user's task scope is added only when the
			// user cannot view the parent entity itself.
			if (!hasAccess) {
				logger.log(Level.INFO, "Technician has  no permission to view the from {0}.  Hence Task scoping is  applied.", assocEntityId);
				moduleCrit = (moduleCrit != null) ? moduleCrit.and(scopeCriteria) : scopeCriteria;
			}
		} else if ("project".equals(from)) {
			Criteria crit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", assocEntityId, null);
			if (crit != null) {
				moduleCrit = (moduleCrit != null) ? (moduleCrit.and(crit)) : crit;
			}
		} else if ("milestone".equals(from)) {
			// A non-empty scopeid parameter gives the project id. Otherwise the milestone's parent
			// project is looked up.
			Long scopeID = ((req.getParameter("scopeid") != null) && !("").equals(req.getParameter("scopeid"))) ? new Long(req.getParameter("scopeid")) : MileStoneUtil.getInstance().getParentProjectID(assocEntityId);
			Criteria crit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", scopeID, assocEntityId);
			if (crit != null) {
				moduleCrit = moduleCrit.and(crit);
			}
		} else {
			// For any other from value, including HomeAllTasks, the criterion from
			// getModuleCriteria is discarded and replaced by the project scope criteria built from
			// the user's scope.
			moduleCrit = TaskSummaryUtils.getInstance().getProjectScopeCriteria(scopeCriteria);
		}

		if (existingCrit != null) {
			existingCrit = existingCrit.and(moduleCrit);
		} else {
			existingCrit = moduleCrit;
		}
		return existingCrit;
	}
    

    private Criteria processFilterCriteria(Criteria existingCrit, String from, HttpServletRequest req) throws Exception {

		// The filter type comes from the TYPE parameter if given, else the session value, else the
		// saved user preference.
		String type = (String) req.getSession().getAttribute("TaskFilterName");
		if (type == null) {
			type = TaskSummaryUtils.getInstance().getUserPreferenceForTaskFilter();
		}
		if (req.getParameter("TYPE") != null)
			type = req.getParameter("TYPE");

		String changed = req.getParameter("CHANGED");
		// CHANGED=true saves the chosen type as the TASKDETAILS_VIEW preference for the current
		// account.
		if (changed != null && "true".equals(changed)) {
			UserPersonalizationAPI.setUserPreference("TASKDETAILS_VIEW", WebClientUtil.getAccountId(), type);
		}

		// Storing the type in the session keeps the filter for later requests that have no TYPE
		// parameter.
		req.getSession().setAttribute("TaskFilterName", type);
		Criteria newCriteria = TaskSummaryUtils.getInstance().getTaskCriteriaForType(type);
		logger.log(Level.INFO, "********type1******" + type);
		// A null criterion for the type leaves the existing criteria unchanged.
		if ((existingCrit != null) && (newCriteria != null)) {
			existingCrit = existingCrit.and(newCriteria);
		} else if (newCriteria != null) {
			existingCrit = newCriteria;
		}
		req.setAttribute("TASK_VIEW", type);
		logger.log(Level.FINE, "********Criteria******" + existingCrit);
		return existingCrit;
	}
}
