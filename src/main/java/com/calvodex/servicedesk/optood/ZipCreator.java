package com.calvodex.servicedesk.optood;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the class in charge of all the function pertaining to ZipCreation.
 *
 */

public class ZipCreator{

    private static Logger logger = Logger.getLogger(ZipCreator.class.getName());
    
    private static ZipCreator instance = null;
    
    /**
     * Parent of the working directory; inline image paths are resolved against it.
     */
    private static String rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
    private ZipUtil zipUtil = null;

    private static EntityMetaDataHandler entityMetaDataHandler = null;
    /**
     * Count of record ids fetched for the current entity. It is reset per entity and only feeds
     * the log here.
     */
    private static long nextBatchCount;
    
    private ZipCreator() throws Exception {
        logger.log(Level.INFO,"ZipCreator instantiated");
    }

    public static ZipCreator getInstance() throws Exception {
        if(instance == null){
            instance = new ZipCreator();
            entityMetaDataHandler = EntityMetaDataHandler.getInstance();
        }
        return instance;
    }
    
    /**
     * This method will fetch the entity details from EntityDetails table and 
     * add them to zip.
     * 
     * @throws Exception
     */

    public void startZipCreation() throws Exception {
    	
        // Set once a record fails to be added. After that the run saves progress and stops.
        boolean flg = false;
        zipUtil = new ZipUtil();
        zipUtil.init();
        
        logger.log(Level.INFO,"ZipCreator StartZipCreation() instantiated");
        
        // Checked before any entity is touched, so an invalid data center fails the run without
        // changing any entity status.
        if(!SdpODUrlUtil.getInstance().getOnDemandDataCenterAsList().contains(EntityMetaDataHandler.getCoreConfig().getCloudDataCenter())) {
        	throw new Exception("Invalid ServiceDesk Plus Cloud DataCenter");
        }
        
        while(true){
        	
            EntityDetailsForm entityDetails = entityMetaDataHandler.getNextEntity();
            this.nextBatchCount = 0; //Reset the value of this variable
            
            if(entityDetails != null) {
            
            	Boolean isModuleEntity = !entityDetails.isAdminEntity();
            	
            	// A pause is honoured only before module entities; admin entities are always
            	// processed. Clearing entityDetails sends a pause down the same exit as having no
            	// entities left.
            	if(isModuleEntity && ZipDataUtil.getInstance().canMigrationBePaused()) {
            		
            		OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
    		    	
    		    	coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.PAUSED);
    		    	EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
    		    	ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "Migration paused", "-", 2, 4, ServiceDeskUtil.getInstance().getSystemUser());
            		
            		entityDetails = null;
            	}
            
            }
            
            // The scheduled task is suspended only here, when there are no entities left or a
            // pause was taken, not when a record fails.
            if(entityDetails == null){
                AdminUtil.getInstance().suspendTask("OPToODZipCreationTemplate");
                break;
            }
            zipUtil.setEntityId(entityDetails.getEntityId());
            zipUtil.setEntityName(entityDetails.getEntityName());
            
            logger.log(Level.INFO,"ZipCreator StartZipCreation() entityName :::::::::"+entityDetails.getEntityName());
           
            entityDetails.setStatus(OPtoODConstants.EntityStatus.IN_PROGRESS);
            entityDetails.setStartTime(System.currentTimeMillis());
            EntityDataHandlerIfc entityDataHandlerIfc = entityMetaDataHandler.getInstanceOfEntity(entityDetails);
            Long totalcount = entityDataHandlerIfc.getTotalCount();
            entityDetails.setTotalCount(totalcount);
            
            // IN_PROGRESS and the total count are persisted before any batch, so a stopped run
            // still shows which entity was active.
            entityMetaDataHandler.updateEntityDetails(entityDetails);
            
