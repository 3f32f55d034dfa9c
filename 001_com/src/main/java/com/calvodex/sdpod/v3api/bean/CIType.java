/*
 * Typed accessor bean for the "ci_type" entity. Each getter and setter maps a CITypeField constant
 * to the entity's Field metadata, then reads or writes the underlying data through the inherited
 * put, opt, has, isNull and remove calls. The factory methods build instances through the base
 * class from the entity found by ENTITY_NAME, optionally seeded with JSON input and parent
 * navigation info. Getters return null when a field is absent or holds JSON null, and every setter
 * returns this so calls can be chained.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CIType extends EntityBeanObject
{
	public static final String ENTITY_NAME = "ci_type";
    protected static final Logger LOGGER = Logger.getLogger(CIType.class.getName());

	/**
	 * Each factory differs only in which base-class overload it reaches; the entity is looked up
	 * by name on every call, and the cast relies on the base factory returning a CIType for this
	 * entity.
	 */
	public static CIType getNewBeanObject() throws Exception
	{
		return (CIType) getNewBeanObject(Entity.getByName(ENTITY_NAME));
	}

	public static CIType getNewBeanObject(NavigationInfo parentInfo) throws Exception
	{
		return (CIType) getNewBeanObject(Entity.getByName(ENTITY_NAME), parentInfo);
	}	
	
	public static CIType getNewBeanObject(JSONObject inputData) throws Exception
	{
		return (CIType) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData);
	}

	public static CIType getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception
	{
		return (CIType) getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData, parentInfo);
	}	

	/**
	 * The Field is resolved through the enum on every call rather than cached, and this is
	 * returned for chaining.
	 */
	public CIType set(CITypeField fieldEnum, Object value)
	{
		Field field = fieldEnum.getField();
		this.put(field, value);
		return this;
	}

	/**
	 * Returns the raw stored value with no conversion; the typed getters below add the presence
	 * and JSON-null checks on top of it.
	 */
	public Object get(CITypeField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return this.opt(field);
	}

	public boolean has(CITypeField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return super.has(field);
	}

	public boolean isNull(CITypeField fieldEnum)
	{
		Field field = fieldEnum.getField();
		return super.isNull(field);
	}

	public void remove(CITypeField fieldEnum)
	{
		Field field = fieldEnum.getField();
		super.remove(field);
	}
	
	/**
	 * The value is fetched before the check but only converted when the key is present and not
	 * JSON null; setId stores ids as decimal strings, so setId(42L) stores "42" and getId parses
	 * it back to 42L.
	 */
	public Long getId() {
		Object value = this.get(CITypeField.ID);
		if (!(this.has(CITypeField.ID) && !this.isNull(CITypeField.ID))){
			return null;
		}
		return Long.valueOf((String)value);
	}
	/**
	 * A null id is written explicitly as JSONObject.NULL instead of removing the key, which the
	 * getter's isNull check turns back into null.
	 */
	public CIType setId(Long input){
		this.set(CITypeField.ID, (input != null ? (String.valueOf(input)) : JSONObject.NULL));
		return this;
	}

	public String getName() {
		Object value = this.get(CITypeField.NAME);
		if (!(this.has(CITypeField.NAME) && !this.isNull(CITypeField.NAME))){
			return null;
		}
		return String.valueOf((String)value);
	}
	public CIType setName(String input){
		this.set(CITypeField.NAME, (input != null ? (String.valueOf(input)) : JSONObject.NULL));
		return this;
	}

	public CIType getParent() {
		Object value = this.get(CITypeField.PARENT);
		if (!(this.has(CITypeField.PARENT) && !this.isNull(CITypeField.PARENT))){
			return null;
		}
		return (CIType)value;
	}
	public CIType setParent(JSONObject input){
		this.set(CITypeField.PARENT, (input != null ? input : JSONObject.NULL));
		return this;
	}
	/**
	 * Returns null when no parent is set; otherwise the id is taken from the parent object through
	 * the base class's getIDForRefEntity.
	 */
	public Long getParentId() {
		Long id = null;
		CIType temp = this.getParent();
		if (!(temp == null || temp == JSONObject.NULL)) {
			id = this.getIDForRefEntity(temp);
		}
		return id;
	}

	public String getAPIPluralName() {
		Object value = this.get(CITypeField.API_PLURAL_NAME);
		if (!(this.has(CITypeField.API_PLURAL_NAME) && !this.isNull(CITypeField.API_PLURAL_NAME))){
			return null;
		}
		return String.valueOf((String)value);
	}
	public CIType setAPIPluralName(String input){
		this.set(CITypeField.API_PLURAL_NAME, (input != null ? (String.valueOf(input)) : JSONObject.NULL));
		return this;
	}

	public String getICON() {
		Object value = this.get(CITypeField.ICON);
		if (!(this.has(CITypeField.ICON) && !this.isNull(CITypeField.ICON))){
			return null;
		}
		return String.valueOf((String)value);
	}
	public CIType setICON(String input){
		this.set(CITypeField.ICON, (input != null ? (String.valueOf(input)) : JSONObject.NULL));
		return this;
	}

	public String getDescription() {
		Object value = this.get(CITypeField.DESCRIPTION);
		if (!(this.has(CITypeField.DESCRIPTION) && !this.isNull(CITypeField.DESCRIPTION))){
			return null;
		}
		return String.valueOf((String)value);
	}
	public CIType setDescription(String input){
		this.set(CITypeField.DESCRIPTION, (input != null ? (String.valueOf(input)) : JSONObject.NULL));
		return this;
	}

	public String getDisplayName() {
		Object value = this.get(CITypeField.DISPLAY_NAME);
		if (!(this.has(CITypeField.DISPLAY_NAME) && !this.isNull(CITypeField.DISPLAY_NAME))){
			return null;
		}
		return String.valueOf((String)value);
	}
	public CIType setDisplayName(String input){
		this.set(CITypeField.DISPLAY_NAME, (input != null ? (String.valueOf(input)) : JSONObject.NULL));
		return this;
	}

	public String getDisplayPluralName() {
		Object value = this.get(CITypeField.DISPLAY_PLURAL_NAME);
		if (!(this.has(CITypeField.DISPLAY_PLURAL_NAME) && !this.isNull(CITypeField.DISPLAY_PLURAL_NAME))){
			return null;
		}
		return String.valueOf((String)value);
	}
	public CIType setDisplayPluralName(String input){
		this.set(CITypeField.DISPLAY_PLURAL_NAME, (input != null ? (String.valueOf(input)) : JSONObject.NULL));
		return this;
	}

	/**
	 * optBoolean reads the raw JSON key first, but its result is replaced by null when the key is
	 * missing or JSON null, so callers can tell "unset" apart from false.
	 */
	public Boolean isDefault() {
		Boolean value = this.optBoolean(CITypeField.IS_DEFAULT.fieldName);
		if (!(this.has(CITypeField.IS_DEFAULT) && !this.isNull(CITypeField.IS_DEFAULT))){
			return null;
		}
		return value;
	}
	/**
	 * Unlike the string setters, a null argument is passed straight to set rather than being
	 * replaced with JSONObject.NULL.
	 */
	public CIType setIsDefault(Boolean input){
		this.set(CITypeField.IS_DEFAULT, input);
		return this;
	}

	public JSONObject getCategory() {
		Object value = this.get(CITypeField.CATEGORY);
		if (!(this.has(CITypeField.CATEGORY) && !this.isNull(CITypeField.CATEGORY))){
			return null;
		}
		return (JSONObject)value;
	}
	public CIType setCategory(JSONObject input){
		this.set(CITypeField.CATEGORY, (input != null ? input : JSONObject.NULL));
		return this;
	}
	/**
	 * Returns null when no category is set; otherwise the referenced category object is handed to
	 * getIDForRefEntity to obtain its id.
	 */
	public Long getCategoryId() {
		Long id = null;
		JSONObject temp = this.getCategory();
		if (!(temp == null || temp == JSONObject.NULL)) {
			id = this.getIDForRefEntity((EntityBeanObject) temp);
		}
		return id;
	}

	public Boolean canAssociate() {
		Boolean value = this.optBoolean(CITypeField.CAN_ASSOCIATE.fieldName);
		if (!(this.has(CITypeField.CAN_ASSOCIATE) && !this.isNull(CITypeField.CAN_ASSOCIATE))){
			return null;
		}
		return value;
	}
	public CIType setCanAssociate(Boolean input){
		this.set(CITypeField.CAN_ASSOCIATE, input);
		return this;
	}

	public JSONArray getFields() {
		Object value = this.get(CITypeField.FIELDS);
		if (!(this.has(CITypeField.FIELDS) && !this.isNull(CITypeField.FIELDS))){
			return null;
		}
		return (JSONArray)value;
	}
	/**
	 * As with the boolean setters, a null array is passed through unchanged rather than mapped to
	 * JSONObject.NULL.
	 */
	public CIType setFields(JSONArray input){
		this.set(CITypeField.FIELDS, input);
		return this;
	}

	/**
	 * A single object is wrapped in a one-element JSONArray, so both setFeatures overloads store
	 * an array or JSONObject.NULL, matching the JSONArray cast in getFeatures.
	 */
	public CIType setFeatures(JSONObject input){
		this.set(CITypeField.FEATURES, (input != null ? new JSONArray().put(input) : JSONObject.NULL));
		return this;
	}
	public CIType setFeatures(JSONArray input){
		this.set(CITypeField.FEATURES, (input != null ? input : JSONObject.NULL));
		return this;
	}
	public JSONArray getFeatures() {
		Object value = this.get(CITypeField.FEATURES);
		if (!(this.has(CITypeField.FEATURES) && !this.isNull(CITypeField.FEATURES))){
			return null;
		}
		return (JSONArray)value;
	}

	/**
	 * Each constant carries the JSON key of one ci_type field, and getField turns that key into
	 * entity metadata for the bean's accessors.
	 */
	public static enum CITypeField
	{
		ID("id"),
		PARENT("parent"),
		API_PLURAL_NAME("api_plural_name"),
		ICON("icon"),
		DESCRIPTION("description"),
		DISPLAY_NAME("display_name"),
		DISPLAY_PLURAL_NAME("display_plural_name"),
		IS_DEFAULT("is_default"),
		NAME("name"),
		CATEGORY("category"),
		FIELDS("fields"),
		CAN_ASSOCIATE("can_associate"),
		FEATURES("features");

		private String fieldName;
		private String groupName = null;

		CITypeField(String groupName, String fieldName)
		{
			this.groupName = groupName;
			this.fieldName = fieldName;
		}

		CITypeField(String fieldName)
		{
			this.fieldName = fieldName;
		}

		/**
		 * Metadata is resolved on every call; with groupName null, as for every constant declared
		 * here, the field is found by plain name, otherwise inside the named group.
		 */
		public Field getField()
		{
			if (groupName == null)
			{
				return EntityFields.getFieldByName(Entity.getByName(ENTITY_NAME), fieldName);
			}
			else
			{
				return EntityFields.getFieldFromGroup(Entity.getByName(ENTITY_NAME), groupName, fieldName);
			}
		}

		/**
		 * Returns the raw JSON key, for example "is_default" for IS_DEFAULT; isDefault and
		 * canAssociate read fieldName directly for the same key.
		 */
		public String getName()
		{
			return fieldName;
		}

		/**
		 * Scans all constants in order and compares each resolved Field with equals, so every step
		 * does a metadata lookup; returns null when no constant matches.
		 */
		public static CITypeField getFieldEnum(Field field)
		{
			for (CITypeField fieldEnum : CITypeField.values())
			{
				if (fieldEnum.getField().equals(field))
				{
					return fieldEnum;
				}
			}
			return null;
		}
	}
}
