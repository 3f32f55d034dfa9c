package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity's data as JSON, as the API reads and writes it: {"id":"4","subject":"...",
 * "status":{"id":"2","name":"Open"},"udf_fields":{"udf_sline_301":"..."}}. Objects of referred
 * entities inside it are EntityBeanObjects too. Besides the JSON it knows its entity, the keys
 * the caller gave (tracked keys), values kept only for the call (transient values), the parent
 * it stands under and whether it may be changed.
 */
public class EntityBeanObject extends JSONObject implements Cloneable {

	protected Entity entity;
	/** The name of the entity (or relationship) the bean stands for, as the bean classes read it. */
	protected String entityOrRelationName;
	private boolean partialObject;
	private boolean readOnly;
	private boolean notFilled;
	private boolean filling;
	private List<String> trackedJSONKeys = new ArrayList<>();
	private boolean trackUserGivenKeys;
	private Map<String, Object> transientValues = new HashMap<>();
	private NavigationInfo parentInfo;

	public EntityBeanObject() {
		super();
	}

	/**
	 * The keys as they stand when asked: the bean classes put and clear values while they walk
	 * them.
	 */
	@Override
	public Iterator<String> keys() {
		return new ArrayList<>(keySet()).iterator();
	}

	/**
	 * An empty bean of the entity, of the bean class the registry names for it.
	 */
	public static EntityBeanObject getNewBeanObject(Entity entity) {
		if (entity == null) {
			return new EntityBeanObject();
		}
		return entity.getNewBeanObject();
	}

