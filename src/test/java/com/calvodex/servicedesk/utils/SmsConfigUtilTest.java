package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SmsConfigUtil.updateSmsConfigDetails replaces the SMS settings (the SmsConfig row). */
class SmsConfigUtilTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    @Test
    void aFailedSaveKeepsTheSettingsBefore() throws Exception {
        SmsConfigUtil.getInstance().updateSmsConfigDetails(true, null, null);
        // UNICODE_TYPE holds 250 characters, so this insert fails.
        assertThrows(Exception.class, () -> SmsConfigUtil.getInstance().updateSmsConfigDetails(false, null, "x".repeat(300)));
        try (Connection c = RelationalAPI.getInstance().getConnection();
                ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM SmsConfig WHERE SMSMAIL = true")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }
}
