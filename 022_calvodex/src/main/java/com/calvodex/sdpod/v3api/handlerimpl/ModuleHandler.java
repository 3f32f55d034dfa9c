/*
 * Serves the module API endpoints on top of the cached entity handler: it narrows module queries
 * to a category and to top-level definitions, and builds the "new_form" response used to design a
 * module's form. The form flow first resolves a module entity name. It then gathers metainfo and
 * allowed values through two convenience operations on that entity, adds the default layout, the
 * parent modules' layouts and the list of usable sub-entities, and returns them as one JSON
 * object. Subclasses change behaviour through getCategoryName and getCategorySpecificUDF, whose
 * defaults here are null and false; the category name feeds entity scope, the "fields"
 * allowed-values criteria and the form's UDF section.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ModuleHandler: custom actions in module APIs
 */

public class ModuleHandler extends CachedEntityHandler {

    public ModuleHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Returns null here, so applyEntityScope adds no category scope and the "fields" criteria
	 * compares CATEGORY_ID with a null id; subclasses override it to name their category.
	 */
	protected String getCategoryName() {
    	return null;
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
    	APIRequest apiRequest = APIContext.getAPIRequest();
    	String context = null;
    	Boolean cachingContext = null;
    	if (apiRequest != null) {
    		context =  apiRequest.inputData.getContextParam();
			// The FOR_CACHING transient value is read as a Boolean and defaults to false when
			// absent, so the admin filter below is skipped while the result is being built for
			// caching.
			cachingContext = apiRequest.getTransientValue("FOR_CACHING") != null? (Boolean) apiRequest.getTransientValue("FOR_CACHING"): false;
		}
    	String categoryName = getCategoryName();
        if (categoryName != null) {
            Long catId = CustomModuleUtil.getCategoryId(categoryName);
            Criteria crit = query.getCriteria();
            Criteria scopeCrit = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), catId, 0);
            query.setCriteria(scopeCrit.and(crit));
        }
        // With no request, context stays null and the && stops before the null cachingContext
        // would be unboxed; admin requests outside caching are filtered on IS_DEFAULT and on
        // ENTITY_TYPE "configuration".
        if (context != null && context.equals("admin") && !cachingContext) {
			Criteria adminCrit = new Criteria(Column.getColumn("EntityDefinition", "IS_DEFAULT"), true, 0);
			adminCrit = adminCrit.and(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_TYPE"), "configuration", 0));
			query.setCriteria(adminCrit);
        }
    }

	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

		// The parent's criteria is kept and only extended for the "fields" reference; every other
		// referring field gets the parent's result unchanged.
		Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);

		if (referringField.getName().equals("fields")) {
			Long catId = null;
			String catName = getCategoryName();
			if (catName != null) {
				catId = CustomModuleUtil.getCategoryId(catName);
			}

			Criteria catCrit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), catId, 0);
			crit = SDPAPIUtil.mergeCriteria(crit, catCrit);
			// Only an explicit false from the field_shareable config joins EntityFieldMapping and
			// limits fields to those mapped to this module id; a null or true value skips the
			// join.
			Boolean isFieldSharable = (Boolean) AdditionalFieldUtil.getConfig(catName, "field_shareable");

			String[] base = new String[]{"COLUMNALIASESID"};
			String[] derived = new String[]{"FIELD_ID"};

			if(Boolean.FALSE.equals(isFieldSharable)) {
				Join entityfieldMappingJoin = new Join("ColumnAliases", "EntityFieldMapping", base, derived, 1);
				joins.add(entityfieldMappingJoin);

				crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), id, 0));
			}

			Field identifierField = EntityFields.getIdentifierField(referEnt);
			Field nameField = EntityFields.getFieldByName(referEnt, "name");

			// The referenced data is cast to the JSON array of field objects from the request; a
			// JSON null array skips the id and name filtering below.
			JSONArray inputUdfArray = (JSONArray) referEntData;

			if (!JSONObject.NULL.equals(inputUdfArray)) {
				int len = inputUdfArray.length();

				List<Long> idList = new ArrayList<>();
				List<String> nameList = new ArrayList<>();

				// Each entry is matched by id when it has one, otherwise by name, and entries with
				// neither are ignored; for [{id:5},{name:"txt"}], idList is [5] and nameList is
				// ["txt"], giving an id criteria and a name criteria merged into one.
				for (int i=0; i<len; i++) {
					EntityBeanObject udfBean = (EntityBeanObject) inputUdfArray.getJSONObject(i);
					Long thisEntityId = udfBean.getId();

					if (thisEntityId != null) {
						idList.add(thisEntityId);
					}
					else if(!udfBean.isNull(nameField)){
						nameList.add(udfBean.getString(nameField.getName()));
					}
				}

				Criteria crit1 = null;
				if (!idList.isEmpty()) {
					crit1 = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), idList.toArray(), 8);
				}

				if (!nameList.isEmpty()) {
					crit1 = SDPAPIUtil.mergeCriteria(crit1, new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), nameList.toArray(), 8), false);
				}

				crit = SDPAPIUtil.mergeCriteria(crit, crit1);
			}
		}
		// For the allowed_values convenience call, the module is looked up by id, the default
		// layout of each of its parent modules is fetched and the ids of every field in those
		// layouts are collected.
		if (referringField.getName().equals("fields") && apiRequest != null && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values")) {
			String entityName = CustomModuleUtil.getEntityName(id);
			DynamicEntity dynamicEntity = (DynamicEntity) Entity.getByName(entityName);

			JSONArray layouts = getParentLayouts(dynamicEntity);

			List<Long> ids = new ArrayList<>();
			int len = layouts.length();

			for (int i=0; i<len; i++) {
				ids.addAll(Layout.parse(layouts.getJSONObject(i)).getFields().stream().map(field -> field.getId()).collect(Collectors.toList()));
			}

			// exclude fields already placed in the parent layouts
			Criteria crit1 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), ids.toArray(), 9);
			crit = SDPAPIUtil.mergeCriteria(crit, crit1);
		}

		return crit;

	}
	/**
	 * Delegates wholly to the parent check; this override adds no rule of its own.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		boolean isAuthorized = super.isAuthorized(info, definedRoles, bean, apiRequest);
		return isAuthorized;
	}


	@Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
    	// Only the new_form convenience operation is handled here; every other operation goes to
    	// the parent handler.
    	if("new_form".equals(apiRequest.convenienceOperationName)) {
    		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("new_form", false);

    		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
    		// The body's "new_form" object carries the parent reference; with no body, inputJSON
    		// is null.
    		inputJSON = inputJSON != null ? inputJSON.optJSONObject("new_form") : null;
    		String entityName = null;

    		// The module's entity name comes from one of three places: the id in the URL, the
    		// "parent" reference in the body (validated by checkAllowedValueAndGetID), or a search
    		// on the parent field.
    		if (apiRequest.entityId != null) {
    			entityName = CustomModuleUtil.getEntityName(apiRequest.entityId);
    		}
    		else if(!getCategorySpecificUDF() && !JSONObject.NULL.equals(inputJSON)){
    			EntityBeanObject bean = entity.getBeanObject(inputJSON.getJSONObject("parent"));
    			Long parentId = checkAllowedValueAndGetID(entity, entity.getFieldByName("parent"), null, bean, null);
    			entityName = CustomModuleUtil.getEntityName(parentId);
    		}
    		else {
				// Builds a rule on "parent" with a null value and takes the record returned by
				// searchAndGet as the module.
				JSONObject crit = RuleParser.getCriteriaObject("parent", null, 0);
				Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(crit)).build();
				EntityBeanObject parentBean = searchAndGet(rule);
				entityName = parentBean.getString("name");
			}
    		DynamicEntity dynamicEntity = (DynamicEntity) Entity.getByName(entityName);

    		JSONObject inputData = new JSONObject().put("for", "form_customizer");
    		// Fetches the entity's field metainfo as seen by the form customizer; only its
    		// "fields" part is kept.
    		APIRequest req = SDPAPIUtil.invokeConvenienceOperation(entityName, null, null, EntityOperation.GET, inputData, null, "metainfo", null, Boolean.TRUE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE, null, Boolean.FALSE);
			JSONObject metaInfo = req.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");

    		// With category-specific UDFs, the field list under the first UDF holder in metainfo
    		// is replaced by the dynamic fields of this handler's category, each described with
    		// all its properties.
    		if (getCategorySpecificUDF()) {
    			Field udfHolder = (Field) EntityFields.getUDFHolderFields(dynamicEntity).get(0);
        		Long categoryId = CustomModuleUtil.getCategoryId(getCategoryName());
        		Map<String, Field> udfFields = getDynamicFields(udfHolder, categoryId);

        		JSONObject udfFieldObject = new JSONObject();
        		for (Field udfField :udfFields.values()) {
        			JSONObject udf = getFieldObject(udfField, false, "all", apiRequest, null, null);
        			if(udf.has("href")){
						// The href is rebuilt as entity path, holder name and field name, so path
						// "p", holder "udf_fields" and field "txt_a" give "p/udf_fields/txt_a".
						String href = udfField.getEntity().getPath()+ "/"+((DynamicField) udfField).getUdfHolder().getName()+"/" +udfField.getName();
						udf.put("href", href);
					}
        			udfFieldObject.put(udfField.getName(), udf);

        		}
        		metaInfo.getJSONObject(udfHolder.getName()).put("fields",udfFieldObject);
    		}

    		// A second convenience call on the same entity supplies allowed values for its fields;
    		// optJSONObject gives null when the key is absent.
    		req = SDPAPIUtil.invokeConvenienceOperation(entityName, null, null, EntityOperation.GET, null, null, "allowed_values_for_fields", null, Boolean.TRUE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE, null, Boolean.FALSE);
			JSONObject allowedValues = req.result.er.getResultJSON(EntityOperation.GET).optJSONObject("allowed_values");

			JSONObject returnJson = new JSONObject();
			returnJson.put("name","");
			returnJson.put("meta_info", metaInfo);
			returnJson.put("default_layout", getDefaultLayout(dynamicEntity));
			returnJson.put("parent_layouts", getParentLayouts(dynamicEntity));
			returnJson.put("allowed_values", allowedValues);
			returnJson.put("sub_entities",getSubEntitiesList(entityName));

			// For an existing module, its own GET result is attached as module_details without
			// layouts, fields and sub_entities; a GET that does not succeed leaves the key out.
			if(apiRequest.entityId != null) {
				APIRequest getRequest = SDPAPIUtil.invokeGetAPI(entity.getName(), apiRequest.entityId,null,apiRequest.userId,false,false,true,null);
				if(getRequest.er.getFinalStatus() == MessageType.SUCCESS){
					JSONObject moduleObj = getRequest.er.getResultJSON(EntityOperation.GET).optJSONObject(entity.getName());
					moduleObj.remove("layouts");
					moduleObj.remove("fields");
					moduleObj.remove("sub_entities");
					returnJson.put("module_details",moduleObj);
				}
			}
			er.setData(returnJson);
			er.addMessages(new EntityMessages());
			return new APIResult(er);
    	}
    	return super.handleOperation(apiRequest);
    }

    protected JSONObject getDefaultLayout(DynamicEntity dynamicEntity) throws Exception {
    	// A sub-module's id takes precedence over the module id when looking up the layout.
    	Long moduleId = dynamicEntity.getSubModuleId() != null ? dynamicEntity.getSubModuleId() : dynamicEntity.getModuleId();
    	// A missing default layout yields an empty JSON object; when one exists, the lookup is
    	// made twice.
    	return CustomModuleUtil.getDefaultLayout(entity, moduleId) == null ? new JSONObject() : CustomModuleUtil.getDefaultLayout(entity,moduleId);
    }

    protected JSONArray getParentLayouts(DynamicEntity dynamicEntity) throws Exception {
    	JSONArray parentLayouts = new JSONArray();
    	Long moduleId = dynamicEntity.getSubModuleId() != null ? dynamicEntity.getSubModuleId() : dynamicEntity.getModuleId();
    	// Each parent module contributes its default layout, in the order getParentModules returns
    	// them.
    	ArrayList<Long> parentModules = CustomModuleUtil.getParentModules(moduleId);
    	int size = parentModules.size();
    	for(int i=0;i<size;i++){
    		parentLayouts.put(CustomModuleUtil.getDefaultLayout(entity,parentModules.get(i)));
		}
   	return parentLayouts;
    }

    /**
     * Defaults to false; when true, new_form ignores "parent" in the body and fills UDF metadata
     * for the category.
     */
    protected boolean getCategorySpecificUDF() {
    	return false;
    }

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		if(apiRequest != null){
			// Applied only when a request is present; the PARENT_ID criteria is merged into the
			// existing criteria instead of replacing it.
			Criteria crit = new Criteria(Column.getColumn("EntityDefinition", "PARENT_ID"), null, 1);
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), crit));
		}
	}

	protected JSONArray getSubEntitiesList(String entityName) {
		SDModuleDetail moduleDetail = null;
		// A sub_form module offers no sub-entities; with no entity name, moduleDetail stays null
		// and every sub-entity is listed.
		if(entityName != null) {
			moduleDetail = CustomModuleUtil.getModuleDetails(entityName);
			if (moduleDetail.getEntityType() != null && moduleDetail.getEntityType().equals("sub_form")) {
				return new JSONArray();
			}
		}

		List<SDModuleDetail> subEntities = CustomModuleUtil.getSubEntities(getSubEntitiesCategoryIds());
		JSONArray subEntitiesArray = new JSONArray();
		// The module's type decides which sub-entities are offered: a sub_entity module gets only
		// sub_forms, a configuration module gets only the attachment sub_form, and any other
		// module gets all of them.
		for (SDModuleDetail sdModuleDetail : subEntities) {
			if(entityName != null && moduleDetail != null && moduleDetail.getEntityType()!=null && moduleDetail.getEntityType().equals("sub_entity")){
				if(sdModuleDetail.getEntityType().equals("sub_form")){
					setTypeAndSectionId(sdModuleDetail, subEntitiesArray);
				}
			}
			else if(entityName != null && moduleDetail != null && moduleDetail.getEntityType()!=null && moduleDetail.getEntityType().equals("configuration")){
				if(sdModuleDetail.getEntityType().equals("sub_form") && sdModuleDetail.getName().equals("attachment")){
					setTypeAndSectionId(sdModuleDetail, subEntitiesArray);
				}
			}
			else {
				setTypeAndSectionId(sdModuleDetail, subEntitiesArray);
			}
		}
		return subEntitiesArray;
	}

	/**
	 * Only the attachment sub_form is given a section_id.
	 */
	private void setTypeAndSectionId(SDModuleDetail sdModuleDetail, JSONArray subEntitiesArray) {
		if(sdModuleDetail.getEntityType().equals("sub_form") && sdModuleDetail.getName().equals("attachment")){
			Long entityId = sdModuleDetail.getId();
			// The attachment section id is cached under one key tied to the SectionConfig table
			// and, on a miss, read from the first SectionConfig row for that entity; if the read
			// throws, the trace is printed, sectionId stays null and the attachment is left out.
			Long sectionId = (Long) CacheUtil.getFromCache("ATTACHMENT_SECTION_ID");
			if(sectionId == null) {
				Criteria criteria = new Criteria(new Column("SectionConfig","ENTITY_ID"), entityId, 0);
				try {
					sectionId = DataAccessUtil.getInstance().get("SectionConfig", criteria).getFirstRow("SectionConfig").getLong("SECTION_ID");
					CacheUtil.addToCache("ATTACHMENT_SECTION_ID", sectionId, Arrays.asList("SectionConfig"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(sectionId != null){
				subEntitiesArray.put(sdModuleDetail.getModuleDetailAsJSON().put("section_id",(sectionId))
						.put("entity_type", sdModuleDetail.getEntityType())
						.put("display_name", SDPAPIUtil.getI18NString(sdModuleDetail.getDisplaySingularName()))
						.put("display_plural_name", SDPAPIUtil.getI18NString(sdModuleDetail.getDisplayPluralName())));
			}
		}
		else {
			// Other sub-entities are added with their entity type and translated singular and
			// plural display names, but no section_id.
			subEntitiesArray.put(sdModuleDetail.getModuleDetailAsJSON()
					.put("entity_type", sdModuleDetail.getEntityType())
					.put("entity_type", sdModuleDetail.getEntityType())
					.put("display_name", SDPAPIUtil.getI18NString(sdModuleDetail.getDisplaySingularName()))
					.put("display_plural_name", SDPAPIUtil.getI18NString(sdModuleDetail.getDisplayPluralName())));
		}
	}

	/**
	 * Collects the category id of every module whose custom entity type is SUB_ENTITY or SUB_FORM,
	 * in list order; these ids select the sub-entities offered in the form.
	 */
	protected List<Long> getSubEntitiesCategoryIds() {
		List<Long> categoryIds = new ArrayList<>();
		Predicate<SDModuleDetail> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY || m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM;
		List<SDModuleDetail> allModuleListByPredicate = CustomModuleUtil.getAllModuleListByPredicate(predicate);
		for (SDModuleDetail sdModuleDetail : allModuleListByPredicate) {
			categoryIds.add(sdModuleDetail.getCategoryId());
		}
		return categoryIds;
	}
}
