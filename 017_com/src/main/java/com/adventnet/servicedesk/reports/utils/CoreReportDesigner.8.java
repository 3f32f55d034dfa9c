package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.apache.commons.io.IOUtils;

/**
 * Builds a JasperReports design, compiles it to a per-user .jasper file, fills it from the
 * database and exports it into a byte stream. The fields hold per-run state. noOfPages is set only
 * when the fill produces pages, so a reused instance keeps the previous count after an empty run.
 */
public class CoreReportDesigner
{
    private Long userId = null;
    /**
     * Column ids rendered as hyperlinks unless links are disabled or the module is the request
     * metrics report.
     */
    private ArrayList<Long> hrefids = new ArrayList<>();
    private static Logger logger = Logger.getLogger(CoreReportDesigner.class.getName());

    private boolean summaryOnly = false;
    private int noOfPages = 0;

    /**
     * Builds the summary layout: a main query plus sub-report queries, with the parameter column
     * taken from getParamHeaderColumnID. A non-null request means preview, and then only page 0 is
     * exported. Without a request, userId must be set.
     */
    public ByteArrayOutputStream generateSummaryReport(HttpServletRequest req, Properties prop) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        long startTime = System.currentTimeMillis();
        StringBuffer logBuffer = new StringBuffer();
        Locale locale = null;
        if (req != null) {
            locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else {
            // Without a request, userId must already be set, or unboxing throws.
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }

        String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
        String reportId = prop.getProperty("reportId");

        logBuffer.append("ReportID : ").append(reportId);
        logBuffer.append("\n");
        logBuffer.append("Report started by userid").append(userId).append(" on ").append(getCurrentTimeStamp());
        logBuffer.append("\n");

        // The root directory is joined directly to "reports", so it must end with a separator. For
        // user 5 and report 12 the file is <root>reports/5/12.jasper, and temp.jasper is used when
        // there is no reportId.
        if (!new File(jasper_file + File.separator + userId).isDirectory()) {
            new File(jasper_file + File.separator + userId).mkdirs();
        }

        if (reportId != null) {
            jasper_file = jasper_file + File.separator + userId + File.separator + reportId + ".jasper";
        }
        else {
            jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
        }
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String query = null;
        Hashtable qry = getSummarySubQuery(locale, false);
        query = getSummaryMainQuery(locale, false);

        ArrayList columnIds1 = ReportUtil.getInstance().getSubReportColumnIds(getSubReportIds());
        ArrayList columnIds2 = ReportUtil.getInstance().getMainReportColumnIds(getModuleID(), false);
        HashMap hpid = getParamHeaderColumnID();
        String param_id = (String) hpid.get("PARAM_COLUMN");
        String header_id = (String) hpid.get("HEADER_COLUMN");

        ArrayList columnIds = append(columnIds1, columnIds2);
        HashMap colDetails = ReportUtil.getInstance().getSummaryColumnDetails(getModuleID(), columnIds, locale);

        SummaryReport sr = new SummaryReport(getModuleID(), locale, colDetails, userId);
        // These literals are kept when the bundle lookup throws.
        String created_on_msg = "Created on"; // No I18N
        try {
            created_on_msg = bnd.getString("sdp.reports.default.createdonmsg"); // No I18N
        }
        catch (Exception e) {
            /* do nothing */}
        Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();

        // This settings value is replaced below by the user's own date format, but the setting
        // must still exist or toString throws.
        String date_format = fld.get("date_format").toString(); // No I18N
        ServiceDeskUtil.getInstance();
        date_format = ServiceDeskUtil.getDateFormatForUser(userId);
        sr.setDateFormat(date_format);
        sr.setCreatedOni18nMessage(created_on_msg);
        sr.setLogo(prop.getProperty("logo"));
        String address = (bnd.getString("sdp.reports.customreport.generatedby") + " "); // No I18N

        address += ReportUtil.getInstance().getUserName(userId);
        sr.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address);
        sr.addMainQuery(query);
        sr.addFields(columnIds2);
        sr.addTitle(getReportTitle());
        String replace_null_as = fld.get("replace_null_as").toString(); // No I18N
        try {
            // The configured value is tried as a bundle key. If no entry exists, the raw value is
            // shown for nulls.
            replace_null_as = bnd.getString(replace_null_as);
        }
        catch (Exception e) {
            /* if i18n alphabet is not there we will display value as well. */
        }

