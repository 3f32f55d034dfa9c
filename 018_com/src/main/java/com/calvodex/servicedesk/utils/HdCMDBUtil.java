/*
 * Keeps per-CI usage counters in the CIInfo_OtherApps table and builds queries that list asset CIs
 * for users, departments and sites. The incrementCount and decrementCount pairs adjust the COUNT
 * on one row per CI and module. They create the row at 1 and remove it instead of letting it drop
 * from 1, resolving the CI either from an asset or from a service's ServiceDefinition row.
 * checkCMDBCounter rebuilds the counters from scratch: six aggregate queries over requests,
 * problems and changes each call updateCIEntries, which replaces the row for that CI and module.
 * The listing methods start from getAllCIsSQL, narrowed by getAllAssetCIsSQL and optionally
 * getOwnedAssetCIsSQL, then add owner, department, site or name criteria and map CIID to CINAME.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance fields, so the single shared instance handed out by getInstance carries no
 * per-call state between callers.
 */
public class HdCMDBUtil {

    /**
     * Lazily set by getInstance and stays null until the first call.
     */
    private static HdCMDBUtil cmdbUtil = null;
    private static Logger logger = Logger.getLogger(HdCMDBUtil.class.getName());

    /**
     * Synchronized on the class so concurrent first calls create only one instance; every later
     * call returns that same object.
     */
    public static synchronized HdCMDBUtil getInstance() throws Exception {
        if (cmdbUtil == null) {
            cmdbUtil = new HdCMDBUtil();
        }
        return cmdbUtil;
    }

