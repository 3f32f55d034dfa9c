package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The departments at /api/v3/departments (DepartmentDefinition) and a user's department (UserDepartment). */
class DepartmentAPITest extends APIServletTestBase {

    @Test
    void aDepartmentAddedGetsItsIdIsGivenToAUserAndReadBackWithHimTillItIsDeleted() throws Exception {
        String name = "Finance " + System.nanoTime();
        Response added = call("POST", "/departments", "{\"department\":{\"name\":\"" + name + "\"}}");
        assertEquals(201, added.code, added.body);
        String department = added.json().getJSONObject("department").getString("id");
        assertTrue(call("GET", "/departments", "{\"list_info\":{\"row_count\":100}}").body.contains("\"id\":\"" + department + "\""));
        Response user = call("POST", "/users", "{\"user\":{\"name\":\"Clerk " + System.nanoTime() + "\"}}");
        assertEquals(201, user.code, user.body);
        String userId = user.json().getJSONObject("user").getString("id");
        try {
            Response given = call("PUT", "/users/" + userId, "{\"user\":{\"department\":{\"name\":\"" + name + "\"}}}");
            assertEquals(200, given.code, given.body);
            JSONObject read = call("GET", "/users/" + userId, null).json().getJSONObject("user");
            assertEquals(department, read.getJSONObject("department").getString("id"), read.toString());
            assertEquals(name, read.getJSONObject("department").getString("name"), read.toString());

            assertEquals(200, call("DELETE", "/departments/" + department, null).code);
            assertTrue(call("GET", "/users/" + userId, null).json().getJSONObject("user").isNull("department"));
        } finally {
            assertEquals(200, call("DELETE", "/users/" + userId, null).code);
        }
    }
}
