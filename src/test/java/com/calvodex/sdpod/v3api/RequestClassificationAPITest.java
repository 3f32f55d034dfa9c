package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A request's classification (category, subcategory, item, mode, level, impact, urgency) through /api/v3/requests. Impact
 * and urgency belong to the problem module, which the licence stand-in never holds: a request that gives them is refused.
 */
class RequestClassificationAPITest extends APIServletTestBase {

    @Test
    void addsAClassifiedRequestThenReadsListsSearchesAndEditsIt() throws Exception {
        String tag = String.valueOf(System.nanoTime());
        long category = add("categories", "category", "{\"name\":\"Hardware " + tag + "\"}");
        long subcategory = add("subcategories", "subcategory", "{\"name\":\"Printer " + tag + "\",\"category\":{\"id\":\"" + category + "\"}}");
        long item = add("items", "item", "{\"name\":\"Toner " + tag + "\",\"subcategory\":{\"id\":\"" + subcategory + "\"}}");
        long level = add("levels", "level", "{\"name\":\"Tier 1 " + tag + "\"}");
        long impact = add("impacts", "impact", "{\"name\":\"Affects a user " + tag + "\"}");
        long urgency = add("urgencies", "urgency", "{\"name\":\"Normal " + tag + "\"}");
        long otherLevel = add("levels", "level", "{\"name\":\"Tier 2 " + tag + "\"}");

        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"Toner out " + tag + "\",\"requester\":{\"id\":\"" + administrator + "\"},"
                + "\"category\":{\"id\":\"" + category + "\"},\"subcategory\":{\"id\":\"" + subcategory + "\"},\"item\":{\"id\":\"" + item + "\"},"
                + "\"mode\":{\"name\":\"E-Mail\"},\"level\":{\"id\":\"" + level + "\"}}}");
        assertEquals(201, added.code, added.body);
        long requestId = added.json().getJSONObject("request").getLong("id");

        JSONObject read = call("GET", "/requests/" + requestId, null).json().getJSONObject("request");
        assertEquals("Hardware " + tag, read.getJSONObject("category").getString("name"), read.toString());
        assertEquals("Printer " + tag, read.getJSONObject("subcategory").getString("name"), read.toString());
        assertEquals("Toner " + tag, read.getJSONObject("item").getString("name"), read.toString());
        assertEquals("E-Mail", read.getJSONObject("mode").getString("name"), read.toString());
        assertEquals("Tier 1 " + tag, read.getJSONObject("level").getString("name"), read.toString());

        Response list = call("GET", "/requests", "{\"list_info\":{\"search_fields\":{\"category.name\":\"Hardware " + tag + "\"}}}");
        assertEquals(200, list.code, list.body);
        JSONArray requests = list.json().getJSONArray("requests");
        assertEquals(1, requests.length(), list.body);
        assertEquals(requestId, requests.getJSONObject(0).getLong("id"), list.body);

        Response edited = call("PUT", "/requests/" + requestId, "{\"request\":{\"level\":{\"id\":\"" + otherLevel + "\"}}}");
        assertEquals(200, edited.code, edited.body);
        JSONObject after = call("GET", "/requests/" + requestId, null).json().getJSONObject("request");
        assertEquals("Tier 2 " + tag, after.getJSONObject("level").getString("name"), after.toString());
        assertEquals("Toner " + tag, after.getJSONObject("item").getString("name"), after.toString());

        Response prioritised = call("PUT", "/requests/" + requestId, "{\"request\":{\"impact\":{\"id\":\"" + impact + "\"},\"urgency\":{\"id\":\"" + urgency + "\"}}}");
        assertEquals(400, prioritised.code, prioritised.body);
        assertEquals(4001, firstMessage(prioritised).getInt("status_code"), prioritised.body);
    }

    private static long add(String plural, String entity, String fields) throws Exception {
        Response added = call("POST", "/" + plural, "{\"" + entity + "\":" + fields + "}");
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject(entity).getLong("id");
    }
}
