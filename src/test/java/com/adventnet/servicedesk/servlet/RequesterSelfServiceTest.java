package com.adventnet.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/**
 * The requester's own side: a requester that the administrator adds with a login (/servlet/RequesterOperationServlet)
 * signs in at the login page and is shown his pages as a requester.
 */
class RequesterSelfServiceTest {

    /** A requester added by the administrator with the login and password given, signed in. */
    static Webapp.Session signedInRequester(String login, String password) throws Exception {
        Webapp.Session admin = new Webapp.Session(null);
        admin.send("GET", "/Login.jsp", null);
        String added = admin.send("GET", "/servlet/RequesterOperationServlet?username=administrator&password=administrator"
                + "&operation=AddRequester&name=" + login + "&email=" + login + "@example.org&loginName=" + login + "&pwd=" + password, null);
        assertTrue(added.contains("<operationstatus>Success</operationstatus>"), added);
        Webapp.Session requester = new Webapp.Session(null);
        requester.send("GET", "/Login.jsp", null);
        assertEquals("302 /HomePage.do", requester.send("POST", "/j_security_check", "j_username=" + login + "&j_password=" + password));
        return requester;
    }

    @Test
    void aRequesterAddedWithALoginSignsInAndSeesHisRequests() throws Exception {
        TestDatabase.open();
        Webapp.Session requester = signedInRequester("req" + System.nanoTime(), "secret12");
        String list = requester.send("GET", "/WOListView.do", null);
        assertTrue(list.startsWith("200 ") && list.contains("id=\"userType\">Requester<"), list);
    }
}
