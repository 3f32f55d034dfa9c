/*
 * Runs one pass of a data migration to a cloud service desk that works by uploading zip files.
 * startZipUploading first polls the cloud imports API, through getZipUploadStatus, for each zip
 * that was uploaded but is still pending. For each completed import it records the result on the
 * zip and its entity, then deletes the zip or moves it to ImportFailed. It next uploads the zips
 * still waiting on disk and stores their acknowledgement ids. Finally it suspends the upload task
 * when there is nothing left to do or the migration has finished. The shared singleton keeps
 * reqEntityCount and the failure counter across passes.
 */
package com.calvodex.servicedesk.optood;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
 * Walkthrough	

	 * Check's if there any pending upload for status tracking
	 * Check's if there are files to be uploaded
	 * Upload the zip folders and put them in status tracking table
	 * Delete all the successfully imported Zipfiles  
 *
 */
public class ZipUploader {
	private static Logger logger = Logger.getLogger(ZipUploader.class.getName());
	private static ZipUploader instance = null;
	/**
	 * Parent of the working directory; the Conversion/Zip_Files and Conversion/ImportFailed
	 * folders are resolved from it.
	 */
	private static String rootDir = System.getProperty("user.dir")+File.separator+".."+File.separator;
	private static UploadUtil uploadUtil = null;
	/**
	 * Running sum of entity_count from completed imports of the "request" entity, kept across
	 * passes and reset to zero only when the migration completes.
	 */
	private long reqEntityCount;
	/**
	 * Number of consecutive failed passes; a pass that reaches its end resets it.
	 */
	private long noOfMigrationRetry = 0;
	
	private ZipUploader() throws Exception {
		logger.log(Level.INFO, "ZipCreator instantiated");
	}
	
	/**
	 * @return instance
	 * @throws Exception
	 */
	public static ZipUploader getInstance() throws Exception {
		// The instance and the upload helper are created together on the first call, so every
		// later call gets the same object and its counters.
		if(instance == null){
			instance = new ZipUploader();
			uploadUtil = UploadUtil.getInstance();
		}
		return instance;
	}
	
