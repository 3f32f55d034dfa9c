package com.calvodex.servicedesk.event.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.testutil.Webapp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The administrators' announcements: read from the event feed (a local stand-in at the address of the setting) when
 * the events panel posts, counted while new, marked read with the link handed back.
 */
class EventNotificationServletTest {

    private static final String SERVLET = "/servlet/EventNotificationServlet?action=";

    @Test
    void theFeedsEventsAreShownCountedWhileNewAndReadWithTheirLink() throws Exception {
        TestDatabase.open();
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", exchange -> {
            byte[] body = "{\"events\":[{\"id\":770001,\"header\":\"Announcements\",\"title\":\"New build out\",\"description\":\"Read the notes\",\"link\":\"/HomePage.do\",\"expiry\":0}]}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feed.start();
        String address = GlobalConfigUtil.getInstance().getGlobalConfigValue("FEED_URL", "EventNotification");
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("FEED_URL", "EventNotification", "http://127.0.0.1:" + feed.getAddress().getPort() + "/events.json");
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");

            String events = admin.send("POST", SERVLET + "getEventInfo&sdpcsrfparam=t0k3n", null);
            assertTrue(events.startsWith("200 ") && events.contains("New build out") && events.contains("\"count\":1"), events);
            assertEquals("200 1", admin.send("GET", SERVLET + "fetchCount", null));

            admin.send("GET", SERVLET + "resetIsNewStatus", null);
            assertEquals("200 0", admin.send("GET", SERVLET + "fetchCount", null));

            String link = admin.send("GET", SERVLET + "resetReadStatus&ID=770001&headerID=Announcements&isRead=false&hasLink=true", null);
            assertEquals("200 /HomePage.do?fromModule=eventNotification", link);
            assertTrue(admin.send("GET", SERVLET + "getEventInfo", null).contains("\"isRead\":true"));

            assertTrue(Webapp.call("GET", SERVLET + "fetchCount").endsWith("/Login.jsp"));
        }
        finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("FEED_URL", "EventNotification", address);
            DataAccess.delete(new Criteria(Column.getColumn("EventNotification_PersView", "EVENTID"), 770001L, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("EventNotification", "EVENTID"), 770001L, QueryConstants.EQUAL));
            feed.stop(0);
        }
    }

    @Test
    void aReadMarkWithoutItsEventIsAnsweredWithAnError() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String shown = admin.send("GET", SERVLET + "resetReadStatus&isRead=false&hasLink=true", null);
        assertTrue(shown.startsWith("500 "), shown);
    }
}
