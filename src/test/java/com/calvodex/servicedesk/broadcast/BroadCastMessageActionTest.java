package com.calvodex.servicedesk.broadcast;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

class BroadCastMessageActionTest {

    @Test
    void theOperationChoosesTheViewThatShowsTheMessage() throws Exception {
        String shown = Webapp.call("GET", "/BroadCastMessage.do?operation=getMsg&msgId=4711", Webapp.SIGNED_IN, "1");
        assertTrue(shown.startsWith("200 "), shown);
        assertTrue(shown.contains("Broadcast message") && shown.contains(">4711<"), shown);

        String send = Webapp.call("GET", "/BroadCastMessage.do?operation=sendMsg&msgId=%3Cb%3E", Webapp.SIGNED_IN, "1");
        assertTrue(send.contains("Broadcast a message") && send.contains("&lt;b&gt;"), send);
    }
}
