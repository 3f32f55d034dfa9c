package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A project's requests (/api/v3/projects/{id}/requests, ProjectRequestAssociationHandler). */
class ProjectRequestAssociationAPITest extends APIServletTestBase {

    /** A project's request linked and unlinked by an internal call (no permission check) is written to both histories. */
    @Test
    void aProjectsRequestLinkedByAnInternalCallIsWrittenToBothHistories() throws Exception {
        long projectId = TasksAPITest.insert("INSERT INTO ProjectDetails (TITLE) VALUES (?) RETURNING PROJECTID", "Office move " + System.nanoTime());
        long requestId = TasksAPITest.insert("INSERT INTO WorkOrder (TITLE) VALUES (?) RETURNING WORKORDERID", "Move my desk " + System.nanoTime());
        try {
            APIRequest linked = SDPAPIUtil.invokeAPICall("project_request_association", null, EntityOperation.ADD, new JSONObject().put("request", new JSONObject().put("id", requestId)),
                    APIFrameworkUtil.getNavigationInfo("projects/" + projectId + "/requests"), null, true, true, true, administrator, true, new HashMap());
            assertTrue(SDPAPIUtil.isAPICallSuccessfull(linked), linked.er.getResultJSON(EntityOperation.ADD).toString());
            assertEquals(1, TasksAPITest.insert("SELECT COUNT(*) FROM WOToProjects WHERE WORKORDERID = ? AND PROJECTID = ?", requestId, projectId));
            assertEquals(1, TasksAPITest.insert("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ? AND HASPROJECT = true", requestId));
            assertEquals(1, TasksAPITest.insert("SELECT COUNT(*) FROM ProjectHistory WHERE PROJECTID = ? AND OPERATION = 'ADD_requestAssociation'", projectId));

            APIRequest unlinked = SDPAPIUtil.invokeAPICall("project_request_association", requestId, EntityOperation.DELETE, null,
                    APIFrameworkUtil.getNavigationInfo("projects/" + projectId + "/requests"), null, true, true, true, administrator, true, new HashMap());
            assertTrue(SDPAPIUtil.isAPICallSuccessfull(unlinked), unlinked.er.getResultJSON(EntityOperation.DELETE).toString());
            assertEquals(1, TasksAPITest.insert("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ? AND HASPROJECT = false", requestId));
            assertEquals(1, TasksAPITest.insert("SELECT COUNT(*) FROM ProjectHistory WHERE PROJECTID = ? AND OPERATION = 'DELETE_requestAssociation'", projectId));
        } finally {
            TasksAPITest.insert("WITH d AS (DELETE FROM WOToProjects WHERE WORKORDERID = ? RETURNING WORKORDERID) SELECT COUNT(*) FROM d", requestId);
            TasksAPITest.insert("DELETE FROM WorkOrder WHERE WORKORDERID = ? RETURNING WORKORDERID", requestId);
        }
    }
}
