package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Zia agents through /api/v3 (ZiaAgentHandler): they need the Zia licence, which no start has, so turning one on
 * is refused (4510) and it stays off.
 */
class ZiaAgentAPITest extends APIServletTestBase {

    private static final Criteria AGENT = new Criteria(Column.getColumn("ZiaAgentDefinition", "NAME"), "TestTriageAgent", QueryConstants.EQUAL);

    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("ZiaAgentDefinition", AGENT);
    }

    @Test
    void anAgentIsNotTurnedOnWithoutTheZiaLicence() throws Exception {
        DataObject rows = DataAccess.constructDataObject();
        Row agent = new Row("ZiaAgentDefinition");
        agent.set("NAME", "TestTriageAgent");
        agent.set("IS_ENABLED", false);
        rows.addRow(agent);
        DataAccess.add(rows);
        Long id = (Long) DataAccess.get("ZiaAgentDefinition", AGENT).getFirstValue("ZiaAgentDefinition", "ID");

        Response enabled = call("PUT", "/zia_agents/" + id + "/_enable", null);
        assertEquals(4510, firstMessage(enabled).getInt("status_code"), enabled.body);
        assertEquals(false, DataAccess.get("ZiaAgentDefinition", AGENT).getFirstValue("ZiaAgentDefinition", "IS_ENABLED"));
    }
}
