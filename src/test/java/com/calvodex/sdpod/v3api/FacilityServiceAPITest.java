package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Facility services and their templates through /api/v3 (FacilityServiceHandler, FacilityServiceTemplateHandler and validator). */
class FacilityServiceAPITest extends APIServletTestBase {

    private static String layouts(String fields) {
        return "[{\"name\":\"default\",\"sections\":[{\"name\":\"General\",\"fields\":[" + fields + "]}]}]";
    }

    @Test
    void addsATemplateOfTheModuleAndAServiceFromItAndRefusesALayoutWithoutTheName() throws Exception {
        String name = "Catering " + System.nanoTime();
        Response template = call("POST", "/facility_service_templates", "{\"facility_service_template\":{\"name\":\"" + name + "\",\"layouts\":"
                + layouts("{\"name\":\"name\"},{\"name\":\"description\"}") + "}}");
        assertEquals(201, template.code, template.body);
        JSONObject added = template.json().getJSONObject("facility_service_template");
        assertEquals("facility_service", added.getJSONObject("module").getString("name"), template.body);
        String templateId = added.getString("id");
        try {
            Response service = call("POST", "/facility_services", "{\"facility_service\":{\"name\":\"" + name + "\",\"description\":\"Lunch\","
                    + "\"template\":{\"id\":\"" + templateId + "\"},\"supervisor\":{\"id\":\"" + administrator + "\"}}}");
            assertEquals(201, service.code, service.body);
            String serviceId = service.json().getJSONObject("facility_service").getString("id");
            Response listed = call("GET", "/facility_services", "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is\",\"value\":\"" + name + "\"}}}");
            JSONArray services = listed.json().getJSONArray("facility_services");
            assertEquals(1, services.length(), listed.body);
            assertEquals(templateId, services.getJSONObject(0).getJSONObject("template").getString("id"), listed.body);
            assertEquals(200, call("DELETE", "/facility_services/" + serviceId, null).code);
            assertEquals(1, call("GET", "/facility_service_templates", null).json().getJSONArray("facility_service_templates").length());

            Response refused = call("POST", "/facility_service_templates", "{\"facility_service_template\":{\"name\":\"No name " + name + "\",\"layouts\":"
                    + layouts("{\"name\":\"description\"}") + "}}");
            assertEquals(400, refused.code, refused.body);
            assertEquals(4001, firstMessage(refused).getInt("status_code"));
        } finally {
            assertEquals(200, call("DELETE", "/facility_service_templates/" + templateId, null).code);
        }
    }
}
