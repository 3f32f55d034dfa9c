package com.calvodex.zrmeinteg.client.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

class ZRConfigurationDefActionTest {

    @Test
    void theSettingsPageIsShownButNotForAHelpDeskOutsideTheLicence() throws Exception {
        String shown = Webapp.get("/ZRConfigurationDef.do?showConfigPage=true");
        assertTrue(shown.startsWith("200 ") && shown.contains("id=\"ZRConfigForm\"") && shown.contains("id=\"tabName\">Admin<"), shown);
        try {
            setLicenceComponent("AnalyticsPlus");
            String refused = Webapp.get("/ZRConfigurationDef.do?showConfigPage=true");
            assertTrue(refused.contains("not authorised") && !refused.contains("ZRConfigForm"), refused);
        } finally {
            setLicenceComponent(null);
        }
    }

    /** The help desks' licence component, which the licence (the stand-in holds none) must hold. */
    private static void setLicenceComponent(String component) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("HelpDeskDetails");
        query.setUpdateColumn("LICENSE_COMPONENT_NAME", component);
        DataAccess.update(query);
    }
}
