/*
 * Checks the cloud import status of zip archives already uploaded, adds each finished archive's
 * counts to its entity's stored totals, then uploads the zips not yet sent. When migration is
 * paused with nothing pending, or once migration is complete, it suspends the upload task.
 * startZipUploading drives each run: it reads the pending and to-be-uploaded zip lists from
 * ZipDataUtil, asks getZipUploadStatus about each acknowledgement id, and passes each finished
 * archive to deleteZip or moveZip depending on its failed count. The zip folders sit under a
 * Conversion directory one level above the working directory, shared by deleteZip, moveZip and
 * deleteAllZip.
 */
package com.calvodex.servicedesk.optood;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;
import com.calvodex.servicedesk.optood.util.UploadUtil;
import com.calvodex.servicedesk.optood.util.ZipDataUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * One shared instance, created through getInstance, holds the upload helper that the upload loop
 * relies on.
 */
public class ZipUploader {

    private static Logger logger = Logger.getLogger(ZipUploader.class.getName());
    private static ZipUploader instance = null;
    /**
     * The parent of the JVM working directory, with a trailing separator, so later paths just
     * append "Conversion".
     */
    private static String rootDir = System.getProperty("user.dir")+File.separator+".."+File.separator;
    private static UploadUtil uploadUtil = null;
    /**
     * Running total of request entity counts reported by completed imports; being static it keeps
     * growing across runs until migration completion resets it, and it is only logged.
     */
    private static long reqEntityCount=0;


    private ZipUploader() throws Exception {
        logger.log(Level.INFO, "ZipCreator instantiated");
    }

    /**
     * The first call creates the instance and fetches UploadUtil together; later calls return the
     * same object without touching either.
     */
    public static ZipUploader getInstance() throws Exception {
        if (instance == null) {
            instance = new ZipUploader();
            uploadUtil = UploadUtil.getInstance();
        }
        return instance;
    }

