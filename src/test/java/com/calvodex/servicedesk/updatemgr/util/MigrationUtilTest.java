package com.calvodex.servicedesk.updatemgr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
