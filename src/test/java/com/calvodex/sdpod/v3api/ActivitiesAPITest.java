package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A technician's activities, as the v2 API's activities call reads them across the bridge
 * (AeSdpBridgeImpl.getActivityList, ActivitiesUtil): a pending request he owns is among his pending
 * activities, newest first; a page past the limit is refused.
 */
class ActivitiesAPITest extends APIServletTestBase {

    @Test
    void aPendingRequestOfHisIsAmongHisActivitiesAndTooManyRowsAreRefused() throws Exception {
        String subject = "Activity " + System.nanoTime();
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"name\":\"administrator\"},"
                + "\"technician\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, added.code, added.body);
        long request = added.json().getJSONObject("request").getLong("id");
        WritableCredential credential = new WritableCredential();
        credential.setUserId(administrator);
        credential.setLoginName("administrator");
        credential.setDomainName("-");
        for (String role : ROLES) {
            credential.addRole(role);
        }
        AuthUtil.setUserCredential(credential);
        try {
            JSONObject json = new APIResult(new AeSdpBridgeImpl().getActivityList(null, false)).getResultJSON(EntityOperation.GET);
            JSONArray list = json.getJSONArray("activities");
            boolean found = false;
            for (int i = 0; i < list.length(); i++) {
                JSONObject activity = list.getJSONObject(i);
                found |= "request".equals(activity.optString("entity_module")) && activity.optLong("id") == request;
            }
            assertTrue(found, json.toString());
            assertEquals("created_time", json.getJSONObject("list_info").getString("sort_field"), json.toString());

            SDPAPIException refused = assertThrows(SDPAPIException.class,
                    () -> new AeSdpBridgeImpl().getActivityList(new JSONObject("{\"list_info\":{\"row_count\":30}}"), false));
            assertEquals(4001, refused.getErrorCode());
        } finally {
            AuthUtil.flushCredentials();
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement delete = connection.prepareStatement("DELETE FROM WorkOrder WHERE WORKORDERID = ?")) {
                delete.setLong(1, request);
                delete.executeUpdate();
            }
        }
    }
}
