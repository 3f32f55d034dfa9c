package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The additional fields of projects, worklogs and releases through /api/v3/udf_fields, each category under its agent
 * (conf/udf_config.json): a project's field refused while the licence lacks the Projects module (ProjectUDFAgent), a
 * worklog pick list's option of more than fifty characters refused (WorklogUDFAgent), a pick list at its options'
 * limit editing an option while refusing another, a release's field given a
 * closure rule in the submission stage, renamed with it (ReleaseUDFAgent).
 */
class UDFAgentsAPITest extends APIServletTestBase {

    private static final String LABEL = "UDF agents test field";

    @AfterEach
    void cleanUp() throws Exception {
        Criteria ours = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), new String[] {LABEL, LABEL + " renamed"}, QueryConstants.IN);
        List<String> columns = new ArrayList<>();
        DataAccess.get("ColumnAliases", ours).getRows("ColumnAliases").forEachRemaining(row -> columns.add(row.get("TABLENAME") + " DROP COLUMN IF EXISTS " + row.get("COLUMNNAME")));
        DataAccess.delete("ColumnAliases", ours);
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            for (String column : columns) {
                statement.execute("ALTER TABLE " + column);
            }
            statement.execute("UPDATE EntityCategoryConfig SET TOTAL_FIELDS = 0 WHERE CATEGORY_ID IN (SELECT CATEGORY_ID FROM EntityCategories WHERE NAME IN ('worklog', 'release'))");
            statement.execute("DELETE FROM ReleaseClosureRules WHERE DISPLAYNAME LIKE '" + LABEL + "%'");
        }
    }

    @Test
    void aProjectFieldWaitsOnTheProjectsLicence() throws Exception {
        Response refused = call("POST", "/udf_fields", "{\"udf_field\":{\"display_name\":\"" + LABEL + "\",\"field_type\":\"Single Line\",\"category\":{\"name\":\"project\"}}}");
        assertEquals(7001, firstMessage(refused).getInt("status_code"), refused.body);
    }

    @Test
    void aWorklogPickListTakesOptionsOfFiftyCharactersAtMost() throws Exception {
        Response field = call("POST", "/udf_fields", "{\"udf_field\":{\"display_name\":\"" + LABEL + "\",\"field_type\":\"Pick List\",\"category\":{\"name\":\"worklog\"}}}");
        assertEquals(201, field.code, field.body);
        long fieldId = field.json().getJSONObject("udf_field").getLong("id");

        Response tooLong = call("POST", "/udf_fields/" + fieldId + "/options", "{\"option\":{\"name\":\"" + "x".repeat(51) + "\"}}");
        assertEquals(400, tooLong.code, tooLong.body);
        assertEquals(4001, firstMessage(tooLong).getInt("status_code"), tooLong.body);
        Response option = call("POST", "/udf_fields/" + fieldId + "/options", "{\"option\":{\"name\":\"Overtime\"}}");
        assertEquals(201, option.code, option.body);
    }

    @Test
    void aWorklogFieldWithoutAModuleIsDeleted() throws Exception {
        Response field = call("POST", "/udf_fields", "{\"udf_field\":{\"display_name\":\"" + LABEL + "\",\"field_type\":\"Pick List\",\"category\":{\"name\":\"worklog\"}}}");
        long fieldId = field.json().getJSONObject("udf_field").getLong("id");
        Response deleted = call("DELETE", "/udf_fields/" + fieldId, null);
        assertEquals(200, deleted.code, deleted.body);
        assertEquals(404, call("GET", "/udf_fields/" + fieldId, null).code);
    }

    @Test
    void aWorklogPickListsOptionWithoutANameIsRefusedAsMissing() throws Exception {
        Response field = call("POST", "/udf_fields", "{\"udf_field\":{\"display_name\":\"" + LABEL + "\",\"field_type\":\"Pick List\",\"category\":{\"name\":\"worklog\"}}}");
        assertEquals(201, field.code, field.body);
        Response nameless = call("POST", "/udf_fields/" + field.json().getJSONObject("udf_field").getLong("id") + "/options", "{\"option\":{\"default\":true}}");
        assertEquals(4012, firstMessage(nameless).getInt("status_code"), nameless.body);
    }

    @Test
    void anOptionOfAPickListAtItsLimitIsEditedWhileAnotherIsRefused() throws Exception {
        Response field = call("POST", "/udf_fields", "{\"udf_field\":{\"display_name\":\"" + LABEL + "\",\"field_type\":\"Pick List\",\"category\":{\"name\":\"worklog\"}}}");
        assertEquals(201, field.code, field.body);
        long fieldId = field.json().getJSONObject("udf_field").getLong("id");
        Response option = call("POST", "/udf_fields/" + fieldId + "/options", "{\"option\":{\"name\":\"Overtime\"}}");
        assertEquals(201, option.code, option.body);
        // the rest of the 500 options that conf/udf_config.json allows
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO UDF_PickListValues (TABLENAME, COLUMNNAME, FIELD_ID, VALUE, VALUE_INDEX) SELECT TABLENAME, COLUMNNAME, FIELD_ID, 'Option ' || n, n"
                    + " FROM UDF_PickListValues, generate_series(2, 500) n WHERE FIELD_ID = " + fieldId);
        }
        String optionId = option.json().getJSONObject("option").getString("id");
        Response edited = call("PUT", "/udf_fields/" + fieldId + "/options/" + optionId, "{\"option\":{\"name\":\"Overtime hours\"}}");
        assertEquals(200, edited.code, edited.body);
        Response added = call("POST", "/udf_fields/" + fieldId + "/options", "{\"option\":{\"name\":\"Standby\"}}");
        assertEquals(17005, firstMessage(added).getInt("status_code"), added.body);
    }

    @Test
    void aReleaseFieldHasAClosureRuleInTheSubmissionStageRenamedWithIt() throws Exception {
        Response field = call("POST", "/udf_fields", "{\"udf_field\":{\"display_name\":\"" + LABEL + "\",\"field_type\":\"Single Line\",\"module\":{\"name\":\"release\"}}}");
        assertEquals(201, field.code, field.body);
        String fieldId = field.json().getJSONObject("udf_field").getString("id");
        String column = field.json().getJSONObject("udf_field").getString("name");

        Criteria rule = new Criteria(Column.getColumn("ReleaseClosureRules", "COLUMNNAME"), column, QueryConstants.EQUAL);
        DataObject rules = DataAccess.get("ReleaseClosureRules", rule);
        assertEquals(LABEL, rules.getFirstValue("ReleaseClosureRules", "DISPLAYNAME"));
        assertEquals(false, rules.getFirstValue("ReleaseClosureRules", "MANDATORY"));
        assertEquals(ReleaseAdminUtil.getInstance().getStageId("submission"), rules.getFirstValue("ReleaseClosureRules", "STAGEID"));

        Response renamed = call("PUT", "/udf_fields/" + fieldId, "{\"udf_field\":{\"display_name\":\"" + LABEL + " renamed\"}}");
        assertEquals(200, renamed.code, renamed.body);
        assertEquals(LABEL + " renamed", DataAccess.get("ReleaseClosureRules", rule).getFirstValue("ReleaseClosureRules", "DISPLAYNAME"));
    }
}
