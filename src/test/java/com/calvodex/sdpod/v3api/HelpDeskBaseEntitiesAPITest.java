package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** The help desk's roles, technicians, sites and project templates (RoleEntityHandler, TechnicianEntityHandler, SiteEntityHandler, ProjectTemplateHandler). */
class HelpDeskBaseEntitiesAPITest extends APIServletTestBase {

    private static boolean hasName(JSONArray list, String name) {
        for (int i = 0; i < list.length(); i++) {
            if (name.equals(list.getJSONObject(i).optString("name"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    void theListsHoldTheServiceDesksRolesAndTechnicians() throws Exception {
        Response roles = call("GET", "/roles", "{\"list_info\":{\"row_count\":500}}");
        assertEquals(200, roles.code, roles.body);
        assertTrue(hasName(roles.json().getJSONArray("roles"), "SDAdmin"), roles.body);

        Response technicians = call("GET", "/technicians", "{\"list_info\":{\"row_count\":500}}");
        assertEquals(200, technicians.code, technicians.body);
        JSONArray list = technicians.json().getJSONArray("technicians");
        boolean administrator = false;
        for (int i = 0; i < list.length(); i++) {
            administrator |= list.getJSONObject(i).getLong("id") == APIServletTestBase.administrator;
        }
        assertTrue(administrator, technicians.body);

        Response sites = call("GET", "/sites", null);
        assertEquals(200, sites.code, sites.body);

        Response templates = call("GET", "/project_templates", null);
        assertEquals(200, templates.code, templates.body);
    }
}
