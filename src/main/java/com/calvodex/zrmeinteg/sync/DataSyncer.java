/*
 * Drives data synchronisation between the helpdesk database and a remote report server through an
 * external upload tool. A scheduled task calls startUploadData, which sets up the integration on
 * first use and applies new-module and migration XML files. It then runs either a full sync, which
 * rewrites every query as TRUNCATEADD from a start date, or a regular sync, which builds UPDATEADD
 * queries from recorded changes or builds queries from the last task run. Deleted rows are removed
 * on the server directly through ReportClient, then the upload tool script is launched and a
 * log-reader task is scheduled to follow its status file. Per-helpdesk state lives in maps keyed
 * by the current helpdesk id, while collaborators are static singletons that getInstance must set
 * up before any other member is used.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.client.form.ZRInstantSyncForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Singleton reached only through getInstance; the package-private constructor leaves all wiring of
 * the static collaborators to that method.
 */
public class DataSyncer {

    /**
     * Lazily created single instance; its null value is what tells getInstance to wire the static
     * collaborators, so it must not be set anywhere else.
     */
    private static DataSyncer dataSyncer = null;

    /**
     * Framework handler used for tasks, persistence, paths and the current helpdesk id; every
     * per-helpdesk map in this class is keyed by its getCurrentHelpdeskID().
     */
    private static ZRMEFrameWorkHandler zrHandler = null;

    // Upload tool status per helpdesk
    private HashMap<Long, String> zrToolStatus = new HashMap<>();

    /**
     * Source of the ReportClient used for URI lookups and for direct update and delete calls; the
     * static methods updateData and getTableURI read it, so getInstance must have run before they
     * are called.
     */
    private static ReportClientWrapper reportClientWrapper = null;

    // Records to be cleared after upload, per helpdesk
    private HashMap<Long, HashMap> clearList = new HashMap<>();

    /**
     * Server root directory, prefixed to every zreports and upload-tool path built in this class.
     */
    private static String serverDir = null;

    /**
     * Unlike the log checker count, which lives in the per-helpdesk form, this value is a single
     * instance field shared by all helpdesks.
     */
    private int logCheckerMinutes = 0;

    private static AQBManager aqb = null;
    private static ConfigurationInterface configInterface = null;
    private static ZRConfigurator zrConfigurator = null;


    private static IntegCommonUtil commonUtil = null;

    /**
     * Per-helpdesk form holding the log-checker count, re-attempt flag, upload type and the daily
     * instant-sync counter; it is filled lazily by getInstantSyncForm.
     */
    private static HashMap<Long, ZRInstantSyncForm> zrInstantSyncDetails;

    /**
     * Cache key under which the ZRDynamicValuesInfo data object is stored and looked up.
     */
    private static final String ZRDYNAMICVALUESINFO = "ZRDYNAMICVALUESINFO";

    /**
     * Per-helpdesk flag that keeps isRegualarSyncEnabled from sending the stalled-sync
     * notification more than once; a sync inside the 96-hour window resets it to false.
     */
    private static Map<Long, Boolean> isNotificationSent = new HashMap<>();

	DataSyncer() {

	}


    /**
     * Synchronized so two concurrent first callers cannot both initialise; the statics are set
     * only on the first call and are then reused for every helpdesk.
     */
    public static synchronized DataSyncer getInstance() throws Exception {
        if (dataSyncer == null) {
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            // Instance varible assigning
            serverDir = zrHandler.getRootDir();
            commonUtil = IntegCommonUtil.getInstance();
            aqb = AQBManager.getInstance();
            configInterface = ConfigurationInterface.getInstance();
            reportClientWrapper = ReportClientWrapper.getInstance();
            zrConfigurator = ZRConfigurator.getInstance();
            zrInstantSyncDetails = new HashMap<>();
            dataSyncer = new DataSyncer();
        }
        return dataSyncer;
    }

    /* **
     To Intiate/Schedule the initial data sync
     */
    void doInitialSync(long fromDate) throws Exception {
        // Only schedules the work; a non-zero fromDate is carried as From_Date into the task, and
        // startUploadData then forces a full sync from that time.
        scheduleZRDataPopulation(fromDate);
    }

    /* **
     To Intiate/Schedule the regular sync
     */
    void scheduleRegularSync() throws Exception {
        // Zero means no From_Date is passed, so startUploadData decides between a full and a
        // regular sync on its own.
        scheduleZRDataPopulation(0);
        // Counts this run toward today's instant-sync total, keyed by the current day of the
        // month.
        incrementSyncCount(new GregorianCalendar(commonUtil.getZRTimeStamp()).get(GregorianCalendar.DAY_OF_MONTH));
    }

    /* **
     To enable the schedule upload
     */
    void saveScheduleUpload(String startDateStr, Long time_period, String timeUnit) throws Exception {
        // Resumes the upload task with a start string in yyyy-MM-dd HH:mm:ss form, a period and a
        // unit, for example period 12 with unit Hours.
        zrHandler.resumeTask("ZRScheduleDataUploaderTemplate", startDateStr, time_period, timeUnit);
    }

    /* **
     To stop the schedule upload
     */
    void stopScheduleUpload() throws Exception {
        zrHandler.suspendTask("ZRScheduleDataUploaderTemplate");
    }

    ZRInstantSyncForm getInstantSyncForm() {
        // One form per helpdesk, created on the first request and kept for the life of the
        // singleton.
        ZRInstantSyncForm curent_instant_sync_form = zrInstantSyncDetails.get(zrHandler.getCurrentHelpdeskID());
        if (curent_instant_sync_form == null) {
            curent_instant_sync_form = new ZRInstantSyncForm();
            zrInstantSyncDetails.put(zrHandler.getCurrentHelpdeskID(), curent_instant_sync_form);
            return curent_instant_sync_form;
        }
        return curent_instant_sync_form;
    }

    int getLogCheckerCount() {
        return getInstantSyncForm().getZrLogCheckerCount();
    }

    void setLogCheckerCount(int count) {
        getInstantSyncForm().setZrLogCheckerCount(count);
    }

    /* **
        To enable the schedule upload
     */
    void reIinitiateSyncSchedule() throws Exception {
        // Null arguments resume the upload task with whatever schedule it already has.
        zrHandler.resumeTask("ZRScheduleDataUploaderTemplate", null, null, null);
    }

    void enableDefaultZRScheduleDataUpload() throws Exception {
        // The default period is 12 hours, or 1 hour on on-premise setups; the stored
        // UserScheduleUploadInfo value E:12 or E:1 records the same period.
        Long time_period = 12L;
        if (configInterface.isZROP()) {
            time_period = 1L;
            // Add the Schedule Upload type into the File
            zrConfigurator.updateZReportsConfigurationDetails("UserScheduleUploadInfo", "EveryDay", "E:1");
        } else {
            zrConfigurator.updateZReportsConfigurationDetails("UserScheduleUploadInfo", "EveryDay", "E:12");
        }

        // The start time is the current moment, formatted as the scheduler's yyyy-MM-dd HH:mm:ss
        // string.
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDateStr = sdf.format(cal.getTime());
        String timeUnit = "Hours";
        zrHandler.resumeTask("ZRScheduleDataUploaderTemplate", startDateStr, time_period, timeUnit);
    }

