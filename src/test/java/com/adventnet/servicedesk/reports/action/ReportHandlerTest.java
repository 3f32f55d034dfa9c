package com.adventnet.servicedesk.reports.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The report designer's pages (/CustomReportHandler.do, ReportHandler over ReportRequestHandler,
 * as the CustomReportSettings row names them) and /api/v3/reports (ReportAPIHandler): a query report
 * run on the program's data (its request statuses) and exported (the
 * designer is the signed-in user's).
 */
class ReportHandlerTest {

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
    void aQueryIsRunThroughTheReportsAPI() throws Exception {
        TestDatabase.open();
        String input = URLEncoder.encode("{\"query\":\"SELECT STATUSNAME FROM StatusDefinition\"}", StandardCharsets.UTF_8);
        String run = Webapp.call("POST", "/api/v3/reports/_execute_query?input_data=" + input, Webapp.SIGNED_IN, "1");
        assertTrue(run.contains("\"status_code\":2000") && run.contains("{\"STATUSNAME\":\"Resolved\"}"), run);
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
}
