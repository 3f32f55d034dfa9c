/*
 * Manages the configuration and storage bookkeeping of additional (user-defined) fields. A JSON
 * config file is read once into a static object, and each category section gets any missing keys
 * from the "general" section. That object then answers lookups for field types, type limits, table
 * rollover, template tables and the agent class per category. Other methods query and update
 * persistence tables (ColumnAliases, EntityCategoryConfig, option attributes) and keep derived
 * maps in CacheUtil, registered against table names. A group of methods edits CI attributes
 * through internal v3 API calls. The rest add or remove a column in the list-view tables
 * (ACTableColumns, ACColumnConfiguration, ACRendererConfiguration, ACTableViewConfig).
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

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
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and a private constructor, so every caller shares the same config
 * object, agent map and cache entries.
 */
public class AdditionalFieldUtil {

	/**
	 * Holds one agent per category name. Each single get or put is synchronized, but the
	 * containsKey check and the put in getCategoryInstance are separate calls, so concurrent first
	 * lookups for a category may each build an agent, and the last put is the one kept.
	 */
	private static Map<String, AdditionalFieldAgent> udfAgentMap = Collections.synchronizedMap(new HashMap<String, AdditionalFieldAgent>());
	/**
	 * Declared volatile so that a reference assigned at the end of loadUdfConfig is visible to
	 * other threads. It is assigned only after every category is merged, so readers see either
	 * null or a fully merged object.
	 */
	private static volatile JSONObject udfConfig;
	private static final Logger LOGGER = Logger.getLogger(AdditionalFieldUtil.class.getName());

	private AdditionalFieldUtil() {

	}

	/**
	 * Loads lazily on first use. Concurrent first callers may each read the file, but each of them
	 * publishes a complete object, so any result they return is usable.
	 */
	private static JSONObject getUdfConfig() {
		if (udfConfig == null) {
			loadUdfConfig();
		}
		return udfConfig;
	}

