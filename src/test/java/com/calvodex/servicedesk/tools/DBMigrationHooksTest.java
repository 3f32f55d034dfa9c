package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.migration.handler.AbstractDBMigrationHandler;
import com.adventnet.db.migration.test.SanityTestHandler;
import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.persistence.Row;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DBMigrationHooksTest {

    @Test
    void theMigrationFindsTheProductsHandlerAndSanityHook() throws Exception {
        AbstractDBMigrationHandler handler = DBMigrationUtil.getMigrationHandler();
        System.setProperty(CollationDBMigrationHandler.COLLATE_ISSUE_PROPERTY, "softwarelist");
        assertTrue(CollationDBMigrationHandler.validatehandleColTablesProp());
        Row software = new Row("SoftwareList");
        software.set("SOFTWAREID", 42L);
        software.set("SOFTWARENAME", "Foo");
        assertEquals("42,Foo", handler.preInvokeForInsert(software).get("SOFTWARENAME"));
        Row other = new Row("WorkOrder");
        other.set("TITLE", "Foo");
        assertEquals("Foo", handler.preInvokeForInsert(other).get("TITLE"));

        SanityTestHandler sanity = DBMigrationUtil.getSanityTestHandler();
        assertTrue(sanity.isDiffIgnorable("ReportModuleConfiguration", new JSONObject()));
        assertFalse(sanity.isDiffIgnorable("WorkOrder", new JSONObject()));
    }
}
