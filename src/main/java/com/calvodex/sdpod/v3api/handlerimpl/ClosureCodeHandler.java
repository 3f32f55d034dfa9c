/*
 * Limits access to closure codes that belong to the release module, and leaves codes of other
 * modules to the base cached handler. Select queries and per-record authorisation both hide
 * release codes unless the release module is enabled and the request is absent or made by an
 * SDAdmin user. Allowed-value lookups from a release narrow the choice to release codes. License
 * checks combine the base result with a check on the closure code's module, and system-log entries
 * for release codes are tagged with their own sub-module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClosureCodeHandler extends CachedEntityHandler{
	
	public ClosureCodeHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit,Entity referringEntity,Field referringField,Long referringEntityId,JSONObject thisEntityJSON,ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception{
		// For a release referrer, the criteria are narrowed to codes whose MODULEID equals the
		// release module id, ANDed with any given criteria. Other referrers get the criteria back
		// unchanged, which may be null.
		if(referringEntity.getName().equals("release")) {
			Criteria moduleCrit = new Criteria(Column.getColumn("ClosureCode", "MODULEID"), SDModuleUtil.getModuleDetails("release").getId(), QueryConstants.EQUAL);
			crit = crit==null?moduleCrit:crit.and(moduleCrit);
		}
		return crit;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
			super.applyScopingRulesForSelectQuery(query, apiRequest);
			// The exclusion is ANDed after the base scoping. For example, with release enabled but
			// a non-admin user, release closure codes are filtered out. With release disabled,
			// they are filtered out for everyone.
			if( !(ServiceDeskUtil.getInstance().isModuleEnabled("release") && ( apiRequest==null || apiRequest.isUserInRole("SDAdmin") )) ) {
				Criteria crit = new Criteria(Column.getColumn("ClosureCode", "MODULEID"), SDModuleUtil.getModuleDetails("release").getId(), QueryConstants.NOT_EQUAL); //No I18N
				query.setCriteria(query.getCriteria()==null?crit:query.getCriteria().and(crit));
			}
	}
	
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		// Every return ANDs the base result, so this override can only narrow it, never grant
		// access the base refused.
		boolean isAllowed = super.isApiAllowedForCurrentLicense(apiRequest);
		try {
			// For ADD, the module comes from the input's closure_code.module, by name or else by
			// looking the id up. Input without a module falls back to the base result.
			if(EntityOperation.ADD.equals(apiRequest.operation)) { //Add operation is allowed only based on the selected module
				JSONObject currentBean = apiRequest.inputData.getInputJSON();
				if(currentBean != null && currentBean.has("closure_code") && currentBean.getJSONObject("closure_code").has("module")) { //No I18N
					JSONObject moduleObj = currentBean.getJSONObject("closure_code").getJSONObject("module"); //No I18N
					if(moduleObj.has("name")) { //No I18N
						return isAllowed && SDPAPIUtil.validateLicenseForEntity(moduleObj.getString("name")); //No I18N
					}
					else if(moduleObj.has("id")) { //No I18N
						String moduleName = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("module"), moduleObj.getLong("id")).getString("name"); //No I18N
						return isAllowed && SDPAPIUtil.validateLicenseForEntity(moduleName);
					}
				}
				return isAllowed;
			}
			else {
			// For other operations without an entity id, the base result is used. Otherwise the
			// module name is read from the stored closure code.
			if(apiRequest.inputData.getEntityId() == null) {
				return isAllowed;
			}
			String moduleName = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("closure_code"), apiRequest.inputData.getEntityId()).getJSONObject("module").getString("name"); //No I18N
			return isAllowed && SDPAPIUtil.validateLicenseForEntity(moduleName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAllowed;
	}

	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		String module = null;
		if(eob != null && eob.getEntityBeanObject("module")!=null) { //No I18N
			EntityBeanObject moduleBean = eob.getEntityBeanObject("module"); //No I18N
			moduleBean.setNotFilled(true);
			moduleBean.setPartialObject(true);
			module = (String) moduleBean.opt("name"); //No I18N
		}
		// This uses the same condition as the query scoping, so a release code hidden from lists
		// is also refused when reached directly. A bean with no module leaves module null, and the
		// decision passes to the base check.
		if("release".equals(module) && !(ServiceDeskUtil.getInstance().isModuleEnabled("release") && ( apiRequest==null || apiRequest.isUserInRole("SDAdmin") )) ) {
			return false;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, 
			EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		String adminEntity = resultJSON.getEntityOrRelationName();
		String module = null;
		if(resultJSON.getEntityBeanObject("module") != null) { //No I18N
			EntityBeanObject moduleBean = resultJSON.getEntityBeanObject("module"); //No I18N
			moduleBean.setNotFilled(true);
			moduleBean.setPartialObject(true);
			module = (String) moduleBean.opt("name"); //No I18N
		}
		// Only closure_code entries whose module is release get the sub_module "Release Closure
		// Code". All others keep the base log info.
		if("closure_code".equalsIgnoreCase(adminEntity) && "release".equals(module)) {
			sysLogInfo.put("sub_module", "Release Closure Code");
		}
		return sysLogInfo;
	}
}
