package com.calvodex.servicedesk.change.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/**
 * The change approval link, /ChangeDetails.do with its KEY, is reached without a session (the
 * approver follows it from a mail): the action takes it, and stops at the change module's
 * licence.
 */
class ChangeActionTest {

    @Test
    void anApprovalLinkWithoutASessionStopsAtTheChangeModulesLicence() throws Exception {
        TestDatabase.open();
        String shown = Webapp.call("GET", "/ChangeDetails.do?KEY=approvalkey&mode=takeAction");
        assertTrue(shown.startsWith("200 ") && shown.contains("id=\"ErrorMsg\">License error<"), shown);
    }
}
