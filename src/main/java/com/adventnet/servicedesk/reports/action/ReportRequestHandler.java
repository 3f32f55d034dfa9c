/*
 * Serves the report module's web requests. handleRequest matches an operation string, gated by the
 * view, create, modify and delete flags, to a helper that either fills request attributes for a
 * page forward or writes a short text, XML or file reply straight to the response. The helpers
 * share per-user state through ReportUtil's user report properties, keyed as the user id followed
 * by a suffix such as "_reportId", "_moduleID" or "_freshReport", and through the
 * CoreReportDesigner fetched for each user and request. Whether "_reportId" is set decides if a
 * tabular or matrix run takes the fresh or the saved path. The returned string names the forward,
 * and null means the response was already written.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.AuditReportUtil;
import com.adventnet.servicedesk.reports.utils.CIHistoryReportUtil;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Has no instance fields. Per-user state lives in ReportUtil's user report properties and in the
 * designer object, so calls for different users differ only in the userId and request they pass.
 */
public class ReportRequestHandler {

    /**
     * Operations for which handleRequest skips its up-front resetReportDetails call. Built on
     * first use by the getter below.
     */
    private static ArrayList<String> resetReportDetailsList = null;

    /**
     * Returns the four save and duplicate operation names. Those branches of handleRequest call
     * resetReportDetails themselves after their own work, so the early reset is left out for them.
     */
    private static ArrayList<String> getResetReportDetailsList() {
        if (resetReportDetailsList == null) {
            // The capacity of 4 matches the four names added just below.
            resetReportDetailsList = new ArrayList(4);
            resetReportDetailsList.add("save_report");
            resetReportDetailsList.add("duplicate_report");
            resetReportDetailsList.add("save_report_as");
            resetReportDetailsList.add("create_duplicate_report");
        }
        return resetReportDetailsList;
    }

    private static Logger logger = Logger.getLogger(ReportRequestHandler.class.getName());

    /**
     * Returns the main report view page
     *
     * @param req
     * @param crf
     * @param userId
     * @throws java.lang.Exception
     */
    public void showReportMainPage(HttpServletRequest req, CustomReportHandlerForm crf, Long userId) throws Exception {
        // Picks the module that the start page shows selected. The form's module wins. With no
        // form module, the first Report_Modules row is the default. With neither, moduleID is set
        // to the form's null value. The user's stored report properties are cleared last, so a
        // report begun from this page starts with no leftover "_reportId" and takes the fresh path
        // when it is run.
        ReportUtil rutil = ReportUtil.getInstance();
        DataObject moduleNames = rutil.getModuleNames();
        // For example, with no module on the form and modules 1 and 2 defined, the attribute
        // becomes the MODULE_ID of the first row that getFirstRow returns.
        if ((crf.getModuleID() == null) && (moduleNames.size("Report_Modules") > 0)) {
            Row row = moduleNames.getFirstRow("Report_Modules");
            req.setAttribute("moduleID", row.get("MODULE_ID"));
        } else {
            req.setAttribute("moduleID", crf.getModuleID());
        }
        // The boolean flag is passed through to CustomReportUtil as it stands. This is the same
        // folder list call that showDisplayColumns and the unknown-operation branch make.
        req.setAttribute("folder_names", CustomReportUtil.getInstance().getFolderNames(userId, true));
        rutil.clearUserProperties(userId);
    }
    
	public void setReportFolderDetails(Long userId, HttpServletRequest req) throws Exception{
		// Puts the folder management JSON for this user in "folderJSON" for the folder details
		// page. update_folder and delete_folder refresh the same attribute.
		req.setAttribute("folderJSON",CustomReportUtil.getInstance().getManageFolderJSON(userId));
	}

