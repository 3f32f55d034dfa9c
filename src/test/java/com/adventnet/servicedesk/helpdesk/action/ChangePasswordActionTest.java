package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

/**
 * /changePwd.do (ChangePasswordAction) for a user signed in through the web form: the passwords come RSA-encrypted
 * as the login page's script sends them; a wrong old password is refused, the right one changes the account's.
 */
class ChangePasswordActionTest {

    private static final String LOGIN = "join3.pwduser";
    @Test
    void theSignedInUserChangesHisPasswordOnlyWithTheRightOldOne() throws Exception {
        TestDatabase.open();
        String oldPwd = "Join3-old!";
        String newPwd = "Join3-new!";
        setUpAccount(oldPwd);

        Webapp.Session browser = new Webapp.Session("sdpcsrfcookie=join3");
        browser.send("GET", "/Login.jsp", null);
        assertTrue(browser.send("POST", "/j_security_check", "j_username=" + LOGIN + "&j_password=" + enc(oldPwd, false)).startsWith("302 "));

        String refused = browser.send("POST", "/changePwd.do", change("Wrong-old!", newPwd));
        assertEquals("302 /Language.do#password", refused);
        assertTrue(BCrypt.checkpw(oldPwd, storedPassword()));

        String changed = browser.send("POST", "/changePwd.do", change(oldPwd, newPwd));
        assertTrue(changed.startsWith("200 ") && changed.contains("id=\"closeWindow\">true<"), changed);
        assertTrue(BCrypt.checkpw(newPwd, storedPassword()));
    }

    private static String change(String oldPwd, String newPwd) throws Exception {
        return "mode=update&changePwdButton=Save&sdpcsrfparam=join3&oldPwd=" + enc(oldPwd, true) + "&newPwd=" + enc(newPwd, true)
                + "&confirmNewPwd=" + enc(newPwd, true);
    }

    private static String enc(String value, boolean rsa) {
        return URLEncoder.encode(rsa ? RSAUtil.encrypt(value) : value, StandardCharsets.UTF_8);
    }

    /** The account of LOGIN in the service AdventNetServiceDesk and the IT help desk, as schema.sql seeds the administrator's, with the password given. */
    private static void setUpAccount(String password) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement st = c.prepareStatement("WITH u AS (INSERT INTO AaaUser (FIRST_NAME) SELECT ? "
                    + "WHERE NOT EXISTS (SELECT 1 FROM AaaLogin WHERE NAME = ?) RETURNING USER_ID), "
                    + "l AS (INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) SELECT USER_ID, ?, '-' FROM u RETURNING LOGIN_ID), "
                    + "a AS (INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) SELECT LOGIN_ID, "
                    + "(SELECT SERVICE_ID FROM AaaService WHERE NAME = 'AdventNetServiceDesk') FROM l RETURNING ACCOUNT_ID), "
                    + "pp AS (INSERT INTO AaaPasswordProfile (FACTOR) SELECT 12 FROM u RETURNING PASSWDPROFILE_ID), "
                    + "p AS (INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, FACTOR, PASSWDPROFILE_ID, CREATEDTIME) "
                    + "SELECT '', '', 'bcrypt', 12, PASSWDPROFILE_ID, 0 FROM pp RETURNING PASSWORD_ID), "
                    + "ap AS (INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) SELECT ACCOUNT_ID, PASSWORD_ID FROM a, p), "
                    + "ps AS (INSERT INTO AaaPasswordStatus (PASSWORD_ID, STATUS) SELECT PASSWORD_ID, 'ACTIVE' FROM p) "
                    + "INSERT INTO SDUser (USERID, FIRSTNAME) SELECT USER_ID, ? FROM u")) {
                for (int i = 1; i <= 4; i++) {
                    st.setString(i, LOGIN);
                }
                st.executeUpdate();
            }
            try (PreparedStatement st = c.prepareStatement("INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) SELECT l.USER_ID, h.ID, 'ACTIVE' "
                    + "FROM AaaLogin l, HelpDeskDetails h WHERE l.NAME = ? AND h.NAME = 'IT' AND NOT EXISTS (SELECT 1 FROM PortalUsers p WHERE p.USERID = l.USER_ID)")) {
                st.setString(1, LOGIN);
                st.executeUpdate();
            }
            String salt = BCrypt.gensalt(4);
            try (PreparedStatement st = c.prepareStatement("UPDATE AaaPassword SET PASSWORD = ?, SALT = ? WHERE PASSWORD_ID = "
                    + "(SELECT ap.PASSWORD_ID FROM AaaAccPassword ap JOIN AaaAccount a ON a.ACCOUNT_ID = ap.ACCOUNT_ID "
                    + "JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.NAME = ?)")) {
                st.setString(1, BCrypt.hashpw(password, salt));
                st.setString(2, salt);
                st.setString(3, LOGIN);
                assertEquals(1, st.executeUpdate());
            }
        }
    }

    private static String storedPassword() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement st = c.prepareStatement("SELECT p.PASSWORD FROM AaaPassword p JOIN AaaAccPassword ap ON ap.PASSWORD_ID = p.PASSWORD_ID "
                        + "JOIN AaaAccount a ON a.ACCOUNT_ID = ap.ACCOUNT_ID JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.NAME = ?")) {
            st.setString(1, LOGIN);
            try (ResultSet rs = st.executeQuery()) {
                assertTrue(rs.next());
                return rs.getString(1);
            }
        }
    }
}
