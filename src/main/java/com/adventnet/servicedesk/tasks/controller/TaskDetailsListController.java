/*
 * Builds the database query behind a task list view and applies column searches to it.
 * fetchAndCacheSelectQuery first turns request parameters into scope criteria for the associated
 * record, such as a request, project, milestone, problem or change. It then ANDs in a saved or
 * preview custom filter, plus trash and support-group criteria, and adds sort columns. setCriteria
 * later turns the comma-separated SEARCH_COLUMN/SEARCH_VALUE view-state pair into per-column
 * criteria. Both setCriteria and setSortColumn hand alisesMap to SearchSortController, and that
 * field stays null until initAliasMap runs at the start of fetchAndCacheSelectQuery.
 */
package com.adventnet.servicedesk.tasks.controller;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

public class TaskDetailsListController extends SDTableRetrieverAction {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(TaskDetailsListController.class.getName());
    /**
     * Maps a column alias to a three-element array of table, column and lookup name for
     * SearchSortController; rebuilt on every fetchAndCacheSelectQuery call and null before the
     * first one.
     */
    private HashMap alisesMap = null;

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        // Runs first so the alias map exists on this instance before the sort and search hooks
        // read it.
        initAliasMap();
        HttpServletRequest req = viewCtx.getRequest();
        // A MODULE request parameter is stored as a one-column search in view state, so
        // setCriteria later adds a MODULE condition for it.
        if (req.getParameter("MODULE") != null) {
            viewCtx.setStateParameter("SEARCH_COLUMN", "MODULE");
            viewCtx.setStateParameter("SEARCH_VALUE", req.getParameter("MODULE"));
        }

        // A missing or empty "from" falls back to HomeAllTasks, which is also the value that
        // enables the trash criteria and skips the TASKINDEX sort below.
        String from = req.getParameter("from");
        if (from == null || "".equals(from)) {
            from = "HomeAllTasks";
        }

        SelectQuery query = TaskUtils.getInstance().getTaskSelectQuery();
        Criteria existingCrit = null;

        // Scope criteria come first and the filter is ANDed onto them. The remapping of "from"
        // inside appendModuleCriteria only changes that method's copy, so the checks below still
        // see the request value.
        existingCrit = appendModuleCriteria(existingCrit, from, viewCtx);

        existingCrit = processFilterCriteria(query, existingCrit, from, req, viewCtx);

        if ("HomeAllTasks".equals(from)) {
            existingCrit = TaskScopeUtils.getInstance().addRequestTrashCriteria(existingCrit);
        }
        String fromModule = req.getParameter("fromModule");
        // The support-group criteria get true only when fromModule is exactly "Dashboard".
        existingCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCriteriaForTask(query, existingCrit, "Dashboard".equals(fromModule));

