package com.calvodex.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PasswordProtectedAttachmentTaskTest {

    @BeforeAll
    static void openDatabase() throws Exception {
        TestDatabase.open();
    }

    /**
     * Once the help desk has a secure attachment key, the daily task of server/conf (its period shortened to a
     * second) keeps a plain attachment as a zip protected with that key and marks the row with it.
     */
    @Test
    void plainAttachmentIsKeptAsProtectedZip(@TempDir Path home) throws Exception {
        Long helpdesk = MDHSettings.getInstance().getAllHelpdeskNames().keySet().iterator().next();
        Path file = Files.writeString(home.resolve("note.txt"), "secret");
        DataObject config = DataAccess.constructDataObject();
        Row key = new Row("AttachmentAuthConfig");
        key.set("AUTHENTICATIONKEY", "Zip-Key-1");
        key.set("HELPDESKID", helpdesk);
        config.addRow(key);
        DataAccess.add(config);
        Long keyID = (Long) config.getFirstValue("AttachmentAuthConfig", "ID");
        DataObject secure = DataAccess.constructDataObject();
        Row setting = new Row("ESMSecureAttachmentConfig");
        setting.set("AUTHENTICATIONID", keyID);
        setting.set("HELPDESKID", helpdesk);
        setting.set("ISPASSWORDPROTECTED", true);
        secure.addRow(setting);
        DataAccess.add(secure);
        DataObject attachment = DataAccess.constructDataObject();
        Row row = new Row("SDeskAttachment");
        row.set("ATTACHMENTNAME", "note.txt");
        row.set("ATTACHMENTPATH", file.toString());
        row.set("HELPDESKID", helpdesk);
        attachment.addRow(row);
        DataAccess.add(attachment);
        Long attachmentID = (Long) attachment.getFirstValue("SDeskAttachment", "ATTACHMENTID");
        Criteria ofAttachment = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentID, QueryConstants.EQUAL);

        Path conf = Files.createDirectories(home.resolve("conf"));
        Path programConf = new File(System.getProperty("server.home"), "conf").toPath();
        Files.copy(programConf.resolve("task-templates.properties"), conf.resolve("task-templates.properties"));
        Files.writeString(conf.resolve("scheduler.conf"), Files.readString(programConf.resolve("scheduler.conf"))
                .replace("schedule.PasswordProtectedAttachmentSchedule = 86400", "schedule.PasswordProtectedAttachmentSchedule = 1"));
        try {
            Scheduler.getInstance().start(home.toFile());
            long end = System.currentTimeMillis() + 20000;
            while (DataAccess.get("SDeskAttachment", ofAttachment).getFirstValue("SDeskAttachment", "AUTHENTICATIONID") == null
                    && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertEquals(keyID, DataAccess.get("SDeskAttachment", ofAttachment).getFirstValue("SDeskAttachment", "AUTHENTICATIONID"));
            assertFalse(Files.exists(file), "the plain file stays");
            assertTrue(new net.lingala.zip4j.core.ZipFile(file + ".zip").isEncrypted());
        } finally {
            // the key taken off: the task's next runs unpack what it protected, the other tests' attachments of the help desk too
            DataAccess.delete("ESMSecureAttachmentConfig", new Criteria(Column.getColumn("ESMSecureAttachmentConfig", "AUTHENTICATIONID"), keyID, QueryConstants.EQUAL));
            Criteria protectedWithKey = new Criteria(Column.getColumn("SDeskAttachment", "AUTHENTICATIONID"), keyID, QueryConstants.EQUAL);
            long end = System.currentTimeMillis() + 20000;
            while (!DataAccess.get("SDeskAttachment", protectedWithKey).isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            Scheduler.getInstance().setScheduledTaskAdminStatus("PasswordProtectedAttachmentSchedule", "PasswordProtectedAttachmentTemplate", 4);
            DataAccess.delete("SDeskAttachment", ofAttachment);
        }
    }
}
