package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** A module's features (entity_feature: EntityFeatureHandler, EntityFeatureValidator), listed under the module. */
class ModuleFeatureAPITest extends APIServletTestBase {

    @Test
    void theRequestModuleListsItsWorkflowFeature() throws Exception {
        Object module = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "request", QueryConstants.EQUAL))
                .getFirstValue("EntityDefinition", "ENTITY_ID");
        Response features = call("GET", "/modules/" + module + "/features", null);
        assertEquals(200, features.code, features.body);
        JSONArray listed = features.json().getJSONArray("features");
        assertEquals(1, listed.length(), features.body);
        assertEquals("workflow", listed.getJSONObject(0).getJSONObject("feature").getString("name"), features.body);
    }
}