	/**
	 * Reads the whole file into a string in 1024-char chunks, then fills ten keys in every
	 * top-level section from "general" when the section lacks them. Read errors are only printed,
	 * and parsing then goes ahead with whatever text was read. Closing happens in finally so the
	 * reader is released even when reading fails.
	 */
	private static void loadUdfConfig() {
		BufferedReader br = null;
		StringBuilder strBuilder = new StringBuilder();
		try {
			// The file name is appended to the conf dir with no separator, so the conf dir value
			// has to end in one for the path to resolve.
			File file = new File(SDDataManager.getInstance().getConfDir() + "udf_config.json");
			br = new BufferedReader(new FileReader(file));
			char[] buffer = new char[1024];
			int len = 0;
			while ((len = br.read(buffer, 0, buffer.length)) != -1) {
				strBuilder.append(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The JSONObject constructor throws if the text read is not a JSON object, and that
		// exception leaves udfConfig null, so the next getUdfConfig call tries the load again.
		JSONObject config = new JSONObject(strBuilder.toString());
		// getNames returns every top-level key, "general" included. General is merged with itself:
		// its own present keys stay, and a key it lacks would be looked up in itself.
		String[] categories = JSONObject.getNames(config);
		// getJSONObject throws when "general" is missing, so every config file must have that
		// section.
		JSONObject generalConfig = config.getJSONObject("general");
		// Each of the ten defaulted keys is read with generalConfig.get, which throws when general
		// lacks it. So "general" must define all ten keys, or loading fails as soon as any section
		// (general itself included) lacks one.
		for (String category : categories) {
			// Every top-level value must be a JSON object; getJSONObject throws on any other
			// value.
			JSONObject categoryObj = config.getJSONObject(category);
			// opt returns null only for an absent key. A key written as JSON null holds
			// JSONObject.NULL, which is not null, so that explicit null is kept and not replaced
			// by the general value.
			if (categoryObj.opt("field_types") == null) {
				categoryObj.put("field_types", generalConfig.get("field_types"));
			}
			if (categoryObj.opt("agent") == null) {
				categoryObj.put("agent", generalConfig.get("agent"));
			}
			if (categoryObj.opt("roles") == null) {
				categoryObj.put("roles", generalConfig.get("roles"));
			}
			if (categoryObj.opt("use_new_api_name_format") == null) {
				categoryObj.put("use_new_api_name_format", generalConfig.get("use_new_api_name_format"));
			}
			if (categoryObj.opt("sline_char_limit") == null) {
				categoryObj.put("sline_char_limit", generalConfig.get("sline_char_limit"));
			}
			if (categoryObj.opt("mline_char_limit") == null) {
				categoryObj.put("mline_char_limit", generalConfig.get("mline_char_limit"));
			}
			if (categoryObj.opt("max_options_allowed_to_select") == null) {
				categoryObj.put("max_options_allowed_to_select",
						generalConfig.get("max_options_allowed_to_select"));
			}
			if (categoryObj.opt("udf_options_limit") == null) {
				categoryObj.put("udf_options_limit", generalConfig.get("udf_options_limit"));
			}
			if (categoryObj.opt("allow_options_additional_attribute") == null) {
				categoryObj.put("allow_options_additional_attribute",
						generalConfig.get("allow_options_additional_attribute"));
			}
			if (categoryObj.opt("display_name_char_limit") == null) {
				categoryObj.put("display_name_char_limit", generalConfig.get("display_name_char_limit"));
			}
		}
		// Published only after all sections are merged, which keeps the all-or-nothing view
		// described on the field.
		udfConfig = config;
	}

	/**
	 * Returns the cached agent for the category, or builds one by reflection. The class name is
	 * this package plus the config "agent" value, and the class needs a public constructor taking
	 * the category String. Example: agent "X" loads com.calvodex.servicedesk.additionalfields.X
	 * and calls new X(category).
	 */
	public static AdditionalFieldAgent getCategoryInstance(String category) throws Exception {
		if (udfAgentMap.containsKey(category)) {
			return udfAgentMap.get(category);
		}
		// getConfig falls back to the general section for an unknown category, and merged sections
		// carry general's agent, so the DefaultUDFAgent fallback applies only when the lookup
		// still yields null.
		String agentName = (String) getConfig(category, "agent");
		if (agentName == null) {
			agentName = "DefaultUDFAgent";
		}
		String className = "com.calvodex.servicedesk.additionalfields." + agentName;
		try {
			Class handler;
			handler = Class.forName(className);
			Constructor constructor = handler.getConstructor(new Class[] { String.class });
			// The category string passed to the constructor is the same key the agent is cached
			// under, so each cached agent is bound to exactly one category.
			AdditionalFieldAgent obj = (AdditionalFieldAgent) constructor.newInstance(category);
			// Caching happens only after construction succeeds, so a failed build leaves no entry
			// and the next call tries again.
			udfAgentMap.put(category, obj);
			return obj;
		} catch (Exception e) {
			// Logs the category for context and rethrows the original exception unchanged, so
			// callers still see the reflection failure.
			LOGGER.severe("Additional Field Handler instantiation failed for the category : " + category);
			throw e;
		}
	}

	/**
	 * Counts the column aliases of a table, plus an optional multi-select table, by type. It
	 * infers the type from substrings of each COLUMNNAME. The returned map always holds all seven
	 * count keys, even when the query fails.
	 */
	public static Map<String, Integer> getCountMap(String tableName, String multiSelectTable) {
		Map<String, Integer> countMap = new HashMap<String, Integer>();
		int dateCnt = 0, numCnt = 0, costCnt = 0, boolCnt = 0, decCnt = 0, refEntCnt = 0, textCnt = 0;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
			Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
			// With a null multi-select table only the main table is counted; otherwise either
			// table name matches.
			if (multiSelectTable != null) {
				crit = crit.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), multiSelectTable, QueryConstants.EQUAL));
			}
			query.setCriteria(crit);
			DataObject dob = DataAccessUtil.getInstance().get(query);
			List<String> colList = new ArrayList<String>();
			// No matching rows means the table is absent from the DataObject, and all counts stay
			// zero.
			if (dob.containsTable("ColumnAliases")) {
				Iterator<String> iter = dob.get("ColumnAliases", "COLUMNNAME");
				while (iter.hasNext()) {
					String obj = iter.next();
					colList.add(obj);
				}
			}
			// The checks run in a fixed order and the first match wins. A name containing both
			// "DATE" and "CHAR" counts only as a date, and "LONG" is tested before "CHAR". Names
			// matching none of the seven substrings are not counted.
			for (String column : colList) {
				if (column.contains("DATE")) {
					dateCnt++;
				} else if (column.contains("LONG")) {
					numCnt++;
				} else if (column.contains("COST")) {
					costCnt++;
				} else if (column.contains("BOOLEAN")) {
					boolCnt++;
				} else if (column.contains("DOUBLE")) {
					decCnt++;
				} else if (column.contains("REF_ENT")) {
					refEntCnt++;
				} else if (column.contains("CHAR")) {
					textCnt++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		countMap.put("date_count", dateCnt);
		countMap.put("text_count", textCnt);
		countMap.put("numeric_count", numCnt);
		countMap.put("boolean_count", boolCnt);
		countMap.put("decimal_count", decCnt);
		countMap.put("cost_count", costCnt);
		countMap.put("ref_ent_count", refEntCnt);
		return countMap;
	}

	/**
	 * Looks up one key in the category's section, or in the general section when the category has
	 * none. The value is returned raw: null when the key is absent, JSONObject.NULL when it is
	 * explicitly null. Callers cast it to the type they expect.
	 */
	public static Object getConfig(String category, String config) {
		JSONObject configJson = getUdfConfig().optJSONObject(category);
		if (configJson == null) {
			configJson = getUdfConfig().getJSONObject("general");
		}
		return configJson.opt(config);
	}

	/**
	 * The option of a pick list field (its entity, e.g. request_option) by id, as the v3 API gives
	 * it; null when the API answers none.
	 */
	public static EntityBeanObject getOptionsData(Entity optionEntity, Long optionId) throws Exception {
		// The GET call is made with the id from getSystemUser, not the current request's user. Any
		// non-successful result comes back as null rather than an exception.
		InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(optionEntity, optionId).setUserId(ServiceDeskUtil.getInstance().getSystemUser()).buildAndInvoke();
		return result.isAPICallSuccessfull() ? (EntityBeanObject) result.getOutputData() : null;
	}

	/**
	 * The entity of the options of a category's pick list fields: in this version one entity,
	 * "option", serves every category.
	 */
	public static Entity getOptionEntityByCategory(JSONObject category) {
		return Entity.getByName(AdditionalFieldConstants.OPTION);
	}

	/**
	 * Symmetric check against the changeable-fields map: true when either type maps to the other.
	 * Example: with an entry A→B, both (A,B) and (B,A) give true, while (A,A) gives true only if A
	 * maps to itself.
	 */
	public static boolean canChangeFieldType(String oldValue, String newValue) {
		return (AdditionalFieldConstants.CHANGEABLE_FIELDS_MAP.get(oldValue) != null
				&& AdditionalFieldConstants.CHANGEABLE_FIELDS_MAP.get(oldValue).equals(newValue))
				|| (AdditionalFieldConstants.CHANGEABLE_FIELDS_MAP.get(newValue) != null
						&& AdditionalFieldConstants.CHANGEABLE_FIELDS_MAP.get(newValue).equals(oldValue));
	}

	/**
	 * Each field_types entry is either "type" or "type|limit". A bare entry allows the type
	 * outright. A limited entry allows it only while the category has fewer ColumnAliases rows of
	 * that type than the limit. Entries with more than two parts, or an absent field_types, lead
	 * to false.
	 */
	public static boolean isSupportedFieldType(Long categoryId, String category, String fieldTypeStr)
			throws Exception {
		JSONArray fieldTypeArray = (JSONArray) getConfig(category, "field_types");
		if (fieldTypeArray == null) {
			return false;
		}
		for (int i = 0; i < fieldTypeArray.length(); i++) {
			String fieldType = fieldTypeArray.getString(i);
			// contains only pre-filters; the exact equals on the split part decides the match. So
			// a type name that is merely a substring of another entry's name is not accepted by
			// that entry, and scanning continues.
			if (fieldType.contains(fieldTypeStr)) {
				String[] typeArr = fieldType.split("\\|");
				if (typeArr.length == 1 && typeArr[0].equals(fieldTypeStr)) {
					return true;
				} else if (typeArr.length == 2 && typeArr[0].equals(fieldTypeStr)) {
					// A non-numeric limit throws NumberFormatException out of this method.
					int allowedFieldsCount = Integer.parseInt(typeArr[1]);
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
					selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID").count());
					Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"),
							typeArr[0], QueryConstants.EQUAL);
					criteria = criteria.and(
							new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
					selectQuery.setCriteria(criteria);
					long existingFieldsCount = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
					// Example: entry "date|3" with 2 existing date fields gives 3 > 2, so true.
					// With 3 existing fields the limit exception is thrown, naming the type
					// "date".
					if (allowedFieldsCount > existingFieldsCount) {
						return true;
					} else {
						throw new SDPAPIException(
								ApiInterfaceUtil.getApiInterfaceImpl()
										.getMessageForErrorCode(APICodes.CodeEnum.UDF_TYPE_LIMIT_EXCEEDED.getCode()),
								new Object[] { typeArr[0] }, APICodes.CodeEnum.UDF_TYPE_LIMIT_EXCEEDED.getCode(),
								(JSONObject) null);
					}
				}
			}
		}
		return false;
	}

	/* returns true if Pick-list and Multi-select stores the value as string. */
	public static boolean saveSelectableValueAsText(String category) {
		// The value must be a JSON string such as "true"; a JSON boolean would fail the String
		// cast. An absent key gives Boolean.parseBoolean(null), which is false, and the parse
		// ignores case.
		return Boolean.parseBoolean((String) getConfig(category, "save_selectable_value_as_text"));
	}

	/**
	 * True only for an exact, case-sensitive match in the category's entities_to_refer list; false
	 * when the list is absent.
	 */
	public static boolean isEntityAllowedToRefer(String entName, String category) {
		JSONArray refEntArray = (JSONArray) getConfig(category, "entities_to_refer");
		if (refEntArray == null) {
			return false;
		}
		int len = refEntArray.length();
		for (int i = 0; i < len; i++) {
			if (entName.equals(refEntArray.getString(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs two checks on an option's additional_attributes. First, every supplied name must be
	 * configured, else error 4001. Then each configured attribute marked mandatory must be present
	 * and non-null, and each one with a non-null "type" must parse as that type. getNames gives
	 * null for an empty config object, so the config is expected to define at least one attribute.
	 */
	public static void validateAdditionalAttributes(JSONObject additionalAttributeConfig, JSONObject option)
			throws SDPAPIException {
		JSONObject attrObj = option.optJSONObject("additional_attributes");
		List<String> configuredAttributeNames = Arrays.asList(JSONObject.getNames(additionalAttributeConfig));
		if (attrObj != null && attrObj.length() > 0) {
			List<String> inputAttributeNames = new ArrayList<String>();
			Collections.addAll(inputAttributeNames, JSONObject.getNames(attrObj));
			// Whatever is left after removing the configured names is unknown. Example: config
			// {color,size} and input {color,weight} leave [weight], which triggers error 4001.
			inputAttributeNames.removeAll(configuredAttributeNames);
			if (!inputAttributeNames.isEmpty()) {
				throw new SDPAPIException(4001, "additional_attributes");
			}
		}
		for (String name : configuredAttributeNames) {
			JSONObject configObj = additionalAttributeConfig.getJSONObject(name);
			// isNull is true for both a missing key and an explicit JSON null, so neither
			// satisfies a mandatory attribute.
			if (configObj.optBoolean("mandatory") && (attrObj == null || attrObj.isNull(name))) {
				throw new SDPAPIException(
						APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTE_VALUE_NOT_PROVIDED.getCode(), name);
			} else if (attrObj != null && !attrObj.isNull(name) && !configObj.isNull("type")
					&& !isValidDataType(attrObj.get(name), configObj.getString("type"))) {
				throw new SDPAPIException(
						APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTE_TYPE_MISMATCH.getCode(), name);
			}
		}
	}

	/**
	 * Validates by parsing the value's string form. "string" accepts anything, and "boolean"
	 * accepts true or false in any case. Any other type name is invalid. Examples: "12" is a valid
	 * int, "12.5" is not, and "1e3" is a valid double. A null val throws NullPointerException from
	 * toString, which is not caught here.
	 */
	public static boolean isValidDataType(Object val, String dataType) {

		boolean isValid = true;
		try {
			String value = val.toString();
			switch (dataType) {
			case "long": {
				Long.parseLong(value);
				break;
			}
			case "int": {
				Integer.parseInt(value);
				break;
			}
			case "float": {
				Float.parseFloat(value);
				break;
			}
			case "double": {
				Double.parseDouble(value);
				break;
			}
			case "boolean": {
				if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
					isValid = false;
				}
				break;
			}
			case "string": {
				break;
			}
			default: {
				isValid = false;
			}
			}
		} catch (NumberFormatException exception) {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * The config lists tables in rollover order. Each entry is resolved through
	 * getDynamicTableName and compared with currentTable, and the entry after the match is
	 * returned. Example: entries [T1,T2,T3] with currentTable equal to the resolved T2 give the
	 * resolved T3. A match on the last entry, or no match, ends in error 4004.
	 */
	public static String getNextUDFTableName(String currentTable, boolean isMultiSelect, String category)
			throws SDPAPIException {
		JSONArray jsonArray = (JSONArray) getConfig(category,
				isMultiSelect ? "current_multi_select_tables" : "current_tables");
		for (int index = 0; index < jsonArray.length(); index++) {
			if (MDHSettings.getInstance().getDynamicTableName(jsonArray.getString(index)).equals(currentTable)) {
				// Moving index forward here makes the loop condition end the scan when the match
				// was the last entry, which then falls through to the 4004 error.
				index++;
				if (index < jsonArray.length()) {
					return MDHSettings.getInstance().getDynamicTableName(jsonArray.getString(index));
				}
			}
		}
		throw new SDPAPIException(4004);
	}

	/**
	 * Writes the new current table into CURRENT_TABLE or CURRENT_MULTISELECT_TABLE for every
	 * EntityCategoryConfig row of the category. isMultiSelect is unboxed, so a null value throws
	 * NullPointerException before any update runs.
	 */
	public static void updateCategoryTableName(Long categoryId, String tableName, Boolean isMultiSelect)
			throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("EntityCategoryConfig");
		updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"),
				categoryId, QueryConstants.EQUAL));
		String columnName = isMultiSelect ? "CURRENT_MULTISELECT_TABLE" : "CURRENT_TABLE";
		updateQuery.setUpdateColumn(columnName, tableName);
		DataAccessUtil.getInstance().update(updateQuery);
	}

	/**
	 * For each template listed under additional_entities_for_column_creation, adds the template
	 * table paired with udfTable. A udfTable missing from a template's map adds a null element
	 * rather than skipping it.
	 */
	public static List<String> getExtraTablesForColumnCreation(String category, String udfTable) {
		List<String> extraTableList = new ArrayList<>();
		Object additionalEntities = getConfig(category, "additional_entities_for_column_creation");
		if (additionalEntities != null) {
			JSONArray additionalEntitiesArray = (JSONArray) additionalEntities;
			for (int index = 0; index < additionalEntitiesArray.length(); index++) {
				Map<String, String> udfTableVsTemplateTableMap = getUDFTableVsTemplateTableMap(category,
						additionalEntitiesArray.getString(index));
				extraTableList.add(udfTableVsTemplateTableMap.get(udfTable));
			}
		}
		return extraTableList;
	}

	/**
	 * Pairs tables by position: current_tables[i] with <template>_current_tables[i]. Example:
	 * template "x" reads key "x_current_tables". The template array must be at least as long as
	 * the main one, or getString throws. Keys are the raw config names and are not passed through
	 * getDynamicTableName.
	 */
	public static Map<String, String> getUDFTableVsTemplateTableMap(String category, String template) {
		Map<String, String> map = new HashMap<>();

		JSONArray currentTables = (JSONArray) getConfig(category, "current_tables");
		JSONArray currentTemplateTables = (JSONArray) getConfig(category,
				template + "_" + "current_tables");
		for (int index = 0; index < currentTables.length(); index++) {
			map.put(currentTables.getString(index), currentTemplateTables.getString(index));
		}

		// Multi-select pairs are added only when the category defines current_multi_select_tables;
		// the template's matching array is then required.
		JSONArray currentMultiSelectTables = (JSONArray) getConfig(category, "current_multi_select_tables");
		if (currentMultiSelectTables != null) {
			JSONArray currentMultiSelectTemplateTables = (JSONArray) getConfig(category,
					template + "_" + "current_multi_select_tables");
			for (int index = 0; index < currentMultiSelectTables.length(); index++) {
				map.put(currentMultiSelectTables.getString(index), currentMultiSelectTemplateTables.getString(index));
			}
		}
		return map;
	}

	/**
	 * Reads the map from the cache. On a miss it rebuilds both hierarchy maps together and reads
	 * again, so this map and the child-to-parent map come from the same query.
	 */
	public static Map<Long, List<Long>> getParentVsChildColumnsMap() throws Exception {
		Map<Long, List<Long>> parentVsChildColumnsMap = (Map<Long, List<Long>>) CacheUtil
				.getFromCache("PARENT_VS_CHILD_UDF_COLUMNS_MAP");
		if (parentVsChildColumnsMap == null) {
			loadUDFFieldsHierarchy();
			parentVsChildColumnsMap = (Map<Long, List<Long>>) CacheUtil
					.getFromCache("PARENT_VS_CHILD_UDF_COLUMNS_MAP");
		}
		return parentVsChildColumnsMap;
	}

	public static Map<Long, Long> getChildVsParentColumnMap() throws Exception {
		Map<Long, Long> childVsParentColumnMap = (Map<Long, Long>) CacheUtil
				.getFromCache("CHILD_VS_PARENT_UDF_COLUMNS_MAP");
		if (childVsParentColumnMap == null) {
			loadUDFFieldsHierarchy();
			childVsParentColumnMap = (Map<Long, Long>) CacheUtil
					.getFromCache("CHILD_VS_PARENT_UDF_COLUMNS_MAP");
		}
		return childVsParentColumnMap;
	}

	/**
	 * Follows child-to-parent links up to the topmost ancestor. Example: with 30→20 and 20→10,
	 * child 30 gives 20 and then 10; 10 has no parent, so 10 is returned. A column with no parent
	 * returns null, because the HashMap lookup with a null key also yields null. The walk relies
	 * on the links having no cycle, and the map is fetched again on each step.
	 */
	public static Long getParentUDFColumnId(Long childUDFColumnId) throws Exception {
		Long parentColumnId = getChildVsParentColumnMap().get(childUDFColumnId);
		while (true) {
			Long tempId = getChildVsParentColumnMap().get(parentColumnId);
			if (tempId == null) {
				break;
			}
			parentColumnId = tempId;
		}
		return parentColumnId;
	}

	/**
	 * Returns direct children only, not grandchildren, and an empty list when the column has none.
	 */
	public static List<Long> getChildUDFColumnIds(Long parentUDFColumnId) throws Exception {
		List<Long> childIds = getParentVsChildColumnsMap().get(parentUDFColumnId);
		if (childIds == null) {
			return new ArrayList<>();
		}
		return childIds;
	}

	/**
	 * Asks the internal API for the total option count, using a path like
	 * /udf_fields/42/options/_total_count, and reads the "options" count from the _total_count
	 * object. A missing key throws JSONException.
	 */
	public static int getOptionsCountForAField(Long fieldId) throws Exception {
		String reqPath = "/udf_fields/" + fieldId + "/options/_total_count";
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(
				"option", null, reqPath, EntityOperation.GET, null, null, null,
				null, true, true, false, false, null);
		JSONObject resultJSON = apiRequest.result.getResultJSON(EntityOperation.GET)
				.getJSONObject("_total_count");
		return resultJSON.getInt("options");
	}

	/**
	 * On a cache miss, loads every UDFOption_Additional_Attribute row into a map from picklist id
	 * to a JSON object of attribute name to value, and caches it against that table. Values are
	 * kept as strings. A repeated name for the same option keeps the last row read. Options with
	 * no attributes return null.
	 */
	public static JSONObject getAdditionalAttributeObj(Long optionId) throws Exception {
		Map<Long, JSONObject> attributesMap = (Map<Long, JSONObject>) CacheUtil
				.getFromCache("UDFOPTION_ADDITIONAL_ATTRIBUTES");
		if (attributesMap == null) {
			attributesMap = new HashMap<>();
			SelectQuery selectQuery = new SelectQueryImpl(
					new Table("UDFOption_Additional_Attribute"));
			selectQuery.addSelectColumn(Column.getColumn("UDFOption_Additional_Attribute", "*"));
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows("UDFOption_Additional_Attribute");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Long pickListId = (Long) row.getLong("PICKLIST_ID");
				String attributeName = (String) row.getString("ATTR_NAME");
				String attributeValue = (String) row.getString("ATTR_VALUE");
				if (attributesMap.get(pickListId) != null) {
					JSONObject jsonObject = attributesMap.get(pickListId);
					jsonObject.put(attributeName, attributeValue);
				} else {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put(attributeName, attributeValue);
					attributesMap.put(pickListId, jsonObject);
				}
			}
			CacheUtil.addToCache("UDFOPTION_ADDITIONAL_ATTRIBUTES", attributesMap,
					Arrays.asList("UDFOption_Additional_Attribute"));
		}

		return attributesMap.get(optionId);
	}

	/**
	 * Builds both hierarchy maps in one pass over the UDF columns that have a REFERENCE_COLUMN_ID,
	 * then caches each map against ColumnAliases. Example: rows (5→1) and (6→1) give parent map
	 * {1:[5,6]} and child map {5:1, 6:1}.
	 */
	private static void loadUDFFieldsHierarchy() throws Exception {
		Map<Long, List<Long>> parentVsChildColumnsMap = new HashMap<>();
		Map<Long, Long> childVsParentColumnMap = new HashMap<>();
		SelectQuery selectQuery = new SelectQueryImpl(new Table("ColumnAliases"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_COLUMN_ID"));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL);
		criteria = criteria
				.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_COLUMN_ID"), null, QueryConstants.NOT_EQUAL));
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		Iterator<Row> iterator = dataObject.getRows("ColumnAliases");
		while (iterator.hasNext()) {
			Row row = iterator.next();
			long columnAliasesId = (long) row.getLong("COLUMNALIASESID");
			long parentId = (long) row.getLong("REFERENCE_COLUMN_ID");
			if (parentVsChildColumnsMap.get(parentId) == null) {
				List<Long> childIds = new ArrayList<>();
				childIds.add(columnAliasesId);
				parentVsChildColumnsMap.put(parentId, childIds);
			} else {
				List<Long> childIds = parentVsChildColumnsMap.get(parentId);
				childIds.add(columnAliasesId);
			}
			childVsParentColumnMap.put(columnAliasesId, parentId);
		}
		CacheUtil.addToCache("PARENT_VS_CHILD_UDF_COLUMNS_MAP", parentVsChildColumnsMap,
				Collections.singletonList("ColumnAliases"));
		CacheUtil.addToCache("CHILD_VS_PARENT_UDF_COLUMNS_MAP", childVsParentColumnMap,
				Collections.singletonList("ColumnAliases"));
	}

	/**
	 * Recounts the category's fields across all modules.
	 */
	public static void udfFieldsCountUpdate(Long categoryId) throws Exception {
		udfFieldsCountUpdate(categoryId, null);
	}

	/**
	 * The same count for one module's fields of the category (entityId; all modules when null).
	 */
	public static void udfFieldsCountUpdate(Long categoryId, Long entityId) throws Exception {
		// Counts the UDF ColumnAliases rows of the category, narrowed to one entity when given.
		// The count is then written to TOTAL_FIELDS of the matching EntityCategoryConfig rows.
		// With a null entityId, every config row of the category gets the category-wide total.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID").count());
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
		criteria = criteria.and(
				new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
		Criteria configCriteria = new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
		if (entityId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
			configCriteria = configCriteria.and(new Criteria(Column.getColumn("EntityCategoryConfig", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
		}
		selectQuery.setCriteria(criteria);
		long totalFields = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
		UpdateQuery updateQuery = new UpdateQueryImpl("EntityCategoryConfig");
		updateQuery.setCriteria(configCriteria);
		updateQuery.setUpdateColumn("TOTAL_FIELDS", totalFields);
		DataAccessUtil.getInstance().update(updateQuery);
	}

	/**
	 * Updates a CI attribute from request parameters or a String map. It first sends a v3 UPDATE
	 * on the udf_field with display name, description, default and PII flag. For pick lists it
	 * then bulk-adds new options and bulk-deletes removed ones. Returns the field id on success,
	 * and -1 when any step fails or throws. The field update is made before the option changes, so
	 * a -1 from a later step can follow an applied update.
	 */
	public static Long updateCIAttribute(Object obj) {
		// This runs outside the try, so a missing or non-numeric attributeId throws
		// NumberFormatException to the caller instead of returning -1.
		Long fieldId = Long.valueOf(getValue(obj, "attributeId"));
		String templateId = getValue(obj, "templateId");
		String fieldName = getValue(obj, "attName");
		String description = getValue(obj, "attDescription");
		String defaultValue = getValue(obj, "attDefaultValue");
		// Boolean.valueOf gives true only for "true" in any case; an absent value gives false.
		Boolean isPii = Boolean.valueOf(getValue(obj, "isPii"));
		JSONArray pickListItems = new JSONArray();
		ArrayList delerePickListItems = new ArrayList();
		JSONObject inputData2 = new JSONObject();

		try {
			if ("pick-list".equals(getValue(obj, "fieldType"))) {
				// Comma-separated option names, with empty pieces skipped: "a,,b" yields two
				// options. Pieces are not trimmed, so "a, b" adds " b".
				String list = getValue(obj, "addPick");

				if (list != null && !"".equals(list)) {
					String[] items = list.split(",");

					for (int index = 0; index < items.length; ++index) {
						if (items[index] != null && !"".equals(items[index])) {
							JSONObject jObj = new JSONObject();
							jObj.put("name", items[index]);
							pickListItems.put(jObj);
						}
					}
				}

				list = getValue(obj, "removePick");
				if (list != null && !"".equals(list)) {
					String[] items = list.split(",");

					for (int index = 0; index < items.length; ++index) {
						if (items[index] != null && !"".equals(items[index])) {
							delerePickListItems.add(items[index]);
						}
					}

					// Removed names are turned into PickListID values by an exact VALUE match for
					// this field. Names with no matching row simply drop out.
					delerePickListItems = getPickListOptionIDs(delerePickListItems, fieldId);
				}
			}

			// org.json's put removes the key when the value is null, so an absent display name or
			// description leaves that key out of the update rather than clearing it.
			if (defaultValue != null) {
				inputData2.put("default_value", defaultValue);
			}

			inputData2.put("display_name", fieldName);
			// isPii comes from Boolean.valueOf and is never null here, so only the equals test
			// decides the flag.
			if (isPii != null && isPii != JSONObject.NULL && isPii.equals(true)) {
				inputData2.put("is_pii", true);
			} else {
				inputData2.put("is_pii", false);
			}

			inputData2.put("description", description);
			// Sets the user_add thread-local flag in two cases: outside an MDH setup when the
			// template is not the technician entity (compared as strings), or in an MDH setup when
			// the user has the SDOrgAdmin role.
			Long techID = CustomModuleUtil.getEntityID("technician");
			if ((!MDHSettings.getInstance().isMDHSetup() && !templateId.equals(techID.toString()))
					|| (MDHSettings.getInstance().isMDHSetup()
							&& ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))) {
				MDHThreadLocal.setAdditionalInfo("user_add", "true");
			}

			// Calls made while the thread is marked as a scheduled run pass skipAuthorization=true
			// to both the update and the bulk add.
			Boolean skipAuthorization = false;
			Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");
			if (isSchedule != null && "true".equals(isSchedule)) {
				skipAuthorization = true;
			}

			APIRequest apiRequest = SDPAPIUtil.invokeAPICall(
					"udf_field", fieldId, EntityOperation.UPDATE, inputData2,
					null, null, null, skipAuthorization, Boolean.valueOf(false),
					Boolean.valueOf(false), null, Boolean.valueOf(true), null, Boolean.valueOf(false));
			if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				if ("pick-list".equals(getValue(obj, "fieldType"))) {
					String urlPath;
					
					// Additions run before deletions, and a failed addition returns -1 before any
					// deletion is tried.
					if(pickListItems.length() > 0) {
						urlPath = "/udf_fields/" + fieldId + "/options";
						apiRequest = SDPAPIUtil.invokeBulkAddAPI("option", urlPath, pickListItems, MDHThreadLocal.getUserId(),
								skipAuthorization, false, false, false, null, false);
						
						if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
							LOGGER.log(Level.INFO, "Allowed values has been added successfully for pick list");
						} else {
							LOGGER.log(Level.INFO, "Allowed values additional failed for pick list");
							return -1L;
						}
					}

					if (delerePickListItems.size() > 0) {
						urlPath = "/udf_fields/" + fieldId + "/options";
						// PickListID values are converted through toString into the Long array the
						// bulk delete takes.
						Long[] ids = new Long[delerePickListItems.size()];
						int index = 0;
						
						for(Object id : delerePickListItems) {
							ids[index++] = Long.valueOf(id.toString());						
						}
						
						apiRequest = SDPAPIUtil.invokeBulkDelete("option", ids,
								urlPath, MDHThreadLocal.getHelpdesk(), false, false, false, null);
					
						
						if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
							LOGGER.log(Level.INFO, "Allowed values has been deleted successfully for pick list");
						} else {
							LOGGER.log(Level.INFO, "Allowed values deletion has failed for pick list");
							return -1L;
						}
					}
				}

				return fieldId;
			} else {
				// A non-success status on the field update skips every option change.
				return fieldId = -1L;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception when updating attribute {0} for CI Type {1}",
					new Object[] { fieldId, templateId });
			e.printStackTrace();
			fieldId = -1L;
			return fieldId;
		}
	}

	/**
	 * Returns the PickListID of every UDF_PickListValues row of the field whose VALUE is in
	 * deleteItems, as an untyped list; the result is empty when nothing matches.
	 */
	private static ArrayList getPickListOptionIDs(ArrayList deleteItems, Long fieldID) throws Exception {
		ArrayList toReturnList = new ArrayList();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
		sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "FIELD_ID"));
		sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
		sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
		Criteria cri = new Criteria(
				Column.getColumn("UDF_PickListValues", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
		cri = cri.and(new Criteria(
				Column.getColumn("UDF_PickListValues", "VALUE"), deleteItems.toArray(), QueryConstants.IN));
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj != null && dObj.containsTable("UDF_PickListValues")) {
			Iterator itr = dObj.getRows("UDF_PickListValues");

			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				toReturnList.add(row.get("PickListID"));
			}
		}

		return toReturnList;
	}

	/**
	 * Fetches the udf_field and builds a legacy-style property object. Single Line, Multi Line and
	 * Pick List map to single-line, multi-line and pick-list with dataType String; Numeric maps to
	 * numeric/Number; Date/Time to date-time/DateTime. Other types keep their API name, and
	 * dataType stays null, so put drops the key. ciTypeId is always 4, and templateId is only
	 * echoed back.
	 */
	public static JSONObject getAttributeProperties(Long attributeId, Long templateId) throws Exception {
		JSONObject jsonObject = new JSONObject();
		APIRequest apiCFGetResponse = SDPAPIUtil.invokeAPICall(
				"udf_field", attributeId, EntityOperation.GET, null, null,
				false, null);
		JSONObject apiCFResultJSON = apiCFGetResponse.er
				.getResultJSON(EntityOperation.GET).getJSONObject("udf_field");
		String fieldType = apiCFResultJSON.getString("field_type");
		String dataType = null;

		if (fieldType != null
				&& ("Single Line".equals(fieldType) || "Multi Line".equals(fieldType) || "Pick List".equals(fieldType))) {
			dataType = "String";
			if ("Single Line".equals(fieldType)) {
				fieldType = "single-line";
			} else if ("Multi Line".equals(fieldType)) {
				fieldType = "multi-line";
			} else if ("Pick List".equals(fieldType)) {
				fieldType = "pick-list";
			}
		} else if (fieldType != null && "Numeric".equals(fieldType)) {
			dataType = "Number";
			fieldType = "numeric";
		} else if (fieldType != null && "Date/Time".equals(fieldType)) {
			dataType = "DateTime";
			fieldType = "date-time";
		}

		jsonObject.put("fieldName", apiCFResultJSON.get("display_name"));
		jsonObject.put("description", apiCFResultJSON.get("description"));
		jsonObject.put("ciTypeId", 4);
		jsonObject.put("fieldType", fieldType);
		jsonObject.put("dataType", dataType);
		// Tests the API's original field_type, since the local fieldType was already rewritten.
		// Options are loaded only for active pick lists; every other case gets an empty values
		// array.
		if (apiCFResultJSON.get("field_type").equals("Pick List")
				&& !apiCFResultJSON.getBoolean("inactive")) {
			// The field's module id is passed as the template id, which picks the entity whose
			// options are listed.
			Long moduleID = apiCFResultJSON.getJSONObject("module").getLong("id");
			JSONArray pickListValuesJSONArray = getAllowedValuesForPL(attributeId,
					apiCFResultJSON.getString("name"), moduleID);
			String[] pickListValues = new String[pickListValuesJSONArray.length()];

			for (int i = 0; i < pickListValuesJSONArray.length(); ++i) {
				JSONObject item = (JSONObject) pickListValuesJSONArray.get(i);
				// Each option's "name" must be a string, or the cast throws ClassCastException.
				pickListValues[i] = (String) item.get("name");
			}

			jsonObject.put("values", pickListValues);
		} else {
			jsonObject.put("values", new String[0]);
		}

		jsonObject.put("defaultValue", apiCFResultJSON.get("default_value"));
		jsonObject.put("encryptValue", apiCFResultJSON.getBoolean("is_encrypted"));
		jsonObject.put("isPii", apiCFResultJSON.getBoolean("is_pii"));
		jsonObject.put("templateId", templateId);
		return jsonObject;
	}

	/**
	 * Chooses the entity by matching templateID against the orguser, user and technician entity
	 * ids. Technician uses the technician_udf_fields holder and the others use user_udf_fields;
	 * with no match the entity name stays empty. It then lists the field's options 100 rows at a
	 * time from start_index 1, 101, 201 and so on, until list_info.has_more_rows is false.
	 */
	private static JSONArray getAllowedValuesForPL(Long attributeID, String name, Long templateID)
			throws Exception {
		Long orgUserID = CustomModuleUtil.getEntityID("orguser");
		Long userID = CustomModuleUtil.getEntityID("user");
		Long techID = CustomModuleUtil.getEntityID("technician");
		String holderName = "user_udf_fields";
		String entityName = "";
		if (orgUserID.equals(templateID)) {
			entityName = "orguser";
		} else if (userID.equals(templateID)) {
			entityName = "user";
		} else if (techID.equals(templateID)) {
			entityName = "technician";
			holderName = "technician_udf_fields";
		}

		JSONArray valueArray = new JSONArray();
		int start_index = 1;
		JSONObject jObj = new JSONObject();
		jObj.put("row_count", 100);
		jObj.put("start_index", 1);

		while (true) {
			// The dynamic field is found by name under the holder on every page, and its id builds
			// the options path.
			DynamicField field = (DynamicField) UDFValueHandler.getDynamicField(
					EntityFields.getFieldByName(Entity.getByName(entityName), holderName), name);
			String reqPath = "/udf_fields/" + field.getId() + "/options";
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(
					"option", jObj, reqPath, null, false,
					false);
			JSONObject pickJSON = apiRequest.result.getResultJSON(EntityOperation.GET);
			int index;
			// A page whose call did not succeed adds nothing, but list_info is still read to
			// decide whether to continue.
			if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				JSONArray jArray = pickJSON.getJSONArray("options");

				for (index = 0; index < jArray.length(); ++index) {
					valueArray.put(jArray.get(index));
				}
			}

			if (!pickJSON.getJSONObject("list_info").getBoolean("has_more_rows")) {
				return valueArray;
			}

			start_index += 100;
			jObj.put("start_index", start_index);
		}
	}

	/**
	 * Reads a request parameter when given an HttpServletRequest; otherwise it casts the object to
	 * HashMap and the value to String. Any other argument type, or a non-String map value, throws
	 * ClassCastException.
	 */
	private static String getValue(Object obj, String key) {
		if (obj instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest) obj;
			return request.getParameter(key);
		} else {
			HashMap map = (HashMap) obj;
			return (String) map.get(key);
		}
	}
	

    /**
     * Resolves the view's column config list id, then collects the distinct view names of every
     * ACTableViewConfig row that uses that list. Errors are only printed, so callers may get a
     * partial or empty list.
     */
    public static List getRelatedViews(String viewName) {
        List relatedViews = new ArrayList();
        try {
            Long viewNumber = getColumnConfigListId(viewName);

            Criteria ACTableViewCriteria = new Criteria(new Column("ACTableViewConfig", "COLUMNCONFIGLIST"), viewNumber, QueryConstants.EQUAL);
            DataObject ACTableViewDO = DataAccessUtil.getInstance().get("ACTableViewConfig", ACTableViewCriteria);

            Iterator ACTableViewIterator = ACTableViewDO.getRows("ACTableViewConfig");
            while (ACTableViewIterator.hasNext()) {
                Row row = (Row) ACTableViewIterator.next();
                Long viewLong = (Long) row.get("NAME");
                String viewStr = WebViewAPI.getViewName(viewLong);
                if (!relatedViews.contains(viewStr)) {
                    relatedViews.add(viewStr);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return relatedViews;
    }


    /**
     * Matches the name with LIKE and takes the first row's NAME_NO, or 0 when there is none.
     */
    private static Long getColumnConfigListId(String configListName) throws Exception {
        Long columnConfigId = 0L;
        DataObject columnConfigDO = DataAccessUtil.getInstance().get("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), configListName, QueryConstants.LIKE));
        if (columnConfigDO.containsTable("ACColumnConfigurationList")) {
            Row r = columnConfigDO.getFirstRow("ACColumnConfigurationList");
            columnConfigId = (Long) r.get("NAME_NO");
        }
        return columnConfigId;
    }


    /**
     * Collects NAME_NO for the exact view name and for names matching the LIKE pattern
     * name_PERSVIEW*. Example: "RequestsView" also picks up its personalized copies.
     */
    public static ArrayList getAllColumnConfigListIdsIncludingPersonalized(String vName) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        SelectQuery query = new SelectQueryImpl(new Table("ACColumnConfigurationList"));
        query.addSelectColumn(new Column("ACColumnConfigurationList", "NAME_NO"));
        Criteria cr = new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), vName, QueryConstants.EQUAL);
        cr = cr.or(Column.getColumn("ACColumnConfigurationList", "NAME"), vName + "_PERSVIEW*", QueryConstants.LIKE);
        query.setCriteria(cr);
        DataObject dObj = DataAccessUtil.getInstance().get(query);

        Iterator it = dObj.getRows("ACColumnConfigurationList");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            ids.add((Long) r.get("NAME_NO"));
        }

        return ids;
    }

    /**
     * Errors are printed and not rethrown, so callers see no failure even though the method
     * declares throws Exception.
     */
    public static void deleteColumnInMCView(String viewName, String aliasName) throws Exception {

        //Removes the column alias of the given view from ACColumnConfiguration and ACTableColumns
        //and clears it as sort column in ACTableViewConfig
        try {
            // The trailing "*" makes the ViewConfiguration lookup below a LIKE pattern on the view
            // name prefix.
            String vName = viewName + "*";

            Criteria cr = new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), aliasName, QueryConstants.EQUAL);
            // The config list ids, exact name and personalized copies alike, limit the
            // ACColumnConfiguration delete to this view's lists.
            ArrayList columnConfigListIds = getAllColumnConfigListIdsIncludingPersonalized(viewName);
            if (viewName != null) {
                Criteria cr1 = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), columnConfigListIds.toArray(), QueryConstants.IN);
                cr = cr.and(cr1);
            }
            ResourcesUtil.getInstance().delete(cr);
            // View configuration ids, personalized ones included, scope both the ACTableColumns
            // delete and the sort-column reset.
            ArrayList<Long> viewConfigIds = ServiceDeskUtil.getAllViewConfigurationIdsIncludingPersonalized(viewName);
            cr = new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), aliasName, QueryConstants.EQUAL);

            if (viewName != null) {
                Criteria cr1 = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewConfigIds.toArray(), QueryConstants.IN);
                cr = cr.and(cr1);
            }

            ResourcesUtil.getInstance().delete(cr);

                // Clears SORTCOLUMN only where it equals the removed alias, so no view is left
                // sorting by a column that no longer exists.
                UpdateQuery uquery = new UpdateQueryImpl("ACTableViewConfig");
                cr = new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewConfigIds.toArray(), QueryConstants.IN);
                cr = cr.and(new Criteria(Column.getColumn("ACTableViewConfig", "SORTCOLUMN"), aliasName, QueryConstants.EQUAL));
                uquery.setCriteria(cr);
                uquery.setUpdateColumn("SORTCOLUMN", null);
                ResourcesUtil.getInstance().update(uquery);

            DataObject viewNameDo = null;
            SelectQueryImpl sq1 = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
            Criteria cr1 = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), vName, QueryConstants.LIKE);
            sq1.setCriteria(cr1);
            sq1.addSelectColumn(Column.getColumn("ViewConfiguration", "*"));
            viewNameDo = DataAccessUtil.getInstance().get(sq1);
            if (viewNameDo != null) {
                Iterator viewNameItr = viewNameDo.getRows("ViewConfiguration");
                while (viewNameItr.hasNext()) {
                    Row row = (Row) viewNameItr.next();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }





    /**
     * Wraps the column in MAX unless its string form already contains "MAX(". It copies back
     * alias, index, name, table alias and type so the result row is still read under the original
     * column name. A second call returns the column unchanged.
     */
    public static Column addMaxAggregateFunction(Column col) throws Exception {
        ConnectionUtil.getActiveDBServer();
        if (!col.toString().contains("MAX(")) {
            String columnAlias = col.getColumnAlias();
            int columnIndex = col.getColumnIndex();
            String columnName = col.getColumnName();
            String tableAlias = col.getTableAlias();
            int type = col.getType();
            col = col.maximum();
            col.setColumnAlias(columnAlias);
            col.setColumnIndex(columnIndex);
            col.setColumnName(columnName);
            col.setTableAlias(tableAlias);
            col.setType(type);
            return col;
        }
        return col;
    }

    /**
     * Returns the first row's id column for a LIKE match on the string column. When nothing
     * matches it logs at SEVERE and returns 0.
     */
    private static Long getIDFromParentTable(String parentTable, String parentStringColumn, String parentBigIntColumn, String criteriaString) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table(parentTable));
        query.addSelectColumn(new Column(parentTable, parentBigIntColumn));
        Criteria cr = new Criteria(Column.getColumn(parentTable, parentStringColumn), criteriaString, QueryConstants.LIKE);
        query.setCriteria(cr);
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        Long nameNo = 0L;
        if (dObj.containsTable(parentTable)) {
            Row r = dObj.getFirstRow(parentTable);
            nameNo = (Long) r.get(parentBigIntColumn);
        } else
            LOGGER.log(Level.SEVERE, "Data not found for :" + parentTable + "." + parentStringColumn + "for value " + criteriaString);
        return nameNo;

    }