    public void showReportPage(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws ReportException {
        // Runs the tabular report built in the editor. A stored "_reportId" means a saved report
        // is being rerun, so only the sections the request marks as enabled are overwritten.
        // Without one, every setting is taken from the form.
        try {
            Long reportId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
            if (reportId == null) {
                runFreshTabularReport(userId, req, crf);
            } else {
                runSavedTabularReport(userId, req, crf);
            }
        } catch (Exception e) {
            // Every failure is shown on the page through "report_failure". Only a ReportException
            // is rethrown to the caller; any other exception ends here once the attribute is set.
            e.printStackTrace();
            String message = null;
            // An exception with no message leaves the attribute null.
            if (e.getMessage() != null) {
                // The exact message "Image failed to load." (trimmed) is replaced by an HTML block
                // of troubleshooting tips about the company logo. Any other message is shown as it
                // is.
                if ("Image failed to load.".equals(e.getMessage().trim())) {
                    message = " Unable to load company logo";
                    message = message + "<br><b>Trouble Shooting Tips :</b>";
                    message = message + "<br>1) Please uncheck the Company Logo from Admin -> Organization Details";
                    message = message + "<br>2) Please provide the valid company logo [JPG/GIF/PNG]";
                } else {
                    message = e.getMessage();
                }
            }
            req.setAttribute("report_failure", message);
            if (e instanceof ReportException) {
                throw (ReportException) e;
            }
        }
    }

    public void generateNextPage(Long userId, HttpServletRequest req) throws Exception {
        // Renders one page of the report already held by the designer. TOTAL_PAGES and PAGE_INDEX
        // come from the request. They go into the properties for crd.getPage and into request
        // attributes for the page. Both parameters must be present, because Properties, being a
        // Hashtable, throws NullPointerException on a null value.
        CoreReportDesigner crd = getDesignerObject(userId, req);
        Properties prop = ReportUtil.getInstance().getProperties(req, true);
        prop.setProperty("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
        prop.setProperty("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
        req.setAttribute("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
        req.setAttribute("PAGE_INDEX", req.getParameter("PAGE_INDEX"));

        req.setAttribute("report", crd.getPage(req, prop));
        // Passes a null matrix type, unlike generateReport, which passes the designer's matrix
        // type.
        req.setAttribute("reportTypeId", ReportUtil.getInstance().getReportTypeId(crd.getReportType(), null));
        req.setAttribute("graph_view_status", crd.isChartAvailable());
        // Folder details are added only when getProperties put a "reportId" entry, that is, for a
        // report that has a folder to look up.
        if (prop.getProperty("reportId") != null) {
            String folderid = ReportUtil.getInstance().getFolderID(prop.getProperty("reportId"));
            String[] folderids = {folderid};
            req.setAttribute("folderDetails", CustomReportUtil.getInstance().getFolderNames(folderids));
        }
    }

    /**
     * Returns the report settings page.
     *
     * @param req
     * @throws java.lang.Exception
     */
    public void setReportSettings(HttpServletRequest req) throws Exception {
        // Supplies the rows of the CustomReportSettings table and the stored TimeSpent_Format
        // value for the settings form.
        req.setAttribute("settings", ReportUtil.getInstance().getSettingsColumnSize().getRows("CustomReportSettings"));
        req.setAttribute("timespentformat", ReportUtil.getInstance().getReportConfigParamValue("TimeSpent_Format", "Format_Type"));
    }

    /**
     * Updates the report custom settings.
     *
     * @param req
     * @param res
     * @throws java.lang.Exception
     */
    public void updateCustomSettings(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Saves the custom settings form and replies "true" or "false". The thirteen plain
        // parameters and "timespentformat" must all be sent, because Properties rejects null
        // values and toString is called on the time-spent value. The checkbox parameters are
        // stored as "true" only when present, so an unchecked box leaves its key out rather than
        // writing "false". Both updates run on every call: the time-spent value is written first,
        // and updateCustomSettings is the left operand of the && below, so it is never skipped.
        PrintWriter pout = res.getWriter();
        Properties prop = new Properties();
        prop.setProperty("SMALL_TEXT", req.getParameter("smallText"));
        prop.setProperty("LARGE_TEXT", req.getParameter("largeText"));
        prop.setProperty("NUMBER", req.getParameter("number"));
        prop.setProperty("DATE", req.getParameter("date"));
        prop.setProperty("TIME", req.getParameter("time"));
        prop.setProperty("CELLWIDTH", req.getParameter("cellWidth"));
        prop.setProperty("CELLHEIGHT", req.getParameter("cellHeight"));
        prop.setProperty("DATEFORMAT", req.getParameter("dateFormat"));
        prop.setProperty("COLUMNALIASLENGTH", req.getParameter("columnAliasLength"));
        // Presence alone counts as checked, whatever value the browser sends.
        if (req.getParameter("disablelink") != null) {
            prop.setProperty("DISABLELINK", "true");
        }
        if (req.getParameter("removetitle") != null) {
            prop.setProperty("REMOVETITLE", "true");
        }
        if (req.getParameter("groupperpage") != null) {
            prop.setProperty("GROUPPERPAGE", "true");
        }
        // Unlike the checkboxes, the replacement text for null cells is stored exactly as sent.
        if (req.getParameter("replaceNullValue") != null) {
            String replaceNullAs = req.getParameter("replaceNullValue");
            prop.setProperty("REPLACENULLAS", replaceNullAs);
        }
        if (req.getParameter("fontpath") != null) {
            prop.setProperty("FONTPATH", req.getParameter("fontpath"));
        }
        if (req.getParameter("includeShare") != null) {
            prop.setProperty("INCLUDE_SHARE", "true");
        }
        prop.setProperty("maxColsBC", req.getParameter("maxColsBC"));
        prop.setProperty("labelLengthSBC", req.getParameter("labelLengthSBC"));
        prop.setProperty("chartHeight", req.getParameter("chartHeight"));
        prop.setProperty("chartWidth", req.getParameter("chartWidth"));
        boolean isReportConfigUpdated = ReportUtil.getInstance().updateReportConfigParamValue("TimeSpent_Format", "Format_Type", req.getParameter("timespentformat").toString());
        // "true" needs both the settings update and the time-spent config update to succeed. If
        // either one fails the reply is "false", though the other may already be saved.
        if (ReportUtil.getInstance().updateCustomSettings(prop) && isReportConfigUpdated) {
            pout.print("true");
        } else {
            pout.print("false");
        }
        // The writer is closed before the cache is cleared, so the reply's content is final before
        // that step runs.
        pout.close();
        // Deletes cached report output under the data root's "reports" folder after every settings
        // update, whether the reply was "true" or "false".
        ReportUtil.getInstance().clearReportCache(new File(SDDataManager.getInstance().getRootDir() + "reports"));
    }

    /**
     * Returns SQL Query Report Editor page.
     *
     * @param req
     * @param userId
     * @throws java.lang.Exception
     */
    private void editSQLQueryReport(HttpServletRequest req, Long userId, Locale locale) throws Exception {
        // Prepares the SQL query editor for a report. User properties are cleared first, and then
        // "_freshReport" is set to true.
        ReportUtil.getInstance().clearUserProperties(userId);
        CoreReportDesigner crd = getDesignerObject(userId, req);
        ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", new Boolean(true));
        // -1 is the id passed to editQReport when no report_id parameter is given.
        Long reportId = new Long(-1L);
        if (req.getParameter("report_id") != null) {
            reportId = new Long(req.getParameter("report_id"));
        }
        crd.editQReport(reportId, locale);
        req.setAttribute("module_names", ReportUtil.getInstance().getModuleNames().getRows("Report_Modules"));
        // "_reportId" is stored only after editQReport has loaded the report. It is set only when
        // an id was supplied, since the clear above removed the old one.
        if (req.getParameter("report_id") != null) {
            ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", new Long(req.getParameter("report_id")));
        }
    }

    /**
     * Returns the Report Editor page.
     *
     * @param operation
     * @param req
     * @param userId
     * @throws java.lang.Exception
     * @return String
     */
    private String editReport(String operation, HttpServletRequest req, Long userId, Locale locale) throws Exception {
        // Loads a saved report into the designer and returns the editor forward. Tabular and
        // metrics reports go to "show_input_page", with the available and selected display
        // columns. Matrix reports go to "show_matrix_page", with the grouping, summary and date
        // choices. Any other type returns the incoming operation unchanged. report_id is required,
        // because new Long on a missing parameter throws NumberFormatException.
        ReportUtil rutil = ReportUtil.getInstance();
        rutil.clearUserProperties(userId);
        CoreReportDesigner crd = getDesignerObject(userId, req);
        crd.editReport(new Long(req.getParameter("report_id")), locale);
        String report_type = crd.getReportType();
        if ("Tabular Reports".equals(report_type) || ("Request Metrics Report".equals(report_type))) {
            DataObject dObj = rutil.getAvailableModuleDisplayColumns(crd.getModuleID(), locale, "display_columns");
            req.setAttribute("display_columns", dObj.getRows("ReportColumnDetails"));
            ArrayList dispColumns = convertToArrayList(crd.getDisplayColumnList());
            // A LinkedHashMap keeps the designer's column order, so the page lists the selected
            // columns in saved order. The capacity is 0 when the designer has no list.
            HashMap hash = new LinkedHashMap(dispColumns == null ? 0 : dispColumns.size());
            if ((dispColumns != null) && (dObj.containsTable("ReportColumnDetails"))) {
                Long columnId = null;
                // Columns in the saved list that are no longer among the module's available
                // columns find no row and are left out of the map.
                for (int k = 0; k < dispColumns.size(); k++) {
                    columnId = (Long) dispColumns.get(k);
                    // For example, a saved list [12, 7] whose columns are both available gives the
                    // map {12: name of 12, 7: name of 7}, in that order.
                    Criteria colCrit = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnId, QueryConstants.EQUAL);
                    Row colRow = dObj.getRow("ReportColumnDetails", colCrit);
                    if (colRow != null) {
                        hash.put(columnId, colRow.get("DISPLAY_NAME"));
                    }
                }
            }
            req.setAttribute("selected_columns", hash);
            operation = "show_input_page";
        } else if ("Matrix Reports".equals(report_type)) {
            operation = "show_matrix_page";
            req.setAttribute("date_columns", rutil.getDateColumns(crd.getModuleID(), locale));
            req.setAttribute("summary_columns", rutil.getSummaryColumns(null, crd.getModuleID(), locale));
            req.setAttribute("group_columns", rutil.getGroupingColumns(crd.getModuleID(), locale));
            req.setAttribute("column_date_formats", rutil.getColumnDateFormats());
            req.setAttribute("max_date_filter_days", rutil.getMaximumAllowedDateFilterDays());
        }
        // Set after clearUserProperties and editReport, so that a later show_report_page run takes
        // the saved-report path.
        rutil.setUserReportProperties(userId + "_reportId", new Long(req.getParameter("report_id")));
        req.setAttribute("moduleID", crd.getModuleID());
        return operation;
    }

    /**
     * Displays the report save page.
     *
     * @param req
     * @param userId
     * @throws java.lang.Exception
     */
    private void showReportSavePage(HttpServletRequest req, Long userId) throws Exception {
        // For a saved report, its current folder id, returned as a string by getFolderID, is
        // parsed and stored in "_folderId" before the folder list is given to the save page.
        if ((ReportUtil.getInstance().getUserReportProperties(userId + "_reportId")) != null) {
            ReportUtil.getInstance().setUserReportProperties(userId + "_folderId", new Long(ReportUtil.getInstance().getFolderID(ReportUtil.getInstance().getUserReportProperties(userId + "_reportId").toString())));
        }
        req.setAttribute("all_folder_names", CustomReportUtil.getInstance().getFolderNames(userId));
    }

    /**
     * This method shows the duplicate report page
     *
     * @param req
     * @param userId
     * @throws Exception
     */
    private void showDuplicateReportPage(HttpServletRequest req, Long userId) throws Exception {
        // Prepares the save page for a copy of the designer's report. A suggested name is built,
        // and "createduplicate" is flagged so that the page submits create_duplicate_report.
        CoreReportDesigner crd = getDesignerObject(userId, req);
        // Records the source report's folder the same way showReportSavePage does.
        if ((ReportUtil.getInstance().getUserReportProperties(userId + "_reportId")) != null) {
            ReportUtil.getInstance().setUserReportProperties(userId + "_folderId", new Long(ReportUtil.getInstance().getFolderID(ReportUtil.getInstance().getUserReportProperties(userId + "_reportId").toString())));
        }
        req.setAttribute("all_folder_names", CustomReportUtil.getInstance().getFolderNames((String[]) null));
        // Math.round(Math.random() * 100) yields a whole number from 0 to 100, so a report named
        // Sales is offered as, for example, "Copy of Sales_57".
        req.setAttribute("duplicateReportName", "Copy of " + crd.getReportName() + "_" + Math.round(Math.random() * 100));
        req.setAttribute("createduplicate", new Boolean(true));
    }

    /**
     * This method will save a duplicate report
     *
     * @param req
     * @param res
     * @param userId
     * @throws Exception
     */
    private boolean createDuplicateReport(HttpServletRequest req, HttpServletResponse res, Long userId) throws Exception {
        // Saves the designer's report under a new name, description, folder and visibility, and
        // replies "status_reportId". On success the reply is "success_" plus the new id. On
        // failure it is the exception message plus "_null". Returns true only when the status is
        // "success". folderId is required, because it is parsed with new Long.
        ReportUtil rutil = ReportUtil.getInstance();
        CoreReportDesigner crd = getDesignerObject(userId, req);
        Long reportId = null;
        if (rutil.getUserReportProperties(userId + "_reportId") != null) {
            reportId = new Long(rutil.getUserReportProperties(userId + "_reportId").toString());
        }
        Long sourceReportId = reportId;
        // "_reportId" and "_freshReport" are removed before saving, so the save runs without the
        // source report's id in the user state.
        rutil.removeUserProperty(userId + "_reportId");
        rutil.removeUserProperty(userId + "_freshReport");
        crd.setReportName(req.getParameter("reportName"));
        crd.setReportDesc(req.getParameter("desc"));
        crd.setFolderId(new Long(req.getParameter("folderId")));
        crd.setReportVisibility(req.getParameter("ispublic"));
        String status = "success";
        DataObject dObj = null;
        try {
            rutil.showUserReportProperties();
            String reportType = crd.getReportType();
            // reportType must be non-null, because equals is called on it. CI history and audit
            // reports are stored through their own util classes; every other type goes through the
            // designer.
            if (reportType.equals("CIHistory Reports")) {
                dObj = new CIHistoryReportUtil(userId).addNew(req);
            } else if (reportType.equals("Audit Reports")) {
                dObj = new AuditReportUtil(userId).addNew(req);
            } else {
                dObj = crd.saveReport(req);
            }

            // If the saved object has no CustomReport_Details table, reportId still holds the
            // source id from above, and "_reportId" stays removed.
            if (dObj.containsTable("CustomReport_Details")) {
                reportId = ((Long) dObj.getFirstRow("CustomReport_Details").get("REPORTID"));
                rutil.setUserReportProperties(userId + "_reportId", reportId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = ex.getMessage();
            // Cleared so that the reply reads, for example, "Name already exists_null".
            reportId = null;
            if (sourceReportId != null) {
                rutil.setUserReportProperties(userId + "_reportId", sourceReportId);
            }
        }
        PrintWriter pout = res.getWriter();
        // For example, "success_305" when the copy was stored as report 305.
        pout.print(status + "_" + reportId);
        pout.close();
        rutil.showUserReportProperties();
        return "success".equals(status);
    }

    /**
     * This method will save a report into the database
     *
     * @param userId
     * @param req
     * @param res
     * @throws Exception
     */
    private boolean saveReport(Long userId, HttpServletRequest req, HttpServletResponse res) throws Exception {

        // Saves the report being designed under the submitted name, description, folder and
        // visibility, and replies "status_reportId". The name goes through replaceVulnarableChar
        // before it reaches the designer. folderId is required. Returns true only on "success",
        // and handleRequest uses that value to decide whether to write a system log entry.
        CoreReportDesigner crd = getDesignerObject(userId, req);
        String reportName = req.getParameter("reportName");
        reportName = StringUtil.getInstance().replaceVulnarableChar(reportName);
        crd.setReportName(reportName);
        crd.setReportDesc(req.getParameter("desc"));
        crd.setFolderId(new Long(req.getParameter("folderId")));
        crd.setReportVisibility(req.getParameter("ispublic"));
        // A designer with no module gets the first Report_Modules row, the same default that
        // showReportMainPage uses.
        if (crd.getModuleID() == null) {
            DataObject moduleNames = ReportUtil.getInstance().getModuleNames();
            if ((moduleNames.size("Report_Modules") > 0)) {
                Row row = moduleNames.getFirstRow("Report_Modules");
                crd.setModuleID((Long) row.get("MODULE_ID"));
            }
        }
        String status = "success";
        DataObject dObj = null;
        Long reportId = null;
        try {
            dObj = crd.saveReport(req);
            // The new id is stored in "_reportId" so that later runs treat the report as saved.
            // handleRequest reads it back for the log entry.
            if (dObj.containsTable("CustomReport_Details")) {
                reportId = ((Long) dObj.getFirstRow("CustomReport_Details").get("REPORTID"));
                ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", reportId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // reportId stays null on failure, so the reply is the message followed by "_null".
            status = ex.getMessage();
        }
        PrintWriter pout = res.getWriter();
        pout.print(status + "_" + reportId);
        pout.close();
        // Removed whether or not the save succeeded.
        ReportUtil.getInstance().removeUserProperty(userId + "_freshReport");
        return "success".equals(status);
    }

    /**
     * Returns page for selecting display columns.
     *
     * @param userId
     * @param req
     * @param locale
     * @param crf
     * @throws java.lang.Exception
     */
    private void showDisplayColumns(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf) throws Exception {
        // Begins a fresh tabular report. The designer takes the form's module, type and title, and
        // the title serves as both report name and report title. Then the module's display columns
        // are offered. crf.getModuleID() must be set, because new Long unboxes it.
        Long moduleId = crf.getModuleID();
        req.setAttribute("folder_names", CustomReportUtil.getInstance().getFolderNames(userId, true));
        CoreReportDesigner crd = getDesignerObject(userId, req);
        crd.setModuleID(new Long(crf.getModuleID()));
        crd.setReportType(crf.getReportType());
        crd.setReportTitle(crf.getReportTitle());
        crd.setReportName(crf.getReportTitle());
        req.setAttribute("display_columns", ReportUtil.getInstance().getAvailableModuleDisplayColumns(moduleId, locale, "display_columns").getRows("ReportColumnDetails"));
        req.setAttribute("ModuleId", moduleId);
    }

    /**
     * Sets the report data during print preview.
     *
     * @param userId
     * @param req
     * @param crf
     * @throws Exception
     */
    public void showPrintPreviewPage(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        // Renders the print preview into the "report" attribute. The report type comes from the
        // "_reportType" user property, not from the designer. Tabular and matrix previews set
        // module "print_preview". SQL reports export all pages under the title stored in
        // "_reportTitle". Any other type leaves the attribute null.
        Properties prop = ReportUtil.getInstance().getProperties(req, true);
        ByteArrayOutputStream byteArrayOutputStream = null;
        String report_type = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_reportType");
        // "Tabular Reports" is matched exactly, while the metrics type is matched ignoring case.
        if ("Tabular Reports".equals(report_type) || ("Request Metrics Report".equalsIgnoreCase(report_type))) {
            prop.setProperty("module", "print_preview");
            byteArrayOutputStream = getDesignerObject(userId, req).generateTabularReportPreview(prop);
        } else if ("Matrix Reports".equals(report_type)) {
            prop.setProperty("module", "print_preview");
            byteArrayOutputStream = getDesignerObject(userId, req).generateMatrixReportPreview(prop);
        } else if ("QTabular Reports".equals(report_type)) {
            prop.setProperty("EXPORT_ALL_PAGES", "true");
            byteArrayOutputStream = getDesignerObject(userId, req).generateSQLReport(req, (String) ReportUtil.getInstance().getUserReportProperties(userId + "_reportTitle"), true, prop);
        }
        req.setAttribute("report", byteArrayOutputStream);
    }

    /**
     * Writes the graph view to the response and returns the forward name.
     *
     * @param userId
     * @param req
     * @param res
     * @param locale
     * @return String
     * @throws java.lang.Exception
     */
    private String showGraphView(Long userId, HttpServletRequest req, HttpServletResponse res, Locale locale) throws Exception {
        // When a report_id is sent, its narrowed data is loaded into the designer first. The
        // forward is "graph_view" only when getChart returns true; null tells the caller not to
        // forward.
        CoreReportDesigner crd = getDesignerObject(userId, req);
        if (req.getParameter("report_id") != null) {
            crd.fetchNarrowData(new Long(req.getParameter("report_id")), locale);
        }
        return crd.getChart(req, res) ? "graph_view" : null;
    }

    /**
     * Returns the report as a byte array stream.
     *
     * @param userId
     * @param req
     * @param crf
     * @throws Exception
     * @return ByteArrayOutputStream
     */
    public ByteArrayOutputStream export(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        // Builds the report bytes for export or mail. For XLS and CSV, the preview generators run
        // with "report_type" set to the file type. For other file types, SQL reports and any
        // format other than HTML or INLINEHTML go through the designer's export, and HTML or
        // INLINEHTML uses the tabular preview. For example, file_type CSV on a matrix report gives
        // generateMatrixReportPreview with report_type CSV.
        String file_type = req.getParameter("file_type");
        ByteArrayOutputStream byteArrayOutputStream = null;
        // Here the report type comes from the designer, unlike showPrintPreviewPage, which reads
        // the "_reportType" user property.
        String report_type = getDesignerObject(userId, req).getReportType();
        if ("XLS".equals(file_type) || "CSV".equals(file_type)) {
            Properties prop = ReportUtil.getInstance().getProperties(req, true);
            prop.setProperty("report_type", file_type);
            // Read under the key "report_id", whereas generateNextPage reads "reportId".
            String report_id = prop.getProperty("report_id");
            if ("Tabular Reports".equals(report_type)) {
                byteArrayOutputStream = getDesignerObject(userId, req).generateTabularReportPreview(prop);
            } else if ("Matrix Reports".equals(report_type)) {
                byteArrayOutputStream = getDesignerObject(userId, req).generateMatrixReportPreview(prop);
            } else if ("QTabular Reports".equals(report_type)) {
                String reportTitle = getDesignerObject(userId, req).getReportTitle();
                if (report_id != null) {
                    // For a saved SQL report, the stored REPORT_TITLE replaces the designer's
                    // title in the export.
                    HashMap rpt_dt = ReportUtil.getInstance().getReportInformation(new Long(report_id));
                    reportTitle = (String) rpt_dt.get("REPORT_TITLE");
                }
                prop.setProperty("EXPORT_ALL_PAGES", "true");
                byteArrayOutputStream = getDesignerObject(userId, req).generateSQLReport(req, reportTitle, true, prop);
            } else {
                // Metrics reports and any other type fall to the tabular preview for XLS and CSV.
                byteArrayOutputStream = getDesignerObject(userId, req).generateTabularReportPreview(prop);
            }
        } else {
            if ("QTabular Reports".equals(report_type)) {
                byteArrayOutputStream = getDesignerObject(userId, req).export(req.getParameter("file_type"));
            } else if ("HTML".equals(file_type) || "INLINEHTML".equals(file_type)) {
                Properties prop = ReportUtil.getInstance().getProperties(req, true);
                byteArrayOutputStream = getDesignerObject(userId, req).generateTabularReportPreview(prop);
            } else {
                byteArrayOutputStream = getDesignerObject(userId, req).export(req.getParameter("file_type"));
            }
        }
        return byteArrayOutputStream;
    }

    /**
     * Send the report file as a mail.
     *
     * @param byteArrayOutputStream
     * @param req
     * @param res
     * @throws Exception
     */
    public void sendMail(ByteArrayOutputStream byteArrayOutputStream, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Mails the exported report and replies with "success" or with an error message. "to" must
        // be non-blank. An INLINEHTML report is placed in the HTML body of a single mail. Other
        // formats go as attachments. When file protection is on, each recipient gets a separate
        // mail with the report zipped under that recipient's own password. When it is off, one
        // mail goes to the whole address list.
        String isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();
        String status = "success";
        try {
            NotificationFactory nf = NotificationFactory.getInstance();
            String to = req.getParameter("to");
            String sub = req.getParameter("emailsubject");
            String message = req.getParameter("Message");
            String file_type = req.getParameter("file_type");
            ReportUtil reportUtil = ReportUtil.getInstance();
            // The thrown exception is caught at the end of this method, so the reply is "Invalid
            // mail id".
            if (to == null || to.trim().equals("")) {
                throw new Exception("Invalid mail id");
            } else {
                sub = (sub == null) ? "" : sub;
                message = (message == null) ? "" : message;
                // 31457280 bytes is 30 × 1024 × 1024. Larger inline reports are sent as an HTML
                // attachment instead.
                if ("INLINEHTML".equals(file_type) && byteArrayOutputStream.size() > 31457280) {
                    file_type = "HTML";
                }
                if ("INLINEHTML".equals(file_type)) {
                    // Windows line endings are replaced first. Replacing "\n" first would turn
                    // each CRLF into "\r<br>" and leave the carriage return in the body.
                    message = message.replaceAll("\r\n", "<br>");
                    message = message.replaceAll("\n", "<br>");

                    // Concatenating the stream calls ByteArrayOutputStream.toString, which decodes
                    // the report bytes with the platform's default charset.
                    OutgoingMail outgoingMail = new OutgoingMailBuilder()
                            .setToAddress(to)
                            .setTitle(sub)
                            .setDescription(message + "<br>" + byteArrayOutputStream)
                            .setContentType("text/html")
                            .setHasBase64InlineImage(true)
                            .build();
                    nf.sendMail(outgoingMail);
                    byteArrayOutputStream.flush();
                } else {

                    // The attachment title comes from the designer of ServiceDeskUtil's current
                    // user, not from a request parameter.
                    String reportTitle = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId()).getReportTitle();
                    if (isFileProtectionReq.equals("true")) {
                        String[] mailIdList = to.split(",");
                        int noOfMailIds = mailIdList.length;
                        for (int i = 0; i < noOfMailIds; i++) {
                            String messageForUser = message;
                            String mailId = mailIdList[i].trim();
                            // An address with no matching user gives a null id. The privacy text
                            // then uses the logged-in user's locale, and the password is looked up
                            // for the null id.
                            Long emailUserId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId);
                            SDResourceBundle bnd = null;
                            if (emailUserId != null) {
                                bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(emailUserId));
                            } else {
                                bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getLoggedInUserID(req)));
                            }
                            // Each recipient's copy of the message gets the privacy note appended
                            // in that recipient's locale, after a blank line.
                            messageForUser = messageForUser + "\n\n" + bnd.getString("sdp.reports.mail.privacy.message");
                            String emailPassword = ReportUtil.getInstance().getPasswordForUserId(emailUserId);
                            if (emailPassword != null) {
                                try {
                                    // zip the original report separately for each recipient's password
                                    ByteArrayOutputStream zippedStream = ReportUtil.getInstance().zipTheStream(byteArrayOutputStream, emailPassword, req.getParameter("file_type"));
                                    logger.log(Level.INFO, "mail send for password protected zip file");
                                    reportUtil.sendMailNotification(mailId, sub, messageForUser, "text/plain", reportTitle, zippedStream, "zip");
                                } catch (Exception e) {
                                    logger.log(Level.INFO, "Exception while trying to zip report file and send mail for userId " + emailUserId);
                                    e.printStackTrace();
                                    status = e.getMessage();
                                }
                            } else {
                                // With no password the report is not sent to that recipient, and
                                // the status names the user id.
                                logger.log(Level.INFO, "password obtained for userID " + emailUserId + " is null");
                                status = "password obtained for userID " + emailUserId + " is null";
                            }
                        }
                    } else {
                        logger.log(Level.INFO, "mail send for other types except inline html");
                        // file_type must be non-null here; its lower-case form is passed as the
                        // attachment's extension, for example "pdf".
                        reportUtil.sendMailNotification(to, sub, message, "text/plain", reportTitle, byteArrayOutputStream, file_type.toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = e.getMessage();
        }
        // The reply is written whatever happened above. The writer is closed here.
        PrintWriter pout = res.getWriter();
        pout.print(status);
        pout.close();
    }

    /**
     * Sends the file as attachment, of the type its extension tells (XLS, PDF, CSV...).
     */
    public void sendAttachement(String filePath, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Reads the whole file into memory and sends it. The type is the text after the last dot,
        // upper-cased with the ROOT locale, so "/tmp/r.xls" becomes "XLS". A path with no dot uses
        // the whole path as the type, and sendAttachment then sets no content type for it.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        java.nio.file.Files.copy(java.nio.file.Paths.get(filePath), content);
        sendAttachment(req, res, filePath.substring(filePath.lastIndexOf('.') + 1).toUpperCase(java.util.Locale.ROOT), content);
    }

    /**
     * Sends the file as an attachment under the name given (its type, and the extension the name may carry, the
     * file's).
     */
    public void sendAttachement(String filePath, HttpServletRequest req, HttpServletResponse res, String fileName) throws Exception {
        // The type is taken from filePath, and a matching extension is dropped from fileName,
        // case-insensitively. For example, filePath "x.pdf" with fileName "Report.PDF" gives type
        // "PDF" and name "Report": 10 characters minus 3 minus 1 for the dot leaves 6. A name with
        // another extension is passed on unchanged.
        String type = filePath.substring(filePath.lastIndexOf('.') + 1).toUpperCase(java.util.Locale.ROOT);
        String name = fileName.toUpperCase(java.util.Locale.ROOT).endsWith("." + type) ? fileName.substring(0, fileName.length() - type.length() - 1) : fileName;
        com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().sendAttachement(filePath, req, res, name, type);
    }

    /**
     * Sends the report file as attachment.
     *
     * @param req
     * @param res
     * @param file_type
     * @param byteArrayOutputStream
     * @throws java.lang.Exception
     *
     */
    public void sendAttachment(HttpServletRequest req, HttpServletResponse res, String file_type, ByteArrayOutputStream byteArrayOutputStream) throws Exception {
        // Streams the bytes as a download named after the current time in milliseconds plus an
        // extension, for example "<millis>.pdf". A null file_type falls back to the request
        // parameter. "zip" is matched ignoring case, while the other types must be upper case. An
        // unmatched type sets no content type and adds no extension.
        String file_name = System.currentTimeMillis() + "";
        if (file_type == null) {
            file_type = req.getParameter("file_type");
        }
        if ("zip".equalsIgnoreCase(file_type)) {
            res.setContentType("application/zip");
            file_name = file_name + ".zip";
        } else if ("PDF".equals(file_type)) {
            res.setContentType("application/pdf");
            file_name = file_name + ".pdf";
        } else if ("XLS".equals(file_type)) {
            res.setContentType("application/excel");
            file_name = file_name + ".xls";
        } else if ("CSV".equals(file_type)) {
            res.setContentType("text/csv");
            file_name = file_name + ".csv";
        } else if ("HTML".equals(file_type)) {
            res.setContentType("text/html");
            file_name = file_name + ".html";
        } else if ("MPP".equals(file_type)) {
            res.setContentType("application/mpp");
            file_name = file_name + ".mpp";
        } else if ("XML".equals(file_type)) {
            res.setContentType("text/xml");
            file_name = file_name + ".xml";
        }
        long length = byteArrayOutputStream.size();

        if (length > Integer.MAX_VALUE) {
            logger.log(Level.INFO, "File is too large to process");
        } else {
            String agent = req.getHeader("USER-AGENT");
            // With no dot in the name, lastIndexOf gives -1 and the whole name is taken, so only a
            // ".pdf" name can turn on preview.
            String extension = file_name.substring(file_name.lastIndexOf('.') + 1);
            // Only PDFs requested with mode=view are marked for preview. AttachmentUtil builds the
            // disposition from the name, the user agent and this flag.
            boolean isPreview = "pdf".equalsIgnoreCase(extension) ? "view".equals(req.getParameter("mode")) : false;
            String encName = AttachmentUtil.getInstance().getFileName(file_name, agent, isPreview);
            res.setHeader("Content-disposition", encName + ";");
            res.setHeader("Pragma", "public");
            res.setHeader("Cache-Control", "max-age=0");
            // The full length is declared before any byte is written, so the chunks below must add
            // up to exactly the buffer size.
            res.setContentLength((int) length);
            OutputStream os = null;
            try {
                os = new BufferedOutputStream(res.getOutputStream());
                int offset = 0;
                // Writes in chunks of 1048576 bytes (1 MiB). For example, 2,500,000 bytes go out
                // as 1048576, 1048576 and then the remaining 402848. A smaller buffer goes out in
                // one write, and an empty one in none.
                int chunkSize = length > 1024 * 1024 ? 1024 * 1024 : byteArrayOutputStream.size();
                while (offset < length) {
                    os.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
                    offset += chunkSize;
                    chunkSize = length - offset > chunkSize ? chunkSize : byteArrayOutputStream.size() - offset;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        }
    }

    /**
     * Returns the page to select the report filter columns.
     *
     * @param userId
     * @param locale
     * @param req
     * @throws java.lang.Exception
     */
    public void showCustomFilterPage(Long userId, Locale locale, HttpServletRequest req) throws Exception {
        // Fills the filter page. The date columns come from the "_moduleID" user property and are
        // skipped when the request carries an "isCIHistoryReport" attribute with any value. The
        // filterable columns and the saved criteria come from the designer. When the designer has
        // a date filter column, a "predefined" filter exposes its filter type, and any other
        // filter exposes its own from and to dates.
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        Object ciHistoryReport = req.getAttribute("isCIHistoryReport");
        if (ciHistoryReport == null) {
            req.setAttribute("date_columns", ReportUtil.getInstance().getDateColumns(moduleId, locale));
        }
        CoreReportDesigner crd = getDesignerObject(userId, req);
        req.setAttribute("criteria_details", crd.getCriteriaDetails());
        DataObject dObj = ReportUtil.getInstance().getAvailableModuleDisplayColumns(crd.getModuleID(), locale, "filter");
        req.setAttribute("display_columns", dObj.getRows("ReportColumnDetails"));
        req.setAttribute("moduleId", crd.getModuleID());
        Long dateFilterColumn = crd.getDateFilterColumn();
        String filterType = crd.getPreDateFilterType();
        if (dateFilterColumn != null) {
            // new Long unboxes the designer's value; it is reached only when that value is
            // non-null.
            req.setAttribute("dateFilterColumn", new Long(crd.getDateFilterColumn()));
            if ("predefined".equals(filterType)) {
                req.setAttribute("dateFilterType", crd.getDateFilterType());
            } else {
                req.setAttribute("preFromDate", crd.getPreFromDate());
                req.setAttribute("preToDate", crd.getPreToDate());
            }
        }
        // "predefined" is also the default when no date filter column is set.
        if (filterType == null) {
            filterType = "predefined";
        }
        req.setAttribute("preDateFilterType", filterType);
    }

    /**
     * Returns Matrix Report Editor page.
     *
     * @param operation
     * @param userId
     * @param req
     * @param res
     * @param crf
     * @throws java.lang.Exception
     * @return String
     */
    public String generateMatrixReport(String operation, Long userId, HttpServletRequest req, HttpServletResponse res, CustomReportHandlerForm crf) throws Exception {
        // Runs the matrix report in the editor, by the same saved-or-fresh test on "_reportId" as
        // showReportPage. Any failure is written to the response by showErrorMessage, and the
        // forward becomes null. Unlike the tabular path, nothing is rethrown.
        try {
            Long reportId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
            if (reportId == null) {
                runFreshMatrixReport(userId, req, crf);
            } else {
                runSavedMatrixReport(userId, req, crf);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ReportUtil.getInstance().showErrorMessage(res, e);
            operation = null;
        }
        return operation;
    }

    /**
     * Returns page for specifying the Matrix Report attributes.
     *
     * @param userId
     * @param req
     * @param locale
     * @throws java.lang.Exception
     */
    private void showMatrixReportPage(Long userId, HttpServletRequest req, Locale locale) throws Exception {
        // Offers the grouping, date and summary columns, the date formats and the date filter day
        // limit for the designer's module. The designer must already hold a module, since new Long
        // unboxes it.
        CoreReportDesigner crd = getDesignerObject(userId, req);
        Long moduleId = new Long(crd.getModuleID());
        req.setAttribute("group_columns", ReportUtil.getInstance().getGroupingColumns(moduleId, locale));
        req.setAttribute("date_columns", ReportUtil.getInstance().getDateColumns(moduleId, locale));
        req.setAttribute("summary_columns", ReportUtil.getInstance().getSummaryColumns(null, moduleId, locale));
        req.setAttribute("column_date_formats", ReportUtil.getInstance().getColumnDateFormats());
        req.setAttribute("max_date_filter_days", ReportUtil.getInstance().getMaximumAllowedDateFilterDays());
    }

    /**
     * When the form carries a module, the designer is seeded from the form: the title serves as
     * name and title, and the form's report name goes to "reportName". Otherwise the designer's
     * current module is used. Both paths then fill the same five matrix attributes.
     */
    private void showGeneratedMatrixReportPage(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf) throws Exception {
        CoreReportDesigner crd = getDesignerObject(userId, req);
        Long moduleId = null;
        if (crf.getModuleID() != null) {
            moduleId = new Long(crf.getModuleID());
            crd.setModuleID(moduleId);
            crd.setReportName(crf.getReportTitle());
            crd.setReportTitle(crf.getReportTitle());
            crd.setReportType(crf.getReportType());
            req.setAttribute("reportName", crf.getReportName());
        } else {
            moduleId = new Long(crd.getModuleID());
        }
        req.setAttribute("group_columns", ReportUtil.getInstance().getGroupingColumns(moduleId, locale));
        req.setAttribute("summary_columns", ReportUtil.getInstance().getSummaryColumns(null, moduleId, locale));
        req.setAttribute("date_columns", ReportUtil.getInstance().getDateColumns(moduleId, locale));
        req.setAttribute("column_date_formats", ReportUtil.getInstance().getColumnDateFormats());
        req.setAttribute("max_date_filter_days", ReportUtil.getInstance().getMaximumAllowedDateFilterDays());
    }

    /**
     * Generates a saved tabular or matrix report.
     *
     * @param userId
     * @param req
     * @throws java.lang.Exception
     */
    public void generateReport(Long userId, HttpServletRequest req) throws Exception {
        // Opens a saved report from the list. User properties are cleared, and then "_reportId" is
        // set from the required report_id, so later page and matrix runs take the saved path. The
        // type comes from the "reportType" parameter. Tabular and metrics reports get paging
        // attributes starting at page "0". Matrix reports get only the report. Any other type
        // produces no report attribute.
        ReportUtil rutil = ReportUtil.getInstance();
        rutil.clearUserProperties(userId);
        String report_id = req.getParameter("report_id");
        CoreReportDesigner crd = getDesignerObject(userId, req);
        rutil.setUserReportProperties(userId + "_reportId", new Long(req.getParameter("report_id")));
        Properties prop = rutil.getProperties(req, false);
        String reportType = req.getParameter("reportType");
        if ("Tabular Reports".equals(reportType) || ("Request Metrics Report".equals(reportType))) {
            req.setAttribute("report", crd.generateReportCompiledJasper(req, prop));
            req.setAttribute("TOTAL_PAGES", crd.getNumberOfPages());
            req.setAttribute("PAGE_INDEX", "0");
            req.setAttribute("graph_view_status", crd.isChartAvailable());
        } else if ("Matrix Reports".equals(reportType)) {
            req.setAttribute("report", crd.generateMatrixReportCompiledJasper(req, prop));
        }
        rutil.showUserReportProperties();
        // Unlike generateNextPage, this call passes the designer's matrix type, so matrix variants
        // can map to their own type id.
        req.setAttribute("reportTypeId", rutil.getReportTypeId(crd.getReportType(), crd.getMatrixReportType()));
        String folderid = rutil.getFolderID(report_id);
        String[] folderids = {folderid};
        req.setAttribute("folderDetails", CustomReportUtil.getInstance().getFolderNames(folderids));
    }

    /**
     * "_moduleID" must be set, because equals is called on it. Metrics group selections are added
     * only when the module is the one that getModuleIdByName returns for "request.metrics.report".
     */
    public void showTabularGroupColumnPage(Long userId, Locale locale, HttpServletRequest req) throws Exception {
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        req.setAttribute("group_columns", ReportUtil.getInstance().getGroupingColumns(moduleId, locale));
        CoreReportDesigner crd = getDesignerObject(userId, req);
        req.setAttribute("selectedGroupColumn", crd.getTabularGroupColumn());

        req.setAttribute("selectedSortColumns", crd.getTabularOrder());
        if(moduleId.equals(ReportUtil.getInstance().getModuleIdByName("request.metrics.report"))){
             req.setAttribute("selectedMetricsGroups", crd.getMetricsGroupColumns());
        }
        
        req.setAttribute("moduleId", moduleId);
    }

    /**
     * Displays the summary columns page.
     *
     * @param locale
     * @param userId
     * @param req
     * @param crf
     * @throws java.lang.Exception
     */
    public void showSummaryColumnsPage(Locale locale, Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        // Without "loadSummaryColumn", the aggregate choices come from the submitted form, so the
        // page echoes what was just chosen. With it, they come from the designer, which holds the
        // saved report's choices. The columns offered are limited by the "displayColumnList"
        // values sent.
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        String[] dispCols = req.getParameterValues("displayColumnList");
        if (req.getParameter("loadSummaryColumn") == null) {
            // Each list is null when the form has no selection of that kind.
            req.setAttribute("cnt", convertToArrayList(crf.getCount()));
            req.setAttribute("sum", convertToArrayList(crf.getSum()));
            req.setAttribute("min", convertToArrayList(crf.getMin()));
            req.setAttribute("max", convertToArrayList(crf.getMax()));
            req.setAttribute("avg", convertToArrayList(crf.getAverage()));
        } else {
            CoreReportDesigner crd = getDesignerObject(userId, req);
            req.setAttribute("cnt", convertToArrayList(crd.getCountColumns()));
            req.setAttribute("sum", convertToArrayList(crd.getSumColumns()));
            req.setAttribute("min", convertToArrayList(crd.getMinColumns()));
            req.setAttribute("max", convertToArrayList(crd.getMaxColumns()));
            req.setAttribute("avg", convertToArrayList(crd.getAvgColumns()));
        }
        req.setAttribute("summary_columns", ReportUtil.getInstance().getSummaryColumns(dispCols, moduleId, locale));
    }

    /**
     * Displays the graph page.
     *
     * @param userId
     * @param req
     * @param locale
     * @throws java.lang.Exception
     */
    public void showTabularGraphPage(Long userId, HttpServletRequest req, Locale locale) throws Exception {
        // Chart type ids 10, 11 and 12 are excluded when none of the submitted display columns is
        // a date column. Otherwise every type that getChartTypes returns for null is offered. The
        // saved chart settings are added only when "loadGraphDetails" is present.
        ReportUtil rutil = ReportUtil.getInstance();
        Long moduleId = (Long) rutil.getUserReportProperties(userId + "_moduleID");
        String[] displayCols = req.getParameterValues("displayColumnList");
        Long[] removeCharts = null;
        if (!rutil.isDateColumnPresent(displayCols, moduleId, locale)) {
            removeCharts = new Long[]{new Long(10), new Long(11), new Long(12)};
        }
        req.setAttribute("chartTypes", ReportUtil.getInstance().getChartTypes(removeCharts));
        req.setAttribute("columns", rutil.getGroupingColumns(moduleId, locale));
        req.setAttribute("date_columns", rutil.getDateColumns(moduleId, locale));
        req.setAttribute("long_columns", rutil.getLongColumns(moduleId, locale));
        if (req.getParameter("loadGraphDetails") != null) {
            CoreReportDesigner crd = getDesignerObject(userId, req);
            req.setAttribute("chartProperties", crd.getChartProperties());
        }
    }

    /**
     * Displays the simple SQL query Editor page.
     *
     * @param userId
     * @param req
     * @param locale
     * @param crf
     * @throws java.lang.Exception
     */
    public void showReportSQLQueryPage(Long userId, HttpServletRequest req, Locale locale, CustomReportHandlerForm crf) throws Exception {
        // Shows SQL text in "report_query" from one of three sources. With "queryreport", the text
        // is the one stored in "_qreport_query" by the query editor. With "freshreport", it is the
        // text stored under userId + "showQuerySQL_query", passed through the encryption and date
        // replacements. Otherwise the designer rebuilds the query from the saved report. Any
        // failure becomes the text "Unable to show the SQL query : " plus the message, so this
        // method never throws.
        try {
            ReportUtil rutil = ReportUtil.getInstance();
            String query = null;
            if (req.getParameter("queryreport") != null) {
                req.setAttribute("report_query", rutil.getUserReportProperties(userId + "_qreport_query"));
            } else if (req.getParameter("freshreport") != null) {
                query = (String) rutil.getUserReportProperties(userId + "showQuerySQL_query");
                getDesignerObject(userId, req);
                query = ReportUtil.getInstance().replaceEncryptionMethods(query);
                req.setAttribute("report_query", rutil.replaceDate(query, rutil, userId));
            } else {
                CoreReportDesigner crd = getDesignerObject(userId, req);
                // Set before fetchAllData, so the data is loaded with the report's date format
                // kept.
                crd.setRetainDateFormat(true);
                Long reportId = null;
                if (rutil.getUserReportProperties(userId + "_reportId") != null) {
                    reportId = new Long(rutil.getUserReportProperties(userId + "_reportId").toString());
                }
                crd.fetchAllData(reportId, locale, req);
                // The query is the "report_query" entry of the map that getQuery returns.
                query = crd.getQuery(locale, false, false, false, true, true).get("report_query").toString();
                // Dates are replaced only for a predefined date filter taken from the form.
                if ("predefined".equals(crf.getPreDateFilterType())) {
                    query = rutil.replaceDate(query, rutil, userId);
                }
                req.setAttribute("report_query", query);
            }
        } catch (Exception e) {
            req.setAttribute("report_query", "Unable to show the SQL query : " + e.getMessage());
        }
    }

    /**
     * Returns the list of available modules for the given report type.
     *
     * @param res
     * @param req
     * @throws java.lang.Exception
     */
    public void setAvailableReportModules(HttpServletResponse res, HttpServletRequest req) throws Exception {
        // Writes the module list for the requested report type straight to the response as text.
        PrintWriter pout = res.getWriter();
        pout.print(ReportUtil.getInstance().getAvailableModules(req.getParameter("report_type")));
        pout.close();
    }

    private String changeReportListView(Long userId, HttpServletRequest req) throws Exception {
        // Sets the report list view from "filterView". "all_query_reports" filters on "2",
        // "all_reports" on null, and "all_schedule_reports" returns "schedulepage" at once, before
        // any user state is cleared. Any other value keeps the forward "failure" but still clears
        // user state and loads the list with the raw value.
        String viewName = req.getParameter("filterView");//No I18N
        String forward = "failure";//No I18N

        req.setAttribute("filterView", viewName);//NO I18N
        if ("all_query_reports".equals(viewName)) {
            forward = "reportlistview";
            viewName = "2";
        } else //schedule reports filter
        if ("all_schedule_reports".equals(viewName)) {
            return "schedulepage";
        } else if ("all_reports".equals(viewName)) {
            forward = "reportlistview";
            viewName = null;
        }
        ReportUtil.getInstance().clearUserProperties(userId);
        Long folderId = null;
        // A folder_id narrows the list and is echoed to the page as "selectedfolder". It must be
        // numeric, because new Long parses it.
        if (req.getParameter("folder_id") != null) {
            folderId = new Long(req.getParameter("folder_id"));//No I18N
            String folderidsss[] = {""};
            folderidsss[0] = folderId.toString();
            req.setAttribute("selectedfolder", CustomReportUtil.getInstance().getFolderNames(folderidsss));
        }

        req.setAttribute("report_home_view", CustomReportUtil.getInstance().getReportFolderDetails(viewName, folderId, userId));//No I18N
        return forward;
    }

    /**
     * Returns the Absolute date details.
     *
     * @param filterId
     * @param pout
     * @throws Exception
     */
    public void setAbsoluteDate(String filterId, PrintWriter pout) throws Exception {
        // Replies with the two bounds of a stored date filter as "from#to", each formatted
        // yyyy-MM-dd for the current user. The filter type name is lower-cased with spaces
        // replaced by underscores, so a name such as "Last Week" would be looked up as
        // "last_week". The first two list entries are parsed as longs.
        String filter_type = ReportUtil.getInstance().getDateFilterTypeName(new Long(filterId));
        ArrayList ht = ReportUtil.getInstance().getFromToDate(filter_type.toLowerCase().replaceAll(" ", "_"));
        pout.print(TimeZoneUtil.getDatePersonalized(Long.valueOf(Long.parseLong(ht.get(0).toString())), "yyyy-MM-dd", ServiceDeskUtil.getInstance().getUserId()));
        pout.print("#" + TimeZoneUtil.getDatePersonalized(Long.valueOf(Long.parseLong(ht.get(1).toString())), "yyyy-MM-dd", ServiceDeskUtil.getInstance().getUserId()));
        pout.close();
    }

    /**
     * Sets the Input Component type
     *
     * @param columnId
     * @param userId
     * @param pout
     * @param locale
     * @throws java.lang.Exception
     */
    public void setInputType(Long columnId, Long userId, PrintWriter pout, Locale locale) throws Exception {

        // Writes the column's type name for the module stored in "_moduleID". "javax.lang.Text" is
        // reported as "java.lang.String".
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        String type = ReportUtil.getInstance().getColumnType(columnId, moduleId, locale);
        if ("javax.lang.Text".equals(type)) {
            type = "java.lang.String";
        }
        pout.print(type);
        pout.close();
    }

    /**
     * This method is used to set the filter criteria column details
     *
     * @param req
     * @param userId
     * @param locale
     *
     * @throws Exception
     */
    public void setDataPickerFilter(HttpServletRequest req, Long userId, Locale locale) throws Exception {
        // Fills the date picker filter. Values for the column are added only when its pick status
        // is "true". The column row is looked up among the module's available columns and
        // otherwise fetched directly, so the column must exist in ReportColumnDetails for
        // DISPLAY_NAME to be read. Unlike showPickListPage, the raw column type is passed through.
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        Long column_id = new Long(req.getParameter("column_id"));//No I18N
        if ("true".equals(ReportUtil.getInstance().getPickStatus(column_id, moduleId, locale))) {
            req.setAttribute("col_data", ReportUtil.getInstance().getColumnData(moduleId, column_id, locale));
        }

        DataObject dObj = ReportUtil.getInstance().getAvailableModuleDisplayColumns(moduleId, locale);
        Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), column_id, QueryConstants.EQUAL));//No I18N
        if (row == null) {
            DataObject tmp = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), column_id, QueryConstants.EQUAL));
            row = ((Row) tmp.getFirstRow("ReportColumnDetails"));
        }

        req.setAttribute("column_type", ReportUtil.getInstance().getColumnType(column_id, moduleId, locale));
        req.setAttribute("display_name", row.get("DISPLAY_NAME"));
        req.setAttribute("text_field_index", req.getParameter("text_field_index"));

    }

    /**
     * Replies with XML naming the criteria operators allowed for a column. The root is
     * <ReportCriteriaType> with the type name and id, and each operator is a <ReportCriteria>
     * element whose name is looked up under "sdp.criteria." plus its id, for example
     * "sdp.criteria.5". A null result still sends an empty text/xml reply. Exceptions are printed
     * and rethrown to handleRequest's catch.
     */
    private void getCriteriaOperatorForColumn(HttpServletResponse res, Long columnId, Long userId, Locale locale) throws Exception {
        try {
            Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
            DataObject dObj = ReportUtil.getInstance().getCriterias(moduleId, columnId, locale);

            StringBuffer sb = new StringBuffer();
            if (dObj != null) {
                SDResourceBundle bnd = new SDResourceBundle(locale);
                Iterator it = dObj.getRows("ReportCriteria");//No I18N
                // A ReportCriteriaType row is expected whenever the object is non-null.
                Row critype = dObj.getFirstRow("ReportCriteriaType");
                sb.append("<ReportCriteriaType criteria_type='" + critype.get("CRITERIA_TYPE") + "' criteria_typeid='" + critype.get("CRITERIA_TYPEID") + "'>");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    sb.append("<ReportCriteria criteria_id=\"" + row.get("CRITERIA_ID").toString() + "\" criteria_name=\"" + bnd.getString("sdp.criteria." + row.get("CRITERIA_ID")) + "\"/>");
                }
                sb.append("</ReportCriteriaType>");
            }
            res.setContentType("text/xml");
            res.setCharacterEncoding("UTF-8");
            res.getWriter().write(sb.toString());

        } catch (Exception e) {
            System.out.println((e.getMessage()));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Displays the datapicker page.
     *
     * @param req
     * @param userId
     * @param locale
     * @throws java.lang.Exception
     */
    public void showPickListPage(HttpServletRequest req, Long userId, Locale locale) throws Exception {
        // Fills the pick list page for a filter column. For the module named "sdp.header.changes",
        // the column whose id getStatusId_Report returns lists stage and status values, marked
        // "selCol" = "changestatus". Other pickable columns list their own values. The column must
        // exist in ReportColumnDetails, and a "javax.lang.Text" type is shown as
        // "java.lang.String".
        Long moduleId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_moduleID");
        Long column_id = new Long(req.getParameter("column_id"));
        Long statusColId = null;
        DataObject moduleNames = ReportUtil.getInstance().getModuleNames();
        Criteria chCri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "sdp.header.changes", QueryConstants.EQUAL);//NO I18N
        Row chRow = moduleNames.getRow("Report_Modules", chCri);//NO I18N
        if (chRow != null) {
            Long chModId = (Long) chRow.get("MODULE_ID");//NO I18N
            if (moduleId.equals(chModId)) {
                statusColId = ReportUtil.getInstance().getStatusId_Report();
            }
        }
        if ("true".equals(ReportUtil.getInstance().getPickStatus(column_id, moduleId, locale))) {
            if (statusColId != null && column_id.equals(statusColId)) {
                req.setAttribute("col_data", ReportUtil.getInstance().getStageStatusDetailsForChange());
                req.setAttribute("selCol", "changestatus");//No I18N
            } else {
                req.setAttribute("col_data", ReportUtil.getInstance().getColumnData(moduleId, column_id, locale));
            }
        }

        DataObject dObj = ReportUtil.getInstance().getAvailableModuleDisplayColumns(moduleId, locale);
        String dataType = ReportUtil.getInstance().getColumnType(column_id, moduleId, locale);
        Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), column_id, QueryConstants.EQUAL));
        if (row == null) {
            DataObject tmp = DataAccessUtil.getInstance().get("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), column_id, QueryConstants.EQUAL));
            row = ((Row) tmp.getFirstRow("ReportColumnDetails"));
        }
        if ("javax.lang.Text".equals(dataType)) {
            req.setAttribute("column_type", "java.lang.String");
        } else {
            req.setAttribute("column_type", dataType);
        }
        req.setAttribute("display_name", row.get("DISPLAY_NAME"));
        req.setAttribute("row_index", req.getParameter("row_index"));
    }

