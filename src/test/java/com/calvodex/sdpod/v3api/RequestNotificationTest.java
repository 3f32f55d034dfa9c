package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The mails that a request's changes send, as they arrive on the local mail server, and the notifications written on a request. */
class RequestNotificationTest extends APIServletTestBase {

    /** The administrator's mail address, administrator@localhost, in his contact row. */
    static void administratorWithAnAddress() throws Exception {
        if (!DataAccess.get("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), administrator, QueryConstants.EQUAL)).containsTable("AaaUserContactInfo")) {
            DataObject contact = DataAccess.constructDataObject();
            Row info = new Row("AaaContactInfo");
            info.set("EMAILID", "administrator@localhost");
            contact.addRow(info);
            Row ofUser = new Row("AaaUserContactInfo");
            ofUser.set("USER_ID", administrator);
            ofUser.set("CONTACTINFO_ID", info.get("CONTACTINFO_ID"));
            contact.addRow(ofUser);
            DataAccess.add(contact);
        }
    }

    @Test
    void theTechnicianARequestIsAssignedToIsToldByMail() throws Exception {
        TestMailServer.start();
        administratorWithAnAddress();
        String subject = "Scanner offline " + System.nanoTime();
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, added.code, added.body);
        long requestId = added.json().getJSONObject("request").getLong("id");
        Response assigned = call("PUT", "/requests/" + requestId + "/_assign", "{\"request\":{\"technician\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(200, assigned.code, assigned.body);
        assertNotNull(TestMailServer.received("administrator@localhost", "Request assigned ##RE-" + requestId + "## : " + subject), "the technician is not told of request " + requestId);
    }

    @Test
    void aReplySentFromARequestIsKeptUnderItAndReadBack() throws Exception {
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"Printer jammed\",\"requester\":{\"id\":\"" + administrator + "\"},\"technician\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, added.code, added.body);
        long requestId = added.json().getJSONObject("request").getLong("id");
        Response refused = call("POST", "/requests/" + requestId + "/notifications", "{\"request_notification\":{\"subject\":\"Re: Printer jammed\",\"type\":\"reply\"}}");
        assertEquals(400, refused.code, "a reply with no one to send it to is refused: " + refused.body);
        Response sent = call("POST", "/requests/" + requestId + "/notifications", "{\"request_notification\":{\"subject\":\"Re: Printer jammed\",\"description\":\"<p>Cleared the tray.</p>\",\"type\":\"reply\",\"to\":[{\"email_id\":\"user@localhost\"}],\"cc\":[{\"email_id\":\"lead@localhost\"}]}}");
        assertEquals(201, sent.code, sent.body);
        long notificationId = sent.json().getJSONObject("request_notification").getLong("id");
        Response list = call("GET", "/requests/" + requestId + "/notifications", "{\"list_info\":{}}");
        assertEquals(200, list.code, list.body);
        // The request's own mails (its acknowledgement) may be listed beside the reply once a mail server is up.
        assertTrue(list.body.contains("\"id\":\"" + notificationId + "\""), list.body);
        JSONObject read = call("GET", "/requests/" + requestId + "/notifications/" + notificationId, null).json().getJSONObject("request_notification");
        assertEquals("reply", read.getString("type"));
        assertEquals("<p>Cleared the tray.</p>", read.getString("description"));
        assertEquals("user@localhost", read.getJSONArray("to").getJSONObject(0).getString("email_id"));
        assertEquals("lead@localhost", read.getJSONArray("cc").getJSONObject(0).getString("email_id"));
        assertTrue(DataAccess.get("RequestNotification", new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL)).containsTable("RequestNotification"));
        assertEquals(200, call("DELETE", "/requests/" + requestId + "/notifications/" + notificationId, null).code);
        assertFalse(call("GET", "/requests/" + requestId + "/notifications", "{\"list_info\":{}}").body.contains("\"id\":\"" + notificationId + "\""));
    }

    @Test
    void aReplyAddedIsMailedToItsRecipients() throws Exception {
        TestMailServer.start();
        String subject = "Re: Badge reader " + System.nanoTime();
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"Badge reader\",\"requester\":{\"id\":\"" + administrator + "\"},\"technician\":{\"id\":\"" + administrator + "\"}}}");
        long requestId = added.json().getJSONObject("request").getLong("id");
        Response sent = call("POST", "/requests/" + requestId + "/notifications", "{\"request_notification\":{\"subject\":\"" + subject + "\",\"description\":\"<p>Replaced.</p>\",\"type\":\"reply\",\"to\":[{\"email_id\":\"reader@localhost\"}]}}");
        assertEquals(201, sent.code, sent.body);
        assertNotNull(TestMailServer.received("reader@localhost", subject), "the reply is not mailed");
        assertFalse(sent.json().getJSONObject("request_notification").isNull("message_id"), "the mail's message id is not kept: " + sent.body);
        call("DELETE", "/requests/" + requestId + "/notifications/" + sent.json().getJSONObject("request_notification").getLong("id"), null);
    }

    @Test
    void theRequestersReplyIsKeptAsAConversation() throws Exception {
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"Mouse lost\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        long requestId = added.json().getJSONObject("request").getLong("id");
        Response sent = call("POST", "/requests/" + requestId + "/notifications", "{\"request_notification\":{\"subject\":\"Re: Mouse lost\",\"type\":\"reply\",\"to\":[{\"email_id\":\"desk@localhost\"}]}}");
        assertEquals(201, sent.code, sent.body);
        assertEquals("conversation", sent.json().getJSONObject("request_notification").getString("type"));
        call("DELETE", "/requests/" + requestId + "/notifications/" + sent.json().getJSONObject("request_notification").getLong("id"), null);
    }
}