    /**
     * Adds one to the counter of the CI behind an asset or service for the given module. An
     * itemType of "asset" looks the CI up through CMDBUtil, and "service" reads the CIID from the
     * active-services DataObject. Any exception is printed and swallowed, so callers cannot tell
     * whether the count changed.
     */
    public void incrementCount(Long itemID, String module, String itemType) {
        try {
            // For any itemType other than "asset" or "service", ciid stays null and is passed into
            // the lookup criteria unchanged.
            Long ciid = null;
            if (itemType.equals("asset")) {
                ciid = CMDBUtil.getInstance().getConfigurationItemID(itemID);
            } else if (itemType.equals("service")) {
                // The service's CIID is looked up only among the services in the active-services
                // DataObject.
                DataObject serviceDO = ServiceCatalogUtil.getInstance().getActiveServicesDO();
                Criteria sercrt = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), itemID, 0, Boolean.FALSE);
                ciid = (Long) serviceDO.getValue("ServiceDefinition", "CIID", sercrt);
            }
            // Rows are keyed by the pair (CIID, MODULE), so one CI has separate counters for
            // Request, Problem and Change.
            Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciid, 0);
            cr = cr.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), module, 0));
            DataObject ciDO = getCIInfoDO(cr);
            // On the first use of this CI in this module, a row starting at 1 is inserted instead
            // of an existing row being updated.
            if (ciDO.isEmpty()) {
                DataObject incDO = DataAccessUtil.getInstance().constructDataObject();
                Row ciRow = new Row("CIInfo_OtherApps");
                ciRow.set("CIID", ciid);
                ciRow.set("APPLICATION", "ServiceDesk");
                ciRow.set("MODULE", module);
                ciRow.set("COUNT", (new Long(1)));
                // Modules other than Request, Problem and Change keep "-" as their URL. The same
                // module-to-URL mapping is built in the array overload and in updateCIEntries, so
                // a new module needs all three places changed.
                String url = "-";
                if (module.equals("Request")) {
                    url = "/CIRequests.do?ciid=" + ciid;
                } else if (module.equals("Problem")) {
                    url = "/CIProblems.do?ciid=" + ciid;
                } else if (module.equals("Change")) {
                    url = "/CIChanges.do?ciid=" + ciid;
                }
                ciRow.set("URL", url);
                incDO.addRow(ciRow);
                DataAccessUtil.getInstance().add(incDO);
            } else {
                // Exactly one row is read from the fetched DataObject and updated.
                Row upciRow = ciDO.getRow("CIInfo_OtherApps");
                // A null COUNT would throw on unboxing in the next line; the catch then prints it
                // and nothing is saved.
                Long count = (Long) upciRow.get("COUNT");
                // Example: a stored COUNT of 4 becomes 5, and the edited DataObject is then
                // written back through update.
                upciRow.set("COUNT", (count) + 1);
                ciDO.updateRow(upciRow);
                DataAccessUtil.getInstance().update(ciDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-item counterpart of incrementCount: it resolves the CI the same way, then lowers the
     * counter, deleting the row instead of storing zero. If no row exists nothing happens, so a
     * decrement never creates a row. Exceptions are printed and swallowed.
     */
    public void decrementCount(Long itemID, String module, String itemType) {
        try {
            Long ciid = null;
            if (itemType.equals("asset")) {
                ciid = CMDBUtil.getInstance().getConfigurationItemID(itemID);
            } else if (itemType.equals("service")) {
                DataObject serviceDO = ServiceCatalogUtil.getInstance().getActiveServicesDO();
                Criteria sercrt = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), itemID, 0, Boolean.FALSE);
                ciid = (Long) serviceDO.getValue("ServiceDefinition", "CIID", sercrt);
            }
            Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciid, 0);
            cr = cr.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), module, 0));
            DataObject ciDO = getCIInfoDO(cr);
            // No row means the counter was never raised or was already removed, and the call is
            // then a no-op.
            if (!ciDO.isEmpty()) {
                Row upciRow = ciDO.getRow("CIInfo_OtherApps");
                Long count = (Long) upciRow.get("COUNT");
                // At 1 the row is deleted through the same (CIID, MODULE) criteria used for the
                // lookup, which removes every row matching that pair. Example: COUNT 1 leaves no
                // row, while COUNT 3 is stored as 2.
                if ((count) == 1) {
                    DataAccessUtil.getInstance().delete(cr);
                } else {
                    upciRow.set("COUNT", count - 1);
                    ciDO.updateRow(upciRow);
                    DataAccessUtil.getInstance().update(ciDO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Batch form that takes CIIDs directly and raises each one's counter for the module with one
     * fetch and one write. Example: ciIDs [10, 20, 30] with rows for 10 (COUNT 4) and 30 (COUNT 1)
     * gives 10 at 5 and 30 at 2, plus a new row for 20 at 1. All of these are saved by the single
     * update at the end.
     */
    public void incrementCount(Long[] ciIDs, String module) {
        try {
            Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciIDs, 8);
            cr = cr.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), module, 0));
            DataObject ciDO = getCIInfoDO(cr);
            Iterator rows = null;
            Row upciRow = null;
            // Collects the CIIDs of rows that already existed, so the second pass knows which ids
            // still need a new row.
            ArrayList<Long> updatedCIs = new ArrayList<Long>();
            if (!ciDO.isEmpty()) {
                rows = ciDO.getRows("CIInfo_OtherApps");
                // Each fetched row is visited once, so an id repeated in ciIDs whose row already
                // exists is still raised only once.
                while (rows.hasNext()) {
                    upciRow = (Row) rows.next();
                    Long count = (Long) upciRow.get("COUNT");
                    upciRow.set("COUNT", (count) + 1);
                    ciDO.updateRow(upciRow);
                    updatedCIs.add((Long) upciRow.get("CIID"));
                }
            }
            // The per-id scan is skipped when every id matched a row. With repeated ids in the
            // array the sizes can differ even when nothing is missing, and the scan then adds
            // nothing.
            if (updatedCIs.size() != ciIDs.length) {
                Row ciRow = null;
                for (int i = 0; i < ciIDs.length; i++) {
                    if (!updatedCIs.contains(ciIDs[i])) {
                        ciRow = new Row("CIInfo_OtherApps");
                        ciRow.set("CIID", ciIDs[i]);
                        ciRow.set("APPLICATION", "ServiceDesk");
                        ciRow.set("MODULE", module);
                        ciRow.set("COUNT", (new Long(1)));
                        String url = "-";
                        if (module.equals("Request")) {
                            url = "/CIRequests.do?ciid=" + ciIDs[i];
                        } else if (module.equals("Problem")) {
                            url = "/CIProblems.do?ciid=" + ciIDs[i];
                        } else if (module.equals("Change")) {
                            url = "/CIChanges.do?ciid=" + ciIDs[i];
                        }
                        ciRow.set("URL", url);
                        // New rows go into the same DataObject as the incremented ones, so the
                        // update below persists both kinds together.
                        ciDO.addRow(ciRow);
                    }
                }
            }
            // Writes all increments and insertions in one call.
            DataAccessUtil.getInstance().update(ciDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Batch decrement: lowers each matching counter by one, drops rows whose counter is 1, and
     * saves everything with one update. Ids with no row are ignored. Example: rows 10 (COUNT 1)
     * and 20 (COUNT 3) end with 10 removed and 20 at 2.
     */
    public void decrementCount(Long[] ciIds, String module) {
        try {
            Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciIds, 8);
            cr = cr.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), module, 0));
            DataObject ciDO = getCIInfoDO(cr);
            if (!ciDO.isEmpty()) {
                Row upciRow = null;
                Iterator rows = null;
                // Rows at 1 are only collected during the loop and removed after it, so rows are
                // not taken out of the DataObject while it is being iterated.
                ArrayList<Long> toDelete = new ArrayList<Long>();

                rows = ciDO.getRows("CIInfo_OtherApps");
                while (rows.hasNext()) {
                    upciRow = (Row) rows.next();
                    Long count = (Long) upciRow.get("COUNT");
                    if ((count) == 1) {
                        toDelete.add((Long) upciRow.get("CIID"));
                    } else {
                        upciRow.set("COUNT", count - 1);
                        ciDO.updateRow(upciRow);
                    }
                }
                if (toDelete.size() > 0) {
                    // The delete criteria repeat the MODULE condition so only this module's rows
                    // for those CIIDs are dropped from the DataObject. The removal reaches the
                    // database through the update below.
                    Criteria deleteCriteria = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), toDelete.toArray(), 8);
                    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), module, 0));
                    ciDO.deleteRows("CIInfo_OtherApps", deleteCriteria);
                }
                DataAccessUtil.getInstance().update(ciDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronize CMDB Counter
     */
    public void checkCMDBCounter() {
        // Runs the six rebuilds in a fixed order: requests, problems and changes, each first by
        // asset and then by service. An exception that escapes one of them, for example from
        // building its query or closing its statement, skips all later ones and is logged here at
        // INFO.
        try {
            syncReqAssetCMDBCounter();
            syncReqServiceCMDBCounter();
            syncProblemAssetCMDBCounter();
            syncProblemServiceCMDBCounter();
            syncChangeAssetCMDBCounter();
            syncChangeServiceCMDBCounter();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while synchronize...", e);
            e.printStackTrace();
        }
    }

    /**
     * Recounts requests per CI through the WorkOrderToCI link, filtered by the openStatus
     * criterion on StatusDefinition.ISPENDING reached through WorkOrderStates. It then rewrites
     * each CI's Request counter.
     */
    private void syncReqAssetCMDBCounter() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        final Join jWOS = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        sql.addJoin(jWOS);

        final Join jStatus = new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        sql.addJoin(jStatus);

        final Join jwtci = new Join("WorkOrder", "WorkOrderToCI", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        sql.addJoin(jwtci);

        Join jci = new Join("WorkOrderToCI", "CI", new String[]{"CIID"}, new String[]{"CIID"}, 1);
        sql.addJoin(jci);

        // MAX of CI.CIID is an aggregate, so it can sit beside the GROUP BY on WorkOrderToCI.CIID.
        // The join on CIID makes it equal to that grouping value.
        Column maxCol = Column.getColumn("CI", "CIID", "CIID").maximum();
        sql.addSelectColumn(maxCol);

        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("WorkOrderToCI", "CIID"));

        final Criteria openStatus = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);

        sql.setCriteria(openStatus);
        // The COUNT of work order ids per group becomes the second selected column.
        final Column countCol = Column.getColumn("WorkOrder", "WORKORDERID", "WORKORDERID").count();
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Long reqCount = null;
        Long ciId = null;
        try {
            conn = DBUtilities.getInstance().getConnection("Request Count by Asset");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            // This query selects no plain grouping column, so the CIID is column 1 and the count
            // is column 2. The other five sync methods read columns 2 and 3 because they select
            // the grouping id first. Each row replaces the Request counter for that CI.
            while (rs.next()) {
                ciId = rs.getLong(1);
                reqCount = rs.getLong(2);
                updateCIEntries("Request", ciId, reqCount);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Cleanup runs only while the connection is still open, and the connection is handed
            // back through DBUtilities.
            if (conn != null && !conn.isClosed()) {
                stmt.close();
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Recounts problems per asset via ProblemToAsset, filtered by openStatus on the problem's
     * StatusDefinition, and writes the result to the Problem counter of each asset's CI. Rows are
     * grouped by ASSETID, so an asset linked to three problems that pass the filters yields one
     * row with count 3.
     */
    private void syncProblemAssetCMDBCounter() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Problem"));
        final Join jWOS = new Join("Problem", "ProblemToAsset", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 2);
        sql.addJoin(jWOS);
        sql.addSelectColumn(Column.getColumn("ProblemToAsset", "ASSETID"));
        final Join jStatus = new Join("Problem", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        sql.addJoin(jStatus);

        final Join jres = new Join("ProblemToAsset", "Resources", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, 1);
        sql.addJoin(jres);

        // The asset's CIID comes from the Resources row joined on RESOURCEID = ASSETID. Wrapping
        // it in MAX lets it be selected next to the ASSETID group key, and the name, alias and
        // table alias label the aggregate as Resources.CIID.
        Column maxCol = Column.getColumn("Resources", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID");
        maxCol.setTableAlias("Resources");
        sql.addSelectColumn(maxCol);

        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("ProblemToAsset", "ASSETID"));

        // assetCri is ANDed with the status condition, so both must hold for a link row to be
        // counted.
        Criteria assetCri = new Criteria(Column.getColumn("ProblemToAsset", "ASSETID"), null, 1);
        final Criteria openStatus = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);

        sql.setCriteria(assetCri.and(openStatus));
        Column countCol = Column.getColumn("ProblemToAsset", "PROBLEMID").count();
        countCol.setColumnName("PROBLEMID");
        countCol.setColumnAlias("PROBLEMID");
        countCol.setTableAlias("ProblemToAsset");
        sql.addSelectColumn(countCol);

        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Long reqCount = null;
        Long ciId = null;
        try {
            conn = DBUtilities.getInstance().getConnection("Problem Count by Asset");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            // Columns are ASSETID, MAX(CIID) and COUNT(PROBLEMID) in the order they were added, so
            // the CIID is read from column 2 and the count from column 3.
            while (rs.next()) {
                ciId = rs.getLong(2);
                reqCount = rs.getLong(3);
                updateCIEntries("Problem", ciId, reqCount);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null && !conn.isClosed()) {
                stmt.close();
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Same shape as the problem-by-asset rebuild but over ChangeToAsset. It filters on the
     * change's stage rather than a pending flag: two criteria on StageDefinition.NAME, against
     * "Completed" and "Rejected", are ANDed with the asset criterion.
     */
    private void syncChangeAssetCMDBCounter() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        final Join jWOS = new Join("ChangeDetails", "ChangeToAsset", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 2);
        sql.addJoin(jWOS);
        sql.addSelectColumn(Column.getColumn("ChangeToAsset", "ASSETID"));
        final Join jStatus = new Join("ChangeDetails", "StageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, 1);
        sql.addJoin(jStatus);

        final Join jres = new Join("ChangeToAsset", "Resources", new String[]{"ASSETID"}, new String[]{"RESOURCEID"}, 1);
        sql.addJoin(jres);

        Column maxCol = Column.getColumn("Resources", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID");
        maxCol.setTableAlias("Resources");
        sql.addSelectColumn(maxCol);

        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("ChangeToAsset", "ASSETID"));

        Criteria assetCri = new Criteria(Column.getColumn("ChangeToAsset", "ASSETID"), null, 1);
        Criteria pendingStatus = new Criteria(Column.getColumn("StageDefinition", "NAME"), "Completed", 1);
        pendingStatus = pendingStatus.and(new Criteria(Column.getColumn("StageDefinition", "NAME"), "Rejected", 1));

        sql.setCriteria(assetCri.and(pendingStatus));

        Column countCol = Column.getColumn("ChangeToAsset", "CHANGEID").count();
        countCol.setColumnName("CHANGEID");
        countCol.setColumnAlias("CHANGEID");
        countCol.setTableAlias("ChangeToAsset");
        sql.addSelectColumn(countCol);

        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Long chgCount = null;
        Long ciId = null;

        try {
            conn = DBUtilities.getInstance().getConnection("Change Count by Asset");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            while (rs.next()) {
                // Columns are ASSETID, MAX(CIID) and COUNT(CHANGEID), so the CIID is column 2 and
                // the change count column 3; that CI's Change counter is replaced.
                ciId = rs.getLong(2);
                chgCount = rs.getLong(3);
                updateCIEntries("Change", ciId, chgCount);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null && !conn.isClosed()) {
                stmt.close();
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Counts changes per service through ChangeToService, takes the service's CIID from
     * ServiceDefinition, and replaces that CI's Change counter. The stage filter is the same pair
     * of NAME criteria as in the asset variant.
     */
    private void syncChangeServiceCMDBCounter() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        final Join jWOS = new Join("ChangeDetails", "ChangeToService", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 2);
        sql.addJoin(jWOS);
        sql.addSelectColumn(Column.getColumn("ChangeToService", "SERVICEID"));
        final Join jStatus = new Join("ChangeDetails", "StageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, 1);
        sql.addJoin(jStatus);

        final Join jres = new Join("ChangeToService", "ServiceDefinition", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, 1);
        sql.addJoin(jres);

        Column maxCol = Column.getColumn("ServiceDefinition", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID");
        maxCol.setTableAlias("ServiceDefinition");
        sql.addSelectColumn(maxCol);

        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("ChangeToService", "SERVICEID"));

        Criteria assetCri = new Criteria(Column.getColumn("ChangeToService", "SERVICEID"), null, 1);
        Criteria pendingStatus = new Criteria(Column.getColumn("StageDefinition", "NAME"), "Completed", 1);
        pendingStatus = pendingStatus.and(new Criteria(Column.getColumn("StageDefinition", "NAME"), "Rejected", 1));

        sql.setCriteria(assetCri.and(pendingStatus));

        Column countCol = Column.getColumn("ChangeToService", "SERVICEID").count();
        countCol.setColumnName("CHANGEID");
        countCol.setColumnAlias("CHANGEID");
        countCol.setTableAlias("ChangeToService");
        sql.addSelectColumn(countCol);

        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Long chgCount = null;
        Long ciId = null;

        try {
            conn = DBUtilities.getInstance().getConnection("Change Count by Service");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            while (rs.next()) {
                // Columns are SERVICEID, MAX(CIID) and the count, so the CIID is read from column
                // 2 and the count from column 3.
                ciId = rs.getLong(2);
                chgCount = rs.getLong(3);
                updateCIEntries("Change", ciId, chgCount);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null && !conn.isClosed()) {
                stmt.close();
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Counts requests per service straight from WorkOrder.SERVICEID, with the openStatus filter
     * reached through WorkOrderStates, and writes the result as the Request counter of each
     * service's CI. syncReqAssetCMDBCounter runs just before and also writes Request counters, so
     * a CI reached by both paths ends with the value from this later run.
     */
    private void syncReqServiceCMDBCounter() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SERVICEID"));
        final Join jWOS = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
        sql.addJoin(jWOS);

        final Join jStatus = new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        sql.addJoin(jStatus);

        final Join jres = new Join("WorkOrder", "ServiceDefinition", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, 1);
        sql.addJoin(jres);

        // Grouping is by SERVICEID, so the service's CIID is selected through MAX to be valid
        // beside it.
        Column maxCol = Column.getColumn("ServiceDefinition", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID");
        maxCol.setTableAlias("ServiceDefinition");
        sql.addSelectColumn(maxCol);

        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("WorkOrder", "SERVICEID"));

        Criteria assetCri = new Criteria(Column.getColumn("WorkOrder", "SERVICEID"), null, 1);
        final Criteria openStatus = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);

        sql.setCriteria(assetCri.and(openStatus));

        Column countCol = Column.getColumn("WorkOrder", "WORKORDERID").count();
        countCol.setColumnName("WORKORDERID");
        countCol.setColumnAlias("WORKORDERID");
        countCol.setTableAlias("WorkOrder");
        sql.addSelectColumn(countCol);

        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Long reqCount = null;
        Long ciId = null;

        try {
            conn = DBUtilities.getInstance().getConnection("Service Count by Asset");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            // Columns are SERVICEID, MAX(CIID) and COUNT(WORKORDERID), so the CIID is read from
            // column 2 and the count from column 3.
            while (rs.next()) {
                ciId = rs.getLong(2);
                reqCount = rs.getLong(3);
                updateCIEntries("Request", ciId, reqCount);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null && !conn.isClosed()) {
                stmt.close();
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Problem-by-service rebuild that runs right after the problem-by-asset pass. It groups
     * ProblemToService rows by SERVICEID, filters with openStatus on the problem's
     * StatusDefinition, and replaces the Problem counter of each service's CI.
     */
    private void syncProblemServiceCMDBCounter() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Problem"));
        final Join jWOS = new Join("Problem", "ProblemToService", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 2);
        sql.addJoin(jWOS);
        sql.addSelectColumn(Column.getColumn("ProblemToService", "SERVICEID"));
        final Join jStatus = new Join("Problem", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        sql.addJoin(jStatus);

        final Join jres = new Join("ProblemToService", "ServiceDefinition", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, 1);
        sql.addJoin(jres);

        Column maxCol = Column.getColumn("ServiceDefinition", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID");
        maxCol.setTableAlias("ServiceDefinition");
        sql.addSelectColumn(maxCol);

        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("ProblemToService", "SERVICEID"));

        Criteria assetCri = new Criteria(Column.getColumn("ProblemToService", "SERVICEID"), null, 1);
        final Criteria openStatus = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);

        sql.setCriteria(assetCri.and(openStatus));
        Column countCol = Column.getColumn("ProblemToService", "PROBLEMID").count();
        countCol.setColumnName("PROBLEMID");
        countCol.setColumnAlias("PROBLEMID");
        countCol.setTableAlias("ProblemToService");
        sql.addSelectColumn(countCol);

        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Long reqCount = null;
        Long ciId = null;
        try {
            conn = DBUtilities.getInstance().getConnection("Problem Count by Asset");
            stmt = conn.createStatement();
            rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            // Same column layout as the other grouped queries: grouping id, then CIID, then count.
            while (rs.next()) {
                ciId = rs.getLong(2);
                reqCount = rs.getLong(3);
                updateCIEntries("Problem", ciId, reqCount);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null && !conn.isClosed()) {
                stmt.close();
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Replaces the counter instead of adding to it: it deletes any row for this CIID and module
     * and then inserts one with the given count, so rerunning a sync gives the same result. Only
     * CIs that appear in a sync query are rewritten; rows of other CIs keep their old count.
     * Example: a Request row for CI 42 with COUNT 7 and a query count of 3 leaves one Request row
     * for CI 42 with COUNT 3.
     */
    private void updateCIEntries(String module, final Long ciId, final Long reqCount) throws Exception {
        Criteria delcrt = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciId, 0);
        delcrt = delcrt.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), module, 0));
        // Delete and add are separate calls, so if add fails after this delete the CI has no row
        // for this module until the next sync.
        DataAccessUtil.getInstance().delete(delcrt);
        final DataObject ciInfoDO = DataAccessUtil.getInstance().constructDataObject();
        Row ciRow = new Row("CIInfo_OtherApps");
        ciRow.set("CIID", ciId);
        ciRow.set("APPLICATION", "ServiceDesk");
        ciRow.set("MODULE", module);
        ciRow.set("COUNT", reqCount);
        String url = "-";
        if (module.equals("Request")) {
            url = "/CIRequests.do?ciid=" + ciId;
        } else if (module.equals("Problem")) {
            url = "/CIProblems.do?ciid=" + ciId;
        } else if (module.equals("Change")) {
            url = "/CIChanges.do?ciid=" + ciId;
        }
        ciRow.set("URL", url);
        ciInfoDO.addRow(ciRow);

        DataAccessUtil.getInstance().add(ciInfoDO);

    }

    /**
     * Shared lookup for the four counter methods. It reads every column of the CIInfo_OtherApps
     * rows matching the given criteria into a DataObject, which the callers edit and hand back to
     * DataAccessUtil.
     */
    private DataObject getCIInfoDO(Criteria cr) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CIInfo_OtherApps"));
        sqImpl.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "*"));
        sqImpl.setCriteria(cr);
        DataObject daob = DataAccessUtil.getInstance().get(sqImpl);
        return daob;
    }

    /**
     * Returns CIID to CINAME for the asset CIs that the current user's sites allow. Any failure
     * yields the map built up to that point, possibly empty, instead of an exception.
     */
    public Hashtable<Long, String> getAllCIsInUserSite() {
        Hashtable<Long, String> ciList = new Hashtable<Long, String>();
        try {
            SelectQuery ciQry = getAllAssetCIsSQL();
            ciQry.addSelectColumn(Column.getColumn("CI", "CIID"));
            ciQry.addSelectColumn(Column.getColumn("CI", "CINAME"));
            ciQry.addSelectColumn(Column.getColumn("CI", "SITEID"));
            // Starts from the criteria set by getAllAssetCIsSQL, so the asset-type condition stays
            // in force and the site condition is ANDed onto it.
            Criteria finalCriteria = ciQry.getCriteria();
            Criteria temp = null;
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            Vector vec = ServiceDeskUtil.getInstance().getSites(userId);
            // With no sites for the user, temp stays null here and is only set if the role check
            // below passes.
            if (vec.size() > 0) {
                temp = new Criteria(Column.getColumn("CI", "SITEID"), vec.toArray(), 8);
            }
            // Admins, users without the "Restrict site access" role, and users with "Resources not
            // in any site" also get the CIs matched by a SITEID criterion against null. That
            // criterion is ORed with the site list.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                if (temp != null) {
                    temp = temp.or(new Criteria(Column.getColumn("CI", "SITEID"), null, 0));
                } else {
                    temp = new Criteria(Column.getColumn("CI", "SITEID"), null, 0);
                }
            }
            finalCriteria = finalCriteria.and(temp);
            ciQry.setCriteria(finalCriteria);
            // The SQL is rendered for the FINE message even when that level is not logged.
            logger.log(Level.FINE, "CI Fetch Query is " + RelationalAPI.getInstance().getSelectSQL(ciQry));
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;
            DataSet data = null;
            try {
                conn = relapi.getConnection();
                data = relapi.executeQuery(ciQry, conn);
                while (data.next()) {
                    // Hashtable rejects null keys and values, so a null CIID throws here, as does
                    // a null CINAME through toString. The inner catch then keeps the entries read
                    // so far.
                    ciList.put((Long) data.getValue("CIID"), data.getValue("CINAME").toString());
                }
            } catch (Exception ex) {
                // data access failures are not logged; the CIs read so far are returned
            } finally {
                // Errors while closing are ignored, so the map is still returned.
                try {
                    if (conn != null) {
                        conn.close();
                    }
                    if (data != null) {
                        data.close();
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ciList;
    }

    /**
     * Returns asset CIs whose CINAME matches searchText, sorted by name and capped by a Range.
     * When userId is given, a ResourceOwner.USERID condition is also applied, and a site and role
     * rule mirrors getAllCIsInUserSite.
     */
    public LinkedHashMap<Long, String> getAllNonUserAssetCIs(Long userId, String searchText) throws Exception {
        LinkedHashMap<Long, String> ht = new LinkedHashMap<Long, String>();
        SelectQuery selQry = getAllAssetCIsSQL();
        Join joinOwner = new Join("Resources", "ResourceOwner",
                new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
        selQry.addJoin(joinOwner);
        selQry.addSelectColumn(Column.getColumn("CI", "CIID"));
        selQry.addSelectColumn(Column.getColumn("CI", "CINAME"));
        selQry.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
        // The Range starts at the first row and limits the result to 10 CIs.
        selQry.setRange(new Range(0, 10));
        // The text is wrapped in * on both sides for a pattern match on CINAME; a null searchText
        // becomes the literal pattern "*null*" through string concatenation.
        Criteria searchCriteria = new Criteria(Column.getColumn("CI", "CINAME"), "*" + searchText + "*", 2, false);
        Criteria qryCriteria = selQry.getCriteria();
        Criteria finalCriteria = qryCriteria.and(searchCriteria);
        Criteria userCriteria = null;
        // With userId null no owner condition is added. Otherwise a USERID criterion against null
        // is ORed with one against userId and ANDed onto the query.
        if (userId != null) {
            userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), null, 0);
            userCriteria = userCriteria.or(new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, 1));
            finalCriteria = finalCriteria.and(userCriteria);
        }
        // Site ids come from getSites(null), whereas getAllCIsInUserSite passes the current user
        // id. The role rule that adds the null-SITEID alternative is the same.
        Vector vec = ServiceDeskUtil.getInstance().getSites(null);
        Criteria siteCriteria = null;
        if (vec.size() > 0) {
            siteCriteria = new Criteria(Column.getColumn("CI", "SITEID"), vec.toArray(), 8);
        }
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
            if (siteCriteria != null) {
                siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("CI", "SITEID"), null, 0));
            } else {
                siteCriteria = new Criteria(Column.getColumn("CI", "SITEID"), null, 0);
            }
        }
        finalCriteria = finalCriteria.and(siteCriteria);
        selQry.setCriteria(finalCriteria);
        logger.log(Level.FINE, "Not Owned assets query with search param : " + RelationalAPI.getInstance().getSelectSQL(selQry));
        DataObject resourceDO = DataAccessUtil.getInstance().get(selQry);
        // When no CI rows came back, the map is returned empty.
        if (resourceDO.containsTable("CI")) {
            final Iterator it = resourceDO.getRows("CI");
            while (it.hasNext()) {
                final Row row = (Row) it.next();
                final Long ciid = (Long) row.get("CIID");
                final String ciName = row.get("CINAME").toString();
                ht.put(ciid, ciName);
            }
        }
        return ht;
    }

    /**
     * Lists every asset CI with all CI columns, sorted by CINAME, as CIID to CINAME. The
     * LinkedHashMap keeps the query's sort order for callers.
     */
    public LinkedHashMap<Long, String> getAllAssetCIs() throws Exception {
        LinkedHashMap<Long, String> ht = new LinkedHashMap<Long, String>();
        SelectQuery selQry = getAllAssetCIsSQL();
        selQry.addSelectColumn(Column.getColumn("CI", "*"));
        selQry.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
        DataObject allCIDO = DataAccessUtil.getInstance().get(selQry);
        if (allCIDO != null) {
            Iterator it = allCIDO.getRows("CI");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long ciid = (Long) row.get("CIID");
                // A null CINAME throws on toString and the exception leaves this method.
                String ciName = row.get("CINAME").toString();
                ht.put(ciid, ciName);
            }

        }
        return ht;
    }

    /**
     * Returns the asset CIs owned by userID, sorted by name, as CIID to CINAME. A null userID
     * returns an empty map without querying.
     */
    public LinkedHashMap<Long, String> getAssetCIsByUser(Long userID) throws Exception {
        LinkedHashMap<Long, String> ht = new LinkedHashMap<Long, String>();
        if (userID != null) {
            DataObject userCIsDO = getAssetCIsDOByUser(userID);
            if (userCIsDO != null) {
                Iterator it = userCIsDO.getRows("CI");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long ciid = (Long) row.get("CIID");
                    String ciName = row.get("CINAME").toString();
                    ht.put(ciid, ciName);
                }
                // getUserName is called to build the message even when FINE logging is off.
                logger.log(Level.FINE, " getAssetCIsByUser >>> Asset CIs owned by User " + ServiceDeskUtil.getInstance().getUserName(userID) + "  >>>> {0}", ht);
            }
        }
        return ht;
    }

    /**
     * Builds on getOwnedAssetCIsSQL and ANDs a ResourceOwner.USERID criterion onto any existing
     * criteria. The null branch covers a base query without criteria, although getAllAssetCIsSQL
     * always sets one.
     */
    private DataObject getAssetCIsDOByUser(Long userID) throws Exception {
        DataObject userCIDO = null;
        SelectQuery selQry = getOwnedAssetCIsSQL();
        Criteria criteria = selQry.getCriteria();
        if (criteria == null) {
            criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, 0);
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, 0));
        }
        selQry.setCriteria(criteria);
        selQry.addSelectColumn(Column.getColumn("CI", "*"));
        selQry.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
        logger.log(Level.FINE, "getAssetCIsDOByUser  >>>>>> {0}", RelationalAPI.getInstance().getSelectSQL(selQry));
        userCIDO = DataAccessUtil.getInstance().get(selQry);
        return userCIDO;
    }

    /**
     * Department counterpart of getAssetCIsByUser: a null deptID gives an empty map, otherwise it
     * returns the owned asset CIs matched on ResourceOwner.DEPTID.
     */
    public LinkedHashMap<Long, String> getAssetCIsByDept(Long deptID) throws Exception {
        LinkedHashMap<Long, String> ht = new LinkedHashMap<Long, String>();
        if (deptID != null) {
            DataObject cisDO = getAssetCIsDOByDept(deptID);
            if (cisDO != null) {
                Iterator it = cisDO.getRows("CI");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long ciid = (Long) row.get("CIID");
                    String ciName = row.get("CINAME").toString();
                    ht.put(ciid, ciName);
                }
                logger.log(Level.FINE, "getAssetCIsByDept >>> Asset CIs owned by Dept " + deptID + "  >>>> {0}", ht);
            }
        }
        return ht;
    }

    /**
     * Same as getAssetCIsDOByUser with DEPTID in place of USERID. It passes false as the
     * SortColumn flag where the user variant passes true, so the two lists are sorted by CINAME in
     * opposite directions.
     */
    private DataObject getAssetCIsDOByDept(Long deptID) throws Exception {
        DataObject deptCIDO = null;
        SelectQuery selQry = getOwnedAssetCIsSQL();
        Criteria criteria = selQry.getCriteria();
        if (criteria == null) {
            criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptID, 0);
        } else {
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptID, 0));
        }
        selQry.setCriteria(criteria);
        selQry.addSelectColumn(Column.getColumn("CI", "*"));
        selQry.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), false));
        logger.log(Level.FINE, "getAssetCIsDOByDept >>>> Query  >>> {0}", RelationalAPI.getInstance().getSelectSQL(selQry));
        deptCIDO = DataAccessUtil.getInstance().get(selQry);
        return deptCIDO;
    }

    /**
     * Adds a ResourceOwner join on RESOURCEID to the asset CI query. It uses join type 2, whereas
     * getAllNonUserAssetCIs joins the same table with type 1, and each call returns a fresh query
     * that callers may extend.
     */
    public SelectQuery getOwnedAssetCIsSQL() {
        SelectQuery owndAstQry = getAllAssetCIsSQL();
        Join joinOwner = new Join("Resources", "ResourceOwner",
                new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2);
        owndAstQry.addJoin(joinOwner);
        return owndAstQry;
    }

    /**
     * Sets the CIType.MAPTO criterion against null as the query's criteria. getAllCIsSQL sets
     * none, so nothing is overwritten, and every caller that ANDs onto getCriteria() relies on
     * this being non-null.
     */
    public SelectQuery getAllAssetCIsSQL() {
        SelectQuery asstCIQry = getAllCIsSQL();
        Criteria criteria = new Criteria(Column.getColumn("CIType", "MAPTO"), null, 1);
        asstCIQry.setCriteria(criteria);
        return asstCIQry;
    }

    /**
     * Base query for the listing methods: CI joined to CIType on CITYPEID = TYPEID and to
     * Resources on CIID. It selects no columns, so each caller adds the ones it reads, and a new
     * query is built per call so callers' changes stay separate.
     */
    public SelectQuery getAllCIsSQL() {
        SelectQuery allCIQry = new SelectQueryImpl(Table.getTable("CI"));
        Join jointype = new Join("CI", "CIType",
                new String[]{"CITYPEID"}, new String[]{"TYPEID"}, 1);
        allCIQry.addJoin(jointype);
        Join joinResrc = new Join("CI", "Resources",
                new String[]{"CIID"}, new String[]{"CIID"}, 1);
        allCIQry.addJoin(joinResrc);
        return allCIQry;
    }

    /**
     * Filters the CI types from CMDBUtil.getAllCITypes in memory with the same MAPTO criterion
     * that getAllAssetCIsSQL puts into SQL, returning TYPEID to TYPENAME. On any exception the
     * types collected so far are returned, possibly none.
     */
    public HashMap<Long, String> getAllAssetCITypes() {
        HashMap<Long, String> types = new HashMap<Long, String>();
        try {
            DataObject ciTypeDO = CMDBUtil.getAllCITypes();
            final Iterator rows = ciTypeDO.getRows("CIType", new Criteria(Column.getColumn("CIType", "MAPTO"), null, 1));
            while (rows.hasNext()) {
                final Row temp = (Row) rows.next();
                types.put((Long) temp.get("TYPEID"), temp.get("TYPENAME").toString());
            }
        } catch (Exception ex) {
            //exception while fetching cmdb types
        }
        return types;
    }
}
