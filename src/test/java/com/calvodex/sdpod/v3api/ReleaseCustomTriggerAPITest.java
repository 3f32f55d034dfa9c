package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * A release's custom triggers and their groups (ReleaseCustomTriggerHandler, ReleaseCustomTriggerGroupHandler) are for
 * those who may open the releases, which the licence holds back (its modules name no Release): even an administrator
 * adds, lists and organizes none.
 */
class ReleaseCustomTriggerAPITest extends APIServletTestBase {

    @Test
    void noTriggerNorGroupWhileTheLicenceHoldsTheReleasesBack() throws Exception {
        Response group = call("POST", "/release_custom_trigger_groups", "{\"release_custom_trigger_group\":{\"name\":\"Go-live\"}}");
        assertEquals(403, group.code, group.body);
        assertEquals(4002, firstMessage(group).getInt("status_code"));
        assertEquals(403, call("GET", "/release_custom_triggers", "{\"list_info\":{}}").code);
        assertEquals(403, call("PUT", "/release_custom_trigger_groups/_organize", "{\"release_custom_trigger_groups\":[]}").code);
    }
}
