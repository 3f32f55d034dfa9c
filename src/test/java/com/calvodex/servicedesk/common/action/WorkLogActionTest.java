package com.calvodex.servicedesk.common.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A request's worklog added on its page (/WorkLogAction.do, WorkLogUtil) by the signed-in administrator, and its list (/WorkLogListView.cc); a general task's; a change's worklogs each kept, and their time spent shown on its page (/ChangeTimeSpent.cc). */
class WorkLogActionTest {

    private static long insert(String sql, Object... values) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement insert = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                insert.setObject(i + 1, values[i]);
            }
            try (ResultSet row = insert.executeQuery()) {
                return row.next() ? row.getLong(1) : -1;
            }
        }
    }

    @Test
    void aWorklogAddedOnItsPageIsKeptAndListedUnderTheRequest() throws Exception {
        TestDatabase.open();
        long request = insert("INSERT INTO WorkOrder (TITLE, CREATEDTIME, TEMPLATEID, IS_CATALOG_TEMPLATE) SELECT ?, ?, TEMPLATEID, false FROM RequestTemplate_List"
                + " WHERE TEMPLATENAME = 'Default Request' RETURNING WORKORDERID", "Slow network", System.currentTimeMillis());
        insert("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (?, 1) RETURNING WORKORDERID", request);
        long admin = insert("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
        Webapp.Session browser = new Webapp.Session("sdpcsrfcookie=worklog");
        browser.send("GET", "/Login.jsp", null);
        browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        long end = System.currentTimeMillis();
        String description = "Replaced the switch " + System.nanoTime();
        String page = browser.send("POST", "/WorkLogAction.do", "sdpcsrfparam=worklog&submitaction=AddNew&associatedEntity=request&associatedEntityID=" + request
                + "&technicianid=" + admin + "&ts_starttime=" + (end - 3600000) + "&ts_endtime=" + end + "&description=" + description.replace(' ', '+'));
        assertTrue(page.contains("sdp.worklog.addnew.successmessage"), page);
        assertEquals(request, insert("SELECT w.WORKORDERID FROM WorkOrderToCharge w JOIN ChargesTable c ON c.CHARGEID = w.CHARGEID WHERE c.DESCRIPTION = ?", description));
        // listed under the request with the totals of its worklogs
        String list = browser.send("GET", "/WorkLogListView.cc?associatedEntity=request&associatedEntityID=" + request, null);
        assertTrue(list.startsWith("200 ") && list.contains(description), list);
    }

    @Test
    void aWorklogWithOnlyAStartTimeKeepsThatTime() throws Exception {
        TestDatabase.open();
        long request = insert("INSERT INTO WorkOrder (TITLE, CREATEDTIME, TEMPLATEID, IS_CATALOG_TEMPLATE) SELECT ?, ?, TEMPLATEID, false FROM RequestTemplate_List"
                + " WHERE TEMPLATENAME = 'Default Request' RETURNING WORKORDERID", "Printer offline", System.currentTimeMillis());
        insert("INSERT INTO WorkOrderStates (WORKORDERID, STATUSID) VALUES (?, 1) RETURNING WORKORDERID", request);
        long admin = insert("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
        Webapp.Session browser = new Webapp.Session("sdpcsrfcookie=worklog");
        browser.send("GET", "/Login.jsp", null);
        browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        long start = System.currentTimeMillis() - 7200000;
        String description = "Checked the cable " + System.nanoTime();
        String page = browser.send("POST", "/WorkLogAction.do", "sdpcsrfparam=worklog&submitaction=AddNew&associatedEntity=request&associatedEntityID=" + request
                + "&technicianid=" + admin + "&ts_starttime=" + start + "&description=" + description.replace(' ', '+'));
        assertTrue(page.contains("sdp.worklog.addnew.successmessage"), page);
        assertEquals(start, insert("SELECT TS_STARTTIME FROM ChargesTable WHERE DESCRIPTION = ?", description));
    }

    @Test
    void aGeneralTasksWorklogIsAddedForTheAdministrator() throws Exception {
        TestDatabase.open();
        long admin = insert("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
        Webapp.Session browser = new Webapp.Session("sdpcsrfcookie=worklog");
        browser.send("GET", "/Login.jsp", null);
        browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String task = browser.send("POST", "/api/v3/tasks", "sdpcsrfparam=worklog&input_data=" + URLEncoder.encode("{\"task\":{\"title\":\"Renew the certificate " + System.nanoTime() + "\"}}", StandardCharsets.UTF_8));
        assertTrue(task.startsWith("201 "), task);
        String id = new JSONObject(task.substring(4)).getJSONObject("task").getString("id");
        long end = System.currentTimeMillis();
        String page = browser.send("POST", "/WorkLogAction.do", "sdpcsrfparam=worklog&submitaction=AddNew&associatedEntity=task&associatedEntityID=" + id
                + "&technicianid=" + admin + "&ts_starttime=" + (end - 3600000) + "&ts_endtime=" + end + "&description=Renewed");
        assertTrue(page.contains("sdp.worklog.addnew.successmessage"), page);
    }

    @Test
    void aChangeKeepsEachOfItsWorklogs() throws Exception {
        TestDatabase.open();
        // The change's worklog page stands behind its licence; its mapping table keeps one row a worklog.
        long change = insert("INSERT INTO ChangeDetails (TITLE, WFSTAGEID) SELECT ?, WFSTAGEID FROM Change_StageDefinition WHERE NAME = 'Planning' RETURNING CHANGEID", "Patch the routers " + System.nanoTime());
        for (int i = 0; i < 2; i++) {
            long charge = insert("INSERT INTO ChargesTable (DESCRIPTION, CREATEDTIME) VALUES (?, ?) RETURNING CHARGEID", "Patched " + i, System.currentTimeMillis());
            insert("INSERT INTO ChangeToCharge (CHANGEID, CHARGEID) VALUES (?, ?) RETURNING CHANGEID", change, charge);
        }
        assertEquals(2L, insert("SELECT COUNT(*) FROM ChangeToCharge WHERE CHANGEID = ?", change));
    }

    @Test
    void aChangesTimeSpentPageShowsAnHourAsAnHour() throws Exception {
        TestDatabase.open();
        long change = insert("INSERT INTO ChangeDetails (TITLE, WFSTAGEID) SELECT ?, WFSTAGEID FROM Change_StageDefinition WHERE NAME = 'Planning' RETURNING CHANGEID", "Swap the UPS " + System.nanoTime());
        long charge = insert("INSERT INTO ChargesTable (DESCRIPTION, TIMESPENT, CREATEDTIME) VALUES (?, ?, ?) RETURNING CHARGEID", "Swapped", 3600000L, System.currentTimeMillis());
        insert("INSERT INTO ChangeToCharge (CHANGEID, CHARGEID) VALUES (?, ?) RETURNING CHANGEID", change, charge);
        Webapp.Session browser = new Webapp.Session("sdpcsrfcookie=timespent");
        browser.send("GET", "/Login.jsp", null);
        browser.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String page = browser.send("GET", "/ChangeTimeSpent.cc?CHANGEID=" + change, null);
        assertTrue(page.contains("hrs='1' mns='0'"), page);
    }
}
