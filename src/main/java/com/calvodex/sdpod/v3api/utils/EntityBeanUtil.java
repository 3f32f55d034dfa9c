package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers on entity beans: a bean standing for an entity by its id, the differences of two
 * beans, and uniqueness checks of their values.
 */
public class EntityBeanUtil {

	private EntityBeanUtil() {
	}

	/**
	 * A bean of the entity that holds only its id.
	 */
	public static EntityBeanObject getTempObject(Entity entity, Long id) {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		bean.setId(id);
		bean.setPartialObject(true);
		return bean;
	}

	public static EntityBeanObject getTempObject(String entityName, Long id) {
		return getTempObject(Entity.getByName(entityName), id);
	}

	/**
	 * The fields whose values differ from the old bean's to the new one's, by name: each key of
	 * the new bean (all of them when there is no old bean) whose value is not the old one. A
	 * field that refers to one entity differs by the ids it refers to, as the listeners read it.
	 */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
		Map<String, FieldDiff> diff = new LinkedHashMap<>();
		if (newBean == null) {
			return diff;
		}
		Entity entity = newBean.getEntityObject() != null ? newBean.getEntityObject() : (oldBean == null ? null : oldBean.getEntityObject());
		for (String key : newBean.keySet()) {
			Object newValue = newBean.opt(key);
			Object oldValue = oldBean == null ? null : oldBean.opt(key);
			Field field = entity == null ? null : entity.getFieldByName(key);
			if (oldBean == null || !isSameValue(field, oldValue, newValue)) {
				if (field != null && field.getFieldType() == FieldType.REFERED_FIELD && !field.isCollection()) {
					oldValue = toId(oldValue);
					newValue = toId(newValue);
				}
				diff.put(key, new FieldDiff(key, oldValue == JSONObject.NULL ? null : oldValue, newValue == JSONObject.NULL ? null : newValue));
			}
		}
		return diff;
	}

	/**
	 * Whether two values of a field are the same: null and JSON null alike, objects by their id
	 * (or "value"), arrays item by item in any order, other values by their text.
	 */
	public static boolean isSameValue(Field field, Object first, Object second) {
		first = normalize(first);
		second = normalize(second);
		if (first == null || second == null) {
			return first == null && second == null;
		}
		if (first instanceof JSONArray && second instanceof JSONArray) {
			List<Object> a = new ArrayList<>();
			List<Object> b = new ArrayList<>();
			for (Object item : (JSONArray) first) {
				a.add(normalize(item) == null ? null : normalize(item).toString());
			}
			for (Object item : (JSONArray) second) {
				b.add(normalize(item) == null ? null : normalize(item).toString());
			}
			return a.size() == b.size() && a.containsAll(b) && b.containsAll(a);
		}
		if (first instanceof JSONObject && second instanceof JSONObject) {
			return ((JSONObject) first).similar(second);
		}
		return first.toString().equals(second.toString());
	}

	private static Object toId(Object value) {
		value = normalize(value);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value instanceof String && ((String) value).matches("-?\\d+") ? Long.valueOf((String) value) : value;
	}

	private static Object normalize(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			if (object.has("id")) {
				return normalize(object.opt("id"));
			}
			if (object.has("value") && object.length() <= 2) {
				return normalize(object.opt("value"));
			}
		}
		return value;
	}

	/**
	 * Throws the entity's "unique" error when another stored entity holds the bean's values of
	 * all the fields together; with checkOnlyOnChange, only when one of them changed.
	 */
	public static boolean checkCombinedUniqueFields(Entity entity, EntityBeanObject currentBean, Map<String, FieldDiff> diff, Collection<?> uniqueFields, boolean checkOnlyOnChange) throws Exception {
		List<Field> fields = new ArrayList<>();
		for (Object one : uniqueFields) {
			Field field = one instanceof Field ? (Field) one : entity.getFieldByName(String.valueOf(one));
			if (field == null || field.isDummyColumn()) {
				return true;
			}
			fields.add(field);
		}
		if (fields.isEmpty()) {
			return true;
		}
		if (checkOnlyOnChange && diff != null && fields.stream().noneMatch(field -> diff.containsKey(field.getName()))) {
			return true;
		}
		Criteria criteria = null;
		for (Field field : fields) {
			Object value = normalize(currentBean.opt(field.getName()));
			Criteria one = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value == null ? null : (field.isStringInDB() ? value.toString() : value), QueryConstants.EQUAL, false);
			criteria = criteria == null ? one : criteria.and(one);
		}
		Field identifier = entity.getIdentifierField();
		if (currentBean.getId() != null) {
			criteria = criteria.and(new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), currentBean.getId(), QueryConstants.NOT_EQUAL));
		}
		DataObject dobj = DataAccess.get(fields.get(0).getTableName(), criteria);
		if (dobj.containsTable(fields.get(0).getTableName())) {
			List<String> names = new ArrayList<>();
			for (Field field : fields) {
				names.add(field.getName());
			}
			throw new SDPAPIException(entity.getErrorCode("unique"), names);
		}
		return true;
	}

	/**
	 * Throws the entity's "unique" error when another stored entity holds the bean's value of the
	 * field.
	 */
	public static boolean doIndividualUniqueCheck(Entity entity, Field field, EntityBeanObject currentBean, Map<String, FieldDiff> diff) throws Exception {
		return doIndividualUniqueCheck(entity, currentBean.getId(), field, currentBean, diff);
	}

	public static boolean doIndividualUniqueCheck(Entity entity, Long entityId, Field field, EntityBeanObject currentBean, Map<String, FieldDiff> diff) throws Exception {
		if (!currentBean.has(field.getName()) || currentBean.isNull(field.getName()) || diff != null && !diff.containsKey(field.getName()) && entityId != null) {
			return true;
		}
		List<Field> fields = new ArrayList<>();
		fields.add(field);
		EntityBeanObject probe = (EntityBeanObject) currentBean.clone();
		probe.setId(entityId);
		return checkCombinedUniqueFields(entity, probe, null, fields, false);
	}
}
