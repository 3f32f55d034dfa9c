package com.calvodex.sdpod.v3api.entity;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the v3 API, as the entity registry defines it. The registry is
 * conf/v3api-entities.json under server.home: its "entities" object names each entity with its
 * plural name (its path is "/" + plural name), the classes that serve it (handler, validator,
 * transformer, listeners, bean) and its fields. An entity may extend another ("extends"), taking
 * its fields and classes unless it names its own. Entities not in the registry (custom modules)
 * are asked of the product through ApiInterface.
 */
public class Entity {

	private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());

	public static final String REGISTRY_FILE = "v3api-entities.json";

	protected static final Pattern NAMING_PATTERN = Pattern.compile("^_?[a-z]([a-z0-9_]*[a-z0-9])?$");

	private static final Map<String, Entity> ENTITIES = new LinkedHashMap<>();
	private static final Map<String, Entity> ENTITIES_BY_PATH = new HashMap<>();
	private static volatile boolean initialized;
	private static JSONObject registry;

	protected String name;
	protected String displayName;
	protected String pluralName;
	protected String path;
	protected String parentEntityName;
	protected JSONObject definition;
	protected final Map<String, Field> fieldMap = new LinkedHashMap<>();
	protected JSONArray operations = new JSONArray();
	protected List<Operation> operationList = new ArrayList<>();
	protected Map<String, String> urlTokenVsOperationNameMap = new HashMap<>();
	protected Map<Operation, JSONObject> operationJSONMap = new HashMap<>();
	protected Set<String> combinedUniqueFields = new LinkedHashSet<>();

	private APIHandler handler;
	private DefaultEntityValidator validator;
	private EntityTransformer transformer;
	private List<EntityListener> listeners;

	protected Entity() {
	}

	protected Entity(String name, JSONObject definition) {
		this.name = name;
		this.definition = definition;
		this.pluralName = definition.optString("plural_name", name + "s");
		this.path = definition.optString("path", "/" + pluralName);
		this.displayName = definition.optString("display_name", name);
		this.parentEntityName = definition.optString("extends", null);
		JSONArray fields = definition.optJSONArray("fields");
		if (fields != null) {
			for (int i = 0; i < fields.length(); i++) {
				addField(new Field(this, fields.getJSONObject(i)));
			}
		}
		String editionFields = getEditionValue("fields");
		if (editionFields != null) {
			JSONArray moreFields = new JSONArray(editionFields);
			for (int i = 0; i < moreFields.length(); i++) {
				addField(new Field(this, moreFields.getJSONObject(i)));
			}
		}
		JSONArray unique = definition.optJSONArray("combined_unique_fields");
		if (unique != null) {
			for (int i = 0; i < unique.length(); i++) {
				combinedUniqueFields.add(unique.getString(i));
			}
		}
		JSONArray operationArray = definition.optJSONArray("operations");
		if (operationArray != null) {
			this.operations = operationArray;
		}
		addOperations();
	}

	/**
	 * Adds a field; a field of the same name replaces the one there.
	 */
	protected void addField(Field field) {
		field.setEntity(this);
		fieldMap.put(field.getName(), field);
	}

	/**
	 * Builds the operation list and the url-token map from "operations": an operation's url
	 * token is its name with one leading underscore.
	 */
	protected void addOperations() {
		operationList = new ArrayList<>();
		urlTokenVsOperationNameMap = new HashMap<>();
		for (int i = 0; i < operations.length(); i++) {
			JSONObject operationJSON = operations.getJSONObject(i);
			String operationName = operationJSON.optString("name").toLowerCase();
			String urlToken = operationName.startsWith("_") ? operationName : "_" + operationName;
			operationJSON.put("url_token", urlToken);
			Operation operation = new Operation(operationJSON);
			urlTokenVsOperationNameMap.put(urlToken, operationName);
			operationList.add(operation);
			operationJSONMap.put(operation, operationJSON);
		}
	}

	// ---- the registry ----

	private static synchronized void initialize() {
		if (initialized) {
			return;
		}
		try {
			File file = new File(System.getProperty("server.home", "server") + File.separator + "conf" + File.separator + REGISTRY_FILE);
			registry = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			JSONObject definitions = registry.getJSONObject("entities");
			for (String entityName : definitions.keySet()) {
				JSONObject definition = definitions.getJSONObject(entityName);
				Entity entity = createEntity(entityName, definition);
				ENTITIES.put(entityName, entity);
				// a template is served only as the modules made from it, each at its own path
				if (!(entity instanceof TemplateEntity)) {
					ENTITIES_BY_PATH.put(entity.getPath(), entity);
				}
			}
			for (Entity entity : ENTITIES.values()) {
				entity.inheritFromParent(new LinkedHashSet<>());
			}
			initialized = true;
			LOGGER.log(Level.INFO, "Entity registry loaded: {0} entities", ENTITIES.size());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Entity registry could not be loaded", e);
		}
	}

	private static Entity createEntity(String entityName, JSONObject definition) {
		String kind = definition.optString("kind", "entity");
		if ("relationship".equals(kind)) {
			return new ManyToManyRelationship(entityName, definition);
		}
		if ("settings".equals(kind)) {
			return new SettingsEntity(entityName, definition);
		}
		if ("template".equals(kind)) {
			return new TemplateEntity(entityName, definition);
		}
		return new Entity(entityName, definition);
	}

	/**
	 * Takes, from the entity this one extends, the fields this one does not define itself.
	 */
	private void inheritFromParent(Set<String> seen) {
		if (parentEntityName == null || !seen.add(name)) {
			return;
		}
		Entity parent = ENTITIES.get(parentEntityName);
		if (parent == null) {
			return;
		}
		parent.inheritFromParent(seen);
		Map<String, Field> own = new LinkedHashMap<>(fieldMap);
		fieldMap.clear();
		for (Field field : parent.fieldMap.values()) {
			if (!own.containsKey(field.getName())) {
				addField(new Field(this, field.getDefinition()));
			}
		}
		for (Field field : own.values()) {
			addField(field);
		}
	}

	/**
	 * The registry's own settings (its top level, less "entities"), such as "api_interface".
	 */
	public static JSONObject getRegistrySettings() {
		initialize();
		return registry == null ? new JSONObject() : registry;
	}

	/**
	 * Loads the registry on the first call; false when it could not be read.
	 */
	public static boolean isInitialized() {
		initialize();
		return initialized;
	}

	/**
	 * The entity of that name; a name the registry does not hold is asked of the product (custom
	 * modules). Null when neither knows it.
	 */
	public static Entity getByName(String name) {
		initialize();
		if (name == null) {
			return null;
		}
		Entity entity = ENTITIES.get(name);
		if (entity == null) {
			ApiInterface api = ApiInterfaceUtil.getApiInterfaceImplIfPresent();
			if (api != null) {
				try {
					entity = api.getEntityByName(name);
				} catch (Exception e) {
					LOGGER.log(Level.FINE, "No dynamic entity " + name, e);
				}
			}
		}
		return entity;
	}

	/**
	 * The registry's entity of that name; null when the registry has none (nothing else is asked).
	 */
	public static Entity getFromRegistry(String name) {
		initialize();
		return name == null ? null : ENTITIES.get(name);
	}

	/**
	 * The entity served at a path such as "/requests".
	 */
	public static Entity getByPath(String path) {
		initialize();
		if (path == null) {
			return null;
		}
		Entity entity = ENTITIES_BY_PATH.get(path.startsWith("/") ? path : "/" + path);
		if (entity == null) {
			ApiInterface api = ApiInterfaceUtil.getApiInterfaceImplIfPresent();
			if (api != null) {
				try {
					entity = api.getEntityByPath(path);
				} catch (Exception e) {
					LOGGER.log(Level.FINE, "No dynamic entity at " + path, e);
				}
			}
		}
		return entity;
	}

	public static List<Entity> getAllEntities() {
		initialize();
		return new ArrayList<>(ENTITIES.values());
	}

	// ---- the entity ----

	public String getName() {
		return name;
	}

	public String getPluralName() {
		return pluralName;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The paths the entity is served at besides its own; null when it has none.
	 */
	public List<String> getPaths() {
		JSONArray paths = definition == null ? null : definition.optJSONArray("paths");
		if (paths == null) {
			return null;
		}
		List<String> list = new ArrayList<>();
		for (int i = 0; i < paths.length(); i++) {
			list.add(paths.getString(i));
		}
		return list;
	}

	public String getDisplayValue() {
		try {
			return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(displayName);
		} catch (Exception e) {
			return displayName;
		}
	}

	public String getDisplayKey() {
		return definition == null ? null : definition.optString("display_key", null);
	}

	public String getGroup() {
		return definition == null ? null : definition.optString("group", null);
	}

	public String getEntityGroup() {
		return getGroup();
	}

	public String getParentEntityName() {
		return parentEntityName;
	}

	/**
	 * Whether this entity extends the given one, directly or through others.
	 */
	public boolean isDescendantOf(Entity ancestor) {
		if (ancestor == null) {
			return false;
		}
		Set<String> seen = new LinkedHashSet<>();
		String parent = parentEntityName;
		while (parent != null && seen.add(parent)) {
			if (parent.equals(ancestor.getName())) {
				return true;
			}
			Entity parentEntity = ENTITIES.get(parent);
			parent = parentEntity == null ? null : parentEntity.parentEntityName;
		}
		return false;
	}

	/**
	 * The entities that refer to this one through a field.
	 */
	public List<Entity> getEntitiesThatUseMe() {
		initialize();
		List<Entity> users = new ArrayList<>();
		for (Entity entity : ENTITIES.values()) {
			for (Field field : entity.fieldMap.values()) {
				if (name.equals(field.getRefEntityName())) {
					users.add(entity);
					break;
				}
			}
		}
		return users;
	}

	public boolean isDynamicEntity() {
		return false;
	}

	public boolean isRelationEntity() {
		return false;
	}

	public List<Field> getFields() {
		return new ArrayList<>(fieldMap.values());
	}

	public Map<String, Field> getFieldMap() {
		return Collections.unmodifiableMap(fieldMap);
	}

	public Field getFieldByName(String fieldName) {
		return fieldName == null ? null : fieldMap.get(fieldName);
	}

	/**
	 * The field marked identifier, else the field named "id".
	 */
	public Field getIdentifierField() {
		for (Field field : fieldMap.values()) {
			if (field.isIdentifier()) {
				return field;
			}
		}
		return fieldMap.get("id");
	}

	public Set<String> getCombinedUniqueFields() {
		return combinedUniqueFields;
	}

	/**
	 * Every table the entity's fields are stored in, the identifier's table first.
	 */
	public List<String> getAllTables() {
		Set<String> tables = new LinkedHashSet<>();
		Field identifier = getIdentifierField();
		if (identifier != null && identifier.getTableName() != null) {
			tables.add(identifier.getTableName());
		}
		for (Field field : fieldMap.values()) {
			if (field.getTableName() != null && !field.isDynamicField()) {
				tables.add(field.getTableName());
			}
		}
		return new ArrayList<>(tables);
	}

	public String getHistoryTable() {
		return definition == null ? null : definition.optString("history_table", null);
	}

	public String getHistoryDiffTable() {
		return definition == null ? null : definition.optString("history_diff_table", null);
	}

	/**
	 * The column of the history table that holds this entity's id.
	 */
	public String getHistoryFKCol() {
		return definition == null ? null : definition.optString("history_fk_column", null);
	}

	public String getHistoryField() {
		return definition == null ? null : definition.optString("history_field", null);
	}

	/**
	 * Whether the entity keeps history (it names a history table).
	 */
	public boolean isHistoryNeeded() {
		return getHistoryTable() != null;
	}

	/**
	 * Whether changes of its sub-entities go into the entity's history.
	 */
	public boolean isSubEntityHistoryNeeded() {
		return definition != null && definition.optBoolean("sub_entity_history");
	}

	public boolean isFieldNameInHistoryDiff() {
		return definition != null && definition.optBoolean("field_name_in_history_diff");
	}

	public boolean isSysLogEnabled() {
		return definition != null && definition.optBoolean("syslog");
	}

	public String getListviewPersonalityName() {
		return definition == null ? null : definition.optString("listview_personality", null);
	}

	/**
	 * Whether the user's permission is checked field by field.
	 */
	public boolean doFieldsAuthorization() {
		return definition != null && definition.optBoolean("fields_authorization");
	}

	public boolean isCacheable() {
		return getCacheKey() != null;
	}

	/**
	 * The module the system log files the entity's operations under.
	 */
	public String getSysLogModule() {
		return definition == null ? name : definition.optString("syslog_module", name);
	}

	/**
	 * The entity's tables a list reads.
	 */
	public List<String> getAllTablesForListView() {
		return getAllTables();
	}

	/**
	 * The entity's tables a read of one entity reads.
	 */
	public List<String> getAllTablesForGetOperation() {
		return getAllTables();
	}

	/**
	 * The limits on how many of the entity may stand under one parent; null when none.
	 */
	public List<TupleProperty> getTuplePropertyList() {
		return definition != null && definition.has("tuple_properties") ? TupleProperty.parse(definition.get("tuple_properties")) : null;
	}

	/**
	 * The criteria (as the API's criteria array) of entities that may not be changed; null when
	 * none.
	 */
	public JSONArray getWriteProjectCriteriaAsJSONArray() {
		return definition == null ? null : definition.optJSONArray("write_protect_criteria");
	}

	/**
	 * The rules (criteria of the API) whose entities the operation ("update", "delete") may not
	 * change; empty when none.
	 */
	public List<Rule> getWriteProtectRules(String operation) {
		List<Rule> rules = new ArrayList<>();
		JSONObject byOperation = definition == null ? null : definition.optJSONObject("write_protect_rules");
		JSONArray criteria = byOperation == null ? null : byOperation.optJSONArray(operation);
		if (criteria != null) {
			for (int i = 0; i < criteria.length(); i++) {
				try {
					rules.add(RuleParser.getRule(criteria.get(i), null));
				} catch (RuleParserException e) {
					LOGGER.log(Level.SEVERE, "Write protect rule of entity " + name + " can not be read", e);
				}
			}
		}
		return rules;
	}

	/**
	 * A bean of the entity holding the JSON's values.
	 */
	public EntityBeanObject getBeanObject(JSONObject json) {
		return EntityBeanObject.getNewBeanObject(this, json);
	}

	public String getPersonalityName() {
		return definition == null ? null : definition.optString("personality", null);
	}

	public String getCacheKey() {
		return definition == null ? null : definition.optString("cache_key", null);
	}

	/**
	 * The module licence the entity needs, or null.
	 */
	public String getLicenseToCheck() {
		return definition == null ? null : definition.optString("license", null);
	}

	/**
	 * The status code a failure of that kind is answered with ("unique": a duplicate value).
	 */
	public Integer getErrorCode(String kind) {
		JSONObject codes = definition == null ? null : definition.optJSONObject("error_codes");
		if (codes != null && codes.has(kind)) {
			return codes.getInt(kind);
		}
		return "unique".equals(kind) ? 4009 : 4001;
	}

	public JSONArray getOperations() {
		return operations;
	}

	public List<Operation> getOperationList() {
		return operationList;
	}

	public Map<String, Operation> getPublishedOperationMap() {
		Map<String, Operation> published = new LinkedHashMap<>();
		for (Operation operation : operationList) {
			if (operation.isPublished()) {
				published.put(operation.getName(), operation);
			}
		}
		return published;
	}

	/**
	 * The operation name an url token such as "_close" stands for, or null.
	 */
	public String getOperationNameForUrlToken(String urlToken) {
		return urlTokenVsOperationNameMap.get(urlToken);
	}

	// ---- the classes that serve it ----

	private String getClassName(String key) {
		String className = getEditionValue(key);
		if (className == null) {
			className = definition == null ? null : definition.optString(key, null);
		}
		if (className == null && parentEntityName != null) {
			Entity parent = ENTITIES.get(parentEntityName);
			if (parent != null && parent != this) {
				className = parent.getClassName(key);
			}
		}
		return className;
	}

	/**
	 * The value that the licensed edition's entry ("editions": {"msp": {...}, "scp": {...}}) gives
	 * the key (its classes, its own further "fields"): the support center's over the service
	 * providers' (on which it builds); null under the help desk licence or where the edition keeps
	 * the entity's own.
	 */
	private String getEditionValue(String key) {
		JSONObject editions = definition == null ? null : definition.optJSONObject("editions");
		if (editions == null || !ServiceDeskUtil.isMSPOrSCP()) {
			return null;
		}
		JSONObject scp = ServiceDeskUtil.isSCPLicense() ? editions.optJSONObject("scp") : null;
		if (scp != null && scp.has(key)) {
			return scp.optString(key, null);
		}
		JSONObject msp = editions.optJSONObject("msp");
		return msp == null ? null : msp.optString(key, null);
	}

	/**
	 * Whether the licence is of the edition the entity is only of ("edition": "msp" or "scp"); an
	 * entity of every edition names none.
	 */
	public boolean isInLicensedEdition() {
		String edition = definition == null ? null : definition.optString("edition", null);
		if (edition == null) {
			return true;
		}
		return "scp".equals(edition) ? ServiceDeskUtil.isSCPLicense() : ServiceDeskUtil.isMSPOrSCP();
	}

	/**
	 * An instance of the named class, made with its constructor that takes this entity.
	 */
	private Object newInstance(String className) throws Exception {
		Class<?> type = Class.forName(className);
		for (Constructor<?> constructor : type.getConstructors()) {
			Class<?>[] params = constructor.getParameterTypes();
			if (params.length == 1 && params[0].isInstance(this)) {
				return constructor.newInstance(this);
			}
		}
		return type.getConstructor().newInstance();
	}

	/**
	 * The entity's handler, made on first use from "handler" (DefaultEntityHandler when none, or
	 * MtoNRelationshipHandlerImpl for a relationship).
	 */
	public synchronized APIHandler getHandlerInstance() {
		if (handler == null) {
			String className = getClassName("handler");
			try {
				String defaultHandler = isRelationEntity() ? "com.calvodex.sdpod.v3api.handlerimpl.MtoNRelationshipHandlerImpl" : "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler";
				handler = (APIHandler) newInstance(className != null ? className : defaultHandler);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Handler of entity " + name + " could not be made: " + className, e);
				throw new IllegalStateException("No handler for entity " + name, e);
			}
		}
		return handler;
	}

	/**
	 * The entity's validator, made on first use from "validator" (DefaultEntityValidator when
	 * none).
	 */
	public synchronized DefaultEntityValidator getValidatorInstance() {
		if (validator == null) {
			String className = getClassName("validator");
			try {
				validator = className == null ? new DefaultEntityValidator(this) : (DefaultEntityValidator) newInstance(className);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Validator of entity " + name + " could not be made: " + className, e);
				validator = new DefaultEntityValidator(this);
			}
		}
		return validator;
	}

	/**
	 * The entity's transformer, made on first use from "transformer" (DefaultEntityTransformer
	 * when none).
	 */
	public synchronized EntityTransformer getTransformer() {
		if (transformer == null) {
			String className = getClassName("transformer");
			try {
				transformer = (EntityTransformer) newInstance(className != null ? className : "com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer");
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Transformer of entity " + name + " could not be made: " + className, e);
				transformer = new EntityTransformer(this);
			}
		}
		return transformer;
	}

	/**
	 * The entity's listeners, in the order "listeners" names them, then the registry's
	 * "global_listeners".
	 */
	public synchronized List<EntityListener> getListeners() {
		if (listeners == null) {
			List<EntityListener> list = new ArrayList<>();
			String editionListeners = getEditionValue("listeners");
			JSONArray names = editionListeners != null ? new JSONArray(editionListeners) : definition == null ? null : definition.optJSONArray("listeners");
			JSONArray globalNames = getRegistrySettings().optJSONArray("global_listeners");
			if (globalNames != null) {
				names = names == null ? new JSONArray() : new JSONArray(names.toList());
				names.putAll(globalNames);
			}
			if (names != null) {
				for (int i = 0; i < names.length(); i++) {
					try {
						list.add((EntityListener) newInstance(names.getString(i)));
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Listener of entity " + name + " could not be made: " + names.getString(i), e);
					}
				}
			}
			listeners = list;
		}
		return listeners;
	}

	/**
	 * A new, empty bean of the entity: of the class "bean" names, else EntityBeanObject.
	 */
	public EntityBeanObject getNewBeanObject() {
		String className = getClassName("bean");
		EntityBeanObject bean = null;
		if (className != null) {
			try {
				bean = (EntityBeanObject) Class.forName(className).getConstructor().newInstance();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Bean of entity " + name + " could not be made: " + className, e);
			}
		}
		if (bean == null) {
			bean = new EntityBeanObject();
		}
		bean.setEntity(this);
		return bean;
	}

	@Override
	public String toString() {
		return name;
	}
}
