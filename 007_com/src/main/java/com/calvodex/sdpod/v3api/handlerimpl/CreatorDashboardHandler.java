/*
 * Customises the creator_dashboard entity, which stores requester home page templates, on top of
 * the cached entity handler. The API entry points are handleAPICall, which writes user audit
 * entries for plain add, update and delete calls, and handleOperation, which serves the
 * convenience operations. Those operations are _requester_home, _preview, _duplicate, _select_page
 * and _rename. The page-rendering operations read a template's translation_keys and expose them
 * through a per-thread holder, so getTranslatedText can look up localised text while
 * IntegrationUtil.getLiveContent turns the stored structure into HTML. The helper methods move
 * media images and copy preview images under the relative ../custom/widgets tree.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains overrides for specific functionality for 'creator_dashboard' Entity
 */
public class CreatorDashboardHandler extends CachedEntityHandler {
	
	/**
	 * Shared by every instance and every request. It is filled by the _requester_home and _preview
	 * operations from the rendered page's translation_keys. getTranslatedText reads the per-thread
	 * copy held while that page renders. Each entry maps a translation key to an array of objects
	 * with selectedField (a locale string) and value.
	 */
	public static JSONObject livePageTranslationKeys = null;  

	/**
	 * Set only for the duration of one getLiveContent call and removed in a finally block, so a
	 * pooled thread does not carry one page's keys into a later request.
	 */
	private static final ThreadLocal<JSONObject> LIVE_PAGE_TRANSLATION_KEYS = new ThreadLocal<JSONObject>();

	public CreatorDashboardHandler(Entity entity) {
		super(entity);
	}

	private final Logger logger = Logger.getLogger(this.getClass().getName()); 
    
	/**
	 * Refuses to run when the helpdesk disallows DB operations, then relocates the newly stored
	 * media file into the SSP images folder.
	 */
	public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception {
		if(!MDHSettings.getInstance().canAllowHelpdeskDBOperations()){
			logger.log(Level.WARNING, "DB operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
			throw new DataAccessException("DB_OPERATIONS_NOT_ALLOWED");
		}
		// Requests without panel_image_name leave the media file where InlineImageUtil stored it.
		if(event.request.inputData.getParams().containsKey("panel_image_name")) {
			Long imageId = event.new_beanobj.getLong("id");
			EntityBeanObject mediaObj = InlineImageUtil.getInstance().getMediaBean(imageId);
			// Only the first value of the parameter is used, and it is parsed as a Long when the
			// destination is built, so a non-numeric name throws NumberFormatException before any
			// file moves.
			String newFilename= ((String[]) event.request.inputData.getParams().get("panel_image_name"))[0]; //getting new panel image (without extension)
			File srcFile= new File(InlineImageUtil.getAbsolutePath(mediaObj.getString("path")));
			// The extension comes from the stored file, so a stored "abc.png" with
			// panel_image_name "42" moves to ../custom/widgets/SSP/images/42.png.
			String ext = "."+FilenameUtils.getExtension(srcFile.getName());
			File destFile= new File(".."+File.separator+"custom"+File.separator+"widgets"+File.separator+"SSP"+File.separator+"images"+File.separator+Long.parseLong(newFilename)+ext);
			// Commons IO moveFile throws if the destination already exists, so a reused image name
			// fails here.
			FileUtils.moveFile(srcFile, destFile);
		}
	}
	
	/**
	 * The fieldDiff map passed in is changed in place: structure, preview_file and
	 * last_updated_time are removed before the superclass builds its message, so those fields
	 * never appear in the system log.
	 */
	@Override   
	protected HashMap<String,String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String,FieldDiff> fieldDiff){
		if(fieldDiff!=null && !fieldDiff.isEmpty()){
			fieldDiff.remove("structure");
			fieldDiff.remove("preview_file");
			fieldDiff.remove("last_updated_time");
		}
		HashMap<String,String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		// ADD, UPDATE and DELETE get a prefix, for example "X" becomes "Template Updated, X",
		// while any other operation keeps the superclass message unchanged.
		switch(operation.name()){
		    case "ADD":
			sysLogInfo.put("message","New Template Added, "+sysLogInfo.get("message"));
			break;
		    case "UPDATE":
			sysLogInfo.put("message","Template Updated, "+sysLogInfo.get("message"));
			break;
		    case "DELETE":
			sysLogInfo.put("message","Template Deleted, "+sysLogInfo.get("message"));
			break; 
		}
		sysLogInfo.put("sub_module","Requester HomePage");
		return sysLogInfo;
	}
    
