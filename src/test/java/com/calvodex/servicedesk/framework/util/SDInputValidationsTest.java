package com.calvodex.servicedesk.framework.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** SDInputValidations' mandatory check of a v2 add (/api/v2/announcements, whose title is mandatory). */
class SDInputValidationsTest {

    @Test
    void anAddWithAMandatoryFieldSentAsNullIsRefused() throws Exception {
        String input = "{\"announcement\":{\"title\":null,\"content\":\"Fire drill " + System.nanoTime() + "\",\"is_public\":true,\"from_date\":" + System.currentTimeMillis() + "}}";
        String added = Webapp.call("POST", "/api/v2/announcements?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8), Webapp.SIGNED_IN, "1");
        assertTrue(added.contains("\"status\":\"failed\"") && added.contains("title"), added);
    }
}
