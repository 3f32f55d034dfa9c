package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;

public class CoreReportDesigner {
    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());
    private Long userId = null;
    private LinkedList<Long> failedQueryReportId = null;
    private LinkedList<Long> succeedQueryReportId = null;
    private String logFolderPath = SDDataManager.getInstance().getLogDir();


    private void addInFile(boolean isSucceed, Long reportId, String reportTitle, String old_query, String report_query, String helpdeskQuery) throws Exception {
        
        String fileName = isSucceed ? "SucceedQuery.html" : "FailedQuery.html";
        File file = new File(logFolderPath + File.separator + fileName);
        // This is whole megabytes, rounded down. A file of 5.9 MB counts as 5 and is kept;
        // deletion starts at 6 MB. A missing file has length 0.
        int fileLength = (int)(file.length() / (1024 * 1024));
        if (fileLength > 5) {
            
            // After deletion, fileExists below is false, so a new file with a header is started.
            // Ids already held in the in-memory lists are not removed.
            file.delete();
        }
        // The id lists must already be set by loadSuccessAndFailedReportIds. The id is recorded,
        // and the query stored, before the file write, so a failed write does not undo them.
        if (isSucceed) {
            this.succeedQueryReportId.add(reportId);
            if (report_query != null) {
                this.updateReportQuery(reportId, report_query);
            }
        }
        else {
            this.failedQueryReportId.add(reportId);
        }
        // This is checked after the possible delete, so a file that was just removed gets a fresh
        // header.
        final boolean fileExists = file.exists();
        FileWriter writer = null;
        try {
            final String helpdeskName = (String)MDHSettings.getInstance().getHelpdeskDetails().get(MDHThreadLocal.getHelpdesk());
            if (!fileExists) {
                writer = new FileWriter(file);
                final String title = isSucceed ? "Succeeded Queries" : "Failed Queries";
                // The header and the first row are written together. "</table>" is kept on its own
                // line because later appends search for it.
                final String html = "<html><head><title>" + file.getName() + "</title></head><body><center><h2>" + title + "</h2></center>\n<table border ='1'>\n<tr><th>\n" + "Report ID" + "</th><th>" + "Report Title" + "</th><th>" + "Portal Name" + "</th><th>" + "Old Query" + "</th><th>" + "Updated Query" + "</th><th>" + "Helpdesk Query" + "</th><th>" + "Time" + "</th></tr>\n" + this.getHTMLEntry(reportId, reportTitle, old_query, report_query, helpdeskQuery, helpdeskName) + "</table>\n" + "</body>\n" + "</html>";
                writer.write(html);
            }
            else {
                final BufferedReader reader = new BufferedReader(new FileReader(file));
                final StringBuilder builder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // The new row goes in just before the closing "</table>" line, so rows stay
                    // inside the table. If that line is missing, the file is written back with no
                    // entry added.
                    if ("</table>".equals(line)) {
                        builder.append(this.getHTMLEntry(reportId, reportTitle, old_query, report_query, helpdeskQuery, helpdeskName));
                    }
                    builder.append(line).append("\n");
                }
                // The writer truncates the file, so it is opened only after the whole file has
                // been read into the builder.
                writer = new FileWriter(file, false);
                writer.write(builder.toString());
                reader.close();
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            CoreReportDesigner.logger.log(Level.INFO, "Exception occured while adding HTML entry");
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (final Exception e2) {
                    e2.printStackTrace();
                    CoreReportDesigner.logger.log(Level.INFO, "Exception occured while closing file");
                }
            }
        }
    }
    
    private String getHTMLEntry(final Long reportId, final String reportTitle, final String old_query, final String report_query, final String helpdeskQuery, final String helpdeskName) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // loadFromHTMLFile depends on this layout: the row opens with a line that is exactly
        // "<tr>", and the unescaped report id comes next as "<td>id</td>" on its own line. Keep
        // both when changing the markup.
        return "<tr>\n<td>" + reportId + "</td>\n<td>" + this.escapeHTML(reportTitle) + "</td>\n<td>" + this.escapeHTML(helpdeskName) + "</td>\n<td>" + this.escapeHTML(old_query) + "</td>\n<td>" + this.escapeHTML(report_query) + "</td>\n<td>" + this.escapeHTML(helpdeskQuery) + "</td>\n<td>" + this.getCurrentTimeStamp() + "</td>\n" + "</tr>\n";
    }
    
    private String escapeHTML(final String value) {
        // Null is written as the text "null". Example: "a<b" becomes "a&lt;b".
        if (value == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            final char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private void loadSuccessAndFailedReportIds() throws Exception {
        try {
            // Each list is read from its file only once per instance. After that, addInFile keeps
            // the in-memory list in step with the file.
            if (this.succeedQueryReportId == null) {
                this.succeedQueryReportId = this.loadFromHTMLFile(new File(this.logFolderPath + File.separator + "SucceedQuery.html"));
            }
            if (this.failedQueryReportId == null) {
                this.failedQueryReportId = this.loadFromHTMLFile(new File(this.logFolderPath + File.separator + "FailedQuery.html"));
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
            CoreReportDesigner.logger.log(Level.INFO, "Exception occured while loading IDs from HTML file");
            throw e;
        }
    }
    
    private LinkedList<Long> loadFromHTMLFile(final File file) throws Exception {
        final LinkedList<Long> reportIdList = new LinkedList<Long>();
        // A missing file gives an empty list, never null.
        if (!file.exists()) {
            return reportIdList;
        }
        final BufferedReader reader = new BufferedReader(new FileReader(file));
        String line = reader.readLine();
        while (line != null) {
            if ("<tr>".equals(line)) {
                // The first cell of each row holds the report id
                line = reader.readLine();
                if (line.startsWith("<td>")) {
                    // The first cell of a data row is written as "<td>42</td>", so cutting the
                    // first 4 and the last 5 characters leaves "42". A first cell that is not a
                    // number throws NumberFormatException, which loadSuccessAndFailedReportIds
                    // logs and rethrows.
                    final String id = line.substring(4, line.length() - 5);
                    reportIdList.add(Long.parseLong(id));
                }
                // The next line has already been read, so the loop skips another read and checks
                // that line again. The header row starts with "<tr><th>", which never equals
                // "<tr>", so it is never read as a data row.
                continue;
            }
            line = reader.readLine();
        }
        reader.close();
        return reportIdList;
    }
    
    private void updateReportQuery(final Long reportId, final String query) throws Exception {
        final Criteria criteria = new Criteria(Column.getColumn("CustomReportQuery", "REPORTID"), reportId, 0);
        final DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData("CustomReportQuery", criteria);
        final Row row = dataObject.getRow("CustomReportQuery", (Criteria)null);
        if (row != null) {
            final String[] columnNames = { "REPORT_QUERY", "REPORT_QUERY_MSSQL", "REPORT_QUERY_POSTGRESQL" };
            for (int rowIter = 0; rowIter < columnNames.length; ++rowIter) {
                // Only the query columns that already hold a value are overwritten, so a report
                // keeps only the database variants it already had.
                if (row.get(columnNames[rowIter]) != null) {
                    row.set(columnNames[rowIter], query);
                }
            }
            dataObject.updateRow(row);
        }
        // This runs even when no row matched the report id.
        MDHSettings.getInstance().updateAllHelpdeskData(dataObject);
    }
    
    /**
     * Returns "" when the user has no "Restrict site access" role.
     */
    private String getSiteCriteria(final String query) throws Exception {
        String criteria = "";
        try {
            final boolean isSiteRestricted = ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", this.userId);
            if (isSiteRestricted) {
                final Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(this.userId);
                final List restrictedSites = new ArrayList();
                // Site ids are collected as strings. The list's toString gives "[1, 2]", and the
                // substring below turns that into "1, 2".
                for (final Iterator it = siteDetails.keySet().iterator(); it.hasNext(); restrictedSites.add(it.next().toString())) {}
                criteria = " WHERE ";
                // The clause is joined with AND if the query already contains " where " (any case,
                // with spaces on both sides); otherwise it opens with WHERE. Example: " AND
                // ResourceLocation.SITEID IN (1, 2)".
                if (query.toLowerCase().indexOf(" where ") >= 0) {
                    criteria = " AND ";
                }
                final boolean isUnassignSiteIncluded = ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", this.userId);
                if (isUnassignSiteIncluded) {
                    criteria = criteria + " (ResourceLocation.SITEID IS NULL";
                    criteria = criteria + " OR ResourceLocation.SITEID IN (" + restrictedSites.toString().substring(1, restrictedSites.toString().length() - 1) + "))";
                }
                else {
                    criteria = criteria + " ResourceLocation.SITEID IN (" + restrictedSites.toString().substring(1, restrictedSites.toString().length() - 1) + ")";
                }
            }
        }
        catch (final Exception exp) {
            exp.printStackTrace();
        }
        return criteria;
    }
    
    private int getJoinType(final String joinType) throws Exception {
        int type = 2;
        // Only "LEFT" and "INNER" are accepted. They are matched case-sensitively after trimming.
        // Null or any other value throws.
        if (joinType != null && "LEFT".equals(joinType.trim())) {
            type = 1;
        }
        else {
            if (joinType == null || !"INNER".equals(joinType.trim())) {
                throw new Exception("Specified join not applicable !!!");
            }
            type = 2;
        }
        return type;
    }
    
    /**
     * Null input gives an empty list, never null.
     */
    private ArrayList convert2Array(final Long[] str) {
        ArrayList v = new ArrayList();
        if (str != null) {
            final int len = str.length;
            v = new ArrayList(len);
            for (int i = 0; i < len; ++i) {
                v.add(str[i]);
            }
        }
        return v;
    }
    
    private ArrayList getCriteriaColumnIds() {
        final ArrayList v = new ArrayList();
        CriteriaDetails cd = null;
        final ArrayList criteriaDetails = this.getCriteriaDetails();
        if (criteriaDetails != null) {
            for (int i = 0; i < criteriaDetails.size(); ++i) {
                cd = (CriteriaDetails)criteriaDetails.get(i);
                v.add(cd.columnID);
            }
        }
        return v;
    }
    
    /**
     * This changes v in place and returns the same list.
     */
    private ArrayList append(final ArrayList v, final ArrayList it) {
        for (int i = 0; i < it.size(); ++i) {
            v.add(it.get(i));
        }
        return v;
    }
    
    private String getCurrentTimeStamp() {
        final Calendar cal = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }
    
    private String getTrimmedLogMessage(final StringBuffer logBuffer) {
        String message = null;
        try {
            // The message is cut to the first 3500 characters. If an exception occurs, null is
            // returned.
            if (logBuffer.length() > 3500) {
                message = logBuffer.substring(0, 3500);
            }
            else {
                message = logBuffer.toString();
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            CoreReportDesigner.logger.log(Level.INFO, "Original Message is {0}", logBuffer);
        }
        return message;
    }
    
    protected String getSelectedModuleName() throws Exception {
        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
        final Column column = Column.getColumn("Report_Modules", "MODULE_ID");
        final Criteria cri = new Criteria(column, this.getModuleID(), 0);
        sql.setCriteria(cri);
        final DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String parent_id = null;
        if (dObject.containsTable("Report_Modules")) {
            final Iterator it = dObject.getRows("Report_Modules");
            // Only the first matching row is used. Returns null when the module does not exist.
            if (it.hasNext()) {
                final Row userRow = (Row)it.next();
                return (String)userRow.get("MODULE_NAME");
            }
        }
        return null;
    }
    
    public String generateChartForWidget(final HttpServletRequest request, final Properties prop) throws Exception {
        Locale locale = null;
        // Without a request, the locale comes from the user id.
        if (request != null) {
            locale = ResourcesUtil.getInstance().getLocale(request);
        }
        else {
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(this.userId));
        }
        String report_query = null;
        String chart_query = null;
        final long module_id = this.getModuleID();
        final Hashtable qry = this.getQuery(locale, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
        report_query = (String)qry.get("report_query");
        // Queries are stored under keys built from the user id, so each user's latest query
        // replaces the previous one.
        ReportUtil.getInstance().setUserReportProperties(this.userId + "_query", report_query);
        chart_query = (String)qry.get("chart_query");
        if (chart_query != null) {
            ReportUtil.getInstance().setUserReportProperties(this.userId + "_chart_query", chart_query);
        }
        final HashMap colDetails = ReportUtil.getInstance().getColumnDetails(new Long(module_id), locale);
        Hashtable graph_dt = null;
        final Map map = new LinkedHashMap();
        map.put("title", this.getReportTitle());
        final Long dateFilterColumn = this.getDateFilterColumn();
        final String preDateFilterType = this.getPreDateFilterType();
        if (dateFilterColumn != null && "predefined".equals(preDateFilterType)) {
            String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(this.getDateFilterType()));
            // Example: "Last Week" becomes "last_week". Index 0 of the result is the from date and
            // index 1 is the to date.
            filter_type = filter_type.toLowerCase().replaceAll(" ", "_");
            final ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
            map.put("fromdate", ht.get(0));
            map.put("todate", ht.get(1));
            if (chart_query != null) {
                chart_query = this.replaceDate(chart_query, ht);
            }
        }
        final String out_file = prop.getProperty("report_file");
        final HashMap chartProperties = this.getChartProperties();
        // The chart is built only when the report has chart properties. Otherwise only out_file is
        // returned.
        if (chartProperties != null && chartProperties.size() > 0) {
            Connection conn = null;
            ResultSet rs = null;
            try {
                conn = DBUtilities.getInstance().getConnection("Generate report");
                final Integer level = (Integer)ReportUtil.getInstance().getUserReportProperties(this.userId + "_report_complexity_level");
                rs = ReportUtil.executeReportQuery(chart_query, conn);
                prop.setProperty("IS_WIDGET_CHART", "true");
                // A width or height that is not a number is skipped with only a printed trace.
                // Valid values are stored after going through Long.
                if (request.getParameter("widget_width") != null) {
                    try {
                        final Long widgetWidth = new Long(request.getParameter("widget_width"));
                        prop.setProperty("WIDGET_WIDTH", String.valueOf(widgetWidth));
                    }
                    catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (request.getParameter("widget_height") != null) {
                    try {
                        final Long widgetHeight = new Long(request.getParameter("widget_height"));
                        prop.setProperty("WIDGET_HEIGHT", String.valueOf(widgetHeight));
                    }
                    catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                }
                String reportId = null;
                if ("true".equals(request.getParameter("isFusionChart"))) {
                    prop.setProperty("isFusionChart", "true");
                }
                else {
                    String chart_file = SDDataManager.getInstance().getRootDir() + "inlineimages";
                    reportId = prop.getProperty("reportId");
                    if (!new File(chart_file + File.separator + "dashimg").isDirectory()) {
                        new File(chart_file + File.separator + "dashimg").mkdirs();
                    }
                    if (!new File(chart_file + File.separator + "dashimg" + File.separator + this.userId).isDirectory()) {
                        final File userDir = new File(chart_file + File.separator + "dashimg" + File.separator + this.userId);
                        userDir.mkdirs();
                        // The user directory and the image are removed only when the JVM exits.
                        // The image is overwritten on each call.
                        userDir.deleteOnExit();
                    }
                    // A reportId property that is missing or not numeric throws here. The image
                    // path is inlineimages/dashimg/<userId>/<reportId>.png under the root dir.
                    chart_file = chart_file + File.separator + "dashimg" + File.separator + this.userId + File.separator + Long.parseLong(reportId) + ".png";
                    final File chartImage = new File(chart_file);
                    chartImage.deleteOnExit();
                    prop.setProperty("CHART_FILE_NAME", chart_file);
                }
                graph_dt = this.generateChart(rs, colDetails, prop, false, locale);
                if (graph_dt != null) {
                    if (prop.containsKey("isFusionChart")) {
                        request.setAttribute("fusionData", graph_dt.get("fusionData"));
                        // A fusion chart has no image file. Its data goes to the request, and the
                        // method returns null instead of out_file.
                        return null;
                    }
                    final String chart_file_name = "/inlineimages/dashimg/" + this.userId + "/" + reportId + ".png";
                    // The millisecond suffix makes the URL differ on every call, so the browser
                    // fetches the regenerated image.
                    request.setAttribute("report_image", chart_file_name + "?" + System.currentTimeMillis());
                    request.setAttribute("tooltip", (String)graph_dt.get("htmlToolTip"));
                }
            }
            finally {
				// The result set and connection are closed even when chart building throws.
				DBUtilities.closeQuietly(rs);
				DBUtilities.closeQuietly(conn);
            }
        }
        return out_file;
    }
    
    private void populateWidgetPropertiesForChart(final Properties reportProperties, final HashMap chartProperties) {
        try {
            final String isWidgetChart = reportProperties.getProperty("IS_WIDGET_CHART");
            if (isWidgetChart != null) {
                chartProperties.put("IS_WIDGET_CHART", Boolean.valueOf(isWidgetChart));
            }
            final String widgetWidthStr = reportProperties.getProperty("WIDGET_WIDTH");
            final String widgetHeightStr = reportProperties.getProperty("WIDGET_HEIGHT");
            // Width and height are copied only as a pair. A value that is not an integer throws,
            // which is caught, and keys set before it stay in the map.
            if (widgetWidthStr != null && widgetHeightStr != null) {
                chartProperties.put("WIDGET_WIDTH", new Integer(reportProperties.getProperty("WIDGET_WIDTH")));
                chartProperties.put("WIDGET_HEIGHT", new Integer(reportProperties.getProperty("WIDGET_HEIGHT")));
            }
            final String chartPath = reportProperties.getProperty("CHART_FILE_NAME");
            if (chartPath != null) {
                chartProperties.put("graph", chartPath);
            }
            if (reportProperties.containsKey("isFusionChart")) {
                // This is stored as the string "true", while IS_WIDGET_CHART is stored as a
                // Boolean.
                chartProperties.put("isFusionChart", "true");
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static JRVirtualizer getVirtualizer() throws Exception {
        final String useReportPerformanceFix = GlobalConfigUtil.getInstance().getGlobalConfigValue("UseReportPerformanceFix", "Report");
        JRVirtualizer virtualizer = null;
        // "true" selects the gzip virtualizer, which compresses pages in memory. Any other value
        // pages out to files under the root "reports" directory. In both cases 100 pages are kept
        // in memory.
        if (useReportPerformanceFix.equals("true")) {
            virtualizer = new JRGzipVirtualizer(100);
        }
        else {
            virtualizer = new JRFileVirtualizer(100, SDDataManager.getInstance().getRootDir() + "reports");
        }
        return virtualizer;
    }
    
    private Column getCoalesceFunction(final TableColumn tc, final boolean isNumericColumn, final String summary_by, final String def_value) throws Exception {
        Column col = null;
        try {
            if (isNumericColumn) {
                // Numeric values are cast to NCHAR(30) and right-trimmed, so COALESCE combines
                // text with the string default.
                col = Column.createFunction("CAST", new Object[] { Column.getColumn(tc.tableAlias, tc.columnName), new Function.ReservedParameter("NCHAR(30)") });
                col = Column.createFunction("RTRIM", new Object[] { col });
                col = Column.createFunction("COALESCE", new Object[] { col, def_value });
                if (summary_by != null) {
                    // The summary function wraps the COALESCE, so nulls are replaced by the
                    // default before summarising.
                    col = Column.createFunction(summary_by, new Object[] { col });
                }
                col.setType(2000);
                col.setColumnAlias(tc.displayName);
            }
            else {
                col = Column.createFunction("COALESCE", new Object[] { Column.getColumn(tc.tableAlias, tc.columnName), def_value });
                if (summary_by != null) {
                    col = Column.createFunction(summary_by, new Object[] { col });
                }
                col.setType(2000);
                col.setColumnAlias(tc.displayName);
            }
            return col;
        }
        catch (final Exception ex) {
            CoreReportDesigner.logger.log(Level.INFO, "Exception is getting while construting the coalesce funtion {0}", ex);
            throw ex;
        }
    }
    
    private Long getParentModuleId(final Long moduleId) throws Exception {
        final Criteria crit1 = new Criteria(new Column("Report_Modules", "MODULE_ID"), moduleId, 0);
        final Row reportRow = DataAccessUtil.getInstance().get("Report_Modules", crit1).getRow("Report_Modules");
        Long parentId = null;
        // Returns null when the module row is missing or has no parent.
        if (reportRow != null) {
            parentId = (Long)reportRow.get("PARENT_ID");
        }
        return parentId;
    }
    
    public void setDataSources(final Map map, final Long[] subReportIds, final Long moduleID) throws Exception {
        if (subReportIds != null) {
            final long reportId = this.getReportId(null, moduleID);
            for (int i = 0; i < subReportIds.length; ++i) {
                final long subreportId = subReportIds[i];
                final JRDataSource subDataSource = ReportUtil.getInstance().getCustomDataSource(reportId, subreportId, (HashMap)map);
                if (subDataSource != null) {
                    // Each sub report's source is stored under "subdatasource_<id>". Sub reports
                    // with no data source get no key, and a null array leaves the map unchanged.
                    map.put("subdatasource_" + subreportId, subDataSource);
                }
            }
        }
    }
    
    /**
     * Grouping columns are read in ascending GROUP_ORDER. Example: two columns [7, 9] become [7,
     * 9, -1, -1, -1]. More than five are kept as they are. If no grouping rows exist, the group
     * columns are left unchanged.
     */
    private void setMetricsReportGrouping(final Long reportId) throws Exception {
        final SelectQueryImpl sql = ReportUtil.getInstance().getBaseTableAsJoininSQ("CustomReport_Grouping", "REPORTID");
        final Column column1 = new Column("CustomReport_Grouping", "REPORTID");
        final Criteria cri = new Criteria(column1, reportId, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("CustomReport_Grouping", "*"));
        sql.addSortColumn(new SortColumn("CustomReport_Grouping", "GROUP_ORDER", true));
        final DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_Grouping")) {
            final ArrayList groupCols = new ArrayList(5);
            final Iterator<Row> groupIter = dObject.getRows("CustomReport_Grouping");
            int i = 0;
            while (groupIter.hasNext()) {
                final Row groupRow = groupIter.next();
                final Long columnId = (Long)groupRow.get("COLUMN_ID");
                groupCols.add(columnId);
            }
            // Pad to five grouping levels with -1
            for (int j = groupCols.size(); j < 5; ++j) {
                groupCols.add(new Long(-1L));
            }
            this.setMetricsGroupColumns(groupCols);
        }
    }
}