    /**
     * Audits plain ADD, UPDATE and DELETE calls only, since convenience operations write their own
     * audit entries in handleOperation.
     */
    @Override
	public void handleAPICall(APIRequest request) throws Exception {
		String templateName = null;
	      	Boolean isDefaultTemplate = false;
		if(request.convenienceOperationName == null && (request.operation == EntityOperation.ADD || request.operation == EntityOperation.UPDATE || request.operation == EntityOperation.DELETE)){
		    if(request.operation == EntityOperation.DELETE){
			// The name must be read before super.handleAPICall, because the delete removes the
			// row.
			templateName = super.getEntityDO(request.entityId).getFirstRow("CreatorDashboard").getString("PAGENAME");
		    }
		    else{
			// optString yields "" when name is absent, so an audit entry is still written with an
			// empty name.
			JSONObject inputData = request.inputData.getInputJSON().getJSONObject(entity.getName());
			templateName = inputData.optString("name");
			 if(inputData.optBoolean("is_selected")){
				templateName = templateName + " (Selected)";
			    }
		    }
			
		}
		super.handleAPICall(request);
		if(templateName != null){
			// Reached only when the superclass call did not throw, so failed changes are not
			// audited.
			DashBoardUtil.getInstance().addUserAuditLog("ssp_customize", "advanced", request.operation.toString(), templateName, request.entityId);
		}
	}
    
