/*
 * Serves the requester home page templates stored in the CreatorDashboard table, adding custom
 * operations on top of the cached entity handler. handleOperation dispatches on the request's
 * convenience operation name: showing the selected page, previewing a page, duplicating a page,
 * selecting a page and renaming a page, and it passes any other name to the superclass. Showing
 * and previewing render the stored structure to live HTML and load the page's translation keys
 * into the static livePageTranslationKeys, which getTranslatedText later reads. getTranslatedText
 * therefore only finds translations after one of those two operations has run. Most paths also
 * write a user audit entry after the main work succeeds.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.dashboard.util.IntegrationUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CreatorDashboardHandler extends CachedEntityHandler
 {
    
		private final Logger logger = Logger.getLogger(this.getClass().getName());
		
	  /**
	   * Shared by every instance and thread and replaced on each home or preview call. It stays
	   * null until the first such call, and while it is null getTranslatedText returns its default
	   * text.
	   */
	  public static JSONObject livePageTranslationKeys = null;
		
    public CreatorDashboardHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Refuses to run when the helpdesk disallows DB operations. Otherwise, when the request
	 * carries panel_image_name, it moves the new media bean's stored file to
	 * ../custom/widgets/SSP/images, naming the file after the parsed number plus the source
	 * extension. For example, source "a.png" with name "42" gives "42.png", and a source with no
	 * extension gives "42.".
	 */
	public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception {

		if(!MDHSettings.getInstance().canAllowHelpdeskDBOperations())
	    {
	      logger.log(Level.WARNING, "DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
	      throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
	    }
		
		if(event.request.inputData.getParams().containsKey("panel_image_name"))
		{
			Long imageId = event.new_beanobj.getLong("id");
			EntityBeanObject mediaObj = InlineImageUtil.getInstance().getMediaBean(imageId);
			// Request parameters are held as String arrays, so only the first value is used.
			// Long.parseLong throws on a non-numeric name before any file is moved.
			String newFilename = ((String[]) event.request.inputData.getParams().get("panel_image_name"))[0];
			File srcFile = new File(InlineImageUtil.getAbsolutePath(mediaObj.getString("path")));
			String  ext = "." + FilenameUtils.getExtension(srcFile.getName());
			File destFile = new File(".." + File.separator + "custom"+ File.separator + "widgets" + File.separator + "SSP" + File.separator + "images" + File.separator + Long.parseLong(newFilename)+ext ) ;
			FileUtils.moveFile(srcFile,destFile); 
		}
	}
     @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
    	if(fieldDiff !=null && !fieldDiff.isEmpty()) {
    		fieldDiff.remove("structure");
			fieldDiff.remove("preview_file");
			fieldDiff.remove("last_updated_time");
    	}
    	HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
        // ADD, UPDATE and DELETE get a prefix on the message, for example an UPDATE with base "x"
        // becomes "Template Updated, x". Other operations keep the base message, and every
        // operation gets the same sub_module.
        switch (operation.name()) {
            case "ADD": {
                sysLogInfo.put("message",  "New Template Added, "+sysLogInfo.get("message"));
                break;
            }
            case "UPDATE": {
                sysLogInfo.put("message", "Template Updated, "+sysLogInfo.get("message"));
                break;
            }
            case "DELETE": {
                sysLogInfo.put("message", "Template Deleted, "+sysLogInfo.get("message"));
                break;
            }
            default: {
                break;
            }
        }
       sysLogInfo.put("sub_module", "Requester HomePage");
        return sysLogInfo;
    }
    
    @Override
    public void handleAPICall(APIRequest request) throws Exception {
    	String templateName = null;
    	if(request.convenienceOperationName ==null && (request.operation == EntityOperation.ADD || request.operation == EntityOperation.UPDATE || request.operation == EntityOperation.DELETE)) {
    		if(request.operation == EntityOperation.DELETE) {
   				templateName = super.getEntityDO(request.entityId).getFirstRow("CreatorDashboard").getString("PAGENAME");
   			}
   			else {
   				JSONObject inputData = request.inputData.getInputJSON().getJSONObject(entity.getName());
   				templateName = inputData.optString("name");
   				if(inputData.optBoolean("is_selected")) {
   					templateName = templateName+" (Selected)";
   				}
   			}
    		}
    	super.handleAPICall(request);
    	if(templateName!=null)
        {
    		DashBoardUtil.getInstance().addUserAuditLog("ssp_customize", "advanced", request.operation.toString(), templateName ,request.entityId);
        }  
    }
    
  
    
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
    	String operationName = apiRequest.convenienceOperationName;
        APIResult result = null;
        if("_requester_home".equals(operationName)){ 
        	// Technician users may not fetch the requester home page and get error 4002.
        	if("Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
        		throw new SDPAPIException("api.validation.unauthorised", 4002);
        	}
        	String tableName = "CreatorDashboard";
        	// Only the first row matching ISSELECTED against true is used as the live page.
        	Criteria selectedCri = new Criteria(Column.getColumn(tableName, "ISSELECTED"), true, 0,false);
        	 DataObject dobj = DataAccessUtil.getInstance().get(tableName, selectedCri);
        	 Row selectedRow=dobj.getFirstRow(tableName);
        	 Long selectedPage = (Long) selectedRow.get("ID");
        	 EntityBeanObject entityJSON = super.get(selectedPage);

             String translationKeys= entityJSON.optString("translation_keys");
             // An empty translation_keys value becomes an empty object, and any other value must
             // parse as JSON or the call throws.
             livePageTranslationKeys= translationKeys.equals("")? new JSONObject(): new JSONObject(translationKeys);
             String xml=entityJSON.optString("structure");
             // The stored structure is converted to live HTML, and the HTML replaces it in the
             // response only, not in the database.
             String html=IntegrationUtil.getLiveContent(xml,null);
             entityJSON.put("structure", html); 
             
        	 EntityOrRelationshipResponse er=new EntityOrRelationshipResponse(entity.getName());
     		 er.setData(entityJSON);
     		 result = new APIResult(er);
     		 
     		 DashBoardUtil.getInstance().addUserAuditLog("home", "advanced", apiRequest.operation.toString(), entityJSON.optString("name") ,selectedPage);
        }
        else if ("_preview".equals(operationName)) {
			Long pageId =apiRequest.entityId;
			EntityBeanObject entityJSON = super.get(pageId);

			String translationKeys= entityJSON.optString("translation_keys");
			livePageTranslationKeys= translationKeys.equals("")? new JSONObject(): new JSONObject(translationKeys);
			
			String xml=entityJSON.optString("structure");
	    	String html=IntegrationUtil.getLiveContent(xml,null);
	    	entityJSON.put("structure",html);
	    	
			EntityOrRelationshipResponse er=new EntityOrRelationshipResponse(entity.getName());
     		er.setData(entityJSON);
     		result = new APIResult(er);
			DashBoardUtil.getInstance().addUserAuditLog("ssp_customize", "advanced", apiRequest.operation.toString(), "Preview -- "+entityJSON.optString("name") ,apiRequest.entityId);
		} 
        else if ("_duplicate".equals(operationName)){
        	// Rejects the copy when the tuple limit check fails, using the entity's
        	// tuple_properties error code.
        	if(!checkTupleLimit(apiRequest)) {
            	throw new SDPAPIException(entity.getErrorCode("tuple_properties").intValue());
            }
        	Long pageId =apiRequest.entityId;
	  		String tableName = "CreatorDashboard";
     		EntityBeanObject entityJSON = super.get(pageId);

	  		boolean usePreview=false;
	  		Map<String, Object> values = new HashMap<String, Object>();
			// Pages that have a preview_icon are copied through the add API. The copy gets name +
			// "_1" (for example "Home" becomes "Home_1"), is_selected false, and the same
			// structure, helpdesk and icon.
			if(entityJSON.get("preview_icon") != JSONObject.NULL) {
     			usePreview=true;
     			values.put("name",String.valueOf(entityJSON.get("name"))+"_1");
	      		values.put("structure",entityJSON.get("structure"));
	    		values.put("is_selected", false);
	    		values.put("helpdesk_id",entityJSON.get("helpdesk_id"));
	    		values.put("preview_icon",entityJSON.get("preview_icon"));
     			JSONObject inputJson=new JSONObject(values);
     			APIResult apiResult = SDPAPIUtil.invokeAddAPI("creator_dashboard", "creator_dashboard",inputJson ,ServiceDeskUtil.getInstance().getUserId(), true, true, false, false, null, false, false).result;
     			 apiResult.getResultJSON(EntityOperation.ADD);
     			 result=new APIResult(apiResult.er);
     		}
	  		// Pages without a preview_icon are copied at the row level, together with a copy of
	  		// their preview image file.
	  		if(!usePreview)
	  		{
	  			String previewFile=entityJSON.optString("preview_file");
	  			// Traversal characters are stripped before the name is joined to the preview
	  			// directory.
	  			previewFile=SecurityUtil.getInstance().removeDirectoryTraversalChars(previewFile);
	    		String newFileName="";
	    		String exceptionMessage="";
		    	boolean fileCopied=false;
		    	String filePath = getPreviewImagesPath();
		    	File toCopy = new File(filePath + File.separator + previewFile);
		    	if(!toCopy.exists()) {
		    		Exception e = new Exception("File "+previewFile+" not found");
		    		throw e;
		    	}
		    	// Replaces the extension with "_duplicate.png", for example "home.jpg" becomes
		    	// "home_duplicate.png". preview_file must contain a '.', or substring throws.
		    	String destFile=previewFile.substring(0, previewFile.lastIndexOf('.'))+"_duplicate.png";
	      		File newPreview = new File(filePath, destFile);
	      		int attIndex=0;
	      		// destFile always ends in ".png", so the index is always found: name is
	      		// "home_duplicate" and ext is ".png".
	      		attIndex = destFile.lastIndexOf(".");
		    	String name=destFile;
		    	String ext="";
		    	if(attIndex != -1) {
		    		name = destFile.substring(0, attIndex);
		    		ext = destFile.substring(attIndex);
		    	}
		    	// pick a free name by appending (0), (1), ... before the extension
		    	int j=0;
		    	String fileName1=destFile;
		    	// For example, if home_duplicate.png and home_duplicate(0).png both exist, the
		    	// loop settles on home_duplicate(1).png.
		    	while(newPreview.exists()) {
		    		fileName1=name+"("+j+")"+ext;
		    		j++;
		    		newPreview=new File(filePath, fileName1);
		    	}
		    	// Creates the empty file under the chosen name, and copyFile then fills it with
		    	// the source image.
		    	newPreview.createNewFile();
		    	newFileName=newPreview.getName();
		    	FileUtils.copyFile(toCopy, newPreview);
		    	fileCopied=true;
		    	
	  			// Reloads the source row directly from the table so its raw columns can be copied.
	  			Criteria idCriteria = new Criteria(Column.getColumn(tableName, "ID"), pageId, 0,false);
	     	    DataObject dobj = DataAccessUtil.getInstance().get(tableName, idCriteria);
		    	Row row = dobj.getFirstRow(tableName);
		    	Long helpdeskID= (Long) row.get("HELPDESKID");
		    	
		    	Row duplicatepage = new Row(tableName);
		  		List<String> columnNames = row.getColumns();
		  		Long currentTime = System.currentTimeMillis();
		  		// Copies every non-primary-key column, and isPKColumn takes a 1-based index, hence
		  		// i+1. The branches below override the name, the preview file, the selection flag,
		  		// the creator, and both timestamps, which share one currentTime.
		  		for (int i = 0; i < columnNames.size(); i++) {
		  			if(!row.isPKColumn(i+1)){
		  				if("PAGENAME".equals(columnNames.get(i))){
		  					values.put(columnNames.get(i),String.valueOf(row.get(columnNames.get(i)))+"_1");
		  				}
		    			else if("PREVIEWFILE".equals(columnNames.get(i))){
		    				values.put(columnNames.get(i), newFileName);
		    			}
		    			else if("ISSELECTED".equals(columnNames.get(i))){
		    				values.put(columnNames.get(i), false);
		    			}
		    			else if("CREATEDBY".equals(columnNames.get(i))) {
	    					values.put(columnNames.get(i), ServiceDeskUtil.getInstance().getUserId());
		    			}
		    			else if("CREATEDTIME".equals(columnNames.get(i))) {
		    				values.put(columnNames.get(i), currentTime);
		    			}
		    			else if("LASTUPDATEDTIME".equals(columnNames.get(i))) {
		    				values.put(columnNames.get(i), currentTime);
		    			}
		    			else {
		    				values.put(columnNames.get(i), row.get(columnNames.get(i)));
		    			}
		    				
		  			}
		    		}
		  			values.put("LASTUPDATEDBY", null);
		  			duplicatepage.setAll(values);
			  		DataObject newDobj = DataAccessUtil.getInstance().constructDataObject();
			  		newDobj.addRow(duplicatepage);
			  		// Saving returns the DataObject with the generated ID, which the next line
			  		// reads.
			  		newDobj = ResourcesUtil.getInstance().update(newDobj);
			  		Long newId= (Long) newDobj.getFirstRow(tableName).get("ID");
			  		// Re-reads the copy through the entity layer, and drops structure from it
			  		// before history, the log and the response use it.
			  		EntityBeanObject newEntityJSON = super.get(newId);
			  		
			  		newEntityJSON.remove("structure");
			  		addHistoryForOperation(pageId, "add",  (String)null, newDobj, dobj, null, null,newEntityJSON);
			  		ResourcesUtil.getInstance().update(newDobj);
			  		// The source-versus-copy diff is logged as an ADD of the new page.
			  		Map fieldDiff = EntityBeanUtil.getDiff(entityJSON,newEntityJSON);
					populateSystemLog(newEntityJSON, EntityOperation.ADD, fieldDiff);
		   			EntityOrRelationshipResponse er=new EntityOrRelationshipResponse(entity.getName());
		   			er.setData(newEntityJSON);
		    		result=new APIResult(er);
	  		}
	  		// Both copy paths audit under the source page's name and ID.
	  		String templateName = super.getEntityDO(apiRequest.entityId).getFirstRow("CreatorDashboard").getString("PAGENAME");
	    	DashBoardUtil.getInstance().addUserAuditLog("ssp_customize", "advanced", apiRequest.operation.toString(), "Duplicate -- "+templateName ,apiRequest.entityId);
        }
        else if ("_select_page".equals(operationName)){

        	Criteria idCriteria = new Criteria(Column.getColumn("CreatorDashboard", "ID"), apiRequest.entityId, 0,false);
     	    DataObject dobj = DataAccessUtil.getInstance().get("CreatorDashboard", idCriteria);
     	    Row row = dobj.getFirstRow("CreatorDashboard");
     	    Boolean isselected = (Boolean) row.get("ISSELECTED");
     	    // A page that is already selected cannot be selected again while the
     	    // ZC_BUILDER_ENABLED homepage setting is true.
     	    if(isselected && Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", "false")))
     	    {
     	    	throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 4001);
     	    }
        	// Turns the call into an edit that sets only is_selected to true, for example
        	// "_select_page" becomes "edit_select_page". The response carries just the edit's
        	// messages.
        	apiRequest.convenienceOperationName = "edit"+apiRequest.convenienceOperationName;
        	JSONObject input = new JSONObject();
        	input.put("is_selected",true);
        	apiRequest.inputData = InputData.getInputDataForCustomOperation(input,apiRequest.entity, apiRequest.entityId);
        	super.edit(apiRequest);
        	EntityOrRelationshipResponse er=new EntityOrRelationshipResponse(entity.getName());
        	er.addMessages(apiRequest.er.getMessages());
     		result=new APIResult(er);
     		
     		String templateName = super.getEntityDO(apiRequest.entityId).getFirstRow("CreatorDashboard").getString("PAGENAME");
     		DashBoardUtil.getInstance().addUserAuditLog("ssp_customize", "advanced", apiRequest.operation.toString(), SDResourceBundle.getI18nMsg("sdp.requester.sethomepage")+" -- "+templateName ,apiRequest.entityId);
        }
        else if("_rename".equals(operationName)){
        	// Renaming reuses the request's own input as an edit, and the response echoes that
        	// input bean.
        	apiRequest.convenienceOperationName = "edit"+apiRequest.convenienceOperationName;
        	super.edit(apiRequest);
        	EntityOrRelationshipResponse er=new EntityOrRelationshipResponse(entity.getName());
        	er.setData(apiRequest.inputData.getBeanObjectInInput());
        	er.addMessages(apiRequest.er.getMessages());
     		result=new APIResult(er);
     		String templateName = apiRequest.inputData.getInputJSON().getJSONObject(entity.getName()).optString("name");
     		DashBoardUtil.getInstance().addUserAuditLog("ssp_customize", "advanced", apiRequest.operation.toString(),SDResourceBundle.getI18nMsg("sdp.solutions.managetopics.actions.rename")+" -- "+ templateName ,apiRequest.entityId);
        }
        else{
        	return super.handleOperation(apiRequest);
        }
          return result;
    }
    
    protected boolean canCopyMediaTypeValue(Row mediaDetailRow,Field referringField,Long referringEntityId) {
    	// Allows every media value to be copied, whatever the arguments.
    	return true;
    }

    public static String getPreviewImagesPath(){
		// Non-default helpdesks get their own SSP_<helpdesk> folder, and the default helpdesk uses
		// SSP. Both paths are relative to the working directory.
		if(! MDHSettings.getInstance().isDefaultHelpdesk(null))
		{
			return ".." + File.separator + "custom" + File.separator + "widgets" + File.separator + "SSP_" + MDHThreadLocal.getHelpdesk() + File.separator + "PreviewImages";        
		}
		return ".." + File.separator + "custom" + File.separator + "widgets" + File.separator + "SSP" + File.separator + "PreviewImages";
	}

    // Looks up the text for the current request locale in the live page's translation keys
    public static String getTranslatedText(String translationKey,String defaultText)
	{
		try
		{
			// The locale string, for example "en_US", is compared with each entry's selectedField
			// under the key, and the first match returns its value. An empty key, a missing key,
			// no match, or any exception gives defaultText.
			String chosenLocale = ResourcesUtil.getInstance().getLocale(com.adventnet.iam.security.SecurityUtil.getCurrentRequest()).toString();
			if(!translationKey.equals(""))
			{
				JSONArray keys = (JSONArray)livePageTranslationKeys.opt(translationKey);
				
				if(keys!=null){
				Iterator iterator = keys.iterator();
				while(iterator.hasNext()){
					Object key = iterator.next();
					JSONObject transConfig=(JSONObject)key;
					String locale=transConfig.getString("selectedField");
					if(locale.equals(chosenLocale))
					{
						return transConfig.optString("value");
					}
					
				}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return defaultText;
				
	}
    
}
