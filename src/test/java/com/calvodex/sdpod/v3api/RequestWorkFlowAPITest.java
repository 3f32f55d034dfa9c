package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The request workflows of the v3 flow builder through /api/v3: a flow added for a template
 * (RequestWorkFlowHandler, RequestWorkFlowValidator) lets the template's requests change status
 * only along its connectors (WorkFlowListener, FlowBuilderUtil, RequestConnectorResolver), and a
 * wait moves a request on once its criteria hold (SignalProcessor, WorkflowJobExecutor, run by the
 * job scheduler as the server starts it).
 */
class RequestWorkFlowAPITest extends APIServletTestBase {

    private long templateId;
    private Long workflowId;

    @BeforeEach
    void findDefaultTemplate() throws Exception {
        templateId = (Long) DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Request", QueryConstants.EQUAL))
                .getFirstValue("RequestTemplate_List", "TEMPLATEID");
    }

    @AfterEach
    void deleteFlow() throws Exception {
        if (workflowId != null) {
            assertEquals(200, call("DELETE", "/request_workflows/" + workflowId, null).code);
        }
    }

    private static String state(String key, long status) {
        return "{\"key\":\"" + key + "\",\"type\":\"state\",\"name\":\"" + key + "\",\"state_value\":{\"id\":\"" + status + "\"}}";
    }

    private static String connector(String source, String target) {
        return "{\"source\":{\"key\":\"" + source + "\"},\"target\":{\"key\":\"" + target + "\"},\"transition\":{\"name\":\"" + source + " to " + target + "\"}}";
    }

    private Response addFlow(String statements, String connectors) throws Exception {
        return call("POST", "/request_workflows", "{\"request_workflow\":{\"name\":\"Flow " + System.nanoTime() + "\",\"templates\":[{\"id\":\"" + templateId
                + "\"}],\"statements\":[" + statements + "],\"connectors\":[" + connectors + "]}}");
    }

    private static final String STATEMENTS = "{\"key\":\"start\",\"type\":\"start\",\"name\":\"Start\"}," + state("open", 1) + "," + state("hold", 2) + "," + state("resolved", 3)
            + ",{\"key\":\"wait\",\"type\":\"wait_for\",\"name\":\"High priority\",\"criteria\":[{\"field\":\"priority.name\",\"condition\":\"is\",\"value\":\"High\"}]}"
            + ",{\"key\":\"end\",\"type\":\"end\",\"name\":\"End\"}";

    private static final String CONNECTORS = connector("start", "open") + "," + connector("open", "resolved") + "," + connector("open", "wait") + "," + connector("wait", "hold")
            + "," + connector("hold", "resolved") + "," + connector("resolved", "end");

    private long addRequest() throws Exception {
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"Flow " + System.nanoTime() + "\",\"requester\":{\"id\":\"" + administrator
                + "\"},\"template\":{\"id\":\"" + templateId + "\"}}}");
        assertEquals(201, added.code, added.body);
        return added.json().getJSONObject("request").getLong("id");
    }

    private static String status(long requestId) throws Exception {
        return call("GET", "/requests/" + requestId, null).json().getJSONObject("request").getJSONObject("status").getString("name");
    }

    @Test
    void aRequestChangesStatusOnlyAlongItsFlow() throws Exception {
        Response flow = addFlow(STATEMENTS, CONNECTORS);
        assertEquals(201, flow.code, flow.body);
        workflowId = flow.json().getJSONObject("request_workflow").getLong("id");

        long requestId = addRequest();
        Response skipped = call("PUT", "/requests/" + requestId, "{\"request\":{\"status\":{\"name\":\"On Hold\"}}}");
        assertEquals(10005, firstMessage(skipped).getInt("status_code"), skipped.body);
        assertEquals("Open", status(requestId));

        Response resolved = call("PUT", "/requests/" + requestId, "{\"request\":{\"status\":{\"name\":\"Resolved\"}}}");
        assertEquals(200, resolved.code, resolved.body);
        assertEquals("Resolved", status(requestId));
    }

    @Test
    void aWaitMovesTheRequestOnOnceItsCriteriaHold() throws Exception {
        TestMailServer.start();
        Response flow = addFlow(STATEMENTS, CONNECTORS);
        workflowId = flow.json().getJSONObject("request_workflow").getLong("id");
        long requestId = addRequest();

        assertEquals(200, call("PUT", "/requests/" + requestId, "{\"request\":{\"priority\":{\"name\":\"High\"}}}").code);
        long until = System.currentTimeMillis() + 30000;
        while (!"On Hold".equals(status(requestId)) && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertEquals("On Hold", status(requestId));
    }

    @Test
    void refusesAFlowThatItsValidatorDoesNotAccept() throws Exception {
        Response intoStart = addFlow(STATEMENTS, CONNECTORS + "," + connector("open", "start"));
        assertEquals(4001, firstMessage(intoStart).getInt("status_code"), intoStart.body);

        Response cancelledFromStart = addFlow(STATEMENTS + "," + state("cancelled", 5), CONNECTORS + "," + connector("start", "cancelled"));
        assertEquals(20100, firstMessage(cancelledFromStart).getInt("status_code"), cancelledFromStart.body);

        Response pendingToEnd = addFlow(STATEMENTS, CONNECTORS + "," + connector("open", "end"));
        assertEquals(20100, firstMessage(pendingToEnd).getInt("status_code"), pendingToEnd.body);

        DataObject flows = DataAccess.get("Request_Template_WorkFlow_Association", new Criteria(Column.getColumn("Request_Template_WorkFlow_Association", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        assertEquals(false, flows.containsTable("Request_Template_WorkFlow_Association"));
    }

    @Test
    void aConnectorIsListedWithItsPorts() throws Exception {
        DataObject connector = DataAccess.constructDataObject();
        Row row = new Row("Statement_Connector");
        row.set("SOURCE_PORT", "approved");
        row.set("TARGET_PORT", "in");
        connector.addRow(row);
        DataAccess.add(connector);
        Object id = connector.getFirstValue("Statement_Connector", "CONNECTORID");
        try {
            Response listed = call("GET", "/connectors", "{\"list_info\":{\"row_count\":100}}");
            assertEquals(200, listed.code, listed.body);
            org.json.JSONArray all = listed.json().getJSONArray("connectors");
            for (int i = 0; i < all.length(); i++) {
                if (id.toString().equals(all.getJSONObject(i).get("id").toString())) {
                    assertEquals("approved", all.getJSONObject(i).getString("source_port"), listed.body);
                    return;
                }
            }
            throw new AssertionError(listed.body);
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("Statement_Connector", "CONNECTORID"), id, QueryConstants.EQUAL));
        }
    }
}
