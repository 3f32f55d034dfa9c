package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/**
 * /servlet/ClientLogServlet: a message the browser posts is logged, at INFO when it names no level.
 */
class ClientLogServletTest {

    @Test
    void aMessageWithoutALevelIsLogged() throws Exception {
        String answer = Webapp.call("POST", "/servlet/ClientLogServlet?logString=page+loaded&sdpcsrfparam=cl1", Webapp.SIGNED_IN, "1", "Cookie", "sdpcsrfcookie=cl1");
        assertTrue(answer.startsWith("200 "), answer);
    }
}
