package com.adventnet.servicedesk.kbase.action;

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

/** /Topic.do (struts-config.xml, TopicAction): the solutions' topics, added by a user who may add solutions. */
class TopicActionTest {

    @Test
    void anAdministratorAddsATopLevelTopic() throws Exception {
        TestDatabase.open();
        String name = "Printers " + System.nanoTime();
        Criteria named = new Criteria(Column.getColumn("KB_Topics", "TOPICNAME"), name, QueryConstants.EQUAL);
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String answer = admin.send("POST", "/Topic.do", "sdpcsrfparam=t0k3n&submitAction=addTopic&addTopicButton=Add&parentTopicID=-1&topicName="
                    + URLEncoder.encode(name, StandardCharsets.UTF_8));
            assertTrue(answer.startsWith("200 ") && answer.contains("Solution Topics"), answer);
            DataObject topic = DataAccess.get("KB_Topics", named);
            assertTrue(topic.containsTable("KB_Topics"), answer);
        } finally {
            DataAccess.delete(named);
        }
    }

    @Test
    void deletingATopicThatIsGoneTellsNoSuccess() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String answer = admin.send("POST", "/Topic.do", "sdpcsrfparam=t0k3n&submitAction=delete&topicID=" + System.nanoTime());
        assertTrue(answer.contains("sdp.solutions.managetopics.deletetopic.failure.nodata")
                && !answer.contains("sdp.solutions.managetopics.deletetopic.success"), answer);
    }
}