	/**
	 * A bean of the entity holding the JSON's values; objects under reference fields become
	 * beans of the referred entity.
	 */
	public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json) {
		EntityBeanObject bean = getNewBeanObject(entity);
		if (json != null) {
			for (String key : json.keySet()) {
				bean.put(key, toBeanValue(entity == null ? null : entity.getFieldByName(key), json.get(key)));
			}
		}
		return bean;
	}

	private static Object toBeanValue(Field field, Object value) {
		if (value instanceof JSONObject && !(value instanceof EntityBeanObject)) {
			Entity refEntity = field == null ? null : field.getRefEntity();
			return getNewBeanObject(refEntity, (JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			JSONArray converted = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				converted.put(toBeanValue(field, array.get(i)));
			}
			return converted;
		}
		return value;
	}

	public Entity getEntityObject() {
		return entity;
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
		this.entityOrRelationName = entity == null ? null : entity.getName();
	}

	public String getEntityOrRelationName() {
		return entityOrRelationName;
	}

	/**
	 * The "id" as a Long; null when missing, JSON null or not a number.
	 */
	public Long getId() {
		Object id = opt("id");
		if (id == null || id == JSONObject.NULL) {
			return null;
		}
		try {
			return Long.valueOf(id.toString());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A partial object of a stored entity (a temporary object, a referred entity's partial data)
	 * fills itself from the database the first time it is asked for one of its entity's fields
	 * it does not hold, unless it is marked not to be filled.
	 */
	@Override
	public Object opt(String key) {
		Object value = super.opt(key);
		if (value == null && partialObject && !notFilled && !filling && entity != null && key != null && !"id".equals(key)
				&& entity.getFieldByName(key) != null && super.opt("id") != null && super.opt("id") != JSONObject.NULL) {
			fillFromDatabase();
			value = super.opt(key);
		}
		return value;
	}

	private void fillFromDatabase() {
		filling = true;
		try {
			Object handler = entity.getHandlerInstance();
			if (handler instanceof com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler) {
				EntityBeanObject stored = ((com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler) handler).get(getId());
				if (stored != null) {
					boolean wasReadOnly = readOnly;
					readOnly = false;
					for (String storedKey : stored.keySet()) {
						if (super.opt(storedKey) == null) {
							super.put(storedKey, stored.opt(storedKey));
						}
					}
					readOnly = wasReadOnly;
				}
			}
		} catch (Exception e) {
			java.util.logging.Logger.getLogger(EntityBeanObject.class.getName()).log(java.util.logging.Level.FINE, "The " + entity.getName() + " " + super.opt("id") + " could not be read", e);
		} finally {
			notFilled = true;
			filling = false;
		}
	}

	/**
	 * Ids are shown as strings, as the API answers them.
	 */
	public void setId(Long id) {
		put("id", id == null ? JSONObject.NULL : id.toString());
	}

	@Override
	public JSONObject put(String key, Object value) {
		if (readOnly) {
			throw new UnsupportedOperationException("Read-only bean of " + getEntityOrRelationName() + ": " + key);
		}
		if (trackUserGivenKeys) {
			try {
				insertTrackedKey(key);
			} catch (Exception e) {
				throw new IllegalStateException("Unable to track the key " + key, e);
			}
		}
		return super.put(key, value);
	}

	/**
	 * Notes the key as one the caller gave; a bean class may track a key under another name.
	 */
	public void insertTrackedKey(String key) throws Exception {
		if (!trackedJSONKeys.contains(key)) {
			trackedJSONKeys.add(key);
		}
	}

	@Override
	public Object remove(String key) {
		if (readOnly) {
			throw new UnsupportedOperationException("Read-only bean of " + getEntityOrRelationName() + ": " + key);
		}
		return super.remove(key);
	}

	/**
	 * With readOnly set, put and remove throw; listeners get the old bean read-only.
	 */
	public void markreadonly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isPartialObject() {
		return partialObject;
	}

	/**
	 * A partial object holds only some of the entity's fields (those shown when it is referred
	 * to, or those an update gives).
	 */
	public void setPartialObject(boolean partialObject) {
		this.partialObject = partialObject;
	}

	public boolean isNotFilled() {
		return notFilled;
	}

	/**
	 * Marks a bean whose values are not to be filled in from the database.
	 */
	public void setNotFilled(boolean notFilled) {
		this.notFilled = notFilled;
	}

	/**
	 * The keys the caller gave, nested keys dotted ("udf_fields.udf_sline_301").
	 */
	public List<String> getTrackedJSONKeys() {
		return trackedJSONKeys;
	}

	public void setTrackedJSONKeys(List<String> trackedJSONKeys) {
		this.trackedJSONKeys = trackedJSONKeys == null ? new ArrayList<>() : trackedJSONKeys;
	}

	/**
	 * While set, each key put into the bean counts as given by the caller (a listener's values
	 * are saved as if the caller had sent them).
	 */
	public void trackUserGivenJSONKeys(boolean track) {
		this.trackUserGivenKeys = track;
	}

	public boolean isUserGivenField(String fieldName) {
		return trackedJSONKeys.contains(fieldName);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public NavigationInfo getParentInfo() {
		return parentInfo;
	}

	public void setParentInfo(NavigationInfo parentInfo) {
		this.parentInfo = parentInfo;
	}

	/**
	 * The bean of the entity of that name this bean stands under, through its parents.
	 */
	public JSONObject getParentObject(String entityName) {
		NavigationInfo info = parentInfo;
		while (info != null) {
			if (info.getParentEntity() != null && info.getParentEntity().getName().equals(entityName)) {
				return info.getParentBean();
			}
			info = info.getGrandParentInfo();
		}
		return null;
	}

	/**
	 * The object under key as a bean; a plain JSONObject there is turned into a bean of the
	 * referred entity and put back. Null when the key holds no object.
	 */
	public EntityBeanObject getEntityBeanObject(String key) {
		Object value = opt(key);
		if (value instanceof EntityBeanObject) {
			return (EntityBeanObject) value;
		}
		if (value instanceof JSONObject) {
			Field field = entity == null ? null : entity.getFieldByName(key);
			EntityBeanObject bean = getNewBeanObject(field == null ? null : field.getRefEntity(), (JSONObject) value);
			boolean wasReadOnly = readOnly;
			readOnly = false;
			super.put(key, bean);
			readOnly = wasReadOnly;
			return bean;
		}
		return null;
	}

	public EntityBeanObject getEntityBeanObject(Field field) {
		if (isNameSpaceNeeded(field)) {
			EntityBeanObject holder = getEntityBeanObject(getNameSpace(field));
			return holder == null ? null : holder.getEntityBeanObject(field.getName());
		}
		return getEntityBeanObject(field.getName());
	}

	/**
	 * Whether the field's value stands under a holder object (an additional field stands under
	 * "udf_fields", a field of a group under the group's name).
	 */
	public boolean isNameSpaceNeeded(Field field) {
		return field instanceof DynamicField && ((DynamicField) field).getUdfHolder() != null || field.getGroup() != null;
	}

	/**
	 * The key of the holder the field's value stands under.
	 */
	public String getNameSpace(Field field) {
		if (field instanceof DynamicField && ((DynamicField) field).getUdfHolder() != null) {
			return ((DynamicField) field).getUdfHolder().getName();
		}
		return field.getGroup();
	}

	private JSONObject getHolder(Field field, boolean create) {
		if (!isNameSpaceNeeded(field)) {
			return this;
		}
		String holderName = getNameSpace(field);
		JSONObject holder = optJSONObject(holderName);
		if (holder == null && create) {
			holder = new EntityBeanObject();
			put(holderName, holder);
		}
		return holder;
	}

	public boolean has(Field field) {
		JSONObject holder = getHolder(field, false);
		return holder != null && holder.has(field.getName());
	}

	public boolean isNull(Field field) {
		JSONObject holder = getHolder(field, false);
		return holder == null || holder.isNull(field.getName());
	}

	public Object get(Field field) {
		JSONObject holder = getHolder(field, false);
		if (holder == null) {
			throw new org.json.JSONException("JSONObject[\"" + getNameSpace(field) + "\"] not found.");
		}
		return holder.get(field.getName());
	}

	public Object opt(Field field) {
		JSONObject holder = getHolder(field, false);
		return holder == null ? null : holder.opt(field.getName());
	}

	public String optString(Field field) {
		JSONObject holder = getHolder(field, false);
		return holder == null ? "" : holder.optString(field.getName());
	}

	public JSONArray optJSONArray(Field field) {
		JSONObject holder = getHolder(field, false);
		return holder == null ? null : holder.optJSONArray(field.getName());
	}

	public JSONArray getJSONArray(Field field) {
		Object value = get(field);
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		throw new org.json.JSONException("JSONObject[\"" + field.getName() + "\"] is not a JSONArray.");
	}

	public JSONObject optJSONObject(Field field) {
		JSONObject holder = getHolder(field, false);
		return holder == null ? null : holder.optJSONObject(field.getName());
	}

	public EntityBeanObject put(Field field, Object value) {
		getHolder(field, true).put(field.getName(), value);
		return this;
	}

	public Object remove(Field field) {
		JSONObject holder = getHolder(field, false);
		return holder == null ? null : holder.remove(field.getName());
	}

	/**
	 * Puts the other object's values over this one's. An object under a holder field
	 * ("udf_fields") or a group of fields ("notify_to") is merged key by key; any other value
	 * replaces the one here.
	 */
	public void merge(JSONObject other) {
		if (other == null) {
			return;
		}
		for (String key : other.keySet()) {
			Object value = other.get(key);
			Field field = entity == null ? null : entity.getFieldByName(key);
			Object mine = opt(key);
			if (field != null && (field.isUDFFieldHolder() || entity.getFields().stream().anyMatch(f -> key.equals(f.getGroup()))) && value instanceof JSONObject && mine instanceof JSONObject) {
				JSONObject merged = mine instanceof EntityBeanObject ? (EntityBeanObject) ((EntityBeanObject) mine).clone() : new JSONObject(mine.toString());
				for (String innerKey : ((JSONObject) value).keySet()) {
					merged.put(innerKey, ((JSONObject) value).get(innerKey));
				}
				put(key, merged);
			} else {
				put(key, toBeanValue(field, value));
			}
		}
	}

	public void merge(EntityBeanObject other) {
		merge((JSONObject) other);
	}

	/**
	 * A date-time value in milliseconds, whether it stands as a number, as text or as
	 * {"value": ...}; null when there is none.
	 */
	public Long getDateTimeValue(String key) {
		Object value = opt(key);
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("value");
		}
		if (value == null || value == JSONObject.NULL || value.toString().isEmpty()) {
			return null;
		}
		return Long.valueOf(value.toString());
	}

	/**
	 * Puts a date-time as the API shows it: {"value": "millis"}; null clears it.
	 */
	public void setDateTimeValue(String key, Long value) {
		if (value == null) {
			put(key, JSONObject.NULL);
		} else {
			put(key, new JSONObject().put("value", value.toString()));
		}
	}

	/**
	 * A deep copy of the same class, entity, tracked keys and parent; never read-only.
	 */
	@Override
	public Object clone() {
		EntityBeanObject copy;
		try {
			copy = getClass().getConstructor().newInstance();
		} catch (Exception e) {
			copy = new EntityBeanObject();
		}
		copy.entity = entity;
		copy.entityOrRelationName = entityOrRelationName;
		copy.partialObject = partialObject;
		copy.notFilled = notFilled;
		copy.trackedJSONKeys = new ArrayList<>(trackedJSONKeys);
		copy.transientValues = new HashMap<>(transientValues);
		copy.parentInfo = parentInfo;
		for (String key : keySet()) {
			copy.put(key, copyValue(get(key)));
		}
		return copy;
	}

	private static Object copyValue(Object value) {
		if (value instanceof EntityBeanObject) {
			return ((EntityBeanObject) value).clone();
		}
		if (value instanceof JSONObject) {
			return new JSONObject(value.toString());
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			JSONArray copy = new JSONArray();
			for (int i = 0; i < array.length(); i++) {
				copy.put(copyValue(array.get(i)));
			}
			return copy;
		}
		return value;
	}
}
