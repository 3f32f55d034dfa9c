package com.calvodex.servicedesk.optood.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The migration to the cloud's transform of a release's attachment field (ReleaseEntityMigrationHandler). */
class ReleaseEntityMigrationHandlerTest {

    @Test
    void aReleaseAttachmentFieldsAttachmentsTakeTheFieldsModule() throws Exception {
        ReleaseEntityMigrationHandler handler = new ReleaseEntityMigrationHandler();
        handler.entityName = "release_attachment_field";
        handler.entityDetails = new EntityDetailsForm();
        JSONObject data = new JSONObject().put("release_attachment_field", new JSONObject().put("name", "Test Plan").put("internal_name", "test_plan")
                .put("attachments", new JSONArray().put(new JSONObject().put("id", "301").put("module", "release"))));
        JSONArray attachments = handler.getTransformedEntityData(data).getJSONArray("attachment");
        assertEquals("test_plan", attachments.getJSONObject(0).get("module"));
    }
}
