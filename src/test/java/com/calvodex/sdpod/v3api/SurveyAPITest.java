package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Surveys through SurveyMainHandler and SurveyMainTransformer: a ticket survey kept with the
 * stored query of its criteria and read back with them, started (the seeded mail server is set)
 * and, without responses, deleted; and a requester's answers to the survey mailed for his request
 * (SurveyResponseHandler's fill_survey_response, with the survey link's data).
 */
class SurveyAPITest extends APIServletTestBase {

    private static long status(long id) throws Exception {
        return call("GET", "/survey_mains/" + id, null).json().getJSONObject("survey_main").getLong("status_id");
    }

    private static String rank() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement read = connection.prepareStatement("SELECT RANK FROM Survey_Order");
             java.sql.ResultSet rs = read.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void aTicketSurveyKeepsItsCriteriaAndIsStartedAndDeleted() throws Exception {
        String criteria = "[{\"field\":\"priority\",\"condition\":\"is\",\"values\":[\"{\\\"id\\\":2}\"]}]";
        Response added = call("POST", "/survey_mains", "{\"survey_main\":{\"survey_name\":\"After closing\",\"type_id\":1,\"status_id\":4,\"loop_interval\":0,\"criteria\":" + criteria + "}}");
        assertEquals(201, added.code, added.body);
        JSONObject survey = added.json().getJSONObject("survey_main");
        long id = survey.getLong("survey_id");
        String order = rank();
        try {
            Response read = call("GET", "/survey_mains/" + id, null);
            assertEquals(200, read.code, read.body);
            JSONObject stored = read.json().getJSONObject("survey_main");
            assertEquals("3", stored.getJSONArray("criteria").getJSONObject(0).getString("column"), read.body);
            assertTrue(stored.getString("criteria_list_view").contains("priority"), read.body);

            Response started = call("PUT", "/survey_mains/" + id + "/_initiate_survey", "{}");
            assertEquals("success", firstMessage(started).getString("type"), started.body);
            assertEquals(1, status(id));

            Response deleted = call("PUT", "/survey_mains/" + id + "/_delete_survey", "{}");
            assertEquals(200, deleted.code, deleted.body);
            assertEquals(404, call("GET", "/survey_mains/" + id, null).code);
        } finally {
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement delete = connection.prepareStatement("DELETE FROM Survey_Main WHERE SURVEYID = ?");
                 PreparedStatement restore = connection.prepareStatement(order == null ? "DELETE FROM Survey_Order" : "UPDATE Survey_Order SET RANK = ?")) {
                delete.setLong(1, id);
                delete.executeUpdate();
                if (order != null) {
                    restore.setString(1, order);
                }
                restore.executeUpdate();
            }
        }
    }

    private static long insert(Connection connection, String sql, Object... values) throws Exception {
        try (PreparedStatement insert = connection.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                insert.setObject(i + 1, values[i]);
            }
            insert.executeUpdate();
            try (java.sql.ResultSet keys = insert.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0;
            }
        }
    }

    @Test
    void aRequesterFillsTheSurveyOfHisRequest() throws Exception {
        Response request = call("POST", "/requests", "{\"request\":{\"subject\":\"Survey\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, request.code, request.body);
        long workOrderId = request.json().getJSONObject("request").getLong("id");
        long surveyId;
        long responseId;
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            // The survey as the admin page adds it (SurveyViewAction), a ticket survey kept inactive.
            surveyId = new com.calvodex.servicedesk.survey.action.SurveyViewAction().addSurvey(new JSONObject().put("name", "Filled " + System.nanoTime())
                    .put("group_id", 1).put("status_id", 4).put("criteria", new org.json.JSONArray()).put("questions", new org.json.JSONArray()));
            responseId = insert(connection, "INSERT INTO Survey_Response_Main (SURVEYID, USERID, TYPEID, SENDTIME) VALUES (?, ?, 1, ?)", surveyId, administrator, System.currentTimeMillis());
            insert(connection, "INSERT INTO SurveyResponseRequestMapping (RESPONSEID, WORKORDERID) VALUES (?, ?)", responseId, workOrderId);
        }
        try {
            java.util.Map<String, String> link = new java.util.HashMap<>();
            link.put("responseID", String.valueOf(responseId));
            link.put("userID", String.valueOf(administrator));
            link.put("sID", String.valueOf(surveyId));
            String surveyData = com.calvodex.servicedesk.security.SecurityUtil.getInstance().encryptParamValues(link, -1, administrator);
            JSONObject answers = new JSONObject().put("surveyData", surveyData).put("locale", "").put("response_type", 1).put("response_comment", "Quick fix")
                    .put("survey_response_answer", new org.json.JSONArray().put(new JSONObject().put("value", 4).put("max_val", 5)));
            Response filled = call("PUT", "/survey_responses/_fill_survey_response", new JSONObject().put("survey_response_main", answers).toString());
            assertEquals(200, filled.code, filled.body);

            JSONObject response = call("GET", "/survey_responses/" + responseId, null).json().getJSONObject("survey_response_main");
            assertEquals("80", response.get("result").toString(), response.toString());
            assertEquals("Quick fix", response.getString("response_comment"));
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement read = connection.prepareStatement("SELECT VALID_RESPONSES FROM Survey_Main WHERE SURVEYID = ?")) {
                read.setLong(1, surveyId);
                try (java.sql.ResultSet rs = read.executeQuery()) {
                    rs.next();
                    assertEquals(1, rs.getInt(1));
                }
            }
        } finally {
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement response = connection.prepareStatement("DELETE FROM Survey_Response_Main WHERE RESPONSEID = ?");
                 PreparedStatement survey = connection.prepareStatement("DELETE FROM Survey_Main WHERE SURVEYID = ?")) {
                response.setLong(1, responseId);
                response.executeUpdate();
                survey.setLong(1, surveyId);
                survey.executeUpdate();
            }
            call("DELETE", "/requests/" + workOrderId, null);
        }
    }
}
