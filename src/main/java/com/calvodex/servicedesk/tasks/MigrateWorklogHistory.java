/*
 * One-off task that renames worklog history values across several history tables. migrateHistory
 * first rewrites OPERATION values in TaskDetailsHistory, ProjectHistory and ProblemHistory to the
 * module_worklog_add/edit/delete form. It then renames COLUMNNAME values in the three diff tables:
 * first fixed worklog field names, then user-defined worklog fields read from ColumnAliases. Last,
 * it calls handleChangeWorklogHistoryMigration for ChangeHistoryDiff. Most renames are an update
 * whose criteria is an IN over a select of at most 100000 ids, repeated until it changes no rows.
 * executeTask suspends WorklogHistoryMigrationTemplate only when migrateHistory returns normally.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no state besides the logger, so each run works only from what is in the database.
 */
public class MigrateWorklogHistory implements Task {
    private static final Logger LOGGER = Logger.getLogger(MigrateWorklogHistory.class.getName());

    /**
     * Empty: a running migration has no stop hook and runs until its loops finish.
     */
    @Override
    public void stopTask() throws TaskExecutionException {

    }

    /**
     * Any exception, including the wrapped one from migrateHistory, is logged at INFO and
     * swallowed, so the task returns normally to the engine.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            this.migrateHistory();
            // migrateHistory rethrows a failed step, so the template is suspended only after every
            // step has completed.
            AdminUtil.getInstance().suspendTask("WorklogHistoryMigrationTemplate");
        } catch (final Exception e) {
            LOGGER.log(Level.INFO, "Exception while migrating worklog history: {0}",e);
        }
    }

    /**
     * Phases run in a fixed order inside one try; the first exception aborts the rest and is
     * rethrown wrapped.
     */
    private void migrateHistory() {
        try {
            long start = System.currentTimeMillis();
            LOGGER.log(Level.INFO,"Start Time: {0}",start);
            // Update Operation
            String[] modules = new String[]{"general", "request", "problem","change","release"};
            // Each module is paired with each operation, 15 combinations in all.
            String[] opera = {"ADD", "UPDATE", "DELETE"};
            for (String mod : modules) {
                for (String op : opera) {

                    LOGGER.log(Level.INFO,"Going to update {0} task history for operation {1}.",new Object[]{mod, op});
                    // Starting at -1 forces one pass; a pass that updates 0 rows ends the loop.
                    int updateCount = -1;
                    while (updateCount != 0) {
                        SelectQuery operSelect = new SelectQueryImpl(
                                Table.getTable("TaskDetailsHistory"));
                        operSelect.addSelectColumn(
                                Column.getColumn("TaskDetailsHistory", "HISTORYID"));
                        // Batches are capped at 100000 ids sorted by HISTORYID descending; renamed
                        // rows no longer equal the old value, so the next select finds the next
                        // batch.
                        DataAccessUtil.setRangeWithSort(operSelect, new Range(0, 100000), new SortColumn[]{
                                new SortColumn(Column.getColumn("TaskDetailsHistory", "HISTORYID"), false)});
                        // Op UPDATE with mod request gives the old value
                        // "UPDATE_requesttaskworklog".
                        operSelect.setCriteria(new Criteria(Column.getColumn("TaskDetailsHistory", "OPERATION"),
                                op + "_" + mod + "taskworklog", QueryConstants.EQUAL));
                        UpdateQuery operQuery = new UpdateQueryImpl("TaskDetailsHistory");
                        // The IN over the capped select limits each statement to one batch of
                        // rows.
                        operQuery.setCriteria(new Criteria(
                                Column.getColumn("TaskDetailsHistory", "HISTORYID"),
                                new DerivedColumn("HISTORYID",
                                        operSelect),
                                QueryConstants.IN));

                        String newOp = op.equals("UPDATE") ? "edit" : op;

                        // UPDATE with request gives "request_worklog_edit"; ADD with general gives
                        // "base_worklog_add".
                        operQuery.setUpdateColumn("OPERATION", (mod.equals("general") ? "base" : mod) + "_worklog_" + newOp.toLowerCase());

                        // The returned row count drives the loop.
                        updateCount = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(operQuery);
                    }
                }
            }

			/*Project Migration*/

            HashMap<String, String[][]> operations = new HashMap<>();

            // Pairs of old pattern and new value under the one key read below; the "*" lets
            // "ADD*worklog" match any ADD value ending in worklog.
            operations.put("operation", new String[][]{{"ADD*worklog", "base_worklog_add"}, {"DELETE*worklog", "base_worklog_delete"}, {"UPDATE*worklog", "base_worklog_edit"}});

            for (String[] operation : operations.get("operation")) {
                int updateCount = -1;

                while (updateCount != 0) {
                    SelectQuery operSelect = new SelectQueryImpl(
                            Table.getTable("ProjectHistory"));
                    operSelect.addSelectColumn(
                            Column.getColumn("ProjectHistory", "HISTORYID"));
                    DataAccessUtil.setRangeWithSort(operSelect, new Range(0, 100000), new SortColumn[]{
                            new SortColumn(Column.getColumn("ProjectHistory", "HISTORYID"), false)});
                    operSelect.setCriteria(new Criteria(Column.getColumn("ProjectHistory", "OPERATION"),
                            operation[0], QueryConstants.LIKE));
                    UpdateQuery operQuery = new UpdateQueryImpl("ProjectHistory");

                    // The update also requires TASKID to be set, so project history rows without a
                    // task keep their OPERATION.
                    Criteria crit = new Criteria(Column.getColumn("ProjectHistory", "TASKID"), null, QueryConstants.NOT_EQUAL);
                    operQuery.setCriteria(crit.and(new Criteria(
                            Column.getColumn("ProjectHistory", "HISTORYID"),
                            new DerivedColumn("HISTORYID",
                                    operSelect),
                            QueryConstants.IN)));
                    operQuery.setUpdateColumn("OPERATION", operation[1]);
                    updateCount = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(operQuery);
                }

            }

            /*Problem Worklog history operation migration*/

            HashMap<String, String[][]> probOperations = new HashMap<>();

            // Problem operations are matched exactly with EQUAL, unlike the LIKE patterns used for
            // projects.
            probOperations.put("operation", new String[][]{{"ADD_problemworklog", "problem_worklog_add"}, {"DELETE_problemworklog", "problem_worklog_delete"}, {"UPDATE_problemworklog", "problem_worklog_edit"}});

            for (String[] operation : probOperations.get("operation")) {
                int updateCount = -1;

                while (updateCount != 0) {
                    SelectQuery operSelect = new SelectQueryImpl(
                            Table.getTable("ProblemHistory"));
                    operSelect.addSelectColumn(
                            Column.getColumn("ProblemHistory", "HISTORYID"));
                    DataAccessUtil.setRangeWithSort(operSelect, new Range(0, 100000), new SortColumn[]{
                            new SortColumn(Column.getColumn("ProblemHistory", "HISTORYID"), false)});
                    operSelect.setCriteria(new Criteria(Column.getColumn("ProblemHistory", "OPERATION"),
                            operation[0], QueryConstants.EQUAL));
                    UpdateQuery operQuery = new UpdateQueryImpl("ProblemHistory");

                    operQuery.setCriteria(new Criteria(
                            Column.getColumn("ProblemHistory", "HISTORYID"),
                            new DerivedColumn("HISTORYID",
                                    operSelect),
                            QueryConstants.IN));
                    operQuery.setUpdateColumn("OPERATION", operation[1]);
                    updateCount = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(operQuery);
                }

            }


            // Measures only the operation renames; the total is logged at the end.
            double duration = ((System.currentTimeMillis() - start) / (1000.0 * 60));
            LOGGER.log(Level.INFO,"MigrateHistory took {0} minutes",duration);
            HashMap<String, String[][]> columns = new HashMap<String, String[][]>();

            // Old diff COLUMNNAME to new name; Inc_nonoper_hours and Inc_nonOperationalHours both
            // become include_nonoperational_hours.
            columns.put("column", new String[][]{{"Technicianid", "owner"}, {"Ts_starttime", "start_time"}, {"Ts_endtime", "end_time"}, {"Tech_charge", "owner_cost"},
                    {"Other_charge", "other_cost"}, {"Total_charge", "total_cost"}, {"Inc_nonoper_hours", "include_nonoperational_hours"}, {"Inc_nonOperationalHours", "include_nonoperational_hours"}, {"Timespent", "time_spent"}, {"Worklogtypeid", "type"}, {"Description", "description"}});


            SelectQuery udfQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            udfQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));

            udfQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
            udfQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
            udfQuery.addSelectColumn(Column.getColumn("ColumnAliases", "HELPDESKID"));
            udfQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkLog_Fields*", QueryConstants.LIKE));
            // Loaded once, without paging, and reused for all three diff tables.
            DataObject udfDO = DataAccessUtil.getInstance().get(udfQuery);

            String[] tables = {"TASKDETAILSHISTORYDIFF", "PROJECTHISTORYDIFF", "PROBLEMHISTORYDIFF"};

            for (String table : tables) {
                // Parent history table is the diff table name without the "DIFF" suffix
                String parentTable = table.substring(0, table.length() - 4);
                for (String[] column : columns.get("column")) {
                    LOGGER.log(Level.INFO,"Going to update {0}  for table: {1}",new Object[]{column[0], table});
                    int updateCount = -1;
                    while (updateCount != 0) {
                        SelectQuery operSelect = new SelectQueryImpl(Table.getTable(table));
                        operSelect.addSelectColumn(Column.getColumn(table, "HISTORYDIFFID"));
                        DataAccessUtil.setRangeWithSort(operSelect, new Range(0, 100000), new SortColumn[]{new SortColumn(Column.getColumn(table, "HISTORYDIFFID"), false)});
                        operSelect.setCriteria(new Criteria(Column.getColumn(table, "COLUMNNAME"), column[0], QueryConstants.EQUAL, true));

                        // Description is renamed only for worklog operations
                        if ("Description".equals(column[0])) {
                            // Joining the parent by HISTORYID lets the select test its OPERATION;
                            // the other fixed columns are renamed whatever the operation.
                            operSelect.addJoin(new Join(table, parentTable, new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN));
                            operSelect.setCriteria(operSelect.getCriteria().and(new Criteria(Column.getColumn(parentTable, "OPERATION"), "*worklog*", QueryConstants.LIKE)));
                        }

                        UpdateQuery operQuery = new UpdateQueryImpl(table);
                        operQuery.setCriteria(new Criteria(Column.getColumn(table, "HISTORYDIFFID"), new DerivedColumn("HISTORYDIFFID", operSelect), QueryConstants.IN));
                        operQuery.setUpdateColumn("COLUMNNAME", column[1]);
                        updateCount = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(operQuery);
                    }
                }

                // Every alias row is applied to every diff table, each in its own batch loop, once
                // that table's fixed columns are done.
                Iterator itr = udfDO.getRows("ColumnAliases");

                while (itr.hasNext()) {
                    Row UDFRow = (Row) itr.next();
                    Long helpDeskID = UDFRow.getLong("HELPDESKID");
                    String aliasName = UDFRow.getString("ALIASNAME");

                    LOGGER.log(Level.INFO,"Going to update {0}  for table: {1}",new Object[]{aliasName, table});
                    // Only the first 30 characters are matched: a 35-character alias is compared
                    // by its first 30.
                    aliasName = (aliasName.length() > 30) ? aliasName.substring(0, 30) : aliasName;
                    int updateCount = -1;
                    while (updateCount != 0) {

                        SelectQuery columnSelect = new SelectQueryImpl(Table.getTable(table));
                        columnSelect.addSelectColumn(Column.getColumn(table, "HISTORYDIFFID"));
                        DataAccessUtil.setRangeWithSort(columnSelect, new Range(0, 100000), new SortColumn[]{new SortColumn(Column.getColumn(table, "HISTORYDIFFID"), false)});

                        Criteria crit;
                        // PROBLEMHISTORY reaches a helpdesk through Problem and the other two
                        // parents through TaskDetails by TASKID, so an alias only renames history
                        // of its own helpdesk.
                        columnSelect.addJoin(new Join(table, parentTable, new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN));
                        if ("PROBLEMHISTORYDIFF".equals(table)) {
                            columnSelect.addJoin(new Join(parentTable, "Problem", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, Join.LEFT_JOIN));
                            crit = new Criteria(Column.getColumn("Problem", "HELPDESKID"), helpDeskID, QueryConstants.EQUAL);
                        } else {
                            columnSelect.addJoin(new Join(parentTable, "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.LEFT_JOIN));
                            crit = new Criteria(Column.getColumn("TaskDetails", "HELPDESKID"), helpDeskID, QueryConstants.EQUAL);
                        }
                        crit = crit.and(new Criteria(Column.getColumn(table, "COLUMNNAME"), aliasName, QueryConstants.EQUAL));
                        // Only diffs under worklog operations carrying the truncated alias are
                        // renamed.
                        columnSelect.setCriteria(crit.and(new Criteria(Column.getColumn(parentTable, "OPERATION"), "*worklog*", QueryConstants.LIKE)));

                        UpdateQuery columnQuery = new UpdateQueryImpl(table);
                        columnQuery.setCriteria(new Criteria(Column.getColumn(table, "HISTORYDIFFID"), new DerivedColumn("HISTORYDIFFID", columnSelect), QueryConstants.IN));
                        // The new name is the alias row's API_NAME, not truncated.
                        columnQuery.setUpdateColumn("COLUMNNAME", UDFRow.getString("API_NAME"));
                        updateCount = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(columnQuery);
                    }
                }
            }

			/*change worklog history migration*/

            this.handleChangeWorklogHistoryMigration();

            // This duration covers every phase, including the change worklog step.
            long end = System.currentTimeMillis();
            duration = ((end - start) / (1000.0 * 60));
            LOGGER.log(Level.INFO,"Total History migration took {0} minutes",duration);


        } catch (Exception e) {
            LOGGER.log(Level.INFO,"Exception while migrating worklog history {0}",e);
            // Rethrowing stops executeTask before suspendTask is called.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Renames ChangeHistoryDiff COLUMNNAME values time_spent and owner to Timespent and
     * Technicianid, the opposite direction to the fixed-column map above. It does this only for
     * ADD_changeworklog and DELETE_changeworklog history.
     */
    public void handleChangeWorklogHistoryMigration() throws Exception {

        // Paired by index: time_spent becomes Timespent and owner becomes Technicianid.
        String[] oldColumnName = {"time_spent", "owner"};
        String[] newColumnName = {"Timespent", "Technicianid"};

        String[] operations = {"ADD_changeworklog", "DELETE_changeworklog"};

        int oldColLength = oldColumnName.length;
        for (int i = 0; i < oldColLength; i++) {
            UpdateQuery columnQuery = new UpdateQueryImpl("ChangeHistoryDiff");
            // Joining ChangeHistory lets the criteria test the parent OPERATION.
            columnQuery.addJoin(new Join("ChangeHistoryDiff", "ChangeHistory", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN));
            columnQuery.setCriteria(new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), oldColumnName[i], QueryConstants.EQUAL));

            // Matches the two operation names; UPDATE_changeworklog rows are left as they are.
            columnQuery.setCriteria(columnQuery.getCriteria().and(new Criteria(Column.getColumn("ChangeHistory", "OPERATION"), operations, QueryConstants.IN)));

            columnQuery.setUpdateColumn("COLUMNNAME", newColumnName[i]);
            // One unbatched statement per column; its row count is not used.
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(columnQuery);
        }
    }

}
