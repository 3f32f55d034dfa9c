package com.calvodex.servicedesk.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * GlobalVariablesUtil.replace: $GlobalVariables.<group>.<variable> in a notification's text gets the variable's value.
 */
class GlobalVariablesUtilTest {

    @Test
    void aVariableWhoseKeyStartsWithAnothersKeyGetsItsOwnValue() throws Exception {
        TestDatabase.open();
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement group = c.prepareStatement("INSERT INTO GlobalVariableGroup (NAME) VALUES (?) RETURNING GROUPID");
             PreparedStatement variable = c.prepareStatement("INSERT INTO GlobalVariable (GROUPID, VARIABLEKEY, VARIABLEVALUE) VALUES (?, ?, ?)")) {
            group.setString(1, "probe5521");
            long groupId;
            try (ResultSet rs = group.executeQuery()) {
                rs.next();
                groupId = rs.getLong(1);
            }
            try {
                // the shorter key is stored first
                for (String[] kv : new String[][] { { "site", "Head office" }, { "site_url", "https://help.example" } }) {
                    variable.setLong(1, groupId);
                    variable.setString(2, kv[0]);
                    variable.setString(3, kv[1]);
                    variable.executeUpdate();
                }
                assertEquals("Head office: https://help.example",
                        GlobalVariablesUtil.replace("$GlobalVariables.probe5521.site: $GlobalVariables.probe5521.site_url", false, false));
            } finally {
                c.createStatement().executeUpdate("DELETE FROM GlobalVariableGroup WHERE GROUPID = " + groupId);
            }
        }
    }
}
