/*
 * Finds which space module a space template belongs to and limits template queries to space
 * modules. getEntityNameForTemplate chooses where to read the module name from, based on the kind
 * of request. For default calls and the final branch it reads the input body. For allowed_values,
 * get, delete, copy_template and update it reads the stored template. A name resolved on update or
 * in the final branch is cached per thread and returned by later calls. add and edit clear that
 * cache when they finish, even on failure.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.SpaceConstants.SpaceDefaultModules;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SpaceTemplateHandler extends TemplateHandler{

	public SpaceTemplateHandler(Entity en) {
		super(en);
	}
	
	/**
	 * While this holds a name, getEntityNameForTemplate returns it without looking at the request.
	 * It is set only on update and in the final branch, and removed only by add and edit.
	 */
	private static final ThreadLocal SPACE_MODULE = new ThreadLocal(); //No I18N
	
	public String getEntityNameForTemplate() throws SDPAPIException {
		// These five names are accepted everywhere. space_roompartition is also accepted for
		// default calls and for get, delete or copy_template by entity id, but not in the other
		// paths.
		List<String> ALLOWED_MODULES = Arrays.asList("space_campus","space_building","space_nonbuilding","space_floor","space_room");
		if(SPACE_MODULE.get() != null) {
			return (String)SPACE_MODULE.get();
		}
		APIRequest apiRequest = APIContext.getAPIRequest();
		// For the default call the module comes from input.module.name. Input without a module
		// object falls through to the final return of null.
		if(apiRequest.convenienceOperationName != null && "default".equals(apiRequest.convenienceOperationName)) { //No I18N
			JSONObject inputObj = apiRequest.inputData.getInputJSON();
			if(inputObj != null && inputObj.optJSONObject("module") != null) {//No I18N
				String moduleName = inputObj.getJSONObject("module").optString("name");//No I18N
				if(ALLOWED_MODULES.contains(moduleName) || "space_roompartition".equals(moduleName)) {
					return moduleName;
				}
				// A name outside the accepted set fails with 4001, naming the module field.
				throw new SDPAPIException(4001, "module");
			}
		}
		else if(apiRequest.convenienceOperationName != null && "allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.convenienceOperationParam != null) { //No I18N
			// The convenience parameter is parsed as a template id, so a non-numeric value throws
			// NumberFormatException.
			return SpaceUtil.getSpaceTemplateModuleName(Long.parseLong(apiRequest.convenienceOperationParam));
		}
		else if(apiRequest.operation.equals(EntityOperation.GET) || apiRequest.operation.equals(EntityOperation.DELETE) || "copy_template".equals(apiRequest.convenienceOperationName)){
			if(apiRequest.entityId != null) {
				String moduleName = SpaceUtil.getSpaceTemplateModuleName(apiRequest.entityId);
				if(ALLOWED_MODULES.contains(moduleName) || "space_roompartition".equals(moduleName)) {
					return moduleName;
				}
				// If the stored template's module is not an accepted space module, the call fails
				// with 4007.
				throw new SDPAPIException(4007);
			}
			else if(apiRequest.operation.equals(EntityOperation.DELETE) && apiRequest.inputData.getCurrentEntityID() != null) {
				String moduleName = SpaceUtil.getSpaceTemplateModuleName(apiRequest.inputData.getCurrentEntityID());
				if(ALLOWED_MODULES.contains(moduleName)) {
					return moduleName;
				}
				throw new SDPAPIException(4007);
			}
			JSONObject inputObj = apiRequest.inputData.getInputJSON();
			if(inputObj != null && inputObj.optJSONObject("module") != null) {//No I18N
				String moduleName = inputObj.getJSONObject("module").optString("name");//No I18N
				if(ALLOWED_MODULES.contains(moduleName)) {
					return moduleName;
				}
				throw new SDPAPIException(4001, "module"); //No I18N
			}
		}
		else if(apiRequest.operation.equals(EntityOperation.UPDATE)) {
			if(apiRequest.entityId != null) {
				String moduleName = SpaceUtil.getSpaceTemplateModuleName(apiRequest.entityId);
				if(ALLOWED_MODULES.contains(moduleName)) {
					SPACE_MODULE.set(moduleName); //To set the template entity name in edit.
					return moduleName;
				}
				throw new SDPAPIException(4007);
			}
		}
		else{
			JSONObject inputObj = apiRequest.inputData.getInputJSON();
			// Here the name is read from input.space_template.module. getJSONObject throws if the
			// input has no space_template object.
			if(inputObj != null && inputObj.getJSONObject("space_template").optJSONObject("module") != null) {//No I18N
				String moduleName = inputObj.getJSONObject("space_template").optJSONObject("module").optString("name");//No I18N
				if(ALLOWED_MODULES.contains(moduleName)) {
					SPACE_MODULE.set(moduleName); //To set the template entity name in add.
					return moduleName;
				}
				throw new SDPAPIException(4001, "module");
			}
		}
		// Null is returned when no branch found a module, for example a default call whose input
		// has no module object.
		return null;
	}
	
	/**
	 * The finally block clears the cached module even when super.add throws, so a reused thread
	 * does not carry it into a later request.
	 */
	public void add(APIRequest apiRequest)
	{
		try {
			super.add(apiRequest);
		} finally {
			SPACE_MODULE.remove();
		}
	}
	
	/**
	 * The cached module is cleared the same way as in add, whether or not super.edit succeeds.
	 */
	public void edit(APIRequest apiRequest)
	{
		try {
			super.edit(apiRequest);
		} finally {
			SPACE_MODULE.remove();
		}
	}
	
	/**
	 * Limits allowed-values template lookups made from a space-category module to templates of
	 * that module. A referring space_structure gets building or non-building templates, and any
	 * other such entity gets its own module's templates. The module criteria are ANDed onto crit
	 * when crit is given; otherwise they become the criteria. Entities outside the space category
	 * get crit back unchanged.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit,Entity referringEntity, Field referringField, Long referringEntityId, Object currentBeanObject, Object defaultFilterParamFor, ArrayList<Join> joins, APIRequest currentRequest) throws Exception
	{
		Criteria criteria = crit ;
		Long categoryId = SpaceUtil.getSpaceCategoryId();
		// isDynamicEntity is checked first, so getModuleDetails runs only for dynamic entities.
		if(referringEntity.isDynamicEntity() && CustomModuleUtil.getModuleDetails(referringEntity.getName()).getCategoryId().equals(categoryId)){
			Criteria moduleCrit;
			if(SpaceDefaultModules.space_structure.name().equals(referringEntity.getName())){
				moduleCrit = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), CustomModuleUtil.getModuleDetails(SpaceDefaultModules.space_building.getName()).getId(), QueryConstants.EQUAL);
				moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), CustomModuleUtil.getModuleDetails(SpaceDefaultModules.space_nonbuilding.getName()).getId(), QueryConstants.EQUAL));
			}
			else{
				moduleCrit = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), CustomModuleUtil.getModuleDetails(referringEntity.getName()).getId(), QueryConstants.EQUAL);
			}
			criteria = criteria != null ? criteria.and(moduleCrit) : moduleCrit;
		}
		return criteria;
	}
	
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Input naming space_structure is scoped to building and nonbuilding templates and skips
		// the parent's rules; any other module uses the parent's rules. Input with no module also
		// uses the parent's rules.
		if(apiRequest != null) {
			JSONObject inputObj = apiRequest.inputData.getInputJSON();
			if(inputObj != null && inputObj.optJSONObject("module") != null) {//No I18N
				if(SpaceDefaultModules.space_structure.name().equals(inputObj.getJSONObject("module").optString("name"))){
					Criteria crit = query.getCriteria();
					Criteria moduleCrit = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), CustomModuleUtil.getModuleDetails(SpaceDefaultModules.space_building.getName()).getId(), QueryConstants.EQUAL);
					moduleCrit = moduleCrit.or(new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), CustomModuleUtil.getModuleDetails(SpaceDefaultModules.space_nonbuilding.getName()).getId(), QueryConstants.EQUAL));
					// mergeCriteria combines this restriction with whatever criteria the query
					// already has.
					crit = SDPAPIUtil.mergeCriteria(crit, moduleCrit);
					query.setCriteria(crit);
				}
				else {
					super.applyScopingRulesForSelectQuery(query, apiRequest);
				}
			}
			else {
				super.applyScopingRulesForSelectQuery(query, apiRequest);
			}
		}
		else {
			super.applyScopingRulesForSelectQuery(query, apiRequest);
		}
	}
	
}
