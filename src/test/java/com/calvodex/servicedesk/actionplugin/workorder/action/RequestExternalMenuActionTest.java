package com.calvodex.servicedesk.actionplugin.workorder.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/** The request menus' admin calls answer a failure as a failure, not as an empty success. */
class RequestExternalMenuActionTest {

    @Test
    void aMenuDeleteWithoutAnIdFails() throws Exception {
        String answer = Webapp.get("/RequestExternalMenu.do?action=deleteMenu");
        assertTrue(answer.startsWith("500"), answer);
    }
}
