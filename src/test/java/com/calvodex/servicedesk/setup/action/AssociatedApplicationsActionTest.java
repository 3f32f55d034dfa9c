package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** /AssociatedApplications.do and /MDMServerSettings.do (struts-config.xml): the integrated applications' settings. */
class AssociatedApplicationsActionTest {

    @Test
    void anApplicationsSettingsAreHandedToTheEditor() throws Exception {
        TestDatabase.open();
        String name = "OpManager " + System.nanoTime();
        WritableDataObject rows = new WritableDataObject();
        Row app = new Row("Associated_Applications");
        app.set("APPNAME", name);
        app.set("SERVER", "127.0.0.1");
        app.set("PORT", "8060");
        rows.addRow(app);
        DataAccess.add(rows);
        try {
            // The editor answers the administrators alone (the request's roles, as the sign-in gives them).
            String refused = Webapp.get("/AssociatedApplications.do?operation=edit&applicationName=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
            assertTrue(refused.contains("You are not authorised"), refused);
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String answer = admin.send("POST", "/AssociatedApplications.do", "sdpcsrfparam=t0k3n&operation=edit&applicationName=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
            assertTrue(answer.startsWith("200 {status:'success'") && answer.contains("\"server\":\"127.0.0.1\"") && answer.contains("\"port\":\"8060\"")
                    && answer.contains("\"protocol\":\"http\""), answer);
        } finally {
            DataAccess.delete("Associated_Applications", new Criteria(Column.getColumn("Associated_Applications", "APPNAME"), name, QueryConstants.EQUAL));
        }
    }

    @Test
    void theMobileDeviceManagersSettingsStayBehindTheAssetsLicence() throws Exception {
        String answer = Webapp.get("/MDMServerSettings.do?operation=getMDMCompatibleBuild");
        assertTrue(answer.startsWith("200 ") && answer.contains("You are not authorised"), answer);
    }

    @Test
    void theMobileDeviceManagersMenusNeedItsServer() throws Exception {
        // listed, but with no server set: its menus are refused with the connection's error
        String menus = Webapp.get("/MDMMenu.do?actionToCall=fetchMDMMenus");
        assertTrue(menus.startsWith("200 ") && menus.contains("\"status\":\"failure\"") && menus.contains("mobiledevicemanagerplus"), menus);
    }

    @Test
    void theMobileDeviceManagersPageIsForItsAdministratorsAlone() throws Exception {
        TestDatabase.open();
        // /MDMPIframePage.do (web.xml's WebClientServlet, its route in conf/ui_routes.json); the routes are read at ../conf from the start's folder.
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", new java.io.File("server/webapps").getAbsolutePath());
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.Statement st = c.createStatement()) {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String refused = admin.send("GET", "/MDMPIframePage.do?feature=inventory", null);
            assertTrue(refused.startsWith("200 ") && refused.contains("You are not authorised"), refused);
            st.executeUpdate("INSERT INTO AaaRole (ROLE_ID, NAME) SELECT MAX(ROLE_ID) + 1, 'MDMPAdmin' FROM AaaRole");
            st.executeUpdate("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaLogin l JOIN AaaAccount a"
                    + " ON a.LOGIN_ID = l.LOGIN_ID, AaaRole r WHERE l.NAME = 'administrator' AND r.NAME = 'MDMPAdmin'");
            Webapp.Session mdmAdmin = new Webapp.Session("sdpcsrfcookie=t0k3n");
            mdmAdmin.send("GET", "/Login.jsp", null);
            mdmAdmin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String page = mdmAdmin.send("GET", "/MDMPIframePage.do?feature=inventory", null);
            // not integrated here: its home page's address, with no server, and the page told so
            assertTrue(page.startsWith("200 ") && page.contains("<dd id=\"mdmpServerURL\">/mdmTab.do?actionToCall=showHomePage&amp;MDMPSDPIntegrationMode=true</dd>")
                    && page.contains("<dd id=\"isMDMPIntegrated\">false</dd>"), page);
        } finally {
            System.setProperty("user.dir", userDir);
            try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); java.sql.Statement st = c.createStatement()) {
                st.executeUpdate("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID IN (SELECT ROLE_ID FROM AaaRole WHERE NAME = 'MDMPAdmin')");
                st.executeUpdate("DELETE FROM AaaRole WHERE NAME = 'MDMPAdmin'");
            }
        }
    }
}
