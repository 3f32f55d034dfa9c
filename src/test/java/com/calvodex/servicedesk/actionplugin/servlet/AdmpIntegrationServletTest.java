package com.calvodex.servicedesk.actionplugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.testutil.Webapp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * /servlet/AdmpIntegrationServlet: a menu's modification templates, one a domain (MenuVsTempId), checked against
 * the templates that ADManager Plus (its Associated_Applications address, here a server of the test) still lists.
 */
class AdmpIntegrationServletTest {

    @Test
    void aMenuKeepsTheTemplatesOfTheDomainsWhoseTemplateADManagerPlusStillLists() throws Exception {
        TestDatabase.open();
        HttpServer admp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        admp.createContext("/servlet/GetTemplateList", exchange -> {
            byte[] body = ("{\"All Domains\":[{\"TEMPLATE_ID\":1,\"TEMPLATE_NAME\":\"admp.mgmt.fc_layout.template_name_default_template\",\"TEMPLATE_DISPLAY_NAME\":\"Default\"}],"
                    + "\"a.example\":[{\"TEMPLATE_ID\":11,\"TEMPLATE_NAME\":\"a\",\"TEMPLATE_DISPLAY_NAME\":\"A\"}],"
                    + "\"b.example\":[{\"TEMPLATE_ID\":21,\"TEMPLATE_NAME\":\"b\",\"TEMPLATE_DISPLAY_NAME\":\"B\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        admp.start();
        Long menuId = 9915501L;
        WritableDataObject rows = new WritableDataObject();
        Row app = new Row("Associated_Applications");
        app.set("APPNAME", "ADManager Plus");
        app.set("PROTOCOL", "http");
        app.set("SERVER", "127.0.0.1");
        app.set("PORT", String.valueOf(admp.getAddress().getPort()));
        rows.addRow(app);
        // b.example's template (22) is no longer listed by ADManager Plus
        for (Object[] domain : new Object[][] { { "a.example", 11L }, { "b.example", 22L } }) {
            Row row = new Row("MenuVsTempId");
            row.set("MENUID", menuId);
            row.set("DOMAINNAME", domain[0]);
            row.set("TEMPID", domain[1]);
            rows.addRow(row);
        }
        DataAccess.add(rows);
        Criteria ofMenu = new Criteria(Column.getColumn("MenuVsTempId", "MENUID"), menuId, QueryConstants.EQUAL);
        try {
            String shown = Webapp.get("/servlet/AdmpIntegrationServlet?action=GetTemplateConfiguration&menuid=" + menuId);
            assertTrue(shown.startsWith("200 ") && shown.contains("\"configuredTemplates\""), shown);
            Map<String, Object> stored = new TreeMap<>();
            Iterator<?> it = DataAccess.get("MenuVsTempId", ofMenu).getRows("MenuVsTempId");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                stored.put((String) row.get("DOMAINNAME"), row.get("TEMPID"));
            }
            // the domain whose template went falls back to the system template; the other keeps its own
            assertEquals("{a.example=11, b.example=1}", stored.toString());
        } finally {
            admp.stop(0);
            DataAccess.delete(ofMenu);
            DataAccess.delete("Associated_Applications", new Criteria(Column.getColumn("Associated_Applications", "APPNAME"), "ADManager Plus", QueryConstants.EQUAL));
        }
    }

    @Test
    void aDomainGoneFromADManagerPlusIsRemovedFromThatMenuOnly() throws Exception {
        TestDatabase.open();
        HttpServer admp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        admp.createContext("/servlet/GetTemplateList", exchange -> {
            byte[] body = ("{\"All Domains\":[{\"TEMPLATE_ID\":1,\"TEMPLATE_NAME\":\"admp.mgmt.fc_layout.template_name_default_template\",\"TEMPLATE_DISPLAY_NAME\":\"Default\"}],"
                    + "\"a.example\":[{\"TEMPLATE_ID\":11,\"TEMPLATE_NAME\":\"a\",\"TEMPLATE_DISPLAY_NAME\":\"A\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        admp.start();
        Long menuId = 9915502L;
        Long otherMenuId = 9915503L;
        WritableDataObject rows = new WritableDataObject();
        Row app = new Row("Associated_Applications");
        app.set("APPNAME", "ADManager Plus");
        app.set("PROTOCOL", "http");
        app.set("SERVER", "127.0.0.1");
        app.set("PORT", String.valueOf(admp.getAddress().getPort()));
        rows.addRow(app);
        // c.example is no longer listed by ADManager Plus; the other menu has it too
        for (Object[] domain : new Object[][] { { menuId, "a.example" }, { menuId, "c.example" }, { otherMenuId, "c.example" } }) {
            Row row = new Row("MenuVsTempId");
            row.set("MENUID", domain[0]);
            row.set("DOMAINNAME", domain[1]);
            row.set("TEMPID", 11L);
            rows.addRow(row);
        }
        DataAccess.add(rows);
        Criteria ofMenus = new Criteria(Column.getColumn("MenuVsTempId", "MENUID"), new Long[] { menuId, otherMenuId }, QueryConstants.IN);
        try {
            String shown = Webapp.get("/servlet/AdmpIntegrationServlet?action=GetTemplateConfiguration&menuid=" + menuId);
            assertTrue(shown.startsWith("200 "), shown);
            Map<String, Object> stored = new TreeMap<>();
            Iterator<?> it = DataAccess.get("MenuVsTempId", ofMenus).getRows("MenuVsTempId");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                stored.put(row.get("MENUID") + ":" + row.get("DOMAINNAME"), row.get("TEMPID"));
            }
            assertEquals("{" + menuId + ":a.example=11, " + otherMenuId + ":c.example=11}", stored.toString());
        } finally {
            admp.stop(0);
            DataAccess.delete(ofMenus);
            DataAccess.delete("Associated_Applications", new Criteria(Column.getColumn("Associated_Applications", "APPNAME"), "ADManager Plus", QueryConstants.EQUAL));
        }
    }
}
