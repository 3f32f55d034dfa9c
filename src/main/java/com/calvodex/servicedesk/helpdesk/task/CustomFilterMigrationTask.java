/*
 * Migrates stored select queries in three independent passes: custom list-view filters, the tech
 * auto-assign excluded-technician query, and the query of each user group. Each pass first reads
 * its own QueryMigrationCompleted global config flag and skips the work once that flag is true. It
 * sets the flag only after the pass finishes, so a pass that throws is logged and retried on a
 * later run without blocking the other passes. The default helpdesk's details are loaded into
 * MDHThreadLocal before any pass runs and removed in the outer finally. The filter pass also puts
 * a map into SDPThreadLocal and clears it when that pass ends.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.workorder.form.CustomFilterForm;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.workorder.util.WOAdvancedSearchUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomFilterMigrationTask implements Task {

    private static Logger logger = Logger.getLogger(CustomFilterMigrationTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) {
        try {
            new SDPThreadLocal();
            Long defaultHelpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
            // Loads the default helpdesk's details so the queries below run against it. They stay
            // loaded until MDHThreadLocal.remove in the outer finally.
            MDHThreadLocal.loadHelpdeskDetails(defaultHelpdeskId);

            try {
                boolean isCustomFilterCompleted = HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("QueryMigrationCompleted", "CustomListViewFilter");
                if (!isCustomFilterCompleted) {
                    logger.log(Level.INFO, "custom_filter query migration handling");
                    HashMap threadMap = new HashMap();
                    // Puts a thread-local map with CustomFilterMigrationCompleted set to false in
                    // place while the filters are rebuilt. The finally of this pass removes it.
                    threadMap.put("CustomFilterMigrationCompleted", false);
                    SDPThreadLocal.set(threadMap);
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomFilter_SQL"));
                    Join sqJoin = new Join(Table.getTable("CustomFilter_SQL"), Table.getTable("RelationalCriteria"), new String[]{"QUERYID"}, new String[]{"QUERYID"}, Join.LEFT_JOIN);
                    sql.addJoin(sqJoin);
                    sql.addSelectColumn(Column.getColumn("CustomFilter_SQL", "FILTERID"));
                    sql.setDistinct(true);
                    // Selects the filters whose relational criteria use any of the four table
                    // aliases. The criteria tests RelationalCriteria columns, so filters with no
                    // joined criteria row drop out despite the left join. setDistinct returns each
                    // filter id once, even when several of its criteria match.
                    sql.setCriteria(new Criteria(Column.getColumn("RelationalCriteria", "TABLEALIAS"), "techniciancia", QueryConstants.EQUAL).or(new Criteria(Column.getColumn("RelationalCriteria", "TABLEALIAS"), "requestercia", QueryConstants.EQUAL)).or(new Criteria(Column.getColumn("RelationalCriteria", "TABLEALIAS"), "reqf", QueryConstants.EQUAL)).or(new Criteria(Column.getColumn("RelationalCriteria", "TABLEALIAS"), "tecf", QueryConstants.EQUAL)));

                    DataObject customFilterDO = DataAccessUtil.getInstance().get(sql);

                    if (customFilterDO != null && !customFilterDO.isEmpty()) {
                        Iterator customFilterDOItr = customFilterDO.getRows("CustomFilter_SQL");
                        while (customFilterDOItr.hasNext()) {
                            Row customFilterDORow = (Row) customFilterDOItr.next();
                            String filterID = ((Long) customFilterDORow.getOriginalValue("FILTERID")).toString();
                            // Each matching filter gets a fresh form that is filled from its saved
                            // definition, then used to recreate the filter.
                            CustomFilterForm cf = new CustomFilterForm();
                            WOAdvancedSearchUtil cfa = WOAdvancedSearchUtil.getInstance();

                            cf.setFilterID(filterID); //setting FilterID
                            DataObject editDO = cfa.getEditDO(Long.valueOf(filterID));

                            if (editDO.containsTable("CustomFilter_Details")) {
                                Row r = editDO.getRow("CustomFilter_Details");
                                cf.setFilterName(r.get("FILTER_NAME").toString());
                                // IS_PUBLIC is unboxed to a boolean and mapped to the form's
                                // "public" or "private" string.
                                boolean isPublic = (Boolean) r.get("IS_PUBLIC");
                                if (isPublic) {
                                    cf.setIsPublic("public");
                                } else {
                                    cf.setIsPublic("private");
                                }
                                // The criteria are read with the current user id and Locale.US.
                                Vector criteriaList = WOAdvancedSearchUtil.getCriteriaFrom(HdServiceDeskUtil.getInstance().getUserId(), Long.valueOf(filterID), Locale.US);

                                CriteriaDetails cd = null;
                                Class[] param_types = {Class.forName("java.lang.String")};
                                Object[] param_values = new Object[1];
                                Class superClass = cf.getClass().getSuperclass();
                                // The superclass setters are numbered from 1. The criterion at
                                // list index 0 fills setMatchType1, setCriteriaName1 and the
                                // others, index 1 fills the setters ending in 2, and so on. If the
                                // list has more criteria than numbered setters, getDeclaredMethod
                                // throws, and the catch below aborts the whole pass without
                                // setting its flag.
                                int paramIndex = 1;
                                // fill the numbered criteria setters of the form's superclass via reflection
                                for (int j = 0; j < criteriaList.size(); j++) {
                                    cd = (CriteriaDetails) criteriaList.get(j);
                                    // The match type and criteria name are run through
                                    // getCriteriaValues. setMatchTypeID below gets the trimmed
                                    // match type unconverted.
                                    param_values[0] = cfa.getCriteriaValues(cd.matchType.trim(), null);
                                    Method m1 = superClass.getDeclaredMethod("setMatchType" + paramIndex, param_types);
                                    m1.invoke(cf, param_values);

                                    param_values[0] = cfa.getCriteriaValues(cd.criteriaName, null);
                                    Method m2 = superClass.getDeclaredMethod("setCriteriaName" + paramIndex, param_types);
                                    m2.invoke(cf, param_values);

                                    param_values[0] = cd.criteriaID;
                                    Method m3 = superClass.getDeclaredMethod("setCriteriaID" + paramIndex, param_types);
                                    m3.invoke(cf, param_values);

                                    param_values[0] = cd.matchType.trim();
                                    Method m4 = superClass.getDeclaredMethod("setMatchTypeID" + paramIndex, param_types);
                                    m4.invoke(cf, param_values);

                                    param_values[0] = cd.columnName;
                                    Method m5 = superClass.getDeclaredMethod("setColumnName" + paramIndex, param_types);
                                    m5.invoke(cf, param_values);

                                    param_values[0] = cd.columnID.toString();
                                    Method m6 = superClass.getDeclaredMethod("setColumnID" + paramIndex, param_types);
                                    m6.invoke(cf, param_values);

                                    param_values[0] = cd.value;
                                    Method m7 = superClass.getDeclaredMethod("setValues" + paramIndex, param_types);
                                    m7.invoke(cf, param_values);

                                    paramIndex++;

                                }
                            }
                            // This runs for every filter, including one whose edit data has no
                            // CustomFilter_Details table, which then gets no name or criteria.
                            cf.setModuleID(1L); //setting ModuleID
                            // The filter's existing entries are deleted before createCVSQL stores
                            // it again from the form.
                            cfa.deleteFilterEntries(Long.valueOf(filterID));
                            cfa.createCVSQL(null, cf);
                        }
                    }
                    // Reached only when every filter was rebuilt without an exception. Any failure
                    // jumps to the catch and leaves this flag false.
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CustomListViewFilter", "QueryMigrationCompleted", "true");
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error in custom_filter query migration handling", ex);
            } finally {
                SDPThreadLocal.remove();
            }

            try {
                boolean isTaaCompleted = HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("QueryMigrationCompleted", "TECHAUTOASSIGN");
                if (!isTaaCompleted) {
                    Long queryID;
                    // The stored config value is parsed as a Long. -1 means no excluded-technician
                    // query exists, and then the pass just marks itself complete.
                    queryID = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("TAA_EXCLUDE_TECH_QUERYID", "TECHAUTOASSIGN"));
                    if (queryID != -1) {
                        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RelationalCriteria"));
                        sql.addSelectColumn(Column.getColumn("RelationalCriteria", "*"));
                        sql.setCriteria(new Criteria(Column.getColumn("RelationalCriteria", "QUERYID"), queryID, QueryConstants.EQUAL));
                        DataObject relCriDO = DataAccessUtil.getInstance().get(sql);

                        String techArrStr = null;
                        Iterator itr = relCriDO.getRows("RelationalCriteria");
                        while (itr.hasNext()) {
                            Row r = (Row) itr.next();
                            if (techArrStr == null) {
                                // Rows are concatenated in iteration order into a single string.
                                techArrStr = (String) r.getOriginalValue("VALUE");
                            } else {
                                techArrStr += (String) r.getOriginalValue("VALUE");
                            }
                        }
                        // the stored value starts with the separator, so the first element is dropped
                        String[] techArray = techArrStr.split("!%%!");
                        // Example: rows holding "!%%!5" and "!%%!7" join to "!%%!5!%%!7". Split
                        // gives ["", "5", "7"], and the copy keeps ["5", "7"].
                        techArray = Arrays.copyOfRange(techArray, 1, techArray.length);
                        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
                        sqi.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
                        sqi.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
                        // The technician ids are matched against PortalTechnicians.USERID with an
                        // IN criteria.
                        final Criteria queryCriteria = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), techArray, QueryConstants.IN);
                        sqi.setCriteria(queryCriteria);
                        DataObject dataobject = ResourcesUtil.getInstance().constructDataObject();
                        // The new select query is built into a fresh data object and saved by add.
                        // Its QUERYID is then read from the returned row.
                        Row row = QueryUtil.addSelectQueryIntoDO(sqi, dataobject);
                        ResourcesUtil.getInstance().add(dataobject);

                        Long newqueryID = (Long) row.get("QUERYID");
                        // The config is pointed at the new query before the old query is deleted.
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("TAA_EXCLUDE_TECH_QUERYID", "TECHAUTOASSIGN", newqueryID.toString());
                        
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, QueryConstants.EQUAL));
                    }
                    // Set whether or not a query was migrated, including when the stored id was
                    // -1.
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("TECHAUTOASSIGN", "QueryMigrationCompleted", "true");
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error in tech auto assign query migration handling", ex);
            }

            try {
                boolean isUserGroupCompleted = HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("QueryMigrationCompleted", "USERGROUPS");
                if (!isUserGroupCompleted) {
                    // Fetches user groups across all helpdesks, not only the default one loaded
                    // above.
                    DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData("UserGroups", (Criteria) null);
                    if (dObj.containsTable("UserGroups")) {
                        Row rowObj = null;
                        Long queryID = null;
                        Table baseTablObj = null;
                        SelectQuery sql = null;
                        SelectQueryImpl newSQL = null;
                        List<Join> joinList = null;
                        String refTableName = null;
                        // joinType starts at 1 and is not reset for each group. It keeps the type
                        // of the last HelpDeskCrew join seen, possibly from an earlier group, and
                        // is also used for the department and site joins added below.
                        int joinType = 1;
                        List<Column> selectColumns = null;
                        DataObject emptyDO = null;
                        DataObject returnDO = null;
                        Long newQueryID = null;
                        UpdateQuery uQuery = null;
                        Iterator it = dObj.getRows("UserGroups");
                        while (it.hasNext()) {
                            rowObj = (Row) it.next();
                            queryID = (Long) rowObj.get("QUERYID");
                            sql = QueryUtil.getSelectQuery(queryID);
                            baseTablObj = (Table) sql.getTableList().get(0);
                            // The rebuilt query starts from the old query's first table, keeping
                            // its name and alias.
                            newSQL = new SelectQueryImpl(Table.getTable(baseTablObj.getTableName(), baseTablObj.getTableAlias()));
                            joinList = sql.getJoins();
                            for (Join joinObj : joinList) {
                                refTableName = joinObj.getReferencedTableName();
                                // A join to HelpDeskCrew is replaced by two joins, SDUser to
                                // PortalUsers on USERID and PortalUsers to PortalTechnicians on
                                // ID, with the same join type. Every other join is copied as it
                                // is.
                                if ("HelpDeskCrew".equals(refTableName)) {
                                    joinType = joinObj.getJoinType();
                                    newSQL.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, joinType));
                                    newSQL.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, joinType));
                                } else {
                                    newSQL.addJoin(joinObj);
                                }
                            }

                            // These department and site joins are added to every rebuilt query,
                            // whatever the old query joined.
                            newSQL.addJoin(new Join("DepartmentDefinition", "PortalDepartments", new String[]{"DEPTID"}, new String[]{"DEPTID"}, joinType));
                            newSQL.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, joinType));

                            selectColumns = sql.getSelectColumns();
                            for (Column selectColumnObj : selectColumns) {
                                // Columns selected under the HelpDeskCrew alias become all columns
                                // of PortalUsers and PortalTechnicians. The other columns are
                                // kept.
                                if ("HelpDeskCrew".equals(selectColumnObj.getTableAlias())) {
                                    newSQL.addSelectColumn(Column.getColumn("PortalUsers", "*"));
                                    newSQL.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
                                } else {
                                    newSQL.addSelectColumn(selectColumnObj);
                                }
                            }

                            newSQL.addSelectColumn(Column.getColumn("PortalDepartments", "*"));
                            newSQL.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
                            // The old criteria is reused unchanged on the new query.
                            newSQL.setCriteria(sql.getCriteria());

                            emptyDO = ResourcesUtil.getInstance().constructDataObject();
                            QueryUtil.addSelectQueryIntoDO(newSQL, emptyDO);
                            returnDO = ResourcesUtil.getInstance().add(emptyDO);

                            // Groups are repointed only when the saved result contains a
                            // SelectQuery row. Otherwise the old query and the group's QUERYID
                            // stay as they were.
                            if (returnDO.containsTable("SelectQuery")) {
                                newQueryID = (Long) returnDO.getFirstRow("SelectQuery").get("QUERYID");

                                // Every UserGroups row that references the old query id is
                                // switched to the new id before the old query is deleted.
                                uQuery = new UpdateQueryImpl("UserGroups");
                                uQuery.setCriteria(new Criteria(Column.getColumn("UserGroups", "QUERYID"), queryID, QueryConstants.EQUAL));
                                uQuery.setUpdateColumn("QUERYID", newQueryID);
                                ResourcesUtil.getInstance().update(uQuery);
                                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryID, QueryConstants.EQUAL));
                            }
                        }
                    }
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("USERGROUPS", "QueryMigrationCompleted", "true");
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error in user group query migration handling", ex);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error in CustomFilterMigrationTask ", ex);
        } finally {
            // Clears the helpdesk details loaded at the start, on success or failure.
            MDHThreadLocal.remove();
        }
    }

    @Override
    public void stopTask() {
    }

}
