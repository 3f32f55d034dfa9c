package com.adventnet.servicedesk.reports.utils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds one user's report design and saves it. Most of the state lives in ReportUtil's per-user
 * property store, not in fields of this object.
 */
public class CoreReportDesigner {

    private Long userId = null;
    private boolean pageSummary = false;
    private boolean summaryOnly = false;

    
    /**
     * Builds and saves one custom report from this user's designer state. If a report id is
     * already stored for the user, the old report is deleted and the new rows reuse its REPORTID,
     * so the save works as an update. Each report type returns from its own branch after a single
     * add call.
     */
    private DataObject addNew(HttpServletRequest req) throws Exception {
        String reportType = getReportType();
        ReportUtil reportUtil = ReportUtil.getInstance();
        Locale loc = ResourcesUtil.getInstance().getLocale(req);
        SDResourceBundle bnd = new SDResourceBundle(loc);
        int reportTypeId = -1;
        // The required-property checks below all run before the stored report is deleted. A failed
        // check, with code 70001, leaves the existing report untouched.
        if ("Tabular Reports".equals(reportType)) {
            reportTypeId = 1;
            if (getDisplayColumnList() == null) {
                throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
            }
        } else if ("Summary Reports".equals(reportType)) {
            reportTypeId = 5;
            if (getSubReportIds() == null) {
                throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
            }
        } else if ("QTabular Reports".equals(reportType)) {
            reportTypeId = 2;
        } else if ("Request Metrics Report".equals(reportType)) {
            reportTypeId = 8;
        } else if ("simple".equals(getMatrixReportType())) {
            reportTypeId = 3;
            if (getSimpleLeftColumn() == null) {
                throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
            }
        } else {
            reportTypeId = 4;
            if (getMatrixGroupColumn1() == null) {
                throw new ReportException(bnd.getString("sdp.reports.reportAlreadyRunning"), 70001L);
            }
        }
        // This check runs after the chain above. A "CIHistory Reports" type first falls into one
        // of the matrix branches, and must pass that branch's null check before it is set to 6.
        if ("CIHistory Reports".equals(reportType)) {
            reportTypeId = 6;
        }
        Long reportId = (Long) reportUtil.getUserReportProperties(userId + "_reportId");
        Long reportOwnerId = userId;
        DataObject widgetDetailsDO = null;
        // Anything other than exactly "public", including null, is treated as private here and in
        // IS_PUBLIC.
        boolean isPrivateReport = !"public".equals(getReportVisibility());
        DataObject reportScheduleTaskDO = ResourcesUtil.getInstance().constructDataObject();
        HashMap prevConfig = null;
        // The schedule task, widget details and previous settings are read before deleteReport
        // runs, so they can be written back under the same REPORTID.
        if (reportId != null) {
            reportScheduleTaskDO = reportUtil.getReportScheduleTaskDO(reportId);
            widgetDetailsDO = reportUtil.getWidgetDetailsDO(reportId);
            // An owner of -1 only reaches the row when getReportInformation returns null.
            // Otherwise OWNERID is copied from the previous settings.
            if ("-1".equals(reportUtil.canDeleteReport(reportId, userId))) {
                reportOwnerId = new Long(-1);
            }
            prevConfig = reportUtil.getReportInformation(reportId);
            reportUtil.deleteReport(userId, reportId, false);
        }
        Row row1,row2;
        DataObject DO = ResourcesUtil.getInstance().constructDataObject();

        // The title is always overwritten with the report name, whatever title was set before.
        setReportTitle(getReportName());
        row1 = new Row("CustomReport_Details");
        // A new report gets no REPORTID here. Child rows below copy the value from row1 rather
        // than from reportId, so they refer to the same report in both cases.
        if (reportId != null) {
            row1.set("REPORTID", reportId);
        }
        row1.set("REPORT_NAME", getReportName());
        row1.set("REPORT_DESC", getReportDesc());
        row1.set("MODULE_ID", getModuleID());
        row1.set("FOLDER_ID", getFolderId());
        row1.set("REPORT_TITLE", getReportTitle());
        row1.set("REPORTTYPE_ID", Integer.valueOf(reportTypeId));
        if ("public".equals(getReportVisibility())) {
            row1.set("IS_PUBLIC", new Boolean(true));
        } else {
            row1.set("IS_PUBLIC", new Boolean(false));
        }
        if (prevConfig == null) {
           row1.set("OWNERID", reportOwnerId);
        } else {
           row1.set("OWNERID", prevConfig.get("OWNERID"));
        }
        // An empty DataObject means there was no earlier report or it had no schedule. Otherwise
        // the schedule row is pointed at row1's REPORTID and saved with it.
        if (!reportScheduleTaskDO.isEmpty()) {
            reportScheduleTaskDO.set("ReportScheduleTask", "REPORTID", row1.get("REPORTID"));
            DO.append(reportScheduleTaskDO);
        }
        // Query reports return before criteria, date filter and chart rows are built, so none of
        // those are stored for type 2. The same stored query text goes into all three query
        // columns.
        if (reportTypeId == 2) {
            DO.addRow(row1);
            reportUtil.getActiveDBServer();

            row2 = new Row("CustomReportQuery");
            row2.set("REPORTID", row1.get("REPORTID"));
            row2.set("REPORT_QUERY_MSSQL", reportUtil.getUserReportProperties(userId + "_qreport_query"));
            row2.set("REPORT_QUERY_POSTGRESQL", reportUtil.getUserReportProperties(userId + "_qreport_query"));
            row2.set("REPORT_QUERY", reportUtil.getUserReportProperties(userId + "_qreport_query"));
            DO.addRow(row2);
            DataObject dObj = ResourcesUtil.getInstance().add(DO);
            if (prevConfig != null) {
                reportUtil.sendMailNotification(prevConfig, Boolean.TRUE, userId); // Sends mail notification about the report modification.
            }

            reportUtil.renameJasper(dObj, userId);
            return dObj;
        }

        //Adding Criteria - General
        ArrayList criteriaDetails = getCriteriaDetails();
        Long dateFilterColumn = getDateFilterColumn();
        if (criteriaDetails != null && criteriaDetails.size() > 0) {
            CriteriaDetails cd = null;
            Row row5 = null;
            for (int i = 0; i < criteriaDetails.size(); i++) {
                cd = (CriteriaDetails) criteriaDetails.get(i);
                // Null entries, column -1 and the date filter column are skipped. The date filter
                // column is stored separately in CustomReport_DateFilter below.
                if (cd != null && cd.columnID.longValue() != -1 && !cd.columnID.equals(dateFilterColumn)) {
                    row5 = new Row("CustomReportFilterColumns");
                    row5.set("REPORTID", row1.get("REPORTID"));
                    row5.set("COLUMN_ID", cd.columnID);
                    row5.set("CRITERIA_ID", cd.criteriaID);
                    row5.set("MATCH_TYPE", cd.matchType);
                    Locale locale = ResourcesUtil.getInstance().getLocale(req);
                    String colType = reportUtil.getColumnType(cd.columnID,getModuleID(),locale);
                    // Date values are stored as a long value and time values as milliseconds. If
                    // conversion throws, the text is stored unchanged. The converted value is
                    // written back into the CriteriaDetails object held in the user's properties.
                    if("java.util.Date".equals(colType)) {
                      try {
                       cd.value = reportUtil.getDateLongValue(cd.value);
                      }catch(Exception e) {
			    cd.value = cd.value;
                      }
                    } else if("java.sql.Time".equals(colType)) {
                      try {
                       cd.value = reportUtil.convertToMS(cd.value).toString();
                      }catch(Exception e){
			    cd.value = cd.value;
                      }
                    }
                    row5.set("VALUE", cd.value);

                    DO.addRow(row5);
                    
                }

            }
        }
        //Adding Criteria - Date Filter 
        if (dateFilterColumn != null) {
            String preDateFilterType = getPreDateFilterType();
            Row row5 = new Row("CustomReport_DateFilter");
            row5.set("REPORTID", row1.get("REPORTID"));
            row5.set("COLUMN_ID", dateFilterColumn);
            row5.set("DATEFILTERTYPE", preDateFilterType);
            // "predefined" stores only a time choice. Any other filter type stores an explicit
            // range, with the end date converted using the "DayEnd" option.
            if ("predefined".equals(preDateFilterType)) {
                row5.set("TIME_CHOICE", new Long(getDateFilterType()));
            } else {
                row5.set("FROM_DATE", reportUtil.getDateLongValue(getPreFromDate()));
                row5.set("TO_DATE", reportUtil.getDateLongValue(getPreToDate(), "DayEnd"));
            }

            DO.addRow(row5);
        }

        // Criteria and date filter rows are already in DO at this point, so they are saved with
        // matrix, summary and tabular reports alike.
        if (reportTypeId == 3) {
            DO.addRow(row1);

            row2 = new Row("MatrixReportDetails");
            row2.set("REPORTID", row1.get("REPORTID"));
            row2.set("GROUP_LEFT_COLUMN", getSimpleLeftColumn());
            row2.set("GROUP_TOP_COLUMN", getSimpleTopColumn());
            row2.set("SUMMARY_COLUMN", getSimpleMatrixCountColumn());
            row2.set("SUMMARY_TYPE", getSimpleMatrixSummaryType());

            DO.addRow(row2);
            DataObject dObj = ResourcesUtil.getInstance().add(DO);

            if (widgetDetailsDO != null) {
                reportUtil.addWidgetDetailsToSavedReport(widgetDetailsDO, isPrivateReport, userId);
            }
            if (prevConfig != null) {
                reportUtil.sendMailNotification(prevConfig, Boolean.TRUE, userId); // Sends mail notification about the report modification.
            }

            reportUtil.renameJasper(dObj, userId);
            return dObj;
        }
        if (reportTypeId == 4) {
            DO.addRow(row1);

            row2 = new Row("AdvMatrixReportDetails");
            row2.set("REPORTID", row1.get("REPORTID"));
            row2.set("ROW_GROUP1", getMatrixGroup1());
            // Optional row groups are stored only when present and not negative. A negative id
            // leaves the column unset.
            if (getMatrixGroup2() != null && getMatrixGroup2() >= 0) {
                row2.set("ROW_GROUP2", getMatrixGroup2());
            }
            if (getMatrixGroup3() != null && getMatrixGroup3() >= 0) {
                row2.set("ROW_GROUP3", getMatrixGroup3());
            }
            if (getMatrixGroup4() != null && getMatrixGroup4() >= 0) {
                row2.set("ROW_GROUP4", getMatrixGroup4());
            }
            if (getMatrixGroup5() != null && getMatrixGroup5() >= 0) {
                row2.set("ROW_GROUP5", getMatrixGroup5());
            }
            
            HashMap advancedMatrixDateColumns =  ReportUtil.getInstance().getDateColumns(getModuleID(),loc);
            row2.set("COLUMN_GROUP", getMatrixGroupColumn1());            
            // The group-by setting is kept only when the column is one of the module's date
            // columns. For other columns it is not stored.
            if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn1())) {
                row2.set("COLUMN_GROUP_BY", getMatrixColumnGroupBy1());
            }
            if (getMatrixGroupColumn2() != null && getMatrixGroupColumn2() >= 0) {
                row2.set("COLUMN_GROUP2", getMatrixGroupColumn2());
                if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn2())) {
                 row2.set("COLUMN_GROUP_BY2", getMatrixColumnGroupBy2());
                }
            }
            if (getMatrixGroupColumn3() != null && getMatrixGroupColumn3() >= 0) {
                row2.set("COLUMN_GROUP3", getMatrixGroupColumn3());
                if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn3())) {
                 row2.set("COLUMN_GROUP_BY3", getMatrixColumnGroupBy3());
                }
            }
            if (getMatrixGroupColumn4() != null && getMatrixGroupColumn4() >= 0) {
                row2.set("COLUMN_GROUP4", getMatrixGroupColumn4());
                if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn4())) {
                 row2.set("COLUMN_GROUP_BY4", getMatrixColumnGroupBy4());
                }
            }
            if (getMatrixGroupColumn5() != null && getMatrixGroupColumn5() >= 0) {
                row2.set("COLUMN_GROUP5", getMatrixGroupColumn5());
                if(advancedMatrixDateColumns != null && advancedMatrixDateColumns.containsKey(getMatrixGroupColumn5())) {
                 row2.set("COLUMN_GROUP_BY5", getMatrixColumnGroupBy5());
                }
            }
            row2.set("SUMMARY_COLUMN", getMatrixCountColumn());
            row2.set("SUMMARY_TYPE", getMatrixSummaryType());

            DO.addRow(row2);
            DataObject dObj = ResourcesUtil.getInstance().add(DO);

            if (widgetDetailsDO != null) {
                reportUtil.addWidgetDetailsToSavedReport(widgetDetailsDO, isPrivateReport, userId);
            }
            if (prevConfig != null) {
                reportUtil.sendMailNotification(prevConfig, Boolean.TRUE, userId); // Sends mail notification about the report modification.
            }

            reportUtil.renameJasper(dObj, userId);
            return dObj;
        }
        if (reportTypeId == 5) {
            DO.addRow(row1);

            Long[] display_cols = getSubReportIds();
            Row row5 = null;
            int len = display_cols == null ? 0 : display_cols.length;
            for (int i = 0; i < len; i++) {
                // DISPLAY_ORDER is the position in the submitted array, so skipped -1 entries
                // leave gaps: [7, -1, 9] gives orders 1 and 3. A null element throws here.
                if (display_cols[i].longValue() != -1) {
                    row5 = new Row("SubReportDisplayItems");
                    row5.set("REPORTID", row1.get("REPORTID"));
                    row5.set("SUBREPORT_ID", display_cols[i]);
                    row5.set("DISPLAY_ORDER", new Long(i + 1));
                    DO.addRow(row5);
                }
            }
            DataObject dObj = ResourcesUtil.getInstance().add(DO);

            if (prevConfig != null) {
                reportUtil.sendMailNotification(prevConfig, Boolean.TRUE, userId); // Sends mail notification about the report modification.
            }

            reportUtil.renameJasper(dObj, userId);

            return dObj;
        }

        long chartId = 0;
        HashMap chartProperties = getChartProperties();
        // chartType must parse as a long, otherwise Long.parseLong throws and nothing is saved.
        // CHART_ID is set before row1 is added to DO.
        if (chartProperties != null && chartProperties.get("chartType") != null) {
            chartId = Long.parseLong(chartProperties.get("chartType").toString());
            row1.set("CHART_ID", new Long(chartId));
        }
        DO.addRow(row1);

       //Adding Report Fields
        HashMap summary = null;
        Long[] display_cols = getDisplayColumnList();
        if (display_cols != null) {
            int len = display_cols.length;
            Row row5 = null;
            for (int i = 0; i < len; i++) {
                // COLUMN_ORDER is numbered by array position, as with sub-reports, so skipped -1
                // entries leave gaps in the order.
                if (display_cols[i].longValue() != -1) {
                    row5 = new Row("CustomReport_DisplayCols");
                    row5.set("REPORTID", row1.get("REPORTID"));
                    row5.set("COLUMN_ID", display_cols[i]);
                    row5.set("COLUMN_ORDER", new Long(i + 1));
                    DO.addRow(row5);
                }
            }
        }
        // Aggregate rows are added only when at least one display column was submitted. Each call
        // records one summary flag for one column.
        if (display_cols != null && display_cols.length > 0) {
            Long[] count = getCountColumns();
            Long[] sum = getSumColumns();
            Long[] avg = getAvgColumns();
            Long[] min = getMinColumns();
            Long[] max = getMaxColumns();

            int length = count == null ? 0 : count.length;
            for (int i = 0; i < length; i++) {
                addSummaryColumnDetails("IS_COUNT", count[i], DO, row1.get("REPORTID"));
            }

            length = sum == null ? 0 : sum.length;
            for (int i = 0; i < length; i++) {
                addSummaryColumnDetails("IS_SUM", sum[i], DO, row1.get("REPORTID"));
            }

            length = avg == null ? 0 : avg.length;
            for (int i = 0; i < length; i++) {
                addSummaryColumnDetails("IS_AVG", avg[i], DO, row1.get("REPORTID"));
            }

            length = min == null ? 0 : min.length;
            for (int i = 0; i < length; i++) {
                addSummaryColumnDetails("IS_SMALL", min[i], DO, row1.get("REPORTID"));
            }

            length = max == null ? 0 : max.length;
            for (int i = 0; i < length; i++) {
                addSummaryColumnDetails("IS_LARGE", max[i], DO, row1.get("REPORTID"));
            }
        }
        //Adding Report Field End

        //Adding Groups  
        // Adding tabular report group column
        Long tabular_group_column = getTabularGroupColumn();
        if (tabular_group_column != null && tabular_group_column.longValue() != -1) {
            Row row4 = new Row("CustomReport_Grouping");
            row4.set("REPORTID", row1.get("REPORTID"));
            row4.set("COLUMN_ID", tabular_group_column);
            DO.addRow(row4);
        }
        ArrayList metricGroupColumns = getMetricsGroupColumns();
        // getMetricsGroupColumns must not return null, since size() is called without a check.
        // GROUP_ORDER is the list position plus one, so skipped entries leave gaps.
        if (metricGroupColumns.size() > 0) {
            for (int i = 0; i < metricGroupColumns.size(); i++) {
                Long groupCol = (Long) metricGroupColumns.get(i);
                if (groupCol != null && !groupCol.equals(new Long(-1))) {
                    Row groupRow = new Row("CustomReport_Grouping");
                    groupRow.set("REPORTID", row1.get("REPORTID"));
                    groupRow.set("COLUMN_ID", groupCol);
                    groupRow.set("GROUP_ORDER", new Long(i + 1));
                    DO.addRow(groupRow);
                }
            }
        }
        //Adding Sort Order Start
        Row row9;
        ArrayList sortCols = getTabularOrder();
        int size = sortCols != null ? sortCols.size() : 0;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                OrderDetails orderDetails = (OrderDetails) sortCols.get(i);

                // Every entry must be an OrderDetails with a non-null column id. Entries of -1 are
                // skipped but still use up a SORT_ORDER number.
                if (!orderDetails.getColumnId().equals(new Long(-1))) {
                    row9 = new Row("CustomReport_Sorting");
                    row9.set("REPORTID", row1.get("REPORTID"));
                    row9.set("COLUMN_ID", orderDetails.getColumnId());
                    row9.set("SORT_TYPE", orderDetails.isAscending());
                    row9.set("SORT_ORDER", new Long(i + 1));
                    DO.addRow(row9);
                }
            }
        }
        boolean group_summary = getGroupSummary();
        boolean report_summary = getReportSummary();

        // The summary row is written only when at least one flag is set, and then all four flags
        // are stored explicitly.
        if (group_summary || pageSummary || report_summary|| summaryOnly) {
            Row row6 = new Row("CustomReport_Summary");
            row6.set("REPORTID", row1.get("REPORTID"));
            if (group_summary) {
                row6.set("GROUP_SUMMARY", new Boolean(true));
            } else {
                row6.set("GROUP_SUMMARY", new Boolean(false));
            }
            if (pageSummary) {
                row6.set("PAGE_SUMMARY", new Boolean(true));
            } else {

                row6.set("PAGE_SUMMARY", new Boolean(false));
            }
            if (report_summary) {
                row6.set("REPORT_SUMMARY", new Boolean(true));
            } else {

                row6.set("REPORT_SUMMARY", new Boolean(false));
            }

            if(summaryOnly) {
                row6.set("SUMMARY_ONLY", new Boolean(true));
            }else{
                row6.set("SUMMARY_ONLY", new Boolean(false));
            }
            DO.addRow(row6);
        }
        if (chartId > 0) {

            Row row7 = null;
            // Ids outside 1 to 14 leave row7 null, so the report keeps its CHART_ID with no
            // properties row.
            if ((chartId <= 3 && chartId >= 1) || (chartId == 14)) { //Pie Chart

                row7 = new Row("PieChartProperties");
                row7.set("REPORTID", row1.get("REPORTID"));
                row7.set("FIRST_GROUP_COLUMNID", chartProperties.get("group_column"));
                row7.set("SECOND_GROUP_COLUMNID", chartProperties.get("data_column"));
                row7.set("FORMAT_ID", chartProperties.get("display_format"));
                row7.set("SUMMARY_TYPE", chartProperties.get("summary_by"));

            } else if (chartId >= 4 && chartId <= 9) { //BarChart

                row7 = new Row("BarChartProperties");
                Object barxChart2 = chartProperties.get("barXGroup2");
                // Only a Long -1 is turned into null. A -1 given as an Integer or a string is
                // stored as it is.
                barxChart2 = Long.valueOf(-1L).equals(barxChart2) ? null : barxChart2;
                row7.set("REPORTID", row1.get("REPORTID"));
                row7.set("BARXGROUP1", chartProperties.get("barXGroup1"));
                row7.set("BARXGROUP2", barxChart2);
                row7.set("BARYCOUNTCOULMN", chartProperties.get("barYCountColumn"));
                row7.set("BARYTARGETFROM", chartProperties.get("barYtargetFrom"));
                row7.set("BARYTARGETTO", chartProperties.get("barYtargetTo"));
                row7.set("BARCHARTBY", chartProperties.get("barChartBy"));

            } else if (chartId == 10) { //LineChart

                row7 = new Row("LineChartProperties"); /* No I18n */

                row7.set("REPORTID", row1.get("REPORTID"));
                row7.set("LINEXDATE", chartProperties.get("lineXDate"));
                row7.set("LINEXGROUP", chartProperties.get("lineXGroup"));
                row7.set("LINEYCOUNTCOULMN", chartProperties.get("lineXGroup"));
                row7.set("DATEFORMAT", chartProperties.get("lineDateFormat"));

            }else if (chartId == 11) { //Time Chart

                row7 = new Row("TimeChartProperties"); /* No I18n */
                row7.set("REPORTID", row1.get("REPORTID"));
                row7.set("TIMEXDATE", chartProperties.get("timeXDate"));
                row7.set("TIMEXGROUP", chartProperties.get("timeXGroup"));
                row7.set("TIMEYCOUNTCOULMN", chartProperties.get("timeYCountColumn"));
                row7.set("DATEFORMAT", chartProperties.get("timeDateFormat"));

            }  else if (chartId == 12) { //Area Chart

                row7 = new Row("AreaChartProperties"); /* No I18n */
                row7.set("REPORTID", row1.get("REPORTID"));
                row7.set("AREAXDATE", chartProperties.get("areaXDate"));
                row7.set("AREAXGROUP", chartProperties.get("areaXGroup"));
                row7.set("AREAYCOUNTCOULMN", chartProperties.get("areaXGroup"));
                row7.set("DATEFORMAT", chartProperties.get("areaDateFormat"));

            }else if (chartId == 13) { //Step Chart

                row7 = new Row("StepChartProperties"); /* No I18n */

                row7.set("REPORTID", row1.get("REPORTID"));
                row7.set("STEPXGROUP1", chartProperties.get("stepXGroup1"));
                row7.set("STEPXGROUP2", chartProperties.get("stepXGroup2"));
                row7.set("STEPYCOUNTCOULMN", chartProperties.get("stepYCountColumn"));
              
            }

            if (row7 != null) {
                DO.addRow(row7);
            }
        }
       //saving the DO
        DataObject dObj = ResourcesUtil.getInstance().add(DO);
        // After the add, widget details are re-attached, the previous settings go into the change
        // notification, and renameJasper runs on the saved object. The query and summary branches
        // above do not re-attach widget details.
        if (widgetDetailsDO != null) {
            reportUtil.addWidgetDetailsToSavedReport(widgetDetailsDO, isPrivateReport, userId);
        }
        if (prevConfig != null) {
            reportUtil.sendMailNotification(prevConfig, Boolean.TRUE, userId); // Sends mail notification about the report modification.
        }
        
        reportUtil.renameJasper(dObj, userId);
        return dObj;     
    }
    
    public void setReportType(String reportType) throws Exception {
        // Designer state is keyed by userId plus a suffix, so each user's draft is kept apart. A
        // null userId gives keys starting with "null_".
        ReportUtil.getInstance().setUserReportProperties(userId + "_reportType", reportType); /* No I18N */
    }

    /** The report type **/
    public String getReportType() {
        // Defaults to "Tabular Reports" when nothing is stored, which sends addNew down the
        // tabular branch and requires a display column list.
        String reportType = (String)(ReportUtil.getInstance().getUserReportProperties(userId + "_reportType")/* No I18N */);
        if (reportType == null) {
            reportType ="Tabular Reports";
        }
        return reportType;
    }

    public void setModuleID(Long mid) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId + "_moduleID", mid); /* No I18N */
    }

    /** ModuleId **/
    public Long getModuleID() {
        return (Long)(ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID")/* No I18N */);
    }

   public void setDisplayColumnList(Long[] displayCols) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId + "_displayColumn", displayCols); /* No I18N */
    }

   /** List of Display Columns **/
    public Long[] getDisplayColumnList() {
        return (Long[])(Long[])(ReportUtil.getInstance().getUserReportProperties(userId + "_displayColumn")/* No I18N */);
    }
    public void setCriteriaDetails(ArrayList criteriaDetails) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId + "_criteriaDetails", criteriaDetails); /* No I18N */
    }

    /** ArrayList of Criteria details. ie columnId, criteriaId, matchtype, value. **/
    public ArrayList getCriteriaDetails() {
        return (ArrayList)(ReportUtil.getInstance().getUserReportProperties(userId + "_criteriaDetails")/* No I18N */);
    }

   public void setTabularGroupColumn(Long tabularGroupColumn) throws Exception {
        ReportUtil.getInstance().setUserReportProperties(userId + "_tabular_group_column", tabularGroupColumn); /* No I18N */
    }
}
