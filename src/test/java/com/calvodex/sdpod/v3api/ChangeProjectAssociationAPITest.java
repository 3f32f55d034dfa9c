package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A change's projects (/api/v3/changes/{id}/projects, ChangeProjectAssociationHandler), behind the Projects licence. */
class ChangeProjectAssociationAPITest extends APIServletTestBase {

    @Test
    void refusesAChangesProjectsWhileTheLicenceLacksTheProjectsModule() throws Exception {
        long changeId = TasksAPITest.insert("INSERT INTO ChangeDetails (TITLE) VALUES (?) RETURNING CHANGEID", "Move the racks " + System.nanoTime());
        try {
            Response refused = call("GET", "/changes/" + changeId + "/projects", null);
            assertEquals(403, refused.code, refused.body);
            assertEquals(4002, firstMessage(refused).getInt("status_code"));
        } finally {
            TasksAPITest.insert("DELETE FROM ChangeDetails WHERE CHANGEID = ? RETURNING CHANGEID", changeId);
        }
    }

    /** A project's change linked and unlinked by an internal call (no permission check) is written to both histories. */
    @Test
    void aProjectsChangeLinkedByAnInternalCallIsWrittenToBothHistories() throws Exception {
        long projectId = TasksAPITest.insert("INSERT INTO ProjectDetails (TITLE) VALUES (?) RETURNING PROJECTID", "Office move " + System.nanoTime());
        long changeId = TasksAPITest.insert("INSERT INTO ChangeDetails (TITLE) VALUES (?) RETURNING CHANGEID", "Move the racks " + System.nanoTime());
        try {
            APIRequest linked = SDPAPIUtil.invokeAPICall("project_change_association", null, EntityOperation.ADD, new JSONObject().put("change", new JSONObject().put("id", changeId)),
                    APIFrameworkUtil.getNavigationInfo("projects/" + projectId + "/changes"), null, true, true, true, administrator, true, new HashMap());
            assertTrue(SDPAPIUtil.isAPICallSuccessfull(linked), linked.er.getResultJSON(EntityOperation.ADD).toString());
            assertEquals(1, TasksAPITest.insert("SELECT COUNT(*) FROM ChangeToProjects WHERE CHANGEID = ? AND PROJECTID = ? AND INITIATED_BY = 'project'", changeId, projectId));
            assertEquals(1, TasksAPITest.insert("SELECT COUNT(*) FROM ChangeHistory WHERE CHANGEID = ? AND OPERATION = 'ADD_parentProjectAssociation'", changeId));
            assertEquals(1, TasksAPITest.insert("SELECT COUNT(*) FROM ProjectHistory WHERE PROJECTID = ? AND OPERATION = 'ADD_parentProjectAssociation'", projectId));

            APIRequest unlinked = SDPAPIUtil.invokeAPICall("project_change_association", changeId, EntityOperation.DELETE, null,
                    APIFrameworkUtil.getNavigationInfo("projects/" + projectId + "/changes"), null, true, true, true, administrator, true, new HashMap());
            assertTrue(SDPAPIUtil.isAPICallSuccessfull(unlinked), unlinked.er.getResultJSON(EntityOperation.DELETE).toString());
            assertEquals(1, TasksAPITest.insert("SELECT COUNT(*) FROM ProjectHistory WHERE PROJECTID = ? AND OPERATION = 'DELETE_parentProjectAssociation'", projectId));
        } finally {
            TasksAPITest.insert("WITH d AS (DELETE FROM ChangeToProjects WHERE CHANGEID = ? RETURNING CHANGEID) SELECT COUNT(*) FROM d", changeId);
            TasksAPITest.insert("DELETE FROM ChangeDetails WHERE CHANGEID = ? RETURNING CHANGEID", changeId);
        }
    }
}
