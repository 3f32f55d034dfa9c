package com.adventnet.servicedesk.reports.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * The report designer's pages (/CustomReportHandler.do, ReportHandler over ReportRequestHandler,
 * as the CustomReportSettings row names them) and /api/v3/reports (ReportAPIHandler): a query report
 * run on the program's data (its request statuses) and exported (the
 * designer is the signed-in user's); a query on the old schema rewritten (OldSchemaReplacer, over the
 * SQL library's tree) and run; a tabular report on a module of the report tables (Report_Modules,
 * ReportSubModules, ReportColumnDetails) made, run and exported, the requests' module behind the licence.
 */
class ReportHandlerTest {

    @Test
    void theSchedulesPageSendsAUserWhoMayNotViewReportsToTheReportsHome() throws Exception {
        TestDatabase.open();
        // a user without the ViewReports role (the tests' session holds SDAdmin alone): the scheduler answers its failure page, the reports' folders
        String shown = Webapp.get("/ReportScheduler.do");
        assertTrue(shown.startsWith("200 ") && shown.contains("id=\"folder_names\""), shown);
    }

    @Test
    void aQueryReportIsRunOnTheRequestStatusesAndExported() throws Exception {
        TestDatabase.open();
        String query = URLEncoder.encode("SELECT STATUSNAME FROM StatusDefinition ORDER BY STATUSNAME", StandardCharsets.UTF_8);
        String shown = Webapp.get("/CustomReportHandler.do?module=run_query_editor_query&reportTitle=Statuses&query=" + query);
        assertTrue(shown.startsWith("200 ") && shown.contains("Resolved") && shown.contains("On Hold"), shown);

        String csv = Webapp.get("/CustomReportHandler.do?module=export&file_type=CSV");
        String pdf = Webapp.get("/CustomReportHandler.do?module=export&file_type=PDF");
        assertTrue(csv.startsWith("200 ") && csv.contains("Resolved"), csv);
        assertTrue(pdf.startsWith("200 %PDF"), pdf);
        // XMLExporter: the report's rows as XML
        String xml = Webapp.get("/CustomReportHandler.do?module=export&file_type=XML");
        assertTrue(xml.startsWith("200 <?xml") && xml.contains("<report>") && xml.contains("Resolved"), xml);
    }

    @Test
    void aQueryReportGroupedByItsOrderColumnCountsAColumn() throws Exception {
        TestDatabase.open();
        // grouped by its ORDER BY column (STATUSNAME), STATUSID counted in each group's footer (its variable reads the field SDFIELD_2)
        String query = URLEncoder.encode("SELECT STATUSNAME, STATUSID FROM StatusDefinition ORDER BY 1", StandardCharsets.UTF_8);
        String shown = Webapp.get("/CustomReportHandler.do?module=run_query_editor_query&reportTitle=Statuses&qcount=2&query=" + query);
        assertTrue(shown.startsWith("200 ") && shown.contains("Resolved"), shown);
    }

    @Test
    void aQueryIsRunThroughTheReportsAPI() throws Exception {
        TestDatabase.open();
        String input = URLEncoder.encode("{\"query\":\"SELECT STATUSNAME FROM StatusDefinition\"}", StandardCharsets.UTF_8);
        String run = Webapp.call("POST", "/api/v3/reports/_execute_query?input_data=" + input, Webapp.SIGNED_IN, "1");
        assertTrue(run.contains("\"status_code\":2000") && run.contains("{\"STATUSNAME\":\"Resolved\"}"), run);
    }

    @Test
    void aQueryOnTheOldSchemaIsRewrittenAndRun() throws Exception {
        TestDatabase.open();
        // HelpDeskCrew.TechnicianId is now PortalTechnicians.UserId (TableAndColumnNameChanger)
        String input = URLEncoder.encode("{\"query\":\"SELECT hdc.TechnicianId FROM HelpDeskCrew hdc WHERE hdc.TechnicianId IS NOT NULL\"}", StandardCharsets.UTF_8);
        String run = Webapp.call("POST", "/api/v3/reports/_execute_query?input_data=" + input, Webapp.SIGNED_IN, "1");
        assertTrue(run.contains("\"status_code\":2000") && run.contains("{\"USERID\":"), run);
    }

