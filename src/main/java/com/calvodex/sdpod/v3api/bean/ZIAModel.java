/*
 * Model-settings record kept as JSON on an EntityBeanObject. Module and training references are
 * written as nested {"id": ...} objects and read back by unwrapping id, while block and model ids,
 * the enabled flag and last-update stamps are flat keys. The private helpers turn an absent key or
 * a JSON null into null, or into false for the enabled flag, so these getters do not throw on
 * missing data. getReferEntityID applies the same unwrapping to any reference key and maps an id
 * of 0 to null.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

public class ZIAModel extends EntityBeanObject {

	public Long getId() {
		return getLongValue("id");
	}
	public void setId(Long id) {
		put("id", id);
	}

	/**
	 * Gives null when module is absent or is not an object, for instance a bare number, since
	 * optJSONObject returns null for it.
	 */
	public Long getModule() {
		JSONObject moduleObj = optJSONObject("module");
		if(moduleObj!=JSONObject.NULL && moduleObj!=null){
			return moduleObj.optLong("id");
		}
		return null;
	}
	
	public void setModule(Long moduleId) {
		JSONObject obj = new JSONObject();
		obj.put("id", moduleId);
        put("module", obj);
	}
	
	/**
	 * A missing key and a JSON null both return null here, as they do in getModelId.
	 */
	public String getBlockId() {
		return (String) getValue("block_id");
	}
	public void setBlockId(String blockId) {
		put("block_id", blockId);
	}
	
	public String getModelId() {
		return (String) getValue("model_id");
	}
	public void setModelId(String modelId) {
		put("model_id", modelId);
	}
	

	/**
	 * A missing key gives false, and values other than true or "true" also give false through
	 * optBoolean.
	 */
	public Boolean getEnabled() {
		return getBooleanValue("enabled");
	}
	
	public void setEnabled(Boolean enabled) {
		put("enabled", enabled);
	}
	
	public void setTraining(Long trainingId) {
		JSONObject obj = new JSONObject();
		obj.put("id", trainingId);
        put("training", obj);
	}
	
	/**
	 * Unwraps training the same way as getModule; a nested object without an id gives 0, not null.
	 */
	public Long getTraining() {
		JSONObject moduleObj = optJSONObject("training");
		if(moduleObj!=JSONObject.NULL && moduleObj!=null){
			return moduleObj.optLong("id");
		}
		return null;
	}
	
	public Long getLastUpdatedTime() {
		return optLong("last_updated_time");
	}
	public void setLastUpdatedTime(Long lastUpdatedTime) {
		put("last_updated_time",lastUpdatedTime);
	}
	
	public Long getLastUpdatedBy() {
		return optLong("last_updated_by");
	}
	public void setLastUpdatedBy(Long lastUpdatedBy) {
		put("last_updated_by",lastUpdatedBy);
	}
	
	/**
	 * Parses through toString, so 7 and "7" both give 7L, and non-numeric text throws
	 * NumberFormatException.
	 */
	private Long getLongValue(String attributeName) {

		Object value = getValue(attributeName);

		if (value == null) {
			return null;
		} else {
			return new Long(value.toString());
		}
	}

	private Object getValue(String attributeName) {
		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		} else {
			return null;
		}

	}

	private Boolean getBooleanValue(String attributeName) {

		if (!has(attributeName)) {
			return false;
		} else {
			Boolean value = optBoolean(attributeName);
			return value;
		}

	}
	
	/**
	 * An id of 0 is mapped to null, so a placeholder reference reads the same as no reference.
	 */
	public Long getReferEntityID(String entity) {
		EntityBeanObject beanObject = this.getEntityBeanObject(entity);
		if(beanObject == null){
			return null;
		}
		Long returnLong =  beanObject.optLong("id");
		if(returnLong != null && new Long(0).equals(returnLong)){
			returnLong = null;
		}
		
		return returnLong;
	}
}
