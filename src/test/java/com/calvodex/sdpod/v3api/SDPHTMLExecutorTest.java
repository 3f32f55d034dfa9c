package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.testutil.Webapp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * A request's custom menu that loads an integration's page (SDPHTMLExecutor at /Integration.do?menuId=&requestId=): the
 * page holds the integration's HTML file and the request as the API gives it, and the request's history tells the menu
 * was run. A menu and executor of their own (executor 9915501).
 */
class SDPHTMLExecutorTest extends APIServletTestBase {

    private static final Long EXECUTOR = 9915501L;

    @Test
    void showsTheIntegrationsPageForTheRequestAndRecordsIt() throws Exception {
        String subject = "Menu page " + System.nanoTime();
        Response added = call("POST", "/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"name\":\"administrator\"}}}");
        assertEquals(201, added.code, added.body);
        long requestId = added.json().getJSONObject("request").getLong("id");

        DataObject menu = DataAccess.constructDataObject();
        Row menuRow = new Row("MenuAction");
        menuRow.set("NAME", "Unlock the account");
        menuRow.set("MODULE", "Request");
        menuRow.set("ISENABLED", true);
        menuRow.set("IS_ALL_ROLES", true);
        menuRow.set("FOR_TEMPLATES", 1);
        menu.addRow(menuRow);
        Row executor = new Row("ExternalActions");
        executor.set("EXECUTORID", EXECUTOR);
        executor.set("EXECUTIONTYPE", "HTML_LOAD");
        executor.set("EXECUTOR", "i13b-unlock.html");
        menu.addRow(executor);
        menu = DataAccess.add(menu);
        Object menuId = menu.getFirstValue("MenuAction", "MENUID");
        Row link = new Row("MenuToExecutor");
        link.set("MENUID", menuId);
        link.set("EXECUTORID", EXECUTOR);
        DataObject links = DataAccess.constructDataObject();
        links.addRow(link);
        DataAccess.add(links);
        File page = new File("server/integration/resources/i13b-unlock.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<p id=\"unlock\">Unlock the requester's account</p>".getBytes(StandardCharsets.UTF_8));
        try {
            Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=menu");
            admin.send("GET", "/Login.jsp", null);
            admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
            String shown = admin.send("GET", "/Integration.do?menuId=" + menuId + "&requestId=" + requestId, null);
            assertTrue(shown.startsWith("200 ") && shown.contains("<p id=\"unlock\">Unlock the requester's account</p>"), shown);
            assertTrue(shown.contains(subject), shown);
            Criteria history = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), requestId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "ACTION RESULT", QueryConstants.EQUAL));
            assertEquals(1, DataAccess.get("WorkOrderHistory", history).size("WorkOrderHistory"));
        } finally {
            page.delete();
            DataAccess.delete(new Criteria(Column.getColumn("MenuToExecutor", "MENUID"), menuId, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("ExternalActions", "EXECUTORID"), EXECUTOR, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("MenuAction", "MENUID"), menuId, QueryConstants.EQUAL));
        }
    }
}
