package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Report column metadata helpers: keeps ReportColumnDetails in step with custom fields and reads
 * column, submodule and query report definitions.
 */
public class ReportUtil {
    private static Logger logger = Logger.getLogger(ReportUtil.class.getName());

    static String ID = "id";



    /**
     * Returns true when no active ColumnAliases row exists for the table and column, so missing
     * rows and rows marked INACTIVE both count as removed.
     */
    private boolean isColumnRemoved(String tableName, String columnName) throws Exception {
        // Archive tables are looked up through the aliases of their live tables
        if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"))){
            tableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields");
        }else if(tableName.equals(MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"))){
            tableName = MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields");
        }
        Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("ColumnAliases", "INACTIVE"), false, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("ColumnAliases", cri);
        if (dObj.size("ColumnAliases") > 0) {
            return false;
        }
        return true;
    }
        
    /**
     * Adds or renames the report column for one custom field in every matching report submodule.
     * hMap must hold non-null "orguserid", "userid" and "technicianid" values, or the equals calls
     * below throw.
     */
    private void addORUpdate(HashMap<String, Object> columnAliasRow, HashMap hMap, ArrayList<String> allServiceTables) throws Exception {
        Long entityID = CustomModuleUtil.getEntityIDForField((Long) columnAliasRow.get(ID));
        String tableName = (String) columnAliasRow.get("TABLENAME");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportSubModules"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID", ID));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "MODULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_ALIAS"));
        Criteria criteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        // Work order fields are also registered under the archive submodule, so the same column is
        // added to live and archived reports.
        if (tableName.startsWith(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))) {
            criteria = criteria.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Fields"), QueryConstants.EQUAL));
        } else if (tableName.startsWith(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"))) {
            criteria = criteria.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"), QueryConstants.EQUAL));
        }
        Criteria moduleCriteria = getSubModuleCriteriaForField((Long) columnAliasRow.get(ID));
        // Without a module restriction, a field that has a CATEGORY_ID gets no report column at
        // all.
        if (moduleCriteria != null) {
            criteria = criteria.and(moduleCriteria);
        } else if (columnAliasRow.get("CATEGORY_ID") != null) {
            return;
        }
        selectQuery.setCriteria(criteria);
        MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
        LinkedHashMap<Long, RowMap<String, Object>> reportSubModules = SDQueryExecutor.execQuery(selectQuery, HashDSTransformer.getTransformer(), true);
        if (reportSubModules != null && !reportSubModules.isEmpty()) {
            String columnName = (String) columnAliasRow.get("COLUMNNAME");
            String displayName = (String) columnAliasRow.get("ALIASNAME");

            // Duplicate display names are resolved only for non-asset builds and service tables.
            // The bridge is loaded by reflection, so a missing class fails here at runtime.
            if (!ServiceDeskUtil.getInstance().isAssetBuild() && (allServiceTables.contains(tableName) || tableName.equals(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields")))) {
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                displayName = sdpBridge.getModfiedUDFDisplayNameIfHasDuplicate(tableName, columnName, displayName);
            }
            final Iterator<Map.Entry<Long, RowMap<String, Object>>> it = reportSubModules.entrySet().iterator();
            // Keeps the unprefixed name so each prefix is applied to the base name and never
            // stacks, as in "Tech_Tech_".
            String dispName = displayName;
            final String dType = (String) columnAliasRow.get("ADMINLABEL");
            String fieldType = (String) columnAliasRow.get("FIELD_TYPE");
            CustomModuleConstants.CustomFieldType cusFieldType = null;
            // An unknown FIELD_TYPE leaves cusFieldType null, and the data type is then chosen
            // from ADMINLABEL alone.
            try {
                cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
            } catch (final IllegalArgumentException e) {
            }
            Long reportId = null;
            Long orderId = null;
            while (it.hasNext()) {
                final Map.Entry<Long, RowMap<String, Object>> entry = it.next();
                final RowMap<String, Object> row = entry.getValue();
                if ("techAddFds".equals(row.get("TABLE_ALIAS")) && (hMap.get("orguserid").equals(entityID) || (hMap.get("userid").equals(entityID)))) {
                    //Technician additional fields of an org user or user entity get the "Tech_" prefix
                    displayName = "Tech_" + dispName;
                } else if (hMap.get("technicianid").equals(entityID) && "techAddFds".equals(row.get("TABLE_ALIAS"))) {
                    //If this additional field is for technician then append "Tech_" prefix
                    displayName = "Tech_" + dispName;
                } else if (hMap.get("technicianid").equals(entityID) && !"techAddFds".equals(row.get("TABLE_ALIAS"))) {
                    //Technician fields are added only to the technician additional fields submodule
                    continue;
                }
                if ("userAddFds".equals(row.get("TABLE_ALIAS"))) {
                    displayName = "User_" + dispName;
                }
                // Re-read on every pass so rows inserted for earlier submodules are seen when
                // matching.
                final LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails = SDQueryExecutor.execQuery(ReportUtil.getQuery("ReportColumnDetails"), HashDSTransformer.getTransformer(), true);
                HashMap<String, Object> filterMap = new HashMap<>(2);
                filterMap.put("COLUMN_NAME", columnName);
                filterMap.put("SUBMODULE_ID", row.get(ID));
                // An existing row for this column and submodule is only renamed, which keeps its
                // order and data type.
                final LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails1 = ReportUtil.filterHashMap(reportColumnDetails, filterMap);
                final Long tempReportId = (Long) row.get("MODULE_ID");
                // orderId is reused while consecutive submodules share a MODULE_ID. For example,
                // with a maximum of 12, two inserts get 13 and 14. It is advanced only when a row
                // is inserted.
                if (reportId == null || !reportId.equals(tempReportId)) {//If the next column is added to a different report then re-query the order id
                    reportId = tempReportId;
                    orderId = ReportAPI.getInstance().getMaximumOrderIdForModule(reportId) + 1L;
                }
                if (reportColumnDetails1 == null || reportColumnDetails1.size() <= 0) {
                    // Cleared for every other entity so a flag from an earlier pass cannot reach
                    // this insert.
                    if (hMap.get("orguserid").equals(entityID)) {
                        MDHThreadLocal.setAdditionalInfo("is_user_submodule", "true");
                    } else {
                        MDHThreadLocal.removeAdditionalInfo("is_user_submodule");
                    }
                    final DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                    final Row row1 = new Row("ReportColumnDetails");
                    row1.set("SUBMODULE_ID", row.get(ID));
                    row1.set("COLUMN_NAME", columnName);
                    row1.set("DISPLAY_NAME", displayName);
                    row1.set("DISPLAY_STATUS", Boolean.TRUE);
                    // -1 means the column maps to no lookup submodule; the pick-list branch may
                    // replace it.
                    row1.set("MAP2SUBMODULE", new Long(-1L));
                    row1.set("ORDERID", orderId++);
                    // Selectable fields, except UDF_CHAR columns, store a Long id. They are hidden
                    // from display and linked to the "*_<column>" lookup submodule, or -1 when
                    // none exists.
                    if (cusFieldType != null && cusFieldType.isSelectable() && !columnName.contains("UDF_CHAR")) {
                        row1.set("DISPLAY_STATUS", Boolean.FALSE);
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Long")));
                        row1.set("PICKSTATUS", Boolean.TRUE);
                        Long map2submodule = ReportAPI.getInstance().getSubModuleID(reportId, "*_" + columnName);
                        map2submodule = (map2submodule != null) ? map2submodule : -1;
                        row1.set("MAP2SUBMODULE", map2submodule);
                    } else if (dType.indexOf("Text Field") >= 0) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.String")));
                        if (fieldType.indexOf("Single Line") >= 0 || fieldType.indexOf("Pick List") >= 0 || fieldType.indexOf("Radio") >= 0) {
                            row1.set("PICKSTATUS", Boolean.TRUE);
                        }
                    } else if (dType.indexOf("Numeric Field") >= 0) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Long")));
                    } else if (dType.indexOf("Date") >= 0) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.util.Date")));
                    } else if (dType.indexOf("Cost Field") >= 0) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Double")));
                    } else if (dType.indexOf("Decimal") >= 0) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Double")));
                    } else if (dType.indexOf("Boolean") >= 0) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Boolean")));
                    }
                    DO.addRow(row1);
                    ResourcesUtil.getInstance().add(DO);
                } else {
                    // When several rows match, only the first one's display name is updated.
                    final Map.Entry<Long, RowMap<String, Object>> row1 = (Map.Entry<Long, RowMap<String, Object>>) reportColumnDetails1.entrySet().iterator().next();
                    final UpdateQueryImpl updateQuery = new UpdateQueryImpl("ReportColumnDetails");
                    updateQuery.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), (Object) row1.getKey(), 0));
                    updateQuery.setUpdateColumn("DISPLAY_NAME", displayName);
                    ResourcesUtil.getInstance().update(updateQuery);
                }
            }
        }
    }

    /**
     * Returns null when the field belongs to no report module. The caller then searches every
     * submodule for the table.
     */
    private Criteria getSubModuleCriteriaForField(Long columnAliasId) throws Exception {
        Criteria moduleCrit = null;
        ArrayList<Long> reportIds = CustomModuleUtil.getReportModulesForField(columnAliasId);
        if (!reportIds.isEmpty()) {
            moduleCrit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), reportIds.toArray(), QueryConstants.IN);
        }
        return moduleCrit;
    }

    /**
     * Maps COLUMN_ID to DISPLAY_NAME for columns with DATA_TYPE 2. The LinkedHashMap keeps the
     * DataObject's row order.
     */
    public HashMap getLongColumns(Long moduleId, Locale locale)
            throws Exception {

        DataObject dObj = getAvailableModuleDisplayColumns(moduleId, locale);
        HashMap cols = new LinkedHashMap();
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(2), QueryConstants.EQUAL);

        Iterator it = dObj.getRows("ReportColumnDetails", cri);
        Row row = null;
        while (it.hasNext()) {
            row = (Row) it.next();
            cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME"));
        }
        return cols;
    }

    /**
     * Same as getLongColumns, but selects DATA_TYPE 6.
     */
    public HashMap getDateColumns(Long moduleId, Locale locale)
            throws Exception {

        DataObject dObj = getAvailableModuleDisplayColumns(moduleId, locale);
        HashMap cols = new LinkedHashMap();
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(6), QueryConstants.EQUAL);

        Iterator it = dObj.getRows("ReportColumnDetails", cri);
        Row row = null;
        while (it.hasNext()) {
            row = (Row) it.next();
            cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME")) ;
        }
        return cols;
    }

    /**
     * Keys are comma-joined date parts and values are resource keys. "-1" means no date grouping,
     * and the insertion order is the display order.
     */
    public HashMap getColumnDateFormats()
            throws Exception {

        HashMap formats = new LinkedHashMap();
        formats.put("-1", "common.none");
        formats.put("Year", "sdp.reports.customReport.year");
        formats.put("Month", "sdp.reports.customReport.month");
        formats.put("Day", "sdp.reports.customReport.day");
        formats.put("Week", "sdp.reports.customReport.week");
        formats.put("Time", "sdp.reports.customReport.time");
        formats.put("Year,Month", "sdp.reports.customReport.yearmonth");
        formats.put("Year,Month,Week", "reports.dateformat.yearmonthweek");
        formats.put("Year,Month,Day", "sdp.reports.customReport.yearmonthday");
        return formats;
    }

    /**
     * Defaults to 30 days. A missing or empty value keeps 30, and so does an unparsable one,
     * because the parse exception is caught. A value of "45" gives 45.
     */
    public Long getMaximumAllowedDateFilterDays() throws Exception {
        Long maxDays = 30l;
        try {
            String value = this.getReportConfigParamValue("Advanced_Matrix_Date_Filter", "Maximum_Allowed_Days");
            if(value != null && !"".equals(value)) {
                maxDays = Long.parseLong(value);
            }
        }catch(Exception e) {
            logger.log(Level.INFO, "Exception occurred while getting Maximim allowed days for date filter criteria");
            e.printStackTrace();
        }

        return maxDays;
    }

    /**
     * Groupable columns of the listed data types, excluding every multi-value work order field
     * submodule.
     */
    public HashMap getGroupingColumns(Long moduleId, Locale locale)
            throws Exception {

        DataObject dObj = getAvailableModuleDisplayColumns(moduleId, locale, "group");
        HashMap cols = new LinkedHashMap();
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(4), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(5), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(6), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(10), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), ((Object) 3L), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(2), QueryConstants.EQUAL);

        ArrayList subModuleIDs = getSubModulesIdArr(moduleId, "WorkOrder_Multi_Fields");
        Criteria excludeMultiUDFCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleIDs.toArray(), QueryConstants.NOT_IN);
        cri = cri.and(excludeMultiUDFCriteria);

        Iterator it = dObj.getRows("ReportColumnDetails", cri);
        Row row = null;
        while (it.hasNext()) {
            row = (Row) it.next();
            cols.put(row.get("COLUMN_ID"), row.get("DISPLAY_NAME"));
        }
        return cols;
    }

    /**
     * A null moduleId searches all report submodules instead of one module's.
     */
    public ArrayList getSubModulesIdArr(Long moduleId, String tableName) throws Exception {
        DataObject subModuleDO = null;
        if (moduleId == null) {
            subModuleDO = getReportSubModules();
        } else {
            subModuleDO = getSubModules(moduleId, null);
        }
        return getSubModulesIdArr(subModuleDO, tableName);
    }    

    public ArrayList getSubModulesIdArr(DataObject subModuleDO, String tableName) throws Exception {
        ArrayList subModuleIdArr = new ArrayList();
        // LIKE with a trailing "*" matches every table name that starts with tableName. The
        // archive multi-field table does not match that prefix, so it is added by its exact name.
        Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName+"*", QueryConstants.LIKE);
        if(tableName.equals("WorkOrder_Multi_Fields")){
            cri = cri.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), MDHSettings.getInstance().getDynamicTableName("Arc_WorkOrder_Multi_Fields"), QueryConstants.EQUAL));
        }
        Iterator subModuleItr = subModuleDO.getRows("ReportSubModules", cri);
        while (subModuleItr.hasNext()) {
            Row subModuleRow = (Row) subModuleItr.next();
            subModuleIdArr.add(((Long) subModuleRow.get("SUBMODULE_ID")));
        }
        return subModuleIdArr;
    }

    /**
     * Summary-eligible columns, restricted to dispCols when given. A null array returns all of
     * them. An empty array throws on dispCols[0], and non-numeric ids throw NumberFormatException.
     */
    public Iterator getSummaryColumns(String[] dispCols, Long moduleId, Locale locale)
            throws Exception {

        DataObject dObj = getAvailableModuleDisplayColumns(moduleId, locale);
        Criteria cri1 = null;
        if (dispCols != null) {
            cri1 = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), new Long(dispCols[0]), QueryConstants.EQUAL);
            int size;
            if (dispCols != null && (size = dispCols.length) > 1) {
                for (int i = 1; i < size; ++i) {
                    cri1 = cri1.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), new Long(dispCols[i]), QueryConstants.EQUAL);
                }
            }
        }
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(1), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(2), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), ((Object) 3L), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(7), QueryConstants.EQUAL);
        cri = cri.or(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), new Long(9), QueryConstants.EQUAL);

        // Restricting by the selected ids is ANDed with the data type filter, so selected columns
        // of other types are dropped.
        if (cri1 != null) {
            cri1 = cri1.and(cri);
        } else {
            cri1 = cri;
        }
        return dObj.getRows("ReportColumnDetails", cri1);
    }

    /**
     * True when any of the given column ids is among the module's available display columns. A
     * null array returns false without querying.
     */
    public boolean isDateColumnPresent(String[] dispCols, Long moduleId, Locale locale)
            throws Exception {

        if (dispCols != null) {
            Criteria cri = null;
            int size = dispCols.length;
            for (int i = 0; i < size; ++i) {
                if (cri == null) {
                    cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), new Long(dispCols[i]), QueryConstants.EQUAL);
                } else {
                    cri = cri.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), new Long(dispCols[i]), QueryConstants.EQUAL);
                }
            }
            DataObject dObj = getAvailableModuleDisplayColumns(moduleId, locale);
            Iterator it = dObj.getRows("ReportColumnDetails", cri);
            if (it.hasNext()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored query without site criteria.
     */
    public QueryReport getQueryReportDetails(Long queryId) throws Exception {
        return getQueryReportDetails(queryId, null);
    }

    /**
     * Returns null when the QueryReport table is absent from the result, and an empty QueryReport
     * when no row matches queryId.
     */
    public QueryReport getQueryReportDetails(Long queryId, Long[] siteIds) throws Exception {
        QueryReport qr = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryReport"));
        sql.addSelectColumn(Column.getColumn("QueryReport", "*"));
        Criteria cri = new Criteria(Column.getColumn("QueryReport", "QUERYID"), queryId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("QueryReport")) {
            Iterator it = dObject.getRows("QueryReport");
            qr = new QueryReport();
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                qr.QUERYID = userRow.get("QUERYID").toString();
                // With siteIds, the stored query text is rewritten with site criteria before it is
                // returned.
                if (siteIds != null) {
                    qr.QUERY = addSiteCriteria(userRow.get("QUERY").toString(), siteIds);
                } else {
                    qr.QUERY = userRow.get("QUERY").toString();
                }

                if (userRow.get("PARAMCOLUMN") != null) {
                    qr.PARAMCOLUMN = userRow.get("PARAMCOLUMN").toString();
                }
                if (userRow.get("ICON_FILE") != null) {
                    qr.ICON_FILE = userRow.get("ICON_FILE").toString();
                }
                // HEADERCOLUMN and TITLE are read without null checks, unlike PARAMCOLUMN and
                // ICON_FILE.
                qr.HEADERCOLUMN = userRow.get("HEADERCOLUMN").toString();
                qr.TITLE = userRow.get("TITLE").toString();
            }
        }
        return qr;
    }

    public ArrayList getSubQueryReportDetails(Long queryId) throws Exception {

        return getSubQueryReportDetails(queryId, null);
    }

    /**
     * Returns one SubQueryReport per matching row, or an empty list when there are none.
     */
    public ArrayList getSubQueryReportDetails(Long queryId, Long[] siteIds) throws Exception {

        ArrayList data = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubQueryReport"));
        sql.addSelectColumn(Column.getColumn("SubQueryReport", "*"));
        Criteria cri = new Criteria(Column.getColumn("SubQueryReport", "QUERYID"), queryId, QueryConstants.EQUAL);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SubQueryReport")) {
            SubQueryReport qr = null;
            Iterator it = dObject.getRows("SubQueryReport");
            while (it.hasNext()) {
                qr = new SubQueryReport();
                Row userRow = (Row) it.next();
                qr.SUBQUERYID = userRow.get("SUBQUERYID").toString();
                qr.QUERYID = userRow.get("QUERYID").toString();
                if (siteIds != null) {
                    qr.QUERY = addSiteCriteria(userRow.get("QUERY").toString(), siteIds);
                } else {
                    qr.QUERY = userRow.get("QUERY").toString();
                }
                if (userRow.get("MAP2") != null) {
                    qr.MAP2 = userRow.get("MAP2").toString();
                }
                // TITLE, like SUBQUERYID, QUERYID and QUERY, is read without a null check. MAP2,
                // GROUPBY and ORDERBY stay unset when null.
                qr.TITLE = userRow.get("TITLE").toString();
                if (userRow.get("GROUPBY") != null) {
                    qr.GROUPBY = userRow.get("GROUPBY").toString();
                }
                if (userRow.get("ORDERBY") != null) {
                    qr.ORDERBY = userRow.get("ORDERBY").toString();
                }
                data.add(qr);
            }
        }
        return data;
    }

}
