package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.accesscontrol.SDAccessControlManager;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The MCP tools through /api/v3: refused while Zia's agents are off (they need the Zia licence,
 * which no start has); the organization roles that a tool's scope can name are the user's own
 * (SDAccessControlManager), rows of their own (user and role ids 9915xxx).
 */
class MCPToolsAPITest extends APIServletTestBase {

    private static final Long USER = 9915001L;

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("SiteRoleToUserMapping", new Criteria(Column.getColumn("SiteRoleToUserMapping", "USERID"), USER, QueryConstants.EQUAL));
        DataAccess.delete("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), new Long[] {9915101L, 9915102L}, QueryConstants.IN));
    }

    @Test
    void theToolsAreRefusedWhileZiasAgentsAreOff() throws Exception {
        Response tools = call("GET", "/mcp_tools", null);
        assertEquals(404, tools.code, tools.body);
        assertEquals(4007, firstMessage(tools).getInt("status_code"), tools.body);
    }

    @Test
    void aScopedOrgRoleIsOneTheUserHoldsForASiteOrForAll() throws Exception {
        DataObject rows = DataAccess.constructDataObject();
        for (long role : new long[] {9915101L, 9915102L}) {
            Row orgRole = new Row("OrgRoles");
            orgRole.set("ORGROLEID", role);
            orgRole.set("ORGROLENAME", "MCP test role " + role);
            rows.addRow(orgRole);
        }
        Row forSite = new Row("SiteRoleToUserMapping");
        forSite.set("ORGROLEID", 9915101L);
        forSite.set("SITEID", 9915201L);
        forSite.set("USERID", USER);
        rows.addRow(forSite);
        Row forAll = new Row("SiteRoleToUserMapping");
        forAll.set("ORGROLEID", 9915102L);
        forAll.set("USERID", USER);
        rows.addRow(forAll);
        DataAccess.add(rows);

        Set<Long> allowed = SDAccessControlManager.getInstance().getAllowedIds("org_role", USER);
        assertEquals(Set.of(9915101L, 9915102L), allowed);
        assertEquals(Set.of(), SDAccessControlManager.getInstance().getAllowedIds("org_role", 9915002L));
    }
}
