package com.calvodex.servicedesk.did;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DidActionTest {

    @Test
    void theDidValueComesBackEncoded() throws Exception {
        String answer = Webapp.get("/Did.do?didval=" + URLEncoder.encode("4711\"><script>alert(1)</script>", StandardCharsets.UTF_8));
        assertEquals("200 4711&quot;&gt;&lt;script&gt;alert&#x28;1&#x29;&lt;&#x2f;script&gt;", answer.trim());
    }
}
