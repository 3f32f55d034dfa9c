package com.adventnet.servicedesk.tools;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImportInstance extends RestoreSDBackup {

    private static Logger log = Logger.getLogger(ImportInstance.class.getName());

    /**
     * Each step deletes rows from a parent table whose ids appear in the matching mapping-table
     * subquery. The subquery is narrowed by updateHelpdeskCriteria, so only ids linked within the
     * current helpdesk scope are removed.
     */
    private void removeCommonEntries() throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TaskToComment"));
        sql.addSelectColumn(Column.getColumn("TaskToComment", "COMMENTID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DerivedColumn column = new DerivedColumn("COMMENTID", sql);
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Comments", "COMMENTID"), column, 8));
        sql = new SelectQueryImpl(Table.getTable("WorkOrderNotes"));
        sql.addSelectColumn(Column.getColumn("WorkOrderNotes", "NOTESID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DerivedColumn column1 = new DerivedColumn("NOTESID", sql);
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Notes", "NOTESID"), column1, 8));
        sql = new SelectQueryImpl(Table.getTable("WorkOrderToExternalTasks"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToExternalTasks", "TASKID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DerivedColumn column2 = new DerivedColumn("TASKID", sql);
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ExternalTask", "TASKID"), column2, 8));
        sql = new SelectQueryImpl(Table.getTable("WorkOrderToMenuActionStatusMapper"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToMenuActionStatusMapper", "ACTION_STATUS_ID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DerivedColumn column3 = new DerivedColumn("ACTION_STATUS_ID", sql);
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("MenuActionStatus", "ACTION_STATUS_ID"), column3, 8));

        sql = new SelectQueryImpl(Table.getTable("MenuToExecutor"));
        sql.addSelectColumn(Column.getColumn("MenuToExecutor", "EXECUTORID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DerivedColumn column4 = new DerivedColumn("EXECUTORID", sql);
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ExternalActions", "EXECUTORID"), column4, 8));
        sql = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
        sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        DerivedColumn column5 = new DerivedColumn("APPROVAL_STAGEID", sql);
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"), column5, 8));
        // Reuses the same approval-stage subquery, so ApprovalStage and ApprovalDetails are pruned
        // by one id set.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"), column5, 8));
    }


    /**
     * Removes every ColumnAliases entry whose table name matches one of the four prefixes from all
     * views related to the seven list views. With 10 matching aliases, that is 70 related-view
     * lookups.
     */
    private void removeAdditionFieldFromMickeyClient() throws Exception {

        SelectQueryImpl sqlQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sqlQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkLog_Fields*", 2, false);
        crit = crit.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_*", 2, false));
        crit = crit.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceReq_*", 2, false));
        crit = crit.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields*", 2, false));
        sqlQuery.setCriteria(crit);
        DataObject dObj = DataAccessUtil.getInstance().get(sqlQuery);
        if (dObj.containsTable("ColumnAliases")) {
            ArrayList<String> listViewNames = new ArrayList<String>(
                    Arrays.asList(
                            "RequestsView",
                            "RequesterReqView",
                            "ArchiveRequestsView",
                            "AssociatedProjectRequests",
                            "AssociatedChangeIncidents",
                            "AssociatedIncidents",
                            "WorkLogListView"
                    )); // for finding which views for specific alias(column)
            Iterator it = dObj.getRows("ColumnAliases");
            while (it.hasNext()) {
                Row rowObj = (Row) it.next();
                String columnName = (String) rowObj.get("COLUMNNAME");

                for (int i = 0; i < listViewNames.size(); i++) {
                    String view = listViewNames.get(i);
                    // Related views are looked up again for every alias row, because the list is
                    // not cached across rows.
                    List relatedViews = getRelatedViews(MDHSettings.getInstance().getPortalViewName(view));

                    Iterator viewsIterator = relatedViews.iterator();
                    while (viewsIterator.hasNext()) {
                        String viewName = (String) viewsIterator.next();
                        deleteColumnInMCView(viewName, columnName);
                    }

                }

            }

        }
    }

    /**
     * Returns the distinct view names whose table config uses the named column-config list. Any
     * failure is printed and whatever was gathered so far, possibly empty, is returned.
     */
    private static List getRelatedViews(String viewName) {
        List relatedViews = new ArrayList();
        try {
            Long viewNumber = getColumnConfigListId(viewName);

            Criteria ACTableViewCriteria = new Criteria(new Column("ACTableViewConfig", "COLUMNCONFIGLIST"), viewNumber, 0);
            DataObject ACTableViewDO = DataAccessUtil.getInstance().get("ACTableViewConfig", ACTableViewCriteria);

            Iterator ACTableViewIterator = ACTableViewDO.getRows("ACTableViewConfig");
            while (ACTableViewIterator.hasNext()) {
                Row row = (Row) ACTableViewIterator.next();
                Long viewLong = (Long) row.get("NAME");
                String viewStr = WebViewAPI.getViewName(viewLong);
                if (!relatedViews.contains(viewStr)) {
                    relatedViews.add(viewStr);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return relatedViews;
    }


    /**
     * Returns 0 when no list matches the pattern. When several lists match, only the first row is
     * used.
     */
    private static Long getColumnConfigListId(String configListName) throws Exception {
        Long columnConfigId = 0L;
        DataObject columnConfigDO = DataAccessUtil.getInstance().get("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), configListName, 2));
        if (columnConfigDO.containsTable("ACColumnConfigurationList")) {
            Row r = columnConfigDO.getFirstRow("ACColumnConfigurationList");
            columnConfigId = (Long) r.get("NAME_NO");
        }
        return columnConfigId;
    }


    /**
     * Matches the exact view name plus its personalized copies, e.g. "RequestsView" and
     * "RequestsView_PERSVIEW…". The result is empty when none exist.
     */
    public ArrayList getAllColumnConfigListIdsIncludingPersonalized(String vName) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        SelectQuery query = new SelectQueryImpl(new Table("ACColumnConfigurationList"));
        query.addSelectColumn(new Column("ACColumnConfigurationList", "NAME_NO"));
        Criteria cr = new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), vName, 0);
        cr = cr.or(Column.getColumn("ACColumnConfigurationList", "NAME"), vName + "_PERSVIEW*", 2);
        query.setCriteria(cr);
        DataObject dObj = DataAccessUtil.getInstance().get(query);

        Iterator it = dObj.getRows("ACColumnConfigurationList");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            ids.add((Long) r.get("NAME_NO"));
        }

        return ids;
    }

    /**
     * Exceptions are printed and swallowed, so a failure on one view does not stop the caller's
     * loop over the remaining views.
     */
    private void deleteColumnInMCView(String viewName, String aliasName) throws Exception {

        //Removes the column alias of the given view from ACColumnConfiguration and ACTableColumns
        //and clears it as sort column in ACTableViewConfig
        try {
            String vName = viewName + "*";

            Criteria cr = new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), aliasName, 0);
            ArrayList columnConfigListIds = getAllColumnConfigListIdsIncludingPersonalized(viewName);
            if (viewName != null) {
                Criteria cr1 = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), columnConfigListIds.toArray(), 8);
                cr = cr.and(cr1);
            }
            // Removes the alias from the column configurations of this view and its personalized
            // copies.
            ResourcesUtil.getInstance().delete(cr);
            ArrayList<Long> viewConfigIds = ServiceDeskUtil.getAllViewConfigurationIdsIncludingPersonalized(viewName);
            cr = new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), aliasName, 0);

            if (viewName != null) {
                Criteria cr1 = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewConfigIds.toArray(), 8);
                cr = cr.and(cr1);
            }

            // Removes the alias from the table columns of every related view configuration.
            ResourcesUtil.getInstance().delete(cr);

                UpdateQuery uquery = new UpdateQueryImpl("ACTableViewConfig");
                cr = new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewConfigIds.toArray(), 8);
                cr = cr.and(new Criteria(Column.getColumn("ACTableViewConfig", "SORTCOLUMN"), aliasName, 0));
                uquery.setCriteria(cr);
                uquery.setUpdateColumn("SORTCOLUMN", null);
                // Views that sorted on the removed alias lose their sort column, so they no longer
                // point at a column that no longer exists.
                ResourcesUtil.getInstance().update(uquery);

            DataObject viewNameDo = null;
            SelectQueryImpl sq1 = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
            Criteria cr1 = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), vName, 2);
            sq1.setCriteria(cr1);
            sq1.addSelectColumn(Column.getColumn("ViewConfiguration", "*"));
            viewNameDo = DataAccessUtil.getInstance().get(sq1);
            if (viewNameDo != null) {
                Iterator viewNameItr = viewNameDo.getRows("ViewConfiguration");
                while (viewNameItr.hasNext()) {
                    Row row = (Row) viewNameItr.next();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }





    /**
     * Wraps the column in MAX unless its text already holds "MAX(", so a column that is already
     * aggregated passes through unchanged. The alias, index, name, table alias and type are copied
     * back onto the aggregated column so grouped rows can still be read by the plain name, e.g.
     * row.get("COLUMNINDEX").
     */
    public static Column addMaxAggregateFunction(Column col) throws Exception {
        ConnectionUtil.getActiveDBServer();
        if (!col.toString().contains("MAX(")) {
            String columnAlias = col.getColumnAlias();
            int columnIndex = col.getColumnIndex();
            String columnName = col.getColumnName();
            String tableAlias = col.getTableAlias();
            int type = col.getType();
            col = col.maximum();
            col.setColumnAlias(columnAlias);
            col.setColumnIndex(columnIndex);
            col.setColumnName(columnName);
            col.setTableAlias(tableAlias);
            col.setType(type);
            return col;
        }
        return col;
    }

    /**
     * Returns the big-int id from the first row whose string column matches criteriaString. When
     * nothing matches, it logs at SEVERE and returns 0 instead of throwing.
     */
    private static Long getIDFromParentTable(String parentTable, String parentStringColumn, String parentBigIntColumn, String criteriaString) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table(parentTable));
        query.addSelectColumn(new Column(parentTable, parentBigIntColumn));
        Criteria cr = new Criteria(Column.getColumn(parentTable, parentStringColumn), criteriaString, 2);
        query.setCriteria(cr);
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        Long nameNo = 0L;
        if (dObj.containsTable(parentTable)) {
            Row r = dObj.getFirstRow(parentTable);
            nameNo = (Long) r.get(parentBigIntColumn);
        } else
            log.log(Level.SEVERE, "Data not found for :" + parentTable + "." + parentStringColumn + "for value " + criteriaString);
        return nameNo;

    }

