package com.calvodex.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/** The security chain of web.xml, by the URL rules of WEB-INF/security, with ErrorServlet as its error page. */
class SdpSecurityFilterTest {

    private static final String SHOW = "/BroadCastMessage.do?operation=getMsg&msgId=4712";

    @Test
    void aPageNeedsASignInAndAPostItsCsrfToken() throws Exception {
        String anonymous = Webapp.call("GET", SHOW);
        assertTrue(anonymous.startsWith("302 ") && anonymous.endsWith("/Login.jsp"), anonymous);

        String noToken = Webapp.call("POST", SHOW, Webapp.SIGNED_IN, "1");
        assertTrue(noToken.startsWith("403 ") && noToken.contains("INVALID_CSRF_TOKEN"), noToken);

        String otherToken = Webapp.call("POST", SHOW + "&sdpcsrfparam=forged", Webapp.SIGNED_IN, "1", "Cookie", "sdpcsrfcookie=t0k3n");
        assertTrue(otherToken.startsWith("403 "), otherToken);

        String token = Webapp.call("POST", SHOW + "&sdpcsrfparam=t0k3n", Webapp.SIGNED_IN, "1", "Cookie", "sdpcsrfcookie=t0k3n");
        assertTrue(token.startsWith("200 ") && token.contains(">4712<"), token);
    }

    @Test
    void theApiAnswersASignedInSessionAndRefusesACallWithoutKey() throws Exception {
        TestDatabase.open();
        String signedIn = Webapp.get("/api/v3/worklog_types");
        assertTrue(signedIn.startsWith("200 ") && signedIn.contains("\"worklog_types\""), signedIn);

        String answer = Webapp.call("GET", "/api/v3/worklog_types");
        assertTrue(answer.contains("\"status_code\":401") && answer.contains("\"status\":\"failed\""), answer);
    }

    @Test
    void aUrlWithoutRuleIsRefusedWithTheNotFoundPage() throws Exception {
        String answer = Webapp.get("/no/rule/here");
        assertTrue(answer.startsWith("404 ") && answer.contains("Page not found") && answer.contains("/no/rule/here"), answer);
    }
}
