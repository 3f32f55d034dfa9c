package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The help desks (portal, with their status and type: portalstatus and portaltype, MDHPortalReferEntityHandler and
 * MDHApiTransformer, PortalTransformer for the help desk).
 */
class PortalAPITest extends APIServletTestBase {

    @Test
    void theDefaultHelpDeskIsShownWithItsStatusAndType() throws Exception {
        Response portal = call("GET", "/portals/" + MDHSettings.getInstance().getDefaultHelpdeskId(), null);
        assertEquals(200, portal.code, portal.body);
        JSONObject json = portal.json().getJSONObject("portal");
        assertEquals("Production", json.getJSONObject("status").getString("name"), portal.body);
        assertEquals("IT", json.getJSONObject("type").getString("name"), portal.body);
        // PortalTransformer: the key of the help desk's images, for the signed-in user
        String[] key = SDPAPIUtil.decrypt(json.getString("image_token")).split(",");
        assertEquals("portal," + json.getString("id") + "," + administrator, key[0] + "," + key[1] + "," + key[2], portal.body);
        assertTrue(Long.parseLong(key[3]) > System.nanoTime(), "the key's expiry, as the images operation reads it");
    }
}
