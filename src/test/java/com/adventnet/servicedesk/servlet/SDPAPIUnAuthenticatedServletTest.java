package com.adventnet.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * /servlet/SDPAPIUnAuthenticatedServlet (web.xml; no session needed): an integrated product's user gets the request
 * templates once the product confirms the hand-shake key; a product not integrated gets nothing.
 */
class SDPAPIUnAuthenticatedServletTest {

    @Test
    void aProductNotIntegratedIsRefusedWithoutAnySignIn() throws Exception {
        String answer = Webapp.call("POST", "/servlet/SDPAPIUnAuthenticatedServlet?USER_NAME=administrator&HANDSHAKE_KEY=k&PRODUCT_NAME=NoSuchProduct&ACTION=GET_TEMPLATES");
        assertTrue(answer.startsWith("200 "), answer);
        JSONObject json = new JSONObject(answer.substring(4));
        assertEquals("failure", json.getString("result"), answer);
        assertEquals("Product is not integrated with SDP", json.getString("message"), answer);
    }
}
