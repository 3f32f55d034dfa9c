/*
 * Holds the abstract contract for report generators together with static helpers that work on the
 * user's designer object from ReportUtil. getCriteriaColumns turns indexed filter parameters from
 * the request into an ordered list of CriteriaDetails. generateNextPage renders another page of
 * the designer's current report. The static generateReport opens a saved report: it clears the
 * user's properties, then stores the report id, which later makes the matrix runReport take its
 * saved path. It then dispatches on the reportType parameter to the tabular or matrix instance
 * generateReport.
 */
package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public abstract class ReportGenerator {

    /**
     * The shared ReportUtil instance for subclasses, used to obtain the user's designer object.
     */
    protected final ReportUtil reportUtil = ReportUtil.getInstance();

    /**
     * Example: parameters 2_filterColumn_7 and 1_filterColumn_4 give sorted indexes [1, 2], so id
     * 4 is read before id 7. Each criterion is kept only when its criteriaValue_<id> is not blank.
     */
    public static ArrayList getCriteriaColumns(HttpServletRequest req) throws Exception {

        HashMap<String, String> criIds = new LinkedHashMap<>();
        ArrayList<CriteriaDetails> criteriaDetails = new ArrayList<>();
        ArrayList<String> filterIndexes = new ArrayList<>();
        Enumeration e = req.getParameterNames();
        String param;
        // Filter parameters are named <index>_filterColumn_<id>
        while (e.hasMoreElements()) {
            param = (String) e.nextElement();
            if (param != null && param.contains("filterColumn_")) {
                // The index is the first part and the id the third. A name with fewer than three
                // parts after splitting throws ArrayIndexOutOfBoundsException.
                String[] tmpParams = param.split("_");
                criIds.put(tmpParams[0], tmpParams[2]);
                filterIndexes.add(tmpParams[0]);
            }
        }

        // A repeated index overwrites its id in the map but is still appended to filterIndexes.
        // Only the first colSize entries of filterIndexes are read.
        int colSize = criIds.size();
        if (colSize > 0) {
            Long indexes[] = new Long[colSize];
            for (int i = 0; i < colSize; i++) {
                // An index that is not numeric throws NumberFormatException.
                indexes[i] = new Long(filterIndexes.get(i));
            }
            // The indexes are sorted as numbers, not text, so 10 comes after 9.
            Arrays.sort(indexes);

            for (int i = 0; i < colSize; i++) {
                String criteriaValue = req.getParameter("criteriaValue_" + criIds.get(indexes[i].toString()));
                if (criteriaValue != null && !"".equals(criteriaValue.trim())) {
                    String theStr = indexes[i] + "_filterColumn_" + criIds.get(indexes[i].toString());
                    String filterColumn = req.getParameter(theStr);
                    CriteriaDetails cds = new CriteriaDetails();
                    // If the filter column parameter is absent, the column id becomes -1.
                    cds.columnID = filterColumn == null ? new Long(-1) : new Long(filterColumn);
                    cds.criteriaID = req.getParameter("selectCriteria_" + criIds.get(indexes[i].toString()));
                    cds.value = criteriaValue;
                    // Only the entry at the last sorted position is forced to "and". If that entry
                    // is skipped for a blank value, the kept entry before it still uses its
                    // matchType from the request.
                    if (i != colSize - 1) {
                        cds.matchType = req.getParameter("matchType_" + criIds.get(indexes[i].toString()));
                    } else {
                        cds.matchType = "and";
                    }
                    criteriaDetails.add(cds);
                }
            }
        }

        return criteriaDetails;
    }

    /**
     * Reuses the user's designer and renders the page the request names. Folder details are added
     * only when the properties hold a reportId.
     */
    public static void generateNextPage(Long userId, HttpServletRequest req) throws Exception {

        ReportUtil reportUtil = ReportUtil.getInstance();

        CoreReportDesigner crd = ReportUtil.getInstance().getDesignerObject(userId, req);
        Properties prop = reportUtil.getProperties(req);
        // Properties rejects null values, so the request must carry both the TOTAL_PAGES and
        // PAGE_INDEX parameters.
        prop.setProperty("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
        prop.setProperty("PAGE_INDEX", req.getParameter("PAGE_INDEX"));
        req.setAttribute("TOTAL_PAGES", req.getParameter("TOTAL_PAGES"));
        req.setAttribute("PAGE_INDEX", req.getParameter("PAGE_INDEX"));

        req.setAttribute("report", crd.getPage(req, prop));
        req.setAttribute("reportTypeId", reportUtil.getReportTypeId(crd.getReportType(), null));
        req.setAttribute("graph_view_status", crd.isChartAvailable());

        if (prop.getProperty("reportId") != null) {
            String folderId = ReportUtil.getInstance().getFolderID(prop.getProperty("reportId"));
            String folderIds[] = {folderId};
            req.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderIds));
        }
    }

    public abstract void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception;

    public abstract void generateReport(CoreReportDesigner crd, HttpServletRequest req, Properties prop) throws Exception;

    public static void generateReport(Long userId, HttpServletRequest req) throws Exception {

        ReportUtil reportUtil = ReportUtil.getInstance();

        // Clearing runs before the new report id is stored, so the id set below survives into
        // later runReport calls.
        reportUtil.clearUserProperties(userId);

        String report_id = req.getParameter("report_id");
        CoreReportDesigner crd = reportUtil.getDesignerObject(userId, req);
        // A missing or non-numeric report_id parameter throws NumberFormatException before any
        // report is generated.
        reportUtil.setUserReportProperties(userId + "_reportId", new Long(req.getParameter("report_id")));
        Properties prop = reportUtil.getProperties(req);
        final String reportType = req.getParameter("reportType");
        // For any other report type, no report attribute is set, but reportTypeId and folder
        // details are still added.
        if ("Tabular Reports".equals(reportType) || "Request Metrics Report".equals(reportType)) {
            TabularReportGenerator.getInstance().generateReport(crd, req, prop);
        } else if ("Matrix Reports".equals(reportType)) {
            MatrixReportGenerator.getInstance().generateReport(crd, req, prop);
        }

        reportUtil.showUserReportProperties();

        req.setAttribute("reportTypeId", reportUtil.getReportTypeId(crd.getReportType(), crd.getMatrixReportType()));
        String folderid = reportUtil.getFolderID(report_id);
        String folderids[] = {folderid};
        req.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderids));
    }
}