    @Test
    void aQueryThatIsNoSelectIsRefusedAndChangesNothing() throws Exception {
        TestDatabase.open();
        // a statement that is no SELECT fails to parse as a report's query, and is not run
        String delete = URLEncoder.encode("{\"query\":\"DELETE FROM StatusDefinition\"}", StandardCharsets.UTF_8);
        String refused = Webapp.call("POST", "/api/v3/reports/_execute_query?input_data=" + delete, Webapp.SIGNED_IN, "1");
        assertTrue(refused.contains("\"status_code\":4000"), refused);
        // an unclosed quote is a lexical error: the input is not valid (4001)
        String unclosed = URLEncoder.encode("{\"query\":\"SELECT STATUSNAME FROM StatusDefinition WHERE STATUSNAME = 'x\"}", StandardCharsets.UTF_8);
        String invalid = Webapp.call("POST", "/api/v3/reports/_execute_query?input_data=" + unclosed, Webapp.SIGNED_IN, "1");
        assertTrue(invalid.contains("\"status_code\":4001"), invalid);
        String shown = Webapp.get("/CustomReportHandler.do?module=run_query_editor_query&reportTitle=Statuses&query="
                + URLEncoder.encode("SELECT STATUSNAME FROM StatusDefinition", StandardCharsets.UTF_8));
        assertTrue(shown.contains("Resolved"), shown);
    }

    @Test
    void aTabularReportOnTheTasksIsRunAndExportedAndTheRequestsStayBehindTheLicence() throws Exception {
        TestDatabase.open();
        String title = "Report task " + System.nanoTime();
        long task = addTask(title);
        try {
            // the columns chosen: the task's id and title, its status and owner (joined tables), its creation date
            String shown = Webapp.get("/CustomReportHandler.do?module=show_input_page&reportType=Tabular+Reports&reportTitle=Tasks&moduleID="
                    + moduleId("sdp.reports.tasks"));
            assertTrue(shown.startsWith("200 ") && shown.contains("<h1>Reports</h1>"), shown);
            // (the title contains this one's: the report's one page, whatever other tasks the database holds)
            String report = Webapp.get("/CustomReportHandler.do?module=show_report_page&displayColumnList=13&displayColumnList=14"
                    + "&displayColumnList=21&displayColumnList=23&displayColumnList=15&1_filterColumn_1=14&selectCriteria_1=3&criteriaValue_1="
                    + URLEncoder.encode(title, StandardCharsets.UTF_8));
            assertTrue(report.contains("Pages: <span id=\"TOTAL_PAGES\">") && report.contains(title), report);
            // saved in a folder of its own, run again from there and exported, then deleted with its folder
            String folder = Webapp.get("/CustomReportHandler.do?module=create_new_folder&folder_desc=Tasks&folder_name=" + title.replace(' ', '+')).substring(4);
            String saved = Webapp.get("/CustomReportHandler.do?module=save_report_as&reportName=Tasks&desc=Tasks&ispublic=false&folderId="
                    + folder + "&folder_id=" + folder);
            assertTrue(saved.startsWith("200 success_"), saved);
            String reportId = saved.substring("200 success_".length()).trim();
            String run = Webapp.get("/CustomReportHandler.do?module=generate_report&reportType=Tabular+Reports&report_id=" + reportId);
            assertTrue(run.contains(title), run);
            String csv = Webapp.get("/CustomReportHandler.do?module=export&file_type=CSV&report_id=" + reportId);
            assertTrue(csv.contains("Task ID,Title,Task Status,Owner,Created Date") && csv.contains(task + "," + title + ","), csv);
            assertTrue(Webapp.get("/CustomReportHandler.do?module=delete_report&report_id=" + reportId).equals("200 " + reportId));
            Webapp.get("/CustomReportHandler.do?module=delete_folder&folder_id=" + folder);

            // no licence holds the requests: their module is not shown to the designer
            String requests = Webapp.get("/CustomReportHandler.do?module=show_input_page&reportType=Tabular+Reports&reportTitle=Requests&moduleID="
                    + moduleId("sdp.home.summary.allRequestsTitle"));
            assertTrue(requests.contains("You are not authorised"), requests);
        } finally {
            deleteTask(task);
        }
    }