    /**
     * Edits an existing folder when folderId is sent and canModify is true. Otherwise it creates a
     * folder, including when folderId is sent without modify rights. A name clash sets "error" and
     * throws DataAccessException, which the outer catch absorbs, so the save is skipped but
     * "folderJSON" is still refreshed. Store errors become the folder-exists text when the message
     * matches, and the raw message otherwise.
     */
    private void updateReportFolder(HttpServletRequest req, Long userId, Boolean canModify) throws Exception {
        try {
            SDResourceBundle bnd = new SDResourceBundle(req);
            if ((req.getParameter("folderId") != null) && canModify) {
                Long folderId = new Long(req.getParameter("folderId"));
                String folderName = req.getParameter("folderName");
                if (ReportUtil.getInstance().isExistingFolder(folderId, folderName)) {
                    req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    throw new DataAccessException();
                }
                String folderDesc = req.getParameter("folderDesc");
                try {
                    ReportUtil.getInstance().updateFolder(folderId, folderName, folderDesc, userId);
                } catch (Exception e) {
                    if (e.getMessage().contains("Duplicate entry")) {
                        req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    } else {
                        req.setAttribute("error", e.getMessage());
                    }
                }
            } else {
                String folderName = req.getParameter("folderName");
                if (ReportUtil.getInstance().isExistingFolder(null, folderName)) {
                    req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    throw new DataAccessException();
                }
                String folderDesc = req.getParameter("folderDesc");
                try {
					ReportUtil.getInstance();
					ReportUtil.createNewFolder(folderName, folderDesc, userId);
                } catch (Exception e) {
                    if (e.getMessage().contains("Exception occured while inserting rows")) {
                        req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    } else {
                        req.setAttribute("error", e.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        CustomReportUtil.getInstance().getReportFolderDetails(null, null, userId);
		req.setAttribute("folderJSON", CustomReportUtil.getInstance().getManageFolderJSON(userId));
	}

    private void createReportFolder(HttpServletRequest req, HttpServletResponse res, Long userId) throws Exception {
        // Replies with the result of createNewFolder, or with "NA" when a folder of that name
        // already exists.
        String folder_name = req.getParameter("folder_name");
        String folder_desc = req.getParameter("folder_desc");
        PrintWriter pout = res.getWriter();
        if (!ReportUtil.getInstance().isExistingFolder(null, folder_name)) {
            ReportUtil.getInstance();
			pout.print(ReportUtil.createNewFolder(folder_name, folder_desc, userId));
		} else {
            pout.print("NA");
        }
        pout.close();
    }

    private void setReportFolderDescription(PrintWriter pout, String folderId) throws Exception {
        // Writes the folder's description as the reply. handleRequest sets a text/html UTF-8
        // content type before calling.
        pout.print(ReportUtil.getInstance().getFolderDescription(folderId));
        pout.close();
    }

    private void showSQLQueryEditorPage(Long userId, HttpServletRequest req) throws Exception {
        // Clears user state and then stores the given query in "_qreport_query", where show_query
        // with "queryreport" reads it back. With no query parameter, the key stays cleared.
        String query = req.getParameter("query");
        ReportUtil.getInstance().clearUserProperties(userId);
        if (query != null) {
            ReportUtil.getInstance().setUserReportProperties(userId + "_qreport_query", query);
        }
        req.setAttribute("module_names", ReportUtil.getInstance().getModuleNamesBasedOnParentId(null));
    }

    private void setSQLSelectColumns(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Replies with XML describing the columns of the submitted query: <data>, then
        // <status>success</status>, then one <columns> element per column. If getting the columns
        // fails, the status holds the exception message instead. Names and types are written as
        // ColumnData holds them.
        StringBuffer buff = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        try {
            buff.append("<data>");
            ArrayList sql_columns = ReportUtil.getSQLColumns(req.getParameter("query"));
            buff.append("<status>success</status>");
            String chartStartTag = "<charts index=\"";
            String startTag = "<columns index=\"";
            String attribute1 = "\" name=\"";
            String attribute2 = "\" type=\"";
            String endTag = "\"/>";
            int size = sql_columns.size();
            ColumnData cd = null;
            boolean isDateColumnPresent = false;
            for (int i = 0; i < size; i++) {
                cd = (ColumnData) sql_columns.get(i);
                // For example, a first column "Subject" of type java.lang.String gives <columns
                // index="0" name="Subject" type="java.lang.String"/>, assuming ColumnData numbers
                // columns from 0.
                buff.append(startTag + cd.COLUMN_INDEX + attribute1 + cd.DISPLAY_NAME + attribute2 + cd.DATA_TYPE + endTag);
                if (cd.DATA_TYPE.equals("java.util.Date") || cd.DATA_TYPE.equals("java.sql.Timestamp")) {
                    isDateColumnPresent = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            buff.append("<status>" + e.getMessage() + "</status>");
        }
        buff.append("</data>");
        res.setContentType("text/xml");
        res.setCharacterEncoding("UTF-8");
        PrintWriter pout = res.getWriter();
        pout.print(buff.toString());
        pout.close();

    }

    private void showReportFolderPage(HttpServletRequest req, Locale locale, Boolean canModify) throws Exception {
        // Folder details are loaded only for an existing folder when modify is allowed. Entry 0 of
        // the list is the name and entry 1 the description; otherwise the page opens empty for a
        // new folder.
        if (req.getParameter("folderId") != null && canModify) {
            Long folderId = new Long(req.getParameter("folderId"));
            ArrayList folderDetails = ReportUtil.getInstance().getFolderDetails(folderId, locale);
            req.setAttribute("folderId", folderId);
            req.setAttribute("folderName", folderDetails.get(0));
            req.setAttribute("folderDesc", folderDetails.get(1));
        }
    }

    private void deleteReportFolder(HttpServletRequest req, Long userId) throws Exception {
        // A failed delete is reported through "error" rather than thrown, and "folderJSON" is
        // refreshed either way.
        try {
            ReportUtil.getInstance().deleteReportFolder(new Long(req.getParameter("folder_id")), userId);
        } catch (Exception e) {
            e.printStackTrace();
            req.setAttribute("error", e.getMessage());
        }
		req.setAttribute("folderJSON",CustomReportUtil.getInstance().getManageFolderJSON(userId));
		
    }

    private void checkDeletePermission(PrintWriter pout, Long reportId, Long userId) throws Exception {
        // Writes the value that canDeleteReport returns as the reply.
        pout.print(ReportUtil.getInstance().canDeleteReport(reportId, userId));
        pout.close();
    }

    public void deleteReport(PrintWriter pout, Long reportId, Long userId) throws Exception {
        // Replies with the deleted report's id on success, or with "false" when deleteReport
        // returns false.
        if (ReportUtil.getInstance().deleteReport(userId, reportId, true)) {
            pout.print(reportId);
        } else {
            pout.print(new Boolean(false));
        }
        pout.close();
    }

    public void runSQLQueryReport(HttpServletRequest req, Long userId, CustomReportHandlerForm crf, Locale locale) throws Exception {
        // Runs an SQL report in one of two ways. Without a "query" parameter, user state is
        // cleared and the report named by report_id, or -1 when none is given, is loaded and run,
        // and "_reportId" is stored again. With a query, the form title is stored in
        // "_reportTitle" for print preview, and the run is marked fresh. Both ways first record
        // the account and site under an MSP license, and then set paging from page "0".
        ReportUtil rutil = ReportUtil.getInstance();
        CoreReportDesigner crd = getDesignerObject(userId, req);
        Properties prop = rutil.getProperties(req, false);
        if (req.getParameter("query") == null) {
            rutil.clearUserProperties(userId);
            Long reportId = new Long(-1L);
            if (req.getParameter("report_id") != null) {
                reportId = new Long(req.getParameter("report_id"));
            }
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                setMSPReportProperties(req, userId);
            }
            // The report is loaded into the designer before generateSQLReport, which uses the
            // designer's title.
            crd.editQReport(reportId, locale);
            req.setAttribute("report", crd.generateSQLReport(req, crd.getReportTitle(), true, prop));
            req.setAttribute("TOTAL_PAGES", crd.getQNumberOfPages());
            req.setAttribute("PAGE_INDEX", "0");
            if (req.getParameter("report_id") != null) {
                rutil.setUserReportProperties(userId + "_reportId", new Long(req.getParameter("report_id")));
            }
            req.setAttribute("module_id", crf.getModuleID());
        } else {
            ReportUtil.getInstance().setUserReportProperties(userId + "_reportTitle", crf.getReportTitle());
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                setMSPReportProperties(req, userId);
            }
            req.setAttribute("report", crd.generateSQLReport(req, crf.getReportTitle(), true, prop));
            req.setAttribute("TOTAL_PAGES", crd.getQNumberOfPages());
            req.setAttribute("PAGE_INDEX", "0");
            ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", Boolean.TRUE);
        }
        // Set after generation, so the designer carries the same type string that export and print
        // preview compare against.
        crd.setReportType("QTabular Reports");
        req.setAttribute("module_names", rutil.getModuleNames().getRows("Report_Modules"));
        // The type id is fixed at 2 here rather than looked up through getReportTypeId.
        req.setAttribute("reportTypeId", new Integer(2));
        String report_id = req.getParameter("report_id");
        // In fresh-query mode report_id may be absent, and the lookup then gets null.
        String folderid = rutil.getFolderID(report_id);
        String folderids[] = {""};
        folderids[0] = folderid;
        req.setAttribute("folderDetails", CustomReportUtil.getInstance().getFolderNames(folderids));
    }

    public void setMSPReportProperties(HttpServletRequest req, Long userId) throws Exception {
        // The account id comes from the request, or else from the session's "persistentAccountId".
        // The site comes only from the request. Each is stored only when found, so this call does
        // not overwrite an earlier stored value with null.
        String accountId = req.getParameter("persistentAccountId");
        if(accountId == null){
            accountId = (String) req.getSession().getAttribute("persistentAccountId");
        }
        String siteId = req.getParameter("site");
        if (accountId != null) {
              ReportUtil.getInstance().setUserReportProperties(userId + "_accountId", accountId);
        }
        if (siteId != null) {
            ReportUtil.getInstance().setUserReportProperties(userId + "_siteId", siteId);
        }
        ReportUtil.getInstance().showUserReportProperties();
    }

    /**
     * Handles a user request.
     *
     * @param operation
     * @param locale
     * @param userId
     * @param req
     * @param res
     * @param crf
     * @param bnd
     * @throws java.lang.Exception
     * @return String
     */
    public String handleRequest(String operation, Locale locale, Long userId, HttpServletRequest req, HttpServletResponse res, CustomReportHandlerForm crf, ResourceBundle bnd) throws Exception {
        // Grants every permission and turns on all three display flags.
        return handleRequest(operation, locale, userId, req, res, crf, bnd, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, true, true, true);
    }

    /**
     * Handles a user request.
     *
     * @param operation
     * @param locale
     * @param userId
     * @param req
     * @param res
     * @param crf
     * @param bnd
     * @param canView
     * @param canCreate
     * @param canModify
     * @param canDelete
     * @param showCustomSettings
     *
     * @throws java.lang.Exception
     * @return String
     */
    public String handleRequest(String operation, Locale locale, Long userId, HttpServletRequest req, HttpServletResponse res, CustomReportHandlerForm crf, ResourceBundle bnd, Boolean canView, Boolean canCreate, Boolean canModify, Boolean canDelete, boolean showCustomSettings) throws Exception {
        // Keeps the caller's permissions and turns on the query report and manage folder flags.
        return handleRequest(operation, locale, userId, req, res, crf, bnd, canView, canCreate, canModify, canDelete, showCustomSettings, true, true);
    }

    /**
     * Handles a user request.
     *
     * @param operation
     * @param locale
     * @param userId
     * @param req
     * @param res
     * @param crf
     * @param bnd
     * @param canView
     * @param canCreate
     * @param canModify
     * @param canDelete
     * @param showCustomSettings
     * @param showQueryReport
     * @param showManageFolder
     * @throws java.lang.Exception
     * @return String
     */
    public String handleRequest(String operation, Locale locale, Long userId, HttpServletRequest req, HttpServletResponse res, CustomReportHandlerForm crf, ResourceBundle bnd, Boolean canView, Boolean canCreate, Boolean canModify, Boolean canDelete, boolean showCustomSettings, boolean showQueryReport, boolean showManageFolder) throws Exception {
        // Main dispatcher. It captures the report name, the "_reportId" before the operation (for
        // audit logs), folder_id and the name of folderId, and sets "report_home_view" for every
        // call. Then exactly one branch runs. An operation whose permission flag is false falls
        // through to the last else and gets "failure". Any exception is written by
        // showErrorMessage with a null forward, and the user's role flags are recorded in finally
        // on every call.
        req.getParameter("folderDesc");
        Object report_Name = req.getParameter("reportName");
        // Read before the operation runs, so a duplicate's log entry can name the parent report.
        Long report_Id = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
        Object folder_Name = null;
        String folderIdStr = req.getParameter("folder_id");
        // A non-numeric folder_id throws here, before the try below, so the exception reaches the
        // caller rather than showErrorMessage.
        Long folder_Id = folderIdStr == null ? null : Long.parseLong(folderIdStr);
        req.setAttribute("report_home_view", CustomReportUtil.getInstance().getReportFolderDetails(null, folder_Id, userId));//No I18N
        if (req.getParameter("folderId") != null) {
            try {
                String folderIdParam = req.getParameter("folderId");
                // A failed folder name lookup is only logged, and the log entries then show a null
                // folder name.
                HashMap hashFolderNames = CustomReportUtil.getInstance().getFolderNames(Long.valueOf(folderIdParam));
                folder_Name = hashFolderNames.get(folderIdParam);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while obtaining the folder Name" + e);
            }
        }
        ReportUtil rutil = ReportUtil.getInstance();
        System.out.println(" operation = " + operation);//No I18N

        try {
            // The four save and duplicate operations skip this early reset and reset after their
            // own work instead.
            if (!getResetReportDetailsList().contains(operation)) {
                resetReportDetails(req, userId, folder_Id);
            }
            if ("start_page".equals(operation) && canCreate) {
                showReportMainPage(req, crf, userId);
            } 
						else if("show_folder_details".equals(operation) && canView)
            {
                setReportFolderDetails(userId,req);
            } else if ("show_report_page".equals(operation) && canView) {
                showReportPage(userId, req, crf);
            }  else if ("generate_next_report_page".equals(operation) && canView) {
                generateNextPage(userId, req);
                // The next page is shown through the report page forward.
                operation = "show_report_page";
            }   else if ("custom_settings".equals(operation) && canView) {
                setReportSettings(req);
            }  else if ("update_custom_settings".equals(operation) && canView) {
                updateCustomSettings(req, res);
                // Null marks that the reply was already written to the response.
                operation = null;
            }  else if ("edit_qreport".equals(operation) && canModify) {
                editSQLQueryReport(req, userId, locale);
                operation = "show_query_editor";
            }  else if ("edit_report".equals(operation) && canModify) {
                // editReport returns the editor forward that matches the loaded report's type.
                operation = editReport(operation, req, userId, locale);
            }  else if ("save_report".equals(operation) && (canCreate || canModify)) {
                showReportSavePage(req, userId);
                resetReportDetails(req, userId, folder_Id);
            }   else if ("duplicate_report".equals(operation) && canCreate) {
                showDuplicateReportPage(req, userId);
                resetReportDetails(req, userId, folder_Id);
                // The duplicate form reuses the save page forward.
                operation = "save_report";
            }   else if ("create_duplicate_report".equals(operation) && canCreate) {
                boolean duplicated = createDuplicateReport(req, res, userId);
                // After a successful duplicate, "_reportId" holds the new copy's id, which the log
                // pairs with the parent id captured above.
                Long report_Id_New = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
                // The system log entry is written only when the copy was saved.
                if (duplicated) ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Duplicate Report Added\nParent Report ID:" + report_Id + "\nDuplicate Report ID: " + report_Id_New + "\nReport Name: " + report_Name + "\nFolder ID: " + folder_Id + "\nFolder Name: " + folder_Name, "Report Added", 2, 1);
                resetReportDetails(req, userId, folder_Id);
                operation = null;
            } else if ("save_report_as".equals(operation) && (canCreate || canModify)) {
                boolean saved = saveReport(userId, req, res);
                // After a successful save, "_reportId" holds the new id. folderId must be present,
                // because Long.valueOf parses it for the folder name lookup.
                report_Id = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
                String savedFolderIdStr = req.getParameter("folderId");
                HashMap hashFolderNames = CustomReportUtil.getInstance().getFolderNames(Long.valueOf(savedFolderIdStr));
                folder_Name = hashFolderNames.get(savedFolderIdStr);
                if (saved) ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Report Added\nReport ID:" + report_Id + "\nReport Name: " + report_Name + "\nFolder ID: " + savedFolderIdStr + "\nFolder Name: " + folder_Name, "Report Added", 2, 1);
                resetReportDetails(req, userId, folder_Id);
                operation = null;
            }  else if ("show_input_page".equals(operation) && canView) {
                showDisplayColumns(userId, req, locale, crf);
            }  else if ("print_preview".equals(operation) && canView) {
                showPrintPreviewPage(userId, req, crf);
            }  else if ("graph_view".equals(operation) && canView) {
                operation = showGraphView(userId, req, res, locale);
            }  else if ("export".equals(operation) && canView) {
                // When file protection is on, the export is zipped with the requesting user's own
                // password and sent as a zip. With no password, an exception is rethrown to the
                // outer catch.
                String isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();
                ByteArrayOutputStream byteArrayOutputStream = export(userId, req, crf);
                operation = null;
                try {
                    if (isFileProtectionReq.equals("true")) {
                        String password = ReportUtil.getInstance().getPasswordForUserId(userId);
                        if (password != null) {
                            byteArrayOutputStream = ReportUtil.getInstance().zipTheStream(byteArrayOutputStream, password, req.getParameter("file_type"));
                            sendAttachment(req, res, "zip", byteArrayOutputStream);
                        } else {
                            throw new Exception("password obtained for userID " + userId + " is null");
                        }
                    } else {
                        sendAttachment(req, res, null, byteArrayOutputStream);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while trying to export report for userId " + userId);
                    throw e;
                }
            }  else if ("emailthisreport".equals(operation) && canView) {
                try {
                    // Errors from export or from sendMail are written as the plain reply text.
                    ByteArrayOutputStream byteArrayOutputStream = export(userId, req, crf);
                    sendMail(byteArrayOutputStream, req, res);
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while sending report as mail for userId " + userId);
                    PrintWriter pout = res.getWriter();
                    pout.print(e.getMessage());
                    pout.close();
                }
                operation = null;
            } else if ("show_filter_page".equals(operation) && canView) {
                showCustomFilterPage(userId, locale, req);
            }  else if ("generate_matrix_report".equals(operation) && canView) {
                operation = generateMatrixReport(operation, userId, req, res, crf);
            } else if (("show_advmatrix_page".equals(operation) || "show_simplematrix_page".equals(operation)) && canView) {
                showMatrixReportPage(userId, req, locale);
            }  else if ("show_matrix_page".equals(operation) && canView) {
                showGeneratedMatrixReportPage(userId, req, locale, crf);
            }  else if ("generate_report".equals(operation) && canView) {
                generateReport(userId, req);
                operation = "show_report_page";
            } else if ("show_grouping_page".equals(operation) && canView) {
                showTabularGroupColumnPage(userId, locale, req);
            } else if ("show_summary_page".equals(operation) && canView) {
                showSummaryColumnsPage(locale, userId, req, crf);
            } else if ("show_graph_page".equals(operation) && canView) {
                showTabularGraphPage(userId, req, locale);
            } else if ("show_query".equals(operation) && canView) {
                showReportSQLQueryPage(userId, req, locale, crf);
            }  else if ("get_available_module".equals(operation) && canView) {
                setAvailableReportModules(res, req);
                operation = null;
            }  else if ("change_view".equals(operation) && canView) {
                operation = changeReportListView(userId, req);
            } else if ("get_abs_date".equals(operation)) {//No I18N
                setAbsoluteDate(req.getParameter("filter_id"), res.getWriter());//No I18N
                operation = null;
            } else if ("get_criteria_operator".equals(operation)) {
                getCriteriaOperatorForColumn(res, new Long(req.getParameter("column_id")), userId, locale);
                operation = null;
            } else if ("datapicker".equals(operation) && canView) {//No I18N
                showPickListPage(req, userId, locale);
            } else if ("update_folder".equals(operation) && (canCreate || canModify)) {//No I18N
                updateReportFolder(req, userId, canModify);

                // After a folder update, the folder details page is shown, using the "folderJSON"
                // refreshed by updateReportFolder.
                operation = "show_folder_details";
            } else if ("create_new_folder".equals(operation) && canCreate) {//No I18N
                createReportFolder(req, res, userId);
                operation = null;
            } else if ("get_folder_desc".equals(operation) && canView) {//No I18N
                res.setContentType("text/html");//No I18N
                res.setCharacterEncoding("UTF-8");//No I18N
                setReportFolderDescription(res.getWriter(), req.getParameter("folder_id"));//No I18N
                operation = null;
            } else if ("show_query_editor".equals(operation) && canCreate) {//No I18N
                showSQLQueryEditorPage(userId, req);
            } else if ("browse_sample_reports".equals(operation) && canCreate) {//No I18N
            } else if ("get_sql_columns".equals(operation) && (canModify || canCreate)) {//No I18N
                setSQLSelectColumns(req, res);
                operation = null;
            } else if ("edit_folder".equals(operation) && (canModify || canCreate)) {//No I18N
                showReportFolderPage(req, locale, canModify);
            } else if ("delete_folder".equals(operation) && canDelete) {//No I18N
                deleteReportFolder(req, userId);
                operation = "show_folder_details";
            } else if ("can_delete".equals(operation) && canDelete) {
                checkDeletePermission(res.getWriter(), new Long(req.getParameter("report_id")), userId);
                operation = null;
            } else if ("delete_report".equals(operation) && canDelete) {
                deleteReport(res.getWriter(), new Long(req.getParameter("report_id")), userId);
                operation = null;
            } else if ("run_query_editor_query".equals(operation) && canView) {//No I18N
                try {
                    runSQLQueryReport(req, userId, crf, locale);
                    operation = "show_report_page";
                } catch (Exception e) {
                    // The three-argument form of showErrorMessage is used here, and the forward
                    // becomes null.
                    rutil.showErrorMessage(res, e, false);
                    operation = null;
                }
            } else if ("get_input_type".equals(operation)) {//No I18N
                setInputType(new Long(req.getParameter("column_id")), userId, res.getWriter(), locale);//No I18N
                operation = null;
            } else if ("datapickerFilter".equals(operation)) {//No I18N
                // The operation name is kept as the forward.
                setDataPickerFilter(req, userId, locale);

            } else if ("makeAsWidget".equals(operation)) { //No I18N
                // Replies "success:" plus the new widget id, or the exception message followed by
                // ":null".
                String status = "success";//No I18N
                Long widgetId = null;
                try {
                    widgetId = WidgetUtil.getInstance().addReportChartAsWidget(req);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    status = ex.getMessage();
                }
                PrintWriter pout = res.getWriter();
                pout.print(status + ":" + widgetId);
                pout.close();

            } else if ("updateWidgetSettings".equals(operation)) { // NO I18N
                // Replies "success" or the exception message. The forward stays
                // "updateWidgetSettings".
                String status = "success";//No I18N

                try {
                    WidgetUtil.getInstance().updateWidgetSettings(req);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    status = ex.getMessage();
                }

                PrintWriter pout = res.getWriter();
                pout.print(status);
                pout.close();

            } else if ("addChartAsWidget".equals(operation)) {//NO I18N
            } else if ("report_reorder".equals(operation)) {//No i18N
                try {
                    // A failure is only logged. The page still forwards with no "REPORT_JSON"
                    // attribute.
                    JSONObject reportJSON = ReportUtil.getInstance().getReportDetailsJSON();
                    req.setAttribute("REPORT_JSON", reportJSON);

                } catch (Exception e) {
                    logger.log(Level.INFO, "Error Occured while getting Query for Report");
                    e.printStackTrace();
                }
            } else {
                // An unknown or denied operation clears the user's report state, reloads the
                // folder and module lists and returns "failure".
                rutil.clearUserProperties(userId);
                req.setAttribute("folder_names", CustomReportUtil.getInstance().getFolderNames(userId, true));//No I18N
                req.setAttribute("module_names", ReportUtil.getInstance().getModuleNamesBasedOnParentId(null));//No I18N
                operation = "failure";//No I18N
            }
        } catch (Exception e) {
            // showErrorMessage writes the error to the response, so the forward becomes null.
            e.printStackTrace();
            rutil.showErrorMessage(res, e);
            operation = null;
        } finally {
            // Recorded in finally, so the role flags are stored even when the branch failed.
            rutil.setUserRole(userId, canView, canCreate, canModify, canDelete, showCustomSettings, showQueryReport, showManageFolder);
        }
        return operation;
    }


    /**
     * Reloads the report list for the given folder, or for the default when it is null. Setting
     * "folder_id" to null removes that attribute, as the Servlet API defines for null values.
     */
    void resetReportDetails(HttpServletRequest req, Long userId, Long folderId) throws Exception {
        req.setAttribute("report_home_view", CustomReportUtil.getInstance().getReportFolderDetails(null, folderId, userId));//No I18N
        req.setAttribute("folder_id", null);//No I18N
    }

    private HashMap getChartProperties(CustomReportHandlerForm crf) throws Exception {
        // Builds the chart settings from the form. The result may be null, which
        // runSavedTabularReport treats as no chart.
        return ReportUtil.getInstance().getChartProperties(crf);
    }

    /**
     * Copies the ids in order into a new list, so [3, 7] becomes [3, 7]. A null array returns null
     * rather than an empty list, and the pages receive null for an empty selection.
     */
    private ArrayList convertToArrayList(Long[] colIds) throws Exception {
        if (colIds != null) {
            int size = colIds.length;
            ArrayList list = new ArrayList(size);
            for (int j = 0; j < size; j++) {
                list.add(new Long(colIds[j]));
            }
            return list;
        } else {
            return null;
        }
    }

    /**
     * Reruns a saved tabular report. Each section (filter, grouping and order, summary, chart) is
     * overwritten only when its "...Enabled" parameter is present, so sections not resubmitted
     * keep the designer's saved settings. The display columns are always replaced. Cleared choices
     * remove the matching user properties. The report is then generated from page "0" and marked
     * fresh.
     */
    public void runSavedTabularReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        CoreReportDesigner crd = getDesignerObject(userId, req);
        if (req.getParameter("filterEnabled") != null) {
            crd.setCriteriaDetails(ReportUtil.getInstance().getCriteriaColumns(req));
            Long dateFilterColumn = crf.getDateFilterColumn();
            if ((dateFilterColumn != null) && (dateFilterColumn.longValue() != -1)) {
                crd.setDateFilterColumn(crf.getDateFilterColumn());
                crd.setDateFilterType(crf.getDateFilterType());
                crd.setPreDateFilterType(crf.getPreDateFilterType());
                crd.setPreFromDate(crf.getPreFromDate());
                crd.setPreToDate(crf.getPreToDate());
            } else {
                // A missing or -1 date column removes all five stored date filter keys, so no part
                // of an old filter survives.
                ReportUtil.getInstance().removeUserProperty(userId + "_dateFilterColumn");
                ReportUtil.getInstance().removeUserProperty(userId + "_dateFilterType");
                ReportUtil.getInstance().removeUserProperty(userId + "_preDateFilterType");
                ReportUtil.getInstance().removeUserProperty(userId + "_preFromDate");
                ReportUtil.getInstance().removeUserProperty(userId + "_preToDate");
            }
        }
        crd.setDisplayColumnList(crf.getDisplayColumnList());
        if (req.getParameter("groupEnabled") != null) {
            // -1 means no grouping, and it removes the stored group column.
            if ((crf.getGroupTabularColumn() != null) && (!new Long(-1).equals(crf.getGroupTabularColumn()))) {
                crd.setTabularGroupColumn(crf.getGroupTabularColumn());
            } else {
                ReportUtil.getInstance().removeUserProperty(userId + "_tabular_group_column");
            }
            // Up to three sort columns are collected in order, and any null or -1 slot is skipped.
            // For example, orderBy1 = 5, orderBy2 = -1, orderBy3 = 9 gives [5, 9].
            ArrayList order = new ArrayList(3);
            if ((crf.getOrderBy1() != null)
                    && (!new Long(-1).equals(crf.getOrderBy1()))) {
                order.add(new OrderDetails(crf.getOrderBy1(), crf.getOrderBy1_ascOrder()));
            }
            if ((crf.getOrderBy2() != null) && (!new Long(-1).equals(crf.getOrderBy2()))) {
                order.add(new OrderDetails(crf.getOrderBy2(), crf.getOrderBy2_ascOrder()));
            }
            if ((crf.getOrderBy3() != null) && (!new Long(-1).equals(crf.getOrderBy3()))) {
                order.add(new OrderDetails(crf.getOrderBy3(), crf.getOrderBy3_ascOrder()));
            }

            if (order.size() > 0) {
                crd.setTabularOrder(order);
            } else {
                ReportUtil.getInstance().removeUserProperty(userId + "_orderBy");
            }

            // Metric groups are set only when some are sent. An empty list leaves the designer's
            // saved groups as they were.
            ArrayList metricGroupColumns = ReportUtil.getInstance().getMetricGroupColumns(req);
            if (metricGroupColumns.size() > 0) {
                crd.setMetricsGroupColumns(metricGroupColumns);
            }

        }
        if (req.getParameter("summaryEnabled") != null) {
            crd.setCountColumns(crf.getCount());
            crd.setMaxColumns(crf.getMax());
            crd.setMinColumns(crf.getMin());
            crd.setSumColumns(crf.getSum());
            crd.setAvgColumns(crf.getAverage());
            // Group summaries need both a grouping column and at least one aggregate. For example,
            // group column -1 with a count column gives group summary off and report summary on.
            if (new Long(-1).equals(crf.getGroupTabularColumn()) || (crf.getCount() == null
                    && crf.getMin() == null
                    && crf.getSum() == null
                    && crf.getAverage() == null && crf.getMax() == null)) {
                crd.setGroupSummary(false);
            } else {
                crd.setGroupSummary(true);
            }
            if (crf.getCount() == null
                    && crf.getMin() == null
                    && crf.getSum() == null
                    && crf.getAverage() == null && crf.getMax() == null) {
                crd.setReportSummary(false);
            } else {
                crd.setReportSummary(true);
            }
        }
        if (req.getParameter("chartEnabled") != null) {
            HashMap chartDetails = getChartProperties(crf);
            if (chartDetails != null) {
                crd.setChartProperties(chartDetails);
            } else {
                ReportUtil.getInstance().removeUserProperty(userId + "_chartDetails");
            }
        }
        Properties prop = ReportUtil.getInstance().getProperties(req, false);
        req.setAttribute("report", crd.generateReport(req, prop));
        req.setAttribute("TOTAL_PAGES", crd.getNumberOfPages());
        req.setAttribute("PAGE_INDEX", "0");
        req.setAttribute("graph_view_status", crd.isChartAvailable());
        ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", Boolean.TRUE);
    }

    /**
     * Reruns a saved matrix report. The filter is updated only when "filterEnabled" is present,
     * but the matrix layout is always replaced from the form. An "advanced" type copies five group
     * columns and their group-by settings. Any other type uses the simple top and left columns.
     */
    public void runSavedMatrixReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        CoreReportDesigner crd = getDesignerObject(userId, req);
        if (req.getParameter("filterEnabled") != null) {
            crd.setCriteriaDetails(ReportUtil.getInstance().getCriteriaColumns(req));
            Long dateFilterColumn = crf.getDateFilterColumn();
            if ((dateFilterColumn != null) && (dateFilterColumn.longValue() != -1)) {
                crd.setDateFilterColumn(crf.getDateFilterColumn());
                crd.setDateFilterType(crf.getDateFilterType());
                crd.setPreDateFilterType(crf.getPreDateFilterType());
                crd.setPreFromDate(crf.getPreFromDate());
                crd.setPreToDate(crf.getPreToDate());
            } else {
                ReportUtil.getInstance().removeUserProperty(userId + "_dateFilterColumn");
                ReportUtil.getInstance().removeUserProperty(userId + "_dateFilterType");
                ReportUtil.getInstance().removeUserProperty(userId + "_preDateFilterType");
                ReportUtil.getInstance().removeUserProperty(userId + "_preFromDate");
                ReportUtil.getInstance().removeUserProperty(userId + "_preToDate");
            }
        }
        crd.setMatrixReportType(crf.getMatrixReportType());
        if ("advanced".equals(crf.getMatrixReportType())) {
            crd.setMatrixGroupColumn1(crf.getMatrixGroupColumn1());
            crd.setMatrixGroup1(crf.getMatrixGroup1());
            crd.setMatrixGroup2(crf.getMatrixGroup2());
            crd.setMatrixGroup3(crf.getMatrixGroup3());
            crd.setMatrixGroup4(crf.getMatrixGroup4());
            crd.setMatrixGroup5(crf.getMatrixGroup5());
            // With no count column chosen, the fallback here checks groups 3, 2 and then 1, and
            // the summary type is forced to "Count" on the form before it is copied.
            if (crf.getMatrixCountColumn() != null && !new Long(-1).equals(crf.getMatrixCountColumn())) {
                crd.setMatrixCountColumn(crf.getMatrixCountColumn());
            } else {
                // For example, count column -1, group 3 set to -1 and group 2 = 42 give count
                // column 42 with summary "Count".
                if (crf.getMatrixGroup3() != null && !new Long(-1).equals(crf.getMatrixGroup3())) {
                    crd.setMatrixCountColumn(crf.getMatrixGroup3());
                } else if (crf.getMatrixGroup2() != null && !new Long(-1).equals(crf.getMatrixGroup2())) {
                    crd.setMatrixCountColumn(crf.getMatrixGroup2());
                } else {
                    crd.setMatrixCountColumn(crf.getMatrixGroup1());
                }
                crf.setMatrixSummaryType("Count");
            }
            crd.setMatrixSummaryType(crf.getMatrixSummaryType());
            crd.setMatrixColumnGroupBy1(crf.getMatrixColumnGroupBy1());
            crd.setMatrixGroupColumn2(crf.getMatrixGroupColumn2());
            crd.setMatrixColumnGroupBy2(crf.getMatrixColumnGroupBy2());
            crd.setMatrixGroupColumn3(crf.getMatrixGroupColumn3());
            crd.setMatrixColumnGroupBy3(crf.getMatrixColumnGroupBy3());
            crd.setMatrixGroupColumn4(crf.getMatrixGroupColumn4());
            crd.setMatrixColumnGroupBy4(crf.getMatrixColumnGroupBy4());
            crd.setMatrixGroupColumn5(crf.getMatrixGroupColumn5());
            crd.setMatrixColumnGroupBy5(crf.getMatrixColumnGroupBy5());
        } else {
            crd.setSimpleTopColumn(crf.getSimpleTopColumn());
            crd.setSimpleLeftColumn(crf.getSimpleLeftColumn());
            // A simple count column of -1 is replaced on the form by the left column. For example,
            // left column 8 makes the count column 8.
            if (new Long(-1).equals(crf.getSimpleMatrixCountColumn())) {
                crf.setSimpleMatrixCountColumn(crf.getSimpleLeftColumn());
            }
            crd.setSimpleMatrixCountColumn(crf.getSimpleMatrixCountColumn());
            crd.setSimpleMatrixSummaryType(crf.getSimpleMatrixSummaryType());
        }
        Properties prop = ReportUtil.getInstance().getProperties(req, false);
        req.setAttribute("report", crd.generateMatrixReport(req, prop));
        // Matrix reports set the graph flag to the string "false", not to the designer's chart
        // availability.
        req.setAttribute("graph_view_status", "false");
        ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", Boolean.TRUE);
    }

    /**
     * Runs a new matrix report entirely from the form. The criteria and date filter are taken
     * without checking any enable flag, and the matrix layout is set as in runSavedMatrixReport.
     */
    public void runFreshMatrixReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {
        CoreReportDesigner crd = getDesignerObject(userId, req);
        crd.setCriteriaDetails(ReportUtil.getInstance().getCriteriaColumns(req));
        if ((crf.getDateFilterColumn() != null) && (crf.getDateFilterColumn().longValue() != -1)) {
            crd.setDateFilterColumn(crf.getDateFilterColumn());
            crd.setDateFilterType(crf.getDateFilterType());
            crd.setPreDateFilterType(crf.getPreDateFilterType());
            crd.setPreFromDate(crf.getPreFromDate());
            crd.setPreToDate(crf.getPreToDate());
        } else {
            ReportUtil.getInstance().removeUserProperty(userId + "_dateFilterColumn");
            ReportUtil.getInstance().removeUserProperty(userId + "_dateFilterType");
            ReportUtil.getInstance().removeUserProperty(userId + "_preDateFilterType");
            ReportUtil.getInstance().removeUserProperty(userId + "_preFromDate");
            ReportUtil.getInstance().removeUserProperty(userId + "_preToDate");
        }
        crd.setMatrixReportType(crf.getMatrixReportType());
        if ("advanced".equals(crf.getMatrixReportType())) {
            crd.setMatrixGroupColumn1(crf.getMatrixGroupColumn1());
            crd.setMatrixGroupColumn2(crf.getMatrixGroupColumn2());
            crd.setMatrixGroupColumn3(crf.getMatrixGroupColumn3());
            crd.setMatrixGroupColumn4(crf.getMatrixGroupColumn4());
            crd.setMatrixGroupColumn5(crf.getMatrixGroupColumn5());
            crd.setMatrixGroup1(crf.getMatrixGroup1());
            crd.setMatrixGroup2(crf.getMatrixGroup2());
            crd.setMatrixGroup3(crf.getMatrixGroup3());
            crd.setMatrixGroup4(crf.getMatrixGroup4());
            crd.setMatrixGroup5(crf.getMatrixGroup5());
            if (crf.getMatrixCountColumn() != null && !new Long(-1).equals(crf.getMatrixCountColumn())) {
                crd.setMatrixCountColumn(crf.getMatrixCountColumn());
            } else {
                // The fallback count column here is the highest group set among 5 to 1. For
                // example, groups 4 and 5 at -1 and group 3 = 17 give count column 17, with
                // summary "Count".
                if (crf.getMatrixGroup5() != null && !new Long(-1).equals(crf.getMatrixGroup5())) {
                    crd.setMatrixCountColumn(crf.getMatrixGroup5());
                } else if (crf.getMatrixGroup4() != null && !new Long(-1).equals(crf.getMatrixGroup4())) {
                    crd.setMatrixCountColumn(crf.getMatrixGroup4());
                } else if (crf.getMatrixGroup3() != null && !new Long(-1).equals(crf.getMatrixGroup3())) {
                    crd.setMatrixCountColumn(crf.getMatrixGroup3());
                } else if (crf.getMatrixGroup2() != null && !new Long(-1).equals(crf.getMatrixGroup2())) {
                    crd.setMatrixCountColumn(crf.getMatrixGroup2());
                } else {
                    crd.setMatrixCountColumn(crf.getMatrixGroup1());
                }
                crf.setMatrixSummaryType("Count");
            }
            crd.setMatrixSummaryType(crf.getMatrixSummaryType());
            crd.setMatrixColumnGroupBy1(crf.getMatrixColumnGroupBy1());
            crd.setMatrixColumnGroupBy2(crf.getMatrixColumnGroupBy2());
            crd.setMatrixColumnGroupBy3(crf.getMatrixColumnGroupBy3());
            crd.setMatrixColumnGroupBy4(crf.getMatrixColumnGroupBy4());
            crd.setMatrixColumnGroupBy5(crf.getMatrixColumnGroupBy5());
        } else {
            crd.setSimpleTopColumn(crf.getSimpleTopColumn());
            crd.setSimpleLeftColumn(crf.getSimpleLeftColumn());
            if (new Long(-1).equals(crf.getSimpleMatrixCountColumn())) {
                crf.setSimpleMatrixCountColumn(crf.getSimpleLeftColumn());
            }
            crd.setSimpleMatrixCountColumn(crf.getSimpleMatrixCountColumn());
            crd.setSimpleMatrixSummaryType(crf.getSimpleMatrixSummaryType());
        }
        Properties prop = ReportUtil.getInstance().getProperties(req, false);
        req.setAttribute("report", crd.generateMatrixReport(req, prop));
        req.setAttribute("graph_view_status", "false");
        ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", new Boolean(true));
    }

    /**
     * Runs a new tabular report entirely from the form, with no enable flags. Every setting is
     * copied even when empty: the sort list may be empty, the metric groups are always set, and
     * the chart properties may be null. The report is generated from page "0" and marked fresh.
     */
    public void runFreshTabularReport(Long userId,
            HttpServletRequest req,
            CustomReportHandlerForm crf) throws Exception {
        CoreReportDesigner crd = getDesignerObject(userId, req);
        crd.setCriteriaDetails(ReportUtil.getInstance().getCriteriaColumns(req));
        crd.setDisplayColumnList(crf.getDisplayColumnList());
        Long dateFilterColumn = crf.getDateFilterColumn();
        if ((dateFilterColumn != null) && (dateFilterColumn.longValue() != -1)) {
            crd.setDateFilterColumn(crf.getDateFilterColumn());
            crd.setDateFilterType(crf.getDateFilterType());
            crd.setPreDateFilterType(crf.getPreDateFilterType());
            crd.setPreFromDate(crf.getPreFromDate());
            crd.setPreToDate(crf.getPreToDate());
        } else {
            ReportUtil.getInstance().removeUserProperty(userId + "_dateFilterColumn");
            ReportUtil.getInstance().removeUserProperty(userId + "_dateFilterType");
            ReportUtil.getInstance().removeUserProperty(userId + "_preDateFilterType");
            ReportUtil.getInstance().removeUserProperty(userId + "_preFromDate");
            ReportUtil.getInstance().removeUserProperty(userId + "_preToDate");
        }
        crd.setTabularGroupColumn(crf.getGroupTabularColumn());
        ArrayList order = new ArrayList(3);
        if ((crf.getOrderBy1() != null)
                && (!new Long(-1).equals(crf.getOrderBy1()))) {
            order.add(new OrderDetails(crf.getOrderBy1(), crf.getOrderBy1_ascOrder()));
        }

        if ((crf.getOrderBy2() != null)
                && (!new Long(-1).equals(crf.getOrderBy2()))) {
            order.add(new OrderDetails(crf.getOrderBy2(), crf.getOrderBy2_ascOrder()));
        }

        if ((crf.getOrderBy3() != null)
                && (!new Long(-1).equals(crf.getOrderBy3()))) {
            order.add(new OrderDetails(crf.getOrderBy3(), crf.getOrderBy3_ascOrder()));
        }

        // Unlike the saved path, an empty order list is stored as is rather than removing
        // "_orderBy".
        crd.setTabularOrder(order);
        crd.setCountColumns(crf.getCount());
        crd.setMaxColumns(crf.getMax());
        crd.setMinColumns(crf.getMin());
        crd.setSumColumns(crf.getSum());
        crd.setAvgColumns(crf.getAverage());

        crd.setMetricsGroupColumns(ReportUtil.getInstance().getMetricGroupColumns(req));
        // The same summary rules as the saved path apply. For example, grouping on column 4 with a
        // sum selected turns on both group and report summaries.
        if (new Long(-1).equals(crf.getGroupTabularColumn()) || (crf.getCount() == null
                && crf.getMin() == null
                && crf.getSum() == null
                && crf.getAverage() == null && crf.getMax() == null)) {
            crd.setGroupSummary(false);
        } else {
            crd.setGroupSummary(true);
        }
        if (crf.getCount() == null
                && crf.getMin() == null
                && crf.getSum() == null
                && crf.getAverage() == null && crf.getMax() == null) {
            crd.setReportSummary(false);
        } else {
            crd.setReportSummary(true);
        }
        crd.setChartProperties(getChartProperties(crf));
        Properties prop = ReportUtil.getInstance().getProperties(req, false);
        req.setAttribute("report", crd.generateReport(req, prop));
        req.setAttribute("TOTAL_PAGES", crd.getNumberOfPages());
        req.setAttribute("PAGE_INDEX", "0");
        req.setAttribute("graph_view_status", crd.isChartAvailable());
        ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", new Boolean(true));
    }

    /**
     * Every method gets the user's designer through here. ReportUtil resolves it from the user id
     * and request.
     */
    private CoreReportDesigner getDesignerObject(Long userId, HttpServletRequest req) throws Exception {
        return ReportUtil.getInstance().getDesignerObject(userId, req);
    }
}
