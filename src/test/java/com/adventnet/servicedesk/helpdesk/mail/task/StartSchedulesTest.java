package com.adventnet.servicedesk.helpdesk.mail.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The schedules that the start binds (SLAAuditService): the mail fetching's check and the attachments' keys. */
class StartSchedulesTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    /** A help desk whose fetch is still held at the second check is let go; one that is not held stays free. */
    @Test
    void fetchHeldAtTwoChecksIsLetGo() throws Exception {
        Long helpdesk = MDHSettings.getInstance().getHelpdeskDetails().keySet().iterator().next();
        MailFetchCheckerTask checker = new MailFetchCheckerTask();
        MailFetcher.putScheduleStartEntry(helpdesk, "fetch");
        try {
            checker.executeTask(null);
            assertTrue(MailFetcher.isScheduleRunning(helpdesk), "a fetch seen once is left to run");
            checker.executeTask(null);
            assertFalse(MailFetcher.isScheduleRunning(helpdesk), "a fetch held at two checks is let go");
            assertTrue(MailFetcher.putScheduleStartEntry(helpdesk, "next"), "the next fetch runs");
        } finally {
            MailFetcher.forceRemoveScheduleStartEntry(helpdesk);
        }
    }

    /** The daily schedule of server/conf (its period shortened to a second) gives a key to an attachment with none. */
    @Test
    void attachmentWithoutKeyIsGivenOne(@TempDir Path home) throws Exception {
        Long helpdesk = MDHSettings.getInstance().getAllHelpdeskNames().keySet().iterator().next();
        DataObject attachment = DataAccess.constructDataObject();
        Row row = new Row("SDeskAttachment");
        row.set("ATTACHMENTNAME", "keyless.txt");
        row.set("ATTACHMENTPATH", home.resolve("keyless.txt").toString());
        row.set("HELPDESKID", helpdesk);
        attachment.addRow(row);
        DataAccess.add(attachment);
        Criteria ofAttachment = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"),
                attachment.getFirstValue("SDeskAttachment", "ATTACHMENTID"), QueryConstants.EQUAL);

        Path conf = Files.createDirectories(home.resolve("conf"));
        Path programConf = new File(System.getProperty("server.home"), "conf").toPath();
        Files.copy(programConf.resolve("task-templates.properties"), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), Files.readString(programConf.resolve("scheduler.conf"))
                .replace("schedule.FileAttachmentKeySchedule = 86400", "schedule.FileAttachmentKeySchedule = 1"));
        try {
            Scheduler.getInstance().start(home.toFile());
            DataObject taskInput = DataAccess.constructDataObject();
            taskInput.addRow(new Row("Task_Input"));
            Scheduler.getInstance().scheduleTask("FileAttachmentKeySchedule", "FileAttachmentKeyTemplate", taskInput);
            long end = System.currentTimeMillis() + 20000;
            while (DataAccess.get("SDeskAttachment", ofAttachment).getFirstValue("SDeskAttachment", "ATTACHMENTKEY") == null
                    && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertNotNull(DataAccess.get("SDeskAttachment", ofAttachment).getFirstValue("SDeskAttachment", "ATTACHMENTKEY"));
        } finally {
            Scheduler.getInstance().setScheduledTaskAdminStatus("FileAttachmentKeySchedule", "FileAttachmentKeyTemplate", 4);
            DataAccess.delete("SDeskAttachment", ofAttachment);
        }
    }
}
