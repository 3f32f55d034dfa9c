/*
 * Saves API-built custom reports as persistence rows and reads their stored parts back into report
 * configs. saveReport fills an APIReportConfig from the request, works out the owner when editing,
 * and has the tabular or matrix report classes build the rows. It then saves them in one
 * transaction and follows up with the jasper rename, widget details, mail notification, the
 * plain-text response and a system log entry. The read methods each join CustomReport_Details to
 * one child table on REPORTID and turn its rows into display columns, date filter settings or
 * criteria. All callers share one lazily created instance.
 */
package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIReportData {

    /**
     * Set on the first getInstance call and returned by every later one.
     */
    private static APIReportData apiReportData = null;

    /**
     * Protected, so code outside the package and its subclasses must go through getInstance.
     */
    protected APIReportData() {
    }

    public static APIReportData getInstance() {
        if (apiReportData == null) {
            apiReportData = new APIReportData();
        }
        return apiReportData;
    }

    private final Logger logger = Logger.getLogger(APIReportData.class.getName());

    /**
     * Only adds rows to doObj and writes nothing itself; the caller persists doObj. It returns the
     * report row so the caller can read REPORTID. Filter and date filter rows copy REPORTID from
     * this row rather than from rc, so they carry the same key the report row holds.
     */
    protected Row saveDataInDB(DataObject doObj, APIReportConfig rc) throws Exception {
        APIReportUtil apiReportUtil = APIReportUtil.getInstance();
        ReportUtil reportUtil = ReportUtil.getInstance();

        Row reportRow = new Row("CustomReport_Details");
        // A null report id leaves REPORTID unset on the row, which is the case for new and
        // duplicated reports.
        if (rc.getReportId() != null) {
            reportRow.set("REPORTID", rc.getReportId());
        }
        reportRow.set("REPORT_NAME", rc.getReportName());
        reportRow.set("REPORT_DESC", rc.getReportDesc());
        reportRow.set("MODULE_ID", rc.getModuleId());
        reportRow.set("FOLDER_ID", rc.getFolderId());
        reportRow.set("REPORT_TITLE", rc.getReportTitle(true));
        reportRow.set("REPORTTYPE_ID", rc.getReportTypeId());
        reportRow.set("IS_PUBLIC", rc.isPublic());
        reportRow.set("OWNERID", rc.getOwnerId());
        reportRow.set("CHART_ID", rc.getChartId());
        doObj.addRow(reportRow);

        ArrayList<CriteriaDetails> criteriaList = rc.getCriteriaList();
        if (criteriaList != null && criteriaList.size() > 0) {
            for (CriteriaDetails criteriaDetails : criteriaList) {
                // Skips null entries and columns that fail isValidColumnId. It also skips the date
                // filter column, because that column is stored in CustomReport_DateFilter below
                // rather than as an ordinary filter.
                if (criteriaDetails != null && (apiReportUtil.isValidColumnId(criteriaDetails.columnName) && !criteriaDetails.columnName.equals(rc.getDateFilterColumn()))) {
                    Row filterRow = new Row("CustomReportFilterColumns");
                    filterRow.set("REPORTID", reportRow.get("REPORTID"));
                    filterRow.set("COLUMN_NAME", criteriaDetails.columnName);
                    filterRow.set("CRITERIA_ID", criteriaDetails.criteriaID);
                    filterRow.set("CRITERIA_NAME", criteriaDetails.criteriaName);
                    filterRow.set("MATCH_TYPE", criteriaDetails.matchType);
                    // The value's text loses its first and last characters. For a JSONArray whose
                    // text is ["open","closed"] this stores "open","closed", and getCriteriaFrom
                    // wraps it back in brackets to parse it. The text needs at least two
                    // characters or substring throws.
                    String value = criteriaDetails.value.toString();
                    value = value.substring(1, value.length() - 1);
                    // Looks up the Java type name of the criterion's field on the report entity,
                    // which decides whether the value is stored as milliseconds.
                    String colType = apiReportUtil.fieldTypeForReport(rc.getEntityName(), apiReportUtil.getQualifiedFieldName(rc.getEntityName(), criteriaDetails.columnName));
                    if ("java.sql.Time".equals(colType)) {
                        try {
                            // Time values are stored as milliseconds, and criteriaDetails.value in
                            // the config is overwritten too. If the conversion fails, the message
                            // is logged and the raw text is stored unchanged.
                            criteriaDetails.value = reportUtil.convertToMS(value);
                            value = String.valueOf(criteriaDetails.value);
                        } catch (Exception e) {
                            logger.log(Level.INFO, "API Report :: Error in converting to time :{0}", value);
                        }
                    }
                    filterRow.set("VALUE", value);
                    doObj.addRow(filterRow);
                }
            }
        }

        // A date filter row is written only when the config names a valid date filter column.
        if (apiReportUtil.isValidColumnId(rc.getDateFilterColumn())) {
            Row dateFilterRow = new Row("CustomReport_DateFilter");
            dateFilterRow.set("REPORTID", reportRow.get("REPORTID"));
            dateFilterRow.set("COLUMN_NAME", rc.getDateFilterColumn());
            dateFilterRow.set("DATEFILTERTYPE", rc.getPreDateFilterType());
            // Predefined filters store only TIME_CHOICE as an integer. Any other type stores
            // FROM_DATE and TO_DATE as long values, with the to-date taken at "DayEnd".
            if ("predefined".equals(rc.getPreDateFilterType())) {
                dateFilterRow.set("TIME_CHOICE", Integer.valueOf(rc.getDateFilterType()));
            } else {
                dateFilterRow.set("FROM_DATE", ReportUtil.getInstance().getDateLongValue(rc.getPreFromDate()));
                dateFilterRow.set("TO_DATE", ReportUtil.getInstance().getDateLongValue(rc.getPreToDate(), "DayEnd"));
            }
            doObj.addRow(dateFilterRow);
        }
        return reportRow;
    }

    /**
     * Handles new, edited and duplicated reports, then writes the outcome to the response as plain
     * text. The steps are ordered: load the existing schedule and widget data, build the rows,
     * save them, then run the follow-ups that depend on the saved REPORTID.
     */
    public void saveReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean isDuplicate) throws Exception {
        final APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(req, null, -1);
        // Clearing the id makes a duplicate go through the new-report path, so it gets its own
        // REPORTID and no schedule or widget data is copied.
        if (isDuplicate) {
            rc.setReportId(null);
            rc.setFreshReport(true);
        }

        Long reportId = rc.getReportId();
        ResourcesUtil resourcesUtil = ResourcesUtil.getInstance();
        ReportDataUtil reportDataUtil = ReportDataUtil.getInstance();
        Long reportOwnerId = userId;

        DataObject widgetDetailsDO = resourcesUtil.constructDataObject();

        boolean isEditedReport = false;
        DataObject reportScheduleMappingDO = null;

        // Both null and -1 mean a new report. Otherwise the schedule mapping and widget details
        // are loaded before saving so they can be reattached to the saved report.
        if (reportId != null && !reportId.equals(-1L)) {
            isEditedReport = true;
            reportScheduleMappingDO = ReportUtil.getInstance().getReportScheduleMappingDO(reportId);
            widgetDetailsDO = reportDataUtil.getWidgetDetailsDO(reportId);

            // When canDeleteOrScheduleReport returns "-1" the owner becomes -1. Otherwise the
            // stored OWNERID is kept, so the editing user does not take ownership.
            if ("-1".equals(ReportUtil.getInstance().canDeleteOrScheduleReport(reportId, userId, Boolean.TRUE))) {
                reportOwnerId = -1L;
            } else {
                reportOwnerId = Long.parseLong(DBUtilities.getInstance().getSingleValueForField("CustomReport_Details", "REPORTID", rc.getReportId().toString(), "OWNERID"));
            }
        }

        DataObject DO = resourcesUtil.constructDataObject();

        // Request parameters override these config fields. folderId must be a numeric string or
        // new Long throws before anything is saved.
        rc.setReportName(req.getParameter("reportName"));
        rc.setReportDesc(req.getParameter("desc"));
        rc.setFolderId(new Long(req.getParameter("folderId")));
        rc.setPublic("public".equals(req.getParameter("ispublic")));
        rc.setReportTitle(req.getParameter("reportName"));
        rc.setOwnerId(reportOwnerId);

        Row reportRow = new Row();

        // Row building is chosen by report type; a config that is neither tabular nor matrix
        // leaves an empty Row.
        if (rc.isTabularReport()) {
            reportRow = APITabularReportData.getInstance().saveDataInDB(DO, rc);
        } else if (rc.isMatrixReport()) {
            reportRow = APIMatrixReportData.getInstance().saveDataInDB(DO, rc);
        }

        String status = "success";

        // The existing schedule mappings are pointed at the saved report's REPORTID and appended,
        // so they are saved in the same transaction as the report.
        if (reportScheduleMappingDO != null && !reportScheduleMappingDO.isEmpty()) {
            reportScheduleMappingDO.set("ReportScheduleMapping", "REPORTID", reportRow.get("REPORTID"));
            DO.append(reportScheduleMappingDO);
        }

        // A failure is not rethrown. Its message replaces "success" as the status, and the
        // follow-ups below that check the status are skipped.
        try {
            DataObject dObj = reportDataUtil.saveReportUsingTransaction(userId, reportId, DO, req, isEditedReport);
            // The saved DataObject holds the report id assigned at save time, which is the only
            // source of the id for new and duplicated reports. The id is also remembered as the
            // "<userId>_reportId" user property.
            if (dObj.containsTable("CustomReport_Details")) {
                reportId = (Long) dObj.getFirstRow("CustomReport_Details").get("REPORTID");
                rc.setReportId(reportId);
                ReportUtil.getInstance().setUserReportProperties(userId + "_reportId", reportId);
            }
            if (isDuplicate) {
                ReportUtil.getInstance().renameJasper(dObj, userId, true);
            } else {
                ReportUtil.getInstance().renameJasper(dObj, userId, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = ex.getMessage();
        }
        // For new reports widgetDetailsDO is the freshly constructed DataObject from above.
        // Widgets are registered as private when the report is not public.
        if (widgetDetailsDO != null && "success".equals(status)) {
            ReportDataUtil.getInstance().addWidgetDetailsToSavedReport(widgetDetailsDO, !rc.isPublic(), userId);
        }
        // Reads the report back through getReportInformation; an empty map, meaning the id is not
        // among the known reports, suppresses the mail.
        HashMap prevConfig = getReportInformation(reportId);
        if ("success".equals(status) && !prevConfig.isEmpty()) {
            ReportUtil.getInstance().sendMailNotification(prevConfig, Boolean.TRUE.booleanValue(), userId);
        }
        res.setContentType("text/plain");
        PrintWriter pout = res.getWriter();
        // Writes status, id, the literal true and getAsStr joined by underscores. A successful
        // save of report 42 gives "success_42_true_" followed by that string, and a failure puts
        // the exception message in the first part.
        pout.print(status + "_" + rc.getReportId() + "_" + true + "_" + rc.getAsStr());
        pout.close();
        // Runs even after a failed save. The folder id must be a key of the returned map, or the
        // toString call throws after the response is already closed.
        HashMap hashFolderNames = ReportDataUtil.getInstance().getFolderNames(rc.getFolderId());
        ReportUtil.getInstance().removeUserProperty(userId + "_editedReport");
        String folder_Name = hashFolderNames.get(rc.getFolderId().toString()).toString();
        if ("success".equals(status)) {
            // The system log entry is written only for a successful save.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Report Added\nReport ID:" + rc.getReportId() + "\nReport Name: " + rc.getReportName() + "\nFolder ID: " + rc.getFolderId() + "\nFolder Name: " + folder_Name, "Report Added", 2, 1);
        }
    }

    public void showReportSavePage(HttpServletRequest req) throws Exception {
        // Only builds the config from the request; the returned config is not kept here.
        APIReportConfig.getInstance().getAPIReportConfig(req, null, -1);
    }

    public void showDuplicateReportPage(HttpServletRequest req) throws Exception {
        APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(req, null, -1);

        // Suggests a name ending in a random number from 0 to 100. For a report named Open Tickets
        // this gives something like "Copy of Open Tickets_37".
        req.setAttribute("duplicateReportName", "Copy of " + rc.getReportName() + "_" + Math.round(Math.random() * 100));
    }

    /**
     * The query starts from CustomReport_Details and joins the child table where its
     * childPKColumnName matches REPORTID. Callers then add their own criteria and select columns.
     */
    public SelectQueryImpl getBaseTableAsJoinInSQ(String childTableName, String childPKColumnName) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        String[] bs1 = {"REPORTID"};
        String[] rf1 = {childPKColumnName};
        Join join1 = new Join("CustomReport_Details", childTableName, bs1, rf1, 2);
        sql.addJoin(join1);
        return sql;
    }

    /**
     * Returns the report's display columns in ascending COLUMN_ORDER, taking COLUMN_NAME for
     * API-supported reports and COLUMN_ID otherwise. It returns null rather than an empty array
     * when no display column rows are found.
     */
    public Object[] getDisplayColumns(Long reportId, boolean isAPISupported) throws Exception {

        Object[] displayColumns = null;

        String columnName = isAPISupported ? "COLUMN_NAME" : "COLUMN_ID";
        SelectQueryImpl sql = getBaseTableAsJoinInSQ("CustomReport_DisplayCols", "REPORTID");
        Column column1 = Column.getColumn("CustomReport_DisplayCols", "REPORTID");
        Criteria cri = new Criteria(column1, reportId, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "DISPLAY_COLID"));
        sql.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "COLUMN_ID"));
        sql.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "COLUMN_NAME"));
        sql.addSortColumn(new SortColumn("CustomReport_DisplayCols", "COLUMN_ORDER", true));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_DisplayCols")) {
            // The array is sized from the row count, so the loop fills every slot.
            displayColumns = new Object[dObject.size("CustomReport_DisplayCols")];
            int i = 0;
            for (Iterator it = dObject.getRows("CustomReport_DisplayCols"); it.hasNext();) {
                Row userRow = (Row) it.next();
                displayColumns[i++] = userRow.get(columnName);
            }
        }
        return displayColumns;
    }

    /**
     * Copies the cached report's fields into a new map. If the report id is not among the cached
     * reports it returns an empty map, which callers check with isEmpty. REPORT_NAME,
     * REPORTTYPE_ID, IS_PUBLIC and REPORT_TITLE are converted without a null check, so they must
     * be present.
     */
    public HashMap<String, Object> getReportInformation(Long reportId) throws Exception {
        HashMap report = (HashMap) ReportDataUtil.getInstance().getReports().get(reportId);
        HashMap<String, Object> hash = new HashMap<String, Object>();
        if (report != null) {
            hash.put("REPORTID", reportId);
            hash.put("REPORT_NAME", report.get("REPORT_NAME").toString());
            if (report.get("REPORT_DESC") != null) {
                hash.put("REPORT_DESC", report.get("REPORT_DESC").toString());
            }
            hash.put("MODULE_ID", report.get("MODULE_ID"));
            hash.put("FOLDER_ID", report.get("FOLDER_ID"));
            hash.put("REPORTTYPE_ID", report.get("REPORTTYPE_ID").toString());
            hash.put("IS_PUBLIC", report.get("IS_PUBLIC").toString());
            hash.put("HELPDESKID", report.get("HELPDESKID"));
            if (report.get("OWNERID") != null) {
                hash.put("OWNERID", report.get("OWNERID").toString());
            }
            hash.put("REPORT_TITLE", report.get("REPORT_TITLE").toString());
            if (report.get("CHART_ID") != null) {
                hash.put("CHART_ID", report.get("CHART_ID"));
            }
        }
        return hash;
    }

    /**
     * Fills the date filter into either a CoreReportDesigner, which takes the numeric COLUMN_ID,
     * or an APIReportConfig, which takes COLUMN_NAME. Any other object fails the cast. Nothing
     * changes when no date filter row exists.
     */
    public void setDateFilterData(Long reportId, Object obj) throws Exception {
        SelectQueryImpl sql = getBaseTableAsJoinInSQ("CustomReport_DateFilter", "REPORTID");
        Column column1 = new Column("CustomReport_DateFilter", "REPORTID");
        Criteria cri = new Criteria(column1, reportId, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(new Column("CustomReport_DateFilter", "*"));
        DataObject dObject = ResourcesUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_DateFilter")) {
            for (Iterator it = dObject.getRows("CustomReport_DateFilter"); it.hasNext();) {
                Row userRow = (Row) it.next();
                if (obj instanceof CoreReportDesigner) {
                    CoreReportDesigner crd = (CoreReportDesigner) obj;

                    crd.setDateFilterColumn(userRow.getLong("COLUMN_ID"));
                    if ("predefined".equals(userRow.getString("DATEFILTERTYPE"))) {
                        crd.setDateFilterType(userRow.get("TIME_CHOICE").toString());
                        crd.setPreDateFilterType(userRow.getString("DATEFILTERTYPE"));
                    } else {
                        // Every stored type other than "predefined" is loaded back as
                        // "customized", and the from and to dates are passed on as the text of the
                        // stored values.
                        crd.setPreDateFilterType("customized");
                        crd.setPreFromDate(userRow.get("FROM_DATE").toString());
                        crd.setPreToDate(userRow.get("TO_DATE").toString());
                    }
                } else {
                    APIReportConfig rc = (APIReportConfig) obj;

                    rc.setDateFilterColumn(userRow.getString("COLUMN_NAME"));
                    if ("predefined".equals(userRow.getString("DATEFILTERTYPE"))) {
                        rc.setDateFilterType(Integer.parseInt(userRow.get("TIME_CHOICE").toString()));
                        rc.setPreDateFilterType(userRow.getString("DATEFILTERTYPE"));
                    } else {
                        rc.setPreDateFilterType("customized");
                        rc.setPreFromDate(userRow.get("FROM_DATE").toString());
                        rc.setPreToDate(userRow.get("TO_DATE").toString());
                    }
                }
                // Only the first date filter row is applied.
                break;
            }
        }
    }

    /**
     * Rebuilds the criteria saved by saveDataInDB in FILTERID order, so they come back in the
     * order the rows were added. It returns an empty list when the report has no filter rows.
     */
    public ArrayList<CriteriaDetails> getCriteriaFrom(Long reportId, String entityName) throws Exception {
        ArrayList<CriteriaDetails> criteriaList = new ArrayList<CriteriaDetails>();
        APIReportUtil apiReportUtil = APIReportUtil.getInstance();
        SelectQueryImpl sql = getBaseTableAsJoinInSQ("CustomReportFilterColumns", "REPORTID");
        Column column1 = Column.getColumn("CustomReportFilterColumns", "REPORTID");
        Criteria cri = new Criteria(column1, reportId, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "REPORTID"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "MATCH_TYPE"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "VALUE"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "CRITERIA_ID"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "CRITERIA_NAME"));
        sql.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_NAME"));
        sql.addSortColumn(new SortColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"), true));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReportFilterColumns")) {
            for (Iterator it = dObject.getRows("CustomReportFilterColumns"); it.hasNext();) {
                Row userRow = (Row) it.next();
                CriteriaDetails cd = new CriteriaDetails();
                cd.columnName = userRow.getString("COLUMN_NAME");
                cd.criteriaID = Integer.parseInt(userRow.get("CRITERIA_ID").toString());
                cd.matchType = userRow.getString("MATCH_TYPE");
                Object value = userRow.get("VALUE");
                // A null stored value becomes JSONObject.NULL, so later code sees a JSON null
                // rather than Java null.
                if (value == null) {
                    cd.value = JSONObject.NULL;
                } else {
                    try {
                        // Reverses the bracket stripping in saveDataInDB: "open","closed" becomes
                        // ["open","closed"]. Text that does not parse as a JSON array is split by
                        // ReportUtil.parseString instead, and each piece becomes an array element.
                        cd.value = new JSONArray("[" + value + "]");
                    } catch (JSONException e) {
                        ArrayList values = ReportUtil.getInstance().parseString((String) value);
                        JSONArray valuesArray = new JSONArray();
                        for (Object valueObj : values) {
                            valuesArray.put(valueObj);
                        }
                        cd.value = valuesArray;
                    }
                }
                long dataType = 0;
                String dt = apiReportUtil.fieldTypeForReport(entityName, apiReportUtil.getQualifiedFieldName(entityName, cd.columnName));
                // Only time and memory fields are converted. The codes 7 and 9 just pick the
                // conversion, and the default arm keeps 0 but cannot be reached because of this
                // check.
                if ("java.sql.Time".equals(dt) || "javax.lang.Memory".equals(dt)) {
                    dataType = switch (dt) {
                        case "java.sql.Time" ->
                            7L;
                        case "javax.lang.Memory" ->
                            9L;
                        default ->
                            dataType;
                    };

                    if (dataType == 7) {
                        // Time values come back from stored milliseconds through
                        // convertToTimeFormat. Memory values go through convertBytesToMB; both
                        // converters receive the text of the whole value array.
                        cd.value = apiReportUtil.convertToTimeFormat(cd.value.toString());
                    } else if (dataType == 9) {
                        cd.value = apiReportUtil.convertBytesToMB(cd.value.toString());
                    }
                }
                cd.criteriaName = userRow.getString("CRITERIA_NAME");
                criteriaList.add(cd);
            }
        }
        return criteriaList;
    }
}
