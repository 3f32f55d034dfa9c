/*
 * Builds matrix reports by copying settings from a custom report form onto the designer object
 * that ReportUtil returns for the user, then placing the generated report on the request.
 * runReport chooses between two paths according to whether a report id is stored for the user.
 * Both paths copy layout settings: either five group columns and five groups for the "advanced"
 * type, or a top and left column for any other type. Both then generate the report, turn off graph
 * view and set the user's freshReport flag. The static ReportGenerator.generateReport opens a
 * saved report through the instance generateReport, which uses the designer's compiled-Jasper
 * method.
 */
package com.calvodex.servicedesk.reports.generate;

import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class MatrixReportGenerator extends ReportGenerator {

    /**
     * Created on the first getInstance call and reused after that, so every caller shares one
     * generator.
     */
    private static MatrixReportGenerator matrixReportGenerator = null;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private MatrixReportGenerator() {
    }

    public static MatrixReportGenerator getInstance() {
        if (matrixReportGenerator == null) {
            matrixReportGenerator = new MatrixReportGenerator();
        }
        return matrixReportGenerator;
    }

    /**
     * Runs when no report id is stored for the user. Unlike the saved path, it always rebuilds the
     * filter criteria from the request.
     */
    private void runFreshReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {

		CoreReportDesigner crd = reportUtil.getDesignerObject(userId, req);

		crd.setCriteriaDetails(getCriteriaColumns(req));

		// A date filter column of -1 means none was chosen. A value that is not numeric throws
		// NumberFormatException and the report is not generated.
		if (crf.getDateFilterColumn() != null && Long.parseLong(crf.getDateFilterColumn().toString()) != -1) {
			crd.setDateFilterColumn(Long.parseLong(crf.getDateFilterColumn().toString()));
			crd.setDateFilterType(crf.getDateFilterType());
			crd.setPreDateFilterType(crf.getPreDateFilterType());
			crd.setPreFromDate(crf.getPreFromDate());
			crd.setPreToDate(crf.getPreToDate());
		} else {
			// Without a date filter, the per-user date filter properties stored under keys
			// prefixed with the user id are removed, so values from an earlier run are not kept
			// under those keys.
			ReportUtil.getInstance().removeUserProperty(userId + "_dateFilterColumn");
			ReportUtil.getInstance().removeUserProperty(userId + "_dateFilterType");
			ReportUtil.getInstance().removeUserProperty(userId + "_preDateFilterType");
			ReportUtil.getInstance().removeUserProperty(userId + "_preFromDate");
			ReportUtil.getInstance().removeUserProperty(userId + "_preToDate");
		}
		crd.setMatrixReportType(crf.getMatrixReportType());
		// Only the exact text "advanced" selects the five-level layout; null or any other value
		// takes the simple branch.
		if ("advanced".equals(crf.getMatrixReportType())) {
			// Each group column and group must be non-null and numeric. Otherwise toString or
			// parseLong throws and the report is not generated.
			crd.setMatrixGroupColumn1(Long.parseLong(crf.getMatrixGroupColumn1().toString()));
			crd.setMatrixGroupColumn2(Long.parseLong(crf.getMatrixGroupColumn2().toString()));
			crd.setMatrixGroupColumn3(Long.parseLong(crf.getMatrixGroupColumn3().toString()));
			crd.setMatrixGroupColumn4(Long.parseLong(crf.getMatrixGroupColumn4().toString()));
			crd.setMatrixGroupColumn5(Long.parseLong(crf.getMatrixGroupColumn5().toString()));
			crd.setMatrixGroup1(Long.parseLong(crf.getMatrixGroup1().toString()));
			crd.setMatrixGroup2(Long.parseLong(crf.getMatrixGroup2().toString()));
			crd.setMatrixGroup3(Long.parseLong(crf.getMatrixGroup3().toString()));
			crd.setMatrixGroup4(Long.parseLong(crf.getMatrixGroup4().toString()));
			crd.setMatrixGroup5(Long.parseLong(crf.getMatrixGroup5().toString()));
			// Example: groups 10, 20, -1, -1, -1 with no count column make 20 the count column.
			// When every deeper group is -1, group 1 is used even if it is also -1.
			if (crf.getMatrixCountColumn() == null || "-1".equals(crf.getMatrixCountColumn())) {
				// No count column chosen: fall back to the deepest selected group
				if (crf.getMatrixGroup5() != null && !"-1".equals(crf.getMatrixGroup5())) {
					crd.setMatrixCountColumn(Long.parseLong(crf.getMatrixGroup5().toString()));
				} else if (crf.getMatrixGroup4() != null && !"-1".equals(crf.getMatrixGroup4())) {
					crd.setMatrixCountColumn(Long.parseLong(crf.getMatrixGroup4().toString()));
				} else if (crf.getMatrixGroup3() != null && !"-1".equals(crf.getMatrixGroup3())) {
					crd.setMatrixCountColumn(Long.parseLong(crf.getMatrixGroup3().toString()));
				} else if (crf.getMatrixGroup2() != null && !"-1".equals(crf.getMatrixGroup2())) {
					crd.setMatrixCountColumn(Long.parseLong(crf.getMatrixGroup2().toString()));
				} else {
					crd.setMatrixCountColumn(Long.parseLong(crf.getMatrixGroup1().toString()));
				}
				// A group column can only be counted, so the form's summary type is overwritten
				// with Count. The setMatrixSummaryType call below then passes Count to the
				// designer.
				crf.setMatrixSummaryType("Count");
			} else {
				crd.setMatrixCountColumn(Long.parseLong(crf.getMatrixCountColumn().toString()));
			}
			crd.setMatrixSummaryType(crf.getMatrixSummaryType());
			crd.setMatrixColumnGroupBy1(crf.getMatrixColumnGroupBy1());
			crd.setMatrixColumnGroupBy2(crf.getMatrixColumnGroupBy2());
			crd.setMatrixColumnGroupBy3(crf.getMatrixColumnGroupBy3());
			crd.setMatrixColumnGroupBy4(crf.getMatrixColumnGroupBy4());
			crd.setMatrixColumnGroupBy5(crf.getMatrixColumnGroupBy5());
		} else {
			crd.setSimpleTopColumn(Long.parseLong(crf.getSimpleTopColumn().toString()));
			crd.setSimpleLeftColumn(Long.parseLong(crf.getSimpleLeftColumn().toString()));
			// A simple count column of -1 falls back to the left column. The form itself is
			// updated, so the parse on the next step reads the left column.
			if ("-1".equals(crf.getSimpleMatrixCountColumn())) {
				crf.setSimpleMatrixCountColumn(crf.getSimpleLeftColumn());
			}

			crd.setSimpleMatrixCountColumn(Long.parseLong(crf.getSimpleMatrixCountColumn().toString()));
			crd.setSimpleMatrixSummaryType(crf.getSimpleMatrixSummaryType());
		}

		Properties prop = ReportUtil.getInstance().getProperties(req);
		// The designer's own generateMatrixReport builds the report from the request and the
		// properties for this request. The result is stored under the "report" attribute.
		req.setAttribute("report", crd.generateMatrixReport(req, prop));
		req.setAttribute("graph_view_status", "false");
		ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", true);
    }

    /**
     * Runs when a report id is stored for the user. Criteria and the date filter are rebuilt only
     * when the request carries a filterEnabled parameter; without it, this method makes no
     * criteria or date filter calls on the designer.
     */
    public void runSavedReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {

		CoreReportDesigner crd = reportUtil.getDesignerObject(userId, req);

		if (req.getParameter("filterEnabled") != null) {
			crd.setCriteriaDetails(getCriteriaColumns(req));
			Object dateFilterColumn = crf.getDateFilterColumn();
			if (dateFilterColumn != null && Long.parseLong(dateFilterColumn.toString()) != -1) {
				crd.setDateFilterColumn(Long.parseLong(crf.getDateFilterColumn().toString()));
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

		// The layout settings match the fresh path, except that each group column is set next to
		// its group-by value.
		crd.setMatrixReportType(crf.getMatrixReportType());
		if ("advanced".equals(crf.getMatrixReportType())) {
			crd.setMatrixGroup1(Long.parseLong(crf.getMatrixGroup1().toString()));
			crd.setMatrixGroup2(Long.parseLong(crf.getMatrixGroup2().toString()));
			crd.setMatrixGroup3(Long.parseLong(crf.getMatrixGroup3().toString()));
			crd.setMatrixGroup4(Long.parseLong(crf.getMatrixGroup4().toString()));
			crd.setMatrixGroup5(Long.parseLong(crf.getMatrixGroup5().toString()));
			if (crf.getMatrixCountColumn() == null || "-1".equals(crf.getMatrixCountColumn())) {
				// No count column chosen: fall back to the deepest selected group
				if (crf.getMatrixGroup5() != null && !"-1".equals(crf.getMatrixGroup5())) {
					crd.setMatrixCountColumn(Long.parseLong(crf.getMatrixGroup5().toString()));
				} else if (crf.getMatrixGroup4() != null && !"-1".equals(crf.getMatrixGroup4())) {
					crd.setMatrixCountColumn(Long.parseLong(crf.getMatrixGroup4().toString()));
				} else if (crf.getMatrixGroup3() != null && !"-1".equals(crf.getMatrixGroup3())) {
					crd.setMatrixCountColumn(Long.parseLong(crf.getMatrixGroup3().toString()));
				} else if (crf.getMatrixGroup2() != null && !"-1".equals(crf.getMatrixGroup2())) {
					crd.setMatrixCountColumn(Long.parseLong(crf.getMatrixGroup2().toString()));
				} else {
					crd.setMatrixCountColumn(Long.parseLong(crf.getMatrixGroup1().toString()));
				}
				crf.setMatrixSummaryType("Count");
			} else {
				crd.setMatrixCountColumn(Long.parseLong(crf.getMatrixCountColumn().toString()));
			}
			crd.setMatrixSummaryType(crf.getMatrixSummaryType());
			// As in the fresh path, all five group columns must be non-null and numeric.
			crd.setMatrixGroupColumn1(Long.parseLong(crf.getMatrixGroupColumn1().toString()));
			crd.setMatrixColumnGroupBy1(crf.getMatrixColumnGroupBy1());
			crd.setMatrixGroupColumn2(Long.parseLong(crf.getMatrixGroupColumn2().toString()));
			crd.setMatrixColumnGroupBy2(crf.getMatrixColumnGroupBy2());
			crd.setMatrixGroupColumn3(Long.parseLong(crf.getMatrixGroupColumn3().toString()));
			crd.setMatrixColumnGroupBy3(crf.getMatrixColumnGroupBy3());
			crd.setMatrixGroupColumn4(Long.parseLong(crf.getMatrixGroupColumn4().toString()));
			crd.setMatrixColumnGroupBy4(crf.getMatrixColumnGroupBy4());
			crd.setMatrixGroupColumn5(Long.parseLong(crf.getMatrixGroupColumn5().toString()));
			crd.setMatrixColumnGroupBy5(crf.getMatrixColumnGroupBy5());
		} else {
			crd.setSimpleTopColumn(Long.parseLong(crf.getSimpleTopColumn().toString()));
			crd.setSimpleLeftColumn(Long.parseLong(crf.getSimpleLeftColumn().toString()));
			// This matches a stored value of -1, whether held as a Long or as text.
			if ("-1".equals(String.valueOf(crf.getSimpleMatrixCountColumn()))) {
				crf.setSimpleMatrixCountColumn(crf.getSimpleLeftColumn());
			}
			crd.setSimpleMatrixCountColumn(Long.parseLong(crf.getSimpleMatrixCountColumn().toString()));
			crd.setSimpleMatrixSummaryType(crf.getSimpleMatrixSummaryType());
		}
		Properties prop = ReportUtil.getInstance().getProperties(req);
		req.setAttribute("report", crd.generateMatrixReport(req, prop));
		req.setAttribute("graph_view_status", "false");
		// Boolean.TRUE stores the same flag value that the fresh path stores through autoboxing of
		// true.
		ReportUtil.getInstance().setUserReportProperties(userId + "_freshReport", Boolean.TRUE);
    }

    @Override
    public void runReport(Long userId, HttpServletRequest req, CustomReportHandlerForm crf) throws Exception {

        // The report id is stored by the static ReportGenerator.generateReport when a saved report
        // is opened. If it is null, the report is run as a new one.
        Long reportId = (Long) ReportUtil.getInstance().getUserReportProperties(userId + "_reportId");
        if (reportId == null) {
            runFreshReport(userId, req, crf);
        } else {
            runSavedReport(userId, req, crf);
        }
    }

    @Override
    public void generateReport(CoreReportDesigner crd, HttpServletRequest req, Properties prop) throws Exception {
        // Used only when a saved matrix report is opened through ReportGenerator.generateReport,
        // with a designer and properties that the caller has already prepared.
        req.setAttribute("report", crd.generateMatrixReportCompiledJasper(req, prop));
    }

}