    /**
     * Order matters here: integration setup, removal of the old status file, the query-file
     * database name, module XML updates, then the full or regular decision, since each later step
     * reads files or configuration written by the earlier ones.
     */
    void startUploadData(HashMap os) throws Exception {
        TableModeler tableModeler = TableModeler.getInstance();
        long fromDate = 0l;


                /* Check Particular HelpDesK is Entegrated */
        if (!zrConfigurator.getZRIntegrationStatus()) {
            HashMap zrconfigData = configInterface.getConfiguredValues();
            if (zrConfigurator.isDatabaseExists()) {
                throw new IntegrationException(6010);
            } else {
                zrConfigurator.removeConfiguration((String) zrconfigData.get("ZRDatabaseName"), zrconfigData, zrHandler.getCurrentHelpdeskID(), false);
            }
            // The zreports template folder is copied and the relationship config processed only
            // when that folder is missing.
            File dirFile = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ""));
            if (!dirFile.exists()) {
                zrConfigurator.copyTemplateZreports();
                AQBManager.getInstance().processRelationshipConfig();
            }
            setZRToolRunningStatus("Running");
            // Only a non-null database id stores the id, enables the default schedule, pushes the
            // time zone to the upload tool and resets the modules XML time so modeling reruns.
            String dbID = tableModeler.copyDatabase(zrconfigData);
            if (dbID != null) {
                zrConfigurator.updateCopyDBIDInConfiguration(dbID);
                enableDefaultZRScheduleDataUpload();
                configInterface.updateTimeZoneCodeInUploadTool();
                tableModeler.resetZRModulesXMLLastModifiedTime(0l);
            }

        }

        // Set again because the setup branch may be skipped; the status stays Running until a
        // later step sets Success or Failed.
        setZRToolRunningStatus("Running");
        // The previous run's uploadstatus.xml is removed so the log reader cannot pick up an old
        // result; if deletion fails the whole run is aborted.
        File uploadStatusXmlFile = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.UPLOADTOOL_UPLOAD_STATUS_XML_PATH));
        if (uploadStatusXmlFile.exists()) {
            if (!uploadStatusXmlFile.delete()) {
                throw new Exception("Unable to delete the uploadstatus.xml ...");
            }
        }

        // Before the first modeling, additional fields are populated for all modules.
        if (!isInitialModelingDone()) {
            zrHandler.populateModuleAdditionalFields("AllModules");
        }
        // Keeps the dbname attribute of every Query node in line with the configured database
        // name.
        if (zrConfigurator.getZRIntegrationStatus()) {
            updateDatabaseNameInQueryFile(configInterface.getZRDatabaseName());
        }
        // Application tables from new-module and migration XML files processed in this run; a
        // non-empty list forces a full sync.
        List modifiedList = handlingUpdate();
        boolean full_sync = false;

        // Full sync when a From_Date was passed, initial modeling has not happened, or any module
        // XML changed; otherwise the regular path below is taken.
        if ((os != null && os.get("From_Date") != null) || isInitialModelingDone() == false || (modifiedList != null && modifiedList.size() != 0)) {
            full_sync = true;
            setUploadType("Initial");
            if (os != null && os.get("From_Date") != null) {
                fromDate = (long) os.get("From_Date");
            }
            // The start date is worked out only when modeling is new or modules changed; a
            // caller-supplied From_Date alone keeps its own value.
            if ((isInitialModelingDone() == false) || (modifiedList != null && modifiedList.size() != 0)) {
                tableModeler.resetZRModulesXMLLastModifiedTime(0l);
                String retentionPolicyMonth = zrConfigurator.getConfiguredRetentionPolicyMonth();
                // Example: retention 6 gives a start six months and seven days before now; with no
                // retention setting the FromDate config value is parsed as a long instead.
                if (fromDate == 0 && retentionPolicyMonth != null) {
                    int retentionpolicyMonth = Integer.parseInt(retentionPolicyMonth);
                    GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
                    cal.add(GregorianCalendar.MONTH, -retentionpolicyMonth);
                    cal.add(GregorianCalendar.DAY_OF_MONTH, -7);
                    fromDate = cal.getTimeInMillis();
                } else if (fromDate == 0) {
                    fromDate = Long.parseLong(ConfigurationInterface.getConfigDetails("FromDate"));
                }
                // Marks modeling as done so later runs take the regular path unless modules change
                // again.
                zrConfigurator.updateInitialModeling("true");
            }
            zrConfigurator.updateAplusQSProps();

            // Modeling runs before invokeSync rewrites the queries from it.
            tableModeler.startModeling(full_sync);
            /* Initial Data sync operations */
            invokeSync(fromDate, full_sync);
        } else {

            setUploadType("Regular");
            tableModeler.startModeling(full_sync);

            // Recording-based mode uploads rows captured in PendingUploadRecords; otherwise the
            // query covers everything since this helpdesk's upload task last started.
            if (ZRConfigurator.getInstance().isRecordingBasedRegularSync()) {
                modifiedDataPopulation();
            } else {
                long lastStartedTime = zrHandler.getLastExecutionTimeOfTask("ZRScheduleDataUploader_" + zrHandler.getCurrentHelpdeskID());
                invokeSync(lastStartedTime, full_sync);
            }

            // Runs after either regular path, never after a full sync.
            DataRecorder.getInstance().updateModifiedConfigRecords();
        }

    }

    /* *
     *Reinitiate the initial and regular sync if the previous sync status is failed due to DataBase Name Already Exist exception,
     *and again the database name will be cleared in the related zrconfig table.
     */
    void reInitiateSync(HashMap os) throws Exception {
        // Clears the stored database name first, so startUploadData runs against the reset name
        // rather than the one that failed.
        ConfigurationInterface.getInstance().resetZRDatabasename();
        ConfigurationInterface.getInstance().getZRDatabaseName();
        try {
            startUploadData(os);
        } catch (ServerException se) {
            throw se;
        }
    }

    /* **
    To handle the updation of the Modeling Xml files
     */
    List handlingUpdate() throws Exception {
        // New-module files are handled before migration files; the result is their combined
        // application-table list, empty when neither folder holds XML files.
        List moduleList = new ArrayList();
        TableModeler.getInstance();
        List newModleList = handleNewModules();
        if (newModleList != null) {
            moduleList.addAll(newModleList);
        }


        List migList = handleMigrationXML();
        if (migList != null) {
            moduleList.addAll(migList);
        }
        return moduleList;
    }

    /* **
    handleNewModules  Xml and adding the tables to the database if any newly added as per the xml
     */
    List handleNewModules() throws Exception {
        TableModeler tableModeler = TableModeler.getInstance();
        List newModuleList = new ArrayList();
        String newModuleFilePath = null;
        Boolean isCompatableBuild = true;
        // Files are processed oldest first by last-modified time.
        File sourceDirectory = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH));
        File[] files = sourceDirectory.listFiles();
        if (files != null && files.length != 0) {
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((new Long(((File) o1).lastModified())).compareTo(new Long(((File) o2).lastModified())));
                }
            });
            String aplusVersion = null;
            if (configInterface.isZROP()) {
                /* APLUS VERSION note 1.this check is only for on-premise behaviour */
                isCompatableBuild = false;
                String url = ZRConfigurator.getInstance().getServerURL();
                aplusVersion = ZRConfigurator.getInstance().getAplusVersion(url);
                String oldAPlusVersion = configInterface.getConfigDetails("APLUSVersion");
                /* APLUS VERSION note 2.oldAPlusVersion - indicates the version of Aplus that is currently in the Help-desk */
                if (aplusVersion != null && (oldAPlusVersion == null || !oldAPlusVersion.equalsIgnoreCase(aplusVersion))) {
                    /* APLUS VERSION note 3. a new or unknown Aplus version allows the new module XMLs to be processed */
                    isCompatableBuild = true;
                }
            }
            // Off-premise the flag stays true; on-premise, a reported version equal to the stored
            // one skips every file and leaves it in place for a later run.
            if (isCompatableBuild) {
                for (int f = 0; f < files.length; f++) {
                    String fileName = files[f].getName();
                    if (fileName.contains(".xml")) {
                        // The release tag is the file name up to its first dot, for example
                        // abc.xml gives abc.
                        String releaseTag = fileName.substring(0, fileName.indexOf("."));
                        newModuleFilePath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH + File.separator + fileName);

                        HashMap<String, List> toBeCopied = aqb.getModuleList(newModuleFilePath);
                        // Cleared for each file, so the returned list holds only the application
                        // tables of the last XML file reached, even one skipped below.
                        newModuleList.clear();
                        newModuleList.addAll(toBeCopied.get("AppTables"));

                        /*Here checking if the table alredy exists. If not table will be created */
                        try {
                            // Application tables are copied with false as the third argument, the
                            // file's other tables with true.
                            tableModeler.copyTableWithViews(newModuleList, releaseTag, false);
                            // Copy the Newly added modules what are only related to the Quick-Setup modules.
                                if (toBeCopied.get("NonAppTables") != null && !(toBeCopied.get("NonAppTables").size() == 0)) {
                                    tableModeler.copyTableWithViews(toBeCopied.get("NonAppTables"), releaseTag, true);
                                }
                        } catch (IntegrationException integEx) {
                            ZRLogger.log(Level.INFO, "Inside Data Syncer :::::" + integEx.getErrorMessage());
                            // An IntegrationException skips the file without moving it, so it is
                            // tried again on the next run; any other failure stops the whole pass.
                            continue;
                        } catch (Exception e) {
                            String message = "Exception in coping new modules new modules tables in Advanced analytics plus";
                            ZRLogger.log(Level.INFO, message, e);
                            throw new Exception(message);
                        }
                        //Modules should be copied
                        tableModeler.writeNewXMLIntoWorkingXML(newModuleFilePath);
                        // A file moves to the processed folder only after its modules have been
                        // written into the working XML.
                        String processedFilePath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, File.separator + ZRMEHandlerConstant.ZRME_NEWCHANGES_PROCESSED_PATH);
                        commonUtil.moveConfigFiles(newModuleFilePath, processedFilePath);
                    }
                }
                // The version is stored after the loop, so a later run reporting the same version
                // skips the folder.
                if (configInterface.isZROP() && aplusVersion != null) {
                    ZRConfigurator.getInstance().updateZReportsConfigurationDetails("ZROPInfo", "APLUSVersion", aplusVersion);
                }
            }
        }
        return newModuleList;
    }

    /* **
    handleMigrationXML  Xml and creating the tables and adding the tables to the workingmodules.xml
    where already exists modules will be not created
     */
    List handleMigrationXML() throws Exception {
        TableModeler tableModeler = TableModeler.getInstance();
        List moduleList = new ArrayList();
        String migrationFile = null;
        // Unlike handleNewModules, no tables are copied and no version check applies, and the
        // module lists build up across all files.
        File sourceDirectory = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_MIGRATION_PATH));
        File[] files = sourceDirectory.listFiles();
        //sort by last modified
        if (files != null && files.length != 0) {
            Arrays.sort(files, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((new Long(((File) o1).lastModified())).compareTo(new Long(((File) o2).lastModified())));
                }
            });
            for (int f = 0; f < files.length; f++) {
                String fileName = files[f].getName();
                if (fileName.contains(".xml")) {
                    ReportClientWrapper.getInstance().getReportClient();
                    migrationFile = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_MIGRATION_PATH + File.separator + fileName);
                    moduleList.addAll((Collection) aqb.getModuleList(migrationFile).get("AppTables"));

                    tableModeler.writeNewXMLIntoWorkingXML(migrationFile);
                    String processedFilePath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, File.separator + ZRMEHandlerConstant.ZRME_MIGRATION_PROCESSED_PATH);
                    commonUtil.moveConfigFiles(migrationFile, processedFilePath);
                }
            }
        }
        return moduleList;
    }

    /* **
    Prepares the sync queries, handles pending deletions or clears the pending records, and invokes the upload tool
     */
    void invokeSync(long fromDate, boolean isInitialSync) throws Exception {
        // Queries are rewritten first, for both full and time-based syncs.
        modifyDataPopulationQuery(fromDate, isInitialSync);// regular or initial sync- invoked by scheduler
        // A full sync, or a zero start date, reloads everything, so pending recorded rows are
        // discarded; a time-based regular sync still has to push deletions itself.
        if (isInitialSync || fromDate == 0) {
            /* removing the records from pendinguploadrecords table*/
            removeAllPendingUploadRecords();
        } else {
            syncRegularDataUpdatedTimeBased();
        }
        // No clear list is passed, unlike the recording-based path, which hands its
        // PendingUploadRecords selection to the log reader.
        invokeDataUploadTool(null);
    }



    /* **
   Update Data in Zoho Reports without recording table
     */
    public static void updateData(String moduleName, HashMap columnValues, String criteria) throws Exception {
        // Resolves the table URI, checks the API call counter, then updates the rows matching the
        // criteria with the system-table check skipped.
        String tableURI = DataSyncer.getTableURI(moduleName);
        HashMap config = new HashMap();
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        ReportClient reportClient = reportClientWrapper.getReportClient();
        TableModeler.getInstance().checkApiCallsCount();
        try {
            reportClient.updateData(tableURI, columnValues, criteria, config);
        }catch (ServerException e){
            // Error 8016 is swallowed; any other server error propagates to the caller.
            if (e.getErrorCode() == 8016){
                //Ignoring the records in Static table
            }
            else{
                throw e;
            }
        }

    }

    /* **
     To get Table URI
     */
    public static String getTableURI(String moduleName) throws Exception {
        // The URI is derived from the root user's email, the configured database name and the
        // module name.
        configInterface.getConfiguredValues();
        String rootEmailID = getRootUserEmailID();
        String dataBaseName = configInterface.getZRDatabaseName();
        ReportClient reportClient = reportClientWrapper.getReportClient();
        String tableURI = reportClient.getURI(rootEmailID, dataBaseName, moduleName);
        return tableURI;
    }

    void syncRegularDataUpdatedTimeBased() throws Exception {
        HashMap zrConfigData = configInterface.getConfiguredValues();
        // Batch size: at most Count deleted rows per module, or 10000 when Count is missing or
        // empty.
        int recordsRange = 10000;

        if (zrConfigData.get("Count") != null && !"".equalsIgnoreCase((String) zrConfigData.get("Count"))) {
            recordsRange = Integer.parseInt((String) zrConfigData.get("Count"));
        }
        ZRLogger.log(Level.FINE, "Inside modifiedDataPopulation......");

        HashMap deletedRecords = new HashMap();
        HashMap clearDeletedList = new HashMap();

        // GET THE MODULES AND THEIR IDS
        HashMap modules = DataModeler.getIntegModules();
        // Only deletions are collected here; added and modified rows reach the server through the
        // time-based query.
        Set s = modules.entrySet();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Map.Entry map = (Map.Entry) i.next();
            String moduleName = (String) map.getKey();
            long moduleid = (long) map.getValue();
            // GET DELETED LIST MODULE WISE

            HashMap deletedList = getDeletedList(moduleid, recordsRange);
            Vector deleteValues = (Vector) deletedList.get("Values");
            // Modules with no deletions are left out of both maps, so the server is called only
            // for modules with something to remove.
            if (deleteValues.size() != 0) {
                deletedRecords.put(moduleName, deleteValues);
                clearDeletedList.put(moduleName, deletedList);
            }
        }

        if (deletedRecords.size() != 0) {
            // Remote deletes happen before the local rows are cleared; if a delete call throws,
            // the pending rows stay for the next run.
            invokeDeleteOperation(deletedRecords, zrConfigData);
            clearProcessedRecords(clearDeletedList);
        }
    }

    /* **
    Collect the added/modified and deleted records from PendingUploadRecords, process the deletions and invoke the UploadFromDB tool for the modified records
     */
    void modifiedDataPopulation() throws Exception {
        HashMap zrConfigData = configInterface.getConfiguredValues();
        int recordsRange = 10000;

        if (zrConfigData.get("Count") != null && !"".equalsIgnoreCase((String) zrConfigData.get("Count"))) {
            recordsRange = Integer.parseInt((String) zrConfigData.get("Count"));
        }
        ZRLogger.log(Level.FINE, "Inside modifiedDataPopulation......");

        HashMap modifiedRecords = new HashMap();
        HashMap deletedRecords = new HashMap();

        HashMap syncTimeRecords = new HashMap();

        HashMap clearModifiedList = new HashMap();
        HashMap clearDeletedList = new HashMap();

        // GET THE MODULES AND THEIR IDS
        HashMap modules = DataModeler.getIntegModules();
        Set s = modules.entrySet();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Map.Entry map = (Map.Entry) i.next();
            String moduleName = (String) map.getKey();
            long moduleid = (long) map.getValue();

            // For each module the recorder returns a map whose REGULARSYNCQUERY entry selects the
            // changed rows; the whole map is kept so the same selection can clear those rows
            // later.
            HashMap modifiedList = DataRecorder.getInstance().getAddedAndModifiedRecords(moduleid, recordsRange);
            // An entry is put for every module, even with a null query, so the upload-tool branch
            // runs whenever at least one module is present.
            modifiedRecords.put(moduleName, modifiedList.get("REGULARSYNCQUERY"));
            clearModifiedList.put(moduleName, modifiedList);

            // GET DELETED LIST MODULE WISE
            HashMap deletedList = getDeletedList(moduleid, recordsRange);
            Vector deleteValues = (Vector) deletedList.get("Values");
            if (deleteValues.size() != 0) {
                deletedRecords.put(moduleName, deleteValues);
                clearDeletedList.put(moduleName, deletedList);
            }

        }

        if (deletedRecords.size() != 0) {
            invokeDeleteOperation(deletedRecords, zrConfigData);
            clearProcessedRecords(clearDeletedList);
        }
        if (modifiedRecords.size() != 0) {
            updateModifiedDataPopulationQuery(modifiedRecords);
            // The clear list is stored per helpdesk through scheduleZRDataUploadLogReader for the
            // log reader to use.
            invokeDataUploadTool(clearModifiedList);
        } else {
            // Nothing to upload: the upload schedule is resumed if it was suspended, and the run
            // is recorded as a success with the current time.
            if (zrHandler.isScheduleEnabled("ZRScheduleDataUploader_" + zrHandler.getCurrentHelpdeskID()) == false) {
                reIinitiateSyncSchedule();
            }
            updateZReportsDynamicValueDetails("LastSuccessfullySync", "Time", commonUtil.getCurrentTime());
            setZRToolRunningStatus("Success");
            updateSyncStatus("Success");
        }

    }

    /* **
    *To Intiate Regular sync of Zoho Reports Data
     */
    void invokeDataUploadTool(HashMap clearList) throws Exception {
        try {
            ZRLogger.log(Level.INFO,"SDP - Advanced Analytics :::::: Inside invokeDataUploadTool");

            HashMap zrConfigData = configInterface.getConfiguredValues();
            String rootUserEmailID = getRootUserEmailID();
            ZRLogger.log(Level.FINE,"SDP - Advanced Analytics :::::: Email ID :"+rootUserEmailID);

            // OAuth credentials replace the AT key whenever CredentialID is configured.
            String rootUserATKey = (String) zrConfigData.get("ATKey");
            String reportServerUrl = (String) zrConfigData.get("URL");
            String accountsUrl=(String) zrConfigData.get("ACCOUNTSURL");
            JSONObject oauthCred = null;
            Boolean isOauth = false;
            if(zrConfigData.get("CredentialID") != null) {
                isOauth = true;
                oauthCred = zrHandler.getZROauthCredentials(configInterface.getConfigDetails("CredentialID"), true);
            }
            String logFile = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.UPLOADTOOL_UPLOAD_STATUS_XML_PATH);
            String uploadTool = serverDir + ZRMEHandlerConstant.UPLOADTOOL_SCRIPT_FILE_PATH_LINUX;
            // Windows uses the .bat script and other systems the .sh script; a missing script
            // aborts before anything is launched.
            if (System.getProperty("os.name").indexOf("Windows") != -1) {
                uploadTool = serverDir + ZRMEHandlerConstant.UPLOADTOOL_SCRIPT_FILE_PATH_WINDOWS;
            }
            ZRLogger.log(Level.INFO,"SDP - Advanced Analytics :::::: upload tool path :"+uploadTool);
            File newf = new File(uploadTool);
            if (newf.exists() == false) {
                throw new Exception("UploadFromDB.sh / UploadFromDB.bat file not found [" + newf.getName() + "]");
            }
            // The per-helpdesk log-checker count restarts at zero for each launch.
            setLogCheckerCount(0);
            String helpDeskID = zrHandler.getCurrentHelpdeskID().toString();
            Process p = null;
            ProcessBuilder builder = null;
            if (System.getProperty("os.name").indexOf("Windows") != -1) {
                // On Windows the whole command goes through cmd.exe as one string, so the email is
                // quoted and the command first changes into the uploadtool bin folder.
                rootUserEmailID="\""+rootUserEmailID+"\"";
                ZRLogger.log(Level.INFO,"SDP - Advanced Analytics :::::: windows os  UploadFromDB.bat");
                if (isOauth) {
                    builder = new ProcessBuilder("cmd.exe", "/c", "cd \"" + serverDir + File.separator + "zreports" + File.separator + "uploadtool" + File.separator + "bin\"" + " && UploadFromDB.bat " + rootUserEmailID + " -esmfolder " + helpDeskID + " -reportsurl " + reportServerUrl + " -accountsurl " + accountsUrl + " -CID " + oauthCred.getString("clientid") + " -CSECRET " + oauthCred.getString("clientsecret") + " -TOKEN " + oauthCred.getString("refreshtoken"));
                } else {
                    builder = new ProcessBuilder("cmd.exe", "/c", "cd \"" + serverDir + File.separator + "zreports" + File.separator + "uploadtool" + File.separator + "bin\"" + " && UploadFromDB.bat " + rootUserEmailID + " -esmfolder " + helpDeskID + " -reportsurl " + reportServerUrl + " -A " + rootUserATKey);
                }
                builder.redirectErrorStream(true);
                p = builder.start();
                ZRLogger.log(Level.INFO,"SDP - Advanced Analytics :::::: UploadFromDB.bat executed , process id : "+p);
            } else {
                ZRLogger.log(Level.INFO,"SDP - Advanced Analytics :::::: UploadFromDB.sh");
                ZRLogger.log(Level.INFO,"SDP - Advanced Analytics :::::: configInterface.isZROP(): "+configInterface.isZROP());
                /*While doing deployment through zipped file or doing copy paste of uploadtool, 755 permission to UploadFromDB.sh will be lost.*/
                if (configInterface.isZROP()) {
                    AplusQSUtil.set775ChmodForUploadToolSh();
                    ZRLogger.log(Level.INFO,"SDP - Advanced Analytics ::::::set775ChmodForUploadToolSh done");
                }
                // Elsewhere the script and each argument are passed separately, so no quoting is
                // needed.
                if (isOauth) {
                    builder = new ProcessBuilder(uploadTool, rootUserEmailID, "-esmfolder", helpDeskID, "-reportsurl", reportServerUrl, "-accountsurl", accountsUrl, "-CID", oauthCred.getString("clientid"), "-CSECRET", oauthCred.getString("clientsecret"), "-TOKEN", oauthCred.getString("refreshtoken"));
                } else {
                    builder = new ProcessBuilder(uploadTool, rootUserEmailID, "-esmfolder", helpDeskID, "-reportsurl", reportServerUrl, "-A", rootUserATKey);
                }
                // stderr is merged into stdout so the marker search below also sees error output.
                builder.redirectErrorStream(true);
                p = builder.start();
                ZRLogger.log(Level.INFO,"SDP - Advanced Analytics :::::: UploadFromDB.sh executed , process id : "+p);

            }
            String line = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            boolean isToolInvoked = false;
            /* Reading command prompt line to check whether UploadFromDB.sh script got executed or not*/
            while ((line = reader.readLine()) != null) {
                ZRLogger.log(Level.INFO,"SDP - Advanced Analytics ::::::  command prompt line : "+line);
                // Reading stops at the first Executing query #1 line; the process keeps running,
                // and its progress is then tracked through the status file by the log reader.
                if (line.contains("Executing query #1")) {
                    isToolInvoked = true;
                    break;
                }
            }
            reader.close();
            // If the output ends without the marker, the tool is taken as not started and the run
            // fails.
            if (isToolInvoked) {
                ZRLogger.log(Level.INFO,"SDP - Advanced Analytics :::::: Before scheduing the scheduleZRDataUploadLogReader");
                /* Scheduled to check uploadtool log for the status of upload after constant interval..*/
                scheduleZRDataUploadLogReader(logFile, clearList, false);
                ZRLogger.log(Level.INFO,"SDP - Advanced Analytics :::::: scheduleZRDataUploadLogReader scheduled");

            } else {
                /* By the reason of script error or database connection error or advanced analytics not responding
                 * UploadFromDB.sh script is not able invoked
                 * */
                ZRLogger.log(Level.INFO,"SDP - Advanced Analytics :::::: Invoked upload tool is failed due to some script error or database connection or advanced analytics  is not responded");
                throw new Exception("Tool is not invoked");
            }
        } catch (IntegrationException ie) {
            ZRLogger.log(Level.INFO, ie.getErrorMessage(), ie);
            // These two codes are rethrown as fresh exceptions with the same code. Any other
            // code is rethrown as it is.
            if (ie.getErrorCode() == 6001) {
                IntegrationException ie2 = new IntegrationException(6001);
                throw ie2;
            } else if (ie.getErrorCode() == 6002) {
                IntegrationException ie2 = new IntegrationException(6002);
                throw ie2;
            } else {
                throw ie;
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in invoking the zoho reports upload tool", e);
            // Any other failure, including Tool is not invoked, is rethrown as a plain Exception
            // that carries only the message.
            throw new Exception(e.getMessage());
        }
    }

    /* **
    To ClearProcesed Records from database
     */
    void clearProcessedRecords(HashMap toBeClearedValues) throws Exception {
        // Each value is a map from getDeletedList, where Values holds primary keys, or from the
        // recorder, where REGULARSYNCQUERY holds a query; an empty Values list falls back to that
        // query's criteria.
        if (toBeClearedValues == null || toBeClearedValues.size() == 0) {
            return;
        }
        Set s = toBeClearedValues.entrySet();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Map.Entry map = (Map.Entry) i.next();
            String moduleName = (String) map.getKey();
            long moduleid = (long) DataModeler.getIntegModules().get(moduleName);
            Criteria criteria = null;
            HashMap deletedValues = (HashMap) map.getValue();
            Vector deletedList = (Vector) deletedValues.get("Values");
            if ((deletedList == null || deletedList.size() == 0)) {
                SelectQuery deletedValuesQuery = (SelectQuery) deletedValues.get("REGULARSYNCQUERY");
                criteria = deletedValuesQuery.getCriteria();
            } else {
                // Deletes PendingUploadRecords rows whose key is in the list, limited to this
                // module's id.
                criteria = new Criteria(Column.getColumn("PendingUploadRecords", "PKCOLUMNVALUE"), deletedList.toArray(), QueryConstants.IN);
                criteria = criteria.and(new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"), moduleid, QueryConstants.EQUAL));
            }
            zrHandler.deleteData(criteria);
        }
    }

    /* **To Invoke Individual Delete Records operations from datasyncer tool*/
    void invokeDeleteOperation(HashMap deletedRecords, HashMap zrConfigData) throws Exception {
        Set s = deletedRecords.entrySet();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Map.Entry map = (Map.Entry) i.next();
            String moduleName = map.getKey().toString();
            Vector deletedList = (Vector) map.getValue();
            // Modules unknown to the query builder or disabled are skipped.
            ModuleDetails module = aqb.getModuleDetails(moduleName);

            if (module != null && DataModeler.isModuleEnabled(moduleName)) {
                Map<String, TableDetails> tableDetails = module.tableDetails;
                TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(module.baseTable);
                // First primary-key column of the base table; the loop below finds the alias that
                // column carries on the report server.
                String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                Iterator itr;
                ColumnDetails colObj;
                String pkID = null, columnName = null;
                itr = tableDetails.get(module.baseTable).columns.values().iterator();
                while (itr.hasNext()) {
                    colObj = (ColumnDetails) itr.next();
                    columnName = colObj.name;
                    pkID = colObj.alias;
                    if (columnName.equalsIgnoreCase(pkColumnName)) {
                        break;
                    }
                }
                String pk = null;
                // Example: keys 101 and 205 print as [101, 205] and become (101, 205); an empty
                // list keeps (0).
                pk = "(0)";
                ReportClient reportClient = reportClientWrapper.getReportClient();
                HashMap config = new HashMap();
                config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
                String criteria = null;
                if (deletedList.size() != 0) {
                    pk = deletedList.toString();
                    pk = pk.replace("[", "");
                    pk = pk.replace("]", "");
                    pk = "(" + pk + ")";
                }


                // The criteria reads "alias" in (101, 205), and the same criteria is applied to
                // the module table and to every submodule table.
                criteria = "\"" + pkID + "\" in " + pk;
                List moduleSubmodules = TableModeler.getInstance().getZRMEModuleAndSubModules(moduleName, pkID);
                String tableuri = null;
                String emailID = getRootUserEmailID();
                //Deleting record from main module
                TableModeler.getInstance().checkApiCallsCount();
                // Each getURI and deleteData pair is preceded by the API call count check.
                tableuri = reportClient.getURI(emailID, configInterface.getZRDatabaseName(), moduleName);
                reportClient.deleteData(tableuri, criteria, config);
                //Deleting record from submodules
                for (int j = 0; j < moduleSubmodules.size(); j++) {
                    String subModule = (String) moduleSubmodules.get(j);
                    TableModeler.getInstance().checkApiCallsCount();
                    tableuri = reportClient.getURI(emailID, configInterface.getZRDatabaseName(), subModule);
                    reportClient.deleteData(tableuri, criteria, config);
                }
            }
        }
    }

    /* For getting the deleted records from PendingUploadRecords table while hitting regular sync operation */
    HashMap getDeletedList(long moduleid, int range) throws Exception {
        Vector modules = new Vector();
        HashMap moduleValues = new HashMap();
        // Only delete operations for this module are selected, and at most range rows are
        // returned.
        SelectQuery sq = new SelectQueryImpl(new Table("PendingUploadRecords"));
        sq.setRange(new Range(0, range));

        SortColumn sc = new SortColumn(Column.getColumn("PendingUploadRecords", "OPERATIONTIME"), true);
        sq.addSelectColumn(new Column("PendingUploadRecords", "*"));
        Criteria criteria = new Criteria(Column.getColumn("PendingUploadRecords", "OPERATIONID"), ZRMEHandlerConstant.OPERATION_DELETE, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"), moduleid, QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        Row row = null;
        DataObject daob = zrHandler.getDataObject(sq);
        Iterator md = daob.getRows("PendingUploadRecords");
        // ClearListTime ends as the OPERATIONTIME of the last row read, or 0 when there are none;
        // Values is then an empty Vector, never null.
        long clearListTime = 0;
        while (md.hasNext()) {
            row = (Row) md.next();
            modules.add(row.get("PKCOLUMNVALUE"));
            clearListTime = (long) row.get("OPERATIONTIME");
        }
        moduleValues.put("Values", modules);
        moduleValues.put("ClearListTime", clearListTime);
        return moduleValues;
    }

    public void setClearList(HashMap list) {
        // The list is stored per helpdesk, and a null argument replaces the previous list with
        // null.
        clearList.put(zrHandler.getCurrentHelpdeskID(), list);
    }

    public HashMap getClearList() {
        return clearList.get(zrHandler.getCurrentHelpdeskID());
    }

    /*Scheduling the zoho reports upload log reader which reads uploadstatus.xml */

    public void scheduleZRDataUploadLogReader(String logFile, HashMap clearList, boolean isAsynchronous) throws Exception {
        // The clear list is stored first so the log reader finds it for this helpdesk however it
        // is started.
        DataObject ws = null;
        this.setClearList(clearList);
        // Asynchronous mode hands the log reader task to the CommonActivities engine with the
        // helpdesk id; otherwise the recurring log reader task is resumed.
        if (isAsynchronous) {
            HashMap os = new HashMap();
            os.put("Current_Helpdesk", zrHandler.getCurrentHelpdeskID());
            os.put("isAsynchronous", true);
            ResourcesUtil rUtil = ResourcesUtil.getInstance();
            Scheduler sc = rUtil.getTaskEngine("CommonActivities");
            sc.executeAsynchronously(rUtil.getTaskClassName("ZRDataUploadLogReaderTemplate"), 10L, null, null, new Integer(-1), os, "CommonActivities");
        } else {
            scheduleZRDataUploadLogReader();
        }
    }

    void setReAttemptStatus(boolean status) {
        getInstantSyncForm().setReAttemptStatus(status);
    }

    Boolean getReAttemptStatus() {
        return getInstantSyncForm().getReAttemptStatus();
    }

    void setLogCheckerMinutes(int minutes) {
        logCheckerMinutes = minutes;
    }

    int getLogCheckerMinutes() {
        return logCheckerMinutes;
    }

    void cleanUpRecordsInZohoReports() throws Exception {
        // The module map gives each module's time column; rows older than the cut-off are deleted
        // on the report server.
        HashMap moduleList = TableModeler.getInstance().getSyncTimeModuleList();
        Iterator m;
        HashMap zrConfig = configInterface.getConfiguredValues();

        Integer retentionPolicyMonth = null;

        // EveryMonth is the retention period in months; HugeDataMonthLimit applies only to base
        // tables flagged hugeDataDump.
        if (zrConfig.get("EveryMonth") != null && !"".equals((zrConfig.get("EveryMonth")))) {
            retentionPolicyMonth = Integer.parseInt((String) zrConfig.get("EveryMonth"));
        }

        Integer CleanLimit = null;
        String value = null;
        if (zrConfig.get("HugeDataMonthLimit") != null) {
            value = (String) zrConfig.get("HugeDataMonthLimit");
            CleanLimit = Integer.parseInt(value);
        }
        String rootUserEmailID = getRootUserEmailID();
        ReportClient reportClient = reportClientWrapper.getReportClient();


        reportClient = reportClientWrapper.getReportClient();
        GregorianCalendar cal = null;
        HashMap config = new HashMap();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        // With neither setting present nothing is deleted.
        if (retentionPolicyMonth != null || CleanLimit != null) {
            // The huge-data limit never exceeds retention: retention 2 with limit 3 gives 2, while
            // retention 12 with limit 3 keeps 3.
            if (CleanLimit != null && retentionPolicyMonth != null && retentionPolicyMonth < CleanLimit) {
                CleanLimit = retentionPolicyMonth;
            }

            m = moduleList.entrySet().iterator();
            while (m.hasNext()) {
                // A fresh calendar for each module, because add changes it in place.
                cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
                String cleanUpHistoryTime = null;

                Map.Entry mod = (Map.Entry) m.next();
                String xmlModuleName = (String) mod.getKey();
                String timeField = (String) mod.getValue();
                ModuleDetails moduleDetails = aqb.getModuleDetails(xmlModuleName);
                TableDetails baseTable = null;
                if (moduleDetails != null && moduleDetails.baseTable != null && moduleDetails.tableDetails != null) {
                    baseTable = moduleDetails.tableDetails.get(moduleDetails.baseTable);
                }
                if (baseTable != null && baseTable.hugeDataDump != null && baseTable.hugeDataDump == true && CleanLimit != null) {
                    cal.add(GregorianCalendar.MONTH, -CleanLimit);
                    cleanUpHistoryTime = dateFormat.format(cal.getTime());
                } else {
                    // Modules not flagged as huge, or with no limit set, use retention; with no
                    // retention they are skipped.
                    if (retentionPolicyMonth != null) {
                        cal.add(GregorianCalendar.MONTH, -retentionPolicyMonth);
                        cleanUpHistoryTime = dateFormat.format(cal.getTime());
                    }
                }
                if (cleanUpHistoryTime != null) {
                    // The criteria compares the time column with the formatted cut-off using <=,
                    // so rows at or before it are removed.
                    String criteria = "\"" + timeField + "\"<='" + cleanUpHistoryTime + "'";
                    TableModeler.getInstance().checkApiCallsCount();
                    String requestTableUri = reportClient.getURI(rootUserEmailID, configInterface.getZRDatabaseName(), xmlModuleName);
                    reportClient.deleteData(requestTableUri, criteria, config);
                }
            }
        }
    }

    String getUploadStatus() throws Exception {
        // Get the ScheduleTime from Configuration file
        String scheduleTime = ConfigurationInterface.getConfigDetails("EveryDay");
        String currentZrToolStatus = zrToolStatus.get(zrHandler.getCurrentHelpdeskID());
        // Statuses other than Failed and Running are replaced by Scheduled when EveryDay is
        // configured, otherwise by Not Scheduled.
        if ((currentZrToolStatus != "Failed" && currentZrToolStatus != "Running")) {
            if (scheduleTime != null) {
                currentZrToolStatus = "Scheduled";
            } else if (scheduleTime == null) {
                currentZrToolStatus = "Not Scheduled";
            }
        }
        // A Failed last sync overrides anything but Success or Running; for example a stored
        // Success becomes Scheduled above, then Failed here if the last sync failed.
        if ("Failed".equalsIgnoreCase(getLastSyncStatus()) && currentZrToolStatus != "Success" && currentZrToolStatus != "Running") {
            currentZrToolStatus = "Failed";
        }
        // The derived value is written back and becomes the stored status.
        zrToolStatus.put(zrHandler.getCurrentHelpdeskID(), currentZrToolStatus);
        return currentZrToolStatus;
    }

    void setZRToolRunningStatus(String status) throws Exception {
        zrToolStatus.put(zrHandler.getCurrentHelpdeskID(), status);

    }

    int getZRInstantSyncDate() throws Exception {
        return getInstantSyncForm().getZrUploadingDate();
    }

    void incrementSyncCount(int date) throws Exception {
        // Read through getZRInstantSyncCount so a change of day resets the count to zero before it
        // is incremented.
        int count = getZRInstantSyncCount();
        count++;
        getInstantSyncForm().setInstantSyncDetails(count, date);
    }

    int getZRInstantSyncCount() throws Exception {
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
        int currentDate = cal.get(GregorianCalendar.DAY_OF_MONTH);

        int instantSync = getZRInstantSyncDate();

        // Only the day of the month is compared; a different day resets the count to 0 for that
        // day.
        if (currentDate != instantSync) {
            setZRInstantSyncCount(0, currentDate);
        }
        return getInstantSyncForm().getZrUploadingCount();

    }

    void setZRInstantSyncCount(int count, int date) throws Exception {
        getInstantSyncForm().setInstantSyncDetails(count, date);
    }

    boolean isInstantSyncCountLimitReached() throws Exception {

        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
        int currentDate = cal.get(GregorianCalendar.DAY_OF_MONTH);

        int count = getZRInstantSyncCount();

        // Returns true while fewer than 7 syncs are counted today, for example 6 gives true and 7
        // gives false.
        if (count < 7) {
            return true;
        }
        return false;
    }

    String getZReportsZRDynamicValueInfo(final String category, final String paramname) throws Exception {
        DataObject daob = getZRDynamicValuesDO();
        // Category and name are matched with LIKE against the cached data object; the method
        // returns null when no row matches.
        Criteria criteria = new Criteria(Column.getColumn("ZRDynamicValuesInfo", "CATEGORY"), category, QueryConstants.LIKE);
        criteria = criteria.and(new Criteria(Column.getColumn("ZRDynamicValuesInfo", "PARAM_NAME"), paramname, QueryConstants.LIKE));
        Row record = daob.getRow("ZRDynamicValuesInfo", criteria);
        if (record == null) {
            return null;
        }
        return (String) record.get("PARAM_VALUE");
    }

    HashMap getZRDynamicValues() throws Exception {
        HashMap dynamicValue = new HashMap();
        DataObject daob = getZRDynamicValuesDO();
        Iterator zr = daob.getRows("ZRDynamicValuesInfo");
        while (zr.hasNext()) {
            Row row = (Row) zr.next();
            // Time values are epoch milliseconds stored as text and shown in the user's personal
            // time format; keys are PARAM_NAME alone, so equal names in different categories
            // overwrite one another in row order.
            if (row.get("PARAM_VALUE") != null && "Time".equalsIgnoreCase((String) row.get("PARAM_NAME"))) {
                long syncTime = Long.parseLong((String) row.get("PARAM_VALUE"));
                dynamicValue.put(row.get("PARAM_NAME"), commonUtil.getLongDateToString(syncTime, zrHandler.getUserPersonalizedTimeFormat(zrHandler.getUserId())));
                continue;
            }
            dynamicValue.put(row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
        }

        return dynamicValue;

    }

    DataObject getZRDynamicValuesDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ZRDynamicValuesInfo");

        // A cache miss loads the whole table and caches it under the same key and table list.
        DataObject daob = (DataObject) CacheManager.getCacheRepository().getFromCache(ZRDYNAMICVALUESINFO, tableNames, true);

        if (daob == null) {
            SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
            sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            daob = zrHandler.getDataObject(sq);
            CacheManager.getCacheRepository().addToCache(ZRDYNAMICVALUESINFO, daob, tableNames);
        }
        return daob;
    }

    boolean isRegualarSyncEnabled() {
        try {
            // Without a DBID the integration is not set up, so regular sync counts as off.
            if (ConfigurationInterface.getConfigDetails("DBID") == null) {
                return false;
            }
            String lastSyncTime = getZReportsZRDynamicValueInfo("LastSuccessfullySync", "Time");
            // No successful sync recorded yet counts as enabled.
            if (lastSyncTime == null) {
                return true;
            }
            GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
            // Example: a last success on day 10 at 15:20 gives day 14 at 00:20, since minutes and
            // seconds are kept.
            cal.setTimeInMillis(Long.valueOf(lastSyncTime));

            // Lenient calendar: hour 96 moves the time to the start of the fourth day after the last sync day
            cal.set(GregorianCalendar.HOUR_OF_DAY, 96);

            // Inside the window the notification flag is reset, so a later stall notifies again.
            if (cal.getTimeInMillis() >= System.currentTimeMillis()) {
                isNotificationSent.put(zrHandler.getCurrentHelpdeskID(), false);
                return true;
            }

            // Past the window the first check sends one notification and stops everything; later
            // checks only return false until a recent sync resets the flag.
            if (!(isNotificationSent.get(zrHandler.getCurrentHelpdeskID()) != null && isNotificationSent.get(zrHandler.getCurrentHelpdeskID()))) {
                isNotificationSent.put(zrHandler.getCurrentHelpdeskID(), true);

                String message = zrHandler.getResourceBuldleString("sdp.admin.zreports.syncfailed.continuously.notification.message", new Object[]{ZRMEHandlerConstant.report_server_product_name});
                String errorMessage = "Zoho Analytics periodic data synchronization is getting failed in past 96 hours continuously, hence the whole Zoho Analytics synchronization process is suspended";
                stopUploadActivities(Boolean.TRUE, message, errorMessage);
            }
            return false;
        } catch (Exception e) {
            // Any failure is logged and read as disabled.
            ZRLogger.log(Level.INFO, "Exception while Fetching Regular sync status for Data Recording ", e);
        }
        return false;
    }


    void stopUploadActivities(boolean isStopAllProcess, String message, String errorMessage) throws Exception {
        stopUploadActivities(isStopAllProcess, message, errorMessage, null, null);
    }

    void stopUploadActivities(boolean isStopAllProcess, String message, String errorMessage, String errorCode, String errorCase) throws Exception {
        // Suspends schedules and marks the tool Failed, then records the failure in the dynamic
        // values, the audit log and a notification mail, in that order.
        stopSchedule(isStopAllProcess);
        setZRToolRunningStatus("Failed");
        String keyErrorCode = zrHandler.getResourceBuldleString("sdp.admin.zreports.errordescription");
        String keyErrorCase = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        String errorCodewithErrorcase = null;
        String keyerrorCodewithErrorcase = null;
        // The error code and case are used only when both are given.
        if(errorCode != null && errorCase != null){
            errorCodewithErrorcase = "Error Code : " + errorCode + ", Error Description :" + errorCase;
            keyerrorCodewithErrorcase = keyErrorCode + " " + errorCode + ", " + keyErrorCase + " " + errorCase;
        }
        String uiErrorMessage = message;
        String reportFailureMsg = "sdp.admin.zreports.data.sync.failed";
        if(configInterface.isZROP()){
            reportFailureMsg = "sdp.admin.mereports.data.sync.failed";
        }
        String msgParameter = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        String subject = zrHandler.getResourceBuldleString(reportFailureMsg, new Object[]{zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync")});
        String operation = "Initial Data Sync";
        // The subject names the initial sync when everything is stopped and the scheduled sync
        // otherwise.
        if (isStopAllProcess == false) {
            operation = "Regular Data Sync";
            msgParameter = zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
            subject = zrHandler.getResourceBuldleString(reportFailureMsg, new Object[]{zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync")});
        }
        updateSyncStatus("Failed", uiErrorMessage);
        if (isStopAllProcess) {
            // Only a full stop clears the initial sync flag, after which getInitialSyncstatus
            // returns false.
            updateInitialSyncStatus("false");
        }

        zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ", errorMessage, 1, 4);
        // Send Notification mail about Data sync failure...

        message = message + "<br><br>" + zrHandler.getResourceBuldleString("sdp.admin.zreports.support.emailid");

        if(errorCodewithErrorcase != null){
            errorMessage = errorMessage + " " + errorCodewithErrorcase;
            keyerrorCodewithErrorcase = message + " " + keyerrorCodewithErrorcase;
        }
        else{
            keyerrorCodewithErrorcase = message;
        }
        // The mail body is the message, the support line and, when present, the localized code and
        // case text.
        commonUtil.sendZRMailNotification(subject, keyerrorCodewithErrorcase);

    }

    void removeAllPendingUploadRecords() throws Exception {
        // NOT_EQUAL to null selects rows with any module id, and in the second table any ID, so
        // both pending tables are cleared.
        Criteria criteria = new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"), null, QueryConstants.NOT_EQUAL);
        DataAccessUtil.getInstance().delete(criteria);

        Criteria criteria1 = new Criteria(Column.getColumn("PendingStaticDataRecords", "ID"), null, QueryConstants.NOT_EQUAL);
        DataAccessUtil.getInstance().delete(criteria1);
    }

    void stopSchedule(boolean isStopRegularSync) throws Exception {
        // A true argument also suspends the regular upload and cleanup tasks; the log reader task
        // is suspended in every case.
        if (isStopRegularSync) {
            zrHandler.suspendTask("ZRScheduleDataUploaderTemplate");
            zrHandler.suspendTask("ZRCleanUpScheduleTemplate");
        }
        zrHandler.suspendTask("ZRDataUploadLogReaderTemplate");
    }

    void setUploadType(String type) {
        getInstantSyncForm().setUploadType(type);
    }

    String getUploadType() {
        return getInstantSyncForm().getUploadType();
    }

    /* **
    *To Invoke Initial/ Regular sync of Zoho Reports Data through Scheduler
     */
    void scheduleZRDataPopulation(long fromDate) throws Exception {
        DataObject ws = null;
        HashMap os = new HashMap();
        // Zero sends no From_Date, so the task decides the sync type by itself.
        if (fromDate != 0) {
            os.put("From_Date", fromDate);
        }
        // The helpdesk id travels in the task data so the task runs for the helpdesk that
        // scheduled it.
        os.put("Current_Helpdesk", zrHandler.getCurrentHelpdeskID());
        ResourcesUtil rUtil = ResourcesUtil.getInstance();
        Scheduler sc = rUtil.getTaskEngine("CommonActivities");
        sc.executeAsynchronously(rUtil.getTaskClassName("ZRScheduleDataUploaderTemplate"), 10L, null, null, new Integer(-1), os, "CommonActivities");
        ZRLogger.log(Level.INFO, "ZRDataPopulation scheduled asyncronously..");
    }

    /* **
    *To Invoke Initial/ Regular sync of Zoho Reports uploadstatus Data through Scheduler
     */
    void scheduleZRDataUploadLogReader() throws Exception {
        zrHandler.resumeTask("ZRDataUploadLogReaderTemplate", null, null, null);
    }

    /* **
    *To Reset state if any exception occured while upload ( For enduser information)
     */
    public void resetStateDetails() throws Exception {
        // Sets every PARAM_VALUE in ZRDynamicValuesInfo to null, reading straight from the
        // database rather than through the cache.
        SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
        sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
        DataObject daob = zrHandler.getDataObject(sq);
        Iterator zr = daob.getRows("ZRDynamicValuesInfo");
        while (zr.hasNext()) {
            Row row = (Row) zr.next();
            row.set("PARAM_VALUE", null);
            daob.updateRow(row);
        }
        zrHandler.updateDataObject(daob);
    }

    /* **
    * To Update Details on ZRdynamic Table
     */
    public void updateZReportsDynamicValueDetails(String category, String paramname, String paramvalue) throws Exception {
        // Category is matched with LIKE and the parameter name exactly; the first matching row is
        // updated.
        SelectQuery sq = new SelectQueryImpl(new Table("ZRDynamicValuesInfo"));
        sq.addSelectColumn(new Column("ZRDynamicValuesInfo", "*"));
        Row record = null;
        Criteria criteria = new Criteria(Column.getColumn("ZRDynamicValuesInfo", "CATEGORY"), category, QueryConstants.LIKE);
        criteria = criteria.and(new Criteria(Column.getColumn("ZRDynamicValuesInfo", "PARAM_NAME"), paramname, QueryConstants.EQUAL));
        sq.setCriteria(criteria);
        DataObject daob = zrHandler.getDataObject(sq);
        record = daob.getFirstRow("ZRDynamicValuesInfo");
        // The value -1 clears the parameter to null.
        if ("-1".equalsIgnoreCase(paramvalue)) {
            paramvalue = null;
        }
        record.set("PARAM_VALUE", paramvalue);
        daob.updateRow(record);
        zrHandler.updateDataObject(daob);
    }

    /* **
    * To Update Details by enablePlan regular sync time
     */
    void enableSchedule(String type, String time) throws Exception {
        Date startTime = null;
        Long time_period = 0l;
        String startDateStr = null;
        Boolean resumeTask = false;
        GregorianCalendar cal = new GregorianCalendar(commonUtil.getZRTimeStamp());
        String timeUnit = "Hours";
        // Repeat uses the given number of hours as the period, starting now; At uses a daily
        // period of 24 at the given hour.
        if ("Repeat".equalsIgnoreCase(type) && time != null) {
            time_period = Long.parseLong(time);
            resumeTask = true;
        } else if ("At".equalsIgnoreCase(type) && time != null) {
            int scheduleHour = Integer.parseInt(time);
            // Example with the current hour at 10: At 14 moves back a day and gives yesterday
            // 14:00:00, while At 8 gives today 08:00:00.
            if (scheduleHour >= cal.get(GregorianCalendar.HOUR_OF_DAY)) {
                cal.add(GregorianCalendar.DAY_OF_WEEK, -1);
            }
            cal.set(GregorianCalendar.HOUR_OF_DAY, scheduleHour);
            cal.set(GregorianCalendar.MINUTE, 0);
            cal.set(GregorianCalendar.SECOND, 0);
            startTime = cal.getTime();
            resumeTask = true;
            time_period = 24l;
        }
        // Any other type, or a null time, suspends the upload schedule.
        if (resumeTask) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            startDateStr = sdf.format(cal.getTime());
            // Resuming old schedule by recreating new schedule with specified time period and start time
            saveScheduleUpload(startDateStr, time_period, timeUnit);
        } else {
            stopScheduleUpload();
        }
    }

    /*  **
    *  To update the final query for regular sync
     */
    public void updateModifiedDataPopulationQuery(HashMap records) throws Exception {
        ZRLogger.log(Level.FINE, "Inside updateModifiedDataPopulationQuery......");
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        Document doc = commonUtil.getAsXMLDoc(fileName);
        NodeList nodeList = doc.getElementsByTagName("Query");
        // Every Query node becomes UPDATEADD with text from the module's regular-sync query; a
        // module missing from records gets a null pk-list query.
        for (int i = 0; i < nodeList.getLength(); i++) {
            String moduleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
            nodeList.item(i).getAttributes().getNamedItem("importtype").setNodeValue("UPDATEADD");
            SelectQuery pkListQuery = null;
            if (records.get(moduleName) != null) {
                pkListQuery = (SelectQuery) records.get(moduleName);
            }
            String query = TableModeler.getInstance().getRegularSyncQuery(moduleName, pkListQuery);
            nodeList.item(i).setTextContent(query);
            ZRLogger.log(Level.FINE, "the Initial data population Modified Query is=======>>>>" + query);
        }
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    /*  **
     *  To update the final query for initial sync
     */
    public void modifyDataPopulationQuery(long fromDate, boolean isInitialSync) throws Exception {
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);

        ZRLogger.log(Level.FINE, "Inside modifyInitialDataPopulationQuery......");
        Document doc = commonUtil.getAsXMLDoc(fileName);
        NodeList nodeList = doc.getElementsByTagName("Query");
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Every Query node is reset to TRUNCATEADD with a query built from fromDate and the
            // sync type.
            nodeList.item(i).getAttributes().getNamedItem("importtype").setNodeValue("TRUNCATEADD");
            String moduleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();

            String query = TableModeler.getInstance().getSyncQuery(moduleName, fromDate, isInitialSync);
            nodeList.item(i).setTextContent(query);
        }
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    /*  **
     *  Inorder to update the modules into database_sql_queries .xml file
     */
    public void updateInDatabaseQueriesXML(String fileName) throws Exception {
        ZRLogger.log(Level.INFO, "PATCHING:  Inside updating the module details in database_sql_queries.xml file ");
        /* Checking Whether Database_sql_queries.xml is not availble*/
        File referenceFilename = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_REFERENCE_PATH));
        File databaseQueriesXMl = new File(fileName);
        // The reference file replaces the working one when it is missing, cannot be parsed, or has
        // no Queries node.
        if (databaseQueriesXMl.exists() == false) {
            FileUtils.copyFile(referenceFilename, databaseQueriesXMl);
        }
        Document doc = null;
        try {
            doc = commonUtil.getAsXMLDoc(fileName);
        } catch (SAXParseException sax) {
            FileUtils.copyFile(referenceFilename, databaseQueriesXMl);
            doc = commonUtil.getAsXMLDoc(fileName);
        }
        // GET THE QUERIES NODE FROM THE XML
        Node queries = doc.getElementsByTagName("Queries").item(0);
        // IF THE DATABASE XML DOESN'T HAVE A QUERIES NODE, RESTORE IT FROM THE REFERENCE FILE
        if (queries == null) {
            FileUtils.copyFile(referenceFilename, databaseQueriesXMl);
            doc = commonUtil.getAsXMLDoc(fileName);
            queries = doc.getElementsByTagName("Queries").item(0);
        }
        HashMap modules = DataModeler.getIntegModules();
        String moduleName;
        Iterator modulesIterator = modules.keySet().iterator();
        String databaseName = configInterface.getZRDatabaseName();
        while (modulesIterator.hasNext()) {
            // GET THE OBJECT DETAILS OF THE MODULES
            moduleName = (String) modulesIterator.next();
            Long moduleID = (Long) modules.get(moduleName);
            ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
            Map mapPKColumn = moduleObj.tableDetails.get(moduleObj.baseTable).otherDetails;
            String matchcols = "";
            // Matching columns are uniqueColumns when defined, otherwise the primary key column.
            if (mapPKColumn.get("uniqueColumns") != null) {
                matchcols = (String) mapPKColumn.get("uniqueColumns");
            } else {
                matchcols = (String) mapPKColumn.get("pkColumn");
            }
            // CHECK WHETHER XML ALREADY CONTAINS THE MODULE
            NodeList nodeList = doc.getElementsByTagName("Query");
            boolean isAvailable = Boolean.FALSE;
            // Module names are compared ignoring case, and existing nodes are left unchanged.
            for (int i = 0; i < nodeList.getLength(); i++) {
                String xmlModuleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
                if (xmlModuleName.equalsIgnoreCase(moduleName)) {
                    isAvailable = Boolean.TRUE;
                    break;
                }
            }
            // IF THE MODULE DATA IS NOT AVAILABLE IN XML THEN ADD THE MODULES DATA
            if (isAvailable == false && moduleID != null) {
                Element query = doc.createElement("Query");
                //SETTING THE XML ATTRIBUTE
                query.setAttribute("dbname", databaseName);
                query.setAttribute("id", moduleID.toString());
                query.setAttribute("importtype", "TRUNCATEADD");
                query.setAttribute("matchingcols", matchcols);
                query.setAttribute("selectcols", "");
                query.setAttribute("skiptop", "");
                query.setAttribute("tablename", moduleName);
                queries.appendChild(query);
            }
            // The file is written once for each module, even when nothing was added.
            commonUtil.WriteIntoXMLFile(doc, fileName);
        }
    }

    /*  **
     *  To update the database name in Database_sql_queries.xml file
     */
    public void updateDatabaseNameInQueryFile(String databaseName) throws Exception {
        ZRLogger.log(Level.FINE, "Inside updating database Name in Database_sql_Queries.xml");
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        Document doc = null;
        try {
            doc = commonUtil.getAsXMLDoc(fileName);
        } catch (SAXParseException sax) {
            // An unparsable file is rebuilt through updateInDatabaseQueriesXML and then parsed
            // again.
            updateInDatabaseQueriesXML(fileName);
            doc = commonUtil.getAsXMLDoc(fileName);
        }
        NodeList nodeList = doc.getElementsByTagName("Query");
        for (int i = 0; i < nodeList.getLength(); i++) {
            // The dbname of every Query node is overwritten whatever its current value.
            nodeList.item(i).getAttributes().getNamedItem("dbname").setNodeValue(databaseName);

        }
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    /*  Returns the time of next upload from the scheduler */
    String getNextUploadTime() throws Exception {
        return zrHandler.getNextScheduleTime("ZRScheduleDataUploader_" + zrHandler.getCurrentHelpdeskID());
    }

    /*  To update the Last successfully Sync time into ZRDynamic table */
    void updateLastSuccSynctime(String time) throws Exception {
        updateZReportsDynamicValueDetails("LastSuccessfullySync", "Time", time);
    }

    /* To get the user eamil ID */
    static String getRootUserEmailID() throws Exception {
        HashMap zrConfigData = configInterface.getConfiguredValues();
        // Null when EmailID is not configured.
        String rootUserEmailID = (String) zrConfigData.get("EmailID");
        return rootUserEmailID;
    }

    /*  Whether the initial modeling has been done */
    public boolean isInitialModelingDone() throws Exception {
        // Only an explicit false, in any case, means modeling is not done; a missing value counts
        // as done.
        if ("false".equalsIgnoreCase(configInterface.getConfigDetails("InitialSync"))) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;

    }

    public void updateSyncStatus(String status) throws Exception {
        updateSyncStatus(status, null);
    }

    public void updateSyncStatus(String status, String message) throws Exception {

        // Both rows are always written, so a null message clears the previous SyncError.
        updateZReportsDynamicValueDetails("ZRSync", "SyncStatus", status);
        updateZReportsDynamicValueDetails("ZRSync", "SyncError", message);
    }

    String getLastSyncStatus() throws Exception {
        return getZReportsZRDynamicValueInfo("ZRSync", "SyncStatus");
    }

    boolean getInitialSyncstatus() throws Exception {
        // Only an explicit false means the initial sync is off; a missing value or a missing row
        // counts as true.
        if ("false".equalsIgnoreCase(getZReportsZRDynamicValueInfo("ZRInitialSync", "Status"))) {
            return false;
        }
        return true;
    }

    void updateInitialSyncStatus(String status) throws Exception {
        updateZReportsDynamicValueDetails("ZRInitialSync", "Status", status);
    }

}
