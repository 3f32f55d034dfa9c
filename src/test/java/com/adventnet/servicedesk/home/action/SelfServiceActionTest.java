package com.adventnet.servicedesk.home.action;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The requester home page's layout as the administrator edits it (SelfServiceAction at /SelfService.do): a draft
 * saved is what the page shows, and once removed the page shows the published layout again.
 */
class SelfServiceActionTest {

    private static Webapp.Session admin;

    @BeforeAll
    static void signIn() throws Exception {
        TestDatabase.open();
        admin = new Webapp.Session("sdpcsrfcookie=selfservice");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
    }

    @Test
    void aSavedDraftIsShownUntilItIsRemoved() throws Exception {
        String layout = "{\"diminfo\":{\"ExternalWidgets\":{},\"NewExternalWidgets\":{}},\"properties\":{\"columns\":\"draft-test-3\"},"
                + "\"urlinfo\":{\"ExtUrlInfo\":{},\"NewExtUrlInfo\":{},\"RemovedExtUrlInfo\":[]}}";
        String saved = admin.send("POST", "/SelfService.do", "action=saveDraft&sdpcsrfparam=selfservice&new_config=" + URLEncoder.encode(layout, StandardCharsets.UTF_8));
        assertTrue(saved.startsWith("200 "), saved);
        try {
            String page = admin.send("GET", "/SelfService.do", null);
            assertTrue(page.contains("Requester Home Page") && page.contains("draft-test-3"), page);
        } finally {
            String removed = admin.send("POST", "/SelfService.do", "action=removeDraft&sdpcsrfparam=selfservice");
            assertTrue(removed.startsWith("200 "), removed);
        }
        assertFalse(admin.send("GET", "/SelfService.do?action=getDashboard", null).contains("draft-test-3"));
    }
}
