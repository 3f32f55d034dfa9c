package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The spaces' own lists through /api/v3: amenities (with their icons) and statuses (their reserved names). */
class SpaceAPITest extends APIServletTestBase {

    @Test
    void addsListsEditsAndDeletesAnAmenityShownWithItsIconKey() throws Exception {
        String name = "Projector " + System.nanoTime();
        Response added = call("POST", "/space_amenities", "{\"space_amenity\":{\"name\":\"" + name + "\",\"default_icon\":\"projector.png\"}}");
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("space_amenity").getString("id");
        assertEquals("space_amenity_" + id, added.json().getJSONObject("space_amenity").getString("img_key"));

        Response listed = call("GET", "/space_amenities", "{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"is\",\"value\":\"" + name + "\"}}}");
        assertEquals(1, listed.json().getJSONArray("space_amenities").length(), listed.body);
        Response edited = call("PUT", "/space_amenities/" + id, "{\"space_amenity\":{\"description\":\"Ceiling mounted\"}}");
        assertEquals("Ceiling mounted", edited.json().getJSONObject("space_amenity").getString("description"), edited.body);
        assertEquals(200, call("DELETE", "/space_amenities/" + id, null).code);
        assertEquals(404, call("GET", "/space_amenities/" + id, null).code);
    }

    @Test
    void keepsAStatusNameAsItsInternalNameAndRefusesAReservedOne() throws Exception {
        String name = "Being painted " + System.nanoTime();
        Response added = call("POST", "/space_statuses", "{\"space_status\":{\"name\":\"" + name + "\",\"color\":\"#ff0000\"}}");
        assertEquals(201, added.code, added.body);
        assertEquals(name, added.json().getJSONObject("space_status").getString("internal_name"));

        Response reserved = call("POST", "/space_statuses", "{\"space_status\":{\"name\":\" Closed \"}}");
        assertEquals(400, reserved.code, reserved.body);
        assertEquals(4008, firstMessage(reserved).getInt("status_code"));
    }
}
