package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/** The change module's admin screens (its templates, its workflows) stay behind the licence: without a key they show its error. */
class ChangeModuleLicenceTest {

    @Test
    void withoutALicenceTheChangeScreensAnswerTheLicenceError() throws Exception {
        for (String screen : new String[] {"/ChangeTemplate.do?mode=edit&id=1", "/NewCommonList.do"}) {
            String shown = Webapp.get(screen);
            assertTrue(shown.startsWith("200 ") && shown.contains("not authorised") && shown.contains("id=\"ErrorMsg\">License error<"), screen + ": " + shown);
        }
    }
}
