package com.calvodex.servicedesk.dashboard.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * The dashboards' actions for the administrator signed in through the web form: /DashBoardView.do
 * (DashBoardViewAction, dispatched by its action parameter) lists the views as JSON; /WidgetDetails.do
 * (WidgetDetailsAction, the URL DashBoardWidgetDetailsEnum gives the widgets) answers nothing while no licence
 * holds the Dashboard module.
 */
class WidgetDetailsActionTest {

    @Test
    void theViewsAreListedAndTheWidgetsStayBehindTheLicence() throws Exception {
        TestDatabase.open();
        Webapp.Session browser = new Webapp.Session("sdpcsrfcookie=join4");
        browser.send("GET", "/Login.jsp", null);
        String signedIn = browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        assertTrue(signedIn.startsWith("302 "), signedIn);

        String views = browser.send("GET", "/DashBoardView.do?action=allViews", null);
        assertTrue(views.startsWith("200 {") && views.contains("\"name\":\"Asset\""), views);
        assertEquals("200 ", browser.send("GET", "/WidgetDetails.do?widgetId=1", null));
    }

    @Test
    void theDashboardShowsTheDefaultViewsWidgets() throws Exception {
        TestDatabase.open();
        // /DashBoard.do (DashBoardAction) hands the page the default view's widgets and their layout
        Webapp.Session browser = new Webapp.Session("sdpcsrfcookie=board");
        browser.send("GET", "/Login.jsp", null);
        browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String page = browser.send("GET", "/DashBoard.do", null);
        assertTrue(page.startsWith("200 ") && page.contains("id=\"widgetdetails\"") && page.contains("id=\"widgetconfig\""), page);
    }

    @Test
    void theAssetDashboardShowsTheContractAndPurchaseWidget() throws Exception {
        TestDatabase.open();
        // The asset view's fourth widget, by the administrator's contract and purchase roles, is looked up among the
        // widgets with their chart types (WidgetDefinition joined to GraphType)
        Webapp.Session browser = new Webapp.Session("sdpcsrfcookie=asset");
        browser.send("GET", "/Login.jsp", null);
        browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String page = browser.send("GET", "/DashBoard.do?viewType=assetHome", null);
        assertTrue(page.startsWith("200 ") && page.contains("&quot;module&quot;:&quot;Purchase&quot;"), page);
    }

    @Test
    void aViewShowsTheLayoutSavedForIt() throws Exception {
        TestDatabase.open();
        // A view's layout with an outside page among its widgets, saved at /DashBoardView.do?action=saveCustomization
        // under the owner's DashboardView_<id>, is what the view's page (widgetInfo) hands on as its widgetconfig
        Webapp.Session browser = new Webapp.Session("sdpcsrfcookie=layout");
        browser.send("GET", "/Login.jsp", null);
        browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String saved = browser.send("POST", "/DashBoardView.do?action=saveView", "sdpcsrfparam=layout&input_data="
                + URLEncoder.encode("{\"name\":\"Layout " + System.nanoTime() + "\"}", StandardCharsets.UTF_8));
        long viewId = new JSONObject(saved.substring(4)).getLong("id");
        String layout = "{\"diminfo\":{\"ExternalWidgets\":{},\"NewExternalWidgets\":{\"ext_1\":[0,0,2,2]}},\"properties\":{},"
                + "\"urlinfo\":{\"ExtUrlInfo\":{},\"NewExtUrlInfo\":{\"ext_1\":{\"type\":\"URL\",\"url\":\"/servlet/Status\",\"name\":\"Status page\"}},"
                + "\"RemovedExtUrlInfo\":[]}}";
        String customized = browser.send("POST", "/DashBoardView.do?action=saveCustomization&view=" + viewId, "sdpcsrfparam=layout&new_config="
                + URLEncoder.encode(layout, StandardCharsets.UTF_8));
        assertTrue(customized.startsWith("200 {"), customized);
        String page = browser.send("GET", "/DashBoardView.do?action=widgetInfo&viewId=" + viewId, null);
        assertTrue(page.contains("id=\"widgetconfig\">{&quot;urlinfo&quot;") && page.contains("Status page"), page);
        browser.send("POST", "/DashBoardView.do?action=deleteView&viewId=" + viewId, "sdpcsrfparam=layout");
    }
}
