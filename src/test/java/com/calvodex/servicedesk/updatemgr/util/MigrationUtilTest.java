package com.calvodex.servicedesk.updatemgr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.calvodex.servicedesk.testutil.Mains;

import org.junit.jupiter.api.Test;

class MigrationUtilTest {
    private static final String COMMON = "com.calvodex.servicedesk.updatemgr.util.CommonMigrationUtil";

    /**
     * Read by name: the migration utilities wait for classes of other parts to compile.
     */
    @Test
    void theMigrationUtilitiesKnowTheProductFromTheUpdateManager() throws Exception {
        assumeTrue(Mains.isBuilt(COMMON), "waits for the classes it uses to compile");
        Class<?> common = Class.forName(COMMON);
        assertEquals("AdventNet CalvoDex ServiceDesk Plus", common.getMethod("getProductName").invoke(null));
        assertTrue(common.getField("isSDP").getBoolean(null));
        assertFalse(common.getField("isMSPOrSCP").getBoolean(null));
        assertEquals("ServiceDesk Plus", common.getField("productNameStr").get(null));
        assertEquals(14630, common.getMethod("getRespectiveSDPVersion", int.class).invoke(null, 14620));
    }
}
