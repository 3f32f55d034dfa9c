package com.adventnet.servicedesk.kbase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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
}