        query.setCriteria(existingCrit);
        // For example, from=request sorts by TASKINDEX, SCHEDULEDSTARTTIME, then TASKID, while
        // HomeAllTasks and project start at SCHEDULEDSTARTTIME.
        if (!"HomeAllTasks".equals(from) && !"project".equals(from)) {
            query.addSortColumn(new SortColumn("TaskDetails", "TASKINDEX", true));
        }
        query.addSortColumn(new SortColumn("TaskDetails", "SCHEDULEDSTARTTIME", true));
        query.addSortColumn(new SortColumn("TaskDetails", "TASKID", true));
        // The query returned is the one produced by getModifiedQuery, not the locally built
        // instance.
        query = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(query);
        return query;
    }

    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        // The base class sort is applied before the alias-aware sort so both act on the same
        // query.
        super.setSortColumn(query, viewCtx);
        SearchSortController.getInstance().setSortColumn(query, viewCtx, alisesMap);
    }

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        // The two state values are parallel comma-separated lists: the value at index i belongs to
        // the column name at index i.
        String searchColumns = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
        String searchValues = (String) viewCtx.getStateParameter("SEARCH_VALUE");
        Criteria criteria = query.getCriteria();
        if (searchColumns != null) {
            String[] columnNames = searchColumns.split(",");
            String[] columnValues = searchValues.split(",");

            int colSize = columnNames.length;
            int valSize = columnValues.length;

            List selectColumns = query.getSelectColumns();
            int size = selectColumns.size();
            // For each requested name, scans the select columns for one whose alias, or name when
            // the alias is null, matches, adds at most one criterion, then breaks to the next
            // name.
            for (int count = 0; count < colSize; count++) {
                for (int i = 0; i < size; i++) {
                    Column column = (Column) selectColumns.get(i);
                    int function = column.getFunction();
                    // A column carrying a function is rebuilt as a plain column with the same
                    // table, name, alias and type, so the criterion targets the raw column.
                    if (function > 0) {
                        int type = column.getType();
                        column = new Column(column.getTableAlias(), column.getColumnName(), column.getColumnAlias()); //No I18N
                        column.setType(type);
                    }
                    String columnAlias = column.getColumnAlias();
                    String columnName = column.getColumnName();

                    if (columnAlias == null) {
                        columnAlias = columnName;
                    }

                    int compare = 0;
                    int type = column.getType();
                    // Names with no matching value get an empty string.
                    String value = count < valSize ? columnValues[count] : "";
                    // VARCHAR columns use comparator 2 with the value wrapped in asterisks, so
                    // "disk" becomes "*disk*"; other types use 0 and the raw value.
                    if (type == Types.VARCHAR) {
                        compare = 2;
                        value = "*" + value + "*";
                    }
                    if (columnAlias.equals(columnNames[count])) {
                        if (value != null) {
                            // With columns "A,B" and values "x", count 1 resets the value to ""
                            // here, undoing any asterisk wrapping.
                            if (colSize != valSize && count > valSize - 1) {
                                value = "";
                            } else {
                                if (value.indexOf("&#44;") > -1) {
                                    value = value.replaceAll("&#44;", ","); //No I18N // Critieria values allows , as batch value separation, server doesnt know whether , is running as comma or value separation, so passing it as &#44; hexadecimal and converting back here. Added to send values that contain comma as it is.
                                }
                            }
                        }
                        Criteria crit = new Criteria(column, value, compare, false);
                        // The SITEID checks compare the prepared value, so they only match when
                        // SITEID is not VARCHAR. "-1" becomes an equality with null, and "0" or
                        // "null" add nothing; continue moves on to the next select column instead
                        // of breaking.
                        if (columnAlias.equals("SITEID")) {
                            if (value.equals("-1")) {
                                crit = new Criteria(column, null, QueryConstants.EQUAL);
                            } else if (value.equals("0") || value.equals("null")) {
                                continue;
                            }

                        }
                        // Every search criterion is ANDed onto whatever the query already holds,
                        // including the scope and filter criteria.
                        if (criteria != null) {
                            criteria = criteria.and(crit);
                        } else {
                            criteria = crit;
                        }
                        break;
                    }

                }
                query.setCriteria(criteria);
            }
            // The unchanged lists are written back to state so the search persists;
            // SearchSortController then adds criteria for aliased lookup columns.
            viewCtx.updateStateParameter("SEARCH_COLUMN", searchColumns);
            viewCtx.updateStateParameter("SEARCH_VALUE", searchValues);
            SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
        }
    }

    /**
     * Each key is a column alias. The array holds table, column and lookup name; MILESTONEID is
     * the only entry on TaskToProjects.
     */
    public void initAliasMap() throws Exception {
        alisesMap = new HashMap();
        alisesMap.put("CREATEDBY", new String[]{"TaskDetails", "CREATEDBY", "UserName"});
        alisesMap.put("STATUSID", new String[]{"TaskDetails", "STATUSID", "StatusName"});
        alisesMap.put("PRIORITYID", new String[]{"TaskDetails", "PRIORITYID", "PriorityName"});
        alisesMap.put("OWNERID", new String[]{"TaskDetails", "OWNERID", "UserName"});
        alisesMap.put("TASKTYPEID", new String[]{"TaskDetails", "TASKTYPEID", "TaskType"});
        alisesMap.put("GROUPID", new String[]{"TaskDetails", "GROUPID", "GroupName"});
        alisesMap.put("MILESTONEID",new String[]{"TaskToProjects","MILESTONEID","MilestoneTitle"});

    }

    /**
     * Resolves the entity type and id, then checks that the parent exists, treating HomeAllTasks
     * and account_tab as "general". On a false result or an exception, it records an info status
     * on apiForm and drops the id. The returned criteria replace the incoming ones and are built
     * from the remapped type, the id and the scopeid parameter.
     */
    private Criteria appendModuleCriteria(Criteria existingCrit, String from, ViewContext viewCtx) throws Exception {
        HttpServletRequest req = viewCtx.getRequest();
        logger.log(Level.INFO, "from--->" + from);
        Map assocDetails = getAssociatedEntityDetails(viewCtx.getRequest(), from);
        from = (String) assocDetails.get("associatedEntity");
        Long assocEntityId = (Long) assocDetails.get("associatedEntityID");
        SDPAPIForm apiForm = (SDPAPIForm) req.getAttribute("apiForm");
        try {
            if (!(TaskScopeUtils.getInstance().isParentEntityExists(("HomeAllTasks".equals(from) || "account_tab".equals(from)) ? "general" : from, assocEntityId))) {
                throw new Exception();
            }
        } catch (Exception e) {
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("info", "sdp.api.getall.filter.module.failed"));
            assocEntityId = null;
        }
        return TaskScopeUtils.getInstance().getTaskListCriteria(from, assocEntityId, req.getParameter("scopeid"));
    }

    /**
     * An explicit filter parameter wins: "0" means all tasks, a known id selects that filter, and
     * an unknown id keeps "0" without setting a name. With no parameter, the saved list_info under
     * "taskview_<from>_<userId>" is used, with HomeAllTasks read as sidebar (user 5 gives
     * "taskview_sidebar_5"). getasjson=true or an unknown saved id forces all tasks.
     */
    private Criteria processFilterCriteria(SelectQuery query, Criteria existingCrit, String from, HttpServletRequest req, ViewContext viewCtx) throws Exception {
        String filterid = "0";
        SDResourceBundle bnd = new SDResourceBundle(req);
        Map<String, String> filterMap = CustomFilterUtil.getInstance().getFilterAsMap("task");
        String filteridparam = req.getParameter("filter");
        if (filteridparam != null) {
            if ("0".equalsIgnoreCase(filteridparam)) {
                req.setAttribute("Task_Filter_Name", bnd.getString("common.alltasks"));
            } else if (filterMap.containsKey(filteridparam)) {
                filterid = filteridparam;
                try {
                    // The filter map value is tried as a resource key first; if the lookup throws,
                    // the raw value becomes the display name.
                    req.setAttribute("Task_Filter_Name", bnd.getString(filterMap.get(filterid))); // No I18N

                } catch (Exception e) {
                    req.setAttribute("Task_Filter_Name", filterMap.get(filterid)); // No I18N
                }
            }
        } else {
            JSONObject listinfo = null;
            try {
                if ("HomeAllTasks".equals(from)) {
                    from = "sidebar";
                }
                listinfo = new JSONObject(PersonalizationUtil.getInstance().getUserPersonalization("taskview_" + from + "_" + ServiceDeskUtil.getInstance().getUserId(), "list_info"));
                // Any failure to read or parse the saved personalization is ignored, leaving
                // filterid at "0".
                filterid = listinfo.getString("filter");
            } catch (Exception e) {
            }
            if (!filterMap.containsKey(filterid) || "true".equals(req.getParameter("getasjson"))) {
                filterid = "0";
                req.setAttribute("Task_Filter_Name", bnd.getString("common.alltasks"));// No I18N
            } else {
                try {
                    req.setAttribute("Task_Filter_Name", bnd.getString(filterMap.get(filterid))); // No I18N
                } catch (Exception e) {
                    req.setAttribute("Task_Filter_Name", filterMap.get(filterid)); // No I18N
                }
            }
        }
        // The chosen id is stored in the session here and on the request as "filter" below.
        req.getSession().setAttribute("Task_Filter", filterid);
        Criteria newCriteria = null;
        if (filterid != null && !"0".equals(filterid)) {
            // Ids reaching this point are "0" or keys of filterMap, and only the latter are
            // parsed.
            newCriteria = CustomFilterUtil.getInstance().getFilterCriteria(Long.parseLong(filterid), query);
        }
        //For preview criteria
        Object previewData = req.getParameter("criteria");
        Object previewCriteriaData = viewCtx.getStateParameter("criteria");
        // Preview criteria are a JSON array string. The request parameter beats the copy in view
        // state, either one replaces the saved filter criteria, and it is stored in state so later
        // requests without the parameter reuse it.
        if (previewData != null) {
            newCriteria = CustomFilterUtil.getInstance().getFilterCriteria("task", new JSONArray((String) previewData), query); //Type and criteria
            viewCtx.setStateParameter("criteria", previewData);
        } else if (previewCriteriaData != null) {
            newCriteria = CustomFilterUtil.getInstance().getFilterCriteria("task", new JSONArray((String) previewCriteriaData), query); //Type and criteria
            viewCtx.setStateParameter("criteria", previewCriteriaData);
        }
        //For preview criteria ends
        logger.log(Level.INFO, "********type1******" + filterid);
        // The filter criteria are ANDed with the scope criteria, or stand alone when there is no
        // scope.
        if (existingCrit != null && newCriteria != null) {
            existingCrit = existingCrit.and(newCriteria);
        } else if (newCriteria != null) {
            existingCrit = newCriteria;
        }
        req.setAttribute("filter", filterid);
        logger.log(Level.FINE, "********Criteria******" + existingCrit);
        return existingCrit;
    }

    /**
     * Produces (scope AND MODULE not in milestone/project) OR (MODULE in milestone/project AND
     * project-permission scope), combined in that order. With a null scope, the first part is just
     * the NOT IN condition.
     */
    protected Criteria getCriteriaForHomeListView(Criteria scopeCriteria) throws Exception {
        Criteria projNotCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"milestone", "project"}, QueryConstants.NOT_IN); // No I18N
        Criteria projCriteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), new String[]{"milestone", "project"}, QueryConstants.IN); // No I18N
        projCriteria = projCriteria.and(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", null, null));// No I18N
        if (scopeCriteria != null) {
            scopeCriteria = scopeCriteria.and(projNotCriteria);
        } else {
            scopeCriteria = projNotCriteria;
        }
        scopeCriteria = scopeCriteria.or(projCriteria);
        return scopeCriteria;
    }

    /**
     * associatedEntityID wins when present. Otherwise the first present parameter among request,
     * project, milestone, problem and change sets both the id and the entity type, so
     * request=42&project=7 gives "request" and 42. If none is present, "from" is kept and the id
     * is null; a non-numeric value throws NumberFormatException.
     */
    private Map getAssociatedEntityDetails(HttpServletRequest req, String from) throws Exception {
        Map associatedEntityDetails = new HashMap();

        Object associatedEntityId = req.getParameter("associatedEntityID");
        Object requestObj = req.getParameter("request");
        Object projectObj = req.getParameter("project");
        Object milestoneObj = req.getParameter("milestone");
        Object problemObj = req.getParameter("problem");
        Object changeObj = req.getParameter("change");
        if (associatedEntityId == null) {
            if (requestObj != null) {
                associatedEntityId = new Long(requestObj.toString());
                from = "request";
            } else if (projectObj != null) {
                associatedEntityId = new Long(projectObj.toString());
                from = "project";
            } else if (milestoneObj != null) {
                associatedEntityId = new Long(milestoneObj.toString());
                from = "milestone";
            } else if (problemObj != null) {
                associatedEntityId = new Long(problemObj.toString());
                from = "problem";
            } else if (changeObj != null) {
                associatedEntityId = new Long(changeObj.toString());
                from = "change";
            }
        }
        // Request parameters are Strings, so this converts associatedEntityID; ids from the
        // branches above are already Long.
        Long assocID = associatedEntityId instanceof String ? new Long((String) associatedEntityId) : (Long) associatedEntityId;
        associatedEntityDetails.put("associatedEntity", from);
        associatedEntityDetails.put("associatedEntityID", assocID);
        return associatedEntityDetails;
    }

    /**
     * Accepts every filter type.
     */
    protected boolean isValidFilterType(String type) throws Exception {
        return true;
    }
}
