package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestMailServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.junit.jupiter.api.Test;

/** The mails that a request's changes send, as they arrive on the local mail server. */
class RequestNotificationTest extends APIServletTestBase {

    @Test
    void theTechnicianARequestIsAssignedToIsToldByMail() throws Exception {
        TestMailServer.start();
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
        String subject = "Scanner offline " + System.nanoTime();
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, added.code, added.body);
        long requestId = added.json().getJSONObject("request").getLong("id");
        Response assigned = call("PUT", "/requests/" + requestId + "/_assign", "{\"request\":{\"technician\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(200, assigned.code, assigned.body);
        assertNotNull(TestMailServer.received("administrator@localhost", "Request assigned ##RE-" + requestId + "## : " + subject), "the technician is not told of request " + requestId);
    }
}
