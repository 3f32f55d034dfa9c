package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.custom_module.approval.handler.CMApprovalHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A custom module's record gets an approval level with its approver through /api/v3 (ApprovalLevelHandler with the
 * custom modules' CMApprovalHandler and CMApprovalValidator, which MultiLevelApprovalUtil takes for the module), and
 * the approver approves it: the record takes its level's status.
 */
class CMApprovalAPITest extends APIServletTestBase {

    @AfterEach
    void cleanUp() throws Exception {
        Criteria ours = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "cm_test_purchase", QueryConstants.EQUAL);
        List<Object> modules = new ArrayList<>();
        DataAccess.get("EntityDefinition", ours).getRows("EntityDefinition").forEachRemaining(row -> modules.add(row.get("ENTITY_ID")));
        if (!modules.isEmpty()) {
            Criteria records = new Criteria(Column.getColumn("CustomModuleInstance", "MODULE"), modules.toArray(), QueryConstants.IN);
            List<Object> recordIds = new ArrayList<>(), levels = new ArrayList<>();
            DataAccess.get("CustomModuleInstance", records).getRows("CustomModuleInstance").forEachRemaining(row -> recordIds.add(row.get("CUSTOMMODULEINSTANCEID")));
            if (!recordIds.isEmpty()) {
                DataAccess.get("CustomModuleInstance_ApprovalLevel", new Criteria(Column.getColumn("CustomModuleInstance_ApprovalLevel", "EntityID"), recordIds.toArray(), QueryConstants.IN))
                        .getRows("CustomModuleInstance_ApprovalLevel").forEachRemaining(row -> levels.add(row.get("LevelID")));
            }
            if (!levels.isEmpty()) {
                DataAccess.delete("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levels.toArray(), QueryConstants.IN));
                DataAccess.delete("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levels.toArray(), QueryConstants.IN));
            }
            DataAccess.delete("CustomModuleInstance", records);
        }
        DataAccess.delete("EntityDefinition", ours);
    }

    @Test
    void aRecordsApprovalIsAddedAndApproved() throws Exception {
        Response module = call("POST", "/modules", "{\"module\":{\"name\":\"cm_test_purchase\",\"api_plural_name\":\"cm_test_purchases\",\"display_name\":\"Purchase\",\"category\":{\"name\":\"custom_module\"}}}");
        assertEquals(201, module.code, module.body);
        // Its records are open to all, as its creator set them.
        DataObject permission = DataAccess.constructDataObject();
        Row open = new Row("CustomPermission");
        open.set("CUSTOM_MODULE_ID", Long.valueOf(module.json().getJSONObject("module").getString("id")));
        open.set("ASSOCIATION", "All");
        permission.addRow(open);
        DataAccess.add(permission);
        Response record = call("POST", "/cm_test_purchases", "{\"cm_test_purchase\":{\"name\":\"Two monitors\"}}");
        assertEquals(201, record.code, record.body);
        String recordPath = "/cm_test_purchases/" + record.json().getJSONObject("cm_test_purchase").getString("id");
        String path = recordPath + "/approval_levels";

        Response level = call("POST", path, "{\"approval_level\":{\"name\":\"Manager\",\"approvals\":[{\"approver\":{\"id\":\"" + administrator + "\"}}]}}");
        assertEquals(201, level.code, level.body);
        String levelPath = path + "/" + level.json().getJSONObject("approval_level").getString("id");
        Response read = call("GET", levelPath + "/approvals", null);
        assertEquals(200, read.code, read.body);
        String approval = read.json().getJSONArray("approvals").getJSONObject(0).getString("id");

        Response approved = call("PUT", levelPath + "/approvals/" + approval + "/_approve", "{\"approval\":{\"comments\":\"fine\"}}");
        assertEquals(200, approved.code, approved.body);
        assertTrue(MultiLevelApprovalUtil.allInstances.get("cm_test_purchase").get("approval_handler") instanceof CMApprovalHandler);
        assertEquals(MultiLevelApprovalUtil.approved.longValue(), approved.json().getJSONObject("approval").getJSONObject("status").getLong("id"), approved.body);
        Response after = call("GET", recordPath, null);
        assertEquals(MultiLevelApprovalUtil.approved.longValue(), after.json().getJSONObject("cm_test_purchase").getJSONObject("approval_status").getLong("id"), after.body);
    }
}
