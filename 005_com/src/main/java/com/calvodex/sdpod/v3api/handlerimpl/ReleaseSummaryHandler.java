/*
 * Builds per-release count summaries for the release module. getSummaryData first checks that the
 * module is enabled. getReleaseSummary then turns each requested field name into joins plus one
 * distinct count column on a single query over ReleaseDetails, grouped by release. A "tasks" field
 * adds a hidden "tasks_closed" column right after it, and the release id is selected last, so the
 * positions of values in each result row follow the expanded field list. Each row becomes a JSON
 * object such as {"projects": {"all": 3}, "tasks": {"all": 5, "closed": 2}, "id": "12"}.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseSummaryHandler extends SummaryAPIHandler {

    private static Logger logger = Logger.getLogger(ReleaseSummaryHandler.class.getName());

    public ReleaseSummaryHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Returns true for every caller; which releases come back is still narrowed by the scoping
        // rules applied to the query in getReleaseSummary.
        return true;
    }

    public JSONObject[] getSummaryData(ArrayList<Long> ids, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
        // When the release module is switched off, the request is refused with SDPAPIException
        // 7001 before any query is built.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled(ServiceDeskUtil.RELEASE_MODULE)) {
            throw new SDPAPIException(7001);
        }
        return getReleaseSummary(ids, requiredFields);
    }

    /**
     * The array has one slot per requested id, but it is filled in the order rows come back, not
     * in the order of releaseIds. Slots past the last returned row stay null, so ids removed by
     * the criteria or by scoping leave trailing nulls.
     */
    private JSONObject[] getReleaseSummary(ArrayList<Long> releaseIds, List<Field> requiredFields) throws Exception {
        JSONObject[] summary = new JSONObject[releaseIds.size()];
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
        String pkCol[] = {"RELEASEID"};
        Criteria criteria = new Criteria(new Column("ReleaseDetails", "RELEASEID"), releaseIds.toArray(), 8, false);
        sql.setCriteria(criteria);
        List<Column> groupList = new ArrayList<>();
        groupList.add(Column.getColumn("ReleaseDetails", "RELEASEID"));
        // Grouping by RELEASEID gives one row per release, so each joined table contributes a
        // count per release instead of one row per joined record.
        GroupByClause grp = new GroupByClause(groupList);
        sql.setGroupByClause(grp);
        List<String> fieldsList = new ArrayList<>();
        // closed task count is fetched as an extra column right after "tasks"
        int closedTaskIndex = -1;
        // For example, [projects, tasks, changes] becomes [projects, tasks, tasks_closed, changes]
        // with closedTaskIndex 2. The index is taken after "tasks" has been added, so it points at
        // the slot that follows it.
        for (Field field : requiredFields) {
            fieldsList.add(field.getName());
            if ("tasks".equals(field.getName())) {
                closedTaskIndex = fieldsList.size();
                fieldsList.add(field.getName() + "_closed");
            }

        }
        // Each known name adds its joins and one count column, aliased with that name, in list
        // order; a name with no case adds nothing. Distinct counts stop several one-to-many joins
        // on the same query from multiplying each other's totals.
        for (String field : fieldsList) {
            switch (field) {
                case "projects":
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToProjects", pkCol, pkCol, 1));
                    Column projects = new Column("ReleaseToProjects", "PROJECTID");
                    Column project_count = projects.distinct().count();
                    project_count.setColumnAlias(field);
                    sql.addSelectColumn(project_count);
                    break;
                case "changes":
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToChanges", pkCol, pkCol, 1));
                    Column changes = new Column("ReleaseToChanges", "CHANGEID");
                    Column change_count = changes.distinct().count();
                    change_count.setColumnAlias(field);
                    sql.addSelectColumn(change_count);
                    break;
                case "approvals":
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseApprovalLevel", pkCol, new String[]{"EntityID"}, 1));
                    sql.addJoin(new Join("ReleaseApprovalLevel", "ApprovalDetails", new String[]{"LevelID"}, new String[]{"approval_level_id"}, 1));
                    Column approvals = new Column("ApprovalDetails", "APPROVALID");
                    Column approvals_count = approvals.distinct().count();
                    approvals_count.setColumnAlias(field);
                    sql.addSelectColumn(approvals_count);
                    break;
                case "reminders":
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToTasksTable", pkCol, pkCol, 1));
                    Criteria joinCriteria = new Criteria(Column.getColumn("ReleaseToTasksTable", "TASKID"), Column.getColumn("TaskTable", "TASKID"), 0, false);
                    // The TaskTable join also requires USERID to equal the logged-in user, so only
                    // that user's reminder tasks are counted.
                    Criteria userCriteria = new Criteria(new Column("TaskTable", "USERID"), APIContext.getLoggedInUserId(), 0, false);
                    sql.addJoin(new Join("ReleaseToTasksTable", "TaskTable", joinCriteria.and(userCriteria), 1));
                    Column reminders = Column.getColumn("TaskTable", "TASKID");
                    Column reminders_count = reminders.distinct().count();
                    reminders_count.setColumnAlias(field);
                    sql.addSelectColumn(reminders_count);
                    break;
                case "worklogs":
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToCharge", pkCol, pkCol, 1));
                    Column worlklogs = new Column("ReleaseToCharge", "CHARGEID");
                    Column worklogcount = worlklogs.distinct().count();
                    worklogcount.setColumnAlias(field);
                    sql.addSelectColumn(worklogcount);
                    break;
                case "tasks":
                    sql.addJoin(new Join("ReleaseDetails", "ReleaseToTasks", pkCol, pkCol, 1));
                    Column tasks = new Column("ReleaseToTasks", "TASKID");
                    Column taskcount = tasks.distinct().count();
                    taskcount.setColumnAlias(field);
                    sql.addSelectColumn(taskcount);
                    break;
                case "tasks_closed":
                    // Joins TaskDetails onto the ReleaseToTasks join made for "tasks", which
                    // always comes just before this entry in fieldsList. The join condition adds
                    // the status criteria from getPendingCompletedTasksCriteria(true, false).
                    Criteria statusCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(true, false);
                    Criteria joinCriteria1 = new Criteria(new Column("ReleaseToTasks", "TASKID"), new Column("TaskDetails", "TASKID"), 0, false);
                    sql.addJoin(new Join("ReleaseToTasks", "TaskDetails", statusCriteria.and(joinCriteria1), 1));
                    Column closed_tasks = new Column("TaskDetails", "TASKID");
                    Column closed_taskcount = closed_tasks.distinct().count();
                    closed_taskcount.setColumnAlias(field);
                    sql.addSelectColumn(closed_taskcount);
                    break;

            }
        }

        // With the example list, idIndex is 4: the ID column is added after the four count
        // columns, so it is the last value in each row.
        int idIndex = fieldsList.size();

        sql.addSelectColumn(new Column("ReleaseDetails", "RELEASEID", "ID"));
        // Passes the finished query and the logged-in user id to the release scoping rules before
        // the query runs.
        ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(sql, APIContext.getLoggedInUserId());
        try {
            List<Object[]> rows = DButilities.getInstance().executeAndGetValueFromDB(sql, true);
            // The first row is treated as the column aliases and the rest as data, so a result
            // holding only that first row leaves every slot null.
            if (rows != null && rows.size() > 1) {
                Object[] headers = rows.get(0);
                for (int i = 1; i < rows.size(); i++) {
                    Object[] row_cols = rows.get(i);
                    String releaseId = row_cols[idIndex].toString();
                    JSONObject obj = new JSONObject();
                    // The loop stops before the last column, which holds the release id, and skips
                    // closedTaskIndex. For the example row [3, 5, 2, 1, 12] this gives projects
                    // all 3, tasks all 5 and changes all 1.
                    for (int j = 0; j < row_cols.length - 1; j++) {
                        if (j != closedTaskIndex) {
                            String field = String.valueOf(headers[j]);
                            Object value = row_cols[j];
                            obj.put(field, new JSONObject().put("all", value));
                        }
                    }
                    obj.put("id", releaseId);
                    // closedTaskIndex is one past the "tasks" column, so the "tasks" object
                    // already exists at this point; the row value 2 becomes tasks.closed 2.
                    if (closedTaskIndex != -1) {
                        obj.getJSONObject("tasks").put("closed", row_cols[closedTaskIndex]);
                    }
                    summary[i - 1] = obj;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
        return summary;
    }
}