    public void startZipUploading() throws Exception{
        logger.log(Level.INFO,"ZipUploader startZipUploading() instantiated");
        OPtoODCoreConfig coreConf = EntityMetaDataHandler.getCoreConfig();
        // The run stops before any zip is read if the configured data center is not among the
        // known cloud data centers.
        if (!SdpODUrlUtil.getInstance().getOnDemandDataCenterAsList().contains(coreConf.getCloudDataCenter())) {
            throw new Exception("Invalid ServiceDesk Plus Cloud DataCenter");
        }
        /* fetching details about pending zips */
            ArrayList<HashMap<String,Object>> ListOfPendingZips = ZipDataUtil.getInstance().getListOfPendingZips();
            logger.log(Level.INFO,"ZipUploader StartZipUploading() getListSizOfPendingZips:"+ListOfPendingZips.size());
            for (int i = 0; i < ListOfPendingZips.size(); i++) {
                HashMap<String,Object> hashMap = ListOfPendingZips.get(i);
                // Keys are the column names of the pending zip rows, and the casts expect Long
                // values for the ids and the count.
                Long ackId = (Long) hashMap.get("ACK_ID");
                Long zipId = (Long) hashMap.get("ZIP_ID");
                Long entityId = (Long) hashMap.get("ENTITY_ID");
                Long entityCount = (Long) hashMap.get("ENTITY_COUNT");
                String zipName = (String) hashMap.get("ZIP_NAME");
                logger.log(Level.INFO,"ZipUploader StartZipUploading() Pending Zip Info -->"+hashMap.toString());
                JSONObject output = getZipUploadStatus(ackId);
                // A reply that is null or has no "import" key leaves the zip untouched, so it is
                // checked again on a later run.
                if (output != null && output.has("import")) {
                    logger.log(Level.INFO,"ZipUploader Json output response for particular for ackid-->"+output.toString());
                    output = output.getJSONObject("import");
                    String status = output.get("status").toString();
                    // With a literal pattern and no regex symbols, matches acts as an exact
                    // comparison; any other status skips the zip for this run.
                    if (status.matches("COMPLETED")) {
                        logger.log(Level.INFO,"ZipUploader Zip import Status is Completed");
                        // addl_job_details arrives as a JSON string inside the reply, so it is
                        // parsed again to reach result_summary.
                        Long importFailedCount = new JSONObject(output.getString("addl_job_details"))
                                .getJSONObject("result_summary").getLong("import_failed_count");

                        /* updating completed entity */
                        HashMap<String,Object> zipDetails = new HashMap<String, Object>();
                        zipDetails.put("COMPLETED_TIME",System.currentTimeMillis());
                        zipDetails.put("STATUS",OPtoODConstants.ZIPStatus.PROCESSED);
                        // The zip row is marked PROCESSED before the entity counters change.
                        ZipDataUtil.getInstance().updateZipEntry(zipId,zipDetails);

                        EntityDetailsForm entityDetails = EntityMetaDataHandler.getInstance().getEntityByEntityId(entityId);
                        // A null processed count becomes zero so the addition below can unbox it.
                        if(entityDetails.getProcessedCount() == null){
                            entityDetails.setProcessedCount(0L);
                        }
                        if(entityDetails.getEntityName().equals("request")){
                            reqEntityCount += new JSONObject(output.getString("addl_job_details"))
                                    .getJSONObject("result_summary").getLong("entity_count");
                        }
                        logger.log(Level.INFO,"ZipUploader StartZipUploading() entityName->"+entityDetails.getEntityName());
                        logger.log(Level.INFO,"ZipUploader StartZipUploading() BeforeSetProcessedCount Processedcount"+entityDetails.getProcessedCount());
                        logger.log(Level.INFO,"ZipUploader StartZipUploading() BeforeSetProcessedCount entitycount"+entityCount);
                        // For example, a stored processed count of 200 plus a zip entity count of
                        // 100 gives 300.
                        entityDetails.setProcessedCount(entityDetails.getProcessedCount()+entityCount);
                        logger.log(Level.INFO,"ZipUploader StartZipUploading() AfterSetProcessedCount Processedcount"+entityDetails.getProcessedCount());
                        // This adds this zip's failed count to the stored failed count, treating a
                        // null stored count as zero.
                        entityDetails.setImportFailedCount((entityDetails.getImportFailedCount() == null ? 0L : entityDetails.getImportFailedCount()) + importFailedCount);
                        logger.log(Level.INFO,"ZipUploader StartZipUploading() importfailedcount-->"+entityDetails.getImportFailedCount());
                        logger.log(Level.INFO,"ZipUploader StartZipUploading() TotalCount-->"+entityDetails.getTotalCount());
                        // The entity is marked complete only when the processed count equals the
                        // total exactly; with a total of 300 and 300 processed it gets an end time
                        // and COMPLETED status, and a null total never completes here.
                        if (entityDetails.getTotalCount() != null && entityDetails.getProcessedCount().longValue() == entityDetails.getTotalCount().longValue()) {
                            entityDetails.setEndTime(System.currentTimeMillis());
                            entityDetails.setStatus(OPtoODConstants.EntityStatus.COMPLETED);
                        }
                        EntityMetaDataHandler.getInstance().updateEntityDetails(entityDetails);
                        /* if no errors then zip will be removed from zip details table and it gets deleted from zip_files directory */
                        if(importFailedCount==0) {
                            logger.log(Level.INFO,"ZipUploader StartZipUploading() ZipGoingToBeDeleted entityCount->"+entityCount);
                            logger.log(Level.INFO,"ZipUploader StartZipUploading() ZipGoingToBeDeleted entityName->"+entityDetails.getEntityName());
                            deleteZip(zipName);
                        }
                        else{
                            moveZip(zipName);
                        }

                        // The zip counter drops once for each completed zip, whichever branch
                        // handled the file.
                        ZipDataUtil.getInstance().decreaseNoOfZips();
                        logger.log(Level.INFO,"ZipUploader StartZipUploading() Total_Number_Of_Zips-->"+ZipDataUtil.getInstance().getNoOfZips());
                        logger.log(Level.INFO,"RequestEntityCount::::"+reqEntityCount);

                    }
                }
            }
            /* checking if any pending zips are there to be uploaded */
            ArrayList<HashMap<String,Object>> listOfZipsToBeUploaded = ZipDataUtil.getInstance().getListOfZipsToBeUploaded();
            logger.log(Level.INFO,"ZipUploader StartZipUploading() getListSizOfToBeUploadedZips:"+listOfZipsToBeUploaded.size());
            for(int i=0; i<listOfZipsToBeUploaded.size();i++){
                HashMap<String,Object> hashMap = listOfZipsToBeUploaded.get(i);
                String zipName = (String) hashMap.get("ZIP_NAME");
                Long zipId = (Long) hashMap.get("ZIP_ID");
                logger.log(Level.INFO,"ZipUploader StartZipUploading() To be Uploaded Zip Info -->"+hashMap.toString());
                // When the upload returns no acknowledgement id, the zip row stays unchanged.
                Long ackId = uploadUtil.uploadZipFile(zipName);
                if(ackId !=null){
                    HashMap<String,Object> zipDetails = new HashMap<String, Object>();
                    zipDetails.put("SENT_TIME",System.currentTimeMillis());
                    zipDetails.put("ACK_ID",ackId);
                    zipDetails.put("STATUS",OPtoODConstants.ZIPStatus.UPLOADED);
                    ZipDataUtil.getInstance().updateZipEntry(zipId,zipDetails);
                }
                logger.log(Level.INFO,"RequestEntityCount::::"+reqEntityCount);
            }
            /* if migration status is paused and if there are no pending zips , the uploader task gets suspended */
            if(coreConf.getMigrationStatus() == OPtoODConstants.MigrationStatus.PAUSED.intValue() && listOfZipsToBeUploaded.size()==0 && ListOfPendingZips.size()==0){
                logger.log(Level.INFO,"ZipUploader StartZipUploading() going to be Paused");
                AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
            }
            /* migration completion*/
            else if(ZipDataUtil.getInstance().isMigrationCompleted()){
                reqEntityCount=0;
                /* suspending Upload and process as migration completed */
                logger.log(Level.INFO,"ZipUploader StartZipUploading() check if migration completed");
                AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");

                /* removing credential */
                Criteria crit = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"),coreConf.getCredentialID(),QueryConstants.EQUAL);
                // The credential row is deleted while the config still holds its id, because the
                // criteria is built from that id before it is cleared below.
                ResourcesUtil.getInstance().delete(crit);

                /* updating core config details */
                coreConf.setCredentialID(null);
                coreConf.setAlreadyMigrated(true);
                coreConf.setMigrationStatus(OPtoODConstants.MigrationStatus.NOT_RUNNING);
                EntityMetaDataHandler.getInstance().updateCoreConfig(coreConf);

                // The user id from the core config is converted with Long.valueOf for the log
                // entry.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin","OP To OD Migration","Migration completed","-", 2, 4, Long.valueOf(coreConf.getUserID()));
            }
    }

