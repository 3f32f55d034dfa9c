package com.calvodex.servicedesk.helpdesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/** The help desk's pages (Struts actions of WEB-INF/struts-config.xml) as a signed-in administrator calls them. */
class HelpDeskPagesTest {

    private static Object closingRule(String field) throws Exception {
        return DataAccess.get("TaskMandatoryFields", new Criteria(Column.getColumn("TaskMandatoryFields", "FIELDNAME"), field, QueryConstants.EQUAL))
                .getFirstValue("TaskMandatoryFields", "ISENABLED");
    }

    @Test
    void theTaskClosingRulesAreSavedAndShownAgain() throws Exception {
        TestDatabase.open();
        try {
            String saved = Webapp.get("/TaskClosingRules.do?submitaction=saveClosingRules&owner=true&worklogs=true");
            assertTrue(saved.startsWith("200 "), saved);
            assertEquals(Boolean.TRUE, closingRule("owner"));
            assertEquals(Boolean.FALSE, closingRule("group"));
            String shown = Webapp.get("/TaskClosingRules.do?submitaction=viewClosingRules");
            assertTrue(shown.contains("owner=true") && shown.contains("group=false"), shown);
        } finally {
            Webapp.get("/TaskClosingRules.do?submitaction=saveClosingRules");
        }
    }

    @Test
    void theSolutionImportHandsOutItsSampleSheet() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session(null);
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String sample = admin.send("GET", "/ImportXLSSolution.do?operation=sampleXLS", null);
        // the workbook keeps its headers in UTF-16
        assertTrue(sample.startsWith("200 ") && sample.replace("\u0000", "").contains("Publish in Portal"), sample);
    }
}
