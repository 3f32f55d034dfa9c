package com.calvodex.servicedesk.optood.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The migration to the cloud takes the request maintenances (pm_task) through the handler that
 * conf/Helpdesk/OPtoODModuleHandlers.properties names: all of them, however old (no window on the created time), each
 * sent under pm_task with its assets by id and no attachments. A task of its own (9918601).
 */
class PMTaskMigrationHandlerTest {

    @Test
    void migratesEveryTaskUnderPmTask() throws Exception {
        TestDatabase.open();
        Properties handlers = new Properties();
        try (InputStream in = new FileInputStream("server/conf/Helpdesk/OPtoODModuleHandlers.properties")) {
            handlers.load(in);
        }
        DefaultEntityMigrationHandler handler = (DefaultEntityMigrationHandler) Class.forName(handlers.getProperty("pm_task"))
                .getDeclaredConstructor().newInstance();
        EntityDetailsForm details = new EntityDetailsForm();
        details.setEntityName("pm_task");
        details.setPrimaryKeyDefinition("SWorkOrder:WORKORDERID");
        details.setIsAdminEntity(false);
        handler.entityDetails = details;
        handler.entityName = "pm_task";
        handler.startTime = 5000L;
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO SWorkOrder (WORKORDERID, TITLE, CREATEDTIME, IS_CATALOG_TEMPLATE) VALUES (9918601, 'Monthly backup', 1000, false)");
            try {
                assertTrue(handler.getTotalCount() >= 1);
                assertTrue(handler.getNextBatch().contains(9918601L));
            } finally {
                s.executeUpdate("DELETE FROM SWorkOrder WHERE WORKORDERID = 9918601");
            }
        }
        JSONObject task = handler.getTransformedEntityData(new JSONObject().put("request_maintenance", new JSONObject()
                .put("subject", "Monthly backup").put("requester", new JSONObject().put("id", "5").put("name", "Ann").put("phone", "1"))
                .put("assets", new org.json.JSONArray().put(new JSONObject().put("id", "7").put("name", "PC-7")))
                .put("attachments", new org.json.JSONArray()))).getJSONObject("pm_task");
        assertEquals(java.util.Set.of("name", "id"), task.getJSONObject("requester").keySet());
        assertEquals("[{\"id\":\"7\"}]", task.getJSONArray("assets").toString());
        assertFalse(task.has("attachments"));
        assertEquals("pm_tasks", handler.getPluralName());
    }
}
