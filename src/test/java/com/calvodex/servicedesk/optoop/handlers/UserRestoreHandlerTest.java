package com.calvodex.servicedesk.optoop.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * An instance restore writes a restored user's password, kept aside from the backup, to that user's login once the
 * user is added: a user without a domain gets it on the login of that name without a domain, and a login of the
 * same name in a domain keeps its own.
 */
class UserRestoreHandlerTest {

    @Test
    void aRestoredUserWithoutADomainGetsThePasswordOnItsOwnLogin() throws Exception {
        TestDatabase.open();
        String name = "restored" + System.nanoTime();
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            long inDomain = addLogin(s, name, "CORP", "corp-hash");
            long withoutDomain = addLogin(s, name, "-", "first-hash");
            ImportInstanceAPIHandler.getSpecialHandlingObject().put("user_password_info", new JSONObject().put("7",
                    new JSONObject().put("encoded_password", "backup-hash").put("salt_key", "salt").put("algorithm", "bcrypt")));
            try {
                new UserRestoreHandler().postInvokeForEntityJSON(null, 7L, 9L, null, new JSONObject().put("login_name", name));
                assertEquals("corp-hash", password(s, inDomain));
                assertEquals("backup-hash", password(s, withoutDomain));
            } finally {
                ImportInstanceAPIHandler.getSpecialHandlingObject().remove("user_password_info");
                s.executeUpdate("DELETE FROM AaaAccPassword WHERE PASSWORD_ID IN (" + inDomain + ", " + withoutDomain + ")");
                s.executeUpdate("DELETE FROM AaaPassword WHERE PASSWORD_ID IN (" + inDomain + ", " + withoutDomain + ")");
                s.executeUpdate("DELETE FROM AaaAccount WHERE LOGIN_ID IN (SELECT LOGIN_ID FROM AaaLogin WHERE NAME = '" + name + "')");
                s.executeUpdate("DELETE FROM AaaLogin WHERE NAME = '" + name + "'");
            }
        }
    }

    private static long addLogin(Statement s, String name, String domain, String hash) throws Exception {
        long password = id(s, "INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM) VALUES ('" + hash + "', 's', 'bcrypt') RETURNING PASSWORD_ID");
        long login = id(s, "INSERT INTO AaaLogin (NAME, DOMAINNAME) VALUES ('" + name + "', '" + domain + "') RETURNING LOGIN_ID");
        long account = id(s, "INSERT INTO AaaAccount (LOGIN_ID) VALUES (" + login + ") RETURNING ACCOUNT_ID");
        s.executeUpdate("INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (" + account + ", " + password + ")");
        return password;
    }

    private static long id(Statement s, String sql) throws Exception {
        try (ResultSet added = s.executeQuery(sql)) {
            added.next();
            return added.getLong(1);
        }
    }

    private static String password(Statement s, long passwordId) throws Exception {
        try (ResultSet row = s.executeQuery("SELECT PASSWORD FROM AaaPassword WHERE PASSWORD_ID = " + passwordId)) {
            row.next();
            return row.getString(1);
        }
    }
}
