/*
 * Narrows and localizes the choices offered when another entity refers to portal type or portal
 * status records. It adds entity-specific restrictions to the parent's allowed-value criteria. It
 * also chooses which fields describe each choice and translates each choice's name through the
 * resource bundle.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MDHPortalReferEntityHandler extends CachedEntityHandler {
	public MDHPortalReferEntityHandler(Entity entity) {
		super(entity);
	}
	/**
	 * For "portaltype", the type with internal name IT is excluded. For "portalstatus" on an
	 * existing referring record, the choices depend on the current status name. New, Retired and
	 * License expired allow only themselves. Pre-Production allows Production, Retired and
	 * Pre-Production. Any other status allows Production and Retired; for example, a current
	 * "Pre-Production" gives a three-element IN list.
	 */
	public Criteria getCriteriaForAllowedValues(Entity referringEntity,Field referringField, Long referringEntityId,JSONObject thisEntityJSON, Long currentValueInDB,APIRequest apiRequest)throws Exception{
		Criteria cri = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		Criteria additionalCri = null;
		if("portaltype".equals(entity.getName())){
			additionalCri = new Criteria(Column.getColumn("HelpDeskTypeDefinition","INTERNAL_NAME"),"IT",QueryConstants.NOT_EQUAL);
		}else if("portalstatus".equals(entity.getName()) && referringEntityId != null){
			String statusName = (String)MDHSettings.getInstance().getPortalStatusDetails().get(currentValueInDB);
			String[] allowedRespValues = null;
			if("New".equals(statusName)||"Retired".equals(statusName)||"License expired".equals(statusName)){
				allowedRespValues = new String[1];
				allowedRespValues[0] = statusName;
			}else{
				if("Pre-Production".equals(statusName)){
					allowedRespValues = new String[3];
					allowedRespValues[2] = "Pre-Production";
				}else{
					allowedRespValues = new String[2];
				}
				allowedRespValues[0] = "Production";
				allowedRespValues[1] = "Retired";
			}
			additionalCri = new Criteria(Column.getColumn("HelpDeskStatusDefinition","INTERNAL_NAME"),allowedRespValues,QueryConstants.IN);
		}
		// When the parent gives no criteria, the added criteria are returned alone; for other
		// entities these stay null.
		return cri==null?additionalCri:cri.and(additionalCri);
	}

	/**
	 * Joins the names of non-internal fields that are identifiers or partial fields with commas,
	 * then drops the trailing comma and splits. For example, fields id and name give "id,name,"
	 * and then ["id","name"]. When no field qualifies, the parent's list is used.
	 */
	protected String[] getFieldsForAllowedValues()
	{
		List<Field> fieldsList = entity.getFields();
		String allowedValuesStr = "";
		for(Field field : fieldsList) {
			if(!field.isInternal()) {
				if(field.isIdentifier() || field.isPartialField()) {
					allowedValuesStr += field.getName() + ",";
				}
			}
		}
		if(!allowedValuesStr.isEmpty())
		{
			allowedValuesStr = allowedValuesStr.substring(0 , allowedValuesStr.length() - 1);
			return allowedValuesStr.split(",");
		}
		
		return super.getFieldsForAllowedValues();
	}

	/**
	 * Copies each entry of the parent's allowed values into a new list named after the referring
	 * field. Each entry's "name" is replaced with the localized message for that key.
	 */
	@Override
	public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, org.json.JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException {

		AllowedValues returnList = new AllowedValues(referringField.getName(), listInfo);
		List<HashMap<String, Object>> allowedValuesDetails = super.getAllowedValues(referringEntity, referringField, referringEntityId, params, currentValueInDB, listInfo).get();
		for(HashMap<String, Object> map : allowedValuesDetails){
			map.put("name", SDResourceBundle.getI18nMsg((String) map.get("name")));
			returnList.add(map);
		}
		return returnList;
	}
}
