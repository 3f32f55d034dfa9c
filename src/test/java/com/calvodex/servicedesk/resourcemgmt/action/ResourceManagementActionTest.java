package com.calvodex.servicedesk.resourcemgmt.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/**
 * The resource management page (ResourceManagementAction at /ResourceManagement.do) as the administrator opens it; the
 * projects' resource planning is refused to him, who is not allowed to view all projects (no Projects licence).
 */
class ResourceManagementActionTest {

    @Test
    void theResourcePageOpensAndTheProjectsPlanningNeedsItsPermission() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session(null);
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String page = admin.send("GET", "/ResourceManagement.do", null);
        assertTrue(page.startsWith("200 ") && page.contains("Resource Management"), page);
        String planning = admin.send("GET", "/ResourceManagement.do?module=Project", null);
        assertTrue(planning.contains("You are not authorised to view this page"), "the projects' planning needs ViewAllProjects: " + planning);
    }
}
