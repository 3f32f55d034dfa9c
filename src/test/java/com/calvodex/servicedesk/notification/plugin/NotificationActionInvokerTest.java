package com.calvodex.servicedesk.notification.plugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.jobscheduler.JobScheduler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class NotificationActionInvokerTest {

    /**
     * A push notification is queued as a COMMON_ACTIONS_NOTIFICATION_JOB; the job scheduler runs it by the
     * executor that conf/jobscheduler.properties names for that module, which hands the notification's data
     * to the mobile push notification.
     */
    @Test
    void aQueuedPushNotificationReachesTheMobilePushNotification() throws Exception {
        TestDatabase.open();
        BlockingQueue<String> pushed = new ArrayBlockingQueue<>(10);
        Logger pushLogger = Logger.getLogger(MobilePushNotification.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getMessage() != null && record.getMessage().startsWith("Push notification called. Data: ")) {
                    pushed.offer(record.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        pushLogger.addHandler(handler);
        try {
            Thread scheduler = new Thread(new JobScheduler(), "JobScheduler");
            scheduler.setDaemon(true);
            scheduler.start();

            NotificationActionInvoker.getInstance().pushChatNotification(new JSONObject().put("chat_marker", "NAIT-1"));

            String message = pushed.poll(20, TimeUnit.SECONDS);
            assertNotNull(message, "the queued push notification did not reach the mobile push notification");
            assertTrue(message.contains("NAIT-1"), message);
        } finally {
            pushLogger.removeHandler(handler);
        }
    }
}
