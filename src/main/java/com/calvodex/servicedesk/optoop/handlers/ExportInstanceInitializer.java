/*
 * Runs an instance-level backup: it pauses mail fetching and any enabled archive or
 * request-deletion schedules, then sets thread-local flags. For each backup/restore entity it
 * loads a handler class by reflection and calls its backupEntityData. It then writes
 * BackupDetails.txt and UVHValues.json into the backup path and, when a password is set, packs the
 * folder into an encrypted 7z file. The fields isScheduleStoped and stopedArchiveDeleteCategories
 * record what was paused at the start, so the finally block resumes only those and then clears the
 * flags, the working folder and the shared caches.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.tools.BackupUtil;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;
import com.zoho.toolkit.commons.archive.SevenZipCompress;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ExportInstanceInitializer {

    /**
     * Only zipFolder writes through this logger, on success; deleteBackUpFolder logs progress, rm
     * or rmdir output, and a missing folder.
     */
    private static final Logger LOGGER = Logger.getLogger(ExportInstanceInitializer.class.getName());

    /**
     * The handler class name from the entity metadata is appended to this prefix, so handlers must
     * live in this package.
     */
    private static final String PACKAGE_STRING = "com.calvodex.servicedesk.optoop.handlers.";

    /**
     * Protected key under which a one-entry map from API entity name to backup entity name is kept
     * while such an entity is backed up.
     */
    protected static final String APIENTITY_VS_BACKUPRESTOREENTITY = "APIEntity_VS_BackupRestoreEntity";
    /**
     * Set only when stopMailFetching actually stopped an enabled schedule, so cleanup never starts
     * a schedule that was already off.
     */
    private boolean isScheduleStoped = false;

    /**
     * Categories whose schedule was on at the start; both the pause and the resume update only
     * these.
     */
    private List<String> stopedArchiveDeleteCategories = new ArrayList<>();

    /**
     * This method used to export the selected entity Data
     * 
     * @throws Exception
     */
    public void initializeInstanceBackup() throws Exception {
        // If stopMailFetching throws, the finally block still runs, but the category list is still
        // empty and the flag false, so nothing is resumed.
        try {
            stopMailFetching();
            // Must run before handleArchiveDeleteSchedule, whose update criteria are limited to
            // this list.
            stopedArchiveDeleteCategories = getEnabledArchiveDeleteCategories();
            if (!stopedArchiveDeleteCategories.isEmpty()) {
                // "false" pauses the schedules for the length of the backup; the finally block
                // passes "true" to resume them.
                handleArchiveDeleteSchedule("false");
            }
            MDHThreadLocal.setAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS", Boolean.TRUE);

            // This flag specifies that we don't need to authorize the filter for ESM-A instance
            MDHThreadLocal.setAdditionalInfo("ESMACCESSAUTHORIZEDBYFILTER", Boolean.TRUE);

            ExportImportUtil exportImportUtil = ExportImportUtil.getInstance();
            // creates instance_backup directory
            exportImportUtil.createInstanceBackupDir();

            // Collects the UVH table values gathered during the backup; written to UVHValues.json afterwards.
            ExportInstanceAPIHandler.UVHValueDObj = new WritableDataObject();

            for(String backupEntityName: exportImportUtil.getBackupRestoreEntities()) {
                InstanceBREntityMetaDataHolder.InstanceEntity instanceLevelEntity = InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(backupEntityName);
                // A handler name with no matching class throws ClassNotFoundException and aborts
                // the whole backup.
                Class<?> classObj = Class.forName(PACKAGE_STRING + instanceLevelEntity.getBackupHandlerClass());

                Constructor<?> constructor = classObj.getDeclaredConstructor();
                // The handler needs a no-argument constructor and must extend
                // ExportInstanceAPIHandler, or this cast throws.
                ExportInstanceAPIHandler exportInstanceAPIHandler = (ExportInstanceAPIHandler) constructor.newInstance();

                // When the backup entity differs from its API entity, the mapping is kept in thread local while backing it up.
                if (!backupEntityName.equalsIgnoreCase(instanceLevelEntity.getAPIEntityName())) {
                    HashMap<String, String> additionalInfo = new HashMap<>();
                    additionalInfo.put(instanceLevelEntity.getAPIEntityName(), backupEntityName);
                    MDHThreadLocal.setAdditionalInfo(APIENTITY_VS_BACKUPRESTOREENTITY, additionalInfo);
                    exportInstanceAPIHandler.backupEntityData(backupEntityName);
                    // Not reached if backupEntityData throws; the finally block removes the same
                    // key in that case.
                    MDHThreadLocal.removeAdditionalInfo(APIENTITY_VS_BACKUPRESTOREENTITY);
                } else {
                    exportInstanceAPIHandler.backupEntityData(backupEntityName);
                }
            }

            // Generate details file holding the random number and instance details assigned to the backup.
            generateBackupDetailsFile();

            // Written after the loop because the handlers fill the static UVHValueDObj while
            // backing up their entities.
            FileUtils.write(new File(MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH") + File.separator + "UVHValues.json"), PersistenceUtil.serializeAsJson(ExportInstanceAPIHandler.UVHValueDObj).toString(), StandardCharsets.UTF_8);

            String password = BackUp.getInstance().getPassword();
            // With a null password no archive is made; the plain folder is still deleted in the
            // finally block.
            if (password != null) {
                zipFolder((String) MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH"), password);
            }
        } catch (Exception e) {
            // Rethrown unchanged; the catch only lets the finally cleanup run before the exception
            // leaves.
            throw e;
        } finally {
            MDHThreadLocal.removeAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS");
            MDHThreadLocal.removeAdditionalInfo("ESMACCESSAUTHORIZEDBYFILTER");
            MDHThreadLocal.removeAdditionalInfo(APIENTITY_VS_BACKUPRESTOREENTITY);
            // Each cleanup step has its own try, so a failure there is printed and the later steps
            // still run.
            try {
                if (!stopedArchiveDeleteCategories.isEmpty()) {
                    handleArchiveDeleteSchedule("true");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Removes the folder only if its name starts with "instance_backup"; see
                // deleteBackUpFolder.
                deleteBackUpFolder((String)MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH"));
            }  catch (Exception e) {
                e.printStackTrace();
            }
            // The special-handling map is static and shared by all handlers, so it is emptied for
            // the next run.
            ExportInstanceAPIHandler.getSpecialHandlingObject().clear();
            try { 
                if (isScheduleStoped) {
                    MailUtilities.getInstance().addMailFetchingSchedule(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeCachedUVHData();
        }
    }
    
    /**
     * Selects GlobalConfig rows whose category is either of the two and whose parameter is either
     * schedule key, keeping CATEGORY where PARAMVALUE reads "true" in any case. If
     * SDARCHIVE/SCHEDULE_ARCHIVE is "TRUE" and SD_REQUEST_DELETION/SCHEDULE_REQUEST_DELETION is
     * "false", the result is ["SDARCHIVE"]. A null PARAMVALUE becomes the text "null" and is
     * skipped.
     */
    private List<String> getEnabledArchiveDeleteCategories() throws Exception {
        List<String> categories = new ArrayList<>();
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), new String[] { "SD_REQUEST_DELETION", "SDARCHIVE" }, QueryConstants.IN).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), new String[] { "SCHEDULE_REQUEST_DELETION", "SCHEDULE_ARCHIVE" }, QueryConstants.IN));
        Iterator<?> rows = DataAccess.get("GlobalConfig", criteria).getRows("GlobalConfig");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if ("true".equalsIgnoreCase(String.valueOf(row.get("PARAMVALUE")))) {
                categories.add((String) row.get("CATEGORY"));
            }
        }
        return categories;
    }

    /**
     * Drops the cached UVHVALUES_DOBJ entry; throws ClassCastException if the cache repository is
     * not an SDPCacheRepositoryImpl.
     */
    private void removeCachedUVHData() {
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        cacheRepository.removeCachedData("UVHVALUES_DOBJ");
    }

    /**
     * Stops mail fetching only when its schedule is enabled, recording that in isScheduleStoped.
     * The thread's helpdesk ID is saved first and restored in finally, whatever the mail calls did
     * to it.
     */
    private void stopMailFetching() throws Exception {
        Long oldHelpDeskID = null;
        try {
            oldHelpDeskID = MDHThreadLocal.getHelpdesk();
            String schedule_name = MailUtilities.getInstance().getMailFetchingScheduleName();
            if (CalendarScheduler.isScheduleEnabled(schedule_name)) {
                MailUtilities.getInstance().stopMailFetchingSchedule("Instance Level Backup In-Progress");
                isScheduleStoped = Boolean.TRUE;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
        }
    }

    /**
     * Compresses the contents of zipFilePath into zipFilePath + ".ezip" with LZMA2, two threads
     * and the fast level, using the given password. Header encryption means entry names are hidden
     * without it too. The extension check is turned off for the non-.7z name.
     */
    public static void zipFolder(String zipFilePath, String password) throws Exception {
        SevenZipArchiver archiver = SevenZip.archiverBaseDir(new File(BackupUtil.getArchivePath()).toPath());
        SevenZipCompress compressSevenZip = SevenZip.compressBuilder()
                                            .archiveFile(new File(zipFilePath + ".ezip").toPath())
                                            .baseDirectory(new File(zipFilePath).toPath())
                                            .method(SevenZipCompress.Method.LZMA2)
                                            .noOfThreads(2)
                                            .level(SevenZipCompress.Level.Fast)
                                            .encryptHeader(true)
                                            .validateExtension(false)
                                            .password(password)
                                            .build();
        archiver.compress(compressSevenZip);
        LOGGER.info(" :: Backup File (ZIP) operation completed successfully :: ");
    }

    /**
     * Deletes the folder through an OS command. It does so only if the path exists, is a directory
     * and its name starts with "instance_backup"; otherwise it just logs and returns. A null path
     * throws NullPointerException from the File constructor.
     */
    public static void deleteBackUpFolder(String folderToDelete) throws IOException {
        File tempDirectory = new File(folderToDelete);

        if (tempDirectory.exists() && tempDirectory.isDirectory() && tempDirectory.getName().startsWith("instance_backup")) {
            boolean isWindows = System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("windows");
             LOGGER.info(" :: Going to delete the temp folder :: " + folderToDelete +" :: operating system ::"+System.getProperty("os.name").toLowerCase(Locale.ENGLISH));

            ProcessBuilder builder;
            // Quoting is needed only for the Windows cmd line; on other systems the path is a
            // separate argument with no shell, so it is passed as is.
            String quotedPath = "\"" + folderToDelete + "\"";
            if (isWindows) {
                builder = new ProcessBuilder("cmd", "/c", "rmdir", "/s", "/q", quotedPath);
            } else {
                builder = new ProcessBuilder("rm", "-rf", folderToDelete);
            }

            // Stderr is merged into stdout so a single reader drains both; reading to the end
            // before waitFor keeps the child from blocking on a full pipe.
            builder.redirectErrorStream(true);
            Process process = builder.start();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    LOGGER.severe(line);
                }
            }

            try {
                // A non-zero exit code is turned into an IOException, which the backup's cleanup
                // prints and ignores.
                if (process.waitFor() != 0) {
                    throw new IOException("Failed to delete folder: " + folderToDelete);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping the InterruptedException, so callers
                // can still see the interrupt.
                Thread.currentThread().interrupt();
                throw new IOException("Folder deletion interrupted", e);
            }
            LOGGER.info(" :: Temp directory deleted successfully :: ");
        } else {
            LOGGER.severe(" :: Unable to find the temp directory for deleting operation :: ");
        }
    }

    /**
     * Builds one JSON object of backup details and stores it twice: as a new GlobalConfig row and
     * as BackupDetails.txt in the backup path. The path must already be in thread-local data.
     */
    private void generateBackupDetailsFile() throws JSONException, Exception {
        JSONObject backupDetailsJSON = new JSONObject();
        // nextInt with this bound gives a value from 0 to Integer.MAX_VALUE - 1.
        backupDetailsJSON.put("RANDOM_NUMBER", new SecureRandom().nextInt(Integer.MAX_VALUE));
        backupDetailsJSON.put("BACKUP_TIME", System.currentTimeMillis());
        backupDetailsJSON.put("HELPDESK_NAME", MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk()));
        backupDetailsJSON.put("HELPDESK_ID", MDHThreadLocal.getHelpdesk());
        backupDetailsJSON.put("BUILD_NUMBER", SDDataManager.getInstance().getBuildNumber());
        backupDetailsJSON.put("SQL_SERVER", ConnectionUtil.getActiveDBServer());

        Row row = new Row("GlobalConfig");
        row.set("CATEGORY", "INSTANCE_LEVEL_BACKUP_RESTORE");
        row.set("PARAMETER", "BACKUP_DETAILS");
        row.set("PARAMVALUE", backupDetailsJSON.toString());
        row.set("DESCRIPTION", "Details related to the backup taken from the instance.");

        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);

        DataAccess.add(dataObject);

        FileUtils.write(new File(MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH") + File.separator + "BackupDetails.txt"), backupDetailsJSON.toString(), StandardCharsets.UTF_8);
    }

    /**
     * isEnabled is written as PARAMVALUE to the schedule and ALLOW_EXCEPTION rows of those of
     * SD_REQUEST_DELETION and SDARCHIVE whose schedule this backup stopped. The
     * DataArchiveTemplate task gets ADMIN_STATUS 3 for "true" (any case) and 4 for anything else.
     * Only the first Task_Input row's INSTANCE_ID is used.
     */
    private void handleArchiveDeleteSchedule(String isEnabled) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("GlobalConfig");
        Criteria sdDeleteCriteira = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SD_REQUEST_DELETION", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), new String[] { "SCHEDULE_REQUEST_DELETION", "ALLOW_EXCEPTION" }, QueryConstants.IN));
        Criteria sdArchiveCriteira = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SDARCHIVE", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), new String[] { "SCHEDULE_ARCHIVE", "ALLOW_EXCEPTION" }, QueryConstants.IN));
        // Matches delete rows or archive rows, and only in the stopped categories. With a stopped
        // list of ["SDARCHIVE"], only the SCHEDULE_ARCHIVE and ALLOW_EXCEPTION rows of SDARCHIVE
        // change. The callers invoke this only when the list is non-empty.
        query.setCriteria(sdDeleteCriteira.or(sdArchiveCriteira).and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), stopedArchiveDeleteCategories.toArray(new String[0]), QueryConstants.IN)));
        query.setUpdateColumn("PARAMVALUE", isEnabled);
        ResourcesUtil.getInstance().update(query);
        DataObject dataObject = AdminUtil.getInstance().getExistingTask("DataArchiveTemplate");
        // The task status changes whichever categories were stopped; with no Task_Input rows, only
        // GlobalConfig is updated.
        if (dataObject.containsTable("Task_Input")) {
            Row row = dataObject.getFirstRow("Task_Input");
            UpdateQuery task_InputUpdateQuery = new UpdateQueryImpl("Task_Input");
            task_InputUpdateQuery.setCriteria(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), row.get("INSTANCE_ID"), QueryConstants.EQUAL));
            if ("true".equalsIgnoreCase(isEnabled)) {
                task_InputUpdateQuery.setUpdateColumn("ADMIN_STATUS", 3);
            } else {
                task_InputUpdateQuery.setUpdateColumn("ADMIN_STATUS", 4);
            }
            ResourcesUtil.getInstance().update(task_InputUpdateQuery);
        }
    }
}
