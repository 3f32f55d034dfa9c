package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A reply's drafts under a request, /api/v3/requests/{id}/drafts (DraftHandler, DraftListener,
 * DraftTransformer): the addresses kept once each and given back as arrays, the request's draft
 * flag set on the add and cleared with the last draft, addresses that are no array refused.
 */
class DraftAPITest extends APIServletTestBase {

    @Test
    void aRequestsDraftKeepsItsAddressesAndFlagsTheRequest() throws Exception {
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Draft " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        long requestId = request.json().getJSONObject("request").getLong("id");

        Response added = call("POST", "/requests/" + requestId + "/drafts",
                "{\"draft\":{\"to\":[\"a@example.com\",\"b@example.com\",\"a@example.com\"],\"subject\":\"Re: laptop\",\"description\":\"  On its way  \"}}");
        assertEquals(201, added.code, added.body);
        JSONObject draft = added.json().getJSONObject("draft");
        assertEquals(new JSONArray("[\"a@example.com\",\"b@example.com\"]").toString(), draft.getJSONArray("to").toString());
        assertEquals(0, draft.getJSONArray("cc").length());
        assertEquals(Boolean.TRUE, hasDraft(requestId));

        Response listed = call("GET", "/requests/" + requestId + "/drafts", null);
        assertEquals(200, listed.code, listed.body);
        JSONObject read = listed.json().getJSONArray("drafts").getJSONObject(0);
        assertEquals("On its way", read.getString("description"), listed.body);
        assertEquals(requestId, read.getJSONObject("request").getLong("id"), listed.body);
        assertEquals(administrator, read.getJSONObject("created_by").getLong("id"), listed.body);

        assertEquals(200, call("DELETE", "/requests/" + requestId + "/drafts/" + draft.getLong("id"), null).code);
        assertEquals(Boolean.FALSE, hasDraft(requestId));

        Response refused = call("POST", "/requests/" + requestId + "/drafts", "{\"draft\":{\"to\":\"a@example.com\"}}");
        assertEquals(4001, firstMessage(refused).getInt("status_code"), refused.body);
    }

    private static Boolean hasDraft(long requestId) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement query = connection.prepareStatement("SELECT HASDRAFT FROM WorkOrder WHERE WORKORDERID = ?")) {
            query.setLong(1, requestId);
            try (ResultSet rows = query.executeQuery()) {
                rows.next();
                return rows.getBoolean(1);
            }
        }
    }
}
