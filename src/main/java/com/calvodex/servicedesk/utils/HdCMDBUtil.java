/*
 * Keeps per-CI counts of linked requests, problems and changes in CIInfo_OtherApps, together with
 * per-view counts in BusinessViewStats, and builds the queries that list asset CIs by site, owner
 * or department. When an item is linked or unlinked, the increment and decrement methods adjust
 * one counter row per CI and module and then call updateBusinessViewStats for the same CIs.
 * checkCMDBCounter instead rebuilds every CIInfo_OtherApps row from grouped SQL counts, through
 * updateCIEntries, and leaves BusinessViewStats untouched. The query builders form a chain:
 * getAllCIsSQL, then getAllAssetCIsSQL (which adds the MAPTO filter), then getOwnedAssetCIsSQL
 * (which adds an owner join), and the listing methods add columns, criteria and sorting on top.
 * Callers get the shared instance from getInstance, and subclasses can change the site filter and
 * the owned-CI fetch through the protected hooks.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods for ServiceDesk CMDB.
 */
public class HdCMDBUtil
{
    /**
     * Shared instance, filled lazily by getInstance. It may hold a subclass object supplied by
     * ServiceDeskUtil rather than a plain HdCMDBUtil.
     */
    private static HdCMDBUtil cmdbUtil = null;
    private static Logger logger = Logger.getLogger(HdCMDBUtil.class.getName());

    /**
     * Synchronized, so two threads arriving on the first call cannot both create an instance.
     * After the first call, every caller gets the same object.
     */
    public static synchronized HdCMDBUtil getInstance() throws Exception
    {
        if (cmdbUtil == null)
        {
            ServiceDeskUtil.getInstance();
            // A class registered under the HdCMDB_UTIL key replaces this one. The cast means it
            // must be an HdCMDBUtil or a subclass; otherwise ClassCastException reaches the
            // caller.
            cmdbUtil = (HdCMDBUtil) ServiceDeskUtil.getUtilClassInstance("HdCMDB_UTIL", null);
            if (cmdbUtil == null)
            {
                // No registered class was found, so the base implementation is used.
                cmdbUtil = new HdCMDBUtil();
            }

        }

        return cmdbUtil;
    }

