package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A configuration item template (custom_template, CustomTemplateHandler: a tabular report module of its name)
 * and its fields (custom_field under /custom_templates/<id>/fields: CustomFieldValidator numbers a field after
 * the template's last, CustomFieldHandler lists the template's fields and dissociates them).
 */
class CustomTemplateAPITest extends APIServletTestBase {

    private static final String MODULE = "cmt_test_router";
    private static final String TEMPLATE = "cmt_test Router";

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        Criteria module = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), MODULE, QueryConstants.EQUAL);
        List<Object> modules = new ArrayList<>();
        DataAccess.get("EntityDefinition", module).getRows("EntityDefinition").forEachRemaining(row -> modules.add(row.get("ENTITY_ID")));
        if (!modules.isEmpty()) {
            DataAccess.delete("CustomFieldDefinition", new Criteria(Column.getColumn("CustomFieldDefinition", "ENTITYID"), modules.toArray(), QueryConstants.IN));
        }
        DataAccess.delete("TemplateDefinition", new Criteria(Column.getColumn("TemplateDefinition", "DISPLAY_NAME"), TEMPLATE, QueryConstants.EQUAL));
        Criteria subModule = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"), TEMPLATE, QueryConstants.EQUAL);
        List<Object> reportModules = new ArrayList<>();
        DataAccess.get("ReportSubModules", subModule).getRows("ReportSubModules").forEachRemaining(row -> reportModules.add(row.get("MODULE_ID")));
        for (String table : new String[] {"ReportModuleMapping", "ReportSubModule_Mapping", "ReportSubModules", "Report_Modules"}) {
            if (!reportModules.isEmpty()) {
                DataAccess.delete(table, new Criteria(Column.getColumn(table, "MODULE_ID"), reportModules.toArray(), QueryConstants.IN));
            }
        }
        DataAccess.delete("EntityDefinition", module);
        DataAccess.delete("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), new String[] {"Tech_Firmware", "Tech_Ports"}, QueryConstants.IN));
    }

    private long moduleId;

    private long addTemplate() throws Exception {
        Response module = call("POST", "/modules", "{\"module\":{\"name\":\"" + MODULE + "\",\"api_plural_name\":\"" + MODULE + "s\",\"display_name\":\"Router\","
                + "\"category\":{\"name\":\"custom_module\"}}}");
        assertEquals(201, module.code, module.body);
        moduleId = module.json().getJSONObject("module").getLong("id");
        Response template = call("POST", "/custom_templates", "{\"custom_template\":{\"display_name\":\"" + TEMPLATE + "\",\"module\":{\"id\":" + moduleId + "}}}");
        assertEquals(201, template.code, template.body);
        return template.json().getJSONObject("custom_template").getLong("id");
    }

    private Response addField(long templateId, String field) throws Exception {
        return call("POST", "/custom_templates/" + templateId + "/fields", "{\"custom_field\":{\"template\":{\"id\":" + templateId + "}," + field.substring(1) + "}");
    }

    private long addField(long templateId, String name, String type, String defaultValue) throws Exception {
        Response added = addField(templateId, "{\"display_name\":\"" + name + "\",\"api_name\":\"" + name.toLowerCase() + "\",\"field_type\":\"" + type
                + "\",\"relational_mapping\":\"CustomModuleInstance.DESCRIPTION\",\"default_value\":" + (defaultValue == null ? "null" : "\"" + defaultValue + "\"") + "}");
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject("custom_field").getLong("id");
    }

    private static int countRows(String table, Criteria criteria) throws Exception {
        int[] count = {0};
        DataAccess.get(table, criteria).getRows(table).forEachRemaining(row -> count[0]++);
        return count[0];
    }

    @Test
    void aTemplateIsAReportModuleAndItsFieldsAreListedAndDissociated() throws Exception {
        long templateId = addTemplate();
        Criteria reportModule = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), TEMPLATE, QueryConstants.EQUAL);
        assertTrue(DataAccess.get("Report_Modules", reportModule).containsTable("Report_Modules"));

        long firmwareId = addField(templateId, "Firmware", "Single Line", "1.0");
        long portsId = addField(templateId, "Ports", "Numeric", null);
        Criteria techColumn = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "Tech_Firmware", QueryConstants.EQUAL);
        assertEquals(3, countRows("ReportColumnDetails", techColumn));
        Response listed = call("GET", "/custom_templates/" + templateId + "/fields", null);
        assertEquals(200, listed.code, listed.body);
        JSONArray fields = listed.json().getJSONArray("custom_fields");
        assertEquals(2, fields.length(), listed.body);
        JSONObject firmware = fields.getJSONObject(0).getString("display_name").equals("Firmware") ? fields.getJSONObject(0) : fields.getJSONObject(1);
        assertEquals("1.0", firmware.getString("default_value"), listed.body);

        Response dissociated = call("PUT", "/custom_templates/" + templateId + "/fields/_dissociate", "{\"custom_fields\":[{\"id\":" + portsId + "}]}");
        assertEquals(200, dissociated.code, dissociated.body);
        assertEquals(1, call("GET", "/custom_templates/" + templateId + "/fields", null).json().getJSONArray("custom_fields").length());

        Response edited = call("PUT", "/custom_templates/" + templateId + "/fields/" + firmwareId, "{\"custom_field\":{\"display_name\":\"Firmware Version\"}}");
        assertEquals(200, edited.code, edited.body);
        assertEquals("Firmware Version", edited.json().getJSONObject("custom_field").getString("display_name"), edited.body);
        Response deleted = call("DELETE", "/custom_templates/" + templateId + "/fields/" + firmwareId, null);
        assertEquals(200, deleted.code, deleted.body);
        assertEquals(0, countRows("ReportColumnDetails", techColumn));

        assertEquals(200, call("DELETE", "/custom_templates/" + templateId, null).code);
        assertFalse(DataAccess.get("Report_Modules", reportModule).containsTable("Report_Modules"));
    }

    @Test
    void anAssociatedFieldWithoutItsIndexIsReportedAsFailed() throws Exception {
        long templateId = addTemplate();
        long firmwareId = addField(templateId, "Firmware", "Single Line", null);
        Response associated = call("PUT", "/custom_templates/" + templateId + "/fields/_associate", "{\"custom_fields\":[{\"id\":" + firmwareId + "}]}");
        assertEquals(400, associated.code, associated.body);
        assertEquals(firmwareId, associated.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getJSONArray("failed_ids").getLong(0), associated.body);
    }

    @Test
    void aFieldWithoutItsApiNameIsRefused() throws Exception {
        long templateId = addTemplate();
        Response refused = addField(templateId, "{\"display_name\":\"Firmware\",\"field_type\":\"Single Line\",\"relational_mapping\":\"CustomModuleInstance.DESCRIPTION\"}");
        assertEquals(400, refused.code, refused.body);
        assertEquals("api_name", refused.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("field"), refused.body);
    }
}
