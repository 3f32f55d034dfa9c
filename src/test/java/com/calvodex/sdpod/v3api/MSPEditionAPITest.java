package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.UserGroupHandler;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.testutil.Webapp;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import org.junit.jupiter.api.Test;

/**
 * The MSP edition's entities of the v3 registry ("edition": "msp": accounts, their contracts), util classes
 * and Struts actions (struts-config-msp.xml) under the licence every start has, which is not the edition's.
 */
class MSPEditionAPITest extends APIServletTestBase {

    @Test
    void theEditionsEntitiesAreRefusedWithoutItsLicence() throws Exception {
        Response accounts = call("GET", "/accounts", null);
        assertEquals(403, accounts.code, accounts.body);
        assertEquals(4002, firstMessage(accounts).getInt("status_code"), accounts.body);

        Response contract = call("POST", "/accountcontracts", "{\"accountcontract\":{\"contractname\":\"Gold\"}}");
        assertEquals(403, contract.code, contract.body);
        assertEquals(4002, firstMessage(contract).getInt("status_code"), contract.body);
    }

    @Test
    void theEditionsUtilClassesAreNotServedWithoutItsLicence() throws Exception {
        assertNull(ServiceDeskUtil.getUtilClassName("CSI_UTIL", null));
        assertEquals(CSIUtil.class, CSIUtil.getInstance().getClass());
        assertEquals(CSSUtil.class, CSSUtil.getInstance().getClass());
        assertEquals(WorkOrderValidationUtil.class, WorkOrderValidationUtil.getInstance().getClass());
        assertEquals(UserGroupHandler.class, Entity.getByName("user_group").getHandlerInstance().getClass());
        assertEquals(HdUserAdminUtil.class, HdUserAdminUtil.getInstance().getClass());
        assertEquals(CustomReportUtil.class, CustomReportUtil.getInstance().getClass());
    }

    @Test
    void theEditionsActionsAreNotMappedWithoutItsLicence() throws Exception {
        String page = Webapp.get("/AccountUDFAction.do");
        assertFalse(page.startsWith("200 ") || page.contains("Additional fields"), page);
    }
}
