package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.ApiFieldPropertyConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.LayoutSection;
import com.calvodex.servicedesk.utils.Layouts;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The modules of the help desk (its built-in entities and the custom modules made on it): each
 * row of EntityDefinition is a module, known by its id, its API name ("request") and its API
 * plural name ("requests"); a module's PARENT_ID makes it the child of another. The modules are
 * read once for each help desk and kept; resetSDModule drops one so that it is read again.
 */
public class SDModuleUtil
{
	private static final Logger LOGGER = Logger.getLogger(SDModuleUtil.class.getName());
	private static final String TABLE = "EntityDefinition";
	private static final String CACHE_KEY = "SD_MODULES";
	/** The tables the modules are made from: a write to one of them has them read again. */
	private static final List<String> CACHE_TABLES = Arrays.asList(TABLE, "EntityCategories", "ColumnAliases", "EntityFieldMapping", "ModuleRelationship", "OperationDefinition", "EntityFeatureMapping");
	private static final String ASSOCIATION_TEMPLATE = "association_instance";
	private static final String CONFIGURATION_TEMPLATE = "admin_instance";

	/** Help desk ("fw_default" for none) to its modules by id, in the order of their ids. */
	private static final Map<String, Map<Long, SDModule>> MODULES = new HashMap<>();
	/** Help desk to module id to its parent's id. */
	private static final Map<String, Map<Long, Long>> PARENTS = new HashMap<>();

	/** The columns a module is made from, with the value a missing one takes. */
	private static final Map<String, Object> ROW_DEFAULTS = new LinkedHashMap<>();

	static
	{
		ROW_DEFAULTS.put("CAN_BE_REFERRED", Boolean.FALSE);
		ROW_DEFAULTS.put("CAN_ASSOCIATE", Boolean.FALSE);
		ROW_DEFAULTS.put("IS_DEFAULT", Boolean.FALSE);
		ROW_DEFAULTS.put("IS_ESM", Boolean.FALSE);
		ROW_DEFAULTS.put("LOAD_FROM_DB", Boolean.FALSE);
		ROW_DEFAULTS.put("IS_CUSTOMIZABLE", Boolean.FALSE);
	}

	private SDModuleUtil()
	{
	}

	/* ---------------- the registry ---------------- */

	private static String portal()
	{
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		return helpdesk == null ? "fw_default" : helpdesk.toString();
	}

