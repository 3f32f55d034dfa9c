/*
 * Gates closure codes by module, treating codes whose module is release specially. When a release
 * refers to closure codes, the allowed values narrow to release codes. List queries and
 * authorization both drop release codes when the release module is disabled or the requester lacks
 * SDAdmin. The license check adds a per-module validation for adds that name a module and for
 * requests carrying an entity id. System log entries for release closure codes get their own
 * sub-module label.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClosureCodeHandler extends CachedEntityHandler {
	
	public ClosureCodeHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		
		// When referred from a release, only release closure codes are allowed
		
		if(referringEntity.getName().equals("release")){
			// The release module id is resolved by name, and comparator 0 keeps only codes with
			// that MODULEID.
			Criteria moduleCrit = new Criteria(Column.getColumn("ClosureCode", "MODULEID"), CustomModuleUtil.getModuleDetails("release").getId(), 0);
			// With no incoming criteria, the module criterion stands alone; otherwise it is ANDed
			// on.
			crit = crit == null ? moduleCrit : crit.and(moduleCrit);
		}
		
		return crit;
	}
			
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		
		// Release closure codes are hidden when the release module is disabled or the requester is not an admin
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("release") || apiRequest!=null && !apiRequest.isUserInRole("SDAdmin"))
		{
			// Comparator 1 excludes rows whose MODULEID is the release module id, and the result
			// is ANDed with any existing criteria.
			Criteria crit = new Criteria(Column.getColumn("ClosureCode","MODULEID"),CustomModuleUtil.getModuleDetails("release").getId(),1);
			query.setCriteria(query.getCriteria() == null ? crit : query.getCriteria().and(crit));
		}
	}
	
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest){
		// The base result is computed first, and every module check below is ANDed with it, so
		// those checks can only narrow it.
		boolean isAllowed = super.isApiAllowedForCurrentLicense(apiRequest);
		try {
			// On add, the module comes from closure_code.module in the input, by name or by id
			// resolved to a name. Input without either falls through to the base result.
			if(EntityOperation.ADD.equals(apiRequest.operation)){
				JSONObject currentBean = apiRequest.inputData.getInputJSON();
				if(currentBean!=null && currentBean.has("closure_code") && currentBean.getJSONObject("closure_code").has("module")) {
					JSONObject moduleObj = currentBean.getJSONObject("closure_code").getJSONObject("module");
					if (moduleObj.has("name")) {
						return isAllowed && SDPAPIUtil.validateLicenseForEntity(moduleObj.getString("name"));
					}
					else if(moduleObj.has("id")){
						String moduleName = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("module"), moduleObj.getLong("id")).getString("name");
						return isAllowed && SDPAPIUtil.validateLicenseForEntity(moduleName);
					}
				}
			}
			else if(apiRequest.inputData.getEntityId()!=null){
				// For other operations with an entity id, the module name is read from the stored
				// closure code.
				String moduleName = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("closure_code"), apiRequest.inputData.getEntityId()).getJSONObject("module").getString("name");
				return isAllowed && SDPAPIUtil.validateLicenseForEntity(moduleName);
			}
		}catch(Exception e){
			// Any failure, such as a missing JSON key, is printed, and the base result is returned
			// unchanged.
			e.printStackTrace();
		}
		return isAllowed;
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		String module = null;
		if (eob != null && eob.getEntityBeanObject("module") != null)
		{
			EntityBeanObject moduleBean = eob.getEntityBeanObject("module");

			// The module child is flagged not-filled and partial before its name is read.
			moduleBean.setNotFilled(true);
			moduleBean.setPartialObject(true);

			module = (String)moduleBean.opt("name");
		}

		// The constant-first equals also covers a null module, which goes straight to the base
		// check.
		if("release".equals(module))
		{
			if (!ServiceDeskUtil.getInstance().isModuleEnabled("release"))
			{
				return false;
			}
			else if (apiRequest != null && !apiRequest.isUserInRole("SDAdmin"))
			{
				return false;
			}
		}
		// Non-release codes and permitted release codes still need the base authorization.
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON,EntityOperation operation,Map<String,FieldDiff> fieldDiff) {

		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON,operation,fieldDiff);
		String adminEntity = resultJSON.getEntityOrRelationName();
		String module = null;
		if (resultJSON.getEntityBeanObject("module") != null)
		{
			EntityBeanObject moduleBean = resultJSON.getEntityBeanObject("module");
			moduleBean.setNotFilled(true);
			moduleBean.setPartialObject(true);
			module = (String)moduleBean.opt("name");
		}
		// Only a closure code of the release module is logged with the sub-module "Release Closure Code".
		if("closure_code".equalsIgnoreCase(adminEntity) && "release".equals(module)){
			sysLogInfo.put("sub_module", "Release Closure Code" );
		}
		return sysLogInfo;
	}
}
