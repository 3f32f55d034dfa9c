package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the API framework: paths and the entities they name, partial objects of referred
 * entities, criteria, and the HTTP answer.
 */
public class APIFrameworkUtil {

	private static final Logger LOGGER = Logger.getLogger(APIFrameworkUtil.class.getName());

	protected APIFrameworkUtil() {
	}

	/**
	 * The parents a path names ("/requests/4/notes" gives the request 4 and its field notes);
	 * null for a path of a top entity.
	 */
	public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException {
		URIParseResult result = EntityLocator.getURIParseResult(path);
		return result.navigationInfo;
	}

	/**
	 * The path of an entity (with its id, when given) under the parents of the navigation info:
	 * "/requests/4/notes/7".
	 */
	public static String getPath(NavigationInfo navigationInfo, Entity entity, Long entityId) {
		String base = navigationInfo == null ? entity.getPath() : navigationInfo.getPath();
		return entityId == null ? base : base + "/" + entityId;
	}

	/**
	 * As getPath; a top entity stands under the first token of the request's path when given.
	 */
	public static String getPath(NavigationInfo navigationInfo, Entity entity, Long entityId, String firstTokenInPath) {
		if (navigationInfo == null && firstTokenInPath != null) {
			return "/" + firstTokenInPath + (entityId == null ? "" : "/" + entityId);
		}
		return getPath(navigationInfo, entity, entityId);
	}

	/**
	 * The path with suffix appended (a "/" between, unless the suffix is empty), ending with "/"
	 * when asked.
	 */
	public static String constructPath(NavigationInfo navigationInfo, Entity entity, Long entityId, String suffix, String firstTokenInPath, boolean endWithSlash) {
		String path = getPath(navigationInfo, entity, entityId, firstTokenInPath);
		if (suffix != null && !suffix.isEmpty()) {
			path = path + "/" + suffix;
		}
		return endWithSlash ? path + "/" : path;
	}

	/**
	 * The name a list of the entity stands under: the plural name, or the path's own token for
	 * a top entity reached by another of its paths.
	 */
	public static String getPluralName(NavigationInfo navigationInfo, Entity entity, String firstTokenInPath) {
		if (navigationInfo == null && firstTokenInPath != null && entity.getPaths() != null && entity.getPaths().contains("/" + firstTokenInPath)) {
			return firstTokenInPath;
		}
		return entity.getPluralName();
	}

	/**
	 * The ids of the entities the path goes through, by entity name.
	 */
	public static Map<String, Long> getEntityIDMap(NavigationInfo navigationInfo) {
		Map<String, Long> ids = new LinkedHashMap<>();
		for (NavigationInfo info = navigationInfo; info != null; info = info.getGrandParentInfo()) {
			if (info.getParentEntity() != null && !ids.containsKey(info.getParentEntity().getName())) {
				ids.put(info.getParentEntity().getName(), info.getParentId());
			}
		}
		return ids;
	}

	/**
	 * The ids of the request's entity and of those its path goes through, by entity name.
	 */
	public static Map<String, Long> getEntityIDMap(APIRequest apiRequest) {
		Map<String, Long> ids = getEntityIDMap(apiRequest.navigationInfo);
		if (apiRequest.entity != null && apiRequest.entityId != null) {
			ids.put(apiRequest.entity.getName(), apiRequest.entityId);
		}
		return ids;
	}

