package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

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

    /** A field of the template, as the add writes it: its definition and its link to the template. */
    private long storeField(long templateId, String name, String type, int index, String defaultValue) throws Exception {
        Row field = new Row("CustomFieldDefinition");
        field.set("DISPLAY_NAME", name);
        field.set("FIELD_TYPE", type);
        field.set("API_NAME", name.toLowerCase());
        field.set("IS_UDF", false);
        field.set("ENTITYID", moduleId);
        field.set("RELATIONAL_MAPPING", "CustomModuleInstance.DESCRIPTION");
        DataObject added = new WritableDataObject();
        added.addRow(field);
        added = DataAccess.add(added);
        long fieldId = (Long) added.getFirstValue("CustomFieldDefinition", "FIELDID");
        Row link = new Row("TemplateFields");
        link.set("TEMPLATEID", templateId);
        link.set("FIELDID", fieldId);
        link.set("FIELD_INDEX", index);
        link.set("TEMPLATE_DEFAULT_VALUE", defaultValue);
        DataObject linked = new WritableDataObject();
        linked.addRow(link);
        DataAccess.add(linked);
        return fieldId;
    }

    @Test
    void aTemplateIsAReportModuleAndItsFieldsAreListedAndDissociated() throws Exception {
        long templateId = addTemplate();
        Criteria reportModule = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), TEMPLATE, QueryConstants.EQUAL);
        assertTrue(DataAccess.get("Report_Modules", reportModule).containsTable("Report_Modules"));

        storeField(templateId, "Firmware", "Single Line", 1, "1.0");
        long portsId = storeField(templateId, "Ports", "Numeric", 2, null);
        Response listed = call("GET", "/custom_templates/" + templateId + "/fields", null);
        assertEquals(200, listed.code, listed.body);
        JSONArray fields = listed.json().getJSONArray("custom_fields");
        assertEquals(2, fields.length(), listed.body);
        JSONObject firmware = fields.getJSONObject(0).getString("display_name").equals("Firmware") ? fields.getJSONObject(0) : fields.getJSONObject(1);
        assertEquals("1.0", firmware.getString("default_value"), listed.body);

        Response dissociated = call("PUT", "/custom_templates/" + templateId + "/fields/_dissociate", "{\"custom_fields\":[{\"id\":" + portsId + "}]}");
        assertEquals(200, dissociated.code, dissociated.body);
        assertEquals(1, call("GET", "/custom_templates/" + templateId + "/fields", null).json().getJSONArray("custom_fields").length());

        assertEquals(200, call("DELETE", "/custom_templates/" + templateId, null).code);
        assertFalse(DataAccess.get("Report_Modules", reportModule).containsTable("Report_Modules"));
    }

    @Test
    void aFieldWithoutItsApiNameIsRefused() throws Exception {
        long templateId = addTemplate();
        Response refused = addField(templateId, "{\"display_name\":\"Firmware\",\"field_type\":\"Single Line\",\"relational_mapping\":\"CustomModuleInstance.DESCRIPTION\"}");
        assertEquals(400, refused.code, refused.body);
        assertEquals("api_name", refused.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("field"), refused.body);
    }
}
