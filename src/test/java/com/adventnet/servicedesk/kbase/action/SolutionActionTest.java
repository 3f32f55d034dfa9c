package com.adventnet.servicedesk.kbase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** /AddSolution.do (struts-config.xml, SolutionAction over SolutionUtil): a solution added from the page and viewed. */
class SolutionActionTest {

    @Test
    void anAdministratorAddsASolutionAndItsViewIsCounted() throws Exception {
        TestDatabase.open();
        String topicName = "Mail " + System.nanoTime();
        String title = "Restart the mail service " + System.nanoTime();
        Criteria topicNamed = new Criteria(Column.getColumn("KB_Topics", "TOPICNAME"), topicName, QueryConstants.EQUAL);
        Criteria titled = new Criteria(Column.getColumn("Solution", "TITLE"), title, QueryConstants.EQUAL);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            admin.send("POST", "/Topic.do", "sdpcsrfparam=t0k3n&submitAction=addTopic&addTopicButton=Add&parentTopicID=-1&topicName="
                    + URLEncoder.encode(topicName, StandardCharsets.UTF_8));
            Object topic = DataAccess.get("KB_Topics", topicNamed).getFirstValue("KB_Topics", "TOPICID");

            String added = admin.send("POST", "/AddSolution.do", "sdpcsrfparam=t0k3n&submitaction=addSolution&topicID=" + topic
                    + "&resolution=Restart+it&keywords=mail&isPublicSolution=true&title=" + URLEncoder.encode(title, StandardCharsets.UTF_8));
            assertTrue(added.contains("sdp.solutions.newsolution.add.success"), added);
            DataObject solution = DataAccess.get("Solution", titled);
            assertTrue(solution.containsTable("Solution"), added);
            Object id = solution.getFirstValue("Solution", "SOLUTIONID");

            String viewed = admin.send("GET", "/AddSolution.do?submitaction=viewsolution&solutionID=" + id, null);
            assertTrue(viewed.contains("sdp.api.solution.get.success"), viewed);
            assertEquals(1L, ((Number) DataAccess.get("SolutionInfo", new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, QueryConstants.EQUAL))
                    .getFirstValue("SolutionInfo", "NOOFHITS")).longValue());
        } finally {
            DataAccess.delete(titled);
            DataAccess.delete(topicNamed);
        }
    }

    @Test
    void aSolutionIdAloneOpensTheSolutionsHome() throws Exception {
        TestDatabase.open();
        String home = Webapp.get("/AddSolution.do?solutionID=1");
        assertTrue(home.startsWith("200 "), home);
    }

    @Test
    void aTechnicianWithoutTheDeleteRoleDeletesNoSolution() throws Exception {
        TestDatabase.open();
        String topicName = "Printers " + System.nanoTime();
        String title = "Clear the print queue " + System.nanoTime();
        Criteria topicNamed = new Criteria(Column.getColumn("KB_Topics", "TOPICNAME"), topicName, QueryConstants.EQUAL);
        Criteria titled = new Criteria(Column.getColumn("Solution", "TITLE"), title, QueryConstants.EQUAL);
        String deleteRole = " FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID, AaaRole r WHERE l.NAME = 'administrator' AND r.NAME = 'DeleteSolutions'";
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            st.executeUpdate("DELETE FROM AaaAuthorizedRole WHERE (ACCOUNT_ID, ROLE_ID) IN (SELECT a.ACCOUNT_ID, r.ROLE_ID" + deleteRole + ")");
            try {
                Webapp.Session tech = new Webapp.Session("sdpcsrfcookie=t0k3n");
                tech.send("GET", "/Login.jsp", null);
                tech.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
                tech.send("POST", "/Topic.do", "sdpcsrfparam=t0k3n&submitAction=addTopic&addTopicButton=Add&parentTopicID=-1&topicName="
                        + URLEncoder.encode(topicName, StandardCharsets.UTF_8));
                Object topic = DataAccess.get("KB_Topics", topicNamed).getFirstValue("KB_Topics", "TOPICID");
                tech.send("POST", "/AddSolution.do", "sdpcsrfparam=t0k3n&submitaction=addSolution&topicID=" + topic
                        + "&resolution=Clear+it&isPublicSolution=true&title=" + URLEncoder.encode(title, StandardCharsets.UTF_8));
                Object id = DataAccess.get("Solution", titled).getFirstValue("Solution", "SOLUTIONID");

                String refused = tech.send("POST", "/AddSolution.do", "sdpcsrfparam=t0k3n&submitaction=deleteSolution&id=" + id);
                assertTrue(DataAccess.get("Solution", titled).containsTable("Solution"), refused);
            } finally {
                st.executeUpdate("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID" + deleteRole);
                DataAccess.delete(titled);
                DataAccess.delete(topicNamed);
            }
        }
    }
}
