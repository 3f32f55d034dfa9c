/*
 * Reshapes workflow_action records for API output so that each action shows readable names and
 * values for its own type only. transformEntityJSON sends FieldUpdate actions to
 * transformFieldUpdateAction and Task actions to getRefEntityValueFilled, then always calls
 * removeOtherActionTypeFields. For field updates, the rows can first be fetched by an internal
 * GET. Each row's dotted name is then resolved against the action's module entity, and
 * display_name and display_value are filled using getLookupValue, getArrayLookupValues or the UDF
 * helpers. Rows whose UDF no longer exists, or whose array lookup resolves nothing, are dropped.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.I18NUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionEntityTransformer extends EntityTransformer{
	public ActionEntityTransformer(Entity entity) {
		super(entity);
	}
	/**
	 * A logger held per instance; getRefEntityValueFilled uses it to log fetch and fill failures
	 * at INFO level and then carry on.
	 */
	Logger logger = java.util.logging.Logger.getLogger(getClass().getName());

	@Override
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception{
		super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		// Beans of any other entity leave this method untouched, so the action-type keys are not
		// stripped for them either.
		Entity entity = Entity.getByName(entityJSON.getEntityOrRelationName());
		if(entity==null || !entity.getName().equals("workflow_action")){
			return;
		}
		// The bean must carry a type object with a name, otherwise getJSONObject throws; the name
		// is matched case-insensitively.
		String actionType = entityJSON.getJSONObject("type").getString("name");
		if("FieldUpdate".equalsIgnoreCase(actionType)){
			transformFieldUpdateAction(entityJSON,listInfo,additionalInfo,navInfo);
		}else if(entityJSON.getJSONObject("type").getString("name").equalsIgnoreCase("Task")){
			// For Task actions, the nested task bean is passed with the wftask entity so that its
			// referenced objects get their names.
			EntityBeanObject taskBean = entityJSON.getEntityBeanObject(EntityFields.getFieldByName(entity, "task"));
			Entity refEntity =Entity.getByName("wftask");
			getRefEntityValueFilled(taskBean,refEntity);
		}
		// This runs after the type-specific step for every action type, so the FieldUpdate and
		// Task data filled above is kept and the other types' keys are removed.
		removeOtherActionTypeFields(actionType,entityJSON);
	}

	private void transformFieldUpdateAction(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)
			throws Exception {
		Entity detailsEntity = Entity.getByName("wffieldupdate");
		Field displayValueField = EntityFields.getFieldByName(detailsEntity, "display_value");
		Field displayNameField = EntityFields.getFieldByName(detailsEntity, "display_name");

		// The field_update Field of the action entity held by the superclass; it is the key the
		// row array is read from and written to.
		Field fields = EntityFields.getFieldByName(entity, "field_update");
		if(listInfo != null && listInfo.getRequiredFields()!= null){
			// Rows are only fetched when the caller lists field_update among its required fields;
			// otherwise whatever array the bean already holds is processed.
			if(listInfo.getRequiredFields().contains("field_update")){
				Long actionId = entityJSON.getId();
				// Get field_update fields by calling internal APIs.
				JSONObject listinfo = new JSONObject();
				// The query takes the first 100 rows sorted by id and filtered on action.id, and
				// asks only for id, name and value; rows beyond 100 are not fetched.
				listinfo.put("start_index",1);
				listinfo.put("row_count",100);
				listinfo.put("sort_field","id");
				JSONObject search= RuleParser.getCriteriaObject("action.id",actionId,0);
				listinfo.put("search_criteria",search);
				JSONArray fieldsRequired = new JSONArray( new String[] {"id","name","value"});
				listinfo.put("fields_required",fieldsRequired);
				APIResult apiResult = WorkflowSDPODAPIUtil.getAPIResultFormJSON(null, EntityOperation.GET, detailsEntity.getName(), null, null, listinfo);
				// If the GET does not succeed, the bean keeps its existing field_update value.
				if(apiResult.er.getFinalStatus()==MessageType.SUCCESS){
					JSONObject resp = apiResult.getResultJSON(EntityOperation.GET);
					entityJSON.put(fields, resp.getJSONArray(detailsEntity.getPluralName()));
				}
			}
		}
		// The action's module decides which entity the row names are looked up in.
		String moduleName = entityJSON.getJSONObject("module").getString("name");
		Entity moduleEntity = Entity.getByName(moduleName);
		JSONArray fieldsArr = entityJSON.optJSONArray(fields);
		if(fieldsArr != null && fieldsArr.length() > 0){
			for(int i=0;i<fieldsArr.length();i++){
				EntityBeanObject field = (EntityBeanObject)fieldsArr.getJSONObject(i);
				// A row name is a dot path; for "a.b", fieldName becomes "a", and the later
				// segments are used by the UDF, group and standalone-CRUD branches.
				String[] fnames = field.optString("name").split("\\.");
				String fieldName = fnames[0];
				Field entityField = EntityFields.getFieldByName(moduleEntity,fieldName); 
				Entity refEntity = entityField.getRefEntity();
				FieldType fieldType = entityField.getFieldType();
				String value = field.getString("value");
				String displayVal = null;
				if(entityField.isUDFFieldHolder()){
					String udfKey = field.optString("name").split("\\.")[1];
					Object dynamicField = UDFValueHandler.getDynamicField(entityField, udfKey);
					// The UDF key is unknown, so the row is removed and i is stepped back, so the
					// row that shifts into slot i is not skipped.
					if(dynamicField == null){
						fieldsArr.remove(i);
						i--;
						continue;
					}

					JSONArray udfAllowedValues;
					// For release, the allowed values come from the workflow utility; every other
					// module reads them from the dynamic field itself.
					if(moduleName.equals("release")){
						udfAllowedValues=WorkflowSDPODAPIUtil.getAllowedValuesForUDF(((DynamicField)dynamicField).getName(), moduleName);
					}else{
						udfAllowedValues = ((DynamicField)dynamicField).getAllowedValues();
					}
					field.put(displayNameField, ((DynamicField)dynamicField).getDisplayValue());
					// Rows that have allowed values are finished here: multi-select values are
					// filtered, the display text comes from the allowed list, and continue skips
					// the generic type handling. display_name was already set above.
					if(udfAllowedValues != null && udfAllowedValues.length() > 0){
						value = getValidatedValues((DynamicField)dynamicField,value,udfAllowedValues);
						field.put("value",value);
						displayVal = getUDFLookupValue((DynamicField)dynamicField,value,udfAllowedValues);
						field.put(displayValueField,displayVal);
						continue;
					}else{
						// With no allowed values, the row falls through to the generic handling
						// using the UDF's own type.
						fieldType = ((DynamicField)dynamicField).getFieldType();
					}
				}else if(entityField.isGroupHolder()){
					// For a group holder, the last path segment names the real module field, so
					// "x.y" resolves "y" together with its ref entity and type.
					fieldName = fnames[fnames.length-1];
					entityField = EntityFields.getFieldByName(moduleEntity,fieldName); 
					refEntity = entityField.getRefEntity();
					fieldType = entityField.getFieldType();
				}
				else if(entityField.isStandaloneCRUD()){
					// The type comes from the referenced entity's field named by the last segment,
					// while refEntity stays the holder's reference.
					fieldType = EntityFields.getFieldByName(refEntity, fnames[fnames.length-1]).getFieldType();
				}
				if(fieldType != null){
					boolean isArrayVal = false ;
					if(fieldType == FieldType.REFERED_FIELD){
						if(refEntity != null) {
							// A bracketed value is a list of ids. For "[3,5]" where only 5
							// resolves, value becomes "[5]" and display becomes that record's
							// name; "[]" means nothing resolved, and the row is dropped.
							if(value.startsWith("[")){
								isArrayVal = true;
								JSONObject obj = getArrayLookupValues(refEntity.getName(), value);
								displayVal = obj.optString("display_value"); value = obj.optString("value");
								if ("".equals(value.substring(1,value.length()-1))){
									fieldsArr.remove(i);
									i--;
									continue;
								}
							}
							else {
								displayVal =  getLookupValue(refEntity.getName(), value);
							}
						}
					}else if(fieldType == FieldType.DATE){
						// DATE and DATETIME values are epoch numbers formatted for the logged-in
						// user; a non-numeric value throws NumberFormatException out of the
						// method.
						displayVal = ServiceDeskUtil.getDateAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-");
					}else if(fieldType == FieldType.DATETIME){
						displayVal = ServiceDeskUtil.getTimeAsString(APIContext.getLoggedInUserId(), Long.valueOf(Long.parseLong(value.toString())), "-");
					} else if(fieldType == FieldType.BOOLEAN){
						// Only the exact string "true" maps to the true label; any other value
						// shows as false.
						displayVal = SDResourceBundle.getI18nMsg("true".equals(value) ? "sdp.common.true" : "sdp.common.false");
					} else if(fieldType == FieldType.HTML){
						displayVal = value.trim();
					}else{
						displayVal = value;
					}
					field.put(displayValueField,displayVal);
					if(isArrayVal) {
						// The brackets are stripped so the stored value becomes a plain comma
						// list, e.g. "[5]" becomes "5".
						field.put("value", value.substring(1,value.length()-1));
					}

				}
				// UDF rows got their display_name from the dynamic field earlier.
				if(!entityField.isUDFFieldHolder()){
					field.put(displayNameField, getI18NFieldName(moduleEntity, entityField));
				}
			}
		}
	}
	/**
	 * The change module uses the field's own display value and falls back to its name; other
	 * modules use the I18NUtil lookup.
	 */
	private String getI18NFieldName(Entity moduleEntity, Field entityField) {
		if("change".equals(moduleEntity.getName())){
			return entityField.getDisplayValue() == null ? entityField.getName() : entityField.getDisplayValue();
		}
		return I18NUtil.getI18NFieldName(moduleEntity.getName(), entityField.getName());
	}

	/**
	 * Loads the full refEntity record by the bean's id and, for each REFERED_FIELD whose nested
	 * object in the bean lacks a name, copies the name from the full record. A failed or null
	 * fetch leaves the bean unchanged.
	 */
	private void getRefEntityValueFilled(EntityBeanObject entityBean,Entity refEntity) {
		JSONObject fullEntityJSON = null;
		try {
			fullEntityJSON = WorkflowActionUtil.doInternalAPICall(refEntity, entityBean.getId());
		} catch (Exception e1) {
			logger.log(Level.INFO, "Exception in fetching full bean object for entity in ActionEntityTransformer");
		}
		if(fullEntityJSON == null){
			return;
		}
		List<Field> referedFields = EntityFields.getFieldsByType(refEntity,FieldType.REFERED_FIELD);
		if(referedFields != null && referedFields.size() > 0){
			Iterator<Field> refEntityFieldsIter = referedFields.iterator();
			while(refEntityFieldsIter.hasNext()){
				Field referedField = refEntityFieldsIter.next();
				if(entityBean.has(referedField.getName())){
					try{
						EntityBeanObject refBean = Entity.getByName(referedField.getRefEntityName()).getBeanObject((JSONObject) entityBean.get(referedField.getName()));
						if(!refBean.has("name")) {
							EntityBeanObject fullRefBean = Entity.getByName(referedField.getRefEntityName()).getBeanObject((JSONObject) fullEntityJSON.get(referedField.getName()));
							if(fullRefBean.has("name")) {
								refBean.put("name", fullRefBean.get("name"));
								// The patched reference is written back under its Field; a failure
								// on one field is logged and the loop goes on to the next.
								entityBean.put(referedField, refBean);
							}
						}
					}catch(Exception e){
						logger.log(Level.INFO, "Exception while filling name for reffered fields Ids");
					}
				}
			}
		}
	}

	/**
	 * Removes the payload key of every action type except the current one, matching
	 * case-insensitively; an unrecognised type removes all seven keys.
	 */
	private void removeOtherActionTypeFields(String actionType,EntityBeanObject entityJSON) {
		if(!actionType.equalsIgnoreCase("fieldupdate")){
			entityJSON.remove("field_update");
		}
		if(!actionType.equalsIgnoreCase("notification")){
			entityJSON.remove("notification");
		}
		if(!actionType.equalsIgnoreCase("task")){
			entityJSON.remove("task");
		}
		if(!actionType.equalsIgnoreCase("CustomFunction")){
			entityJSON.remove("custom_function");
		}if(!actionType.equalsIgnoreCase("abort")) {
			entityJSON.remove("abort");
		}if(!actionType.equalsIgnoreCase("invokeurl")){
			entityJSON.remove("invokeurl");
		}if(!actionType.equalsIgnoreCase("webhook")){
			entityJSON.remove("webhook");
		}
	}

	/**
	 * Resolves one reference id to a display string, or returns null when the record is inactive,
	 * nameless, or any step throws (the exception is logged as a warning).
	 */
	private String getLookupValue(String refEntity, String value){
		Entity fieldEntity = Entity.getByName(refEntity);
		Field inactiveField = APIFrameworkUtil.getInactiveField(fieldEntity);
		try {
			// The tokenizer loop parses every comma-separated token as a long, so a non-numeric
			// value throws here and ends in the catch with null.
			StringTokenizer tokens=new StringTokenizer(value, ",");
			Long[] entityIds = new Long[tokens.countTokens()];
			int i=0;
			while (tokens.hasMoreTokens()) {
				entityIds[i] = Long.parseLong(tokens.nextToken().trim());
				i++;
			}

			// udf_field references are shown as their raw value with no lookup.
			if(fieldEntity.getName().equals("udf_field")){
				return value;
			}
			JSONObject obj;
			// Site id "0" has no record and is shown as the localized no-site label.
			if(fieldEntity.getName().equals("site") && value.equals("0")){
				obj = new JSONObject().put("id", value).put("name", SDResourceBundle.getI18nMsg("common.site.nosite"));
			}else{
				DefaultEntityHandler handler =  (DefaultEntityHandler) EntityLocator.getEntityHandler(fieldEntity);
				// subcategory and item need the full record for the parent chain built below;
				// other entities only need partial data.
				if("subcategory".equals(refEntity)||"item".equals(refEntity)){
					obj = handler.get(Long.valueOf(value));
				}else{
					obj = handler.getPartialData(Long.valueOf(value));
				}
			}

			// If the entity has an inactive flag and the record has it set, null is returned, so
			// array lookups drop that id.
			if(obj != null && !(inactiveField != null && obj.optBoolean(inactiveField.getName())) ){
				if(obj.has("name")){
					String name = obj.getString("name");
					if("group".equals(refEntity)){
						if(!obj.isNull("site")){
							DefaultEntityHandler siteHandler =  (DefaultEntityHandler) EntityLocator.getEntityHandler(Entity.getByName("site"));
							JSONObject siteObj = siteHandler.getPartialData(Long.valueOf(obj.optJSONObject("site").optLong("id")));
							// Parents are appended after a « separator: a group shows "Group «
							// Site", a subcategory "Sub « Category", and an item "Item « Sub «
							// Category".
							name += " "+'\u00ab'+" "+siteObj.optString("name");
						}
					} else if("subcategory".equals(refEntity)) {
						name += " "+'\u00ab'+" "  +obj.optJSONObject("category").optString("name");
					} else if("item".equals(refEntity)) {
						JSONObject subcategory = obj.optJSONObject("subcategory");
						EntityBeanObject subcategoryBean = SDPAPIUtil.getEntityBeanObject("subcategory", subcategory.getLong("id"));
						name += " "+'\u00ab'+" "  +subcategoryBean.optString("name") +" "+'\u00ab'+" " +subcategoryBean.getJSONObject("category").getString("name");
					}
					return name;
				}else if(obj.has("display_name")){
					return obj.getString("display_name");
				}
			}else{
				return null;
			}
		} catch(Exception ex) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failure in resolving display value for Field Update action", ex);
		}
		return null;
	}

	/**
	 * Multi-select values get the field type's text formatting; any other value is matched against
	 * allowed-value ids and gets the matching name, or null if there is no match.
	 */
	private String getUDFLookupValue(Field field,String value,JSONArray allowedValues) throws Exception{
		if(FieldType.MULTI_SELECT.equals(field.getFieldType()) && value != null){
			return FieldType.MULTI_SELECT.getTextFormattedValueForHistoryOrMail(value, field) + "";
		}

		for(int i=0;i<allowedValues.length();i++){
			JSONObject allowedValue = allowedValues.getJSONObject(i);
			if(value.equals(allowedValue.getString("id"))){
				return allowedValue.getString("name");
			}
		}
		return null;
	}


	/**
	 * For multi-select fields, value is JSON array text, and only entries whose string is among
	 * the allowed values' value keys are kept, in their original order. For example, ["a","z"]
	 * with allowed a and b gives ["a"]. Other types are returned unchanged.
	 */
	private String getValidatedValues(Field field,String value,JSONArray allowedValues) throws Exception{
		if(FieldType.MULTI_SELECT.equals(field.getFieldType()) && value != null && allowedValues != null){
			Set<String> pickSet =  new HashSet<>();
			for(int i=0;i<allowedValues.length();i++){
				pickSet.add(allowedValues.getJSONObject(i).getString("value"));
			}
			JSONArray valArr = new JSONArray(value + "");
			JSONArray validatedArray = new JSONArray();
			for(int i=0;i<valArr.length();i++){
				String pickVal = valArr.getString(i);
				if(pickSet.contains(pickVal)){
					validatedArray.put(pickVal);
				}
			}
			return validatedArray.toString();
		}else{
			return value;
		}
	}
	
	/**
	 * Drops the first and last characters, splits on commas and looks up each id. It returns value
	 * as a bracketed list of the ids that resolved and display_value as their names joined by
	 * commas; if nothing resolved, value is "[]".
	 */
	private JSONObject getArrayLookupValues(String refEntityName, String value) {
		value = value.substring(1,value.length()-1);
		String[] valuesToDisp = value.split(",");
		StringBuilder sb = new StringBuilder();

		StringBuilder valueSB = new StringBuilder();
		valueSB.append("[");
		int valueCnt = 0;
		for (int k=0;k<valuesToDisp.length;k++){
			String val = getLookupValue(refEntityName,valuesToDisp[k]);
			if (val !=null && !"".equals(val)){
				 // The comma is written before every entry except the first one kept, so skipped
				 // ids leave no empty slots.
				 if (valueCnt != 0){
					 sb.append(",");
					 valueSB.append(",");
				 }
				sb.append(val);
				valueSB.append(valuesToDisp[k]);
				valueCnt++;
			}

		}
		valueSB.append("]");
		value = valueSB.toString();
		value.isEmpty();


		JSONObject obj = new JSONObject();
		obj.put("value",value);
		obj.put("display_value",sb.toString());
		return obj;

	}
}
