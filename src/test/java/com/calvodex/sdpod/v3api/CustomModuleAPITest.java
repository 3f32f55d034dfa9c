package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A custom module defined through /api/v3/modules (an EntityDefinition row of the custom_module
 * category), a record of it added and listed at its own path (the custom_module template entity
 * through ApiImpl and DynamicEntityHandler), each module seeing its own records only.
 */
class CustomModuleAPITest extends APIServletTestBase {

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        Criteria ours = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), new String[] {"cm_test_loan", "cm_test_visit"}, QueryConstants.IN);
        List<Object> modules = new ArrayList<>();
        DataAccess.get("EntityDefinition", ours).getRows("EntityDefinition").forEachRemaining(row -> modules.add(row.get("ENTITY_ID")));
        if (!modules.isEmpty()) {
            DataAccess.delete("CustomModuleInstance", new Criteria(Column.getColumn("CustomModuleInstance", "MODULE"), modules.toArray(), QueryConstants.IN));
        }
        DataAccess.delete("EntityDefinition", ours);
    }

    private Response defineModule(String name) throws Exception {
        return call("POST", "/modules", "{\"module\":{\"name\":\"" + name + "\",\"api_plural_name\":\"" + name + "s\",\"display_name\":\"" + name
                + "\",\"category\":{\"name\":\"custom_module\"},\"permission\":{\"allowed_users\":\"All\",\"all\":\"[]\"}}}");
    }

    @Test
    void aCustomModuleIsDefinedAndItsRecordsAddedAndListed() throws Exception {
        Response loans = defineModule("cm_test_loan");
        assertEquals(201, loans.code, loans.body);
        assertEquals(201, defineModule("cm_test_visit").code);

        Response added = call("POST", "/cm_test_loans", "{\"cm_test_loan\":{\"name\":\"Laptop for Ann\",\"description\":\"two weeks\"}}");
        assertEquals(201, added.code, added.body);
        assertEquals("Laptop for Ann", added.json().getJSONObject("cm_test_loan").getString("name"));
        assertEquals(administrator, added.json().getJSONObject("cm_test_loan").getJSONObject("created_by").getLong("id"), added.body);
        assertEquals(201, call("POST", "/cm_test_visits", "{\"cm_test_visit\":{\"name\":\"Site visit\"}}").code);

        Response listed = call("GET", "/cm_test_loans", null);
        assertEquals(200, listed.code, listed.body);
        JSONArray records = listed.json().getJSONArray("cm_test_loans");
        assertEquals(1, records.length(), listed.body);
        assertEquals("Laptop for Ann", records.getJSONObject(0).getString("name"));
        // The template the modules are made from is no module: its own path is not served.
        assertEquals(404, call("GET", "/custom_modules", null).code);
    }

    @Test
    void aRecordWithoutItsMandatoryNameIsRefused() throws Exception {
        assertEquals(201, defineModule("cm_test_loan").code);
        Response refused = call("POST", "/cm_test_loans", "{\"cm_test_loan\":{\"description\":\"no name\"}}");
        assertEquals(400, refused.code, refused.body);
    }
}