	public void startZipUploading() throws Exception{
		logger.log(Level.INFO, "ZipUploader startZipUploading() instantiated");
		OPtoODCoreConfig coreConf = EntityMetaDataHandler.getCoreConfig();
		// Because this throws before the try block, a wrong data center fails the call without
		// counting toward the retry limit.
		if(!SdpODUrlUtil.getInstance().getOnDemandDataCenterAsList().contains(coreConf.getCloudDataCenter())) {
			throw new Exception("Invalid ServiceDesk Plus Cloud DataCenter");
		}
		try {
			// Phase one covers zips that were already uploaded and are waiting for their import
			// result.
			ArrayList<HashMap<String,Object>> ListOfPendingZips = ZipDataUtil.getInstance().getListOfPendingZips();
			logger.log(Level.INFO, "ZipUploader StartZipUploading() getListSizOfPendingZips:"+ListOfPendingZips.size());
			for(int i=0; i<ListOfPendingZips.size(); i++){
				HashMap<String, Object> hashMap = ListOfPendingZips.get(i);
				Long ackId = (Long) hashMap.get("ACK_ID");
				Long zipId = (Long) hashMap.get("ZIP_ID");
				Long entityId = (Long) hashMap.get("ENTITY_ID");
				Long entityCount = (Long) hashMap.get("ENTITY_COUNT");
				String zipName = (String) hashMap.get("ZIP_NAME");
				logger.log(Level.INFO, "ZipUploader StartZipUploading() Pending Zip Info -->"+hashMap.toString());
				// A response with no "import" key, or a status other than COMPLETED, leaves the
				// zip pending so a later pass polls it again.
				JSONObject output = getZipUploadStatus(ackId);
				if(output != null && output.has("import")){
					logger.log(Level.INFO, "ZipUploader Json output response for particular for ackid-->"+output.toString());
					output = output.getJSONObject("import");
					String status = output.get("status").toString();
					// COMPLETED has no regex metacharacters, so matches requires the whole status
					// string to equal it exactly.
					if(status.matches("COMPLETED")){
						logger.log(Level.INFO, "ZipUploader Zip import Status is Completed");
						//status is completed, delete zip and update status in table
						Long importFailedCount = new JSONObject(output.getString("addl_job_details")).getJSONObject("result_summary").getLong("import_failed_count");
						HashMap<String, Object> zipDetails = new HashMap<String, Object>();
						zipDetails.put("COMPLETED_TIME", System.currentTimeMillis());
						zipDetails.put("STATUS", OPtoODConstants.ZIPStatus.PROCESSED);
						ZipDataUtil.getInstance().updateZipEntry(zipId, zipDetails);
						EntityDetailsForm entityDetails = EntityMetaDataHandler.getInstance().getEntityByEntityId(entityId);
						// A null processed count is treated as zero so that the addition below
						// does not unbox null.
						if(entityDetails.getProcessedCount() == null) {
							entityDetails.setProcessedCount(Long.valueOf(0));
						}
						if(entityDetails.getEntityName().equals("request")) {
							reqEntityCount = reqEntityCount + new JSONObject(output.getString("addl_job_details")).getJSONObject("result_summary").getLong("entity_count");
						}
						logger.log(Level.INFO, "ZipUploader StartZipUploading() entityName->"+entityDetails.getEntityName());
						logger.log(Level.INFO, "ZipUploader StartZipUploading() BeforeSetProcessedCount Processedcount"+entityDetails.getProcessedCount());
						logger.log(Level.INFO, "ZipUploader StartZipUploading() BeforeSetProcessedCount entitycount"+entityCount);
						// Example: processed 200 plus a zip entity count of 100 gives 300; if the
						// total count is 300, the check below marks the entity COMPLETED and sets
						// its end time.
						entityDetails.setProcessedCount(entityDetails.getProcessedCount()+entityCount);
						logger.log(Level.INFO, "ZipUploader StartZipUploading() AfterSetProcessedCount Processedcount"+entityDetails.getProcessedCount());
						entityDetails.setImportFailedCount(importFailedCount);
						logger.log(Level.INFO, "ZipUploader StartZipUploading() importfailedcount-->"+entityDetails.getImportFailedCount());
						logger.log(Level.INFO, "ZipUploader StartZipUploading() TotalCount-->"+entityDetails.getTotalCount());
						// Completion requires an exact match of the two counts, so an entity whose
						// total count is null is never marked complete here.
						if(entityDetails.getTotalCount() != null) {	
							if(entityDetails.getProcessedCount().longValue()==entityDetails.getTotalCount().longValue()) {
								entityDetails.setEndTime(System.currentTimeMillis());
								entityDetails.setStatus(OPtoODConstants.EntityStatus.COMPLETED);
							}
						}
						EntityMetaDataHandler.getInstance().updateEntityDetails(entityDetails);
						// With zero failures the file and its zip row are removed. Otherwise the
						// file moves to ImportFailed and the row stays with PROCESSED status.
						if(importFailedCount == 0) {
							logger.log(Level.INFO, "ZipUploader StartZipUploading() ZipGoingToBeDeleted entityCount->"+entityCount);
							deleteZip(zipName);
						} else {
							moveZip(zipName);
						}
						// The zip counter drops once for each completed zip, whether that zip was
						// deleted or moved.
						ZipDataUtil.getInstance().decreaseNoOfZips();
						logger.log(Level.INFO, "ZipUploader StartZipUploading() Total_Number_Of_Zips-->"+ZipDataUtil.getInstance().getNoOfZips());
						logger.log(Level.INFO, "RequestEntityCount::::"+reqEntityCount);
					} 
				}
			}
			
			// Now uploading zips that are still in the disk
			ArrayList<HashMap<String,Object>> listOfZipsToBeUploaded = ZipDataUtil.getInstance().getListOfZipsToBeUploaded();
			logger.log(Level.INFO, "ZipUploader StartZipUploading() getListSizOfToBeUploadedZips:"+listOfZipsToBeUploaded.size());
			// Phase two uploads zips still on disk and marks each one UPLOADED with its
			// acknowledgement id, so the next pass polls it in phase one.
			for(int i=0;i<listOfZipsToBeUploaded.size();i++){
				HashMap<String, Object> hashMap = listOfZipsToBeUploaded.get(i);
				String zipName = (String) hashMap.get("ZIP_NAME");
				Long zipId = (Long) hashMap.get("ZIP_ID");
				logger.log(Level.INFO, "ZipUploader StartZipUploading() To be Uploaded Zip Info -->"+hashMap.toString());
				// When the upload returns no id the row is left unchanged, so the zip is offered
				// again on the next pass.
				Long ackId = uploadUtil.uploadZipFile(zipName);
				if(ackId!=null){
					HashMap<String, Object> zipDetails = new HashMap<String, Object>();
					zipDetails.put("SENT_TIME", System.currentTimeMillis());
					zipDetails.put("ACK_ID", ackId);
					zipDetails.put("STATUS", OPtoODConstants.ZIPStatus.UPLOADED);
					ZipDataUtil.getInstance().updateZipEntry(zipId, zipDetails);
				}
				logger.log(Level.INFO, "RequestEntityCount::::"+reqEntityCount);
			}
			// Both lists were fetched at the start of the pass, so a paused or halted migration
			// suspends the task only after a pass that found nothing pending and nothing to
			// upload.
			if ((coreConf.getMigrationStatus()==OPtoODConstants.MigrationStatus.PAUSED.intValue() || coreConf.getMigrationStatus()==OPtoODConstants.MigrationStatus.HALTED.intValue()) && (listOfZipsToBeUploaded.size() == 0 && ListOfPendingZips.size() == 0 )) {
				logger.log(Level.INFO, "ZipUploader StartZipUploading() going to be Suspended");
				AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
			}
			else {
				// Once the migration is complete, the pass suspends the upload task and deletes
				// the stored OAuth credential row. It then clears the credential id, sets
				// NOT_RUNNING, saves the configuration and writes a system log entry.
				if(ZipDataUtil.getInstance().isMigrationCompleted()){
					reqEntityCount = 0;
					logger.log(Level.INFO, "ZipUploader StartZipUploading() check if migration completed");
					AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
					Criteria crit = new Criteria(Column.getColumn("OauthCredential","CREDENTIALID"),coreConf.getCredentialID(),0);
					ResourcesUtil.getInstance().delete(crit);
					coreConf.setCredentialID(null);
					coreConf.setMigrationStatus(OPtoODConstants.MigrationStatus.NOT_RUNNING);
					EntityMetaDataHandler.getInstance().updateCoreConfig(coreConf);
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "Migration completed", "-", 2, 4, Long.valueOf(coreConf.getUserID()));
				}
			}
			this.noOfMigrationRetry = 0;
		} catch(Exception e) {
			logger.log(Level.SEVERE, e.toString(), e);
			// Consecutive failed runs are counted across calls because the instance is shared, and a
			// successful run resets the count; after three counted failures the fourth halts the
			// migration, suspends both the zip creation and upload tasks and resets the counter.
			if(noOfMigrationRetry!=3) {
				this.noOfMigrationRetry = this.noOfMigrationRetry+1;
			}
			else {
				this.noOfMigrationRetry = 0;
				// The configuration is read again here because the exception may have been thrown
				// before or after coreConf was changed.
				OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
				coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.HALTED);
				EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
				AdminUtil.getInstance().suspendTask("OPToODZipCreationTemplate");
				AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
			}
		}
	}
	
	/**
	 * Removes the file from Zip_Files and every OPToODZipDetails row with this name; the boolean
	 * from File.delete is not checked, so the rows are removed even if the file stays.
	 */
	private void deleteZip(String zipName) throws Exception{
		logger.log(Level.INFO, "ZipUploader deleteZip going to be deleted");
		File file = new File( rootDir+"Conversion"+File.separator+"Zip_Files"+File.separator+zipName);
		file.delete();
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OPToODZipDetails","ZIP_NAME"), zipName,0));
	}
	
	private void moveZip(String zipName) throws Exception{
		logger.log(Level.INFO, "ZipUploader moveZip  going to be Moved");
		String sourceLoc = rootDir+"Conversion"+File.separator+"Zip_Files"+File.separator+zipName;
		String destDir = rootDir+"Conversion"+File.separator+"ImportFailed"+File.separator;
		String destLoc = destDir+File.separator+zipName;
		File directory = new File(destDir);
	    // mkdir creates only the ImportFailed folder itself; its parent Conversion already holds
	    // Zip_Files.
	    if (! directory.exists()){
	        directory.mkdir();
	    }
	    // Without REPLACE_EXISTING, Files.move throws if a zip with this name is already in
	    // ImportFailed; the exception reaches the caller's catch and counts as a failed pass.
	    Files.move(Paths.get(sourceLoc), Paths.get(destLoc));
	}
	
	/**
	 * Deletes the plain files in Zip_Files, leaving subfolders and database rows untouched; it
	 * does nothing if the folder does not exist.
	 */
	public void deleteAllZip() throws Exception{
		File dir = new File(rootDir+"Conversion"+File.separator+"Zip_Files");
		if(dir.exists()){
            File[] fileList = dir.listFiles();
            for(File file : fileList){
                if(!file.isDirectory()){
                    file.delete();
                }
            }
        }
	}
	
	/**
	 * Builds GET <domain>/app/<portal>/api/v3/imports/<ackId> for the configured data center and
	 * authorizes it with an access token from the stored credential. The core configuration is
	 * read once for each part of the request.
	 */
	private JSONObject getZipUploadStatus(long ackId) throws Exception{
		String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(EntityMetaDataHandler.getCoreConfig().getCredentialID());
		String url = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(EntityMetaDataHandler.getCoreConfig().getCloudDataCenter());
		url = url+"/app/"+EntityMetaDataHandler.getCoreConfig().getCloudPortalName()+"/api/v3/imports";
		JSONObject output = OPtoODMigrationUtil.getInstance().getResponseJSON(url+"/"+ackId, null, accessToken, "GET", null,false);
		return output;
	}

}
