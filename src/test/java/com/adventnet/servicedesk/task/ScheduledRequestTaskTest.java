package com.adventnet.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.workorder.task.ScheduledRequestTask;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.transaction.TransactionManager;

import org.junit.jupiter.api.Test;

/**
 * A scheduled request (a preventive maintenance task, SWorkOrder 9913301) run by its task (ScheduledRequestTask,
 * through PMTaskUtil and the request API): a request with its title, by its requester, mapped to the scheduled one.
 */
class ScheduledRequestTaskTest {

    private static void execute(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    @Test
    void theTaskAddsTheScheduledRequest() throws Exception {
        TestDatabase.open();
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        long scheduled = 9913301L;
        long instance = 9913302L;
        long requester;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            try (ResultSet rs = c.createStatement().executeQuery("SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'")) {
                rs.next();
                requester = rs.getLong(1);
            }
            execute(c, "DELETE FROM PMTaskToWorkOrder WHERE SWORKORDERID = ?", scheduled);
            execute(c, "DELETE FROM SWorkOrder WHERE WORKORDERID = ?", scheduled);
            execute(c, "DELETE FROM SWorkOrderStates WHERE WORKORDERID = ?", scheduled);
            execute(c, "DELETE FROM SReqTask_Input WHERE INSTANCE_ID = ?", instance);
            execute(c, "INSERT INTO SWorkOrder (WORKORDERID, REQUESTERID, TITLE, DESCRIPTION, IS_CATALOG_TEMPLATE) VALUES (?, ?, 'Monthly backup check', 'Check the backups', false)", scheduled, requester);
            execute(c, "INSERT INTO SWorkOrderStates (WORKORDERID) VALUES (?)", scheduled);
            execute(c, "INSERT INTO SReqTask_Input (INSTANCE_ID, WORKORDERID) VALUES (?, ?)", instance, scheduled);
        }
        DataObject taskInput = DataAccess.constructDataObject();
        Row input = new Row("Task_Input");
        input.set("INSTANCE_ID", instance);
        taskInput.addRow(input);
        Constructor<TaskContext> context = TaskContext.class.getDeclaredConstructor(Long.class, Long.class, DataObject.class, Object.class);
        context.setAccessible(true);

        // the host's task engine runs a task in its help desk and in a transaction, which the task suspends
        TransactionManager transactions = ResourcesUtil.getInstance().getUserTransaction();
        transactions.begin();
        try {
            new ScheduledRequestTask().executeTask(context.newInstance(null, instance, taskInput, null));
        } finally {
            transactions.commit();
        }

        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement read = c.prepareStatement("SELECT w.TITLE, w.REQUESTERID FROM PMTaskToWorkOrder m JOIN WorkOrder w ON w.WORKORDERID = m.WORKORDERID WHERE m.SWORKORDERID = ?")) {
            read.setLong(1, scheduled);
            try (ResultSet rs = read.executeQuery()) {
                assertTrue(rs.next(), "no request was added from the scheduled request");
                assertEquals("Monthly backup check", rs.getString(1));
                assertEquals(requester, rs.getLong(2));
            }
            execute(c, "DELETE FROM SReqTask_Input WHERE INSTANCE_ID = ?", instance);
            execute(c, "DELETE FROM SWorkOrderStates WHERE WORKORDERID = ?", scheduled);
            execute(c, "DELETE FROM SWorkOrder WHERE WORKORDERID = ?", scheduled);
        }
    }
}
