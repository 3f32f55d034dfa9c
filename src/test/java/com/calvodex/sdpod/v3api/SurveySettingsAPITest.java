package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A survey's settings through the v3 API: its mails in other languages (SurveyEmailHandler: a mail
 * turned off and the languages still without one), its translations (SurveyTranslationHandler), the
 * exclusion rules (SurveyExclusionHandler) and, through SurveyMainListener, the order of the surveys
 * an active one joins.
 */
class SurveySettingsAPITest extends APIServletTestBase {

    private static long insert(Connection connection, String sql, Object... values) throws Exception {
        try (PreparedStatement insert = connection.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                insert.setObject(i + 1, values[i]);
            }
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0;
            }
        }
    }

    private static Object value(String sql, long id) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement read = connection.prepareStatement(sql)) {
            read.setLong(1, id);
            try (ResultSet rs = read.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    private static long language(String locale) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement read = connection.prepareStatement("SELECT LANGUAGEID FROM SurveyLanguages WHERE LOCALE = ?")) {
            read.setString(1, locale);
            try (ResultSet rs = read.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void aMailInAnotherLanguageIsTurnedOffAndItsLanguageIsTaken() throws Exception {
        long french = language("fr_FR");
        Response added = call("POST", "/survey_emails", "{\"survey_email\":{\"type_id\":1,\"language_id\":" + french + ",\"subject\":\"Votre avis\",\"description\":\"$SurveyLink\"}}");
        assertEquals(201, added.code, added.body);
        long mail = added.json().getJSONObject("survey_email").getLong("id");
        try {
            Response toggled = call("PUT", "/survey_emails/" + mail + "/_toggle_status", "{}");
            assertEquals(200, toggled.code, toggled.body);
            assertEquals(2, ((Number) value("SELECT STATUSID FROM Survey_Mail WHERE CONFIGID = ?", mail)).intValue());

            Response languages = call("GET", "/survey_emails/_get_available_language", "{\"type_id\":1}");
            assertEquals(200, languages.code, languages.body);
            JSONArray offered = languages.json().getJSONObject("survey_email").getJSONArray("survey_languages");
            assertTrue(offered.length() > 0, languages.body);
            for (int i = 0; i < offered.length(); i++) {
                assertFalse(offered.getJSONObject(i).getLong("language_id") == french, languages.body);
            }
        } finally {
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement delete = connection.prepareStatement("DELETE FROM Survey_Mail WHERE CONFIGID = ?")) {
                delete.setLong(1, mail);
                delete.executeUpdate();
            }
        }
    }

    @Test
    void anActiveSurveyJoinsTheOrderAndItsTranslationIsTurnedOff() throws Exception {
        Response added = call("POST", "/survey_mains", "{\"survey_main\":{\"survey_name\":\"Active i15b\",\"type_id\":1,\"status_id\":1,\"loop_interval\":0}}");
        assertEquals(201, added.code, added.body);
        long survey = added.json().getJSONObject("survey_main").getLong("survey_id");
        long translation = System.currentTimeMillis();
        String order;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet rs = connection.createStatement().executeQuery("SELECT RANK FROM Survey_Order")) {
            order = rs.next() ? rs.getString(1) : null;
        }
        try {
            assertTrue(order != null && new JSONArray(order).toList().contains((int) survey), order);
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                insert(connection, "INSERT INTO Survey_Translation (TRANSLATIONID, SURVEYID, LANGUAGEID, OWNERID, CREATETIME, STATUSID) VALUES (?, ?, ?, ?, ?, 1)",
                        translation, survey, language("de_DE"), administrator, translation);
            }
            Response toggled = call("PUT", "/survey_translations/" + translation + "/_toggle_status", "{}");
            assertEquals(200, toggled.code, toggled.body);
            assertEquals(2L, ((Number) value("SELECT STATUSID FROM Survey_Translation WHERE TRANSLATIONID = ?", translation)).longValue());
        } finally {
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement translations = connection.prepareStatement("DELETE FROM Survey_Translation WHERE SURVEYID = ?");
                 PreparedStatement surveys = connection.prepareStatement("DELETE FROM Survey_Main WHERE SURVEYID = ?");
                 PreparedStatement restore = connection.prepareStatement("UPDATE Survey_Order SET RANK = ?")) {
                translations.setLong(1, survey);
                translations.executeUpdate();
                surveys.setLong(1, survey);
                surveys.executeUpdate();
                JSONArray kept = new JSONArray();
                for (Object id : new JSONArray(order == null ? "[]" : order)) {
                    if (((Number) id).longValue() != survey) {
                        kept.put(id);
                    }
                }
                restore.setString(1, kept.toString());
                restore.executeUpdate();
            }
        }
    }

    @Test
    void theExclusionRulesAreKeptAndAnExceptionNeedsARule() throws Exception {
        JSONObject before = call("GET", "/survey_exclusion/_get_exclusion_details", null).json();
        try {
            Response refused = call("PUT", "/survey_exclusion/_update_exclusion_details",
                    "{\"update_exclusion_details\":{\"exclude_technician\":true,\"allow_exception\":true}}");
            assertEquals("failed", firstMessage(refused).getString("type"), refused.body);

            Response updated = call("PUT", "/survey_exclusion/_update_exclusion_details",
                    "{\"update_exclusion_details\":{\"exclude_technician\":true,\"allow_exception\":false,\"rule_criteria\":[]}}");
            assertEquals(200, updated.code, updated.body);
            Response read = call("GET", "/survey_exclusion/_get_exclusion_details", null);
            assertEquals(1, read.json().getJSONObject("survey_exclusion").getInt("excludeTechnician"), read.body);

            call("PUT", "/survey_exclusion/_update_exclusion_details",
                    "{\"update_exclusion_details\":{\"exclude_technician\":false,\"allow_exception\":false,\"rule_criteria\":null}}");
            read = call("GET", "/survey_exclusion/_get_exclusion_details", null);
            assertEquals(0, read.json().getJSONObject("survey_exclusion").getInt("excludeTechnician"), read.body);
        } finally {
            JSONObject rules = before.optJSONObject("survey_exclusion");
            if (rules != null) {
                call("PUT", "/survey_exclusion/_update_exclusion_details", new JSONObject().put("update_exclusion_details",
                        new JSONObject().put("exclude_technician", rules.getInt("excludeTechnician") == 1).put("allow_exception", false).put("rule_criteria", new JSONArray())).toString());
            }
        }
    }
}
