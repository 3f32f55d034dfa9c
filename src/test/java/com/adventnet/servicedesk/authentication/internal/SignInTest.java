package com.adventnet.servicedesk.authentication.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The web form's sign-in (Login.jsp posting to j_security_check) through the start's web application: the login
 * modules of conf/jaas.conf check the seeded administrator's password.
 */
class SignInTest {

    private static final String PAGE = "/BroadCastMessage.do?operation=getMsg&msgId=4713";

    @Test
    void theRightPasswordOpensThePageAskedForAndAWrongOneGetsTheLoginPageAgain() throws Exception {
        TestDatabase.open();
        Webapp.Session browser = new Webapp.Session(null);
        assertTrue(browser.send("GET", PAGE, null).endsWith("/Login.jsp"));
        assertTrue(browser.send("GET", "/Login.jsp", null).contains("j_security_check"));
        String signedIn = browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        assertEquals("302 " + PAGE, signedIn);
        String page = browser.send("GET", PAGE, null);
        assertTrue(page.startsWith("200 ") && page.contains(">4713<"), page);
        String home = browser.send("GET", "/HomePage.do", null);
        assertTrue(home.startsWith("200 ") && home.contains("id=\"tabName\""), home);
        String solutions = browser.send("GET", "/SolutionHome.do", null); // asks request.isUserInRole("ViewSolutions")
        assertTrue(solutions.startsWith("200 ") && !solutions.contains("not authorised"), solutions);
        String problems = browser.send("GET", "/api/v3/problems", null);
        assertTrue(problems.startsWith("200 ") && problems.contains("\"problems\""), problems);

        browser = new Webapp.Session(null);
        browser.send("GET", "/Login.jsp", null);
        String refused = browser.send("POST", "/j_security_check", "j_username=administrator&j_password=" + URLEncoder.encode("wrong!", StandardCharsets.UTF_8));
        assertTrue(refused.startsWith("200 ") && refused.contains("Invalid Login Name or Password"), refused);
        assertTrue(browser.send("GET", PAGE, null).endsWith("/Login.jsp"));
    }

    @Test
    void aTechniciansKeyOpensTheApi() throws Exception {
        TestDatabase.open();
        Long loginId = (Long) DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "LOGIN_ID");
        String key = TechnicianKeyUtil.getInstance().generateTechAPIKey("administrator", "-");
        TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(key, null, loginId);
        try {
            String answer = Webapp.call("GET", "/api/v3/worklog_types", "TECHNICIAN_KEY", key);
            assertTrue(answer.startsWith("200 ") && answer.contains("\"worklog_types\""), answer);
        }
        finally {
            DataAccess.delete(new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        }
    }
    @Test
    void aLockNoticeGoesToEachTechniciansOwnAddress() throws Exception {
        TestDatabase.open();
        Long admin = (Long) DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", QueryConstants.EQUAL))
                .getFirstValue("AaaLogin", "USER_ID");
        DataObject rows = new WritableDataObject();
        Row contact = new Row("AaaContactInfo");
        contact.set("EMAILID", "lock-admin@helpdesk.test");
        rows.addRow(contact);
        Row link = new Row("AaaUserContactInfo");
        link.set("USER_ID", admin);
        link.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
        rows.addRow(link);
        Row other = new Row("AaaUser");
        other.set("FIRST_NAME", "Lock notice technician");
        rows.addRow(other);
        for (Object technician : new Object[] {admin, other.get("USER_ID")}) {
            Row notify = new Row("NotifyLockedAccountTo");
            notify.set("TECHNICIANID", technician);
            rows.addRow(notify);
        }
        rows = DataAccess.add(rows);
        Long otherID = (Long) rows.getFirstValue("AaaUser", "USER_ID");
        try {
            JSONArray technicians = new LoginUtil().getNotifyTechniciansDetails();
            assertEquals(2, technicians.length(), technicians.toString());
            for (int i = 0; i < technicians.length(); i++) {
                JSONObject technician = technicians.getJSONObject(i);
                if (otherID.equals(technician.getLong("id"))) {
                    assertNotEquals("lock-admin@helpdesk.test", technician.getString("email_id"), technicians.toString());
                } else {
                    assertEquals("lock-admin@helpdesk.test", technician.getString("email_id"), technicians.toString());
                }
            }
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("NotifyLockedAccountTo", "TECHNICIANID"), new Long[] {admin, otherID}, QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), otherID, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"), contact.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contact.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
        }
    }
}
