package com.calvodex.servicedesk.helpdesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * PendingApprovalsTask (PendingApprovalsTemplate) counts the approvals awaiting each signed-in user, then closes the
 * requesters' chats idle longer than the chat settings allow; a failure on the way leaves the chats open.
 */
class PendingApprovalsTaskTest {

    private static String one(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement read = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                read.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = read.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static void run(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement write = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                write.setObject(i + 1, values[i]);
            }
            write.executeUpdate();
        }
    }

    @Test
    void idleRequesterChatsCloseAfterThePendingCounts() throws Exception {
        TestDatabase.open();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            String admin = one(c, "SELECT USER_ID FROM AaaLogin WHERE NAME = 'administrator'");
            String running = one(c, "SELECT ID FROM ChatStates WHERE STATUS = 'Running'");
            long now = System.currentTimeMillis();
            long idle = Long.parseLong(one(c, "INSERT INTO Chat (STATUS, IS_TECH_CHAT, START, LAST_MESG_TIME, TITLE) VALUES (?, false, ?, ?, 'idle i14b') RETURNING ID",
                    Long.parseLong(running), now - 4 * 3600000L, now - 3 * 3600000L));
            long recent = Long.parseLong(one(c, "INSERT INTO Chat (STATUS, IS_TECH_CHAT, START, LAST_MESG_TIME, TITLE) VALUES (?, false, ?, ?, 'recent i14b') RETURNING ID",
                    Long.parseLong(running), now - 3600000L, now - 60000L));
            long approval = Long.parseLong(one(c, "INSERT INTO ApprovalDetails (APPROVERID, STATUSID, ISDELETED) VALUES (?, 1, false) RETURNING APPROVALID", Long.parseLong(admin)));
            run(c, "INSERT INTO Chat_Settings (PARAMETER, VALUE, DESCRIPTION) VALUES ('AUTOCLOSE_IDLE_CHATS', 'true', 'i14b'), ('AUTOCLOSE_IDLE_CHATS_TIME', '2', 'i14b')");
            NotificationUtil.getInstance().getCurrentUser(admin, "i14b-session", null);
            try {
                Thread task = new Thread(() -> new PendingApprovalsTask().executeTask(null));
                task.start();
                task.join();

                String completed = one(c, "SELECT ID FROM ChatStates WHERE STATUS = 'Completed'");
                assertEquals(completed, one(c, "SELECT STATUS FROM Chat WHERE ID = ?", idle));
                assertEquals(running, one(c, "SELECT STATUS FROM Chat WHERE ID = ?", recent));
            } finally {
                NotificationUtil.getInstance().removeUserFromMemory(admin);
                run(c, "DELETE FROM Chat_Settings WHERE DESCRIPTION = 'i14b'");
                run(c, "DELETE FROM ApprovalDetails WHERE APPROVALID = ?", approval);
                for (long chat : new long[] { idle, recent }) {
                    run(c, "DELETE FROM Chat_Transcript WHERE CHATID = ?", chat);
                    run(c, "DELETE FROM ChatUsers WHERE CHATID = ?", chat);
                    run(c, "DELETE FROM Chat WHERE ID = ?", chat);
                }
            }
        }
    }
}
