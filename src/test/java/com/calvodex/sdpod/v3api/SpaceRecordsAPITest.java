package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestMailServer;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.SpaceSummaryHandler;
import com.calvodex.servicedesk.jobexecutors.MailNotificationJobExecutorTest;

/**
 * The spaces: campus, building, floor and room records of the space modules (SpaceHandler,
 * SpaceValidator, SpaceTransformer, SpaceListener), with their documents, services, requests,
 * assets, history and templates.
 */
class SpaceRecordsAPITest extends APIServletTestBase {

    private static String add(String plural, String entity, String body) throws Exception {
        Response added = call("POST", "/" + plural, "{\"" + entity + "\":" + body + "}");
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject(entity).getString("id");
    }

    private static String ref(String key, String id) {
        return "\"" + key + "\":{\"id\":\"" + id + "\"}";
    }

    private static List<String> names(JSONArray list, String key) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            names.add(list.getJSONObject(i).getString(key));
        }
        return names;
    }

    @Test
    void addsACampusWithABuildingAFloorAndARoomWithTheirDocumentsServicesRequestsAssetsHistoryAndTemplate() throws Exception {
        String name = "Campus " + System.nanoTime();
        String campus = add("space_campuses", "space_campus", "{\"name\":\"" + name + "\",\"site\":null,\"supervisors\":[{\"id\":\"" + administrator + "\"}]}");
        String building = add("space_buildings", "space_building", "{\"name\":\"Main\"," + ref("space_campus", campus) + "}");
        String floor = add("space_floors", "space_floor", "{\"name\":\"First\"," + ref("space_building", building) + "}");
        String room = add("space_rooms", "space_room", "{\"name\":\"101\",\"total_capacity\":30," + ref("space_floor", floor) + "}");

        JSONObject read = call("GET", "/space_rooms/" + room, null).json().getJSONObject("space_room");
        assertEquals("space_room", read.getJSONObject("type").getString("name"), read.toString());
        assertEquals(floor, read.getJSONObject("space_floor").getString("id"));
        assertEquals(building, read.getJSONObject("space_building").getString("id"));
        assertEquals(campus, read.getJSONObject("space_campus").getString("id"));
        assertEquals("Floors and Rooms", call("GET", "/space_buildings/" + building, null).json().getJSONObject("space_building").getString("building_type"));
        List<String> campuses = names(call("GET", "/space_campuses", "{\"list_info\":{\"sort_field\":\"id\",\"sort_order\":\"desc\"}}").json().getJSONArray("space_campuses"), "id");
        assertTrue(campuses.contains(campus) && !campuses.contains(building), campuses.toString());
        assertTrue(names(call("GET", "/spaces", "{\"list_info\":{\"sort_field\":\"id\",\"sort_order\":\"desc\",\"row_count\":4}}").json().getJSONArray("spaces"), "id").containsAll(List.of(campus, building, floor, room)));

        Response edited = call("PUT", "/space_rooms/" + room, "{\"space_room\":{\"occupied_capacity\":12}}");
        assertEquals(200, edited.code, edited.body);
        assertEquals("18", edited.json().getJSONObject("space_room").getString("available_capacity"));

        String document = add("space_rooms/" + room + "/space_documents", "space_documents", "{\"name\":\"Floor plan\"}");
        String service = add("facility_services", "facility_service", "{\"name\":\"Cleaning " + name + "\"}");
        assertEquals(201, call("POST", "/space_rooms/" + room + "/space_facility_service_associations",
                "{\"space_facility_service_association\":{" + ref("facility_service", service) + "}}").code);
        String request = add("requests", "request", "{\"subject\":\"Leak " + name + "\"," + ref("requester", String.valueOf(administrator)) + "}");
        assertEquals(201, call("POST", "/space_rooms/" + room + "/space_request_associations", "{\"space_request_association\":{" + ref("request", request) + "}}").code);
        long asset;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet id = connection.createStatement().executeQuery("INSERT INTO Resources (RESOURCEID, RESOURCENAME) SELECT COALESCE(MAX(RESOURCEID), 0) + 1, 'Projector' FROM Resources RETURNING RESOURCEID")) {
            id.next();
            asset = id.getLong(1);
        }
        assertEquals(201, call("POST", "/space_rooms/" + room + "/space_asset_associations", "{\"space_asset_association\":{" + ref("asset", String.valueOf(asset)) + "}}").code);
        assertEquals(1, call("GET", "/space_rooms/" + room + "/space_documents", null).json().getJSONArray("space_documents").length());
        assertEquals(request, call("GET", "/space_rooms/" + room + "/space_request_associations", null).json()
                .getJSONArray("space_request_associations").getJSONObject(0).getJSONObject("request").getString("id"));

        JSONArray history = call("GET", "/space_rooms/" + room + "/space_histories", null).json().getJSONArray("space_histories");
        List<String> operations = new ArrayList<>();
        for (int i = 0; i < history.length(); i++) {
            operations.add(history.getJSONObject(i).getJSONObject("operation").getString("name"));
        }
        assertEquals(List.of("add", "edit", "space_document_add", "space_to_service_association_add", "space_asset_association_add"), operations);
        assertEquals("12", history.getJSONObject(1).getJSONArray("diff").getJSONObject(0).getString("current_value"));
        assertEquals(document, history.getJSONObject(2).getJSONArray("diff").getJSONObject(0).getString("current_value"));

        Response template = call("POST", "/space_templates", "{\"space_template\":{\"name\":\"Lab " + name + "\",\"module\":{\"name\":\"space_room\"},"
                + "\"layouts\":[{\"name\":\"default\",\"sections\":[{\"name\":\"General\",\"fields\":[{\"name\":\"name\"},{\"name\":\"total_capacity\"}]}]}]}}");
        assertEquals(201, template.code, template.body);
        assertEquals("space_room", template.json().getJSONObject("space_template").getJSONObject("module").getString("name"));
        Response renamed = call("PUT", "/space_templates/" + template.json().getJSONObject("space_template").getString("id"), "{\"space_template\":{\"name\":\"Labs " + name + "\"}}");
        assertEquals(200, renamed.code, renamed.body);
        assertTrue(names(call("GET", "/space_templates", "{\"list_info\":{\"sort_field\":\"id\",\"sort_order\":\"desc\"}}").json().getJSONArray("space_templates"), "name").contains("Labs " + name));

        assertEquals(200, call("DELETE", "/space_rooms/" + room, null).code);
        assertEquals(404, call("GET", "/space_rooms/" + room, null).code);
    }

    @Test
    void refusesASpaceWhoseDisplayImageIsNoneOfItsAttachments() throws Exception {
        Response refused = call("POST", "/space_campuses", "{\"space_campus\":{\"name\":\"Pictured " + System.nanoTime() + "\",\"site\":null,\"display_image\":\"123\"}}");
        assertEquals(4001, firstMessage(refused).getInt("status_code"), refused.body);
    }

    @Test
    void anAssetIsAssociatedWithTheSpaceOfItsPathWhateverSpaceItsInputNames() throws Exception {
        String campus = add("space_campuses", "space_campus", "{\"name\":\"Assets " + System.nanoTime() + "\",\"site\":null}");
        String building = add("space_buildings", "space_building", "{\"name\":\"Store\",\"building_type\":\"Rooms Only\"," + ref("space_campus", campus) + "}");
        String room = add("space_rooms", "space_room", "{\"name\":\"Shelf\"," + ref("space_building", building) + "}");
        long asset;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet id = connection.createStatement().executeQuery("INSERT INTO Resources (RESOURCEID, RESOURCENAME) SELECT COALESCE(MAX(RESOURCEID), 0) + 1, 'Scanner' FROM Resources RETURNING RESOURCEID")) {
            id.next();
            asset = id.getLong(1);
        }
        Response added = call("POST", "/space_rooms/" + room + "/space_asset_associations",
                "{\"space_asset_association\":{" + ref("asset", String.valueOf(asset)) + "," + ref("space", campus) + "}}");
        assertEquals(201, added.code, added.body);
        assertEquals(1, call("GET", "/space_rooms/" + room + "/space_asset_associations", null).json().getJSONArray("space_asset_associations").length());
    }

    @Test
    void mailsASpacesEditToItsSupervisors() throws Exception {
        TestMailServer.start();
        String address = MailNotificationJobExecutorTest.emailOf(administrator);
        String name = "Mailed " + System.nanoTime();
        String campus = add("space_campuses", "space_campus", "{\"name\":\"" + name + "\",\"site\":null,\"supervisors\":[{\"id\":\"" + administrator + "\"}]}");
        Response edited = call("PUT", "/space_campuses/" + campus, "{\"space_campus\":{\"description\":\"Moved\"}}");
        assertEquals(200, edited.code, edited.body);
        assertNotNull(TestMailServer.received(address, "Campus " + name + " edited"), "the supervisor is not told of the edit");
    }

    @Test
    void countsASpacesServicesAndRequestsInItsSummaryBehindTheLicence() throws Exception {
        String campus = add("space_campuses", "space_campus", "{\"name\":\"Summary " + System.nanoTime() + "\",\"site\":null}");
        String building = add("space_buildings", "space_building", "{\"name\":\"Hall\",\"building_type\":\"Rooms Only\"," + ref("space_campus", campus) + "}");
        String room = add("space_rooms", "space_room", "{\"name\":\"Lobby\"," + ref("space_building", building) + "}");
        String service = add("facility_services", "facility_service", "{\"name\":\"Security " + campus + "\"}");
        assertEquals(201, call("POST", "/space_rooms/" + room + "/space_facility_service_associations",
                "{\"space_facility_service_association\":{" + ref("facility_service", service) + "}}").code);
        // The summary checks the Space licence itself, which the stand-in never holds.
        assertEquals(7001, firstMessage(call("GET", "/space_rooms/" + room + "/summary", null)).getInt("status_code"));

        WritableCredential credential = new WritableCredential();
        credential.setUserId(administrator);
        credential.setLoginName("administrator");
        credential.setDomainName("-");
        ROLES.forEach(credential::addRole);
        AuthUtil.setUserCredential(credential);
        try {
            Entity summary = Entity.getByName("space_summary");
            JSONObject[] counts = new SpaceSummaryHandler(summary).getSummaryData(new ArrayList<>(List.of(Long.valueOf(room), Long.valueOf(building))), null, null,
                    new ArrayList<>(summary.getFields()));
            assertEquals(room, counts[0].getString("id"));
            assertEquals(1, counts[0].getJSONObject("services").getInt("count"), counts[0].toString());
            assertEquals(0, counts[0].getJSONObject("requests").getInt("count"), counts[0].toString());
            assertEquals(0, counts[1].getJSONObject("services").getInt("count"), counts[1].toString());
            assertFalse(counts[0].has("assets"), "the assets' count needs the Assets licence");
        } finally {
            AuthUtil.flushCredentials();
        }
    }

    @Test
    void refusesASpaceOutOfItsPlaceOrWithADuplicateNameOrCapacity() throws Exception {
        String campus = add("space_campuses", "space_campus", "{\"name\":\"Refusals " + System.nanoTime() + "\",\"site\":null}");
        String floors = add("space_buildings", "space_building", "{\"name\":\"Tower\"," + ref("space_campus", campus) + "}");
        String roomsOnly = add("space_buildings", "space_building", "{\"name\":\"Annex\",\"building_type\":\"Rooms Only\"," + ref("space_campus", campus) + "}");

        Response noCampus = call("POST", "/space_buildings", "{\"space_building\":{\"name\":\"Nowhere\"}}");
        assertEquals(4001, firstMessage(noCampus).getInt("status_code"), noCampus.body);
        Response twice = call("POST", "/space_buildings", "{\"space_building\":{\"name\":\"Tower\"," + ref("space_campus", campus) + "}}");
        assertEquals(4008, firstMessage(twice).getInt("status_code"), twice.body);
        String elsewhere = add("space_campuses", "space_campus", "{\"name\":\"Elsewhere " + System.nanoTime() + "\",\"site\":null}");
        add("space_buildings", "space_building", "{\"name\":\"Tower\"," + ref("space_campus", elsewhere) + "}");
        Response floorInRoomsOnly = call("POST", "/space_floors", "{\"space_floor\":{\"name\":\"Ground\"," + ref("space_building", roomsOnly) + "}}");
        assertEquals(4001, firstMessage(floorInRoomsOnly).getInt("status_code"), floorInRoomsOnly.body);
        Response roomWithoutFloor = call("POST", "/space_rooms", "{\"space_room\":{\"name\":\"Loose\"," + ref("space_building", floors) + "}}");
        assertEquals(4001, firstMessage(roomWithoutFloor).getInt("status_code"), roomWithoutFloor.body);
        Response campusCapacity = call("POST", "/space_campuses", "{\"space_campus\":{\"name\":\"Full " + System.nanoTime() + "\",\"site\":null,\"total_capacity\":5}}");
        assertEquals(4001, firstMessage(campusCapacity).getInt("status_code"), campusCapacity.body);
        Response overfull = call("POST", "/space_rooms", "{\"space_room\":{\"name\":\"Crowded\",\"total_capacity\":5,\"occupied_capacity\":9," + ref("space_building", roomsOnly) + "}}");
        assertEquals(4001, firstMessage(overfull).getInt("status_code"), overfull.body);
        assertEquals(201, call("POST", "/space_rooms", "{\"space_room\":{\"name\":\"Crowded\",\"total_capacity\":9,\"occupied_capacity\":5," + ref("space_building", roomsOnly) + "}}").code);
    }
}
