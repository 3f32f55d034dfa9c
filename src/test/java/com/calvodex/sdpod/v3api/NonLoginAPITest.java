package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The v3 API's reads without a sign-in (NonLoginServlet in the /sd context, NonLoginAPICore): a custom module's
 * records under its non-login feature and filters, the solutions as the knowledge base's settings open them.
 */
class NonLoginAPITest extends APIServletTestBase {

    private static final String NON_LOGIN = "/sd/servlet/NonLoginServlet";

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        Criteria ours = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "cm_test_nl_order", QueryConstants.EQUAL);
        List<Object> modules = new ArrayList<>();
        DataAccess.get("EntityDefinition", ours).getRows("EntityDefinition").forEachRemaining(row -> modules.add(row.get("ENTITY_ID")));
        if (!modules.isEmpty()) {
            DataAccess.delete("CustomModuleInstance", new Criteria(Column.getColumn("CustomModuleInstance", "MODULE"), modules.toArray(), QueryConstants.IN));
            DataAccess.delete("EntityFeatureMapping", new Criteria(Column.getColumn("EntityFeatureMapping", "ENTITY_ID"), modules.toArray(), QueryConstants.IN));
        }
        DataAccess.delete("EntityDefinition", ours);
    }

    @Test
    void aCustomModulesRecordsAreReadWithoutSignInOnlyAsItsNonLoginFiltersSelect() throws Exception {
        Response module = call("POST", "/modules", new JSONObject().put("module", new JSONObject().put("name", "cm_test_nl_order").put("api_plural_name", "cm_test_nl_orders")
                .put("display_name", "Order").put("entity_type", "web_tab").put("permission", new JSONObject().put("allowed_users", "All")).put("category", new JSONObject().put("name", "custom_module"))).toString());
        assertEquals(201, module.code, module.body);
        long moduleId = module.json().getJSONObject("module").getLong("id");
        long north = call("POST", "/cm_test_nl_orders", "{\"cm_test_nl_order\":{\"name\":\"North\"}}").json().getJSONObject("cm_test_nl_order").getLong("id");
        long south = call("POST", "/cm_test_nl_orders", "{\"cm_test_nl_order\":{\"name\":\"South\"}}").json().getJSONObject("cm_test_nl_order").getLong("id");
        assertTrue(Webapp.call("GET", NON_LOGIN + "/cm_test_nl_orders?name=North").contains("\"status_code\":4002"), "no non-login feature yet");

        JSONObject nonLogin = new JSONObject().put("feature", new JSONObject().put("name", "nonlogin"))
                .put("configuration", new JSONObject().put("non_login_filters", new JSONArray().put(new JSONObject().put("field", "name"))).toString());
        Response feature = call("POST", "/modules/" + moduleId + "/features", new JSONObject().put("entity_feature", nonLogin).toString());
        assertEquals(201, feature.code, feature.body);
        String listed = Webapp.call("GET", NON_LOGIN + "/cm_test_nl_orders?name=North");
        JSONArray records = new JSONObject(listed.substring(4)).getJSONArray("cm_test_nl_orders");
        assertEquals(1, records.length(), listed);
        assertEquals(north, records.getJSONObject(0).getLong("id"), listed);
        assertTrue(!records.getJSONObject(0).has("created_by"), listed);
        assertTrue(Webapp.call("GET", NON_LOGIN + "/cm_test_nl_orders/" + north + "?name=North").startsWith("200 "));
        assertTrue(Webapp.call("GET", NON_LOGIN + "/cm_test_nl_orders/" + south + "?name=North").contains("\"status_code\":4002"));
        assertTrue(Webapp.call("GET", NON_LOGIN + "/cm_test_nl_orders").contains("\"status_code\":4002"), "the filter's value is not given");
    }

    @Test
    void aSolutionIsReadWithoutSignInOnlyWhenTheKnowledgeBaseOpensIt() throws Exception {
        SolutionAPITest.signedInAsTechnician();
        long topicId = System.nanoTime();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement topic = connection.prepareStatement("INSERT INTO KB_Topics (TOPICID, TOPICNAME, SOLUTION_COUNT) VALUES (?, ?, 0)")) {
            topic.setLong(1, topicId);
            topic.setString(2, "Non-login " + topicId);
            topic.executeUpdate();
        }
        long solution = call("POST", "/solutions", "{\"solution\":{\"title\":\"Non-login " + topicId + "\",\"description\":\"Open\",\"is_public\":true,\"topic\":{\"id\":" + topicId + "}}}")
                .json().getJSONObject("solution").getLong("id");
        long unapproved = call("POST", "/solutions", "{\"solution\":{\"title\":\"Draft " + topicId + "\",\"description\":\"Draft\",\"is_public\":true,\"topic\":{\"id\":" + topicId + "}}}")
                .json().getJSONObject("solution").getLong("id");
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement approve = connection.prepareStatement("UPDATE Solution SET STATUSID = (SELECT STATUSID FROM Sol_StatusDefinition WHERE STATUSNAME = 'Approved') WHERE SOLUTIONID = ?");
             PreparedStatement groups = connection.prepareStatement("UPDATE SolutionInfo SET HAS_USER_GROUP = false WHERE SOLUTIONID IN (?, ?)")) {
            approve.setLong(1, solution);
            approve.executeUpdate();
            groups.setLong(1, solution);
            groups.setLong(2, unapproved);
            groups.executeUpdate();
        }
        assertTrue(Webapp.call("GET", NON_LOGIN + "/solutions/" + solution).contains("\"status_code\":4002"));

        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "true");
        try {
            String read = Webapp.call("GET", NON_LOGIN + "/solutions/" + solution);
            assertTrue(read.startsWith("200 "), read);
            assertEquals(solution, new JSONObject(read.substring(4)).getJSONObject("solution").getLong("id"), read);
            assertTrue(Webapp.call("GET", "/servlet/NonLoginServlet/solutions/" + solution).startsWith("404 "), "the root context does not serve it");
            assertTrue(Webapp.call("GET", NON_LOGIN + "/solutions/" + unapproved).contains("\"status_code\":4002"), "not approved");
        }
        finally {
            GlobalConfigUtil.getInstance().deleteGlobalconfigRow("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN");
            inDefaultHelpdesk = false;
            // through the persistence layer, so that the topics it keeps (TOPICS) are read again
            DataAccess.delete("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), new Long[]{solution, unapproved}, QueryConstants.IN));
            DataAccess.delete("KB_Topics", new Criteria(Column.getColumn("KB_Topics", "TOPICID"), topicId, QueryConstants.EQUAL));
        }
    }
}
