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
}
