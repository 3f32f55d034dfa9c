package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.optoop.handlers.ExportImportUtil;
import com.calvodex.servicedesk.testutil.Webapp;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * An administrator backs the instance up through InstanceBackUpRestoreServlet (ExportInstanceInitializer and the
 * entities' backup handlers of conf/Helpdesk/instanceBackUpRestore.json): the backup is listed afterwards (without a
 * configured backup password its archive is not written, so it is listed as not found).
 */
class InstanceBackUpRestoreServletTest {

    private static final String SERVLET = "/servlet/InstanceBackUpRestoreServlet?operation=";

    @Test
    void anInstanceBackupIsWrittenAndListed() throws Exception {
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        File backups = new File(ExportImportUtil.DEFAULTDACKUPDIRECTORY);
        Set<String> before = new HashSet<>(Arrays.asList(backups.exists() ? backups.list() : new String[0]));
        long since = System.currentTimeMillis();
        try {
            String backup = admin.send("POST", SERVLET + "backup&sdpcsrfparam=t0k3n", null);
            assertTrue(backup.startsWith("200 ") && backup.contains("\"status\":\"success\""), backup);
            String files = admin.send("GET", SERVLET + "fetch_instance_backup_files", null);
            assertTrue(files.startsWith("200 ") && files.contains("instance_backup_") && files.contains("ae.backup.fileNotFound"), files);
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("InstanceBackUpHistory", "BACKUP_START_TIME"), since, QueryConstants.GREATER_EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "INSTANCE_LEVEL_BACKUP_RESTORE", QueryConstants.EQUAL));
            for (String name : backups.list()) {
                if (!before.contains(name)) {
                    FileUtils.forceDelete(new File(backups, name));
                }
            }
        }
    }

    @Test
    void aBackupLeavesTheArchiveAndDeletionSchedulesAsTheyWere() throws Exception {
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        config.addOrUpdateGlobalConfig("SCHEDULE_REQUEST_DELETION", "SD_REQUEST_DELETION", "false");
        config.addOrUpdateGlobalConfig("SCHEDULE_ARCHIVE", "SDARCHIVE", "true");
        File backups = new File(ExportImportUtil.DEFAULTDACKUPDIRECTORY);
        Set<String> before = new HashSet<>(Arrays.asList(backups.exists() ? backups.list() : new String[0]));
        long since = System.currentTimeMillis();
        try {
            String backup = admin.send("POST", SERVLET + "backup&sdpcsrfparam=t0k3n", null);
            assertTrue(backup.startsWith("200 ") && backup.contains("\"status\":\"success\""), backup);
            assertEquals("false", config.getGlobalConfigValue("SCHEDULE_REQUEST_DELETION", "SD_REQUEST_DELETION"));
            assertEquals("true", config.getGlobalConfigValue("SCHEDULE_ARCHIVE", "SDARCHIVE"));
        } finally {
            config.deleteGlobalconfigRow("SCHEDULE_REQUEST_DELETION", "SD_REQUEST_DELETION");
            config.deleteGlobalconfigRow("SCHEDULE_ARCHIVE", "SDARCHIVE");
            DataAccess.delete(new Criteria(Column.getColumn("InstanceBackUpHistory", "BACKUP_START_TIME"), since, QueryConstants.GREATER_EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "INSTANCE_LEVEL_BACKUP_RESTORE", QueryConstants.EQUAL));
            for (String name : backups.list()) {
                if (!before.contains(name)) {
                    FileUtils.forceDelete(new File(backups, name));
                }
            }
        }
    }

    @Test
    void aListingWithMalformedInputDataAnswersAFailure() throws Exception {
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String files = admin.send("GET", SERVLET + "fetch_instance_backup_files&input_data=%7Blist_info", null);
        assertTrue(files.startsWith("500 ") && files.contains("\"status\":\"failure\""), files);
    }
}
