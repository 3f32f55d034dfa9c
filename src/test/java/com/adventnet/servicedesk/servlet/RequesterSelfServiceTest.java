package com.adventnet.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The requester's own side: a requester that the administrator adds with a login (/servlet/RequesterOperationServlet)
 * signs in at the login page and is shown his pages as a requester; through the v3 API (the tests begin behind its
 * licence) he adds a request and lists his own, and is refused another user's.
 */
public class RequesterSelfServiceTest {

    /** A requester added by the administrator with the login and password given, signed in. */
    public static Webapp.Session signedInRequester(String login, String password) throws Exception {
        Webapp.Session admin = new Webapp.Session(null);
        admin.send("GET", "/Login.jsp", null);
        String added = admin.send("GET", "/servlet/RequesterOperationServlet?username=administrator&password=administrator"
                + "&operation=AddRequester&name=" + login + "&email=" + login + "@example.org&loginName=" + login + "&pwd=" + password, null);
        assertTrue(added.contains("<operationstatus>Success</operationstatus>"), added);
        Webapp.Session requester = new Webapp.Session("sdpcsrfcookie=" + login);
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

    @Test
    void aRequesterAddsARequestAndListsHisOwnButIsRefusedAnothersRequest() throws Exception {
        TestDatabase.open();
        String login = "req" + System.nanoTime();
        Webapp.Session requester = signedInRequester(login, "secret12");
        String added = requester.send("POST", "/api/v3/requests", "sdpcsrfparam=" + login + "&input_data="
                + URLEncoder.encode("{\"request\":{\"subject\":\"" + login + " cannot print\"}}", StandardCharsets.UTF_8));
        assertTrue(added.startsWith("201 ") && added.contains("\"name\":\"" + login + "\""), added);
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=adm");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String others = admin.send("POST", "/api/v3/requests", "sdpcsrfparam=adm&input_data=" + URLEncoder.encode("{\"request\":{\"subject\":\""
                + login + " not his\",\"requester\":{\"name\":\"administrator\"}}}", StandardCharsets.UTF_8));
        assertTrue(others.startsWith("201 "), others);
        Object otherId = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), login + " not his", QueryConstants.EQUAL))
                .getFirstValue("WorkOrder", "WORKORDERID");

        String list = requester.send("GET", "/api/v3/requests", null);
        assertTrue(list.startsWith("200 ") && list.contains(login + " cannot print") && !list.contains(login + " not his"), list);
        String refused = requester.send("GET", "/api/v3/requests/" + otherId, null);
        assertTrue(refused.startsWith("403 "), refused);
    }

    @Test
    void aRequesterReadsTheSolutionsHisRoleImplies() throws Exception {
        TestDatabase.open();
        String solutions = signedInRequester("req" + System.nanoTime(), "secret12").send("GET", "/SolutionHome.do", null);
        assertTrue(solutions.startsWith("200 ") && solutions.contains("<h1>Solutions Home") && !solutions.contains("not authorised"), solutions);
    }
}