        sr.replaceNullValueAs(replace_null_as);
        String icon = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator + hpid.get("ICON_FILE");
        sr.setSummaryHeaderIcon(icon);
        // Passing a Long removes the parameter column by value, not by index, so it is not
        // repeated in the details.
        columnIds2.remove(new Long(param_id));
        sr.addSubReportQuery(qry);
        sr.setParamColumn(param_id);
        sr.setSubReportIds(getSubReportIds());
        sr.addDetails(columnIds2, header_id);
        JasperDesign jd = sr.getDesign();
        JasperCompileManager.compileReportToFile(jd, jasper_file);

        HashMap map = new LinkedHashMap();
        map.put("title", getReportTitle());
        logBuffer.append("Report Title : ").append(getReportTitle());
        logBuffer.append("\n");
        JRVirtualizer virtualizer = null;
        try {
            virtualizer = getVirtualizer();
            // The virtualizer lets filled pages be swapped out of memory. It is always cleaned up
            // in the finally block.
            map.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
            Long date_filter_column = getDateFilterColumn();
            String date_filter_type = getPreDateFilterType();
            if (date_filter_column != null) {
                if ("predefined".equals(date_filter_type)) { // No I18N
                    // The filter name is normalised to a key, for example "Last Week" becomes
                    // "last_week". getFromToDate returns the from bound at index 0 and the to
                    // bound at index 1.
                    String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
                    filter_type = filter_type.toLowerCase().replaceAll(" ", "_"); // No I18N
                    ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
                    map.put("fromdate", ht.get(0));
                    map.put("todate", ht.get(1));
                }
                else {

                    // An empty string from getDateLongValue means that bound is not set, so the
                    // parameter is left out of the map. The to-date is converted with the "DayEnd"
                    // option.
                    if (!ReportUtil.getInstance().getDateLongValue(getPreFromDate()).equals("")) { // No I18N
                        map.put("fromdate", new Long(ReportUtil.getInstance().getDateLongValue(getPreFromDate())));
                    }
                    if (!ReportUtil.getInstance().getDateLongValue(getPreToDate(), "DayEnd").equals("")) { // No I18N
                        map.put("todate", new Long(ReportUtil.getInstance().getDateLongValue(getPreToDate(), "DayEnd")));
                    }
                }
            }

            try {
                Connection con = null;
                JasperPrint jp = null;
                try {
                    con = DBUtilities.getInstance().getConnection("Generate summary report");
                    jp = JasperFillManager.fillReport(jasper_file, map, con);
                }
                finally {
                    DBUtilities.closeQuietly(con);
                }
                // No export is done when the fill gives no pages, so the returned stream stays
                // empty.
                if (jp != null && jp.getPages().size() > 0) {
                    if (jp == null) {
                        throw new Exception("Unable to generate html file!!!"); // No I18N
                    }
                    noOfPages = jp.getPages().size();
                    String report_type = (String) prop.getProperty("report_type"); // No I18N
                    JRExporter exporter = (JRExporter) ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, jp);

                    // For preview
                    if (req != null && noOfPages > 0) {
                        // A preview exports only the first page (index 0). Background runs export
                        // every page.
                        exporter.setParameter(JRExporterParameter.PAGE_INDEX, new Integer(0));
                    }

                    exporter.exportReport();
                }
                else {
                    // An empty summary records a row count of 0 for this user.
                    ReportUtil.getInstance().setUserReportProperties(userId + "_report_row_count", 0);
                }
                if (req != null) {
                    ReportUtil.getInstance().setUserReportProperties(userId + "_previewmap", map);
                    ReportUtil.getInstance().writeJasperPrintIntoFile(jp, userId);
                }
            }
            catch (Exception e) {
                throw e;
            }
            long endTime = System.currentTimeMillis();
            logBuffer.append("Report finished at  ").append(getCurrentTimeStamp());
            logBuffer.append("\n");
            // This is integer division, so 2999 ms is logged as 2 seconds.
            logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime) / 1000);
            logBuffer.append("\n");
            logBuffer.append("No of pages : ").append(getNumberOfPages());
            logBuffer.append("\n");
            logBuffer.append("Report Type: ").append(getReportType());
            logBuffer.append("\n");
            logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
            logger.log(Level.INFO, "Report Details are {0}", logBuffer);
            String log_query = ReportUtil.getInstance().replaceEncryptionMethods(query);
            logger.log(Level.FINE, "Report Query: {0}", log_query);

            try {
                // A failure to write the system log does not fail the report. The details are
                // logged again at INFO instead.
                ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", getTrimmedLogMessage(logBuffer), "", 2, 4); // No I18N
            }
            catch (Exception ex) {
                ex.printStackTrace();
                logger.log(Level.INFO, "Report Details are {0}", logBuffer);
            }
        }
        finally {
            if (virtualizer != null) {
                virtualizer.cleanup();
                // The same map object is stored as the preview map, so the virtualizer entry is
                // dropped once it has been cleaned up.
                map.remove(JRParameter.REPORT_VIRTUALIZER);
            }
            // Closing a ByteArrayOutputStream has no effect, so the caller can still read the
            // bytes returned below.
            IOUtils.closeQuietly(byteArrayOutputStream);
        }
        return byteArrayOutputStream;
    }

    /**
     * Builds the tabular layout with optional chart, grouping and aggregate footers. The run is
     * wrapped in ReportStabilityUtil restriction and fill. A non-null request means preview, and
     * then the filled print and parameter map are stored for the user.
     */
    public ByteArrayOutputStream generateReport(HttpServletRequest req, Properties prop) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        long startTime = System.currentTimeMillis();
        StringBuffer logBuffer = new StringBuffer();
        Locale locale = null;

        if (req != null) {
            locale = ResourcesUtil.getInstance().getLocale(req);
        }
        else {
            // Without a request, userId must already be set, or unboxing throws.
            locale = ResourcesUtil.getInstance().getLocale(Long.valueOf(userId.longValue()));
        }
        String report_query = null;
        String chart_query = null;

        String jasper_file = SDDataManager.getInstance().getRootDir() + "reports";
        String reportId = prop.getProperty("reportId");
        logBuffer.append("ReportID : ").append(reportId);
        logBuffer.append("\n");
        logBuffer.append("Report started by userid").append(userId).append(" on ").append(getCurrentTimeStamp());
        logBuffer.append("\n");
        if (!new File(jasper_file + File.separator + userId).isDirectory()) {
            new File(jasper_file + File.separator + userId).mkdirs();
        }

        if (reportId != null) {
            jasper_file = jasper_file + File.separator + userId + File.separator + reportId + ".jasper";
        }
        else {
            jasper_file = jasper_file + File.separator + userId + File.separator + "temp.jasper";
        }

        Long module_id = getModuleID();
        Hashtable qry = getQuery(locale, false, false, false, false, true);
        report_query = (String) qry.get("report_query");
        String showQuerySQL = (String) qry.get("showQuerySQL_query");
        // Per-user keys are userId plus a suffix, for example user 5 gives "5_query" but
        // "5showQuerySQL_query" with no underscore. Readers must use the same strings.
        ReportUtil.getInstance().setUserReportProperties(userId + "showQuerySQL_query", showQuerySQL);
        ReportUtil.getInstance().setUserReportProperties(userId + "_query", report_query);
        chart_query = (String) qry.get("chart_query");
        ReportUtil.getInstance().setUserReportProperties(userId + "_select_query_object", qry.get("select_query_object"));
        String out_file = null;
        try {
            // From here on, report_query is whatever the stability restriction returns. The
            // unrestricted query was already stored under the "_query" key. Every exit from this
            // try reaches endReportOperation.
            report_query = ReportStabilityUtil.getInstance().applyReportStabilityRestriction(userId, ReportStabilityUtil.Operation.GENERATE_TABULAR_REPORT, (req == null));
            if (chart_query != null) {
                ReportUtil.getInstance().setUserReportProperties(userId + "_chart_query", chart_query);
            }
            HashMap colDetails = ReportUtil.getInstance().getColumnDetails(module_id, locale);
            Hashtable graph_dt = null;
            Map map = new LinkedHashMap();
            map.put("title", getReportTitle());
            logBuffer.append("Report Title : ").append(getReportTitle());
            logBuffer.append("\n");
            // In background runs (no request), the page footer is removed. For every format except
            // PDF, pagination is also ignored. The report_type property must be present here.
            if (req == null) {
                map.put("REMOVE_PAGE_FOOTER", "true");
                String report_type = (String) prop.getProperty("report_type"); // No I18N
                if (!report_type.equals("PDF")) {
                    map.put(JRParameter.IS_IGNORE_PAGINATION, new Boolean(true));
                }
            }
            Long date_filter_column = getDateFilterColumn();
            String date_filter_type = getPreDateFilterType();
            if (date_filter_column != null) {
                if ("predefined".equals(date_filter_type)) { // No I18N
                    String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(getDateFilterType()));
                    filter_type = filter_type.toLowerCase().replaceAll(" ", "_"); // No I18N
                    ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type);
                    map.put("fromdate", ht.get(0));
                    map.put("todate", ht.get(1));
                    if (chart_query != null) {
                        // Chart date placeholders are rewritten only for predefined filters. A
                        // custom range leaves chart_query as built.
                        chart_query = replaceDate(chart_query, ht);
                    }
                }
                else {
                    if (!ReportUtil.getInstance().getDateLongValue(getPreFromDate()).equals("")) { // No I18N
                        map.put("fromdate", new Long(ReportUtil.getInstance().getDateLongValue(getPreFromDate())));
                    }
                    if (!ReportUtil.getInstance().getDateLongValue(getPreToDate(), "DayEnd").equals("")) { // No I18N
                        map.put("todate", new Long(ReportUtil.getInstance().getDateLongValue(getPreToDate(), "DayEnd")));
                    }

                }
            }

            RelationalAPI.getInstance();
            out_file = prop.getProperty("report_file"); // No I18N
            JRVirtualizer virtualizer = null;
            try {

                java.sql.Connection con = null;
                ResultSet rs = null;
                try {
                    con = DBUtilities.getInstance().getConnection("Generate report");
                    // Generate graph
                    HashMap chartProperties = getChartProperties();
                    // The chart query runs on its own connection, which is closed before the
                    // design is compiled. The "graph" parameter is set only when generateChart
                    // returns a table.
                    if (chartProperties != null && chartProperties.size() > 0) {
                        rs = ReportUtil.executeReportQuery(chart_query, con);
                        graph_dt = generateChart(rs, colDetails, prop, false, locale);
                        if (graph_dt != null) {
                            map.put("graph", graph_dt.get("encodedImg"));
                        }
                    }
                }
                finally {
                    DBUtilities.closeQuietly(rs);
                    DBUtilities.closeQuietly(con);
                }

                SetupReportPage srp = new SetupReportPage(colDetails);
                srp.setServerURL(ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());
                Hashtable fld = ReportUtil.getInstance().getReportSettingVariables();
                SDResourceBundle bnd = new SDResourceBundle(locale);
                try {

                    // Every setting below comes from the same lookup, so one missing or
                    // non-numeric size aborts this whole block. The messages, field sizes and date
                    // formats that follow are then left at SetupReportPage's defaults, and the
                    // report is still built.
                    int stext = Integer.parseInt(fld.get("stext_field_size").toString()); // No I18N
                    int text = Integer.parseInt(fld.get("text_field_size").toString()); // No I18N
                    int date = Integer.parseInt(fld.get("date_field_size").toString()); // No I18N
                    int time = Integer.parseInt(fld.get("time_field_size").toString()); // No I18N
                    int number = Integer.parseInt(fld.get("number_field_size").toString()); // No I18N
                    String date_format = fld.get("date_format").toString(); // No I18N
                    String replace_null_as = fld.get("replace_null_as").toString(); // No I18N
                    String created_on_msg = "Created on"; // No I18N
                    String count = "Count"; // No I18N
                    String sum = "Sum"; // No I18N
                    String avg = "Avg"; // No I18N
                    String min = "Min"; // No I18N
                    String max = "Max"; // No I18N
                    String report_summary = "Report Summary"; // No I18N
                    try {
                        created_on_msg = bnd.getString("sdp.reports.default.createdonmsg"); // No I18N
                        count = bnd.getString("sdp.reports.default.summary_count"); // No I18N
                        sum = bnd.getString("sdp.reports.default.summary_sum"); // No I18N
                        avg = bnd.getString("sdp.reports.default.summary_avg"); // No I18N
                        min = bnd.getString("sdp.reports.default.summary_min"); // No I18N
                        max = bnd.getString("sdp.reports.default.summary_max"); // No I18N
                        report_summary = bnd.getString("sdp.reports.default.summary_rs"); // No I18N
                    }
                    catch (Exception e) {
                        /* do nothing */
                    }
                    srp.setCreatedOni18nMessage(created_on_msg);
                    srp.setCounti18nMessage(count);
                    srp.setAvgi18nMessage(avg);
                    srp.setSumi18nMessage(sum);
                    srp.setMini18nMessage(min);
                    srp.setMaxi18nMessage(max);
                    srp.setReportSummaryi18nMessage(report_summary);
                    try {
                        // The configured value is tried as a bundle key. If no entry exists, the
                        // raw value is shown for nulls.
                        replace_null_as = bnd.getString(replace_null_as);
                    }
                    catch (Exception e) {
                        /* if i18n alphabet is not there we will display value as well. */
                    }
                    srp.replaceNullValueAs(replace_null_as);
                    String total_rec = "Total records"; // No I18N
                    try {
                        total_rec = bnd.getString("sdp.reports.default.totalrecordsmsg"); // No I18N
                    }
                    catch (Exception e) {
                        /* do nothing */
                    }
                    srp.setTotalRecordsi18nMessage(total_rec);
                    srp.setFieldSize(stext, text, date, time, number);
                    ServiceDeskUtil.getInstance();
                    // The user's time format becomes the row date format. The plain date format is
                    // used for group headers.
                    date_format = ServiceDeskUtil.getTimeFormatForUser(userId);
                    srp.setDateFormat(date_format);
                    ServiceDeskUtil.getInstance();
                    date_format = ServiceDeskUtil.getDateFormatForUser(userId);
                    srp.setGroupDateFormat(date_format);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                srp.setLogo(prop.getProperty("logo"));
                ArrayList dcl = new ArrayList();
                ArrayList metricGroupColumns = getMetricsGroupColumns();
                // The column order in dcl is: metric group columns (null and -1 skipped, no
                // duplicates), then display columns, then the tabular group column if it is not
                // already present.
                for (int i = 0; i < metricGroupColumns.size(); i++) {
                    Long groupCol = (Long) metricGroupColumns.get(i);
                    if (groupCol != null && !new Long("-1").equals(groupCol)) { // No I18N
                        if (!dcl.contains(groupCol)) {
                            dcl.add(groupCol);
                        }
                    }
                }

                dcl.addAll(convert2Array(getDisplayColumnList()));
                Long tabular_group_column = getTabularGroupColumn();
                if (tabular_group_column != null && !new Long("-1").equals(tabular_group_column)) { // No I18N
                    if (!dcl.contains(tabular_group_column)) {
                        dcl.add(tabular_group_column);
                    }
                }

                ArrayList cnt = convert2Array(getCountColumns());
                ArrayList sum = convert2Array(getSumColumns());
                ArrayList avg = convert2Array(getAvgColumns());
                ArrayList min = convert2Array(getMinColumns());
                ArrayList max = convert2Array(getMaxColumns());
                // Asking for any aggregate switches off removal of empty columns.
                if (cnt.size() > 0 || sum.size() > 0 || avg.size() > 0 || min.size() > 0 || max.size() > 0) {
                    srp.removeEmptyColumn(false);
                }

                srp.addQuery(report_query);
                Long requestMetricsReportModID = ReportUtil.getInstance().getModuleIdByName("request.metrics.report"); // No I18N
                if (!fld.get("disableLink").toString().equals("true") && !module_id.equals(requestMetricsReportModID)) {
                    srp.setHREFColumns(hrefids);
                }
                else {
                    srp.displayHyperLink(true);
                }
                srp.addFields(dcl, tabular_group_column, locale.getLanguage());

                srp.setDateFilterColumn(date_filter_column);
                // The group column is added to the fields first and only then removed from dcl, so
                // it is not repeated among the header, footer and detail columns. Passing a Long
                // makes this a remove by value, not by index.
                dcl.remove(tabular_group_column);
                for (int i = 0; i < hrefids.size(); i++) {
                    Long tmpHrefid = (Long) hrefids.get(i);
                    if (!dcl.toString().equals(tmpHrefid.toString())) {
                        dcl.remove(tmpHrefid);
                    }
                }
                String address_org = bnd.getString("sdp.reports.customreport.generatedby") + " "; // No I18N

                address_org += ReportUtil.getInstance().getUserName(userId);
                if (graph_dt != null) {
                    // The third argument is true only when a chart image was produced.
                    srp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address_org, true, locale);
                }
                else {
                    srp.addOrganization(ReportUtil.getInstance().getOrganizationAddress(), address_org, false, locale);
                }
                // A value of -1, like null, means no grouping. The page header flag is false only
                // for grouped reports.
                if (tabular_group_column != null && !new Long(-1).equals(tabular_group_column)) {
                    ColumnData gc = getGroupColumn(colDetails);
                    srp.addGroupDetails(gc, dcl, cnt, sum, avg, min, max, getGroupSummary());
                    srp.addPageHeader(dcl, false);
                }
                else {
                    srp.addPageHeader(dcl, true);
                }
                boolean footerSummary = getReportSummary();
                if (footerSummary) {
                    srp.addReportFooter(dcl, cnt, sum, avg, min, max);
                }
                String no_data_message = ReportUtil.getInstance().getNoDataMessage();
                srp.addNoDataMessage(no_data_message);

                // In summary-only mode the details band is left out, and only the header, group
                // and footer sections are shown.
                if (!summaryOnly) {
                    srp.addDetails(dcl);
                }
                virtualizer = getVirtualizer();
                map.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
                JasperDesign jd = srp.getDesign();
                JasperCompileManager.compileReportToFile(jd, jasper_file);
                JasperPrint jp = null;
                int networkTimeout = 0;
                try {
                    con = DBUtilities.getInstance().getConnection("Generate report");
                    // The timeout is read before the fill because ReportStabilityUtil.fillReport
                    // may change it on this connection.
                    networkTimeout = con.getNetworkTimeout();
                    jp = ReportStabilityUtil.getInstance().fillReport(userId, jasper_file, map, con, null);
                }
                finally {
                    // Restore the connection's network timeout if the fill changed it
                    if (con.getNetworkTimeout() != networkTimeout) {
                        con.setNetworkTimeout(null, networkTimeout);
                    }
                    DBUtilities.closeQuietly(con);
                }
                if (jp != null && jp.getPages().size() > 0) {
                    long m_startTime = System.currentTimeMillis();
                    noOfPages = jp.getPages().size();
                    long mid_endTime = System.currentTimeMillis();
                    String report_type = (String) prop.getProperty("report_type"); // No I18N
                    JRExporter exporter = (JRExporter) ReportUtil.getInstance().getReportExporter(report_type, byteArrayOutputStream, jp);

                    // For preview
                    if (req != null && noOfPages > 0) {
                        exporter.setParameter(JRExporterParameter.PAGE_INDEX, new Integer(0));
                    }
                    exporter.exportReport();
                }
                else {
                    // With no pages, an empty output file marks the run. createNewFile leaves an
                    // existing file untouched, and out_file must be set.
                    new File(out_file).createNewFile();
                }
                if (req != null) {
                    ReportUtil.getInstance().setUserReportProperties(userId + "_previewmap", map);
                    ReportUtil.getInstance().writeJasperPrintIntoFile(jp, userId);
                }

            }
            catch (Exception e) {
                throw e;
            }
            finally {
                ReportStabilityUtil.getInstance().endReportOperation(userId);
                if (virtualizer != null) {
                    virtualizer.cleanup();
                    map.remove(JRParameter.REPORT_VIRTUALIZER);
                }
            }
        }

        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        finally {
            ReportStabilityUtil.getInstance().endReportOperation(userId);
            IOUtils.closeQuietly(byteArrayOutputStream);
        }

        long endTime = System.currentTimeMillis();
        logBuffer.append("Report finished at  ").append(getCurrentTimeStamp());
        logBuffer.append("\n");
        logBuffer.append("Time Taken (in secs)  : ").append((endTime - startTime) / 1000);
        logBuffer.append("\n");
        logBuffer.append("No of pages : ").append(getNumberOfPages());
        logBuffer.append("\n");
        logBuffer.append("Report Type: ").append(getReportType());
        logBuffer.append("\n");
        logBuffer.append("Report Format: ").append(prop.getProperty("report_type"));
        logger.log(Level.INFO, "Report Details are {0}", logBuffer);
        String log_query = ReportUtil.getInstance().replaceEncryptionMethods(report_query);
        logger.log(Level.FINE, "Report Query: {0}", log_query);

        try {
            // A failure to write the system log does not fail the report. The details are logged
            // again at INFO instead.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "", getTrimmedLogMessage(logBuffer), "", 2, 4); // No I18N
        }
        catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.INFO, "Report Details are {0}", logBuffer);
        }
        return byteArrayOutputStream;
    }
}
