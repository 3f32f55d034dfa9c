package com.adventnet.servicedesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mfw.TestDatabase;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHSettings;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The notes' inline image migration on its schedule: the IT help desk has nothing to move and is marked done. */
class NoteInlineImageMigrationTaskTest {

    @Test
    void theItHelpDeskIsMarkedDoneOnItsHelpDesksRow(@TempDir Path home) throws Exception {
        TestDatabase.open();
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        config.deleteGlobalconfigRow("MigrationMeta", "NoteInlineImageMigration");
        try {
            ScheduledTasksTest.runOnItsSchedule(home, "NoteInlineImageMigrationSchedule", "NoteInlineImageMigrationTemplate",
                    () -> config.getGlobalConfigValue("MigrationMeta", "NoteInlineImageMigration") != null);
            assertEquals("{\"isCompleted\":true}", config.getGlobalConfigValue("MigrationMeta", "NoteInlineImageMigration"));
            assertEquals(MDHSettings.getInstance().getDefaultHelpdeskId(), config.getGlobalConfigRow("NoteInlineImageMigration", "MigrationMeta").get("HELPDESKID"));
        } finally {
            config.deleteGlobalconfigRow("MigrationMeta", "NoteInlineImageMigration");
        }
    }
}
