package com.calvodex.servicedesk.dashboard.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A dashboard view saved through /DashBoardView.do and shared with an organisation role opens, through the help
 * desk's views (HdManagerialDashBoardViewUtil, which ManagerialDashBoardUtil hands out), for a holder of the role
 * (SiteRoleToUserMapping) and not for another user; a shared view made private opens no longer for those it was shared with.
 */
class HdManagerialDashBoardViewUtilTest {

    private static final long ROLE = 987654300L;
    private static final long HOLDER = 987654321L;
    private static final long OTHER = 987654322L;

    @Test
    void aViewSharedWithAnOrgRoleOpensForItsHoldersOnly() throws Exception {
        TestDatabase.open();
        Long viewId = null;
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement sql = connection.createStatement()) {
            sql.executeUpdate("INSERT INTO SiteRoleToUserMapping (ORGROLEID, SITEID, USERID) VALUES (" + ROLE + ", NULL, " + HOLDER + ")");
            try {
                Webapp.Session browser = new Webapp.Session("sdpcsrfcookie=join4");
                browser.send("GET", "/Login.jsp", null);
                assertTrue(browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator").startsWith("302 "));
                JSONObject input = new JSONObject().put("name", "Shared with a role").put("view_option", ManagerialDashBoardUtil.SHARED_VIEW)
                        .put("shared_to", new JSONArray().put(new JSONObject().put("reference_table", "ORGROLE").put("reference_id", ROLE)));
                String saved = browser.send("POST", "/DashBoardView.do?action=saveView", "sdpcsrfparam=join4&input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8));
                assertTrue(saved.startsWith("200 {"), saved);
                viewId = new JSONObject(saved.substring(4)).getLong("id");

                assertInstanceOf(HdManagerialDashBoardViewUtil.class, ManagerialDashBoardUtil.getInstance());
                assertTrue(ManagerialDashBoardUtil.getInstance().canViewDashboard(viewId, HOLDER));
                assertFalse(ManagerialDashBoardUtil.getInstance().canViewDashboard(viewId, OTHER));
            } finally {
                sql.executeUpdate("DELETE FROM SiteRoleToUserMapping WHERE ORGROLEID = " + ROLE);
                if (viewId != null) {
                    for (String table : new String[] {"DashboardViewToUserMapping", "ManagerialDashboardDetails", "DashboardViewDefinition"}) {
                        sql.executeUpdate("DELETE FROM " + table + " WHERE DVDID = " + viewId);
                    }
                }
                ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
            }
        }
    }

    @Test
    void aSharedViewMadePrivateNoLongerOpensForThoseItWasSharedWith() throws Exception {
        TestDatabase.open();
        Long viewId = null;
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement sql = connection.createStatement()) {
            try {
                Webapp.Session browser = new Webapp.Session("sdpcsrfcookie=join4");
                browser.send("GET", "/Login.jsp", null);
                assertTrue(browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator").startsWith("302 "));
                JSONObject input = new JSONObject().put("name", "Shared, then private").put("view_option", ManagerialDashBoardUtil.SHARED_VIEW)
                        .put("shared_to", new JSONArray().put(new JSONObject().put("reference_table", "SDUSER").put("reference_id", HOLDER)));
                String saved = browser.send("POST", "/DashBoardView.do?action=saveView", "sdpcsrfparam=join4&input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8));
                assertTrue(saved.startsWith("200 {"), saved);
                viewId = new JSONObject(saved.substring(4)).getLong("id");
                assertTrue(ManagerialDashBoardUtil.getInstance().canViewDashboard(viewId, HOLDER));

                String madePrivate = browser.send("POST", "/DashBoardView.do?action=saveView&viewId=" + viewId, "sdpcsrfparam=join4&input_data="
                        + URLEncoder.encode(new JSONObject().put("view_option", ManagerialDashBoardUtil.PRIVATE_VIEW).toString(), StandardCharsets.UTF_8));
                assertTrue(madePrivate.startsWith("200 {"), madePrivate);
                assertFalse(ManagerialDashBoardUtil.getInstance().canViewDashboard(viewId, HOLDER));
            } finally {
                if (viewId != null) {
                    for (String table : new String[] {"DashboardViewToUserMapping", "ManagerialDashboardDetails", "DashboardViewDefinition"}) {
                        sql.executeUpdate("DELETE FROM " + table + " WHERE DVDID = " + viewId);
                    }
                }
                ManagerialDashBoardUtil.getInstance().clearPermittedViewsCache();
            }
        }
    }
}