    @Test
    void aTaskReportsBarChartIsDrawnSavedAndShownAsADashboardWidget() throws Exception {
        TestDatabase.open();
        String title = "Chart task " + System.nanoTime();
        long task = addTask(title);
        try {
            // from the reports' home (which forgets the report the designer ran before) to a new tasks report
            Webapp.get("/CustomReportHandler.do");
            Webapp.get("/CustomReportHandler.do?module=show_input_page&reportType=Tabular+Reports&reportTitle=Tasks&moduleID="
                    + moduleId("sdp.reports.tasks"));
            // the chart step offers the chart types (ReportChartTypes)
            String step = Webapp.get("/CustomReportHandler.do?module=show_graph_page&displayColumnList=13&displayColumnList=21");
            assertTrue(step.startsWith("200 ") && step.contains("id=\"chartTypes\""), step);
            // a bar chart (4) of the tasks by their status, drawn as a PNG
            Webapp.get("/CustomReportHandler.do?module=show_report_page&displayColumnList=13&displayColumnList=21"
                    + "&chartType=4&barXGroup1=21&barXGroup2=-1&barYCountColumn=-1");
            String chart = Webapp.get("/CustomReportHandler.do?module=graph_view&module_id=" + moduleId("sdp.reports.tasks"));
            assertTrue(chart.contains("<img id=\"report_image\" src=\"data:image/png;base64,iVBOR"), chart);
            // stacked by a second group, the priority: the chart's query groups by what it selects
            Webapp.get("/CustomReportHandler.do?module=show_report_page&displayColumnList=13&displayColumnList=21"
                    + "&chartType=6&barXGroup1=21&barXGroup2=22&barYCountColumn=13");
            String stacked = Webapp.get("/CustomReportHandler.do?module=graph_view&module_id=" + moduleId("sdp.reports.tasks"));
            assertTrue(stacked.contains("<img id=\"report_image\" src=\"data:image/png;base64,iVBOR"), stacked);
            Webapp.get("/CustomReportHandler.do?module=show_report_page&displayColumnList=13&displayColumnList=21"
                    + "&chartType=4&barXGroup1=21&barXGroup2=-1&barYCountColumn=-1");
            // saved with its chart, made a widget, and the widget's chart data read from the saved report (a bar a status, in
            // series when the tasks hold more than one)
            String folder = Webapp.get("/CustomReportHandler.do?module=create_new_folder&folder_desc=Charts&folder_name=" + title.replace(' ', '+')).substring(4);
            String saved = Webapp.get("/CustomReportHandler.do?module=save_report_as&reportName=Chart&desc=Chart&ispublic=true&folderId="
                    + folder + "&folder_id=" + folder);
            assertTrue(saved.startsWith("200 success_"), saved);
            String reportId = saved.substring("200 success_".length()).trim();
            String widget = Webapp.get("/CustomReportHandler.do?module=makeAsWidget&isPublic=true&widget_name=Chart&report_id=" + reportId);
            assertTrue(widget.startsWith("200 success:"), widget);
            String data = Webapp.get("/GenerateReportWidget.do?isFusionChart=true&report_id=" + reportId + "&widget_id="
                    + widget.substring("200 success:".length()).trim());
            assertTrue(data.startsWith("200 {") && data.matches("(?s).*\"graphType\":\"(MS)?Column2D\".*") && data.contains("\"label\":\"Task Status\""), data);
            Webapp.get("/CustomReportHandler.do?module=delete_report&report_id=" + reportId);
            Webapp.get("/CustomReportHandler.do?module=delete_folder&folder_id=" + folder);
        } finally {
            deleteTask(task);
        }
    }

