package com.calvodex.servicedesk.updatemgr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class MigrationUtilTest {

    @Test
    void theMigrationUtilitiesKnowTheProductFromTheUpdateManager() throws Exception {
        assertEquals("AdventNet CalvoDex ServiceDesk Plus", CommonMigrationUtil.getProductName());
        assertTrue(CommonMigrationUtil.isSDP);
        assertFalse(CommonMigrationUtil.isMSPOrSCP);
        assertEquals("ServiceDesk Plus", CommonMigrationUtil.productNameStr);
        assertEquals(14630, CommonMigrationUtil.getRespectiveSDPVersion(14620));
    }

    @Test
    void theConsoleConfirmationEndsWhenTheInputEndsAfterAWrongAnswer() throws Exception {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("maybe\n".getBytes()));
        try {
            assertTrue(BaseMigrationUtil.showMessage("Proceed?", "showConfirmDialog", "Alert!"));
        } finally {
            System.setIn(in);
        }
    }
}
