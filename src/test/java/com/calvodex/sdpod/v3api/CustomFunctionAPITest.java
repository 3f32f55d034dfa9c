package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Custom functions through CustomFunctionHandler and CustomFunctionListener: a callback function's token is made when
 * it is added exposed, made anew when it is exposed again, and cleared when it is no longer exposed.
 */
class CustomFunctionAPITest extends APIServletTestBase {

    @Test
    void aCallbackFunctionsTokenFollowsItsExposure() throws Exception {
        String apiName = "cb_" + System.nanoTime();
        Response added = call("POST", "/custom_functions", "{\"custom_function\":{\"api_name\":\"" + apiName
                + "\",\"function_type\":\"callback\",\"is_callback_exposed\":true}}");
        assertEquals(201, added.code, added.body);
        JSONObject function = added.json().getJSONObject("custom_function");
        String id = function.get("id").toString();
        String token = function.getString("auth_token");
        assertTrue(token.length() > 0, added.body);

        Response hidden = call("PUT", "/custom_functions/" + id, "{\"custom_function\":{\"is_callback_exposed\":false}}");
        assertEquals(200, hidden.code, hidden.body);
        assertTrue(hidden.json().getJSONObject("custom_function").isNull("auth_token"), hidden.body);

        Response exposed = call("PUT", "/custom_functions/" + id, "{\"custom_function\":{\"is_callback_exposed\":true}}");
        assertEquals(200, exposed.code, exposed.body);
        assertNotEquals(token, exposed.json().getJSONObject("custom_function").getString("auth_token"));

        Response list = call("GET", "/custom_functions", null);
        assertEquals(200, list.code, list.body);
        assertEquals(200, call("DELETE", "/custom_functions/" + id, null).code);
    }
}