    /*removes that particular zip about to be deleted from the particular followed location ZipData */
    private void deleteZip(String zipName) throws Exception {
        // Deletes a fully imported zip file from Zip_Files, then removes its detail row by zip
        // name.
        logger.log(Level.INFO,"ZipUploader deleteZip going to be deleted");
        File file = new File(rootDir + "Conversion" + File.separator + "Zip_Files" + File.separator + zipName);
        // The result of File.delete is not checked, so a missing file does not stop the row from
        // being deleted.
        file.delete();
        // Every OPToODZipDetails row with this zip name matches the criteria.
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OPToODZipDetails", "ZIP_NAME"), zipName, QueryConstants.EQUAL));
    }

    /*MoveFailed Zip to other folder, which is created and maintained */
    private void moveZip(String zipName) throws Exception {
        // Moves a zip that had import failures from Zip_Files into the ImportFailed folder,
        // leaving its detail row in place.
        logger.log(Level.INFO,"ZipUploader moveZip  going to be Moved");
        String sourceLoc = rootDir + "Conversion" + File.separator + "Zip_Files" + File.separator + zipName;
        String destDir = rootDir + "Conversion" + File.separator + "ImportFailed" + File.separator;
        String destLoc = destDir+File.separator+zipName;
        File directory = new File(destDir);
        // The ImportFailed folder is created the first time a zip needs it.
        if(! directory.exists())
            directory.mkdir();
        // Without a replace option, Files.move throws if the target name already exists, and that
        // exception ends the rest of the run.
        Files.move(Paths.get(sourceLoc),Paths.get(destLoc));
    }

    /**
     * Deletes only the plain files in Zip_Files, keeping subfolders and any database rows, and
     * does nothing when the folder is absent.
     */
    public void deleteAllZip() throws Exception {
        File dir = new File(rootDir + "Conversion" + File.separator + "Zip_Files");
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                if (!file.isDirectory())
                    file.delete();
            }
        }
    }

    /*TO Fetch response of particular request of upload */
    private JSONObject getZipUploadStatus(long ackId) throws Exception{
        boolean returnValue = false;
        // The credential, data center and portal name are read from the core config on every call,
        // so each status check uses the current settings.
        String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(EntityMetaDataHandler.getCoreConfig().getCredentialID());
        String url = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(EntityMetaDataHandler.getCoreConfig().getCloudDataCenter());
        url = url + "/app/" + EntityMetaDataHandler.getCoreConfig().getCloudPortalName() + "/api/v3/imports";
        // Sends a GET to the imports endpoint with the acknowledgement id as the last path part
        // and returns the parsed reply, which the caller checks for an "import" key.
        JSONObject output = OPtoODMigrationUtil.getInstance().getResponseJSON(url + "/" + ackId, null, accessToken, "GET", null, false);
        return output;
    }

}