	/**
	 * Throws 4007 unless each of the ids is an entity stored under the navigation info's parent
	 * (or, with no navigation info, a stored entity).
	 */
	public static void validateURL(NavigationInfo navigationInfo, Entity entity, Long[] ids) throws Exception {
		if (ids == null || ids.length == 0) {
			return;
		}
		APIHandler handler = entity.getHandlerInstance();
		if (!(handler instanceof PreDefaultEntityHandler)) {
			return;
		}
		PreDefaultEntityHandler entityHandler = (PreDefaultEntityHandler) handler;
		if (navigationInfo == null || navigationInfo.getRefField() == null || navigationInfo.getParentEntity() == null) {
			if (!entityHandler.isValidEntity(ids)) {
				throw new SDPAPIException(4007);
			}
			return;
		}
		Field refField = navigationInfo.getRefField();
		PreDefaultEntityHandler parentHandler = (PreDefaultEntityHandler) navigationInfo.getParentEntity().getHandlerInstance();
		String parentColumn = parentHandler.getReferringColumnName(refField);
		Field identifier = entity.getIdentifierField();
		String childColumn = refField.getTableName().equals(identifier.getTableName()) ? identifier.getColumnName() : refField.getColumnName();
		Criteria criteria = new Criteria(Column.getColumn(refField.getTableName(), parentColumn), navigationInfo.getParentId(), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(refField.getTableName(), childColumn), ids, QueryConstants.IN));
		DataObject dobj = DataAccess.get(refField.getTableName(), criteria);
		int found = dobj.containsTable(refField.getTableName()) ? dobj.size(refField.getTableName()) : 0;
		if (found < new java.util.HashSet<>(Arrays.asList(ids)).size()) {
			throw new SDPAPIException(4007);
		}
	}

	/**
	 * Whether each id names a stored entity.
	 */
	public static boolean validateEntityIDs(Entity entity, Long[] ids) throws Exception {
		APIHandler handler = entity.getHandlerInstance();
		return ids != null && handler instanceof PreDefaultEntityHandler && ((PreDefaultEntityHandler) handler).isValidEntity(ids);
	}

	/**
	 * For each id of an entity that can stand under several parents, the parent entity and id it
	 * stands under.
	 */
	public static Map<Long, Pair<Entity, Long>> getAssociatedEntityIds(Entity entity, Long[] ids) throws Exception {
		Map<Long, Pair<Entity, Long>> associated = new HashMap<>();
		Field identifier = entity.getIdentifierField();
		for (Entity parent : Entity.getAllEntities()) {
			APIHandler handler = parent.getHandlerInstance();
			if (!(handler instanceof PreDefaultEntityHandler)) {
				continue;
			}
			for (Field field : parent.getFields()) {
				if (!entity.getName().equals(field.getRefEntityName()) || !field.isCollection() || field.getTableName() == null) {
					continue;
				}
				String parentColumn = ((PreDefaultEntityHandler) handler).getReferringColumnName(field);
				String childColumn = field.getTableName().equals(identifier.getTableName()) ? identifier.getColumnName() : field.getColumnName();
				DataObject dobj = DataAccess.get(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), childColumn), ids, QueryConstants.IN));
				if (!dobj.containsTable(field.getTableName())) {
					continue;
				}
				Iterator<Row> rows = dobj.getRows(field.getTableName());
				while (rows.hasNext()) {
					Row row = rows.next();
					Object parentId = row.get(parentColumn);
					if (parentId != null) {
						associated.put(toLong(row.get(childColumn)), Pair.of(parent, toLong(parentId)));
					}
				}
			}
		}
		return associated;
	}

	/**
	 * The partial object (the fields shown when it is referred to) of the entity of that id.
	 */
	public static JSONObject getRefEntityPartialData(Entity refEntity, Long id) throws Exception {
		APIHandler handler = refEntity.getHandlerInstance();
		if (handler instanceof PreDefaultEntityHandler) {
			return ((PreDefaultEntityHandler) handler).getPartialData(id);
		}
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(refEntity);
		bean.setId(id);
		return bean;
	}

	public static JSONArray getRefEntityPartialData(Entity refEntity, Long[] ids) throws Exception {
		JSONArray array = new JSONArray();
		for (Long id : ids) {
			array.put(getRefEntityPartialData(refEntity, id));
		}
		return array;
	}

	/**
	 * The tables the entity's partial fields are stored in.
	 */
	public static List<String> getPartialFieldTables(Entity entity) {
		List<String> tables = new ArrayList<>();
		for (Field field : EntityFields.getPartialFields(entity)) {
			if (field.getTableName() != null && !field.isDummyColumn() && !tables.contains(field.getTableName())) {
				tables.add(field.getTableName());
			}
		}
		return tables;
	}

	/**
	 * The id of the referred entity the value names, checked by its handler against what the
	 * field allows.
	 */
	public static Long checkAllowedValueAndGetId(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject value, Long currentValueInDB) throws Exception {
		return ((EntityHandler) referringField.getRefEntity().getHandlerInstance()).checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, value, currentValueInDB);
	}

	/**
	 * The id of the entity whose unique fields hold the bean's values.
	 */
	public static Long getIDForUniqueValue(Entity entity, EntityBeanObject bean) throws Exception {
		JSONObject match = new JSONObject();
		for (Field field : EntityFields.getUniqueFields(entity)) {
			if (bean.has(field.getName())) {
				match.put(field.getName(), bean.get(field.getName()));
			}
		}
		if (match.isEmpty() && bean.has("name")) {
			match.put("name", bean.get("name"));
		}
		Field identifier = entity.getIdentifierField();
		return ((EntityHandler) entity.getHandlerInstance()).checkAllowedValueAndGetID(entity, identifier, null, match, null);
	}

	/**
	 * Both criteria joined by AND; either may be null.
	 */
	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		if (first == null) {
			return second;
		}
		return second == null ? first : first.and(second);
	}

	/**
	 * Both criteria joined by AND (or by OR when and is false); either may be null.
	 */
	public static Criteria mergeCriteria(Criteria first, Criteria second, boolean and) {
		if (first == null) {
			return second;
		}
		return second == null ? first : (and ? first.and(second) : first.or(second));
	}

	public static boolean valueDiffers(Object oldValue, Object newValue) {
		return !EntityBeanUtil.isSameValue(null, oldValue, newValue);
	}

	/**
	 * Whether two values of the field differ: objects by their id, null and JSON null alike.
	 */
	public static boolean valueDiffers(Object oldValue, Object newValue, Field field) {
		return !EntityBeanUtil.isSameValue(field, oldValue, newValue);
	}

	/**
	 * The field a dotted path names, through the reference fields ("owner.department.name") and
	 * the additional fields of a holder ("udf_fields.udf_sline_1"); null when there is none.
	 */
	public static Field getFieldForXPath(Entity entity, String xpath) {
		if (entity == null || xpath == null) {
			return null;
		}
		int dot = xpath.indexOf('.');
		if (dot < 0) {
			return entity.getFieldByName(xpath);
		}
		Field first = entity.getFieldByName(xpath.substring(0, dot));
		String rest = xpath.substring(dot + 1);
		if (first == null) {
			// a field of a group ("linked_to_request.request.id")
			return EntityFields.getGroupFieldsWithGroupName(entity).containsKey(xpath.substring(0, dot)) ? getFieldForXPath(entity, rest) : null;
		}
		if (first.isUDFFieldHolder()) {
			return getDynamicField(rest, entity);
		}
		return first.getRefEntity() == null ? null : getFieldForXPath(first.getRefEntity(), rest);
	}

	/**
	 * The value a dotted path names in a bean (null when a step is missing).
	 */
	public static Object getValueForXPath(JSONObject bean, String xpath) {
		Object value = bean;
		for (String token : xpath.split("\\.")) {
			if (!(value instanceof JSONObject)) {
				return null;
			}
			value = ((JSONObject) value).opt(token);
		}
		return value;
	}

	/**
	 * The additional field of that name of the entity, or null.
	 */
	public static Field getDynamicField(String fieldName, Entity entity) {
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImplIfPresent();
		if (api == null) {
			return null;
		}
		for (Field holder : EntityFields.getUDFHolderFields(entity)) {
			try {
				Map<String, Field> fields = api.getDynamicFields(holder);
				if (fields != null && fields.containsKey(fieldName)) {
					return fields.get(fieldName);
				}
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "Additional fields of " + holder + " could not be read", e);
			}
		}
		return null;
	}

	/**
	 * The field that marks an entity inactive ("inactive", "is_inactive", "active" or
	 * "is_active"), or null.
	 */
	public static Field getInactiveField(Entity entity) {
		for (String name : new String[] { "inactive", "is_inactive", "active", "is_active" }) {
			Field field = entity.getFieldByName(name);
			if (field != null) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The value of that field that means inactive: true for an "inactive" field, false for an
	 * "active" one.
	 */
	public static boolean getInactiveValueForField(String fieldName) {
		return fieldName.contains("inactive");
	}

	/**
	 * Whether the entity's data is read from a cache.
	 */
	public static boolean isEntityDataCached(Entity entity) {
		return entity.getCacheKey() != null;
	}

	/**
	 * The check of a convenience operation: the entity's operation of that name, under the
	 * parents of the navigation info.
	 */
	public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean isGetList) {
		AuthInfo info = new AuthInfo(entity, operation);
		info.operationName = operationName;
		info.parentInfo = navigationInfo;
		info.referringField = navigationInfo == null ? null : navigationInfo.getRefField();
		info.isGetList = isGetList;
		return info;
	}

	/**
	 * The operation an HTTP method serves ("put" gives UPDATE).
	 */
	public static EntityOperation getEntityOperationForAction(String action, String method) {
		return EntityOperation.getOperationForMethod(method);
	}

	/**
	 * The HTTP status of an API status code.
	 */
	public static int getHttpStatusCode(int errorCode) {
		switch (errorCode) {
		case 4002:
			return HttpServletResponse.SC_FORBIDDEN;
		case 4007:
			return HttpServletResponse.SC_NOT_FOUND;
		case 4004:
		case 12000:
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		default:
			return errorCode < 3000 ? HttpServletResponse.SC_OK : HttpServletResponse.SC_BAD_REQUEST;
		}
	}

	/**
	 * {"value": "millis", "display_value": ...} of a time, as the product shows it.
	 */
	public static JSONObject getDateTimeObject(Long time) throws Exception {
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImplIfPresent();
		return api == null ? new JSONObject().put("value", String.valueOf(time)) : api.getDateTimeObject(time);
	}

	/**
	 * The entity translations are kept for, when the product has one.
	 */
	public static Entity getBaseEntityForTranslation() {
		return Entity.getByName("translation");
	}

	public static JSONObject getJSONObjectFromFile(File file) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Writes the body with the status and content type.
	 */
	public static void writeResponse(HttpServletResponse response, String body, String contentType, int status) {
		response.setContentType(contentType);
		response.setCharacterEncoding("UTF-8");
		response.setStatus(status);
		try (PrintWriter writer = response.getWriter()) {
			writer.print(body);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Response could not be written", e);
		}
	}

	static Long toLong(Object value) {
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}
}
