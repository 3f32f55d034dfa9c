package com.calvodex.servicedesk.notification.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The technicians' notifications through /DynamicNotification.do (DynamicNotificationAction, dispatched on action). */
class DynamicNotificationActionTest {

    @Test
    void answersTheSignedInTechniciansNotificationCountAndList() throws Exception {
        String count = Webapp.get("/DynamicNotification.do?action=getDynamicNotificationCount");
        assertTrue(count.startsWith("200 "), count);
        assertTrue(new JSONObject(count.substring(4)).has("notifCount"), count);
        String list = Webapp.get("/DynamicNotification.do?action=getDynamicNotificationList&startIndex=0");
        assertTrue(list.startsWith("200 ["), list);
    }

    /** The load balancer's alert to the administrators (a notification added unread), opened by the administrator, is marked read and opens the servers' list. */
    @Test
    void anAlertOpenedIsMarkedRead() throws Exception {
        TestDatabase.open();
        AELoadbalancerUtil.getInstance().sendNotitifactionForLoadbalancer("cache-server-down");
        SelectQueryImpl newest = new SelectQueryImpl(Table.getTable("DynamicNotifications"));
        newest.addSelectColumn(Column.getColumn("DynamicNotifications", "*"));
        newest.setCriteria(new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TYPE"), "cache-server-down", QueryConstants.EQUAL));
        newest.addSortColumn(new SortColumn(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"), false));
        Object id = DataAccess.get(newest).getFirstValue("DynamicNotifications", "DYNAMICNOTIFICATIONID");
        Criteria ofAlert = new Criteria(Column.getColumn("UserNotifications", "DYNAMICNOTIFICATIONID"), id, QueryConstants.EQUAL);
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=notif");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String opened = admin.send("GET", "/DynamicNotification.do?action=redirectModuleUrl&notifyType=cache-server-down&moduleId=1&dynamicNotifId=" + id, null);
        assertEquals(true, DataAccess.get("UserNotifications", ofAlert).getFirstValue("UserNotifications", "ISREAD"));
        assertTrue(opened.startsWith("302 ") && opened.endsWith("/api/v3/loadbalancer_servers"), opened);
    }
}
