package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * User groups through UserGroupHandler and UserGroupValidator: a group's criteria kept as a stored
 * query and read back as the conditions it was given, the group in the list, then deleted; and
 * through UserGroupListener, the users its criteria selects mapped to it (UserGroupMapping).
 */
class UserGroupAPITest extends APIServletTestBase {

    @Test
    void aUserGroupIsAddedWithItsCriteriaAndListed() throws Exception {
        Response added = call("POST", "/user_groups", "{\"user_group\":{\"name\":\"Engineers\",\"description\":\"\","
                + "\"criteria\":[{\"field\":\"jobtitle\",\"condition\":\"is\",\"values\":[\"Engineer\",\"Lead\"],\"logical_operator\":\"AND\"},"
                + "{\"field\":\"email_id\",\"condition\":\"ends with\",\"value\":\"@example.org\",\"logical_operator\":\"OR\"}]}}");
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("user_group").getString("id");

        JSONObject group = call("GET", "/user_groups/" + id, null).json().getJSONObject("user_group");
        assertEquals("-", group.getString("description"));
        JSONArray criteria = group.getJSONArray("criteria");
        assertEquals(2, criteria.length(), group.toString());
        JSONObject first = criteria.getJSONObject(0);
        assertEquals("jobtitle", first.getString("field"));
        assertEquals("is", first.getString("condition"));
        assertEquals("[\"Engineer\",\"Lead\"]", first.getJSONArray("values").toString());
        JSONObject second = criteria.getJSONObject(1);
        assertEquals("email_id", second.getString("field"));
        assertEquals("ends with", second.getString("condition"));
        assertEquals("@example.org", second.getJSONArray("values").getString(0));
        assertEquals("OR", second.getString("logical_operator"));

        Response list = call("GET", "/user_groups", null);
        assertEquals(200, list.code, list.body);
        boolean listed = false;
        JSONArray groups = list.json().getJSONArray("user_groups");
        for (int i = 0; i < groups.length(); i++) {
            listed |= groups.getJSONObject(i).get("id").toString().equals(id);
        }
        assertTrue(listed, list.body);

        Response unknownField = call("POST", "/user_groups", "{\"user_group\":{\"name\":\"Phones\","
                + "\"criteria\":[{\"field\":\"mobile\",\"condition\":\"is\",\"value\":\"1\",\"logical_operator\":\"AND\"}]}}");
        assertEquals(400, unknownField.code, unknownField.body);

        assertEquals(200, call("DELETE", "/user_groups/" + id, null).code);
    }

    private static boolean mapped(String group, String user) throws Exception {
        Criteria mapping = new Criteria(Column.getColumn("UserGroupMapping", "USERGROUPID"), Long.valueOf(group), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserGroupMapping", "USERID"), Long.valueOf(user), QueryConstants.EQUAL));
        return DataAccess.get("UserGroupMapping", mapping).containsTable("UserGroupMapping");
    }

    @Test
    void aUserAddedThroughTheAPIIsMappedToTheGroupsWhoseCriteriaSelectHim() throws Exception {
        Response added = call("POST", "/user_groups", "{\"user_group\":{\"name\":\"Welders\","
                + "\"criteria\":[{\"field\":\"jobtitle\",\"condition\":\"starts with\",\"value\":\"Welder\",\"logical_operator\":\"AND\"}]}}");
        assertEquals(201, added.code, added.body);
        String group = added.json().getJSONObject("user_group").getString("id");
        Response user = call("POST", "/users", "{\"user\":{\"name\":\"Welder\",\"job_title\":\"Welder\"}}");
        assertEquals(201, user.code, user.body);
        String userId = user.json().getJSONObject("user").getString("id");
        try {
            assertTrue(mapped(group, userId));

            Response changed = call("PUT", "/user_groups/" + group, "{\"user_group\":{"
                    + "\"criteria\":[{\"field\":\"jobtitle\",\"condition\":\"is\",\"value\":\"Painter\",\"logical_operator\":\"AND\"}]}}");
            assertEquals(200, changed.code, changed.body);
            assertTrue(!mapped(group, userId));
        } finally {
            assertEquals(200, call("DELETE", "/user_groups/" + group, null).code);
            assertEquals(200, call("DELETE", "/users/" + userId, null).code);
        }
    }
}
