/*
 * Serves module records on top of the cached entity handling, which it extends in two places. When
 * listing allowed values for the "fields" reference, it narrows them to column aliases of the
 * request's category, and further to the ids or names given in the input. Once the parent check
 * passes, it keeps GET requests allowed but refuses other operations on records whose creator is
 * the system user.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleHandler extends CachedEntityHandler {

	public ModuleHandler(Entity entity) {
		super(entity);
		
	}

	/**
	 * The category whose modules this handler serves; none for the modules of every category.
	 */
	protected String getCategoryName() {
		return null;
	}

	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if(referringField.getName().equals("fields")) {
			// catId stays null when there is no request, and the CATEGORY_ID criterion is still
			// built with it and merged.
			Long catId = (apiRequest != null)?apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject("category").getId():null;
			Criteria catCrit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), catId, QueryConstants.EQUAL);
			crit = SDPAPIUtil.mergeCriteria(crit, catCrit);
			Field identifierField = EntityFields.getIdentifierField(referEnt);
			Field nameField = EntityFields.getFieldByName(referEnt, "name");
			
			// JSONObject.NULL means no list was given, so only the category criterion narrows the
			// result.
			JSONArray inputUdfArray = (JSONArray) referEntData;
			if(!JSONObject.NULL.equals(inputUdfArray)) {
				int len = inputUdfArray.length();
				List<Long> idList = new ArrayList<>();
				List<String> nameList = new ArrayList<>();
				for(int i=0; i<len; i++) {
					com.calvodex.sdpod.v3api.bean.EntityBeanObject udfBean = (com.calvodex.sdpod.v3api.bean.EntityBeanObject) inputUdfArray.getJSONObject(i);
					Long thisEntityId = udfBean.getId();
					// Each entry matches by id when it has one, otherwise by name; entries with
					// neither are skipped.
					if(thisEntityId != null) {
						idList.add(thisEntityId);
					}
					else if(!udfBean.isNull(nameField)) {
						nameList.add(udfBean.getString(nameField.getName()));
					}
				}
				Criteria crit1 = null;
				if(!idList.isEmpty()) {
					crit1 = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), idList.toArray(), QueryConstants.IN);
				}
				if(!nameList.isEmpty()) {
					// crit1 may still be null here when no ids were given, so the name criterion
					// can stand alone.
					crit1 = SDPAPIUtil.mergeCriteria(crit1, new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), nameList.toArray(), QueryConstants.IN), false);
				}
				// Example: input [{id:5},{name:"Cost"}] gives id IN (5) merged with name IN
				// ("Cost"), then merged with the category criterion.
				crit = SDPAPIUtil.mergeCriteria(crit, crit1);
			}
			
		}
		
		return crit;
	}
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, com.calvodex.sdpod.v3api.bean.EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		boolean isAuthorized = super.isAuthorized(info, definedRoles, bean, apiRequest);
		if (isAuthorized && bean != null) {
			// A missing creator gives null, and equals(null) is false by the Object contract, so
			// such records stay authorized.
			Long createdBy = bean.isNull("created_by") ? null : bean.getEntityBeanObject("created_by").getId();
			// Only the parent check's true result is ever narrowed here; a false from it is never
			// overturned.
			isAuthorized = info.originalEntityOperation == EntityOperation.GET || !ServiceDeskUtil.getInstance().getSystemUser().equals(createdBy);
		}
		return isAuthorized;
	}
}
