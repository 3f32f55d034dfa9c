/*
 * Builds migration zip archives one entity at a time. startZipCreation takes entities from the
 * EntityMetaDataHandler and pages through their record IDs in batches. For each record, addToZip
 * writes its JSON and recurses into sub-entities; addJsonToZip adds the record's inline images,
 * and addAttachmentToZip spreads attachment files and their JSON over as many zips as needed.
 * Every write goes through zipUtil, which startZipCreation recreates on each run, so the private
 * methods rely on it having run first. Progress and status are saved through entity details and
 * the core config, and the task is suspended when no entity remains, when module migration pauses,
 * or after repeated failures.
 */
package com.calvodex.servicedesk.optood;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.AttachmentMigrationHandler;
import com.calvodex.servicedesk.optood.handlers.EntityDataHandlerIfc;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.handlers.InlineImageMigrationHandler;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;
import com.calvodex.servicedesk.optood.util.ZipDataUtil;
import com.calvodex.servicedesk.optood.util.ZipUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZipCreator {
	private static Logger logger = Logger.getLogger(ZipCreator.class.getName());

	/**
	 * Created lazily by getInstance; the same object, with its retry counter, is reused across
	 * scheduled runs.
	 */
	private static ZipCreator instance = null;
	/**
	 * The parent of the working directory, ending in a separator; non-media image paths are
	 * resolved against it.
	 */
	private String rootDir;
	/**
	 * Replaced with a fresh, initialised ZipUtil at the start of every startZipCreation call.
	 */
	private ZipUtil zipUtil = null;
	/**
	 * Set only on the first getInstance call, together with the instance.
	 */
	private static EntityMetaDataHandler entityMetaDataHandler = null;

	/**
	 * Counts consecutive failing runs and survives between runs. A successfully written record
	 * resets it to 0. In the handler, failures take it 0→1 (closing the zip), 1→2 and 2→3, so the
	 * fourth consecutive failure halts the migration.
	 */
	private long noOfMigrationRetry = 0;

	private ZipCreator() throws Exception {
		this.rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
		logger.log(Level.INFO, "ZipCreator instantiated");
	}

	public static ZipCreator getInstance() throws Exception {
		if (instance == null) {
			instance = new ZipCreator();
			entityMetaDataHandler = EntityMetaDataHandler.getInstance();
		}
		return instance;
	}
	
	/**
	 * Method to start the Next Zip Creation
	 * 
	 * @throws Exception
	 */
	public void startZipCreation() throws Exception {
		EntityDetailsForm entityDetails = null;
		boolean isBatchIncomplete = false;

		zipUtil = new ZipUtil();

		zipUtil.init();

		logger.log(Level.INFO, "ZipCreator StartZipCreation() instantiated");
		// This check sits outside the try block, so an unsupported data center throws to the
		// caller without touching the retry count or suspending the task.
		if (!SdpODUrlUtil.getInstance().getOnDemandDataCenterAsList().contains(EntityMetaDataHandler.getCoreConfig().getCloudDataCenter())) {
			throw new Exception("Invalid ServiceDesk Plus Cloud DataCenter");
		}
		try {
			do {
				entityDetails= entityMetaDataHandler.getNextEntity();
				if(entityDetails != null) {
					// Non-admin entities are module data, and only those can be paused between
					// entities.
					Boolean isModuleEntity = !entityDetails.isAdminEntity();
					/* if module data has to be paused / stopped */
					if(isModuleEntity && ZipDataUtil.getInstance().canMigrationBePaused()) {
						OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
						GlobalConfigUtil.getInstance().updateGlobalConfigValue("isAlreadyPaused", "OPtoODMigration", "true");
						coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.PAUSED);
						EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "Migration paused", "-", 2, 4, ServiceDeskUtil.getInstance().getSystemUser());
						// Clearing the entity sends control into the suspend-and-return branch
						// below.
						entityDetails = null;
					}
				}
				// Reached both when no entity is left and after a pause; in each case the
				// scheduled task is suspended and the run ends.
				if(entityDetails == null) {
					AdminUtil.getInstance().suspendTask("OPToODZipCreationTemplate");
					return;
				}
				else {
					zipUtil.setEntityId(entityDetails.getEntityId());
					zipUtil.setEntityName(entityDetails.getEntityName());
					
					logger.log(Level.INFO, "ZipCreator StartZipCreation() entityName :::::::::" + entityDetails.getEntityName());
					entityDetails.setStatus(OPtoODConstants.EntityStatus.IN_PROGRESS);
					entityDetails.setStartTime(System.currentTimeMillis());
					
					//POST MIGRATION WILL TRIGGER THIS PART
					if(entityDetails.getEntityName().equals("post_migration")) {
						// The post-migration entity writes a single marker file, so its total
						// count is fixed at 1.
						entityDetails.setTotalCount(Long.valueOf(1));
						this.postMigrationJson();
					}
					else {
						// get instance of Executor class....
						EntityDataHandlerIfc entityDataHandlerIfc = entityMetaDataHandler.getInstanceOfEntity(entityDetails);
						Long totalcount = entityDataHandlerIfc.getTotalCount();
						entityDetails.setTotalCount(totalcount);
						// Saves the IN_PROGRESS status and the total count before any record is
						// written.
						entityMetaDataHandler.updateEntityDetails(entityDetails);
						logger.log(Level.INFO, "ZipCreator StartZipCreation() TotalCount :::::::::" + entityDetails.getTotalCount());
						if (totalcount > 0) {
							// dependents have to be migrated first
							if (!entityDataHandlerIfc.isDependentsMigrated()) {
								// Ends the run without closing the zip or marking ZIP_CREATED; the
								// entity keeps the IN_PROGRESS status saved above.
								return;
							} else {
								if (entityDataHandlerIfc.hasUDFFields()) {
									entityDataHandlerIfc.setUdfFieldsMap();
								}
								ArrayList<Long> list = entityDataHandlerIfc.getNextBatch();
								boolean isSucess = true;
								// Batches are fetched until the handler returns an empty list.
								while (list.size() > 0) {
									if(!isBatchIncomplete) {
										logger.log(Level.INFO, "ZipCreator StartZipCreation() list of elements -->" + list.toString());
									}
									int i = 0;
									for(i = 0; i < list.size(); i++) {
										entityDetails.setPrimaryKeyValue(list.get(i));
										logger.log(Level.INFO, "ZipCreator StartZipCreation() elementID " + list.get(i));
										// The top-level call passes no parent, an empty URL
										// prefix, and true for isEntity.
										isSucess = addToZip(entityDataHandlerIfc, entityDetails, null, "", true);
										if (!isSucess) {
											break;
										}
										zipUtil.incrementCounter();
										// Only consecutive failing runs count toward the halt,
										// because each written record resets the counter.
										noOfMigrationRetry = 0;
										entityDetails.setLastProcessedID(list.get(i));
									}
									// The index stops short of the list size only when a record
									// failed and broke the loop.
									if(i != list.size()) {
										isBatchIncomplete = true;
										break;
									}
									list = entityDataHandlerIfc.getNextBatch();
								}
								
								if(isBatchIncomplete) {
									// Saves the last successful ID set in the loop before leaving;
									// the zip is not closed here.
									entityMetaDataHandler.updateEntityDetails(entityDetails);
									return;
								}
							}
						}
					}
					logger.log(Level.INFO, "ZipCreator StartZipCreation() Zip Created and going to close the zip & update the status");
					entityDetails.setStatus(OPtoODConstants.EntityStatus.ZIP_CREATED);
					// When every batch is written, the zip is closed and the entity saved as
					// ZIP_CREATED, and the loop moves on to the next entity.
					zipUtil.closeZip();
					entityMetaDataHandler.updateEntityDetails(entityDetails);
				}
			} while (true);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString(), e);
			if (entityDetails != null) {
				// Persists whatever progress was recorded before the exception.
				entityMetaDataHandler.updateEntityDetails(entityDetails);
				if(noOfMigrationRetry == 0) {
					zipUtil.closeZip();
				}
				if(noOfMigrationRetry != 3) {
					noOfMigrationRetry++;
				}
				else {
					noOfMigrationRetry = 0;
					OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
					coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.HALTED);
					EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
					AdminUtil.getInstance().suspendTask("OPToODZipCreationTemplate");
				}
			}
		}
	}

	/**
	 * Get the value of an entity from db and all its sub entity value adds to zip
	 * though recursive of all sub entities
	 * 
	 * @param entityDataHandlerIfc
	 * @param entityDetails
	 * @param url
	 * @param isEntity
	 * @return
	 * @throws Exception
	 */
	private boolean addToZip(EntityDataHandlerIfc entityDataHandlerIfc ,EntityDetailsForm entityDetails, EntityDetailsForm parentEntityDetails, String url, boolean isEntity)
			throws Exception {
		logger.log(Level.INFO, "ZipCreator addToZip() instantiated");
		boolean returnValue = false;
		
		JSONObject jsonObject = entityDataHandlerIfc.getData(parentEntityDetails);
		// An empty result, whether null or JSONObject.NULL, is treated as success so the caller
		// moves on to the next ID.
		if(jsonObject == null || jsonObject== JSONObject.NULL)
		{
			logger.log(Level.INFO, "ZipCreator addToZip() jsonObject is Null.");
			return true;
		}
		Long entityId = entityDetails.getPrimaryKeyValue();
		entityDataHandlerIfc.getEntityJsonName();
		jsonObject.remove("response_status");
		// After response_status is removed, the first remaining key names the payload, and it is
		// passed to the metadata builder.
		String key = (String) jsonObject.keys().next();
		// The URL grows as the recursion deepens, for example "requests", then "requests/5/", then
		// "requests/5/notes" for a sub-entity.
		url = url + entityDataHandlerIfc.getPluralName();
		jsonObject.put("meta", entityDataHandlerIfc.getMetaDataJSON(url, key));
		// Every file in a migration carries the same migration_id, which is the core config's
		// start time.
		jsonObject.getJSONObject("meta").put("migration_id", EntityMetaDataHandler.getCoreConfig().getStartTime());
		returnValue = addJsonToZip(entityId, jsonObject, isEntity, entityDataHandlerIfc);
		
		if (returnValue) {
			url = url + "/" + entityId + "/";
			Map<String,EntityDetailsForm> subEntityList = entityMetaDataHandler.getSubEntityList(entityDetails.getEntityName());
			for(String subEntity : subEntityList.keySet()) {
				EntityDetailsForm subEntityDetails = subEntityList.get(subEntity);
				EntityDataHandlerIfc subEntityDataHandlerIfc = entityMetaDataHandler.getInstanceOfEntity(subEntityDetails);
				// Attachments are written through their own path, which reports failure only by
				// throwing, so they never change returnValue.
				if(subEntityDataHandlerIfc instanceof AttachmentMigrationHandler) {
					addAttachmentToZip(entityDataHandlerIfc, subEntityDataHandlerIfc, entityDetails);
				}
				else {
					//Get List of Value from DB
					ArrayList<Long> subEntityIdList = entityDataHandlerIfc.getSubEntityIdList(subEntityDetails);
					//Call Recursive to add them into zip
					for(int j=0;j<subEntityIdList.size();j++) {
						// The shared sub-entity form is reused, with only its primary key changed
						// for each child before the recursive call.
						subEntityDetails.setPrimaryKeyValue(subEntityIdList.get(j));
						returnValue = addToZip(subEntityDataHandlerIfc, subEntityDetails, entityDetails, url, false);
						if (!returnValue) {
							break;
						}
					}
					// A failed child stops this record's remaining sub-entities and is passed up
					// to the batch loop.
					if (!returnValue) {
						return returnValue;
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * Method to add the entity json file to the zip
	 * 
	 * @param entityId
	 * @param jsonObject
	 * @param isEntity
	 * @param entityDataHandlerIfc
	 * @return
	 * @throws Exception
	 */
	private boolean addJsonToZip(Long entityId, JSONObject jsonObject, boolean isEntity,
			EntityDataHandlerIfc entityDataHandlerIfc) throws Exception {
		logger.log(Level.INFO, "ZipCreator addJsonToZip() instantiated");
		String entityName = entityDataHandlerIfc.getEntityJsonName();
		/* Process inlineImages & return list of images which are to be added to zip */
		ArrayList<String> arrayList = InlineImageMigrationHandler.getInstance().processInlineImages(jsonObject, entityName, entityId, entityDataHandlerIfc.getHTMLFieldNames());
		entityDataHandlerIfc.handleODInvalidChars(jsonObject);
		// Indented by 5 spaces and encoded as UTF-8.
		String jsonString = jsonObject.toString(5);
		logger.log(Level.FINE, jsonString);
		byte[] byteStream = jsonString.getBytes(StandardCharsets.UTF_8);
		// For example, entity "request" with ID 42 gives "request_42.json".
		String jsonFileName = entityName + "_" + entityId + ".json";
		// Only this JSON write decides the return value; the results of the image adds are
		// ignored.
		boolean returnValue = zipUtil.addDataToZip(jsonFileName, byteStream, isEntity);
		String subStr, path;
		int j;
		for (int i = 0; i < arrayList.size(); i++) {
			String imgPath = arrayList.get(i);
			logger.log(Level.INFO, "ZipCreator addJsonToZip imgPath ::::::::" + imgPath);
			j = imgPath.lastIndexOf(".");
			// Images are named by their position plus the original extension, so the second image
			// "/inlineimages/a.png" of request 42 becomes "request/42/1.png".
			subStr = entityName + "/" + entityId + "/" + i + imgPath.substring(j);
			path = imgPath.contains("mediaFiles") ? InlineImageUtil.getAbsolutePath(imgPath) : rootDir + imgPath;
			logger.log(Level.INFO, "ZipCreator addJsonToZip absolutePath ::::::::" + path);
			// For change and change_template, a non-media path outside /inlineimages is resolved
			// under webapps/ROOT instead of the bare root directory.
			if(!imgPath.contains("mediaFiles") && (entityName.equals("change_template") || entityName.equals("change")) && !imgPath.startsWith("/inlineimages")) {
				path =  rootDir + File.separator + "webapps" + File.separator + "ROOT" + imgPath;
			}
			logger.log(Level.INFO, "ZipCreator addJsonToZip Substring & Path ::::::::" + subStr + "&& and" + path);
			zipUtil.addImageToZip(subStr, path);
		}
		return returnValue;
	}

	/**
	 * Method to add the attachments for a ticket to the zip
	 * 
	 * @param entityDataHandlerIfc
	 * @param subEntityDataHandlerIfc
	 * @param parentEntityDetails
	 * @throws Exception
	 */
	private void addAttachmentToZip(EntityDataHandlerIfc entityDataHandlerIfc,
			EntityDataHandlerIfc subEntityDataHandlerIfc, EntityDetailsForm parentEntityDetails) throws Exception {
		logger.log(Level.INFO, "ZipCreator addAttachmentToZip() instantiated");
		boolean isSecureFileExist = false;
		Long parentEntityId = parentEntityDetails.getPrimaryKeyValue();
		String parentEntityName = entityDataHandlerIfc.getEntityJsonName();
		// The sub-handler returns every attachment of the parent record, under the "attachment"
		// array.
		JSONObject jsonObject = subEntityDataHandlerIfc.getData(parentEntityDetails);
		String key = (String) jsonObject.keys().next();
		String url = entityDataHandlerIfc.getPluralName() + "/" + parentEntityDetails.getPrimaryKeyValue()
				+ "/attachments";
		jsonObject.put("meta", subEntityDataHandlerIfc.getMetaDataJSON(url, key));
		jsonObject.getJSONObject("meta").put("migration_id", EntityMetaDataHandler.getCoreConfig().getStartTime());
		JSONArray attachmentArray = (JSONArray) jsonObject.get("attachment");
		JSONArray jsonArray = new JSONArray();
		JSONObject attachJson;
		Boolean isCurrentZipFull = false, isLastAttachment;
		Boolean isPartiallyAdded = false;
		// The flag starts from whatever the handler put in the metadata; after the first chunk is
		// flushed it becomes true for every later chunk.
		if (jsonObject.getJSONObject("meta").has("isPartiallyAdded")) {
			isPartiallyAdded = jsonObject.getJSONObject("meta").getBoolean("isPartiallyAdded");
		}
		for (int i = 0; i < attachmentArray.length(); i++) {
			
			attachJson = (JSONObject) attachmentArray.get(i);
			
			String filePathOPFormat = attachJson.getString("file_path_op");
			String filePathODFormat = attachJson.getString("file_path");
			
			//MaxZipSize is 48MB. If Global zipSize is 50MB, it will be reset to 48MB to avoid the chance of crossing 50MB after encryption. 
			if(zipUtil.getMaxZipSize() != 48000000L) {
				zipUtil.setMaxZipSize(48000000L);
			}
			
			if(attachJson.has("authentication_id") && AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(filePathOPFormat)) {
				// The extracted copy is deleted only after it has been added to the zip.
				isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePathOPFormat, attachJson.optLong("authentication_id"));
			}
			
			if((!(new File(filePathOPFormat).exists()))) {
				// skip a missing file unless earlier attachments are still waiting to be written
				if(jsonArray.length() == 0) {
					continue;
				}
			}
			else if (zipUtil.addAttachmentToZip(filePathODFormat, filePathOPFormat)) {
				attachJson.remove("file_path_op");
				jsonArray.put(attachJson);
				if(isSecureFileExist) {
					AttachmentUtil.getInstance().deleteAttachmentFile(filePathOPFormat);
					isSecureFileExist = false;
				}
			} else {
				isCurrentZipFull = true;
			}

			isLastAttachment = ((i == attachmentArray.length() - 1)) ? true : false;

			// Pending entries are flushed as one JSON file when the zip fills or the array ends. A
			// missing last file still flushes what came before it.
			if ((isCurrentZipFull || isLastAttachment)){
				if (jsonArray.length() > 0 ) {
					jsonObject.put("attachment", jsonArray);
					jsonObject.getJSONObject("meta").put("isPartiallyAdded", isPartiallyAdded);
					String jsonString = jsonObject.toString(5);
					logger.log(Level.FINE, jsonString);
					byte[] byteStream = jsonString.getBytes(StandardCharsets.UTF_8);
					String jsonFileName = subEntityDataHandlerIfc.getEntityJsonName() + "_" + parentEntityName + "_"
							+ parentEntityId + ".json";
					// All chunks for one parent share the same file name, for example
					// "attachment_request_42.json"; only the flag tells ZipUtil whether the zip is
					// full.
					zipUtil.addAttachmentJsonToZip(jsonFileName, byteStream, isCurrentZipFull);
					if(!isLastAttachment || isCurrentZipFull)
					{
						jsonArray = new JSONArray();
						isPartiallyAdded = true;
						isCurrentZipFull = false;
						// This branch runs whenever the zip was full. Stepping the index back
						// retries the attachment that did not fit, with a fresh array.
						i--;
					}					
				} else {
					// Full with nothing pending: the zip is closed and the same attachment is
					// retried in the next zip.
					zipUtil.closeZip();
					i--;
					isCurrentZipFull = false;
				}
			}
		}
		//set again MaxZipSize from open project.
		zipUtil.setMaxZipSize(EntityMetaDataHandler.getCoreConfig().getMaxZipSize());
	}
	
	/**
	 * This method is used to dump migrationRelatedDetails to a file
	 * @throws Exception
	 */
	private boolean postMigrationJson() throws Exception {
		JSONObject meta = new JSONObject();
		// A fixed metadata-only document marks the end of the migration; it carries no entity
		// data.
		meta.put("isPostMigration", true);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("meta", meta);
		
		String jsonString = jsonObject.toString(5);
		byte[] byteStream = jsonString.getBytes();
		String jsonFileName = "post_migration" + ".json";
		boolean returnValue = zipUtil.addDataToZip(jsonFileName, byteStream, true);		
		return returnValue;
	}
}
