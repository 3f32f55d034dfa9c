package com.calvodex.servicedesk.project.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

class SearchPRActionTest {

    @Test
    void theSearchOfAProjectsRequestsShowsWhatItLooksFor() throws Exception {
        String shown = Webapp.get("/SearchPR.do?PROJECTID=42&reqType=Incident&searchText=%3Cprinter%3E");
        assertTrue(shown.startsWith("200 "), shown);
        assertTrue(shown.contains(">42<") && shown.contains(">Incident<") && shown.contains("&lt;printer&gt;"), shown);
    }
}