/**
 * Add a new Column to the table
 *
 * @param viewName
 * @param colAlias
 * @param displayName
 * @param sortEnable
 * @param isDateTime
 * @param forCIType
 * @throws DataAccessException
 * @throws Exception
 */
private static void addColumnToViewConfig(String viewName, String colAlias, String displayName, boolean sortEnable, boolean isDateTime, boolean forCIType) throws DataAccessException, Exception {
        try {
            log.log(Level.FINE, "viewName=" + viewName + "=colAlias=" + colAlias + "=displayName=" + displayName + " sortEnable " + sortEnable + " isDateTime " + isDateTime + " forCIType " + forCIType);
            SelectQuery sq = new SelectQueryImpl(new Table("ACTableColumns"));

            viewName.split("_");//viewName ex: RequestsView_0
            log.log(Level.FINE, "viewName changed=" + viewName);

            sq.addSelectColumn(addMaxAggregateFunction(Column.getColumn("ACTableColumns", "VIEWNAME")));

            sq.addSelectColumn(addMaxAggregateFunction(Column.getColumn("ACTableColumns", "COLUMNALIAS")));

            Column col = Column.getColumn("ACTableColumns", "COLUMNINDEX");
            col = col.maximum();
            col.setColumnName("COLUMNINDEX");
            col.setColumnAlias("COLUMNINDEX");
            col.setTableAlias("ACTableColumns");
            sq.addSelectColumn(addMaxAggregateFunction(col));

            String vName = viewName;
            HashMap<Long, String> viewConfIdMap = ServiceDeskUtil.getAllViewConfigurationMapIncludingPersonalized(viewName);
            ArrayList<Long> viewConfIds = new ArrayList<Long>();  //Related Views including list views
            Set viewConfIdSet = viewConfIdMap.keySet();
            if (viewConfIdSet != null) {
                Iterator<Long> viewConfIdIter = viewConfIdSet.iterator();
                while (viewConfIdIter.hasNext()) {
                    viewConfIds.add(viewConfIdIter.next());
                }
            }

            // Restricts the grouped query to the view and all related and personalized
            // configurations, so one run adds the column to each of them. With GROUP BY VIEWNAME,
            // each view yields one row holding its highest COLUMNINDEX.
            Criteria cr = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewConfIds.toArray(), 8);
            sq.setCriteria(cr);

            List list = new ArrayList(1);
            list.add(Column.getColumn("ACTableColumns", "VIEWNAME"));
            GroupByClause gbc = new GroupByClause(list);

            sq.setGroupByClause(gbc);

            DataObject daob = DataAccessUtil.getInstance().get(sq);
            log.log(Level.FINE, "daob=" + daob);
            log.log(Level.FINE, "daob=" + daob.isEmpty());

            // Fallback starting index in the range 0 to 9,999,999. It is kept only when the
            // grouped query returns no rows and forCIType is set, because every other path
            // overwrites it.
            Integer colIndex = new Integer(new Random().nextInt(10000000));

            DataObject daob1 = ResourcesUtil.getInstance().constructDataObject();
            //To find whether the columns are disabled by default. For RequestView and RequesterReqView
            boolean isVisible = true;
            // Columns start hidden for CI types and for request, project and worklog list views.
            // Request and project views force VISIBLE off again below.
            if ((forCIType) || (viewName.startsWith("RequestsView")) ||
                    (viewName.startsWith("RequesterReqView")) ||
                    (viewName.startsWith("ArchiveRequestsView")) ||
                    (viewName.startsWith("AssociatedProjectRequests")) ||
                    (viewName.startsWith("AssociatedChangeIncidents")) ||
                    (viewName.startsWith("AssociatedIncidents")) ||
                    (viewName.startsWith("ProjectListView")) ||
                    (viewName.startsWith("WorkLogListView"))) {
                isVisible = false;
            }

            if (!daob.isEmpty()) {
                Iterator it = daob.getRows("ACTableColumns");

                while (it.hasNext()) {
                    Row row = (Row) it.next();

                    Long viewId = (Long) row.get("VIEWNAME");
                    colIndex = (Integer) row.get("COLUMNINDEX");
                    log.log(Level.FINE, "colIndex===" + colIndex);

                    Row addRow = new Row("ACTableColumns");
                    addRow.set("VIEWNAME", viewId);
                    // The new column goes right after the last one in each view. For example, a
                    // view whose highest index is 7 gets the column at index 8.
                    addRow.set("COLUMNINDEX", Integer.valueOf(colIndex.intValue() + 1));
                    addRow.set("COLUMNALIAS", colAlias);
                    addRow.set("DISPLAYNAME", displayName);
                    addRow.set("VISIBLE", isVisible);
                    String viewNameFromViewConfiguration = viewConfIdMap.get(viewId);
                    daob1.addRow(addRow);


                }
            } else {
                if (!forCIType) {
                    colIndex = getColumnIndexforViewConfig(viewName);
                }

            }

            //Update ACColumnConfiguration

            Row addRow = new Row("ACColumnConfiguration");
            // Takes the first list whose NAME matches viewName. When none exists, this is 0 and an
            // error is logged, so the row is written with CONFIGNAME 0.
            Long viewNo = getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", viewName);
            addRow.set("CONFIGNAME", viewNo);
            addRow.set("COLUMNALIAS", colAlias);
            addRow.set("DISPLAYNAME", displayName);
            // colIndex holds whatever the last iterated view row left, so the configuration index
            // follows that view's maximum plus one, not every view's.
            addRow.set("COLUMNINDEX", Integer.valueOf(colIndex.intValue() + 1));

            addRow.set("SORTENABLED", Boolean.valueOf(sortEnable));
            addRow.set("SEARCHENABLED", Boolean.valueOf(sortEnable));
            addRow.set("VISIBLE", isVisible);
            // Trimming with a length of 22 applies to sortable columns outside RequestsView. The
            // Associated* branch further down lowers the length to 20.
            if (sortEnable && !viewName.startsWith("RequestsView")) {
                addRow.set("TRIM_MSG_LINK", "showTrimmedMessage");
                addRow.set("TRIM_LENGTH", new Integer("22"));
            } else {
                addRow.set("TRIM_MSG_LINK", "defaultTrimmedMessageDisplayer");  //No I18N
            }
            // Sets the default transformer only. The WorkLog, request-type and project branches
            // below run later and replace it, so their order decides which transformer wins.
            if (forCIType) {
                addRow.set("TRANSFORMER", "com.adventnet.servicedesk.cmdb.action.CIListViewsTransformer"); //No I18N
            } else {
                addRow.set("TRANSFORMER", "com.adventnet.servicedesk.cmdb.action.CIRelationshipViewsTransformer"); //No I18N
            }
            if (isDateTime) {
                addRow.set("DATE_FORMAT", "MMM d, yyyy hh:mm a");
            }

            if (!(viewName.startsWith("RequestsView")) &&
                    !(viewName.startsWith("RequesterReqView")) &&
                    !(viewName.startsWith("ArchiveRequestsView")) &&
                    !(viewName.startsWith("AssociatedProjectRequests")) &&
                    !(viewName.startsWith("AssociatedChangeIncidents")) &&
                    !(viewName.startsWith("AssociatedIncidents"))) {
                if (viewName.startsWith("WorkLogListView")) {
                    addRow.set("TRANSFORMER", "com.calvodex.servicedesk.common.action.WorkLogTransformer"); //NO I18N
                    if (isDateTime) {
                        // Date-time columns in these views are not searchable, even when
                        // sortEnable turned searching on above.
                        addRow.set("SEARCHENABLED", false);
                    }
                } else if (isDateTime) {
                    //Update ACRendererConfiguration
                    Row acRenderConfigRow = new Row("ACRendererConfiguration");
                    // The date-time renderer property is stored against the same
                    // configuration-list id as the column row.
                    Long viewNameNo = getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", viewName);
                    acRenderConfigRow.set("CONFIGNAME", viewNameNo);
                    acRenderConfigRow.set("COLUMNALIAS", colAlias);
                    acRenderConfigRow.set("PROPERTYNAME", "DATE_TIME_FORMAT");
                    acRenderConfigRow.set("PROPERTYVALUE", "DATE");

                    daob1.addRow(acRenderConfigRow);
                }
            } else {
                // Request-type views get the work-order transformer, start hidden with their
                // header shown, and display "-" for empty values.
                addRow.set("TRANSFORMER", "com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer");
                addRow.set("VISIBLE", false);
                addRow.set("ISHEADERVISIBLE", true);
                addRow.set("DEFAULT_TEXT", "-"); // no I18n
                if (isDateTime) {
                    addRow.set("SEARCHENABLED", false);
                }
                if ((viewName.startsWith("AssociatedProjectRequests")) ||
                        (viewName.startsWith("AssociatedChangeIncidents")) ||
                        (viewName.startsWith("AssociatedIncidents"))) {
                    addRow.set("TRIM_LENGTH", new Integer("20"));
                    addRow.set("TRIM_MSG_LINK", "showTrimmedMessage");//No I18N
                }
            }
            // Project list views use the project transformer, and template views use the default
            // one. Both start hidden with their header shown.
            if (viewName.startsWith("ProjectListView") || viewName.startsWith("ProjectTemplateListView")) {
                String transformer = "com.calvodex.servicedesk.project.action.ProjectTransformer";
                if (viewName.startsWith("ProjectTemplateListView")) {
                    transformer = "com.adventnet.servicedesk.common.listview.SDDefaultTransformer";
                    // Clears the date format that may have been set above for date-time columns,
                    // because template views use the default transformer.
                    addRow.set("DATE_FORMAT", null);
                }
                addRow.set("TRANSFORMER", transformer);
                addRow.set("VISIBLE", false);
                addRow.set("ISHEADERVISIBLE", true);
                if (isDateTime) {
                    addRow.set("SEARCHENABLED", false);
                }
            }

            daob1.addRow(addRow);

            // All collected rows are added in one call. An existing entry raises
            // DataAccessException, which is logged and rethrown, so updateRelatedViews runs only
            // after a successful add.
            ResourcesUtil.getInstance().add(daob1);

            updateRelatedViews(viewName, colAlias, colIndex);

        } catch (DataAccessException e) {
            e.printStackTrace();
            //If it is already added, log it
            if (e.getErrorCode() == 1001) {
                log.log(Level.INFO, "The config is already added for view=" + displayName);
            } else {
                e.printStackTrace();
            }

            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
