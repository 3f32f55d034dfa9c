package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The configuration modules' validator (admin_instance: ConfigurationValidator): conf_base's records keep unique names. */
class ConfigurationValidatorAPITest extends APIServletTestBase {

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        Criteria ours = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "conf_base", QueryConstants.EQUAL);
        List<Object> modules = new ArrayList<>();
        DataAccess.get("EntityDefinition", ours).getRows("EntityDefinition").forEachRemaining(row -> modules.add(row.get("ENTITY_ID")));
        if (!modules.isEmpty()) {
            DataAccess.delete("CustomModuleInstance", new Criteria(Column.getColumn("CustomModuleInstance", "MODULE"), modules.toArray(), QueryConstants.IN));
        }
        DataAccess.delete("EntityDefinition", ours);
    }

    @Test
    void theBaseConfigurationRefusesASecondRecordOfTheSameName() throws Exception {
        Response module = call("POST", "/modules", new JSONObject().put("module", new JSONObject().put("name", "conf_base").put("api_plural_name", "conf_bases")
                .put("display_name", "Configuration").put("entity_type", "configuration").put("category", new JSONObject().put("name", "custom_module"))).toString());
        assertEquals(201, module.code, module.body);
        assertEquals(201, call("POST", "/conf_bases", "{\"conf_base\":{\"name\":\"Core\"}}").code);
        Response again = call("POST", "/conf_bases", "{\"conf_base\":{\"name\":\"Core\"}}");
        assertEquals(4009, again.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), again.body);
    }
}
