package com.calvodex.servicedesk.webhooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.testutil.Webapp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A web hook set up on its admin page (/WebHookConfiguration.do): a change of a request's title is
 * recorded by WebHookObserver, which the persistence layer tells of the write, and the web hook task
 * sends it to the hook's address (a server of the test on this machine).
 */
class WebHookConfigurationActionTest {

    private static final List<String> CONF_FILES = List.of("OperationHandler.xml", "Observers.xml", "WebHookObserver.xml");

    @AfterAll
    static void removeTheHooksSettings() throws Exception {
        for (String name : CONF_FILES) {
            Files.deleteIfExists(new File(System.getProperty("server.home"), "conf/" + name).toPath());
        }
        Class.forName("com.calvodex.servicedesk.service.OperationsHandleInterceptor").getConstructor().newInstance();
    }

    @Test
    void aRequestsNewTitleIsSentToTheHooksAddress(@TempDir Path home) throws Exception {
        TestDatabase.open();
        List<String> received = new CopyOnWriteArrayList<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        String name = "Hook" + System.nanoTime();
        try {
            long id = 9913001L;
            Criteria ofRequest = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL);
            DataAccess.delete("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), id, QueryConstants.EQUAL));
            DataAccess.delete("WorkOrder", ofRequest);
            String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook";
            String saved = Webapp.get("/WebHookConfiguration.do?mode=addNew&addButton=Save&webHookName=" + name
                    + "&webHookUrl=" + URLEncoder.encode(url, StandardCharsets.UTF_8) + "&methodType=3"
                    + "&apiFormat=" + URLEncoder.encode("title=$Title", StandardCharsets.UTF_8)
                    + "&criteriaObject=" + URLEncoder.encode("[]", StandardCharsets.UTF_8) + "&parameterName=&parameterValue=");
            assertTrue(saved.startsWith("200 "), saved);

            DataObject request = DataAccess.constructDataObject();
            Row wo = new Row("WorkOrder");
            wo.set("WORKORDERID", id);
            wo.set("TITLE", "Printer jammed");
            wo.set("ISPARENT", true);
            request.addRow(wo);
            Row states = new Row("WorkOrderStates");
            states.set("WORKORDERID", id);
            request.addRow(states);
            DataAccess.add(request);
            UpdateQueryImpl retitle = new UpdateQueryImpl("WorkOrder");
            retitle.setCriteria(ofRequest);
            retitle.setUpdateColumn("TITLE", "Printer fixed");
            DataAccess.update(retitle);

            Criteria ofHook = new Criteria(Column.getColumn("Operations", "MODULE_NAME"), name, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Operations", "MODULE_ID"), id, QueryConstants.EQUAL));
            DataObject recorded = DataAccess.get("Operations", ofHook);
            assertTrue(recorded.containsTable("Operations"), "the observer recorded no operation of the hook");

            Path conf = Files.createDirectories(home.resolve("conf"));
            Path programConf = new File(System.getProperty("server.home"), "conf").toPath();
            Files.copy(programConf.resolve("task-templates.properties"), conf.resolve("task-templates.properties"));
            Files.writeString(conf.resolve("scheduler.conf"), "schedule.WebHookSchedule = 1\nstart.WebHookSchedule = WebHookTemplate\n");
            try {
                Scheduler.getInstance().start(home.toFile());
                long end = System.currentTimeMillis() + 20000;
                while (received.size() < 2 && System.currentTimeMillis() < end) {
                    Thread.sleep(200);
                }
                Thread.sleep(2500);
                assertEquals(2, received.size(), "the request's addition and its change, each sent once: " + received);
            } finally {
                Scheduler.getInstance().setScheduledTaskAdminStatus("WebHookSchedule", "WebHookTemplate", 4);
            }
            assertTrue(received.stream().anyMatch(body -> body.contains("title=Printer fixed")), received.toString());
        } finally {
            receiver.stop(0);
            DataAccess.delete("Operations", new Criteria(Column.getColumn("Operations", "MODULE_NAME"), name, QueryConstants.EQUAL));
            DataAccess.delete("WebHookDefinition", new Criteria(Column.getColumn("WebHookDefinition", "WEBHOOK_NAME"), name, QueryConstants.EQUAL));
        }
    }
}
