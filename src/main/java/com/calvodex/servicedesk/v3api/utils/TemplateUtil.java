/*
 * Loads template settings from a JSON file in the conf directory and answers questions about form
 * templates: how to find a module's default or master template, which fields its layouts hold, and
 * which roles may view or edit each field. Lookups are cached: the file loads once on first use,
 * default and master templates and the shared sections are cached against the template tables, and
 * one TemplateAgent is kept per category. Templates are fetched through the entity handlers and
 * list API in pages of 100. They are changed in place as JSON and saved back through the update
 * API or by direct TemplateFieldValues row edits.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.TemplateHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.templates.TemplateAgent;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.utils.Layouts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateUtil {

	public static final String PERMITTED_FIELDS = "permitted_fields";

	/**
	 * Tables the cached default templates, master templates and template lookups are registered
	 * against when added to CacheUtil.
	 */
	public static final List<String> TEMPLATE_TABLE_LIST = Arrays.asList("TemplateDefinition", "LayoutConfig",
			"LayoutSectionMapping", "SectionConfig", "TemplateFieldValues", "SiteDefinition");
	private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());
	/**
	 * Parsed template_config.json, filled on first use by getTemplateConfig and kept for the life
	 * of the class.
	 */
	private static JSONObject templateConfig;
	/**
	 * One TemplateAgent per category name, filled by getCategoryInstance so each agent class is
	 * loaded by reflection only once.
	 */
	private static Map<String, TemplateAgent> templateAgentMap = Collections.synchronizedMap(new HashMap<String, TemplateAgent>());

	/**
	 * Loads the config on the first call and returns the same object on later calls.
	 */
	private static JSONObject getTemplateConfig() {

		if (templateConfig == null) {
			loadTemplateConfig();
		}
		return templateConfig;

	}

	/**
	 * Reads the whole file in 1024-char chunks; a read failure is printed and leaves the builder
	 * with whatever was read so far.
	 */
	private static void loadTemplateConfig() {

		BufferedReader br = null;

		StringBuilder strBuilder = new StringBuilder();
		try {
			File file = new File(SDDataManager.getInstance().getConfDir() + "template_config.json");
			br = new BufferedReader(new FileReader(file));

			char[] buffer = new char[1024];
			int len = 0;
			while ((len = br.read(buffer, 0, buffer.length)) != -1) {
				strBuilder.append(buffer, 0, len);
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Parsing happens after the finally block, so a missing or empty file ends in a
		// JSONException from the constructor rather than the printed read error.
		templateConfig = new JSONObject(strBuilder.toString());
	}

	/**
	 * Looks up config under its category object, falling back to the "general" object when the
	 * category has no entry; returns null if the key is absent there.
	 */
	public static Object getConfig(String category, String config) {
		JSONObject configJson = getTemplateConfig().optJSONObject(category);
		if (configJson == null) {
			configJson = getTemplateConfig().getJSONObject("general");
		}
		return configJson.opt(config);
	}

	/**
	 * Finds the entity that the templating entity's template field points to, meaning a field
	 * whose reference entity has "template" as its parent entity name.
	 */
	public static Entity getTemplateEntity(String templatingEntityName) {

		Entity entity = Entity.getByName(templatingEntityName);
		ArrayList<Field> entityFields = (ArrayList<Field>) entity.getFields();
		Field templateField = null;
		// All fields are scanned without stopping, so if several match, the last one wins.
		for (Field field : entityFields) {
			Entity refEntity = field.getRefEntity();
			if (refEntity != null && "template".equals(refEntity.getParentEntityName())) {
				templateField = field;
			}
		}
		if (templateField == null) {
			throw new IllegalArgumentException("Entity does not have template field.");
		}
		return templateField.getRefEntity();
	}

	/**
	 * Resolves the template entity from the templating entity's name, then loads the template with
	 * the given id as a TemplateBean.
	 */
	public static TemplateBean getTemplateBean(String templatingEntityName, Long templateId) throws Exception {
		return (TemplateBean) EntityBeanUtil.getTempObject(getTemplateEntity(templatingEntityName), templateId);
	}

	/**
	 * Turns the JSON search rule into a Rule and returns the first match; returns null when the
	 * entity's handler is not a DefaultEntityHandler.
	 */
	public static TemplateBean getTemplate(Entity entity, JSONObject moduleSearchRule) throws Exception {
		Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(moduleSearchRule)).build();
		APIHandler handler = entity.getHandlerInstance();
		EntityBeanObject eob = null;

		if (handler instanceof DefaultEntityHandler) {
			eob = ((DefaultEntityHandler) handler).searchAndGet(rule);
		}

		return (TemplateBean) eob;

	}

	public static Long getDefaultTemplateId(Entity entity, String module) throws Exception {

		TemplateBean defaultTemplate = getDefaultTemplate(entity, module);

		return (defaultTemplate != null) ? defaultTemplate.getId() : null;

	}

	/**
	 * Same search as getTemplate but returns only the "id" of the match, or null when nothing
	 * matches or the handler is not a DefaultEntityHandler.
	 */
	public static Long getTemplateId(Entity entity, JSONObject moduleSearchRule) throws Exception {

		Long entityId = null;

		Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(moduleSearchRule)).build();

		APIHandler handler = entity.getHandlerInstance();

		if (handler instanceof DefaultEntityHandler) {

			EntityBeanObject eob = ((DefaultEntityHandler) handler).searchAndGet(rule);

			if (eob != null) {
				entityId = eob.getLong("id");
			}

		}

		return entityId;

	}

	/**
	 * Builds a rule tree with module as the root and is_default and deleted as children, all
	 * joined by AND. With isInactive false this selects the module's default live template; with
	 * true it selects the deleted default, which getMasterTemplate treats as the master template.
	 */
	public static JSONObject getDefaultOrMasterSearchRule(Entity entity, boolean isInactive)
			throws JSONException, SDPAPIException {
		JSONObject defaultSearchRule = new JSONObject();

		defaultSearchRule.put("field", "is_default").put("value", true).put("condition", Operation.Conditions.IS)
				.put("logical_operator", " AND ");

		JSONObject moduleSearchRule = new JSONObject();
		// The module value is the numeric id of the templating module, not the template entity's
		// name.
		moduleSearchRule.put("field", "module").put("value", getTemplatingEntityId(entity.getName()))
				.put("condition", Operation.Conditions.IS).put("logical_operator", " AND ");

		JSONObject inactiveSearchRule = new JSONObject();
		inactiveSearchRule.put("field", "deleted").put("value", isInactive).put("condition", Operation.Conditions.IS)
				.put("logical_operator", " AND ");

		JSONArray children = new JSONArray();
		children.put(defaultSearchRule);
		children.put(inactiveSearchRule);

		moduleSearchRule.put("children", children);

		return moduleSearchRule;
	}

	/**
	 * Looks in the DEFAULT_TEMPLATE cache under module first; on a miss it searches with deleted =
	 * false and caches the result against TEMPLATE_TABLE_LIST.
	 */
	public static TemplateBean getDefaultTemplate(Entity entity, String module) throws Exception {
		TemplateBean defaultTemplate = (TemplateBean) CacheUtil.getFromCache("DEFAULT_TEMPLATE", module);
		if (defaultTemplate == null) {
			defaultTemplate = TemplateUtil.getTemplate(entity, getDefaultOrMasterSearchRule(entity, false));
			CacheUtil.addToCache("DEFAULT_TEMPLATE", module, defaultTemplate, TEMPLATE_TABLE_LIST);
		}
		return defaultTemplate;
	}

	/**
	 * Mirrors getDefaultTemplate but searches with deleted = true and uses the MASTER_TEMPLATE
	 * cache.
	 */
	public static TemplateBean getMasterTemplate(Entity entity, String module) throws Exception {
		TemplateBean masterTemplate = (TemplateBean) CacheUtil.getFromCache("MASTER_TEMPLATE", module);
		if (masterTemplate == null) {
			masterTemplate = TemplateUtil.getTemplate(entity, getDefaultOrMasterSearchRule(entity, true));
			CacheUtil.addToCache("MASTER_TEMPLATE", module, masterTemplate, TEMPLATE_TABLE_LIST);
		}
		return masterTemplate;
	}

	/**
	 * The cast assumes the template's entity uses a TemplateHandler; any other handler causes a
	 * ClassCastException.
	 */
	public static TemplateHandler getHandler(TemplateBean template) throws Exception {
		return (TemplateHandler) Entity.getByName(template.getEntityOrRelationName()).getHandlerInstance();
	}

	/**
	 * Checks each layout in turn and returns true at the first one listing field_name.
	 */
	public static boolean hasField(TemplateBean template, String field_name) throws SDPAPIException {

		JSONArray layouts = getLayouts(template);
		// Any parse failure inside the loop is reported as an invalid layout error; a missing
		// "layouts" key fails earlier, in getLayouts.
		try {
			for (int i = 0; i < layouts.length(); i++) {
				if (Layout.parse(layouts.getJSONObject(i)).getFieldNames().contains(field_name)) {
					return true;
				}
			}
		} catch (Exception e) {
			throw new SDPAPIException("sdp.api.requesttemplate.layout.invalid", 4001);
		}
		return false;
	}

	public static void checkFieldInTemplate(TemplateBean templateBean, String field_name) throws Exception {
		if (!hasField(templateBean, field_name)) {
			throw new SDPAPIException("sdp.common.template.error.fieldnotpresent", 4001, field_name);
		}
	}

	/**
	 * Rejects a template with no "layouts" key, so callers can iterate the result without a null
	 * check.
	 */
	public static JSONArray getLayouts(TemplateBean template) throws SDPAPIException {
		if (template.opt("layouts") == null) {
			throw new SDPAPIException("sdp.api.requesttemplate.layout.invalid", 4001);
		}
		return (JSONArray) template.opt("layouts");
	}

	/**
	 * Asks the template entity's handler which entity its templates are for, such as the module
	 * whose forms they lay out.
	 */
	public static String getTemplatingEntityName(String templateEntityName) throws SDPAPIException {

		TemplateHandler handler = (TemplateHandler) Entity.getByName(templateEntityName).getHandlerInstance();
		return handler.getEntityNameForTemplate();

	}

	/**
	 * Builds the map of shared sections (SectionConfig rows with IS_COMMON true), keyed by
	 * SECTION_ID, and caches it against the SectionConfig table.
	 */
	public static Map<Long, LayoutSection> getReusableSectionMap() {
		Map<Long, LayoutSection> reusable_sections = null;
		try {
			reusable_sections = (Map<Long, LayoutSection>) CacheUtil.getFromCache("REUSABLE_SECTIONS");

			if (reusable_sections == null) {
				reusable_sections = new HashMap<Long, LayoutSection>();
				DataObject dataObject = DataAccessUtil.getInstance().get("SectionConfig",
						new Criteria(Column.getColumn("SectionConfig", "IS_COMMON"), true, QueryConstants.EQUAL));

				Iterator<Row> iterator = dataObject.getRows("SectionConfig");
				while (iterator.hasNext()) {

					Row row = iterator.next();

					// Null SECTIONATTRIBUTES and HELPTEXT become JSON null so LayoutSection.parse
					// sees the keys present; FIELDATTRIBUTES must hold a JSON array.
					JSONObject sectionJSON = new JSONObject().put("name", row.getString("NAME"))
							.put("fields", new JSONArray(row.getString("FIELDATTRIBUTES")))
							.put("style_properties",
									(row.getString("SECTIONATTRIBUTES") != null
											? new JSONObject(row.getString("SECTIONATTRIBUTES"))
											: JSONObject.NULL))
							.put("help_text", (row.getString("HELPTEXT") != null ? row.getString("HELPTEXT") : JSONObject.NULL))
							.put("column_count", row.getString("COLUMNCOUNT")).put("entity", row.getLong("ENTITY_ID"));
					reusable_sections.put(row.getLong("SECTION_ID"), LayoutSection.parse(sectionJSON, null));
				}
				CacheUtil.addToCache("REUSABLE_SECTIONS", reusable_sections,
						Collections.singletonList("SectionConfig"));
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while loading reusable sections; returning an incomplete, uncached map", e);
		}
		return reusable_sections;
	}

	/**
	 * Resolves the templating entity name as in getTemplatingEntityName, then returns the custom
	 * module's id for it.
	 */
	public static Long getTemplatingEntityId(String templateEntityName) throws SDPAPIException {

		TemplateHandler handler = (TemplateHandler) Entity.getByName(templateEntityName).getHandlerInstance();
		String templatingEntity = handler.getEntityNameForTemplate();
		return CustomModuleUtil.getModuleDetails(templatingEntity).getId();
	}

	/**
	 * Same test as hasField but for any bean; parse errors pass through unchanged, and a missing
	 * field raises the default-field-missing error.
	 */
	public static void checkFieldInTemplate(EntityBeanObject templateBean, String field_name) throws Exception {
		JSONArray layouts = getLayouts(templateBean);
		for (int i = 0; i < layouts.length(); i++) {
			if (Layout.parse(layouts.getJSONObject(i)).getFieldNames().contains(field_name)) {
				return;
			}
		}
		throw new SDPAPIException("api.common.template.error.defaultfieldmissing", 4001, field_name);
	}

	/* For a particular dynamic field update(remove), should remove corresponding field value from the template. 
	
	 * For field delete, remove the corresponding dynamic field from template's layout
	*/

	public static boolean removeFieldsFromLayout(JSONArray layouts, List<String> removeFields) {
		// Each hit is inserted at the front, so the list runs from last found to first. Fields at
		// indices 1 and 3 of one section are removed as 3 then 1, and removing 3 first leaves
		// index 1 pointing at the same field.
		List<JSONObject> removableIndices = new ArrayList<JSONObject>();
		for (int layout_idx = 0; layout_idx < layouts.length(); layout_idx++) {
			JSONArray sections = layouts.getJSONObject(layout_idx).getJSONArray("sections");
			for (int section_idx = 0; section_idx < sections.length(); section_idx++) {
				JSONArray sectionFields = sections.getJSONObject(section_idx).getJSONArray("fields");
				for (int field_idx = 0; field_idx < sectionFields.length(); field_idx++) {
					if (removeFields.contains(sectionFields.getJSONObject(field_idx).getString("name"))) {
						// The JSON text uses unquoted keys, which org.json accepts, giving integer
						// values read back with getInt.
						removableIndices.add(0, new JSONObject("{layout_idx:" + layout_idx + ",section_idx:"
								+ section_idx + ",field_idx:" + field_idx + "}"));
					}
				}
			}
		}
		for (Object removableIndex : removableIndices) {
			JSONObject ri = (JSONObject) removableIndex;
			layouts.getJSONObject(ri.getInt("layout_idx")).getJSONArray("sections").getJSONObject(ri.getInt("section_idx")).getJSONArray("fields")
					.remove(ri.getInt("field_idx"));
		}
		// True when at least one field was removed, which tells the caller the layouts changed and
		// the template must be saved.
		return removableIndices.size() > 0;
	}

	/**
	 * Clears the stored default value of each named field in the template's module object,
	 * changing the bean in place.
	 */
	public static void removeDefaultValueForFields(String module, EntityBeanObject template, List<String> fields) throws Exception { 
		Entity templatingEntity = Entity.getByName(module);
		EntityBeanObject defVal = template.getEntityBeanObject(module);
		List<Field> udfHolders = EntityFields.getUDFHolderFields(templatingEntity);
		for (String fieldName : fields) {
			Field field = EntityFields.getFieldByName(templatingEntity, fieldName);
			// Fields of the entity itself are reset to an empty array when multi-valued and to
			// JSON null otherwise.
			if (field != null) {
				defVal.put(fieldName, field.isCollection() ? new JSONArray() : JSONObject.NULL);
			}
			else {
				// Names not on the entity are treated as dynamic fields and cleared in every UDF
				// holder object that holds that name.
				for (Field udfHolder : udfHolders) {
					if (defVal.has(udfHolder.getName()) && defVal.optJSONObject(udfHolder.getName()).has(fieldName)) {
						defVal.optJSONObject(udfHolder.getName()).put(
							fieldName,
							UDFValueHandler.getDynamicField(udfHolder, fieldName).isCollection() ? new JSONArray() : JSONObject.NULL
					);
					}
				}
			}
		}
	}

	/**
	 * Variant for any bean; a missing "layouts" key raises error 4001 naming "layouts".
	 */
	public static JSONArray getLayouts(EntityBeanObject template) throws SDPAPIException {
		if (template.opt("layouts") == null) {
			throw new SDPAPIException(4001, "layouts");
		}
		return (JSONArray) template.opt("layouts");
	}

	/**
	 * Checks each field's position and recurses into nested "fields" arrays. col_size must lie
	 * between 0 and 12 inclusive, so 12 passes and 13 fails; a row_size, when given, must equal 1.
	 */
	public static void validateLayout(JSONArray layoutArray) throws Exception {

		//for row and col size of the layout fields
		int allowedColumnCountInGrid = 2;
		boolean layoutGrid[][] = new boolean[layoutArray.length()][allowedColumnCountInGrid];

		List fieldNames = new ArrayList();

		JSONObject fieldJSON;

		boolean new_field = true;

		for (int i = 0; i < layoutArray.length(); i++) {

			fieldJSON = layoutArray.getJSONObject(i);

			String fieldName = fieldJSON.getString("name");

			JSONObject position = fieldJSON.optJSONObject("position");
			// A null or missing col_size or row_size skips that check.
			if(position.isNull("col_size") == false)
			{
				if(position.getInt("col_size") > 12 || position.getInt("col_size") < 0)
				{
					throw new SDPAPIException("api.common.template.colsize.invalid.range", fieldName, 4001, new ArrayList());
				}
			}
			if(position.isNull("row_size") == false)
			{
				if(position.getInt("row_size") != 1)
				{
					throw new SDPAPIException("api.common.template.rowsize.invalid", fieldName, 4001, new ArrayList());
				}
			}

			if (fieldJSON.has("fields")) {
				validateLayout(fieldJSON.getJSONArray("fields"));
			}

		}

	}

	/**
	 * Removes the given field from the layouts and default values of all templates
	 * and updates each affected template.
	 * 
	 * @param module
	 * @param templateEntityName
	 * @param layoutFieldName
	 * @throws Exception
	 */
	public static void handleDynamicFieldDelete(String module, String templateEntityName, String layoutFieldName)
			throws Exception {
		// Only ids are requested, which keeps each page of the list call small.
		JSONObject listInfo = new JSONObject().put("fields_required", new JSONArray().put("id"));
		JSONArray templates = TemplateUtil.getAllTemplates(templateEntityName, listInfo);
		Entity templatingEntity = Entity.getByName(templateEntityName);
		for (int i = 0; i < templates.length(); i++) {
			EntityBeanObject templateBean = (EntityBeanObject) templates.getJSONObject(i);
			// A template is updated only when its layouts held the field; the rest are left
			// untouched.
			if (TemplateUtil.removeFieldsFromLayout(TemplateUtil.getLayouts(templateBean),
					Arrays.asList(layoutFieldName))) {
				TemplateUtil.removeDefaultValueForFields(module, templateBean, Collections.singletonList(layoutFieldName));
				// Sends the changed bean, with layouts and cleared defaults, back through the
				// update API as the logged-in user.
				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(templateEntityName, templateBean.getId(), null,
						templateBean, APIContext.getLoggedInUserId(), true, false, true, false, null, false,
						Boolean.FALSE);

				// The first failed update throws, so earlier templates stay updated and later ones
				// are never processed.
				if (apiRequest.result.er.getFinalStatus().equals(MessageType.FAILED)) {
					throw new Exception("Exception while updating template");
				}
			}
		}
	}

	/**
	 * Collects every template of the entity into one array, paging with the caller's listInfo,
	 * which this method changes by setting row_count and start_index.
	 */
	public static JSONArray getAllTemplates(String templateEntityName, JSONObject listInfo) throws Exception {
		Entity templatingEntity = Entity.getByName(templateEntityName);
		JSONArray templates = new JSONArray();

		if (listInfo == null) {
			listInfo = new JSONObject();
		}

		listInfo.put("row_count", 100);
		SDPAPIUtil.getNavigationInfo(templatingEntity.getPath());

		boolean hasMoreRows = true;
		// Pages start at 1 and move by the page size of 100 (1, 101, 201 and so on) until
		// has_more_rows is false. A failed page ends the loop with an error, so no partial list
		// is returned.
		int start_index = 1;
		while (hasMoreRows) {
			listInfo.put("start_index", start_index);
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(templateEntityName, listInfo, null, null, true, false);
			if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
				// Each page's records are read from the key named by the entity's plural name.
				JSONArray templatesFetched = apiRequest.result.er.getResultJSON(EntityOperation.GET)
						.getJSONArray(templatingEntity.getPluralName());
				for (int i = 0; i < templatesFetched.length(); i++) {
					templates.put(templatesFetched.getJSONObject(i));
				}
				hasMoreRows = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info")
						.optBoolean("has_more_rows");
				start_index += 100;
			}
			else {
				throw new Exception("Exception while fetching templates");
			}
		}
		return templates;
	}

	/**
	 * Deletes the TemplateFieldValues rows matching template, field and exact default value
	 * together; failures are logged and not thrown, so callers cannot tell if a row was removed.
	 */
	public static void deleteTemplateValue(Long templateId, Long fieldId, Object templateValue) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), templateId,
					QueryConstants.EQUAL);
			criteria = criteria
					.and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
			criteria = criteria.and(
					new Criteria(Column.getColumn("TemplateFieldValues", "DEFAULT_VALUE"), templateValue, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().delete(criteria);

		} catch (Exception e) {
			LOGGER.severe("Error while deleting fieldId " + fieldId + " && templateValue " + templateValue);
		}
	}

	/**
	 * Sets DEFAULT_VALUE on the first TemplateFieldValues row for the template and field, then
	 * saves it; other matching rows are left as they are, and any failure is only logged.
	 */
	public static void UpdateTemplateValue(Long templateId, Long fieldId, Object templateValue) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), templateId,
					QueryConstants.EQUAL);
			criteria = criteria
					.and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
			DataObject dobj = DataAccessUtil.getInstance().get("TemplateFieldValues", criteria);
			Row row = dobj.getFirstRow("TemplateFieldValues");
			row.set("DEFAULT_VALUE", templateValue);
			dobj.updateRow(row);
			dobj = DataAccessUtil.getInstance().update(dobj);

		} catch (Exception e) {
			LOGGER.severe("Error while updating fieldId " + fieldId + " && templateValue " + templateValue);
		}
	}

	/**
	 * Returns true when the user holds any role listed under config for the category, reading the
	 * setting through getConfig with its fallback to "general".
	 */
	public static boolean isUserAllowed(String category, Long userId, String config) throws Exception {
		TemplateAgent templateAgent = getCategoryInstance(category);
		List<String> rolesForUser = templateAgent.getUserRoles(userId);
		// The setting must be a JSON array of role names; it is cast without a check.
		JSONArray moduleConfigList = (JSONArray) getConfig(category, config);
		for (int i = 0; i < moduleConfigList.length(); i++) {
			if (rolesForUser.contains(moduleConfigList.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a map from field name to LayoutField for the layouts the category's agent lets this
	 * request see. It marks each field the user may view (GET) or edit (ADD, UPDATE); any other
	 * operation returns an empty map.
	 */
	public static Map<String, LayoutField> getPermittedFieldMapFromLayout(TemplateBean templateResultObj,
			EntityBeanObject currentBean, APIRequest apiRequest, EntityOperation operation,
			Entity entity) throws Exception {

		TemplateAgent templateAgent = getCategoryInstance(entity.getName());
		EntityBeanObject templateModuleObj = (EntityBeanObject) templateResultObj.optJSONObject(entity.getName());
		JSONArray layoutArray = templateResultObj.getLayouts();

		List<String> rolesForUser = templateAgent.getUserRoles(currentBean, apiRequest);
		// The agent may filter the template's layouts for this bean and request before fields are
		// collected.
		JSONArray allowedlayouts = templateAgent.getLayouts(currentBean, apiRequest, layoutArray);
		Layouts layouts = Layouts.parse(allowedlayouts);

		List<LayoutField> layoutFields = layouts.getFields();
        Map<String, LayoutField> permittedFieldNameMap = new HashMap<String, LayoutField>();

		if (operation == EntityOperation.GET) {

			for (LayoutField layoutField : layoutFields) {

				// A field with no permission set is open to everyone; one with permissions but no
				// view roles stays unmarked.
				if (layoutField.getPermission() == null) {
					layoutField.setUserAllowed(true);
				}
				else if (layoutField.getViewRoles() != null && layoutField.getViewRoles().length > 0) {
					String viewRoles[] = layoutField.getViewRoles();
					for (String viewRole : viewRoles) {
						if (rolesForUser.contains(viewRole)) {
							layoutField.setUserAllowed(true);
							break;
						}
					}
				}
															
				// Fields are added whether or not they were marked, so callers must check the
				// allowed flag, not just the key.
				permittedFieldNameMap.put(layoutField.getName(), layoutField);
			}
		}
		else if (operation == EntityOperation.UPDATE || operation == EntityOperation.ADD) {	

			for (LayoutField layoutField : layoutFields) {
				Field field = EntityFields.getFieldByName(entity, layoutField.getName());
				if (field != null) {
					// For add and update, an entity field's non-null template default is copied
					// onto its LayoutField so callers can use it.
					if (templateModuleObj.isNull(field) == false) {
						layoutField.setTemplateValue(templateModuleObj.get(field));
					}
				}

				if (layoutField.getPermission() == null) {
					layoutField.setUserAllowed(true);
				}
				else if (layoutField.getEditRoles() != null && layoutField.getEditRoles().length > 0) {
					String editRoles[] = layoutField.getEditRoles();

					for (String editRole : editRoles) {
						if (rolesForUser.contains(editRole)) {
							layoutField.setUserAllowed(true);
							break;
						}
					}
				}
				// Map keys are field names, so a field appearing in two layouts keeps the entry
				// from the later one.
				permittedFieldNameMap.put(layoutField.getName(), layoutField);

			}
		}

		return permittedFieldNameMap;
	}

	/**
	 * Returns the cached agent for the category, or creates one from the "agent" setting, using
	 * DefaultTemplateAgent when none is set.
	 */
	public static TemplateAgent getCategoryInstance(String category) throws Exception {

		if (templateAgentMap.containsKey(category)) {
			return templateAgentMap.get(category);
		}

		String agentName = (String) getConfig(category, "agent");
		if (agentName == null) {
			agentName = "DefaultTemplateAgent";
		}
		// The agent class must sit in the templates package and have a public constructor taking
		// the category string.
		String className = "com.calvodex.servicedesk.templates." + agentName;
		try {
			Class handler = Class.forName(className);
			Constructor constructor = handler.getConstructor(String.class);

			TemplateAgent agent = (TemplateAgent) constructor.newInstance(category);
			templateAgentMap.put(category, agent);
			return agent;
		}
		catch (Exception e) {
			// The failure is logged with the category and then rethrown, and nothing is cached, so
			// the next call tries again.
			LOGGER.severe("TemplateAgent Handler instantiation failed for the category : " + category);
			throw e;
		}
	}

}