    /**
     * This method increment the request count of the CI -getRequests API in CI
     * Manager
     *
     * @param itemID - An instance of Long. The service ID or CI OR Resource ID
     * @param module - An instance of String. The module for which count has to
     * be incremented
     * @param itemType An instance of String. The type of entity for which count
     * has to be incremented
     */
    public void incrementCount(Long itemID, String module, String itemType)
    {
        try
        {
            //If module coming across is service the corresponding CIID has to be fetched
            Long ciid = null;
            // Resolves ciid. For an asset linked to a Change or EmergencyChange, itemID is already
            // a CI id. For other modules, itemID is a resource id mapped through CMDBUtil. For a
            // service, the CIID column of the active ServiceDefinition row is used. Any other
            // itemType leaves ciid null.
            if(itemType.equals("asset"))
            {
                if(module.equals("Change") || module.equals("EmergencyChange"))
                {
                    ciid = itemID;
                }
                else
                {
                    ciid = CMDBUtil.getInstance().getConfigurationItemID(itemID);
                }                
            }
            else if(itemType.equals("service"))
            {
                DataObject serviceDO = ServiceCatalogUtil.getInstance().getActiveServicesDO();
                Criteria sercrt = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), itemID, QueryConstants.EQUAL, Boolean.FALSE);
                ciid = (Long) serviceDO.getValue("ServiceDefinition", "CIID", sercrt);
            }
            // A CI and module pair identifies one counter row. getRow below reads the first
            // matching row only.
            Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciid, QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), module, QueryConstants.EQUAL));
            DataObject ciDO = getCIInfoDO(cr);
            // No row yet, so a new one is inserted with COUNT 1 and a module-specific link. For
            // example, module Problem with ciid 42 gives URL "/CIProblems.do?ciid=42", while an
            // unknown module gets "-".
            if (ciDO.isEmpty())
            {
                DataObject incDO = DataAccessUtil.getInstance().constructDataObject();
                Row ciRow = new Row("CIInfo_OtherApps");
                ciRow.set("CIID", ciid);
                ciRow.set("APPLICATION", "ServiceDesk");
                ciRow.set("MODULE", module);
                ciRow.set("COUNT", new Long(1));
                String url = "-";
                if(module.equals("Request")){
                    url = "/CIRequests.do?ciid="+ciid;
                    }
                else if(module.equals("Problem")){
                     url = "/CIProblems.do?ciid="+ciid;
                    }
                else if(module.equals("Change") || module.equals("EmergencyChange")){
                     url = "/CIChanges.do?ciid="+ciid;
                    }
                ciRow.set("URL", url);
                incDO.addRow(ciRow);

                ResourcesUtil.getInstance().add(incDO);
            }
            else
            {
                // An existing row is bumped by one, for example 4 to 5, and the changed DataObject
                // is written back through ResourcesUtil.update.
                Row upciRow = ciDO.getRow("CIInfo_OtherApps");
                Long count = (Long) upciRow.get("COUNT");
                upciRow.set("COUNT", count + 1);
                ciDO.updateRow(upciRow);
                ResourcesUtil.getInstance().update(ciDO);
            }
            // View statistics for the same CI move in the same direction. Any exception in this
            // method is printed and not rethrown, so the caller gets no failure signal.
            updateBusinessViewStats(new Long[]{ciid}, module, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This method decrement the request count of the CI -getRequests API in CI
     * Manager
     *
     * @param itemID - An instance of Long. The service ID or CI OR Resource ID
     * @param module - An instance of String. The module for which count has to
     * be decremented
     * @param itemType An instance of String. The type of entity for which count
     * has to be decremented
     */
    public void decrementCount(Long itemID, String module, String itemType)
    {
        try
        {
            //If module coming across is service the corresponding CIID has to be fetched
            Long ciid = null;
            // ciid is resolved exactly as in the single-item incrementCount.
            if(itemType.equals("asset"))
            {
                if(module.equals("Change") || module.equals("EmergencyChange"))
                {
                    ciid = itemID;
                }
                else
                {
                    ciid = CMDBUtil.getInstance().getConfigurationItemID(itemID);
                }
            }
            else if(itemType.equals("service"))
            {
                DataObject serviceDO = ServiceCatalogUtil.getInstance().getActiveServicesDO();
                Criteria sercrt = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), itemID, QueryConstants.EQUAL, Boolean.FALSE);
                ciid = (Long) serviceDO.getValue("ServiceDefinition", "CIID", sercrt);
            }
            Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciid, QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), module, QueryConstants.EQUAL));
            DataObject ciDO = getCIInfoDO(cr);
            // When no counter row matches, the counter is left as it is. updateBusinessViewStats
            // is still called below with change false.
            if (!ciDO.isEmpty())
            {
                Row upciRow = ciDO.getRow("CIInfo_OtherApps");
                Long count = (Long) upciRow.get("COUNT");
                // A row whose count is 1 is deleted instead of being set to 0, so a missing row
                // stands for zero. The delete reuses criteria cr, which matches on both CIID and
                // module. The comparison unboxes the Long, so it compares values.
                if (count == 1)
                {
                    ResourcesUtil.getInstance().delete(cr);
                }
                else
                {
                    // For example, a COUNT of 3 becomes 2 and is saved through
                    // ResourcesUtil.update.
                    upciRow.set("COUNT", count - 1);
                    ciDO.updateRow(upciRow);
                    ResourcesUtil.getInstance().update(ciDO);
                }
            }
            updateBusinessViewStats(new Long[]{ciid}, module, false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This method increment the request count of the CI -getRequests API in CI
     * Manager
     *
     * @param ciIDs - An instance of Long[]. The CIIDs for which count has to be
     * incremented
     * @param module - An instance of String. The module for which count has to
     * be incremented
     */
    public void incrementCount(Long[] ciIDs, String module)
    {
        try
        {
            // One IN query loads the existing rows for all the given CIs in this module, instead
            // of one query per CI.
            Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciIDs, QueryConstants.IN);
            cr = cr.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), module, QueryConstants.EQUAL));
            DataObject ciDO = getCIInfoDO(cr);
            ArrayList<Long> updatedCIs = new ArrayList<Long>();
            // Each existing row gets one added, and its CIID is recorded so the loop below knows
            // which CIs still need a new row.
            if (!ciDO.isEmpty())
            {
                Iterator rows = ciDO.getRows("CIInfo_OtherApps");
                while (rows.hasNext())
                {
                    Row upciRow = (Row) rows.next();
                    Long count = (Long) upciRow.get("COUNT");
                    upciRow.set("COUNT", count + 1);
                    ciDO.updateRow(upciRow);
                    updatedCIs.add((Long) upciRow.get("CIID"));
                }
            }
            // When every id already had a row, the sizes match and the insert loop is skipped.
            // Example: ids {7, 9}, with a row for 7 at COUNT 2. Row 7 becomes 3, updatedCIs is
            // [7], 1 does not equal 2, so a row for 9 is added with COUNT 1.
            if (updatedCIs.size() != ciIDs.length)
            {
                for (int i = 0; i < ciIDs.length; i++)
                {
                    if (!updatedCIs.contains(ciIDs[i]))
                    {
                        Row ciRow = new Row("CIInfo_OtherApps");
                        ciRow.set("CIID", ciIDs[i]);
                        ciRow.set("APPLICATION", "ServiceDesk");
                        ciRow.set("MODULE", module);
                        ciRow.set("COUNT", new Long(1));
                        String url = "-";
                        if(module.equals("Request")){
                            url = "/CIRequests.do?ciid="+ciIDs[i];
                            }
                        else if(module.equals("Problem")){
                             url = "/CIProblems.do?ciid="+ciIDs[i];
                            }
                        else if(module.equals("Change") || module.equals("EmergencyChange")){
                             url = "/CIChanges.do?ciid="+ciIDs[i];
                            }
                        ciRow.set("URL", url);
                        ciDO.addRow(ciRow);
                    }
                }

            }
            // A single update writes ciDO, which holds both the incremented rows and the rows
            // added above.
            ResourcesUtil.getInstance().update(ciDO);
            updateBusinessViewStats(ciIDs, module, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This method decrements the request count of the CI -getRequests API in CI
     * Manager
     *
     * @param ciIds - An instance of Long[]. The CIIDs for which count has to be
     * decremented
     * @param module - An instance of String. The module for which count has to
     * be decremented
     */
    public void decrementCount(Long[] ciIds, String module)
    {

        try
        {
            // All rows for the given CIs in this module are fetched in one query.
            Criteria cr = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciIds, QueryConstants.IN);
            cr = cr.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), module, QueryConstants.EQUAL));
            DataObject ciDO = getCIInfoDO(cr);
            // The write and the view-statistics update both happen only when at least one row
            // matched. With no matches, this method changes nothing.
            if (!ciDO.isEmpty())
            {
                ArrayList<Long> toDelete = new ArrayList<Long>();
                Iterator rows = ciDO.getRows("CIInfo_OtherApps");
                while (rows.hasNext())
                {
                    Row upciRow = (Row) rows.next();
                    Long count = (Long) upciRow.get("COUNT");
                    // Rows at 1 are collected for deletion so a missing row keeps meaning zero.
                    // Other rows lose one, for example 5 becomes 4.
                    if (count == 1)
                    {
                        toDelete.add((Long) upciRow.get("CIID"));
                    }
                    else
                    {
                        upciRow.set("COUNT", count - 1);
                        ciDO.updateRow(upciRow);
                    }
                }
                if (toDelete.size() > 0)
                {
                    // The rows to delete are removed from ciDO itself, limited to the same module.
                    // The single update call below then applies both the deletions and the
                    // decrements.
                    Criteria deleteCriteria = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), toDelete.toArray(), QueryConstants.IN);
                    deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), module, QueryConstants.EQUAL));
                    ciDO.deleteRows("CIInfo_OtherApps", deleteCriteria);
                }
                ResourcesUtil.getInstance().update(ciDO);
                // Statistics are adjusted for every id passed in, including ids that had no
                // counter row.
                updateBusinessViewStats(ciIds, module, false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Finds the business views that contain the given CIs and loads their BusinessViewStats rows.
     * For each CI, it adds or subtracts one in the module's column of that CI's views, then writes
     * all stats rows in one update. Example: ciIds {10}, with CI 10 in views 1 and 2, module
     * Request and change true. The INCIDENT value of both views' stats rows goes up by 1.
     */
    private void updateBusinessViewStats(Long[] ciIds, String module, boolean change) throws DataAccessException, Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RelationshipViewData"));
        Criteria c = new Criteria(Column.getColumn("RelationshipViewData", "CIID"), ciIds, QueryConstants.IN);
        sq.setCriteria(c);
        Column idCol = Column.getColumn("RelationshipViewData", "ID", "ID");
        Column maxIdCol = ServiceDeskUtil.getInstance().addMaxAggregateFunction(idCol);
        Column ciidCol = Column.getColumn("RelationshipViewData", "CIID", "CIID");
        Column maxciIdCol = ServiceDeskUtil.getInstance().addMaxAggregateFunction(ciidCol);
        // Grouping by VIEWID gives one row per view. The MAX aggregates supply the ID and CIID
        // values of each grouped row, so a row carries the largest matching CIID for its view.
        GroupByColumn viewCol = new GroupByColumn(Column.getColumn("RelationshipViewData", "VIEWID"), false);
        sq.addGroupByColumn(viewCol.getGroupByColumn());
        sq.addSelectColumn(maxIdCol);
        sq.addSelectColumn(maxciIdCol);
        sq.addSelectColumn(Column.getColumn("RelationshipViewData", "VIEWID"));
        DataObject viewDO = DataAccessUtil.getInstance().get(sq);
        Iterator it = viewDO.getRows("RelationshipViewData");
        ArrayList<Long> viewIds = new ArrayList<Long>();
        while (it.hasNext())
        {
            Row r = (Row) it.next();
            viewIds.add((Long) r.get("VIEWID"));
        }
        SelectQueryImpl sq2 = new SelectQueryImpl(Table.getTable("BusinessViewStats"));
        // Stats rows for all the views found are loaded once and shared across the per-CI loop
        // below.
        Criteria c2 = new Criteria(Column.getColumn("BusinessViewStats", "VIEWID"), viewIds.toArray(), QueryConstants.IN);
        sq2.setCriteria(c2);
        sq2.addSelectColumn(Column.getColumn("BusinessViewStats", "*"));
        DataObject bvDO = DataAccessUtil.getInstance().get(sq2);
        for (Long ciId : ciIds)
        {
            ArrayList<Long> views = new ArrayList<Long>();
            // Picks the grouped view rows whose CIID equals this CI, filtering the in-memory
            // DataObject without another query.
            Iterator vIt = viewDO.getRows("RelationshipViewData", new Criteria(Column.getColumn("RelationshipViewData", "CIID"), ciId, QueryConstants.EQUAL));
            while(vIt.hasNext())
            {
                views.add((Long)((Row)vIt.next()).get("VIEWID"));
            }
            // getUpdatedStatsDO changes the rows of bvDO in place and returns the same object, so
            // the changes add up across CIs before the single write below.
            bvDO.merge(getUpdatedStatsDO(bvDO, views, module, change));
        }
        // Nothing is persisted until every CI has been applied.
        DataAccessUtil.getInstance().update(bvDO);
    }    
    /**
     * Returns bvDO itself with the rows of the given views marked updated. change true adds 1 and false subtracts 1,
     * applied to the column that matches the module: Request to INCIDENT, Problem to PROBLEM,
     * Change to CHANGE and EmergencyChange to EMERGENCYCHANGE. Any other module leaves the
     * counters as they were.
     */
    private DataObject getUpdatedStatsDO(DataObject bvDO, ArrayList<Long> viewIds, String module, boolean change) throws Exception
    {
        Iterator it = bvDO.getRows("BusinessViewStats");
        // The step is +1 for an increment and -1 for a decrement.
        Long inc = new Long(1);
        if (!change)
        {
            inc = new Long(-1);
        }
        ArrayList views = null;
        while (it.hasNext())
        {
            Row r =  (Row)it.next();
            // Rows of views that do not contain the current CI are skipped and not marked as
            // updated.
            if (!viewIds.contains((Long) r.get("VIEWID")))
            {
                continue;
            }
            if (module.equals("Request"))
            {
                // The stored counter must not be null, because unboxing a null value throws
                // NullPointerException, which propagates to the caller's catch.
                Long incidentCount = (Long) r.get("INCIDENT") + inc;
                r.set("INCIDENT", incidentCount);
            }
            else if (module.equals("Problem"))
            {
                Long problemCount = (Long) r.get("PROBLEM") + inc;
                r.set("PROBLEM", problemCount);
            }
            else if (module.equals("Change"))
            {
                Long changeCount = (Long) r.get("CHANGE") + inc;
                r.set("CHANGE", changeCount);
            }
            else if (module.equals("EmergencyChange"))
            {
                Long eChangeCount = (Long) r.get("EMERGENCYCHANGE") + inc;
                r.set("EMERGENCYCHANGE", eChangeCount);
            }
            bvDO.updateRow(r);
        }
        return bvDO;
    }

    /**
     * Rebuilds every CIInfo_OtherApps counter from live data in six passes: requests, problems and
     * changes, each for assets and then for services. Each pass catches its own query errors. An
     * exception thrown while a pass builds its query, or while it closes its connection, ends the
     * remaining passes and is logged at INFO.
     */
    public void checkCMDBCounter()
    {
        try
        {
            syncReqAssetCMDBCounter();
            syncReqServiceCMDBCounter();

            syncProblemAssetCMDBCounter();
            syncProblemServiceCMDBCounter();

            syncChangeAssetCMDBCounter();
            syncChangeServiceCMDBCounter();
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while synchronize...", e); //No I18N
            e.printStackTrace();
        }
    }

    /**
     * Recomputes the open request count per asset CI.
     */
    private void syncReqAssetCMDBCounter() throws Exception
    {
        //To get the request count of asset and service
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // The inner join keeps only work orders that have a WorkOrderStates row. StatusDefinition
        // then supplies ISPENDING, which is the open-request filter.
        Join jWOS = new Join("WorkOrder", "WorkOrderStates", new String[]
                {
                    "WORKORDERID"
                }, new String[]
                {
                    "WORKORDERID"
                }, Join.INNER_JOIN);
        sql.addJoin(jWOS);
        Join jStatus = new Join("WorkOrderStates", "StatusDefinition", new String[]
                {
                    "STATUSID"
                }, new String[]
                {
                    "STATUSID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jStatus);
        // A request linked to several CIs yields one joined row per CI, so it is counted once for
        // each of those CIs.
        Join jwtci = new Join("WorkOrder", "WorkOrderToCI", new String[]
                {
                    "WORKORDERID"
                }, new String[]
                {
                    "WORKORDERID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jwtci);
        Join jci = new Join("WorkOrderToCI", "CI", new String[]
                {
                    "CIID"
                }, new String[]
                {
                    "CIID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jci);
        // The query is grouped by WorkOrderToCI.CIID, so MAX over each group returns that group's
        // CI id. It is selected first, which makes column 1 the CI and column 2 the count.
        Column maxCol = Column.getColumn("CI", "CIID", "CIID").maximum();
        sql.addSelectColumn(maxCol);
        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("WorkOrderToCI", "CIID"));
        Criteria openStatus = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
        sql.setCriteria(openStatus);
        Column countCol = Column.getColumn("WorkOrder", "WORKORDERID", "WORKORDERID").count();
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);
        Connection conn = null;
        java.sql.Statement stmt = null;
        try
        {
            // The connection comes from DBUtilities under a descriptive label and is handed back
            // to DBUtilities in the finally block.
            conn = DBUtilities.getInstance().getConnection("Request Count by Asset"); //No I18N
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            Long reqCount = null;
            Long ciId = null;
            // Each row replaces the CI's Request entry. Example: CI 42 with 3 pending requests
            // gives the row (42, 3), which leads to updateCIEntries("Request", 42, 3).
            while (rs.next())
            {
                ciId = rs.getLong(1);
                reqCount = rs.getLong(2);
                updateCIEntries("Request", ciId, reqCount);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The statement is closed before the connection is released. Closing a JDBC Statement
            // also closes its ResultSet.
            if (conn != null && !conn.isClosed())
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Counts pending problems per asset and maps each asset id to its CI through Resources.CIID.
     * The select order is ASSETID, MAX(Resources.CIID), COUNT(PROBLEMID), so the loop reads
     * columns 2 and 3.
     */
    private void syncProblemAssetCMDBCounter() throws Exception
    {
        //To get the problem count of assets
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Problem"));
        // The inner join keeps only problems that are linked to at least one asset.
        Join jWOS = new Join("Problem", "ProblemToAsset", new String[]
                {
                    "PROBLEMID"
                }, new String[]
                {
                    "PROBLEMID"
                }, Join.INNER_JOIN);
        sql.addJoin(jWOS);
        sql.addSelectColumn(Column.getColumn("ProblemToAsset", "ASSETID"));
        // A problem's status comes straight from Problem.STATUSID, and ISPENDING marks it as open.
        Join jStatus = new Join("Problem", "StatusDefinition", new String[]
                {
                    "STATUSID"
                }, new String[]
                {
                    "STATUSID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jStatus);
        Join jres = new Join("ProblemToAsset", "Resources", new String[]
                {
                    "ASSETID"
                }, new String[]
                {
                    "RESOURCEID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jres);
        // Each group holds one asset, so MAX returns that asset's CIID. The name and both aliases
        // are set to CIID on the aggregate column.
        Column maxCol = Column.getColumn("Resources", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID"); //No I18N
        maxCol.setTableAlias("Resources"); //No I18N
        sql.addSelectColumn(maxCol);
        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("ProblemToAsset", "ASSETID"));
        // Excludes rows without an asset and keeps only problems whose status is pending.
        Criteria assetCri = new Criteria(Column.getColumn("ProblemToAsset", "ASSETID"), null, QueryConstants.NOT_EQUAL);
        Criteria openStatus = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
        sql.setCriteria(assetCri.and(openStatus));
        Column countCol = Column.getColumn("ProblemToAsset", "PROBLEMID").count();
        countCol.setColumnName("PROBLEMID");
        countCol.setColumnAlias("PROBLEMID"); //No I18N
        countCol.setTableAlias("ProblemToAsset"); //No I18N
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);
        Connection conn = null;
        java.sql.Statement stmt = null;
        try
        {
            conn = DBUtilities.getInstance().getConnection("Problem Count by Asset"); //No I18N
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            Long reqCount = null;
            Long ciId = null;
            while (rs.next())
            {
                // Example: asset 17 whose CI is 42, with 2 pending problems, gives the row (17,
                // 42, 2), which leads to updateCIEntries("Problem", 42, 2).
                ciId = rs.getLong(2);
                reqCount = rs.getLong(3);
                updateCIEntries("Problem", ciId, reqCount);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (conn != null && !conn.isClosed())
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Counts open changes per asset CI, where a change is open when its stage name is neither
     * Completed nor Rejected. The select order is ChangeToCI.CIID, MAX(CI.CIID), COUNT(CHANGEID).
     */
    private void syncChangeAssetCMDBCounter() throws Exception
    {
        //To get the change count of asset CIs
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        // The inner join keeps only changes linked to at least one CI.
        Join jWOS = new Join("ChangeDetails", "ChangeToCI", new String[]
                {
                    "CHANGEID"
                }, new String[]
                {
                    "CHANGEID"
                }, Join.INNER_JOIN);
        sql.addJoin(jWOS);
        sql.addSelectColumn(Column.getColumn("ChangeToCI", "CIID"));
        Join jStatus = new Join("ChangeDetails", "StageDefinition", new String[]
                {
                    "STAGEID"
                }, new String[]
                {
                    "STAGEID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jStatus);
        Join jres = new Join("ChangeToCI", "CI", new String[]
                {
                    "CIID"
                }, new String[]
                {
                    "CIID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jres);
        Column maxCol = Column.getColumn("CI", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID"); //No I18N
        maxCol.setTableAlias("CI"); //No I18N
        sql.addSelectColumn(maxCol);
        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("ChangeToCI", "CIID"));
        Criteria assetCri = new Criteria(Column.getColumn("ChangeToCI", "CIID"), null, QueryConstants.NOT_EQUAL);
        // Only CIs whose CITYPEID is in CMDBUtil.getAssetCITypes() are counted in this pass.
        assetCri = assetCri.and(new Criteria(Column.getColumn("CI", "CITYPEID"), CMDBUtil.getInstance().getAssetCITypes(), QueryConstants.IN));
        // Openness is decided by stage name, not by an ISPENDING flag as in the request and
        // problem passes.
        Criteria pendingStatus = new Criteria(Column.getColumn("StageDefinition", "NAME"), "Completed", QueryConstants.NOT_EQUAL);
        pendingStatus = pendingStatus.and(new Criteria(Column.getColumn("StageDefinition", "NAME"), "Rejected", QueryConstants.NOT_EQUAL));
        sql.setCriteria(assetCri.and(pendingStatus));
        Column countCol = Column.getColumn("ChangeToCI", "CHANGEID").count();
        countCol.setColumnName("CHANGEID");
        countCol.setColumnAlias("CHANGEID"); //No I18N
        countCol.setTableAlias("ChangeToCI"); //No I18N
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);
        Connection conn = null;
        java.sql.Statement stmt = null;
        try
        {
            conn = DBUtilities.getInstance().getConnection("Change Count by Asset"); //No I18N
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            Long chgCount = null;
            Long ciId = null;
            while (rs.next())
            {
                // Column 2 is the CI and column 3 the count. Every result is stored under module
                // Change.
                ciId = rs.getLong(2);
                chgCount = rs.getLong(3);
                updateCIEntries("Change", ciId, chgCount);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (conn != null && !conn.isClosed())
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Counts open changes per service, using the same Completed and Rejected rule, and maps each
     * service to its CI through ServiceDefinition.CIID.
     */
    private void syncChangeServiceCMDBCounter() throws Exception
    {
        //To get the change count of services
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        Join jWOS = new Join("ChangeDetails", "ChangeToService", new String[]
                {
                    "CHANGEID"
                }, new String[]
                {
                    "CHANGEID"
                }, Join.INNER_JOIN);
        sql.addJoin(jWOS);
        sql.addSelectColumn(Column.getColumn("ChangeToService", "SERVICEID"));
        Join jStatus = new Join("ChangeDetails", "StageDefinition", new String[]
                {
                    "STAGEID"
                }, new String[]
                {
                    "STAGEID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jStatus);
        Join jres = new Join("ChangeToService", "ServiceDefinition", new String[]
                {
                    "SERVICEID"
                }, new String[]
                {
                    "SERVICEID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jres);
        Column maxCol = Column.getColumn("ServiceDefinition", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID"); //No I18N
        maxCol.setTableAlias("ServiceDefinition"); //No I18N
        sql.addSelectColumn(maxCol);
        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("ChangeToService", "SERVICEID"));
        Criteria assetCri = new Criteria(Column.getColumn("ChangeToService", "SERVICEID"), null, QueryConstants.NOT_EQUAL);
        Criteria pendingStatus = new Criteria(Column.getColumn("StageDefinition", "NAME"), "Completed", QueryConstants.NOT_EQUAL);
        pendingStatus = pendingStatus.and(new Criteria(Column.getColumn("StageDefinition", "NAME"), "Rejected", QueryConstants.NOT_EQUAL));
        sql.setCriteria(assetCri.and(pendingStatus));
        // Within a group, SERVICEID is one non-null value, so counting it equals the number of
        // linked change rows. The result is aliased CHANGEID.
        Column countCol = Column.getColumn("ChangeToService", "SERVICEID").count();
        countCol.setColumnName("CHANGEID");
        countCol.setColumnAlias("CHANGEID"); //No I18N
        countCol.setTableAlias("ChangeToService"); //No I18N
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);
        Connection conn = null;
        java.sql.Statement stmt = null;
        try
        {
            conn = DBUtilities.getInstance().getConnection("Change Count by Service"); //No I18N
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            Long chgCount = null;
            Long ciId = null;
            while (rs.next())
            {
                // Example: service 5 with CIID 88 and 4 open changes gives the row (5, 88, 4),
                // which leads to updateCIEntries("Change", 88, 4).
                ciId = rs.getLong(2);
                chgCount = rs.getLong(3);
                updateCIEntries("Change", ciId, chgCount);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (conn != null && !conn.isClosed())
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Counts pending requests per service using WorkOrder.SERVICEID. The select order is
     * SERVICEID, MAX(ServiceDefinition.CIID), COUNT(WORKORDERID).
     */
    private void syncReqServiceCMDBCounter() throws Exception
    {
        //To get the request count of services
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SERVICEID"));
        // As in the asset pass, only work orders that have a WorkOrderStates row are counted, and
        // their status supplies ISPENDING.
        Join jWOS = new Join("WorkOrder", "WorkOrderStates", new String[]
                {
                    "WORKORDERID"
                }, new String[]
                {
                    "WORKORDERID"
                }, Join.INNER_JOIN);
        sql.addJoin(jWOS);
        Join jStatus = new Join("WorkOrderStates", "StatusDefinition", new String[]
                {
                    "STATUSID"
                }, new String[]
                {
                    "STATUSID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jStatus);
        Join jres = new Join("WorkOrder", "ServiceDefinition", new String[]
                {
                    "SERVICEID"
                }, new String[]
                {
                    "SERVICEID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jres);
        Column maxCol = Column.getColumn("ServiceDefinition", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID"); //No I18N
        maxCol.setTableAlias("ServiceDefinition"); //No I18N
        sql.addSelectColumn(maxCol);
        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("WorkOrder", "SERVICEID"));
        // Requests without a service are excluded.
        Criteria assetCri = new Criteria(Column.getColumn("WorkOrder", "SERVICEID"), null, QueryConstants.NOT_EQUAL);
        Criteria openStatus = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
        sql.setCriteria(assetCri.and(openStatus));
        Column countCol = Column.getColumn("WorkOrder", "WORKORDERID").count();
        countCol.setColumnName("WORKORDERID");
        countCol.setColumnAlias("WORKORDERID"); //No I18N
        countCol.setTableAlias("WorkOrder"); //No I18N
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);
        Connection conn = null;
        java.sql.Statement stmt = null;
        try
        {
            conn = DBUtilities.getInstance().getConnection("Service Count by Asset"); //No I18N
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            Long reqCount = null;
            Long ciId = null;
            while (rs.next())
            {
                // Example: service 3 with CIID 61 and 7 pending requests gives the row (3, 61, 7),
                // which leads to updateCIEntries("Request", 61, 7).
                ciId = rs.getLong(2);
                reqCount = rs.getLong(3);
                updateCIEntries("Request", ciId, reqCount);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (conn != null && !conn.isClosed())
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Counts pending problems per service. The select order is SERVICEID,
     * MAX(ServiceDefinition.CIID), COUNT(PROBLEMID), so the loop reads columns 2 and 3.
     */
    private void syncProblemServiceCMDBCounter() throws Exception
    {
        //To get the problem count of services
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Problem"));
        Join jWOS = new Join("Problem", "ProblemToService", new String[]
                {
                    "PROBLEMID"
                }, new String[]
                {
                    "PROBLEMID"
                }, Join.INNER_JOIN);
        sql.addJoin(jWOS);
        sql.addSelectColumn(Column.getColumn("ProblemToService", "SERVICEID"));
        Join jStatus = new Join("Problem", "StatusDefinition", new String[]
                {
                    "STATUSID"
                }, new String[]
                {
                    "STATUSID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jStatus);
        Join jres = new Join("ProblemToService", "ServiceDefinition", new String[]
                {
                    "SERVICEID"
                }, new String[]
                {
                    "SERVICEID"
                }, Join.LEFT_JOIN);
        sql.addJoin(jres);
        Column maxCol = Column.getColumn("ServiceDefinition", "CIID");
        maxCol = maxCol.maximum();
        maxCol.setColumnName("CIID");
        maxCol.setColumnAlias("CIID"); //No I18N
        maxCol.setTableAlias("ServiceDefinition"); //No I18N
        sql.addSelectColumn(maxCol);
        ArrayList ary = new ArrayList();
        ary.add(Column.getColumn("ProblemToService", "SERVICEID"));
        // Rows without a service are excluded, and only problems with a pending status are kept.
        Criteria assetCri = new Criteria(Column.getColumn("ProblemToService", "SERVICEID"), null, QueryConstants.NOT_EQUAL);
        Criteria openStatus = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
        sql.setCriteria(assetCri.and(openStatus));
        Column countCol = Column.getColumn("ProblemToService", "PROBLEMID").count();
        countCol.setColumnName("PROBLEMID");
        countCol.setColumnAlias("PROBLEMID"); //No I18N
        countCol.setTableAlias("ProblemToService"); //No I18N
        sql.addSelectColumn(countCol);
        GroupByClause grpClause = new GroupByClause(ary);
        sql.setGroupByClause(grpClause);
        Connection conn = null;
        java.sql.Statement stmt = null;

        try
        {
            conn = DBUtilities.getInstance().getConnection("Problem Count by Asset"); //No I18N
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(sql));
            Long reqCount = null;
            Long ciId = null;
            while (rs.next())
            {
                ciId = rs.getLong(2);
                reqCount = rs.getLong(3);
                updateCIEntries("Problem", ciId, reqCount);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (conn != null && !conn.isClosed())
            {
                if (stmt != null)
                {
                    stmt.close();
                }
                DBUtilities.getInstance().closeConnection(conn);
            }
        }
    }

    /**
     * Replaces the counter row instead of updating it. Any row for this CI and module is deleted,
     * then a new row is added with the given count. Example: ("Request", 42, 3) gives CIID 42,
     * COUNT 3 and URL "/CIRequests.do?ciid=42".
     */
    private void updateCIEntries(String module, Long ciId, Long reqCount) throws Exception
    {
        Criteria delcrt = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), ciId, QueryConstants.EQUAL);
        delcrt = delcrt.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), module, QueryConstants.EQUAL));
        ResourcesUtil.getInstance().delete(delcrt);
        DataObject ciInfoDO = DataAccessUtil.getInstance().constructDataObject();
        Row ciRow = new Row("CIInfo_OtherApps");
        ciRow.set("CIID", ciId);
        ciRow.set("APPLICATION", "ServiceDesk");
        ciRow.set("MODULE", module);
        ciRow.set("COUNT", reqCount);
        String url = "-";
        // URLs follow the same mapping as incrementCount for Request, Problem and Change. Any
        // other module gets "-".
        if(module.equals("Request")){
            url = "/CIRequests.do?ciid="+ciId;
            }
        else if(module.equals("Problem")){
             url = "/CIProblems.do?ciid="+ciId;
            }
        else if(module.equals("Change")){
             url = "/CIChanges.do?ciid="+ciId;
            }
        ciRow.set("URL", url);
        ciInfoDO.addRow(ciRow);
        ResourcesUtil.getInstance().add(ciInfoDO);
    }

    /**
     * Selects all columns of the matching CIInfo_OtherApps rows. Callers can then change COUNT and
     * pass the same DataObject to ResourcesUtil.update.
     */
    private DataObject getCIInfoDO(Criteria cr) throws Exception
    {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CIInfo_OtherApps"));
        sqImpl.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "*"));
        sqImpl.setCriteria(cr);
        DataObject daob = DataAccessUtil.getInstance().get(sqImpl);
        return daob;
    }

    /**
     * @return the asset CIs visible in the current user's sites, CI Id to CI name
     */
    public Hashtable<Long, String> getAllCIsInUserSite()
    {
        Hashtable<Long, String> ciList = new Hashtable<Long, String>();

        try
        {
	        // Starts from the asset-CI query, which already filters on MAPTO, and selects only the
	        // id, the name and the site.
	        SelectQuery ciQry = getAllAssetCIsSQL();
	        ciQry.addSelectColumn(Column.getColumn("CI", "CIID"));
	        ciQry.addSelectColumn(Column.getColumn("CI", "CINAME"));
	        ciQry.addSelectColumn(Column.getColumn("CI", "SITEID"));

	        Criteria finalCriteria = ciQry.getCriteria();

	        Criteria siteCriteria = null;
	        Long userId = ServiceDeskUtil.getInstance().getUserId();

	        // Takes the sites of the current user. An empty list leaves siteCriteria null until
	        // the role rule below fills it.
	        Vector vec = ServiceDeskUtil.getInstance().getSites(userId);
	        if (vec.size() > 0 )
	        {
	            siteCriteria = new Criteria(Column.getColumn("CI", "SITEID"), vec.toArray(), QueryConstants.IN);
	        }

	        // Users who are SDAdmin, who lack the "Restrict site access" role, or who have
	        // "Resources not in any site" also see CIs with no site. Example: sites {3} for an
	        // admin gives SITEID IN (3) OR SITEID IS NULL. A restricted user in sites {3, 4} gets
	        // only SITEID IN (3, 4).
	        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ! ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) // NO I18N
	        {
	            if(siteCriteria != null)
	            {
	            	siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("CI", "SITEID"), null, QueryConstants.EQUAL));
	            }
	            else
	            {
	            	siteCriteria = new Criteria(Column.getColumn("CI", "SITEID"), null, QueryConstants.EQUAL);
	            }
	        }
	        else if (siteCriteria == null)
	        {
	            // A restricted user with no sites gets CIID equal to null as the filter, so no CI
	            // with a CIID value is returned.
	            siteCriteria = new Criteria(Column.getColumn("CI", "CIID"), null, QueryConstants.EQUAL);
	        }

	        // The site filter is ANDed onto the asset-type criteria instead of replacing it.
	        finalCriteria = finalCriteria.and(siteCriteria);
	        ciQry.setCriteria(finalCriteria);
	        logger.log(Level.FINE, "CI Fetch Query is "+RelationalAPI.getInstance().getSelectSQL(ciQry)); //No I18N

	        RelationalAPI relapi = RelationalAPI.getInstance();
	        Connection conn = null;
	        DataSet data = null;
	        try
	        {
	            // Reads through a raw RelationalAPI connection and DataSet, taking values by
	            // column alias. Errors in this block are swallowed, and whatever was already
	            // collected is returned.
	            conn = relapi.getConnection();
            data = relapi.executeQuery(ciQry, conn);
            while (data.next())
            {
                ciList.put((Long) data.getValue("CIID"), data.getValue("CINAME").toString());
            }

        }
        catch (Exception ex)
        {
        }
        finally
        {
            // Errors while closing are ignored so they cannot replace the result.
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
                if (data != null)
                {
                    data.close();
                }
            }
            catch (Exception e)
            {
            }
        }

    }
    catch (Exception e)
    {
    	e.printStackTrace();
    }
    // Never null. On any failure the map is empty or partly filled.
    return ciList;
}

    /**
    *
    * @return at most 10 asset CIs matching the search text that are not owned
    * by the given user, CI Id to CI name
    *
    */
    public LinkedHashMap<Long, String> getAllNonUserAssetCIs(Long userId, String searchText) throws Exception
    {
        LinkedHashMap<Long, String> ht = new LinkedHashMap<Long, String>();

        SelectQuery selQry = getAllAssetCIsSQL();
        // A left join keeps CIs that have no owner row, with their ResourceOwner columns left
        // null.
        Join joinOwner = new Join("Resources", "ResourceOwner", new String[]
                {
                    "RESOURCEID"
                }, new String[]
                {
                    "RESOURCEID"
                }, Join.LEFT_JOIN);

        selQry.addJoin(joinOwner);
        selQry.addSelectColumn(Column.getColumn("CI", "CIID"));
        selQry.addSelectColumn(Column.getColumn("CI", "CINAME"));
        // Names are sorted ascending and Range limits the result to the first ten. The
        // LinkedHashMap keeps that order.
        selQry.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
        selQry.setRange(new Range(0, 10));

        // Wraps the search text in * wildcards, so "lap" becomes "*lap*" and matches any name that
        // contains it.
        Criteria searchCriteria = new Criteria(Column.getColumn("CI", "CINAME"), "*" + searchText + "*", QueryConstants.LIKE, false); //No I18N
        Criteria qryCriteria = selQry.getCriteria();
        Criteria finalCriteria = qryCriteria.and(searchCriteria);

        Criteria userCriteria = null;

        // Keeps CIs with no owner or owned by someone else. With a null userId, no ownership
        // filter is applied at all.
        if (userId != null)
        {
            userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), null, QueryConstants.EQUAL);

            userCriteria = userCriteria.or(new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.NOT_EQUAL));

            finalCriteria = finalCriteria.and(userCriteria);
        }

        // Sites come from getSites(null), not from the userId argument.
        Vector vec = ServiceDeskUtil.getInstance().getSites(null);
        Criteria siteCriteria = null;
        if (vec.size() > 0)
        {
            siteCriteria = new Criteria(Column.getColumn("CI", "SITEID"), vec.toArray(), QueryConstants.IN);
        }

        // Applies the same role rule as getAllCIsInUserSite: privileged or unrestricted users also
        // see CIs with no site, and restricted users with no sites match none.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ! ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access") || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) //no i18n
        {
            if(siteCriteria != null)
            {
            	siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("CI", "SITEID"), null, QueryConstants.EQUAL));
            }
            else
            {
            	siteCriteria = new Criteria(Column.getColumn("CI", "SITEID"), null, QueryConstants.EQUAL);
            }
        }
        else if (siteCriteria == null)
        {
            siteCriteria = new Criteria(Column.getColumn("CI", "CIID"), null, QueryConstants.EQUAL);
        }

        // Subclasses can change the site filter here before it is combined with the rest.
        siteCriteria = getModifiedSiteCriteria(userId, siteCriteria);

        finalCriteria = finalCriteria.and(siteCriteria);

        selQry.setCriteria(finalCriteria);
        logger.log(Level.FINE, "Not Owned assets query with search param : " + RelationalAPI.getInstance().getSelectSQL(selQry)); // No I18N
        DataObject resourceDO = DataAccessUtil.getInstance().get(selQry);
        // An empty result may lack a CI table, and in that case an empty map is returned.
        if (resourceDO.containsTable("CI"))
        {
            Iterator it = resourceDO.getRows("CI");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                Long ciid = (Long) row.get("CIID");
                String ciName = row.get("CINAME").toString();
                ht.put(ciid, ciName);
            }
        }
        return ht;
}

    /**
    * Hook for adjusting the query used to fetch non user CIs; returns it unchanged.
    * @param selQry
    *  @return SelectQuery
    */
public SelectQuery getAllNonUserAssetCIsCriteria(SelectQuery selQry) throws Exception
{
       return selQry;
}

    /**
     * Hook for subclasses to adjust the site criteria; returns it unchanged.
     * @param userId
     * @param siteCriteria
     * @return the site criteria to use
     */
protected Criteria getModifiedSiteCriteria(Long userId, Criteria siteCriteria)
{
        return siteCriteria;
}

    /**
    *
    * @return a hashtable storing all Regular Assets CI name and CI Id as a
    * key-value pair
    *
    */
public LinkedHashMap<Long, String> getAllAssetCIs() throws Exception
{
        LinkedHashMap<Long, String> ht = new LinkedHashMap<Long, String>();

        SelectQuery selQry = getAllAssetCIsSQL();
        // All CI columns are selected and sorted by name ascending. The LinkedHashMap keeps that
        // order.
        selQry.addSelectColumn(Column.getColumn("CI", "*"));
        selQry.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));
        DataObject allCIDO = DataAccessUtil.getInstance().get(selQry);

        if (allCIDO != null)
        {
            Iterator it = allCIDO.getRows("CI");
            while (it.hasNext())
            {
                Row row = (Row) it.next();
                Long ciid = (Long) row.get("CIID");
                String ciName = row.get("CINAME").toString();
                ht.put(ciid, ciName);
            }
        }

        return ht;
}

    /**
     *  This method returns all the CIs Owned by the User
     * @param userID
     * @return CI Id to CI name
     */

public LinkedHashMap<Long,String> getAssetCIsByUser(Long userID) throws Exception
{
        LinkedHashMap<Long,String> ht = new LinkedHashMap<Long,String>();

        // A null userID returns an empty map without running any query.
        if (userID != null)
        {
            DataObject userCIsDO = getAssetCIsDOByUser(userID);
            if (userCIsDO != null)
            {
                Iterator it = userCIsDO.getRows("CI");
                while (it.hasNext())
                {
                    Row row = (Row) it.next();
                    Long ciid = (Long) row.get("CIID");
                    String ciName = row.get("CINAME").toString();
                    ht.put(ciid, ciName);
                }

                // The owner's name is resolved only to build the log message.
                logger.log(Level.FINE,
                        " getAssetCIsByUser >>> Asset CIs owned by User " + ServiceDeskUtil.getInstance().getUserName(userID) + "  >>>> {0}",
                        ht);
            }
        }
        return ht;
    }

    /**
     * Builds the owned-asset query and adds ResourceOwner.USERID equal to the user. If the base
     * query has no criteria, the owner filter becomes the whole criteria; otherwise it is ANDed
     * onto it.
     */
    private DataObject getAssetCIsDOByUser(Long userID) throws Exception
    {
        DataObject userCIDO = null;
        SelectQuery selQry = getOwnedAssetCIsSQL();

        Criteria criteria = selQry.getCriteria();
        if (criteria == null)
        {
            criteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, QueryConstants.EQUAL);
        }
        else
        {
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "USERID"), userID, QueryConstants.EQUAL));
        }

        selQry.setCriteria(criteria);

        // The protected getAssetCIsDO adds the columns and sorting and runs the query, so a
        // subclass can change how the fetch is done.
        userCIDO = getAssetCIsDO(userID, selQry);

        return userCIDO;
    }

    /**
     * Expects a query that is already filtered. It adds all CI columns and an ascending name sort,
     * then fetches the rows as a DataObject.
     */
    protected DataObject getAssetCIsDO(Long userID, SelectQuery selQry) throws Exception
    {
        selQry.addSelectColumn(Column.getColumn("CI", "*"));
        selQry.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), true));

        logger.log(Level.FINE, "getAssetCIsDOByUser  >>>>>> {0}", RelationalAPI.getInstance().getSelectSQL(selQry));
        DataObject userCIDO = DataAccessUtil.getInstance().get(selQry);
        return userCIDO;
    }

    /**
    *  This method returns all the CIs Owned by the Department -- getAssetCIsByDept  API in CI Manager
    * @param deptID
    * @return CI Id to CI name
    */
public LinkedHashMap<Long,String> getAssetCIsByDept(Long deptID) throws Exception
{
        LinkedHashMap<Long,String> ht = new LinkedHashMap<Long,String>();

        // A null deptID returns an empty map without running any query.
        if (deptID != null)
        {
            DataObject cisDO = getAssetCIsDOByDept(deptID);
            if (cisDO != null)
            {
                Iterator it = cisDO.getRows("CI");
                while (it.hasNext())
                {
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
     * Same pattern as the per-user fetch, but it filters on ResourceOwner.DEPTID and runs the
     * query directly.
     */
    private DataObject getAssetCIsDOByDept(Long deptID) throws Exception
    {
        DataObject deptCIDO = null;
        SelectQuery selQry = getOwnedAssetCIsSQL();

        Criteria criteria = selQry.getCriteria();
        if (criteria == null)
        {
            criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptID, QueryConstants.EQUAL);
        }
        else
        {
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptID, QueryConstants.EQUAL));
        }

        selQry.setCriteria(criteria);

        selQry.addSelectColumn(Column.getColumn("CI", "*"));
        // Sorts by name descending, unlike the per-user fetch, so the department map runs from Z
        // to A.
        selQry.addSortColumn(new SortColumn(Column.getColumn("CI", "CINAME"), false));

        logger.log(Level.FINE, "getAssetCIsDOByDept >>>> Query  >>> {0}", RelationalAPI.getInstance().getSelectSQL(selQry));
        deptCIDO = DataAccessUtil.getInstance().get(selQry);
        return deptCIDO;
}

    /**
    * This API wil return SelecTQuery for fetching the asset CIs joined with their owners
    * @return SelectQuery
    */
public SelectQuery getOwnedAssetCIsSQL()
{
        // The inner join keeps only CIs whose resource has an owner row. A resource with several
        // owner rows yields one row for each.
        SelectQuery owndAstQry = getAllAssetCIsSQL();

        Join joinOwner = new Join("Resources", "ResourceOwner", new String[]
                {
                    "RESOURCEID"
                }, new String[]
                {
                    "RESOURCEID"
                }, Join.INNER_JOIN);

        owndAstQry.addJoin(joinOwner);
        return owndAstQry;
}

    /**
    * This API wil return SelecTQuery for fetching the Regular CIs
    *
    * @return SelectQuery
    */
public SelectQuery getAllAssetCIsSQL()
{
        SelectQuery asstCIQry = getAllCIsSQL();
        // setCriteria replaces whatever criteria were set before; the base query has none. CI
        // types with a MAPTO value are the ones these methods treat as assets, the same rule
        // getAllAssetCITypes uses.
        Criteria criteria = new Criteria(Column.getColumn("CIType", "MAPTO"), null, QueryConstants.NOT_EQUAL);
        asstCIQry.setCriteria(criteria);
        return asstCIQry;
}

    /**
    * This API returns the Query for fetching all CIs with their types and resources
    *
    * @return SelectQuery
    */
public SelectQuery getAllCIsSQL()
{
        // Only joins are set and no columns are selected, so each caller adds the columns it
        // needs. The left joins keep CIs that have no type or no resource row.
        SelectQuery allCIQry = new SelectQueryImpl(Table.getTable("CI"));

        Join jointype = new Join("CI", "CIType", new String[]
                {
                    "CITYPEID"
                }, new String[]
                {
                    "TYPEID"
                }, Join.LEFT_JOIN);
        allCIQry.addJoin(jointype);

        Join joinResrc = new Join("CI", "Resources", new String[]
                {
                    "CIID"
                }, new String[]
                {
                    "CIID"
                }, Join.LEFT_JOIN);

        allCIQry.addJoin(joinResrc);

        return allCIQry;
}

/**
 * Filters the CIType rows from CMDBUtil.getAllCITypes in memory with the MAPTO rule. Any error is
 * swallowed, leaving the map empty or partly filled.
 */
public HashMap<Long, String> getAllAssetCITypes()
{
	HashMap<Long, String> types = new HashMap<Long, String>();
        try
        {
    		DataObject ciTypeDO = CMDBUtil.getAllCITypes();
    	    Iterator rows = ciTypeDO.getRows("CIType", new Criteria(Column.getColumn("CIType", "MAPTO"), null, QueryConstants.NOT_EQUAL));
    	    while(rows.hasNext())
    	    {
    			 Row temp = (Row)rows.next();
    			 types.put((Long)temp.get("TYPEID"),temp.get("TYPENAME").toString());
    	    }
        }
        catch (Exception ex)
        {
        }

        return types;
 }
}
