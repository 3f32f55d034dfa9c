package com.calvodex.servicedesk.change.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The change approval link (/ChangeDetails.do, ChangeAction in struts-config.xml, run from the bin
 * folder as the product runs): a non-login link with its key reaches the action, which stops at the
 * change module's licence.
 */
class ChangeActionTest {

    private String userDir;

    @BeforeEach
    void fromBin() {
        userDir = System.getProperty("user.dir");
        // a folder of the home, as the product's bin is (checked out without one)
        System.setProperty("user.dir", new File("server/lib").getAbsolutePath());
    }

    @AfterEach
    void back() {
        System.setProperty("user.dir", userDir);
    }

    @Test
    void anApprovalLinkStopsAtTheChangeModulesLicence() throws Exception {
        TestDatabase.open();
        String shown = Webapp.call("GET", "/ChangeDetails.do?KEY=approvalkey&mode=takeAction");
        assertTrue(shown.startsWith("200 ") && shown.contains("id=\"ErrorMsg\">License error<"), shown);
    }
}
