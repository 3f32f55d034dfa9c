package com.calvodex.servicedesk.broadcast;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

class BroadCastMessageActionTest {

    @Test
    void theOperationChoosesTheViewThatShowsTheMessage() throws Exception {
        String shown = Webapp.get("/BroadCastMessage.do?operation=getMsg&msgId=4711");
        assertTrue(shown.startsWith("200 "), shown);
        assertTrue(shown.contains("Broadcast message") && shown.contains(">4711<"), shown);

        String send = Webapp.get("/BroadCastMessage.do?operation=sendMsg&msgId=%3Cb%3E");
        assertTrue(send.contains("Broadcast a message") && send.contains("&lt;b&gt;"), send);
    }
}
