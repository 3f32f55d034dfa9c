package com.calvodex.servicedesk.jobexecutors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A web hook job (WEBHOOK_JOB, run by the executor that conf/jobscheduler.properties names) sends the
 * request, filled into the hook's format, to the hook's address (a server of the test on this machine).
 */
class WebHookJobExecutorTest {

    @Test
    void theJobSendsTheRequestToTheHooksAddress() throws Exception {
        TestDatabase.open();
        BlockingQueue<String> received = new ArrayBlockingQueue<>(5);
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", exchange -> {
            received.offer(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        long id = 9934101L;
        Criteria ofRequest = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL);
        try {
            DataAccess.delete("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), id, QueryConstants.EQUAL));
            DataAccess.delete("WorkOrder", ofRequest);
            DataObject request = DataAccess.constructDataObject();
            Row wo = new Row("WorkOrder");
            wo.set("WORKORDERID", id);
            wo.set("TITLE", "Mail box full");
            wo.set("ISPARENT", true);
            request.addRow(wo);
            Row states = new Row("WorkOrderStates");
            states.set("WORKORDERID", id);
            request.addRow(states);
            DataAccess.add(request);

            Thread scheduler = new Thread(new JobScheduler(), "JobScheduler");
            scheduler.setDaemon(true);
            scheduler.start();
            JSONObject hook = new JSONObject().put("id", 1).put("name", "Job hook").put("callbackurl", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook")
                    .put("method", 3).put("enabled", true).put("fromct", false).put("apiformat", "title=$Title");
            JSONObject input = new JSONObject().put("ENTITY_NAME", "WORKORDER").put("ENTITY_ID", id).put("ACTION_NAME", "Webhook")
                    .put("WEBHOOK_MAIN", new JSONArray().put(hook));
            JobQueue.addOneTimeJobToQueue(new JobInput(input), new JobInputObjectStore(), JobExecutorEnum.WEBHOOK_JOB);

            assertEquals("POST title=Mail box full", received.poll(20, TimeUnit.SECONDS));
        } finally {
            receiver.stop(0);
        }
    }
}
