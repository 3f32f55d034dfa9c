package com.adventnet.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The users' servlets of web.xml (/servlet/RequesterOperationServlet, /servlet/TechnicianOperationServlet), which sign
 * the caller in with the name and password given, and the technician page (/TechnicianDef.do of struts-config.xml).
 */
class HelpDeskUsersTest {

    private static final String ADMIN = "username=administrator&password=administrator";

    /** A browser that has been shown the login page, whose token the login modules ask. */
    private static Webapp.Session browser(String cookies) throws Exception {
        Webapp.Session browser = new Webapp.Session(cookies);
        browser.send("GET", "/Login.jsp", null);
        return browser;
    }

    private static Long userId(String answer) {
        Matcher matcher = Pattern.compile("<userid>(\\d+)</userid>").matcher(answer);
        assertTrue(matcher.find(), answer);
        return Long.valueOf(matcher.group(1));
    }

    private static Object value(String table, String column, String keyColumn, Object key) throws Exception {
        DataObject rows = DataAccess.get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
        return rows.containsTable(table) ? rows.getFirstValue(table, column) : null;
    }

    @Test
    void aRequesterAddedThroughTheServletIsPutInTheDepartmentNamed() throws Exception {
        TestDatabase.open();
        String name = "Requester " + System.nanoTime();
        String answer = browser(null).send("GET", "/servlet/RequesterOperationServlet?" + ADMIN + "&operation=AddRequester&name=" + name.replace(' ', '+')
                + "&email=r" + System.nanoTime() + "@example.org&site=Harbour+Office&departmentName=Payroll&jobTitle=Clerk", null);
        Object siteId = value("SDOrganization", "ORG_ID", "NAME", "Harbour Office");
        try {
            assertTrue(answer.contains("<operationstatus>Success</operationstatus>"), answer);
            Long userId = userId(answer);
            assertEquals("Clerk", value("SDUser", "JOBTITLE", "USERID", userId));
            Object deptId = value("UserDepartment", "DEPTID", "USERID", userId);
            assertEquals("Payroll", value("DepartmentDefinition", "DEPTNAME", "DEPTID", deptId));
            assertEquals(siteId, value("DepartmentDefinition", "SITEID", "DEPTID", deptId));
        } finally { // the other tests run with no site
            DataAccess.delete(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL));
        }
    }

    /** A new requester named for a site (a problem's or change's page, WorkOrderUtil.checkForUser) joins the site's General department. */
    @Test
    void aNewRequesterNamedForASiteJoinsItsGeneralDepartment() throws Exception {
        TestDatabase.open();
        Long siteId = 9985101L;
        DataObject site = DataAccess.constructDataObject();
        Row org = new Row("SDOrganization");
        org.set("ORG_ID", siteId);
        org.set("NAME", "Quay Office");
        site.addRow(org);
        DataAccess.add(site);
        WritableCredential credential = new WritableCredential();
        credential.setUserId((Long) value("AaaLogin", "USER_ID", "NAME", "administrator"));
        credential.setLoginName("administrator");
        credential.setDomainName("-");
        credential.addRole("AddingRequester");
        AuthUtil.setUserCredential(credential);
        try {
            String userId = WorkOrderUtil.getInstance().checkForUser(0L, "Named Requester " + System.nanoTime(), siteId);
            Object deptId = value("UserDepartment", "DEPTID", "USERID", Long.valueOf(userId));
            assertEquals("General", value("DepartmentDefinition", "DEPTNAME", "DEPTID", deptId));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL));
            AuthUtil.flushCredentials();
        }
    }

    @Test
    void aRequestersUpdateKeepsTheDetailsItDoesNotName() throws Exception {
        TestDatabase.open();
        String email = "u" + System.nanoTime() + "@example.org";
        Long userId = userId(browser(null).send("GET", "/servlet/RequesterOperationServlet?" + ADMIN + "&operation=AddRequester&name=Kept+Requester&email="
                + email + "&phone=5551234", null));
        String answer = browser(null).send("GET", "/servlet/RequesterOperationServlet?" + ADMIN + "&operation=UpdateRequester&userid=" + userId
                + "&jobTitle=Buyer", null);
        assertTrue(answer.contains("<operationstatus>Success</operationstatus>"), answer);
        assertEquals("Buyer", value("SDUser", "JOBTITLE", "USERID", userId));
        Object contactId = value("AaaUserContactInfo", "CONTACTINFO_ID", "USER_ID", userId);
        assertEquals(email, value("AaaContactInfo", "EMAILID", "CONTACTINFO_ID", contactId));
        assertEquals("5551234", value("AaaContactInfo", "LANDLINE", "CONTACTINFO_ID", contactId));
    }

    /** A password change of a requester found by his user id changes no other login's password. */
    @Test
    void aRequestersPasswordChangeLeavesTheLoginNamedOfAnotherUser() throws Exception {
        TestDatabase.open();
        String other = "req" + System.nanoTime();
        RequesterSelfServiceTest.signedInRequester(other, "secret12");
        Long userId = userId(browser(null).send("GET", "/servlet/RequesterOperationServlet?" + ADMIN + "&operation=AddRequester&name=Changed+Requester&email=c"
                + System.nanoTime() + "@example.org", null));
        String answer = browser(null).send("GET", "/servlet/RequesterOperationServlet?" + ADMIN + "&operation=UpdateRequester&userid=" + userId
                + "&reqLoginName=" + other + "&reqDomainName=OFFICE&chngPwd=true&newPwd=changed12", null);
        assertTrue(answer.contains("<operationstatus>Failure</operationstatus>"), answer);
        Webapp.Session signIn = new Webapp.Session("sdpcsrfcookie=" + other);
        signIn.send("GET", "/Login.jsp", null);
        assertEquals("302 /HomePage.do", signIn.send("POST", "/j_security_check", "j_username=" + other + "&j_password=secret12"));
    }

    @Test
    void aTechnicianIsAddedWithHisCostAndOneWithALoginIsRefusedWithoutALicence() throws Exception {
        TestDatabase.open();
        String answer = browser(null).send("GET", "/servlet/TechnicianOperationServlet?" + ADMIN + "&operation=AddTechnician&name=Technician+"
                + System.nanoTime() + "&email=t" + System.nanoTime() + "@example.org&costPerHr=12.5", null);
        assertTrue(answer.contains("<operationstatus>Success</operationstatus>"), answer);
        Long userId = userId(answer);
        assertEquals(userId, value("HelpDeskCrew", "TECHNICIANID", "TECHNICIANID", userId));
        assertEquals(12.5, ((Number) value("SDUser", "COSTPERHOUR", "USERID", userId)).doubleValue());

        String login = "tech" + System.nanoTime();
        String refused = browser(null).send("GET", "/servlet/TechnicianOperationServlet?" + ADMIN + "&operation=AddTechnician&name=Licensed+Technician&email="
                + login + "@example.org&loginName=" + login + "&pwd=secret12&enableLogin=true", null);
        assertTrue(refused.contains("<operationstatus>Failure</operationstatus>") && refused.contains("License Exceeded"), refused);
        assertEquals(null, value("AaaLogin", "USER_ID", "NAME", login));
    }

    @Test
    void theTechnicianPageShowsATechnicianAndSavesHisChanges() throws Exception {
        TestDatabase.open();
        Long userId = userId(browser(null).send("GET", "/servlet/TechnicianOperationServlet?" + ADMIN + "&operation=AddTechnician&name=Paged+Technician&email=p"
                + System.nanoTime() + "@example.org&costPerHr=7", null));
        String shown = Webapp.get("/TechnicianDef.do?id=" + userId + "&mode=edit");
        assertTrue(shown.startsWith("200 ") && shown.contains("fullName=Paged Technician") && shown.contains("cost=7"), shown);

        Webapp.Session admin = browser("sdpcsrfcookie=t0k3n");
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String saved = admin.send("POST", "/TechnicianDef.do", "sdpcsrfparam=t0k3n&updateButton=Save&userID=" + userId
                + "&fullName=Paged+Technician&email=p" + userId + "@example.org&jobTitle=Engineer&cost=9");
        assertTrue(saved.startsWith("200 "), saved);
        assertEquals("Engineer", value("SDUser", "JOBTITLE", "USERID", userId));
    }

    @Test
    void theAdministratorsPageShowsHisLoginAndRoles() throws Exception {
        TestDatabase.open();
        Object admin = value("AaaLogin", "USER_ID", "NAME", "administrator");
        // his seeded cost, his account (the AccountInfo personality) and his roles of the sign-in service
        String shown = Webapp.get("/TechnicianDef.do?id=" + admin + "&mode=edit");
        assertTrue(shown.contains("id=\"loginName\">administrator<") && shown.contains("id=\"adminRole\">SDAdmin<"), shown);
    }

    @Test
    void aSiteIsAddedThenRenamedAndANameTakenIsRefused() throws Exception {
        TestDatabase.open();
        String name = "Site" + System.nanoTime();
        String added = browser(null).send("GET", "/servlet/SiteOperationServlet?" + ADMIN + "&operation=AddSite&name=" + name + "&description=Docks", null);
        Object siteId = value("SDOrganization", "ORG_ID", "NAME", name);
        try {
            assertTrue(added.contains("<operationstatus>Success</operationstatus>") && siteId != null, added);
            assertEquals("Docks", value("SDOrganization", "DESCRIPTION", "ORG_ID", siteId));
            String taken = browser(null).send("GET", "/servlet/SiteOperationServlet?" + ADMIN + "&operation=AddSite&name=" + name, null);
            assertTrue(taken.contains("<operationstatus>Failure</operationstatus>"), taken);
            String renamed = browser(null).send("GET", "/servlet/SiteOperationServlet?" + ADMIN + "&operation=UpdateSite&name=" + name + "&newName=" + name + "b", null);
            assertTrue(renamed.contains("<operationstatus>Success</operationstatus>"), renamed);
            assertEquals(name + "b", value("SDOrganization", "NAME", "ORG_ID", siteId));
        } finally { // the other tests run with no site
            assertTrue(siteId != null);
            DataAccess.delete(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL));
        }
    }
}
