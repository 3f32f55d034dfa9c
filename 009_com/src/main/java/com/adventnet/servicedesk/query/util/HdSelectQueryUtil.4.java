package com.adventnet.servicedesk.query.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HdSelectQueryUtil extends SelectQueryUtil {

    private static Logger logger = Logger.getLogger(HdSelectQueryUtil.class.getName());

    /**
     * Lists the report schedules of one owner by TASKID, with report name, type and the owner's
     * first name from the joined tables. Exceptions are printed and rethrown.
     */
    public CVTableModel getScheduleCVModel(String owner_id) throws Exception {
        CVTableModel model = null;

        try {
            Table tbl = Table.getTable("ReportScheduleTask");
            SelectQueryImpl sqi = new SelectQueryImpl(tbl);

            Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), owner_id, 0);
            sqi.setCriteria(cri);

            Column col = Column.getColumn("ReportScheduleTask", "TASKID");
            SortColumn sc = new SortColumn(col, true);
            sqi.addSortColumn(sc);

            Range range = new Range(1, 0);
            sqi.setRange(range);

            String[] baseTblCol1 = {"REPORTID"};
            String[] refTblCol1 = {"REPORTID"};
            Join join1 = new Join("ReportScheduleTask", "CustomReport_Details", baseTblCol1, refTblCol1, 1);

            String[] baseTblCol2 = {"OWNERID"};
            String[] refTblCol2 = {"USERID"};
            Join join2 = new Join("ReportScheduleTask", "SDUser", baseTblCol2, refTblCol2, 1);

            String[] baseTblCol3 = {"USERID"};
            String[] refTblCol3 = {"USER_ID"};
            Join join3 = new Join("SDUser", "AaaUser", baseTblCol3, refTblCol3, 1);

            sqi.addJoin(join1);
            sqi.addJoin(join2);
            sqi.addJoin(join3);

            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "TASKID", "Task ID"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "INSTANCE_ID", "Instance ID"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "SCHEDULENAME", "Name"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_NAME", "Report Name"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID", "Report Type ID"));
            sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Owner"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "MAILID", "Send To"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "REPORT_TYPE", "Report Type"));
            // REPORTID is selected without an alias, unlike the columns above.
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "REPORTID"));
            model = getTableModel(sqi);
            return model;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds one row per folder name with owner, report count and folder id, and logs the
     * generated SQL at FINE before running it.
     */
    public CVTableModel getFolderCVDetails(String userId) throws Exception {
        CVTableModel model = null;
        try {
            Table tbl = Table.getTable("CustomReport_Folder");
            SelectQueryImpl sqi = new SelectQueryImpl(tbl);
            Range range = new Range(1, 0);
            sqi.setRange(range);

            //Grouping By FOLDER_NAME
            List list = new ArrayList(1);
            list.add(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"));
            GroupByClause gbc = new GroupByClause(list);
            sqi.setGroupByClause(gbc);

            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME", "Name"));

            // Only FOLDER_NAME is grouped, so every other selected column must be an aggregate.
            // MAX picks one owner name per folder name.
            Column cc = Column.getColumn("AaaUser", "FIRST_NAME").maximum();
            cc.setColumnName("FIRST_NAME");
            cc.setColumnAlias("Owner");
            sqi.addSelectColumn(cc);

            // COUNT on a column skips NULLs, so a folder row with no matching report adds nothing
            // to the count.
            Column cnt = Column.getColumn("CustomReport_Details", "REPORTID").count();
            cnt.setColumnAlias("Report Count");
            sqi.addSelectColumn(cnt);

            // Folders that share a name collapse into one row. This keeps the largest FOLDER_ID
            // among them, and the report count adds up the reports of all of them.
            cc = Column.getColumn("CustomReport_Folder", "FOLDER_ID").maximum();
            cc.setColumnName("FOLDER_ID");
            cc.setColumnAlias("Folder ID");
            sqi.addSelectColumn(cc);

            String[] baseTblCol1 = {"FOLDER_ID"};
            String[] refTblCol1 = {"FOLDER_ID"};
            Join join1 = new Join("CustomReport_Folder", "CustomReport_Details", baseTblCol1, refTblCol1, 1);
            sqi.addJoin(join1);

            String[] baseTblCol2 = {"OWNERID"};
            String[] refTblCol2 = {"USERID"};
            Join join2 = new Join("CustomReport_Folder", "SDUser", baseTblCol2, refTblCol2, 1);
            sqi.addJoin(join2);

            String[] baseTblCol3 = {"USERID"};
            String[] refTblCol3 = {"USER_ID"};
            Join join3 = new Join("SDUser", "AaaUser", baseTblCol3, refTblCol3, 1);
            sqi.addJoin(join3);

            logger.log(Level.FINE, "FOLDER QUERY = {0}", RelationalAPI.getInstance().getSelectSQL(sqi));
            model = getTableModel(sqi);
            return model;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * This only builds the query for the report list and returns it unexecuted. It joins folder,
     * schedule and owner name to each report and sorts by folder name.
     */
    public SelectQueryImpl getReportItemsQuery(String reportType, String folderID, String user_id) throws Exception {
        SelectQueryImpl sqi = null;
        try {
            logger.log(Level.INFO, "CREATING TABLE INSTANCE :{0}", folderID);
            Table tbl = Table.getTable("CustomReport_Details");
            sqi = new SelectQueryImpl(tbl);

            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID", "Report ID"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID", "ReportType ID"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_NAME", "Name"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_DESC", "Description"));

            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME", "Folder"));

            sqi.addSelectColumn(Column.getColumn("CustomReport_Details", "IS_PUBLIC", "Public report"));
            sqi.addSelectColumn(Column.getColumn("ReportScheduleTask", "INSTANCE_ID", "ScheduleIns ID"));
            sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Owner"));
            SortColumn sc = new SortColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME", "Folder"), true);
            sqi.addSortColumn(sc);

            String[] baseTblCol1 = {"FOLDER_ID"};
            String[] refTblCol1 = {"FOLDER_ID"};
            Join join1 = new Join("CustomReport_Details", "CustomReport_Folder", baseTblCol1, refTblCol1, 1);
            sqi.addJoin(join1);

            String[] baseTblCol3 = {"REPORTID"};
            String[] refTblCol3 = {"REPORTID"};
            Join join3 = new Join("CustomReport_Details", "ReportScheduleTask", baseTblCol3, refTblCol3, 1);
            sqi.addJoin(join3);

            String[] baseTblCol4 = {"OWNERID"};
            String[] refTblCol4 = {"USERID"};
            Join join4 = new Join("CustomReport_Details", "SDUser", baseTblCol4, refTblCol4, 1);
            sqi.addJoin(join4);

            String[] baseTblCol5 = {"USERID"};
            String[] refTblCol5 = {"USER_ID"};
            Join join5 = new Join("SDUser", "AaaUser", baseTblCol5, refTblCol5, 1);
            sqi.addJoin(join5);

            Criteria criteria1 = null;

            // A null, blank or "-1" folder id means no folder filter.
            if ((folderID != null) && !("".equals(folderID.trim())) && !("-1".equals(folderID.trim()))) {
                Column col2 = Column.getColumn("CustomReport_Details", "FOLDER_ID");
                criteria1 = new Criteria(col2, folderID, 0);
            }
            if (user_id != null) {
                Column col3 = Column.getColumn("CustomReport_Details", "OWNERID");
                Criteria criteria3 = new Criteria(col3, user_id, 0);
                Column col4 = Column.getColumn("CustomReport_Details", "IS_PUBLIC");
                Criteria criteria4 = new Criteria(col4, Boolean.TRUE, 0);

                Column col5 = Column.getColumn("CustomReport_Details", "OWNERID");
                Criteria criteria5 = new Criteria(col5, "-1", 0);

                // With a folder, the result is folder AND (own OR public OR owner "-1"). Without
                // one, it is own OR owner "-1" OR public.
                if (criteria1 != null) {
                    criteria3 = criteria3.or(criteria4);
                    criteria3 = criteria3.or(criteria5);
                    criteria1 = criteria1.and(criteria3);
                } else {
                    criteria3 = criteria3.or(criteria5);
                    criteria1 = criteria3.or(criteria4);
                }
            }

            // The report type is always ANDed onto whatever filter exists. When folderID, user_id
            // and reportType are all null, the criteria is set to null.
            if (reportType != null) {
                Column col6 = Column.getColumn("CustomReport_Details", "REPORTTYPE_ID");
                Criteria criteria6 = new Criteria(col6, reportType, 0);
                if (criteria1 == null) {
                    criteria1 = criteria6;
                } else {
                    criteria1 = criteria1.and(criteria6);
                }
            }
            sqi.setCriteria(criteria1);
            return sqi;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the count of open or closed requests matching the given login name. It returns null
     * for an unknown type, an empty model or a first row that is not a HashMap.
     */
    public Object getRequestCount(String type, String loginName) throws Exception {
        Object returnValue = null;
        Criteria c = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, 2);
        if ("OPEN_REQUEST".equals(type)) {
            Criteria c1 = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
            c = c.and(c1);
        } else if ("CLOSED_REQUEST".equals(type)) {
            Criteria c1 = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, 0);
            c = c.and(c1);
        } else {
            // Any type other than open or closed returns null before a query is built.
            logger.log(Level.SEVERE, "WARNING : Trying to get count of unknown type of requests. Hence returning null.");
            return returnValue;
        }
        SelectQuery sq = getRequestCountSelectQuery();
        // The base query already carries the threaded-view criterion, so the login and status
        // filter is ANDed onto it rather than replacing it.
        Criteria prevC = sq.getCriteria();
        if (prevC == null) {
            prevC = c;
        } else {
            prevC = prevC.and(c);
        }
        sq.setCriteria(prevC);
        CVTableModel model = getTableModel(sq);
        if (model != null) {
            Object object = model.getRow(0L);
            if (object instanceof HashMap) {
                HashMap hashmap = (HashMap) object;
                if (hashmap != null) {
                    Collection collection = hashmap.values();
                    Iterator iterator = collection.iterator();
                    while (iterator.hasNext()) {
                        // The loop keeps the last value of the first row's map. The query selects
                        // only the count column, so that value is the count.
                        returnValue = iterator.next();
                    }
                }
            }
        }
        return returnValue;
    }

    private SelectQuery getRequestCountSelectQuery() throws Exception {
        Table tb = Table.getTable("WorkOrder");
        SelectQueryImpl woSqImpl = new SelectQueryImpl(tb);
        String[] baseTableColumns1 = new String[1];
        baseTableColumns1[0] = "WORKORDERID";
        String[] referencedTableColumns1 = new String[1];
        referencedTableColumns1[0] = "WORKORDERID";
        Join join_wo1_wos1 = new Join("WorkOrder", "WorkOrderStates", baseTableColumns1, referencedTableColumns1, 2);
        woSqImpl.addJoin(join_wo1_wos1);
        String[] baseTableColumns2 = new String[1];
        baseTableColumns2[0] = "CATEGORYID";
        String[] referencedTableColumns2 = new String[1];
        referencedTableColumns2[0] = "CATEGORYID";
        Join join_wos2_cat2 = new Join("WorkOrderStates", "CategoryDefinition", baseTableColumns2, referencedTableColumns2, 1);
        woSqImpl.addJoin(join_wos2_cat2);

        String[] baseTableColumns3 = new String[1];
        baseTableColumns3[0] = "REQUESTERID";
        String[] referencedTableColumns3 = new String[1];
        referencedTableColumns3[0] = "USER_ID";
        Join join_wo3_aaauser3 = new Join("WorkOrder", "AaaUser", baseTableColumns3, referencedTableColumns3, 1);
        woSqImpl.addJoin(join_wo3_aaauser3);

        String[] base4 = {"USER_ID"};
        String[] derived4 = {"USER_ID"};
        Join join_user_login4 = new Join("AaaUser", "AaaLogin", base4, derived4, 2);
        woSqImpl.addJoin(join_user_login4);
        String[] baseTableColumns5 = new String[1];
        baseTableColumns5[0] = "STATUSID";
        String[] referencedTableColumns5 = new String[1];
        referencedTableColumns5[0] = "STATUSID";
        Join join_wos5_cat5 = new Join("WorkOrderStates", "StatusDefinition", baseTableColumns5, referencedTableColumns5, 1);
        woSqImpl.addJoin(join_wos5_cat5);
        //JOIN CONDITION FOR THREADED VIEW
        String[] baseTableColumns10 = new String[1];
        baseTableColumns10[0] = "WORKORDERID";
        String[] referencedTableColumns10 = new String[1];
        referencedTableColumns10[0] = "WORKORDERID";
        Join join10 = new Join("WorkOrder", "WorkOrder_Threaded", baseTableColumns10, referencedTableColumns10, 2);
        woSqImpl.addJoin(join10);

        // This compares two columns of the same WorkOrder_Threaded row, not a column with a
        // literal value.
        Criteria crit = new Criteria(Column.getColumn("WorkOrder_Threaded", "THD_WOID"), Column.getColumn("WorkOrder_Threaded", "WORKORDERID"), 0);
        woSqImpl.setCriteria(crit);

        Column cc1 = Column.getColumn("WorkOrder", "WORKORDERID");
        cc1 = cc1.count();
        cc1.setColumnName("WORKORDERID");
        woSqImpl.addSelectColumn(cc1);

        return woSqImpl;
    }

    /**
     * The keys of this map are used as site ids in the IN list below.
     */
    protected Map getUserSites() throws Exception {
        return ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Returns a SQL fragment on WorkOrder.SITEID, or an empty string for no site restriction.
     */
    protected String getSiteCriteriaForReport(String siteId, boolean isAdmin) throws Exception {
        String siteCriteria = "";
        String siteIds = "";
        // This branch handles a siteId that is neither null nor the literal text "null". The
        // special values are "-1" for no site, "-2" for all of the user's sites and "0" for no
        // site restriction.
        if (siteId != null && (!(siteId == null || siteId.equals("null")))) {       //SCHEDULE HAS SITEID VALUE
            if (siteId != null && siteId.equals("-1")) {                    //NO SITE
                siteCriteria = "WorkOrder.SITEID is NULL";
            } else if (siteId != null && siteId.equals("-2")) {         //ALL SITES
                Map sites = getUserSites();
                if (sites != null && !sites.isEmpty()) {
                    Iterator sitesIter = sites.keySet().iterator();
                    while (sitesIter.hasNext()) {
                        siteIds = siteIds + "," + sitesIter.next();
                    }
                    // Drops the leading comma left by the loop above. For example, site keys 3 and
                    // 7 build ",3,7", which becomes "3,7". The map is known to be non-empty here,
                    // so there is always a leading comma to remove.
                    siteIds = siteIds.substring(1);
                    siteCriteria = "WorkOrder.SITEID IN (" + siteIds + ")";
                    // Users with this role also see requests that have no site, so the IN list is
                    // widened with an OR on NULL.
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                        siteCriteria = "( " + siteCriteria + " OR WorkOrder.SITEID is NULL )";
                    }
                } else {                    //NO SITES CONFIGURED
                    // When the user has no sites, the criteria stays empty unless this role adds
                    // the NULL-site condition.
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
                        siteCriteria = "( WorkOrder.SITEID is NULL )";
                    }
                }
            } else if (siteId != null && siteId.equals("0")) {              //ALL SITES WITHOUT RESTRICTION
                siteCriteria = "";
            } else {                                        // A SPECIFIC SITE
                // Parsing the value as a long means only a number reaches this SQL fragment. A
                // non-numeric siteId throws NumberFormatException instead of being concatenated.
                siteCriteria = "WorkOrder.SITEID = " + Long.parseLong(siteId.trim());
            }
        } else {                                //SITEID NOT SET FOR SCHEDULE
            if (isAdmin || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) {
                siteId = "0";
            } else {
                siteId = "-2";
            }
        }
        siteCriteria = siteCriteria.trim();
        // Non-admins with a scoped or queue role get the site fragment rewritten with their role
        // restriction. This runs after trimming, so an empty fragment is also passed through it.
        if (!isAdmin && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", ServiceDeskUtil.getInstance().getUserId()) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", ServiceDeskUtil.getInstance().getUserId()))) {
            siteCriteria = HdDashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(siteCriteria, false);
        }
        return siteCriteria;
    }

}
