package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.integrations.CalendarIntegrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A reminder added while the Outlook calendar (service msCalendar) is integrated: BaseReminderListener queues
 * EXTERNAL_ACTION_JOB, its executor hands it to CalendarIntegrationUtil, which posts the event to the owner's
 * calendar by the service's crudEvents action (here pointed at this machine) and keeps the event's id.
 */
class OutlookReminderJobTest {

    private static long administrator;

    private HttpServer calendar;

    @BeforeAll
    static void startSchedulers() throws Exception {
        TestDatabase.open();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet login = connection.createStatement().executeQuery("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'")) {
            login.next();
            administrator = login.getLong(1);
        }
        // The task engine (the reminder's own schedule) with the program's task templates and no schedules of its own,
        // in a home that outlives this class (other classes may use the engine after it), and the job scheduler.
        Path home = Files.createTempDirectory("outlook-reminder");
        Path conf = Files.createDirectories(home.resolve("conf"));
        Files.copy(new File(System.getProperty("server.home"), "conf/task-templates.properties").toPath(), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), "");
        Scheduler.getInstance().start(home.toFile());
        if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "JobScheduler".equals(t.getName()) && t.isAlive())) {
            Thread scheduler = new Thread(new JobScheduler(), "JobScheduler");
            scheduler.setDaemon(true);
            scheduler.start();
        }
    }

    @AfterEach
    void removeServiceAndReminders() throws Exception {
        if (calendar != null) {
            calendar.stop(0);
        }
        removeService();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.createStatement().executeUpdate("DELETE FROM TaskTable WHERE TASKTEXT LIKE 'Outlook reminder%'");
        }
    }

    @Test
    void aNewReminderIsPostedToItsOwnersOutlookCalendar() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(100);
        calendar = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        calendar.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.offer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body);
            byte[] answer = "{\"id\":\"outlook-event-1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        calendar.start();

        removeService();
        JSONObject action = new JSONObject().put("name", "crudEvents").put("request_configs", new JSONObject()
                .put("request_params", new JSONObject().put("url", "http://127.0.0.1:" + calendar.getAddress().getPort() + "/users/${user}/events").put("http_method", "POST"))
                .put("request_headers", new JSONObject().put("Authorization", "Bearer ${{Service.access_token}}"))
                .put("auth_details", new JSONObject().put("auth_mechanism", "OAuth")));
        IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("name", "msCalendar").put("actions", new JSONArray().put(action))
                .put("isEnabled", true).put("variables", new JSONArray()
                        .put(new JSONObject().put("name", "addRemindersInOutlook").put("value", "true"))
                        .put(new JSONObject().put("name", "access_token").put("value", "probe-token"))), null);
        ownerMail();

        String summary = "Outlook reminder " + System.nanoTime();
        // Added through the registry, as the reminders' API adds it.
        JSONObject reminder = new JSONObject().put("summary", summary).put("date", new JSONObject().put("value", System.currentTimeMillis() + 3600000)).put("remind_before", 600000);
        JSONObject added = SDPAPIUtil.invokeAddAPI("reminder", null, reminder, administrator, true, false, true, false, null, false).er.getResultJSON(EntityOperation.ADD);
        String reminderId = String.valueOf(added.getJSONObject("reminder").get("id"));

        // Reminders that other tests left queued are posted too, as the service stands now.
        String call = received.poll(30, TimeUnit.SECONDS);
        while (call != null && !call.contains(summary)) {
            call = received.poll(30, TimeUnit.SECONDS);
        }
        assertNotNull(call, "the reminder was not posted to the calendar");
        assertTrue(call.startsWith("POST /users/administrator@localhost/events Bearer probe-token "), call);
        JSONObject event = new JSONObject(call.substring(call.indexOf('{')));
        assertEquals(summary, event.getString("subject"));
        assertEquals(10, event.getInt("reminderMinutesBeforeStart"));

        JSONObject kept = null;
        for (int i = 0; i < 50 && kept == null; i++) {
            kept = IntegrationUtil.getInstance().getFieldsData("msCalendar", "Reminder", "outlook-event-1");
            Thread.sleep(kept == null ? 200 : 0);
        }
        assertNotNull(kept, "the event's id was not kept for the reminder");
        assertEquals(reminderId, kept.getJSONObject("value").getString("id"));
    }

    /**
     * An out-of-office event of the owner's calendar, kept as his leave (the event's id to the leave's), that is moved
     * in Outlook: the change's notice makes CalendarIntegrationUtil read the event (readEvents) and move the leave to
     * the event's new day.
     */
    @Test
    void anOutOfOfficeEventMovedInOutlookMovesItsLeave() throws Exception {
        calendar = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        calendar.createContext("/", exchange -> {
            byte[] answer = ("{\"id\":\"outlook-oof-1\",\"showAs\":\"oof\",\"subject\":\"Away\",\"isAllDay\":true,"
                    + "\"start\":{\"dateTime\":\"2027-03-10T00:00:00.0000000\"},\"end\":{\"dateTime\":\"2027-03-11T00:00:00.0000000\"},"
                    + "\"organizer\":{\"emailAddress\":{\"address\":\"administrator@localhost\"}}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        calendar.start();

        removeService();
        JSONObject action = new JSONObject().put("name", "readEvents").put("request_configs", new JSONObject()
                .put("request_params", new JSONObject().put("url", "http://127.0.0.1:" + calendar.getAddress().getPort() + "/events/outlook-oof-1").put("http_method", "GET"))
                .put("auth_details", new JSONObject().put("auth_mechanism", "OAuth")));
        Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("name", "msCalendar").put("actions", new JSONArray().put(action))
                .put("isEnabled", true), null);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DataObject leave = DataAccess.constructDataObject();
        Row leaveRow = new Row("TechUnavailability");
        leaveRow.set("TECHNICIANID", administrator);
        leaveRow.set("FROMDATE", day.parse("2027-03-01").getTime());
        leaveRow.set("TODATE", day.parse("2027-03-02").getTime());
        leave.addRow(leaveRow);
        Row date = new Row("DateUnAvailability");
        date.set("LEAVEID", leaveRow.get("LEAVEID"));
        date.set("LEAVEDATE", day.parse("2027-03-01").getTime());
        leave.addRow(date);
        Object leaveId = DataAccess.add(leave).getFirstValue("TechUnavailability", "LEAVEID");
        Criteria ofLeave = new Criteria(Column.getColumn("TechUnavailability", "LEAVEID"), leaveId, QueryConstants.EQUAL);
        try {
            IntegrationUtil.getInstance().saveFieldsData(serviceID, "user", String.valueOf(administrator), new JSONObject().put("id", "subscription-1").toString());
            IntegrationUtil.getInstance().saveFieldsData(serviceID, "Calendar", "outlook-oof-1", new JSONObject().put("id", leaveId).put("userId", administrator).toString());

            CalendarIntegrationUtil.getInstance().readEvents(new JSONObject().put("subscriptionId", "subscription-1").put("changeType", "updated")
                    .put("resource", "users/administrator@localhost/events/outlook-oof-1").put("resourceData", new JSONObject().put("id", "outlook-oof-1")));

            Row moved = DataAccess.get("TechUnavailability", ofLeave).getFirstRow("TechUnavailability");
            assertEquals(day.parse("2027-03-10").getTime(), moved.get("FROMDATE"));
            assertEquals(day.parse("2027-03-11").getTime(), moved.get("TODATE"));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("DateUnAvailability", "LEAVEID"), leaveId, QueryConstants.EQUAL));
            DataAccess.delete(ofLeave);
        }
    }

    /** A queued call of the service's action whose POST payload is form url encoded posts its fields so encoded. */
    @Test
    void anActionWithAFormPayloadPostsItsFieldsEncoded() throws Exception {
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        calendar = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        calendar.createContext("/", exchange -> {
            received.offer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        calendar.start();

        removeService();
        JSONObject action = new JSONObject().put("name", "getAccessToken").put("request_configs", new JSONObject()
                .put("request_params", new JSONObject().put("url", "http://127.0.0.1:" + calendar.getAddress().getPort() + "/token").put("http_method", "POST"))
                .put("request_payload", new JSONObject().put("type", "form_url_encoded").put("data", new JSONObject().put("grant_type", "client credentials").toString()).toString())
                .put("auth_details", new JSONObject().put("auth_mechanism", "OAuth")));
        IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("name", "msCalendar").put("actions", new JSONArray().put(action))
                .put("isEnabled", true), null);

        IntegrationUtil.getInstance().executeServiceAction(new JSONObject().put("service_name", "msCalendar").put("action", "getAccessToken"));
        String body = received.poll(10, TimeUnit.SECONDS);
        assertTrue(body != null && body.contains("grant_type=client+credentials"), body);
    }

    /** The owner's mail address, which names his calendar. */
    private static void ownerMail() throws Exception {
        if (!DataAccess.get("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), administrator, QueryConstants.EQUAL)).containsTable("AaaUserContactInfo")) {
            DataObject contact = DataAccess.constructDataObject();
            Row info = new Row("AaaContactInfo");
            info.set("EMAILID", "administrator@localhost");
            contact.addRow(info);
            Row ofUser = new Row("AaaUserContactInfo");
            ofUser.set("USER_ID", administrator);
            ofUser.set("CONTACTINFO_ID", info.get("CONTACTINFO_ID"));
            contact.addRow(ofUser);
            DataAccess.add(contact);
        }
    }

    private static void removeService() throws Exception {
        String service = "(SELECT SERVICEID FROM Services WHERE SERVICENAME = 'msCalendar')";
        String actions = "(SELECT SERVICEACTIONID FROM ServiceAction WHERE SERVICEID IN " + service + ")";
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.createStatement().executeUpdate("DELETE FROM ServiceFieldsData WHERE SERVICEID IN " + service);
            c.createStatement().executeUpdate("DELETE FROM ServiceIntegAudit WHERE SERVICEACTIONID IN " + actions);
            c.createStatement().executeUpdate("DELETE FROM ServiceActionConfig WHERE SERVICEACTIONID IN " + actions + " OR SERVICEID IN " + service);
            c.createStatement().executeUpdate("DELETE FROM ServiceRequestData WHERE SERVICEACTIONID IN " + actions);
            c.createStatement().executeUpdate("DELETE FROM ServiceAction WHERE SERVICEID IN " + service);
            c.createStatement().executeUpdate("DELETE FROM Services WHERE SERVICENAME = 'msCalendar'");
        }
    }
}
