package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The additional fields of projects and worklogs through /api/v3/udf_fields, each category under its agent
 * (conf/udf_config.json): a project's field refused while the licence lacks the Projects module (ProjectUDFAgent), a
 * worklog pick list's option of more than fifty characters refused (WorklogUDFAgent).
 */
class UDFAgentsAPITest extends APIServletTestBase {

    private static final String LABEL = "UDF agents test field";

    @AfterEach
    void cleanUp() throws Exception {
        Criteria ours = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), LABEL, QueryConstants.EQUAL);
        List<String> columns = new ArrayList<>();
        DataAccess.get("ColumnAliases", ours).getRows("ColumnAliases").forEachRemaining(row -> columns.add(row.get("TABLENAME") + " DROP COLUMN IF EXISTS " + row.get("COLUMNNAME")));
        DataAccess.delete("ColumnAliases", ours);
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            for (String column : columns) {
                statement.execute("ALTER TABLE " + column);
            }
            statement.execute("UPDATE EntityCategoryConfig SET TOTAL_FIELDS = 0 WHERE CATEGORY_ID IN (SELECT CATEGORY_ID FROM EntityCategories WHERE NAME = 'worklog')");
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
}