    @Test
    void aReportThatFailsToSaveIsNotLoggedAsAdded() throws Exception {
        TestDatabase.open();
        // a summary report with no sub-reports chosen: its save fails, and the system log tells of no report added
        String name = "Unsaved " + System.nanoTime();
        Webapp.get("/CustomReportHandler.do?module=show_input_page&reportType=Summary+Reports&reportTitle=Tasks&moduleID="
                + moduleId("sdp.reports.tasks"));
        String folder = Webapp.get("/CustomReportHandler.do?module=create_new_folder&folder_desc=Tasks&folder_name=" + name.replace(' ', '+')).substring(4);
        String saved = Webapp.get("/CustomReportHandler.do?module=save_report_as&reportName=" + name.replace(' ', '+')
                + "&desc=Tasks&ispublic=false&folderId=" + folder + "&folder_id=" + folder);
        Webapp.get("/CustomReportHandler.do?module=delete_folder&folder_id=" + folder);
        assertTrue(saved.startsWith("200 ") && saved.trim().endsWith("_null"), saved);
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE LIKE ?")) {
            select.setString(1, "%Report Name: " + name + "%");
            try (ResultSet logged = select.executeQuery()) {
                logged.next();
                assertTrue(logged.getLong(1) == 0, "a report that was not saved is in the system log as added");
            }
        }
    }

    @Test
    void theAuditReportsPageListsTheAuditQueriesAndTheirDateColumns() throws Exception {
        TestDatabase.open();
        // the administrator signed in (the page asks the ViewInventoryWS role); QueryFilterColumn joined to the data types
        // (RDTDefinition) by its TYPE_ID
        Webapp.Session browser = new Webapp.Session(null);
        browser.send("GET", "/Login.jsp", null);
        browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String shown = browser.send("GET", "/AuditReportHandler.do?module=auditmainpage", null);
        assertTrue(shown.startsWith("200 ") && shown.contains("id=\"date_filters\"") && shown.contains("id=\"summary_reports\""), shown);
    }

    @Test
    void aTaskReportIsFilteredByItsTitleAndByItsCreationDate() throws Exception {
        TestDatabase.open();
        String title = "Filtered task " + System.nanoTime();
        long task = addTask(title);
        try {
            Webapp.get("/CustomReportHandler.do");
            Webapp.get("/CustomReportHandler.do?module=show_input_page&reportType=Tabular+Reports&reportTitle=Tasks&moduleID="
                    + moduleId("sdp.reports.tasks"));
            // the title's operators (ReportCriteria of the type String)
            String operators = Webapp.get("/CustomReportHandler.do?module=get_criteria_operator&column_id=14");
            assertTrue(operators.contains("criteria_type='String'") && operators.contains("criteria_id=\"3\" criteria_name=\"contains\""), operators);
            // the title contains (3) the task's, and the creation date in this year (11) or in the last (12)
            String report = "/CustomReportHandler.do?module=show_report_page&displayColumnList=13&displayColumnList=14"
                    + "&1_filterColumn_1=14&selectCriteria_1=3&criteriaValue_1=" + URLEncoder.encode(title, StandardCharsets.UTF_8)
                    + "&dateFilterColumn=15&preDateFilterType=predefined&dateFilterType=";
            String thisYear = Webapp.get(report + "11");
            assertTrue(thisYear.contains(title), thisYear);
            String lastYear = Webapp.get(report + "12");
            assertTrue(lastYear.startsWith("200 ") && lastYear.contains("Pages: ") && !lastYear.contains(title), lastYear);
            String otherTitle = Webapp.get(report.replace("criteriaValue_1=", "criteriaValue_1=x") + "11");
            assertTrue(otherTitle.contains("Pages: ") && !otherTitle.contains(title), otherTitle);
        } finally {
            deleteTask(task);
        }
    }

    @Test
    void aTaskReportFilteredByTaskIdsItIsNotLeavesThoseTasksOut() throws Exception {
        TestDatabase.open();
        String title = "Excluded task " + System.nanoTime();
        long first = addTask(title + " one");
        long second = addTask(title + " two");
        long third = addTask(title + " three");
        try {
            Webapp.get("/CustomReportHandler.do");
            Webapp.get("/CustomReportHandler.do?module=show_input_page&reportType=Tabular+Reports&reportTitle=Tasks&moduleID="
                    + moduleId("sdp.reports.tasks"));
            // the title contains (3) the three tasks', and the task id is not (8) the first's or the second's
            String report = Webapp.get("/CustomReportHandler.do?module=show_report_page&displayColumnList=13&displayColumnList=14"
                    + "&1_filterColumn_1=14&selectCriteria_1=3&matchType_1=and&criteriaValue_1=" + URLEncoder.encode(title, StandardCharsets.UTF_8)
                    + "&2_filterColumn_2=13&selectCriteria_2=8&criteriaValue_2=" + first + "," + second);
            assertTrue(report.contains(title + " three") && !report.contains(title + " one") && !report.contains(title + " two"), report);
        } finally {
            deleteTask(first);
            deleteTask(second);
            deleteTask(third);
        }
    }

    @Test
    void theReportSettingsPageShowsTheDesignersSettings() throws Exception {
        TestDatabase.open();
        // ReportModuleConfiguration read keyed by its primary key (ReportUtil.getHashFromCache)
        String shown = Webapp.get("/CustomReportHandler.do?module=custom_settings");
        assertTrue(shown.startsWith("200 ") && shown.contains("id=\"settings\""), shown);
    }

    /** A task of this title, created now. */
    private static long addTask(String title) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO TaskDetails (TITLE, CREATEDDATE) VALUES (?, ?) RETURNING TASKID")) {
            insert.setString(1, title);
            insert.setLong(2, System.currentTimeMillis());
            try (ResultSet added = insert.executeQuery()) {
                added.next();
                return added.getLong(1);
            }
        }
    }

    private static void deleteTask(long task) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement delete = connection.prepareStatement("DELETE FROM TaskDetails WHERE TASKID = ?")) {
            delete.setLong(1, task);
            delete.executeUpdate();
        }
    }

    private static long moduleId(String name) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT MODULE_ID FROM Report_Modules WHERE MODULE_NAME = ?")) {
            select.setString(1, name);
            try (ResultSet module = select.executeQuery()) {
                module.next();
                return module.getLong(1);
            }
        }
    }
}
