/*
 * Builds the list-view query of one user's work log entries on the tasks of a project or
 * milestone, and hooks in SearchSortController so that the CREATEDBY and TECHNICIANID columns sort
 * and search by user name. alisesMap is filled only in fetchAndCacheSelectQuery, so the
 * setSortColumn and setCriteria overrides that pass it on rely on that method having run first on
 * this instance.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class UserTimeSheetController extends SDTableRetrieverAction {

    private HashMap alisesMap = null;

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        initAliasMap();
        SelectQuery query = getUserTimeSheetSQL(viewCtx);
        return query;
    }

    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

    @Override
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception {
        // The base sort is applied first, so SearchSortController sees the sort columns already on
        // the query.
        super.setSortColumn(query, viewCtx);
        SearchSortController.getInstance().setSortColumn(query, viewCtx, alisesMap);
    }

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        super.setCriteria(query, viewCtx);
        SearchSortController.getInstance().setCriteria(query, viewCtx, alisesMap);
    }

    private void initAliasMap() throws Exception {
        alisesMap = new HashMap();
        // Both ids resolve through the UserName lookup, which maps AaaUser.USER_ID to FIRST_NAME.
        alisesMap.put("CREATEDBY",new String[]{"ChargesTable","CREATEDBY","UserName"});
        alisesMap.put("TECHNICIANID",new String[]{"ChargesTable","TECHNICIANID","UserName"});
    }

    public SelectQuery getUserTimeSheetSQL(ViewContext viewCtx) throws Exception {
        HttpServletRequest req = viewCtx.getRequest();
        String entity = req.getParameter("module");
        String userid = req.getParameter("userid");
        // A missing or non-numeric entityid makes new Long throw before any query is built.
        Long entityid = new Long(req.getParameter("entityid"));
        SelectQuery worklogDetailsQuery = WorkLogUtil.getInstance().getWorkLogSelectQuery();
        Criteria crit = null;
        String entityColumn = "PROJECTID";
        // The module value 'milestone' filters tasks by MILESTONEID; any other value, or none,
        // filters them by PROJECTID.
        if ("milestone".equals(entity)) {
            entityColumn = "MILESTONEID";
        }

        SelectQuery subSQL = new SelectQueryImpl(Table.getTable("TaskToProjects"));
        subSQL.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
        subSQL.setCriteria(new Criteria(Column.getColumn("TaskToProjects", entityColumn), entityid, QueryConstants.EQUAL));

        DerivedColumn column = new DerivedColumn("TASKID", subSQL);

        // Work log rows are kept when their task is among the entity's tasks, found through a
        // subquery on TaskToProjects, and their technician equals the userid parameter.
        crit = new Criteria(Column.getColumn("TaskToCharge", "TASKID"), column, QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TECHNICIANID"), userid, QueryConstants.EQUAL));
        worklogDetailsQuery.setCriteria(crit);

        // The left join adds the task id and title without dropping any work log rows, and the
        // results are ordered by task title.
        Join taskJoin = new Join("TaskToCharge", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN);

        worklogDetailsQuery.addJoin(taskJoin);
        worklogDetailsQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        worklogDetailsQuery.addSelectColumn(Column.getColumn("TaskDetails", "TITLE"));
        worklogDetailsQuery.addSortColumn(new SortColumn("TaskDetails", "TITLE", true));

        worklogDetailsQuery = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(worklogDetailsQuery);
        // Permission is checked only after the query is built: project view permission on
        // entityid, or for a milestone the flag from its details, which replaces the project
        // result.
        boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", entityid, null, null);
        if ("milestone".equals(entity)) {
            MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(entityid);
            isPermitted = form.getHasMilestoneViewPermission();
        }
        if (!isPermitted) {
            // Criteria that matches no rows when the user lacks view permission
            worklogDetailsQuery.setCriteria(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), new Long(-1), QueryConstants.EQUAL));
        }

        return worklogDetailsQuery;
    }
}
