package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import org.junit.jupiter.api.Test;

/**
 * The admin pages' adds of categories and statuses, as the lists and the edit page read them back; the notification rules'
 * page; the priority matrix's override switch.
 */
class AdminDefPagesTest {

    @Test
    void aCategoryAddedOnItsPageIsListed() throws Exception {
        TestDatabase.open();
        String name = "Cat" + System.nanoTime();
        String shown = Webapp.get("/CategoryDef.do?mode=add_category&categoryLevel=root&categoryName=" + name + "&description=d");
        assertTrue(shown.startsWith("200 "), shown);
        Object id = DataAccess.get("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), name,
                QueryConstants.EQUAL)).getFirstValue("CategoryDefinition", "CATEGORYID");
        assertTrue(WorkOrderUtil.getInstance().categoryDefinition().containsKey(id), "the categories' list holds it");
    }

    @Test
    void aStatusAddedOnItsPageOpensForEdit() throws Exception {
        TestDatabase.open();
        String name = "St" + System.nanoTime();
        assertTrue(Webapp.get("/StatusDef.do?addButton=Save&name=" + name + "&description=d&isPending=true&checkStopClock=false")
                .contains("operation_success"));
        Object id = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), name,
                QueryConstants.EQUAL)).getFirstValue("StatusDefinition", "STATUSID");
        String edit = Webapp.get("/StatusDef.do?mode=edit&id=" + id);
        assertTrue(edit.contains("name=" + name), edit);
        assertFalse(edit.contains("operation_failed"), edit);
    }

    @Test
    void theBuiltInOnHoldStatusIsNotDeleted() throws Exception {
        TestDatabase.open();
        Criteria onHold = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Onhold", QueryConstants.EQUAL);
        Object id = DataAccess.get("StatusDefinition", onHold).getFirstValue("StatusDefinition", "STATUSID");
        Webapp.get("/StatusDef.do?mode=delete&id=" + id);
        assertEquals(Boolean.FALSE, DataAccess.get("StatusDefinition", onHold).getFirstValue("StatusDefinition", "ISDELETED"));
    }

    @Test
    void anEnabledNotificationIsShownOnTheNotificationRulesPage() throws Exception {
        TestDatabase.open();
        Criteria resolved = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "RequestResolved_E-Mail", QueryConstants.EQUAL);
        Object was = DataAccess.get("NotificationContent", resolved).getFirstValue("NotificationContent", "ISENABLED");
        try {
            setEnabled(resolved, Boolean.TRUE);
            String shown = Webapp.get("/DefaultConfig.do?defModule=notDefconfig");
            assertTrue(shown.contains("emailRequesterOnResolved=on"), shown);
        } finally {
            setEnabled(resolved, was);
        }
    }

    @Test
    void thePriorityMatrixOverrideIsSwitched() throws Exception {
        TestDatabase.open();
        assertEquals("200 success", Webapp.get("/PriorityMatrix.do?techOverride=true&checked=true").trim());
        assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("TechOverride", "PriorityMatrix"));
    }

    private static void setEnabled(Criteria notification, Object enabled) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("NotificationContent");
        update.setCriteria(notification);
        update.setUpdateColumn("ISENABLED", enabled);
        DataAccess.update(update);
    }
}