    @Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		APIResult result = null;
		if("_requester_home".equals(operationName)){
		    // Technicians are rejected with code 4002, so only requesters get the live home page.
		    if("Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
			throw new SDPAPIException("api.validation.unauthorised",4002);
		    }
			String tableName = "CreatorDashboard";
			Criteria selectedCri = new Criteria(Column.getColumn(tableName, "ISSELECTED"), true, QueryConstants.EQUAL, false);
			DataObject dobj = DataAccessUtil.getInstance().get(tableName, selectedCri);
			Row selectedRow = dobj.getFirstRow(tableName);
			Long selectedPage = (Long) selectedRow.get("ID");
			EntityBeanObject entityJSON = (EntityBeanObject)super.get(selectedPage);
			String translationKeys = entityJSON.optString("translation_keys");
			// An empty translation_keys becomes an empty object, so every getTranslatedText lookup
			// falls back to its default text.
			JSONObject pageKeys = translationKeys.equals("") ? new JSONObject() : new JSONObject(translationKeys);
			livePageTranslationKeys = pageKeys; 
			String xml = entityJSON.optString("structure");
			String html;
			// Must be set before rendering, because getTranslatedText reads it during
			// getLiveContent.
			LIVE_PAGE_TRANSLATION_KEYS.set(pageKeys);
			try {
				html = IntegrationUtil.getLiveContent(xml);
			} finally {
				LIVE_PAGE_TRANSLATION_KEYS.remove();
			}
			// The structure XML is replaced by the rendered HTML only in the returned bean, and
			// nothing is saved here.
			entityJSON.put("structure", html);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			er.setData(entityJSON);
			result = new APIResult(er);
			DashBoardUtil.getInstance().addUserAuditLog("home", "advanced", apiRequest.operation.toString(), entityJSON.optString("name"), selectedPage);
		} else if("_preview".equals(operationName)){
			// Renders any page by id through the same path as _requester_home but without the
			// user-type check, and audits it as "Preview -- name".
			Long pageId = apiRequest.entityId;
			EntityBeanObject entityJSON = (EntityBeanObject)super.get(pageId);
			String translationKeys = entityJSON.optString("translation_keys");
			JSONObject pageKeys = translationKeys.equals("") ? new JSONObject() : new JSONObject(translationKeys);
			livePageTranslationKeys = pageKeys;
			String xml = entityJSON.optString("structure");
			String html;
			LIVE_PAGE_TRANSLATION_KEYS.set(pageKeys);
			try {
				html = IntegrationUtil.getLiveContent(xml);
			} finally {
				LIVE_PAGE_TRANSLATION_KEYS.remove();
			}
			entityJSON.put("structure", html);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			er.setData(entityJSON);
			result = new APIResult(er);
			DashBoardUtil.getInstance().addUserAuditLog("ssp_customize", "advanced", apiRequest.operation.toString(), "Preview -- "+entityJSON.optString("name"), apiRequest.entityId);
		} else if("_duplicate".equals(operationName)) {
			if(!checkTupleLimit(apiRequest)) {
	    			throw new SDPAPIException(entity.getErrorCode("tuple_properties").intValue());
	    		}
			Long pageId = apiRequest.entityId;
			String tableName = "CreatorDashboard";
			EntityBeanObject entityJSON = (EntityBeanObject)super.get(pageId);
			Map<String,Object> values = new HashMap<String,Object>();
			
			// Templates with a preview_icon go through the add API, while older templates copy
			// their preview image file and insert the row directly.
			if(entityJSON.get("preview_icon") != JSONObject.NULL){ // templates with a preview icon are duplicated through the add API
				// Each duplicate appends "_1", so duplicating "Home" gives "Home_1" and
				// duplicating that gives "Home_1_1".
				values.put("name",String.valueOf(entityJSON.get("name")) + "_1");
				values.put("structure", entityJSON.get("structure"));
				values.put("is_selected", false);
				values.put("helpdesk_id", entityJSON.get("helpdesk_id")); 
				values.put("preview_icon", entityJSON.get("preview_icon"));
				JSONObject inputJson = new JSONObject(values);
				APIResult apiResult =  SDPAPIUtil.invokeAddAPI("creator_dashboard", "creator_dashboard", inputJson, ServiceDeskUtil.getInstance().getUserId(), true, true, false, false, null,false,false).result;
				apiResult.getResultJSON(EntityOperation.ADD);
				result = new APIResult(apiResult.er);
			

			} 
			else { //support for old template 
				
				String previewFile= entityJSON.optString("preview_file");
				// Traversal characters are stripped before preview_file is joined to the preview
				// folder path.
				previewFile = SecurityUtil.getInstance().removeDirectoryTraversalChars(previewFile);
				String fileName;
				String newFileName="";
				String exceptionMessage="";
				boolean fileCopied=false;
				String filePath = getPreviewImagesPath();
				File toCopy = new File(filePath+File.separator+previewFile);
				// A missing source image stops the duplicate before any file or row is created.
				if(!toCopy.exists()){
					fileName = previewFile;
					Exception e = new Exception("File "+fileName+" not found");
					throw e;
				}
				// For example "banner.jpg" becomes "banner_duplicate.png", while a preview_file
				// with no dot makes substring throw.
				String destFile = previewFile.substring(0, previewFile.lastIndexOf('.'))+"_duplicate.png";
				File newPreview = new File(filePath, destFile);
				int attIndex=0;
				attIndex = destFile.lastIndexOf(".");
				String name = destFile, ext="";
		        if(attIndex != -1) {
		        	name = destFile.substring(0, attIndex);
		        	ext = destFile.substring(attIndex);
		        }
				int j=0;
				String fileName1=destFile;
				// Collisions are numbered from zero, so if banner_duplicate.png exists the next
				// tries are banner_duplicate(0).png, then (1), and so on.
				while(newPreview.exists()){
					fileName1=name+"("+j+")"+ext;
					newPreview = new File(filePath, fileName1);
					j++;
				}
				// createNewFile claims the free name first, and copyFile then fills it with the
				// source image.
				newPreview.createNewFile();
				newFileName = newPreview.getName();
				FileUtils.copyFile(toCopy, newPreview);
				fileCopied=true;
				
				Criteria idCriteria = new Criteria(Column.getColumn(tableName, "ID"), pageId, QueryConstants.EQUAL, false);
				DataObject dobj = DataAccessUtil.getInstance().get(tableName, idCriteria);
				Row row = dobj.getFirstRow(tableName);
				Long helpdeskID = (Long) row.get("HELPDESKID");
				Row duplicatepage = new Row(tableName);
				List<String> columnNames=row.getColumns();
				Long currentTime = System.currentTimeMillis();
				// isPKColumn takes a 1-based index, hence i+1. The primary key is skipped so the
				// database assigns a new ID, and every other column is copied except the
				// overridden ones.
				for(int i=0;i<columnNames.size();i++){
					if(!(row.isPKColumn(i+1))){
						if("PAGENAME".equals(columnNames.get(i))){
							values.put(columnNames.get(i),String.valueOf(row.get(columnNames.get(i)))+"_1");
						}
						else if("PREVIEWFILE".equals(columnNames.get(i))){
							values.put(columnNames.get(i),newFileName);
						}
						else if("ISSELECTED".equals(columnNames.get(i))){
							values.put(columnNames.get(i),false);
						} else if("CREATEDBY".equals(columnNames.get(i))) {
							values.put(columnNames.get(i),ServiceDeskUtil.getInstance().getUserId());
						} else if ("CREATEDTIME".equals(columnNames.get(i))) {
							values.put(columnNames.get(i),currentTime);
						} else if ("LASTUPDATEDTIME".equals(columnNames.get(i))) {
							values.put(columnNames.get(i),currentTime);
						} else{
							values.put(columnNames.get(i),row.get(columnNames.get(i)));
						}
					}
				}
				// The duplicate has no last updater regardless of the source row.
				values.put("LASTUPDATEDBY",null);
				duplicatepage.setAll(values);
				DataObject newDobj = DataAccessUtil.getInstance().constructDataObject();
				newDobj.addRow(duplicatepage);
				// The returned DataObject carries the generated ID that is read on the next line.
				newDobj = ResourcesUtil.getInstance().update(newDobj);
				Long newId = (Long) newDobj.getFirstRow(tableName).get("ID");
				EntityBeanObject newEntityJSON = (EntityBeanObject)super.get(newId);
				newEntityJSON.remove("structure");
				// History is recorded against the source pageId, with the new and the old
				// DataObjects passed together.
				addHistoryForOperation(pageId, "add", (String)null, newDobj, dobj, null, null, newEntityJSON);
				ResourcesUtil.getInstance().update(newDobj);
				// The diff between the source and the new bean feeds the ADD system log, where
				// getSysLogInfo drops the bulky fields.
				Map fieldDiff = EntityBeanUtil.getDiff(entityJSON, newEntityJSON);
				populateSystemLog(newEntityJSON, EntityOperation.ADD, fieldDiff);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
				er.setData(newEntityJSON);
				result = new APIResult(er);
				
			}
			// The audit entry uses the source template's name and id, not the duplicate's.
			String templateName = super.getEntityDO(apiRequest.entityId).getFirstRow("CreatorDashboard").getString("PAGENAME");
			DashBoardUtil.getInstance().addUserAuditLog("ssp_customize", "advanced", apiRequest.operation.toString(), "Duplicate -- "+templateName, apiRequest.entityId);
		} else if("_select_page".equals(operationName)) {
			Criteria idCriteria;
			DataObject dobj;
			Row row;
			Boolean isselected;
				idCriteria = new Criteria(Column.getColumn("CreatorDashboard", "ID"), apiRequest.entityId, QueryConstants.EQUAL, false);
				dobj = DataAccessUtil.getInstance().get("CreatorDashboard", idCriteria);
				row = dobj.getFirstRow("CreatorDashboard");
				isselected = (Boolean) row.get("ISSELECTED");
				// Re-selecting the already selected page is rejected only when ZC_BUILDER_ENABLED
				// is "true", and the config defaults to "false".
				if(isselected && Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZC_BUILDER_ENABLED", "HOMEPAGE_CONFIG", "false"))) {
					throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", 4001);
				}
				// The name becomes "edit_select_page" for super.edit.
				apiRequest.convenienceOperationName = "edit"+apiRequest.convenienceOperationName;
				JSONObject input = new JSONObject();
				input.put("is_selected", true);
				// The request input is replaced by just is_selected=true, so no other field of the
				// template changes.
				apiRequest.inputData = InputData.getInputDataForCustomOperation(input, apiRequest.entity, apiRequest.entityId);
				super.edit(apiRequest);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
				er.addMessages(apiRequest.er.getMessages());
				result = new APIResult(er);
				String templateName = super.getEntityDO(apiRequest.entityId).getFirstRow("CreatorDashboard").getString("PAGENAME");
				DashBoardUtil.getInstance().addUserAuditLog("ssp_customize", "advanced", apiRequest.operation.toString(), 
					SDResourceBundle.getI18nMsg("sdp.requester.sethomepage")+" -- "+templateName, apiRequest.entityId);
			
		} else if("_rename".equals(operationName)){
			// Edits with the caller's own input, and the response echoes that input bean rather
			// than re-reading the row.
			apiRequest.convenienceOperationName = "edit"+apiRequest.convenienceOperationName;
			super.edit(apiRequest);
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			er.setData(apiRequest.inputData.getBeanObjectInInput());
			er.addMessages(apiRequest.er.getMessages());
			result = new APIResult(er);
			String templateName = apiRequest.inputData.getInputJSON().getJSONObject(entity.getName()).optString("name");
			DashBoardUtil.getInstance().addUserAuditLog("ssp_customize", "advanced", apiRequest.operation.toString(),
					SDResourceBundle.getI18nMsg("sdp.solutions.managetopics.actions.rename")+" -- "+templateName, apiRequest.entityId);
		}
		 else {
			return super.handleOperation(apiRequest);
		}
		return result;
	}
    
	/**
	 * Allows media values to be copied for any row and field.
	 */
	protected boolean canCopyMediaTypeValue( Row mediaDetailRow, Field referringField, Long referringEntityId ){
		return true;
	}
    
    /**
     * Non-default helpdesks get their own SSP_<helpdesk> folder. The path is relative to the
     * process working directory.
     */
    public static String getPreviewImagesPath() {
		if(!MDHSettings.getInstance().isDefaultHelpdesk(null)){
			return ".."+File.separator+"custom"+File.separator+"widgets"+File.separator+"SSP_"+MDHThreadLocal.getHelpdesk()+File.separator+"PreviewImages";
		}
		else{
			return ".."+File.separator+"custom"+File.separator+"widgets"+File.separator+"SSP"+File.separator+"PreviewImages";
		}
	}
    
      /**
       * Returns the text for translationKey in the current request's locale, or defaultText. An
       * empty key, a key with no entry, or no entry matching the locale all give defaultText. Any
       * exception, including one when no page's keys are set for the current thread, is caught and also
       * gives defaultText. The first entry whose selectedField equals Locale.toString() wins, for
       * example "fr_FR". A matching entry without a value returns "", not defaultText.
       */
      public static String getTranslatedText(String translationKey,String defaultText) {
		try {
		    String chosenLocale = ResourcesUtil.getInstance().getLocale(com.adventnet.iam.security.SecurityUtil.getCurrentRequest()).toString();
		    // An empty key skips the lookup, while a null key throws NullPointerException inside
		    // the try and yields defaultText.
		    if(!translationKey.equals("")) {
			JSONArray keys = (JSONArray) LIVE_PAGE_TRANSLATION_KEYS.get().opt(translationKey);
			if(keys != null) {
			    for(Object key : keys) {
				JSONObject transConfig = (JSONObject) key;
				String locale = transConfig.getString("selectedField");
				if(locale.equals(chosenLocale)) {
				    return transConfig.optString("value");
				}
			    }
			}  
		    } 
		} catch (Exception e) {
		    // The failure is printed to standard error, not to the instance logger, which this
		    // static method cannot reach.
		    e.printStackTrace();
		}
		return defaultText;
    }
}
