package com.calvodex.servicedesk.optood.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/** The migration to the cloud's admin page (/OpToOdMigration.do): refused while its feature is off (conf/features.properties). */
class OpToOdMigrationActionTest {

    @Test
    void thePageIsRefusedWhileTheMigrationFeatureIsOff() throws Exception {
        TestDatabase.open();
        String shown = Webapp.get("/OpToOdMigration.do?forwardTo=getPortalInfo");
        assertTrue(shown.startsWith("200 ") && shown.contains("You are not authorised to view this page"), shown);
    }
}
