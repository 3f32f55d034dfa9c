package com.calvodex.servicedesk.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * The problems' notifications that still link their images under the problem have them under the notification
 * after ProblemMigrationHandlingTask (ProblemMigrationHandlingTemplate), which then records that it is done.
 */
class ProblemMigrationHandlingTaskTest {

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

    @Test
    void aProblemNotificationsImageMovesUnderTheNotification() throws Exception {
        TestDatabase.open();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long problem = Long.parseLong(one(c, "INSERT INTO Problem (TITLE) VALUES ('Image move') RETURNING PROBLEMID"));
            long notification = Long.parseLong(one(c, "INSERT INTO Notification (NOTIFICATIONDATE) VALUES (?) RETURNING NOTIFICATIONID", System.currentTimeMillis()));
            try {
                one(c, "INSERT INTO Notify_Problem (NOTIFICATIONID, PROBLEMID) VALUES (?, ?) RETURNING NOTIFICATIONID", notification, problem);
                one(c, "INSERT INTO NotificationToDesc (NOTIFICATIONID, DESCRIPTION) VALUES (?, ?) RETURNING NOTIFICATIONID", notification,
                        "<p>See <img src=\"/api/v3/problems/" + problem + "/images/77\"></p>");

                // on a thread of its own, as the scheduler runs a task
                Thread run = new Thread(() -> {
                    try {
                        new ProblemMigrationHandlingTask().executeTask(null);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
                run.start();
                run.join();

                assertEquals("<p>See <img src=\"/api/v3/problems/" + problem + "/notifications/" + notification + "/images/77\"></p>",
                        one(c, "SELECT DESCRIPTION FROM NotificationToDesc WHERE NOTIFICATIONID = ?", notification));
                assertEquals("Completed", one(c, "SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'Problem' AND PARAMETER = 'ProblemMigrationHandlingTask'"));
            } finally {
                try (PreparedStatement undo = c.prepareStatement("UPDATE GlobalConfig SET PARAMVALUE = 'Pending' WHERE CATEGORY = 'Problem' AND PARAMETER = 'ProblemMigrationHandlingTask'")) {
                    undo.executeUpdate();
                }
                for (String table : new String[] { "NotificationToDesc", "Notify_Problem", "Notification" }) {
                    try (PreparedStatement delete = c.prepareStatement("DELETE FROM " + table + " WHERE NOTIFICATIONID = ?")) {
                        delete.setLong(1, notification);
                        delete.executeUpdate();
                    }
                }
                try (PreparedStatement delete = c.prepareStatement("DELETE FROM Problem WHERE PROBLEMID = ?")) {
                    delete.setLong(1, problem);
                    delete.executeUpdate();
                }
            }
        }
    }

    @Test
    void aProblemNotificationWhoseImageItCannotMoveIsLeftAndTheTaskEnds() throws Exception {
        TestDatabase.open();
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            long problem = Long.parseLong(one(c, "INSERT INTO Problem (TITLE) VALUES ('Image kept') RETURNING PROBLEMID"));
            long notification = Long.parseLong(one(c, "INSERT INTO Notification (NOTIFICATIONDATE) VALUES (?) RETURNING NOTIFICATIONID", System.currentTimeMillis()));
            String description = "<p>See <img src=\"/api/v3/problems/" + problem + "/images/logo.png\"></p>";
            try {
                one(c, "INSERT INTO Notify_Problem (NOTIFICATIONID, PROBLEMID) VALUES (?, ?) RETURNING NOTIFICATIONID", notification, problem);
                one(c, "INSERT INTO NotificationToDesc (NOTIFICATIONID, DESCRIPTION) VALUES (?, ?) RETURNING NOTIFICATIONID", notification, description);

                Thread run = new Thread(() -> {
                    try {
                        new ProblemMigrationHandlingTask().executeTask(null);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
                run.setDaemon(true);
                run.start();
                run.join(60000);

                assertFalse(run.isAlive());
                assertEquals(description, one(c, "SELECT DESCRIPTION FROM NotificationToDesc WHERE NOTIFICATIONID = ?", notification));
                assertEquals("Completed", one(c, "SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'Problem' AND PARAMETER = 'ProblemMigrationHandlingTask'"));
            } finally {
                try (PreparedStatement undo = c.prepareStatement("UPDATE GlobalConfig SET PARAMVALUE = 'Pending' WHERE CATEGORY = 'Problem' AND PARAMETER = 'ProblemMigrationHandlingTask'")) {
                    undo.executeUpdate();
                }
                for (String table : new String[] { "NotificationToDesc", "Notify_Problem", "Notification" }) {
                    try (PreparedStatement delete = c.prepareStatement("DELETE FROM " + table + " WHERE NOTIFICATIONID = ?")) {
                        delete.setLong(1, notification);
                        delete.executeUpdate();
                    }
                }
                try (PreparedStatement delete = c.prepareStatement("DELETE FROM Problem WHERE PROBLEMID = ?")) {
                    delete.setLong(1, problem);
                    delete.executeUpdate();
                }
            }
        }
    }
}
