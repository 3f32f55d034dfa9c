package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The help desk's own v3 handlers (ServiceCategoryHandler with its transformer, StatusHandler): rows of their own (ids 9911xxx).
 */
class HelpDeskHandlersAPITest extends APIServletTestBase {

    @BeforeEach
    void rows() throws Exception {
        cleanUp();
        DataObject rows = DataAccess.constructDataObject();
        Row category = new Row("ServiceDefinition");
        category.set("SERVICEID", 9911001L);
        category.set("NAME", "Handlers test access");
        category.set("DESCRIPTION", "Accounts and access");
        category.set("ISDELETED", false);
        rows.addRow(category);
        String[][] templates = {{"9911101", "Handlers test new account", "ACTIVE", "false"}, {"9911102", "Handlers test old badge", "ACTIVE", "true"},
                {"9911103", "Handlers test retired", "INACTIVE", "false"}};
        for (String[] t : templates) {
            Row template = new Row("RequestTemplate_List");
            template.set("TEMPLATEID", Long.valueOf(t[0]));
            template.set("TEMPLATENAME", t[1]);
            template.set("STATUS", t[2]);
            template.set("ISDELETED", Boolean.valueOf(t[3]));
            template.set("IS_CATALOG_TEMPLATE", true);
            template.set("PARENT_SERVICE", 9911001L);
            rows.addRow(template);
        }
        DataAccess.add(rows);
    }

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), 9911001L, QueryConstants.EQUAL));
        DataAccess.delete("ServiceDefinition", new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), 9911001L, QueryConstants.EQUAL));
    }

    @Test
    void aServiceCategoryListsItsLiveTemplates() throws Exception {
        Response listed = call("GET", "/service_categories", "{\"list_info\":{\"row_count\":100,\"fields_required\":[\"name\",\"templates\"]}}");
        assertEquals(200, listed.code, listed.body);
        JSONArray categories = listed.json().getJSONArray("service_categories");
        JSONObject access = null;
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getString("name").equals("Handlers test access")) {
                access = categories.getJSONObject(i);
            }
        }
        JSONArray templates = access.getJSONArray("templates");
        assertEquals(2, templates.length(), listed.body);
        assertEquals("Handlers test new account", templates.getJSONObject(0).getString("name"));
    }

    @Test
    void aStatusWhoseTimerStartsAgainEscalatesEachRequestOnItsOwnSLA() throws Exception {
        long now = System.currentTimeMillis();
        DataObject rows = DataAccess.constructDataObject();
        Row status = new Row("StatusDefinition");
        status.set("STATUSNAME", "Handlers test paused " + now);
        status.set("STATUSSTOPCLOCK", true);
        rows.addRow(status);
        Row sla = new Row("SLADefinition");
        sla.set("SLANAME", "Handlers test SLA " + now);
        rows.addRow(sla);
        Row level = new Row("SLAEscalation");
        level.set("SLAID", sla.get("SLAID"));
        level.set("STATUS", true);
        level.set("ESCAFTERMINUTES", 1L);
        level.set("ESCALATION_TYPE", "SLA");
        rows.addRow(level);
        for (long id : new long[] {9911201L, 9911202L}) { // the first without an SLA, the second with one
            Row wo = new Row("WorkOrder");
            wo.set("WORKORDERID", id);
            wo.set("SLAID", id == 9911202L ? sla.get("SLAID") : null);
            wo.set("IS_CATALOG_TEMPLATE", false);
            wo.set("DUEBYTIME", now + 86400000L);
            wo.set("FR_DUETIME", now + 86400000L);
            rows.addRow(wo);
            Row states = new Row("WorkOrderStates");
            states.set("WORKORDERID", id);
            states.set("STATUSID", status.get("STATUSID"));
            states.set("ISOVERDUE", false);
            states.set("IS_FR_OVERDUE", false);
            rows.addRow(states);
        }
        DataAccess.add(rows);
        try {
            Response edited = call("PUT", "/statuses/" + status.get("STATUSID"), "{\"status\":{\"stop_timer\":false}}");
            assertEquals(200, edited.code, edited.body);
            assertEquals(0, escalations(9911201L), "a request without an SLA was given escalations");
            assertEquals(1, escalations(9911202L), "the request's own SLA was not escalated");
        } finally {
            for (String table : new String[] {"RequestSLAEscalations", "RequestOnHold", "WorkOrderHistory", "WorkOrderStates", "WorkOrder"}) {
                String column = table.equals("RequestSLAEscalations") ? "ITEMID" : "WORKORDERID";
                DataAccess.delete(table, new Criteria(Column.getColumn(table, column), new Long[] {9911201L, 9911202L}, QueryConstants.IN));
            }
            DataAccess.delete("SLAEscalation", new Criteria(Column.getColumn("SLAEscalation", "SLAID"), sla.get("SLAID"), QueryConstants.EQUAL));
            DataAccess.delete("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), sla.get("SLAID"), QueryConstants.EQUAL));
            DataAccess.delete("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), status.get("STATUSID"), QueryConstants.EQUAL));
        }
    }

    private static int escalations(long request) throws Exception {
        return DataAccess.get("RequestSLAEscalations", new Criteria(Column.getColumn("RequestSLAEscalations", "ITEMID"), request,
                QueryConstants.EQUAL)).size("RequestSLAEscalations");
    }
}
