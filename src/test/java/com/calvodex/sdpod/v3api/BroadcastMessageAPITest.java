package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A technician's broadcast message through /api/v3/broadcast_messages (BroadCastMesgHandler,
 * BroadCastMesgValidator, BroadCastMesgListener): saved, it becomes a notification of the
 * technicians, and its sender may read it.
 */
class BroadcastMessageAPITest extends APIServletTestBase {

    private Long messageId;

    @AfterEach
    void cleanUp() throws Exception {
        if (messageId != null) {
            Criteria notice = new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), messageId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "BROADCAST", QueryConstants.EQUAL));
            DataAccess.delete("DynamicNotifications", notice);
            DataAccess.delete("BROADCAST_MESSAGES", new Criteria(Column.getColumn("BROADCAST_MESSAGES", "ID"), messageId, QueryConstants.EQUAL));
        }
    }

    @Test
    void aBroadcastBecomesANotificationAndItsSenderReadsIt() throws Exception {
        Response sent = call("POST", "/broadcast_messages", "{\"broadcast_message\":{\"message\":\"Mail is down until noon\",\"type\":\"all_technicians\"}}");
        assertEquals(201, sent.code, sent.body);
        messageId = sent.json().getJSONObject("broadcast_message").getLong("id");

        DataObject notice = DataAccess.get("DynamicNotifications", new Criteria(Column.getColumn("DynamicNotifications", "MODULEID"), messageId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("DynamicNotifications", "MODULE"), "BROADCAST", QueryConstants.EQUAL)));
        assertEquals("broadcast_message", notice.getFirstValue("DynamicNotifications", "NOTIFY_TYPE"));
        assertEquals(administrator, notice.getFirstValue("DynamicNotifications", "OWNERID"));

        JSONObject read = call("GET", "/broadcast_messages/" + messageId, null).json().getJSONObject("broadcast_message");
        assertEquals("Mail is down until noon", read.getString("message"));
        assertEquals(administrator, read.getJSONObject("user").getLong("id"));
    }

    @Test
    void sitesChosenWithBlankGroupsAreBroadcast() throws Exception {
        Response sent = call("POST", "/broadcast_messages", "{\"broadcast_message\":{\"message\":\"Sites only\",\"type\":\"selected_sites_groups\",\"selected_sites_groups\":\"{\\\"sites\\\":\\\"-1\\\",\\\"groups\\\":\\\"\\\"}\"}}");
        assertEquals(201, sent.code, sent.body);
        messageId = sent.json().getJSONObject("broadcast_message").getLong("id");
    }

    @Test
    void refusesGroupsChosenWithoutTheirSites() throws Exception {
        Response sent = call("POST", "/broadcast_messages", "{\"broadcast_message\":{\"message\":\"Groups only\",\"type\":\"selected_sites_groups\",\"selected_sites_groups\":\"{\\\"groups\\\":\\\"1\\\"}\"}}");
        assertEquals(4001, firstMessage(sent).getInt("status_code"), sent.body);
    }
}