	private static synchronized Map<Long, SDModule> modules()
	{
		String portal = portal();
		Map<Long, SDModule> modules = MODULES.get(portal);
		// The modules are read again once a table they are made from has been written.
		if (modules != null && CacheUtil.getFromCache(CACHE_KEY, portal) == null)
		{
			modules = null;
		}
		if (modules == null)
		{
			modules = new TreeMap<>();
			Map<Long, Long> parents = new HashMap<>();
			try
			{
				DataObject dobj = DataAccessUtil.getInstance().get(TABLE, helpdeskCriteria(portal));
				Map<Long, String> names = new HashMap<>();
				Iterator<Row> nameRows = dobj.getRows(TABLE);
				while (nameRows.hasNext())
				{
					Row row = nameRows.next();
					names.put((Long) row.get("ENTITY_ID"), row.getString("API_NAME"));
				}
				Iterator<Row> rows = dobj.getRows(TABLE);
				while (rows.hasNext())
				{
					Row row = rows.next();
					SDModule module = toModule(row, portal, names);
					if (module != null)
					{
						modules.put(module.getId(), module);
						if (row.get("PARENT_ID") != null)
						{
							parents.put(module.getId(), (Long) row.get("PARENT_ID"));
						}
					}
				}
				for (Map.Entry<Long, Long> parent : parents.entrySet())
				{
					SDModule parentModule = modules.get(parent.getValue());
					if (parentModule != null)
					{
						parentModule.addChildEntities(modules.get(parent.getKey()));
						modules.get(parent.getKey()).setParentEntity(parentModule);
					}
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "The modules could not be read", e);
				MODULES.put(portal, modules);
				PARENTS.put(portal, parents);
				return modules;
			}
			MODULES.put(portal, modules);
			PARENTS.put(portal, parents);
			try
			{
				CacheUtil.addToCache(CACHE_KEY, portal, Boolean.TRUE, CACHE_TABLES);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.FINE, "The modules' cache entry could not be kept", e);
			}
		}
		return modules;
	}

	/**
	 * The modules of the help desk and those of every help desk (HELPDESKID null).
	 */
	private static Criteria helpdeskCriteria(String portal)
	{
		Criteria common = new Criteria(Column.getColumn(TABLE, "HELPDESKID"), null, QueryConstants.EQUAL);
		if ("fw_default".equals(portal))
		{
			return null;
		}
		return common.or(new Criteria(Column.getColumn(TABLE, "HELPDESKID"), Long.valueOf(portal), QueryConstants.EQUAL));
	}

	/**
	 * A module from its row: its entity is the one of the API registry of that name (or, for a
	 * custom module, the template entity custom_module) under the module's own names.
	 */
	private static SDModule toModule(Row row, String portal, Map<Long, String> names)
	{
		String name = row.getString("API_NAME");
		Long id = (Long) row.get("ENTITY_ID");
		if (name == null || id == null)
		{
			return null;
		}
		Row moduleRow = new Row(TABLE);
		for (String column : row.getColumns())
		{
			moduleRow.set(column, row.get(column));
		}
		for (Map.Entry<String, Object> column : ROW_DEFAULTS.entrySet())
		{
			if (moduleRow.get(column.getKey()) == null)
			{
				moduleRow.set(column.getKey(), column.getValue());
			}
		}
		if (moduleRow.get("DISPLAY_NAME") == null)
		{
			moduleRow.set("DISPLAY_NAME", name);
		}
		String pluralName = row.getString("API_PLURAL_NAME") != null ? row.getString("API_PLURAL_NAME") : name + "s";
		// Only the registry is asked here: a name it lacks is a module made on the help desk.
		Entity template = Entity.getFromRegistry(name);
		boolean dynamic = template == null;
		Map<String, JSONObject> fields = new HashMap<String, JSONObject>();
		try
		{
			if (template == null)
			{
				String categoryTemplate = getCategoryTemplateEntity((Long) row.get("CATEGORY_ID"));
				// A custom module of the configuration type keeps admin data, served as such.
				if ("custom_module".equals(categoryTemplate) && "configuration".equalsIgnoreCase(row.getString("ENTITY_TYPE")))
				{
					categoryTemplate = CONFIGURATION_TEMPLATE;
				}
				template = Entity.getFromRegistry(categoryTemplate != null ? categoryTemplate : "custom_module");
				if (ASSOCIATION_TEMPLATE.equals(categoryTemplate))
				{
					fields.putAll(getAssociationFields(id, names));
				}
				fields.putAll(getFieldsFromDB(id, names));
			}
			return new SDModule(template, name, "/" + pluralName, pluralName, id, null, new HashSet<String>(), fields, portal, moduleRow, dynamic);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The module " + name + " could not be made", e);
			return null;
		}
	}

	/**
	 * The template entity of the module category (EntityCategories.TEMPLATE_ENTITY); null when it
	 * names none.
	 */
	private static String getCategoryTemplateEntity(Long categoryId) throws Exception
	{
		if (categoryId == null)
		{
			return null;
		}
		DataObject dobj = DataAccessUtil.getInstance().get("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
		return dobj.containsTable("EntityCategories") ? dobj.getFirstRow("EntityCategories").getString("TEMPLATE_ENTITY") : null;
	}

	/**
	 * The fields of a module made on the help desk that are not additional fields: its
	 * ColumnAliases rows (mapped to it in EntityFieldMapping, IS_UDF false), each on its table and
	 * column, referring to the module REFERENCE_ENTITY_ID names, with the definition keys of its
	 * MISC_PROPERTIES.
	 */
	private static Map<String, JSONObject> getFieldsFromDB(Long moduleId, Map<Long, String> names) throws Exception
	{
		Map<String, JSONObject> fields = new LinkedHashMap<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addJoin(new Join("ColumnAliases", "EntityFieldMapping", new String[] {"COLUMNALIASESID"}, new String[] {"FIELD_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		query.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.FALSE, QueryConstants.EQUAL)));
		query.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), true));
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("ColumnAliases");
		while (rows.hasNext())
		{
			Row row = rows.next();
			if (row.getString("API_NAME") == null || row.getString("TABLENAME") == null || Boolean.TRUE.equals(row.get("INACTIVE")))
			{
				continue;
			}
			JSONObject field = new JSONObject();
			field.put("display_name", row.getString("ALIASNAME"));
			field.put("relational_mapping", row.getString("TABLENAME") + "." + row.getString("COLUMNNAME"));
			Long refModule = (Long) row.get("REFERENCE_ENTITY_ID");
			if (refModule != null && names.get(refModule) != null)
			{
				field.put("entity", names.get(refModule));
			}
			field.put("collection", Boolean.TRUE.equals(row.get("COLLECTION")));
			field.put("standalone_crud", Boolean.TRUE.equals(row.get("STANDALONE_CRUD")));
			field.put("internal", Boolean.TRUE.equals(row.get("INTERNAL")));
			field.putOpt("singular_name", row.getString("SINGULAR_NAME"));
			String misc = row.getString("MISC_PROPERTIES");
			if (misc != null && misc.trim().startsWith("{"))
			{
				JSONObject properties = new JSONObject(misc);
				for (String key : properties.keySet())
				{
					field.put(key, properties.get(key));
				}
			}
			fields.put(row.getString("API_NAME"), field);
		}
		return fields;
	}

	/**
	 * The fields of an association's records (ModuleRelationship of the association module): its
	 * id, the source record and the destination record it links, and the kind of link, in the
	 * association's table.
	 */
	private static Map<String, JSONObject> getAssociationFields(Long moduleId, Map<Long, String> names) throws Exception
	{
		Map<String, JSONObject> fields = new LinkedHashMap<>();
		DataObject dobj = DataAccessUtil.getInstance().get("ModuleRelationship", new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), moduleId, QueryConstants.EQUAL));
		if (!dobj.containsTable("ModuleRelationship"))
		{
			return fields;
		}
		Row relationship = dobj.getFirstRow("ModuleRelationship");
		String table = relationship.getString("TABLENAME");
		if (table == null)
		{
			return fields;
		}
		fields.put("id", new JSONObject().put("type", "long").put("relational_mapping", table + ".INSTANCE_ID").put("identifier", true).put("read_only", true));
		fields.put("source", new JSONObject().put("entity", names.get((Long) relationship.get("SOURCE_MODULE_ID"))).put("relational_mapping", table + ".SOURCE_INSTANCE_ID").put("partial", true));
		fields.put("destination", new JSONObject().put("entity", names.get((Long) relationship.get("DESTINATION_MODULE_ID"))).put("relational_mapping", table + ".DESTINATION_INSTANCE_ID").put("partial", true));
		fields.put("relationship_type", new JSONObject().put("entity", "association_type").put("relational_mapping", table + ".ASSOCIATION_TYPEID"));
		return fields;
	}

	/**
	 * Drops the module of that name from what is kept, so that it is read again with its changes.
	 */
	public static synchronized void resetSDModule(String moduleName)
	{
		MODULES.remove(portal());
		PARENTS.remove(portal());
		LOGGER.log(Level.FINE, "The modules are read again after the change of {0}", moduleName);
	}

	/* ---------------- a module ---------------- */

	/**
	 * The module of that API name ("request"); null when there is none.
	 */
	public static SDModule getModuleDetails(String moduleName)
	{
		if (moduleName == null)
		{
			return null;
		}
		for (SDModule module : modules().values())
		{
			if (moduleName.equals(module.getName()))
			{
				return module;
			}
		}
		return null;
	}

	public static SDModule getModuleDetails(Long moduleId)
	{
		return moduleId == null ? null : modules().get(moduleId);
	}

	public static SDModule getModuleDetails(long moduleId)
	{
		return getModuleDetails(Long.valueOf(moduleId));
	}

	/**
	 * The module of that API plural name ("requests"); null when there is none.
	 */
	public static SDModule getModuleDetailByApiPluralName(String pluralName)
	{
		if (pluralName == null)
		{
			return null;
		}
		for (SDModule module : modules().values())
		{
			if (pluralName.equals(module.getApiPluralName()))
			{
				return module;
			}
		}
		return null;
	}

	/**
	 * The id of the module of that API name; null when there is none.
	 */
	public static Long getEntityID(String moduleName)
	{
		SDModule module = getModuleDetails(moduleName);
		return module == null ? null : module.getId();
	}

	/**
	 * The API name of the module of that id; null when there is none.
	 */
	public static String getEntityName(Long moduleId)
	{
		SDModule module = getModuleDetails(moduleId);
		return module == null ? null : module.getName();
	}

	/**
	 * The API name of the module as the database holds it now (not as kept).
	 */
	public static String getEntityNameFromDB(Long moduleId) throws Exception
	{
		Row row = getDefinitionRow(moduleId);
		return row == null ? null : row.getString("API_NAME");
	}

	/**
	 * The module's type (its ENTITY_TYPE: web_tab, sub_form ...) as the database holds it now.
	 */
	public static String getEntityTypeFromDB(Long moduleId) throws Exception
	{
		Row row = getDefinitionRow(moduleId);
		return row == null ? null : row.getString("ENTITY_TYPE");
	}

	private static Row getDefinitionRow(Long moduleId) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get(TABLE, new Criteria(Column.getColumn(TABLE, "ENTITY_ID"), moduleId, QueryConstants.EQUAL));
		return dobj.containsTable(TABLE) ? dobj.getFirstRow(TABLE) : null;
	}

	/* ---------------- the modules under and over a module ---------------- */

	/**
	 * The ids of the modules under the module, its children first and then theirs.
	 */
	public static synchronized ArrayList<Long> getChildModules(Long moduleId)
	{
		modules();
		Map<Long, Long> parents = PARENTS.get(portal());
		ArrayList<Long> children = new ArrayList<>();
		List<Long> level = Collections.singletonList(moduleId);
		while (!level.isEmpty())
		{
			List<Long> next = new ArrayList<>();
			for (Map.Entry<Long, Long> parent : parents.entrySet())
			{
				if (level.contains(parent.getValue()) && !children.contains(parent.getKey()) && !parent.getKey().equals(moduleId))
				{
					next.add(parent.getKey());
				}
			}
			Collections.sort(next);
			children.addAll(next);
			level = next;
		}
		return children;
	}

	/**
	 * The ids of the modules over the module, its parent first and its topmost last.
	 */
	public static synchronized ArrayList<Long> getParentModules(Long moduleId)
	{
		modules();
		Map<Long, Long> parents = PARENTS.get(portal());
		ArrayList<Long> ancestors = new ArrayList<>();
		Long parent = parents.get(moduleId);
		while (parent != null && !ancestors.contains(parent) && !parent.equals(moduleId))
		{
			ancestors.add(parent);
			parent = parents.get(parent);
		}
		return ancestors;
	}

	/* ---------------- lists of modules ---------------- */

	public static List<SDModule> getAllModuleListByPredicate(Predicate<SDModule> predicate)
	{
		List<SDModule> list = new ArrayList<>();
		for (SDModule module : modules().values())
		{
			if (predicate == null || predicate.test(module))
			{
				list.add(module);
			}
		}
		return list;
	}

	/**
	 * The modules with that feature (mailfetching, workflow, report ...) enabled.
	 */
	public static List<SDModule> getFeatureEnabledModules(String feature)
	{
		return getAllModuleListByPredicate(module -> module.isFeatureEnabled(feature));
	}

	/**
	 * The custom modules that have a tab of their own (type web_tab) and are published (drafts
	 * too when asked).
	 */
	public static List<SDModule> getWebTabCustomModules(boolean withDrafts)
	{
		return getAllModuleListByPredicate(module -> module.isCustomModule() && "web_tab".equalsIgnoreCase(module.getModuleEntityType()) && (withDrafts ? module.isActive() : module.isActive() && !module.isDraft()));
	}

	/**
	 * The modules whose custom functions may be used: the built-in ones named, and the custom
	 * modules with tabs; those the user may not see are left out unless the check is skipped.
	 */
	public static List<SDModule> getCustomFunctionEnabledModules(boolean skipPermissionCheck, Long userId, ArrayList<String> defaultWebTabEntities)
	{
		List<SDModule> modules = new ArrayList<>();
		for (SDModule module : modules().values())
		{
			boolean builtIn = defaultWebTabEntities != null && defaultWebTabEntities.contains(module.getName());
			boolean customTab = module.isCustomModule() && "web_tab".equalsIgnoreCase(module.getModuleEntityType()) && module.isActive();
			if (!builtIn && !customTab)
			{
				continue;
			}
			if (!skipPermissionCheck && customTab && module.getModulePermission() != null && !isAllowed(module, userId))
			{
				continue;
			}
			modules.add(module);
		}
		return modules;
	}

	/**
	 * Whether the module's permission lets the user in: its allowed users are "all", or name him
	 * among them (a list of ids, with commas).
	 */
	private static boolean isAllowed(SDModule module, Long userId)
	{
		String allowed = module.getModulePermission().getAllowedUsers();
		if (allowed == null || "all".equalsIgnoreCase(allowed.trim()))
		{
			return true;
		}
		if (userId == null)
		{
			return false;
		}
		for (String id : allowed.replaceAll("[\\[\\]\" ]", "").split(","))
		{
			if (id.equals(userId.toString()))
			{
				return true;
			}
		}
		return false;
	}

	/* ---------------- layouts and fields ---------------- */

	/**
	 * The module's default layout (its first): {"id": .., "sections": [...]}; an empty object when
	 * it has none.
	 */
	public static JSONObject getDefaultLayout(Entity moduleEntity, Long moduleId) throws Exception
	{
		Map<Long, List<LayoutSection>> sections = Layouts.getSections(moduleId, false);
		if (sections.isEmpty())
		{
			return new JSONObject();
		}
		Long layoutId = Collections.min(sections.keySet());
		JSONArray sectionArray = new JSONArray();
		for (LayoutSection section : sections.get(layoutId))
		{
			sectionArray.put(section.getSectionJson());
		}
		return new JSONObject().put("id", layoutId.toString()).put("sections", sectionArray);
	}

	/**
	 * The names of the module's fields that no layout may leave out (IS_REMOVABLE false).
	 */
	public static List<String> getNonRemovableFieldNames(Long moduleId) throws Exception
	{
		List<String> names = new ArrayList<>();
		Criteria criteria = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"), Boolean.FALSE, QueryConstants.EQUAL));
		DataObject mappings = DataAccessUtil.getInstance().get("EntityFieldMapping", criteria);
		Iterator<Row> rows = mappings.getRows("EntityFieldMapping");
		List<Object> fieldIds = new ArrayList<>();
		while (rows.hasNext())
		{
			fieldIds.add(rows.next().get("COLUMNALIASESID"));
		}
		if (fieldIds.isEmpty())
		{
			return names;
		}
		DataObject fields = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldIds.toArray(), QueryConstants.IN));
		Iterator<Row> fieldRows = fields.getRows("ColumnAliases");
		while (fieldRows.hasNext())
		{
			names.add(fieldRows.next().getString("API_NAME"));
		}
		return names;
	}

	/**
	 * The field of that name of the parent module the bean stands for (a module being added with
	 * its sub-forms); empty when the module or the field is not known.
	 */
	public static Optional<Field> getFieldFromParentEntity(EntityBeanObject moduleBean, String fieldName, Long parentModuleId)
	{
		SDModule module = getModuleDetails(parentModuleId);
		if (module == null && moduleBean != null && moduleBean.optString("name", null) != null)
		{
			module = getModuleDetails(moduleBean.optString("name"));
		}
		if (module == null || fieldName == null)
		{
			return Optional.empty();
		}
		return Optional.ofNullable(module.getFieldByName(fieldName));
	}

	/**
	 * Adds to the data object a field of the module (a ColumnAliases row from the properties, on
	 * the table and column given) and its mapping to the module (EntityFieldMapping).
	 */
	public static void addFieldAndMapping(DataObject dobj, Long moduleId, Long categoryId, Map<ApiFieldPropertyConstants, Object> properties, String tableName, String columnName, Long mappingId) throws Exception
	{
		Row field = new Row("ColumnAliases");
		JSONObject misc = new JSONObject();
		for (Map.Entry<ApiFieldPropertyConstants, Object> property : properties.entrySet())
		{
			ApiFieldPropertyConstants constant = property.getKey();
			if ("MISC_PROPERTIES".equals(constant.getColumnName()))
			{
				misc.put(constant.getName(), property.getValue());
			}
			else if (constant != ApiFieldPropertyConstants.IS_REMOVABLE)
			{
				field.set(constant.getColumnName(), property.getValue());
			}
		}
		if (misc.length() > 0)
		{
			field.set("MISC_PROPERTIES", misc.toString());
		}
		field.set("ENTITY_ID", moduleId);
		field.set("CATEGORY_ID", categoryId);
		field.set("TABLENAME", tableName);
		field.set("COLUMNNAME", columnName);
		field.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		dobj.addRow(field);
		Row mapping = new Row("EntityFieldMapping");
		mapping.set("ENTITY_ID", moduleId);
		mapping.set("FIELD_ID", field.get("COLUMNALIASESID"));
		mapping.set("MAPPING_ID", mappingId);
		Object removable = properties.get(ApiFieldPropertyConstants.IS_REMOVABLE);
		mapping.set("IS_REMOVABLE", removable == null ? Boolean.TRUE : removable);
		Object nullable = properties.get(ApiFieldPropertyConstants.NULLABLE);
		mapping.set("NULLABLE", nullable == null ? Boolean.TRUE : nullable);
		dobj.addRow(mapping);
	}

	/* ---------------- operations ---------------- */

	/**
	 * An operation of a module as the API takes it: its name, HTTP method and flags.
	 */
	public static JSONObject createOperation(String name, String method, boolean isDefault, boolean published, boolean isBulk, JSONArray fieldAttributes)
	{
		JSONObject operation = new JSONObject();
		operation.put("name", name);
		operation.put("method", method);
		operation.put("is_default", isDefault);
		operation.put("published", published);
		operation.put("is_bulk", isBulk);
		operation.put("field_attributes", fieldAttributes == null ? new JSONArray() : fieldAttributes);
		return operation;
	}

	/**
	 * Stores an operation of the module (OperationDefinition) and has the module read again.
	 */
	public static Long insertOperationDefinition(Long moduleId, String name, String displayName, String method, JSONArray fieldAttributes, Long customFunctionId, JSONObject customInput, boolean isDefault, boolean isBulk, boolean hidden, boolean published) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("OperationDefinition");
		row.set("ENTITY_ID", moduleId);
		row.set("NAME", name);
		row.set("DISPLAY_NAME", displayName);
		row.set("METHOD", method);
		row.set("FIELD_ATTRIBUTES", fieldAttributes == null ? null : fieldAttributes.toString());
		row.set("CUSTOM_FUNCTION_ID", customFunctionId);
		row.set("CUSTOM_INPUT", customInput == null ? null : customInput.toString());
		row.set("IS_DEFAULT", isDefault);
		row.set("IS_BULK", isBulk);
		row.set("IS_HIDDEN", hidden);
		row.set("PUBLISHED", published);
		dobj.addRow(row);
		dobj = DataAccessUtil.getInstance().add(dobj);
		resetSDModule(getEntityName(moduleId));
		return (Long) dobj.getFirstValue("OperationDefinition", "OPERATION_ID");
	}

	/**
	 * Removes the module's operations of those names and has the module read again.
	 */
	public static void deleteOperationDefinition(Long moduleId, String[] operationNames) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("OperationDefinition", "ENTITY_ID"), moduleId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("OperationDefinition", "NAME"), operationNames, QueryConstants.IN));
		DataAccessUtil.getInstance().delete(criteria);
		resetSDModule(getEntityName(moduleId));
	}
}
