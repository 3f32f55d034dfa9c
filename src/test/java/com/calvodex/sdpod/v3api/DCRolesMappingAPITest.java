package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** The technicians' roles in the desktop management server (SDPDCTechRoleMapping) listed at /api/v3/dc_roles_mappings (DCRolesMappingHandler). */
class DCRolesMappingAPITest extends APIServletTestBase {

    private static final Criteria MAPPING = new Criteria(Column.getColumn("SDPDCTechRoleMapping", "DCUSERID"), 9917701L, QueryConstants.EQUAL);

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        DataAccess.delete("SDPDCTechRoleMapping", MAPPING);
    }

    @Test
    void aTechniciansRolesAreListedWithTheUser() throws Exception {
        DataObject mapping = DataAccess.constructDataObject();
        Row row = new Row("SDPDCTechRoleMapping");
        row.set("USERID", administrator);
        row.set("DCUSERID", 9917701L);
        row.set("HASADMINROLE", "true");
        row.set("ISDCUSER", true);
        row.set("ISDISCREPANCY", false);
        mapping.addRow(row);
        DataAccess.add(mapping);

        Response listed = call("GET", "/dc_roles_mappings", null);
        assertEquals(200, listed.code, listed.body);
        JSONArray mappings = listed.json().getJSONArray("dc_roles_mappings");
        JSONObject ours = null;
        for (int i = 0; i < mappings.length(); i++) {
            if (mappings.getJSONObject(i).optLong("dc_user_id") == 9917701L) {
                ours = mappings.getJSONObject(i);
            }
        }
        assertTrue(ours != null, listed.body);
        assertEquals(administrator, ours.getJSONObject("user").getLong("id"), listed.body);
        assertEquals("true", ours.getString("has_admin_role"), listed.body);
    }
}