/**
 * Add a new Column to the table
 *
 * @param viewName
 * @param colAlias
 * @param displayName
 * @param sortEnable
 * @param isDateTime
 * @param forCIType
 * @throws DataAccessException
 * @throws Exception
 */
public static void addColumnToViewConfig(String viewName, String colAlias, String displayName, boolean sortEnable, boolean isDateTime, boolean forCIType) throws DataAccessException, Exception {
        // Collects every new row in one DataObject and stores them with a single add. That covers
        // an ACTableColumns row per view config that already has columns, one
        // ACColumnConfiguration row for the view's column list, and an ACRendererConfiguration row
        // for some date columns. After the add, the column is copied to related views.
        try {
            LOGGER.log(Level.FINE, "viewName=" + viewName + "=colAlias=" + colAlias + "=displayName=" + displayName + " sortEnable " + sortEnable + " isDateTime " + isDateTime + " forCIType " + forCIType);
            SelectQuery sq = new SelectQueryImpl(new Table("ACTableColumns"));

            viewName.split("_");//viewName ex: RequestsView_0
            LOGGER.log(Level.FINE, "viewName changed=" + viewName);

            // The query is grouped by VIEWNAME, so every selected column is wrapped in MAX to stay
            // valid under the grouping.
            sq.addSelectColumn(addMaxAggregateFunction(Column.getColumn("ACTableColumns", "VIEWNAME")));

            sq.addSelectColumn(addMaxAggregateFunction(Column.getColumn("ACTableColumns", "COLUMNALIAS")));

            Column col = Column.getColumn("ACTableColumns", "COLUMNINDEX");
            // The MAX column is given back the COLUMNINDEX name and alias, so
            // row.get("COLUMNINDEX") below reads each view's maximum index.
            col = col.maximum();
            col.setColumnName("COLUMNINDEX");
            col.setColumnAlias("COLUMNINDEX");
            col.setTableAlias("ACTableColumns");
            sq.addSelectColumn(addMaxAggregateFunction(col));

            // Maps each view configuration id, personalized copies included, to its view name. The
            // ids become the IN filter for the max-index query.
            HashMap<Long, String> viewConfIdMap = ServiceDeskUtil.getAllViewConfigurationMapIncludingPersonalized(viewName);
            ArrayList<Long> viewConfIds = new ArrayList<Long>();  //Related Views including list views
            Set viewConfIdSet = viewConfIdMap.keySet();
            if (viewConfIdSet != null) {
                Iterator<Long> viewConfIdIter = viewConfIdSet.iterator();
                while (viewConfIdIter.hasNext()) {
                    viewConfIds.add(viewConfIdIter.next());
                }
            }

            Criteria cr = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), viewConfIds.toArray(), QueryConstants.IN);
            sq.setCriteria(cr);

            List list = new ArrayList(1);
            list.add(Column.getColumn("ACTableColumns", "VIEWNAME"));
            GroupByClause gbc = new GroupByClause(list);

            sq.setGroupByClause(gbc);

            DataObject daob = DataAccessUtil.getInstance().get(sq);
            LOGGER.log(Level.FINE, "daob=" + daob);
            LOGGER.log(Level.FINE, "daob=" + daob.isEmpty());

            // This random value is only a starting point. Each result row replaces it with that
            // view's max index, and when there are no rows (and not a CI type) the
            // ACColumnConfiguration max takes its place.
            Integer colIndex = new Integer(new Random().nextInt(10000000));

            DataObject daob1 = ResourcesUtil.getInstance().constructDataObject();
            //To find whether the columns are disabled by default. For RequestView and RequesterReqView
            boolean isVisible = true;
            // Columns start hidden for CI types and for the listed request, project and work-log
            // view prefixes.
            if ((forCIType) || (viewName.startsWith("RequestsView")) ||
                    (viewName.startsWith("RequesterReqView")) ||
                    (viewName.startsWith("ArchiveRequestsView")) ||
                    (viewName.startsWith("AssociatedProjectRequests")) ||
                    (viewName.startsWith("AssociatedChangeIncidents")) ||
                    (viewName.startsWith("AssociatedIncidents")) ||
                    (viewName.startsWith("ProjectListView")) ||
                    (viewName.startsWith("WorkLogListView"))) {
                isVisible = false;
            }

            // Each view gets the column at its own max index + 1. Example: views with max 7 and 9
            // get 8 and 10. colIndex ends as the last row's max, which then serves
            // ACColumnConfiguration and the related views.
            if (!daob.isEmpty()) {
                Iterator it = daob.getRows("ACTableColumns");

                while (it.hasNext()) {
                    Row row = (Row) it.next();

                    Long viewId = (Long) row.get("VIEWNAME");
                    colIndex = (Integer) row.get("COLUMNINDEX");
                    LOGGER.log(Level.FINE, "colIndex===" + colIndex);

                    Row addRow = new Row("ACTableColumns");
                    addRow.set("VIEWNAME", viewId);
                    addRow.set("COLUMNINDEX", Integer.valueOf(colIndex.intValue() + 1));
                    addRow.set("COLUMNALIAS", colAlias);
                    addRow.set("DISPLAYNAME", displayName);
                    addRow.set("VISIBLE", isVisible);
                    String viewNameFromViewConfiguration = viewConfIdMap.get(viewId);
                    daob1.addRow(addRow);


                }
            } else {
                if (!forCIType) {
                    colIndex = getColumnIndexforViewConfig(viewName);
                }

            }

            //Update ACColumnConfiguration

            Row addRow = new Row("ACColumnConfiguration");
            // The config list id comes from a LIKE match on the view name, and is 0 when no list
            // is found.
            Long viewNo = getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", viewName);
            addRow.set("CONFIGNAME", viewNo);
            addRow.set("COLUMNALIAS", colAlias);
            addRow.set("DISPLAYNAME", displayName);
            addRow.set("COLUMNINDEX", Integer.valueOf(colIndex.intValue() + 1));

            addRow.set("SORTENABLED", Boolean.valueOf(sortEnable));
            // SEARCHENABLED follows sortEnable here; the branches below turn it off for date
            // columns of some views.
            addRow.set("SEARCHENABLED", Boolean.valueOf(sortEnable));
            addRow.set("VISIBLE", isVisible);
            if (sortEnable && !viewName.startsWith("RequestsView")) {
                addRow.set("TRIM_MSG_LINK", "showTrimmedMessage");
                addRow.set("TRIM_LENGTH", new Integer("22"));
            } else {
                addRow.set("TRIM_MSG_LINK", "defaultTrimmedMessageDisplayer");  //No I18N
            }
            // This transformer is only a default; the view-prefix branches below may replace it.
            if (forCIType) {
                addRow.set("TRANSFORMER", "com.adventnet.servicedesk.cmdb.action.CIListViewsTransformer"); //No I18N
            } else {
                addRow.set("TRANSFORMER", "com.adventnet.servicedesk.cmdb.action.CIRelationshipViewsTransformer"); //No I18N
            }
            if (isDateTime) {
                addRow.set("DATE_FORMAT", "MMM d, yyyy hh:mm a");
            }

            // Request-type views (the six prefixes) get WorkOrderColumnTransformer, are hidden
            // with a visible header and use "-" as default text. The three Associated* prefixes
            // also trim at 20. Work-log views get WorkLogTransformer instead. Date columns of all
            // other views add a DATE_TIME_FORMAT=DATE renderer row.
            if (!(viewName.startsWith("RequestsView")) &&
                    !(viewName.startsWith("RequesterReqView")) &&
                    !(viewName.startsWith("ArchiveRequestsView")) &&
                    !(viewName.startsWith("AssociatedProjectRequests")) &&
                    !(viewName.startsWith("AssociatedChangeIncidents")) &&
                    !(viewName.startsWith("AssociatedIncidents"))) {
                if (viewName.startsWith("WorkLogListView")) {
                    addRow.set("TRANSFORMER", "com.calvodex.servicedesk.common.action.WorkLogTransformer"); //NO I18N
                    if (isDateTime) {
                        addRow.set("SEARCHENABLED", false);
                    }
                } else if (isDateTime) {
                    //Update ACRendererConfiguration
                    Row acRenderConfigRow = new Row("ACRendererConfiguration");
                    Long viewNameNo = getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", viewName);
                    acRenderConfigRow.set("CONFIGNAME", viewNameNo);
                    acRenderConfigRow.set("COLUMNALIAS", colAlias);
                    acRenderConfigRow.set("PROPERTYNAME", "DATE_TIME_FORMAT");
                    acRenderConfigRow.set("PROPERTYVALUE", "DATE");

                    daob1.addRow(acRenderConfigRow);
                }
            } else {
                addRow.set("TRANSFORMER", "com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer");
                addRow.set("VISIBLE", false);
                addRow.set("ISHEADERVISIBLE", true);
                addRow.set("DEFAULT_TEXT", "-"); // no I18n
                if (isDateTime) {
                    addRow.set("SEARCHENABLED", false);
                }
                if ((viewName.startsWith("AssociatedProjectRequests")) ||
                        (viewName.startsWith("AssociatedChangeIncidents")) ||
                        (viewName.startsWith("AssociatedIncidents"))) {
                    addRow.set("TRIM_LENGTH", new Integer("20"));
                    addRow.set("TRIM_MSG_LINK", "showTrimmedMessage");//No I18N
                }
            }
            // Runs after the branch above and overrides its transformer for project views. Project
            // template views also clear DATE_FORMAT.
            if (viewName.startsWith("ProjectListView") || viewName.startsWith("ProjectTemplateListView")) {
                String transformer = "com.calvodex.servicedesk.project.action.ProjectTransformer";
                if (viewName.startsWith("ProjectTemplateListView")) {
                    transformer = "com.adventnet.servicedesk.common.listview.SDDefaultTransformer";
                    addRow.set("DATE_FORMAT", null);
                }
                addRow.set("TRANSFORMER", transformer);
                addRow.set("VISIBLE", false);
                addRow.set("ISHEADERVISIBLE", true);
                if (isDateTime) {
                    addRow.set("SEARCHENABLED", false);
                }
            }

            daob1.addRow(addRow);

            // All rows go in one add, so a failure such as a duplicate leaves none of them stored.
            ResourcesUtil.getInstance().add(daob1);

            // Related views are updated only after the add succeeds, using the colIndex worked out
            // above.
            updateRelatedViews(viewName, colAlias, colIndex);

        } catch (DataAccessException e) {
            e.printStackTrace();
            //If it is already added, log it
            if (e.getErrorCode() == 1001) {
                LOGGER.log(Level.INFO, "The config is already added for view=" + displayName);
            } else {
                e.printStackTrace();
            }

            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

	/**
	 * To add the associated sub views of the specified main view into the ACTableColumns
	 * @param viewName
	 * @param columnName
	 * @param colIndex
	 */	
	private static void updateRelatedViews(String viewName, String columnName, Integer colIndex) {
		// Appends a hidden ACTableColumns row at colIndex + 1, with the alias as display name, to
		// each related view. The main view and names starting with viewName + "_" are skipped, as
		// are views that have no columns yet. Failures are logged at WARNING and not rethrown,
		// since the main add has already been stored.
		LOGGER.log(Level.INFO,"inside updateRelatedViews for view ;{0}", viewName); //No I18N
		try {
			List relatedViews = getRelatedViews(viewName);
			LOGGER.log(Level.INFO,"relatedViews : {0}", relatedViews); //No I18N
			for(int i=0; i < relatedViews.size(); i++) {
				String view = (String)(relatedViews).get(i);
				if(view == null || view.equalsIgnoreCase(viewName) || view.startsWith(viewName+"_") ){ //No I18N
					continue;
				}
				Long viewNameNo = WebViewAPI.getViewNameNo(view);
				Criteria ACTableCrit = new Criteria(new Column("ACTableColumns", "VIEWNAME"), viewNameNo, QueryConstants.EQUAL); //No I18N
				DataObject ACTableDO = DataAccessUtil.getInstance().get("ACTableColumns", ACTableCrit); //No I18N
				if(!ACTableDO.isEmpty()) {
					Row ACTableNewRow = new Row("ACTableColumns"); //No I18N
					ACTableNewRow.set("VIEWNAME", viewNameNo); //No I18N
					ACTableNewRow.set("COLUMNINDEX", colIndex +1); //No I18N
					ACTableNewRow.set("COLUMNALIAS", columnName); //No I18N
					ACTableNewRow.set("DISPLAYNAME", columnName); //No I18N
					ACTableNewRow.set("VISIBLE", false); //No I18N
					ACTableDO.addRow(ACTableNewRow);
					DataAccessUtil.getInstance().update(ACTableDO);
				}

			}
		}
		catch (Exception ex) {
			LOGGER.log( Level.WARNING, "Exception in updating related views: {0}", ex); //No I18N
		}
	}
	/**
	 * Returns the highest COLUMNINDEX in ACColumnConfiguration for the view's column list, or 0
	 * when there are no rows or an error occurs.
	 */
	private static int getColumnIndexforViewConfig(String viewName) throws Exception
	{
		int colIndex = 0;
		try{
			SelectQuery sq = new SelectQueryImpl(new Table("ACColumnConfiguration")); //No I18N
			sq.addSelectColumn(addMaxAggregateFunction(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"))); //No I18N
			sq.addSelectColumn(addMaxAggregateFunction(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"))); //No I18N
	
			Column col=Column.getColumn("ACColumnConfiguration", "COLUMNINDEX"); //No I18N 
			col = col.maximum();
			col.setColumnName("COLUMNINDEX");
			col.setColumnAlias("COLUMNINDEX");
			col.setTableAlias("ACColumnConfiguration"); //No I18N
			sq.addSelectColumn(addMaxAggregateFunction(col));
			
			Long id = getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", viewName); //No I18N
			// The config list id comes from a LIKE match on the view name, so a missing list
			// yields 0 and the query then finds no rows.
			sq.setCriteria(new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), id, QueryConstants.EQUAL)); //No I18N

			List list = new ArrayList(1);
			list.add(Column.getColumn("ACColumnConfiguration", "CONFIGNAME")); //No I18N
			GroupByClause gbc = new GroupByClause(list);
			sq.setGroupByClause(gbc);

			DataObject daob=DataAccessUtil.getInstance().get(sq);
			if(!daob.isEmpty()){
				Iterator it = daob.getRows("ACColumnConfiguration");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					colIndex=(Integer)row.get("COLUMNINDEX");
				}
			}
		}catch(Exception e){
			LOGGER.log(Level.INFO,"Exception ocurred while fetching the colIndex"+e); //No I18N
		}
		return colIndex;
	}

	/**
	 * Refuses (4002) the removal of a module's field that one of the module's features still uses;
	 * the features are named in the error.
	 */
	public static void checkFieldUsageInFeature(com.calvodex.servicedesk.v3api.entity.SDModule module, String fieldName) throws Exception {
		java.util.Optional<java.util.EnumSet<com.calvodex.servicedesk.utils.SDFeatureEnum>> features = com.calvodex.servicedesk.utils.SDFeatureEnum.getFeatureWithFieldUsage(fieldName, module);
		// An empty Optional means no feature uses the field, and the method returns normally so
		// removal can proceed.
		if (features.isPresent()) {
			throw new SDPAPIException(4002, fieldName, new org.json.JSONObject().put("features", features.get().toString()));
		}
	}
}
