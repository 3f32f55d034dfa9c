package com.calvodex.servicedesk.optood.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The migration to the cloud's pre-validation of the user fields (UserUDFMigrationHandler). Aliases of its own (9918601…). */
class UserUDFMigrationHandlerTest {

    @Test
    void reportsTheUserFieldsThatShareANameWithTheirTitle() throws Exception {
        TestDatabase.open();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO ColumnAliases (COLUMNALIASESID, ALIASNAME, TABLENAME, COLUMNNAME) VALUES"
                    + " (9918601, 'Badge no 9918601', 'UserAdditionalFields', 'UDF_CHAR91'), (9918602, 'Badge no 9918601', 'UserAdditionalFields', 'UDF_CHAR92'),"
                    + " (9918603, 'Badge no 9918601', 'WorkOrder_Fields', 'UDF_CHAR93')");
            try {
                JSONArray results = new UserUDFMigrationHandler().getPreValidationResults();
                List<String> ours = new ArrayList<>();
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    if (result.getLong("entity_id") >= 9918601L && result.getLong("entity_id") <= 9918603L) {
                        ours.add(result.getLong("entity_id") + " " + result.opt("entity_title"));
                    }
                }
                ours.sort(null);
                assertEquals(List.of("9918601 Badge no 9918601", "9918602 Badge no 9918601"), ours);
            } finally {
                s.executeUpdate("DELETE FROM ColumnAliases WHERE COLUMNALIASESID IN (9918601, 9918602, 9918603)");
            }
        }
    }
}
