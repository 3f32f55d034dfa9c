/*
 * Serves the color settings entity of the API on top of the cached entity handler. Plain add and
 * update calls are audited in handleAPICall. handleOperation answers the mark_as_active and
 * mark_as_inactive convenience calls by re-invoking the API with is_enabled set, and answers the
 * request, change and release calls by returning that module's settings. On GET, and for those
 * module calls, modifyColorJSON rewrites the stored color JSON so each value entry carries a
 * display name and entries whose id no longer resolves are dropped. getDiff and
 * getPrimaryFieldValue supply history entries built from three tracked fields and a label based on
 * the module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColorSettingsHandler extends CachedEntityHandler {
	private static Logger logger=Logger.getLogger(ColorSettingsHandler.class.getName());
	public ColorSettingsHandler(Entity entity) {
		super(entity);
	}
	/**
	 * Instance state shared by handleOperation and handleAPICall. It is set just before a
	 * convenience operation re-invokes the API, so the generic audit in handleAPICall is skipped
	 * for that call.
	 */
	boolean isConvenienceOperation = false;
	public void handleAPICall(APIRequest  apiRequest) throws Exception
	{
		super.handleAPICall(apiRequest);
		// Only plain ADD and UPDATE calls are audited here, and the input must hold the entity
		// object. A missing "module" string is audited as empty. Convenience operations write their
		// own entry at 99.
		if(isConvenienceOperation == false && apiRequest.convenienceOperationName == null 
			&& (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE)) {
			DashBoardUtil.getInstance().addUserAuditLog(entity.getName(), apiRequest.inputData.getInputJSON().getJSONObject(entity.getName()).optString("module") , apiRequest.operation.toString(), null, apiRequest.entityId);
		}
		// Reset after every call, audited or not, so a flag left over from one convenience call
		// cannot suppress the audit of a later plain call.
		isConvenienceOperation = false;
	}

	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj)
			throws Exception {
		EntityBeanObject colorSettingsObj = super.convertToJSON(apiRequest, dobj);
		// Only GET responses are rewritten. The module value is read with toString, so the bean
		// must carry a module whenever it carries color_json.
		if (EntityOperation.GET.equals(apiRequest.operation)) {
			if (colorSettingsObj != null && colorSettingsObj.has("color_json") ) {  
				JSONObject color_json =   modifyColorJSON(new JSONObject(colorSettingsObj.getString("color_json")), apiRequest.userId, colorSettingsObj.get("module").toString()); 
				if(color_json != null){
					colorSettingsObj.put("color_json", color_json.toString());
				}
			}
		}
		return colorSettingsObj;
	}

	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		APIResult result = null;
		String convenienceOperationName=apiRequest.convenienceOperationName;
		Long entityId = apiRequest.entityId;
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		EntityMessages em = new EntityMessages();
		if ("mark_as_active".equals(convenienceOperationName) || "mark_as_inactive".equals(convenienceOperationName)) {
			// A null id skips all work and yields an empty response with no message.
			if(entityId != null){
				DataObject colorSettingsObj = getColorSettingsObj(entityId);
				if(colorSettingsObj != null){
					String entityName = entity.getName();					
					// The current bean is fetched in full, so the re-invoked call sends every
					// field back as stored except is_enabled.
					JSONObject inputData = SDPAPIUtil.getEntityBeanObject(entityName, entityId); 
					
					boolean isEnabledFieldvalue = false;
					if ("mark_as_active".equals(convenienceOperationName)){
						isEnabledFieldvalue = true;
					}
					else {
						isEnabledFieldvalue = false;
					}
					
					inputData.put("is_enabled", isEnabledFieldvalue);
					// Set before the nested call so the generic ADD/UPDATE audit is not written a
					// second time.
					isConvenienceOperation = true;
					SDPAPIUtil.invokeAPICall(entityName, entityId, apiRequest.operation, inputData, null, true, null);	
					// The audit entry is written here with the convenience operation name, because
					// the generic audit is suppressed by the flag.
					DashBoardUtil.getInstance().addUserAuditLog(entity.getName(), inputData.optString("module"), apiRequest.operation.toString(), convenienceOperationName, entityId);
				}			
				else {
					// An unknown id gives a FAILED message naming the localized color settings
					// label instead of an error.
					String lc = SDPAPIUtil.getI18NString("sdp.colorsettings");
					em.addLocalizedMesasge(MessageType.FAILED, "common.invalid.field.error.msg", new String[]{lc});
					er.addMessages(em);
				}
			}			
			result=new APIResult(er);
		}
		else if(("request").equals(convenienceOperationName) || ("change").equals(convenienceOperationName) || "release".equals(convenienceOperationName)){
			// Looks up cached rows with the operation name against the module field. Only the
			// first match is returned, and it is returned with the same name rewriting as a GET.
			JSONArray color_settingsArray = super.getPartialData(new String[]{convenienceOperationName}, "module");
			if(color_settingsArray.length() > 0){
				JSONObject colorSettingsObj = color_settingsArray.getJSONObject(0);
				if(colorSettingsObj != null && colorSettingsObj.has("color_json")) {  
					JSONObject color_json =   modifyColorJSON(new JSONObject(colorSettingsObj.getString("color_json")),  apiRequest.userId, convenienceOperationName); 
					if(color_json != null){
						colorSettingsObj.put("color_json", color_json.toString());
					}
				}
				er.setData(colorSettingsObj);
				er.addMessages(em);
			}
			else {
				String lc = SDPAPIUtil.getI18NString("sdp.colorsettings");
				em.addLocalizedMesasge(MessageType.FAILED, "common.invalid.field.error.msg", new String[]{lc});
				er.addMessages(em);
			}
			result=new APIResult(er);
		}
		else {
			result = super.handleOperation(apiRequest);
		}
		if(result != null){
			// Copies the response onto the request so code that later holds the request sees the
			// same result.
			apiRequest.er = result.er;
		}
		return result;
	}
	@Override
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject,
			List<FieldDiff> historyDiffValues) throws Exception {
		// Builds the history label from the module column. For example, module "change" gives
		// "change color settings".
		Row colorRow=dataObject.getRow("COLOR_SETTINGS");
        String module= (String)colorRow.get("MODULE");
        String name  = module+" color settings";
		return name;
	}
	@Override
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo)
			throws Exception {
		List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
		// When either snapshot is null, no history is produced and an empty list is returned.
		if(newdo != null && olddo != null) {
			List<Field> list = EntityFields.getFields(entity);
			for(Field field : list) {
				// Only these three fields are compared. Changes to any other column never appear
				// in the history.
				if(field.getName().equals("color_json") || field.getName().equals("is_enabled") || field.getName().equals("tech_personalized")){
					Object oldVal = olddo.getFirstValue(field.getTableName(), field.getColumnName());
					Object newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
					String fieldOrColName = null;
					if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
						fieldOrColName = getColumnNameForHistoryDiff(field);
						historyDiffValues.add(new FieldDiff(fieldOrColName, oldVal, newVal));
					}
				}
			}
		}
		return historyDiffValues;
	}
	private DataObject getColorSettingsObj(Long colorSettingsId) throws Exception{ 
		DataObject colorSettingsObj = null; 
		
		try{ 
			// Selects only the id, enabled flag, personalization flag and module for the single
			// row matching the id.
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("COLOR_SETTINGS")); 
			sql.addSelectColumn(Column.getColumn("COLOR_SETTINGS", "COLOR_SETTINGSID"));     
			sql.addSelectColumn(Column.getColumn("COLOR_SETTINGS", "ISENABLED"));       
			sql.addSelectColumn(Column.getColumn("COLOR_SETTINGS", "TECHPERSONALIZED"));       
			sql.addSelectColumn(Column.getColumn("COLOR_SETTINGS", "MODULE")); 
			
			sql.setCriteria(new Criteria(   Column.getColumn("COLOR_SETTINGS", "COLOR_SETTINGSID"), colorSettingsId, QueryConstants.EQUAL));  
			
			
			colorSettingsObj = ResourcesUtil.getInstance().get(sql);
		 
		} 
		catch(Exception e){ 
			// A failed query is logged and turned into a null result, which handleOperation
			// reports as an invalid id.
			e.printStackTrace(); 
		} 
		return colorSettingsObj; 
	} 
	
	public JSONObject modifyColorJSON(JSONObject color_json,Long userId, String moduleName) throws Exception{
		
		try{
			// Settings without other_settings are returned untouched. If the rewrite throws
			// anywhere, the catch below logs it and the input object is returned without its
			// other_settings replaced.
			if(color_json.has("other_settings")){
				JSONArray other_settings = color_json.getJSONArray("other_settings");
				
				JSONArray new_other_settings = new JSONArray();
				int other_settings_len = other_settings.length();
				
				// The criterion field is read only from the first entry and applied to all
				// entries. An empty array throws here and falls into the catch.
				String critField = other_settings.getJSONObject(0).getString("field");

				if("emergency".equals(critField)) { // No name to field values for emergency. No changes in color_json.
				}
				else {
					Map critFieldValTable = null;
					HashMap queuesMap = null;
					
					// Groups resolve through the queue map, with deleted queues included. Every
					// other field resolves through a definition lookup, which can be empty.
					if(!"group".equals(critField))
						critFieldValTable = this.getCritFieldValTable(critField);
					else
						queuesMap = this.getAllQueuesWithSite();
									
					for(int i=0; i<other_settings_len; i++){
						
						JSONObject object = other_settings.getJSONObject(i);
						
						JSONArray colorValues = object.getJSONArray("values");
						JSONArray newColorValues = new JSONArray();
						
						int colorValues_len = colorValues.length();
						for(int j=0; j<colorValues_len; j++){
							JSONObject colorFieldObj = colorValues.getJSONObject(j);
							
							
							String fieldId  = colorFieldObj.get("id").toString();
							
							boolean isIdExists = false;
							String name = null;
							
							// Id "0" is always kept and named with the user's localized "not
							// assigned" label.
							if ("0".equals(fieldId)) {
								SDResourceBundle bnd = new SDResourceBundle(userId);
								name = bnd.getString("sdp.common.notassigned");
								// To ignore deletion of non-assigned group entry
							}
							
							// Ids are parsed as Long. A non-numeric id throws and ends the whole
							// rewrite through the catch.
							if(!"group".equals(critField) && critFieldValTable != null && critFieldValTable.containsKey(new Long(fieldId))){
								isIdExists =  true;
								
								name = (String)critFieldValTable.get(new Long(fieldId));
							}
							else if("group".equals(critField) && queuesMap.containsKey(new Long(fieldId))) {
								isIdExists = true;
								
								name = ((StringBuffer) queuesMap.get(new Long(fieldId))).toString();
							}
							
							// Release module stage entries are always kept
							if("release".equals(moduleName) && "stage".equals(critField)){ 
								isIdExists = true;
								
								name = (String) critFieldValTable.get(new Long(fieldId));
							}
							
							// Example: with priority and values 0, 5 and 9, where the table holds
							// only 5, the result keeps 0 (not assigned) and 5 (its table name) and
							// drops 9.
							if(isIdExists || "0".equals(fieldId)){
								
								colorFieldObj.put("name",name);
								newColorValues.put(colorFieldObj); // Copying only valid entry into new array. 
							}
						}	
						
						// Each entry keeps its other keys. Only its values array is replaced by
						// the filtered one.
						object.put("values",newColorValues);
						new_other_settings.put(object);
					}
					
					color_json.put("other_settings",new_other_settings);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return color_json;
	}
	
	private Map getCritFieldValTable(String critField) throws Exception{
		
		
		// Empty table for fields without a definition lookup
		Hashtable critFieldValTable = new Hashtable();
		
		// Each known field returns its own id-to-name map. Unknown fields get the empty table, so
		// every non-zero id is dropped for them.
		if("priority".equals(critField)) return WorkOrderUtil.getInstance().priorityDefinition(null, true);
		if("status".equals(critField)) return WorkOrderUtil.getInstance().statusDefinition(null, true);
		if("category".equals(critField)) return WorkOrderUtil.getInstance().categoryDefinition(null,true);
		if("impact".equals(critField)) return SDUtil.impactDefinition(null, true);
		if("urgency".equals(critField)) return  SDUtil.urgencyDefinition(null, true);
		if("risk".equals(critField)) return  SDUtil.riskDefinition(null, true);
		if("change_type".equals(critField)) return  AccessTheChange.getAllChangeTypeDefinition();
		if("stage".equals(critField)) return  AccessTheChange.getInstance().getAllStageDefinition(); //Datas are fetched from stageDefinition
		
		return critFieldValTable;
	}
	
	private HashMap getAllQueuesWithSite() throws Exception{

		HashMap queuesMap = new HashMap();
		try{
			// Starts from the queue map built with "-" as separator, then adds the deleted queues
			// so settings still name groups that were removed.
			queuesMap =  QueueUtil.getInstance().getAllQueuesWithSite("-");
			
			DataObject allQueuesDObj = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
			Map siteMap = ServiceDeskUtil.getInstance().getAllSite(false);
			// Selects only the deleted queues from the cached queue data.
			Criteria queueCriteria = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.EQUAL);
			Iterator inactiveGroupsItr   = allQueuesDObj.getRows("QueueDefinition", queueCriteria);

			while (inactiveGroupsItr.hasNext()) {
				
				Row groupRow = (Row) inactiveGroupsItr.next();
	                
				Long queueId = (Long)groupRow.get("QUEUEID");
				Long siteId = (Long)groupRow.get("SITEID");
				String queueName = (String)groupRow.get("QUEUENAME");
				
				String siteName = null;
				
				if(siteId != null){
					siteName = (String) siteMap.get(siteId);
				}
				
				// Deleted queues are labelled "queue-site", or just the queue name when the site
				// is missing or unknown, and stored as a StringBuffer to match the cast in
				// modifyColorJSON.
				StringBuffer temp = new StringBuffer();
				
				if (siteName != null) {
					temp.append(queueName).append("-").append(siteName);
				} else {
					temp.append(queueName);
				}
				
				queuesMap.put(queueId,temp);
	        }
		}
		catch(Exception e){
			// On failure, whatever map was built so far is returned, either the empty initial map
			// or a partially filled one.
			e.printStackTrace();
		}
		
		return queuesMap;
	}
}