            logger.log(Level.INFO,"ZipCreator StartZipCreation() TotalCount :::::::::"+entityDetails.getTotalCount());
           
            
            // An entity with no records goes straight to ZIP_CREATED.
            if(totalcount > 0L){
                if(entityDataHandlerIfc.hasUDFFields()){
                    entityDataHandlerIfc.setUdfFieldsMap();
                }
                ArrayList<Long> list = entityDataHandlerIfc.getNextBatch();
                // An empty batch marks the end of the entity's records.
                while(list.size()>0){
                   
                	if(!flg) {
                    	this.nextBatchCount += list.size();
                    	logger.log(Level.INFO,"ZipCreator StartZipCreation() list of entities -->"+list.toString());
                        logger.log(Level.INFO,"ZipCreator StartZipCreation() TotalnextBatchCount -->"+this.nextBatchCount);
                    }
                	
                    int i;
                    for(i = 0; i < list.size(); i++){
                    	
                        entityDetails.setPrimaryKeyValue(list.get(i));
                        
                        logger.log(Level.INFO,"ZipCreator StartZipCreation() entityID "+list.get(i));
                        
                        boolean isSucess;
                        // An exception is treated like a false result: the record is not counted
                        // and processing stops.
                        try {
                        	isSucess = addToZip(entityDataHandlerIfc, entityDetails,null,"",true);
                        }catch(Exception e) {
                        	isSucess = false;
                        	e.printStackTrace();
                        }
                        if(isSucess == false){
                            break;
                        }
                        // Set only after a record is fully added. For batch [5, 6, 7] failing on
                        // 7, LastProcessedID stays 6 and i ends at 2, not 3.
                        entityDetails.setLastProcessedID(list.get(i));
                    }
                    // i short of the batch size means the loop above broke on a failure.
                    if(i != list.size()){
                        flg = true;
                        break;
                    }
                    list = entityDataHandlerIfc.getNextBatch();
                }
                // On failure the zip is neither closed nor marked ZIP_CREATED, and the whole run
                // ends.
                if(flg){
                    //Processing stopped midway, so save the progress made so far
                	entityMetaDataHandler.updateEntityDetails(entityDetails);
                    break;
                }
            }
            logger.log(Level.INFO,"ZipCreator StartZipCreation() Zip Created and going to close the zip & update the status");
            entityDetails.setStatus(OPtoODConstants.EntityStatus.ZIP_CREATED);
            zipUtil.closeZip();
            entityMetaDataHandler.updateEntityDetails(entityDetails);
            
        }
    }

    /**
     * Populate the JSON with metadata, add it to the zip and add the sublevel Entity data by calling itself recursively
     * @param an instance of class to fetch data/create JSON/other related info.
     * @param the entity details for which the json file is being created.
     * @param the parent entity details for which the json file is being created.
     * @param the url for which the json file is being created.
     * @return if the json has been created successfully for the entity data or not
     * @throws Exception
     */

    private boolean addToZip(EntityDataHandlerIfc entityDataHandlerIfc, EntityDetailsForm entityDetails, EntityDetailsForm parentEntityDetails, String url,boolean isEntity) throws Exception{
    	logger.log(Level.INFO,"ZipCreator addToZip() instantiated");
    	boolean returnValue = false;
    	// parentEntityDetails is null for a top-level record and the enclosing record for
    	// sub-entities.
    	JSONObject jsonObject=entityDataHandlerIfc.getData(parentEntityDetails);
    	if(jsonObject==null || jsonObject==JSONObject.NULL)
    	{
    		logger.log(Level.INFO,"ZipCreator addToZip() jsonObject is Null.");
    		return true;
    	}
        Long entityId = entityDetails.getPrimaryKeyValue();
        entityDataHandlerIfc.getEntityJsonName();
        // response_status must be removed before reading the first key, or that key could be
        // picked up instead of the entity key.
        jsonObject.remove("response_status");
        String key = jsonObject.keys().next(); //Since only one key is going to be present in the JSON, it is right.

        // The URL grows with each level. A record with plural name "A" and id 12 gives "A", and
        // its sub-entity "B" gets "A/12/B".
        url = url+entityDataHandlerIfc.getPluralName();
        
        jsonObject.put("meta", entityDataHandlerIfc.getMetaDataJSON(url,key));
        // Every file of a run carries the same migration_id, the core config start time.
        jsonObject.getJSONObject("meta").put("migration_id",EntityMetaDataHandler.getCoreConfig().getStartTime());
        returnValue = addJsonToZip(entityId, jsonObject,isEntity,entityDataHandlerIfc);
        // Sub-entities are visited only when the parent's JSON was added.
        if(returnValue) {
        	url += "/" +entityId+"/";
        	Map<String, EntityDetailsForm> subEntityList = entityMetaDataHandler.getSubEntityList(entityDetails.getEntityName());
        	for(String subEntity : subEntityList.keySet()){
        		EntityDetailsForm subEntityDetails = subEntityList.get(subEntity);
               
        		EntityDataHandlerIfc subEntityDataHandlerIfc =entityMetaDataHandler.getInstanceOfEntity(subEntityDetails);
                // Attachments are not recursed per id; all of the parent's attachments go through
                // addAttachmentToZip, and its outcome does not change returnValue.
                if(!(subEntityDataHandlerIfc instanceof AttachmentMigrationHandler))
                {
                	ArrayList<Long> subEntityIdList = entityDataHandlerIfc.getSubEntityIdList(subEntityDetails);
                	for(int j = 0; j < subEntityIdList.size(); j++){
	                    subEntityDetails.setPrimaryKeyValue(subEntityIdList.get(j));
	                    returnValue = addToZip(subEntityDataHandlerIfc,subEntityDetails, entityDetails, url,false);
	                    if(returnValue == false){
	                        break;
	                    }
	                }
	                // One failing sub-entity record also skips the remaining sub-entity types and
	                // reports false upward.
	                if(returnValue == false){
	                    break;
	                }
                }
                else {
                    addAttachmentToZip(entityDataHandlerIfc,subEntityDataHandlerIfc,entityDetails);
                }
            }
        }
        return returnValue;
    }

    /**
     * This method will add the JSON file and its inline image files to zip.
     * @param entityID of the entity for which the json/image needs to be added
     * @param JsonData which needs to be added
     * @return whether the creation is successful or not.
     * @throws Exception
     */

    private boolean addJsonToZip(Long entityId, JSONObject jsonObject,boolean isEntity, EntityDataHandlerIfc entityDataHandlerIfc) throws Exception{
    	logger.log(Level.INFO,"ZipCreator addJsonToZip() instantiated");
        String entityName = entityDataHandlerIfc.getEntityJsonName();
        // Inline images are collected before invalid characters are handled and before the JSON is
        // serialized.
        ArrayList<String> arrayList= InlineImageMigrationHandler.getInstance().processInlineImages(jsonObject,entityName,entityId,entityDataHandlerIfc.getHTMLFieldNames());
       entityDataHandlerIfc.handleODInvalidChars(jsonObject);
        String str = jsonObject.toString(5);
       logger.log(Level.FINE,str);
        // Encoded as UTF-8.
        byte[] byteStream = str.getBytes(StandardCharsets.UTF_8);
        // For entity name "request" and id 42 this gives "request_42.json".
        String jsonFileName = entityName + "_" + entityId + ".json";
        boolean returnValue = zipUtil.addDataToZip(jsonFileName, byteStream,isEntity);
        
        for(int i=0;i<arrayList.size();i++)
         {
      	   // Entry name is the image index plus everything from the first '.' in the path. Index 0
      	   // of "/inlineimages/a.png" for request 42 becomes "request/42/0.png".
      	   int j = arrayList.get(i).indexOf('.');
      	   String subStr =entityName+"/"+entityId+"/"+i+arrayList.get(i).substring(j);
      	   String path = rootDir+arrayList.get(i);
      	   // For change and change_template, images outside /inlineimages are resolved under
      	   // webapps/ROOT.
      	   if((entityName.equals("change_template")||entityName.equals("change")) && !arrayList.get(i).startsWith("/inlineimages"))
      	   {
         	  path = rootDir+"webapps"+File.separator+"ROOT"+arrayList.get(i);
      	   }
      	   logger.log(Level.INFO,"ZipCreator addJsonToZip Substring & Path ::::::::"+subStr+"&& and"+path);
      	   zipUtil.addImageToZip(subStr,path);
         }
        
        // Only the JSON add decides the result; image adds do not affect it.
        return returnValue;
    }
    
    /**
     * This method will fetch the attachment data for the particular entity(request,purchase,change etc..) and add them to zip
     * @param the instance of request/purchase etc.. calling the attachment Data and needs to be added to zip.
     * @param the instance of attachment class where the actual attachment data will be present.
     * @param entity details for which the attachment exists. 
     */

    
    private void addAttachmentToZip(EntityDataHandlerIfc entityDataHandlerIfc, EntityDataHandlerIfc subEntityDataHandlerIfc, EntityDetailsForm parentEntityDetails) throws Exception{
    	logger.log(Level.INFO,"ZipCreator addAttachmentToZip() instantiated");
    	boolean isSecureFileExist = false;
        Long parentEntityId = parentEntityDetails.getPrimaryKeyValue();
        String parentEntityName = entityDataHandlerIfc.getEntityJsonName();
        
        JSONObject jsonObject = subEntityDataHandlerIfc.getData(parentEntityDetails);
        String key = jsonObject.keys().next(); //Since only one key is going to be present in the JSON, it is right.
        String url = entityDataHandlerIfc.getPluralName()+"/"+parentEntityDetails.getPrimaryKeyValue()+"/attachments";
        jsonObject.put("meta", subEntityDataHandlerIfc.getMetaDataJSON(url,key));
        jsonObject.getJSONObject("meta").put("migration_id",EntityMetaDataHandler.getCoreConfig().getStartTime());
        JSONArray attachmentArray = (JSONArray) jsonObject.get("attachment");
        JSONArray jsonArray = new JSONArray();
        
        Boolean isCurrentZipFull = false;
        Boolean isPartiallyAdded =false;
        
        // Starts from any partial flag already in the metadata; later parts below always set it
        // true.
        if(jsonObject.getJSONObject("meta").has("isPartiallyAdded")) {
        	isPartiallyAdded = jsonObject.getJSONObject("meta").getBoolean("isPartiallyAdded") ;
        }
        
        for(int i = 0; i < attachmentArray.length(); i++){
            JSONObject attachJson = (JSONObject) attachmentArray.get(i);
            String filePathOPFormat = attachJson.getString("file_path_op");
            String filePathODFormat = attachJson.getString("file_path");
            
            // Sets the limit to 48,000,000 bytes while attachments are added, so a zip stays
            // under 50MB after encryption. The configured size is restored at the end.
            if(zipUtil.getMaxZipSize()!=48000000){
            	 zipUtil.setMaxZipSize(48000000L);
            }
            
            // Protected files are extracted first so the existence check and the add use the
            // extracted copy; that copy is deleted once it is added.
            if(AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(filePathOPFormat)) {
        		isSecureFileExist= AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePathOPFormat,attachJson.getLong("authentication_id"));
            }
            // A missing file is skipped outright when nothing is pending. Otherwise it falls
            // through, so a pending part is still written when this was the last attachment.
            if(!(new File(filePathOPFormat).exists())) {
                if(jsonArray.length()==0)
                 continue;
            }
            else if(zipUtil.addAttachmentToZip(filePathODFormat, filePathOPFormat)){
                attachJson.remove("file_path_op"); //Since the file is added to zip, the file_path_op is not required now.
                jsonArray.put(attachJson);
                if(isSecureFileExist){
                	AttachmentUtil.getInstance().deleteAttachmentFile(filePathOPFormat);
                	isSecureFileExist=false;
                }
            }
            else{
                // A false result from the add means the current zip has no room for this
                // attachment.
                isCurrentZipFull = true;
            }
            Boolean isLastAttachment = i == attachmentArray.length() - 1;
            // A part is written when the zip fills up or the attachments run out, so one parent's
            // attachments can span several JSON files with the same name.
            if(isCurrentZipFull || isLastAttachment){ //If it is the last attachment, it should write the part
                if(jsonArray.length() > 0){
                    jsonObject.put("attachment",jsonArray);
                    jsonObject.getJSONObject("meta").put("isPartiallyAdded",isPartiallyAdded);
                    String str = jsonObject.toString(5);
                    logger.log(Level.FINE,str);
                    byte[] byteStream = str.getBytes(StandardCharsets.UTF_8);
                    String jsonFileName = subEntityDataHandlerIfc.getEntityJsonName() + "_" + parentEntityName +
                                            "_" +parentEntityId + ".json";
                    zipUtil.addAttachmentJsonToZip(jsonFileName, byteStream,isCurrentZipFull);
                    //Zip is full. So creating a new Zip with the similar name but a different version.
                    if(!isLastAttachment || isCurrentZipFull){
                        jsonArray = new JSONArray();
                        // Every part after the first is flagged isPartiallyAdded.
                        isPartiallyAdded = true;
                        isCurrentZipFull = false;
                        i--; //Since this attachment was not added to the zip, it needs to be added again.
                    }
                }
                else{
                    // Reached only when the zip was full before any attachment of this part was
                    // added. The zip is closed and the same attachment is retried.
                    zipUtil.closeZip();
                    i--; //Since this attachment was not added to the zip, it needs to be added again.
                    isCurrentZipFull = false;
                }
            }
        }
        // Restores the configured size that the 48,000,000 limit above overrode.
        zipUtil.setMaxZipSize(EntityMetaDataHandler.getCoreConfig().getMaxZipSize());
    }
}
