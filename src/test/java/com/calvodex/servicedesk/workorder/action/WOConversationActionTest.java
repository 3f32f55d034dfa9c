package com.calvodex.servicedesk.workorder.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * /WOConversation.do?operation=conversationDesc (WOConversationAction): a requester signed in reads the text of a
 * conversation of his own request, and not that of another request named beside his own request's id.
 */
class WOConversationActionTest {

    @Test
    void aRequesterReadsHisRequestsConversationButNotAnotherRequests() throws Exception {
        TestDatabase.open();
        String login = "req" + System.nanoTime();
        Webapp.Session admin = new Webapp.Session(null);
        admin.send("GET", "/Login.jsp", null);
        String added = admin.send("GET", "/servlet/RequesterOperationServlet?username=administrator&password=administrator"
                + "&operation=AddRequester&name=" + login + "&email=" + login + "@example.org&loginName=" + login + "&pwd=secret12", null);
        assertTrue(added.contains("<operationstatus>Success</operationstatus>"), added);
        Webapp.Session requester = new Webapp.Session("sdpcsrfcookie=" + login);
        requester.send("GET", "/Login.jsp", null);
        assertEquals("302 /HomePage.do", requester.send("POST", "/j_security_check", "j_username=" + login + "&j_password=secret12"));
        String own = requester.send("POST", "/api/v3/requests", "sdpcsrfparam=" + login + "&input_data="
                + URLEncoder.encode("{\"request\":{\"subject\":\"" + login + " own\"}}", StandardCharsets.UTF_8));
        assertTrue(own.startsWith("201 "), own);
        Long ownId = (Long) DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "TITLE"), login + " own", QueryConstants.EQUAL))
                .getFirstValue("WorkOrder", "WORKORDERID");
        Long ownConversation = conversation(ownId, login + " his reply");
        Long otherConversation = conversation(ownId + 1000000L, login + " another reply");

        String his = requester.send("GET", "/WOConversation.do?operation=conversationDesc&workOrderID=" + ownId + "&conversationID=" + ownConversation, null);
        assertTrue(his.startsWith("200 ") && his.contains(login + " his reply"), his);
        String others = requester.send("GET", "/WOConversation.do?operation=conversationDesc&workOrderID=" + ownId + "&conversationID=" + otherConversation, null);
        assertFalse(others.contains(login + " another reply"), others);
    }

    private static Long conversation(Long woId, String text) throws Exception {
        DataObject data = DataAccess.constructDataObject();
        Row conversation = new Row("Conversation");
        conversation.set("WORKORDERID", woId);
        conversation.set("TITLE", text);
        data.addRow(conversation);
        DataAccess.add(data);
        Long conversationId = (Long) data.getFirstValue("Conversation", "CONVERSATIONID");
        DataObject described = DataAccess.constructDataObject();
        Row description = new Row("ConversationDescription");
        description.set("CONVERSATIONID", conversationId);
        description.set("DESCRIPTION", text);
        described.addRow(description);
        DataAccess.add(described);
        return conversationId;
    }
}
