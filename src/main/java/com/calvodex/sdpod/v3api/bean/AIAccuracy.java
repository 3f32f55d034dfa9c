/*
 * Wraps a JSON-backed record of a model's accuracy for a module, and stores and reads each field
 * as a Long under a fixed key.
 */
package com.calvodex.sdpod.v3api.bean;

public class AIAccuracy extends EntityBeanObject {

	@Override
	public Long getId() {
		return getLongValue("id");
	}

	public void setId(Long id) {
		put("id" , id);
	}

	public Long getModel() {
		return getLongValue("model");
	}

	public void setModel(Long model) {
		put("model" , model);
	}

	public void setModule(Long module) {
		put("module" , module);
	}

	public Long getModule() {
		return getLongValue("module");
	}

	public void setAccuracyon(Long accuracyon) {
		put("accuracyon" , accuracyon);
	}

	public Long getAccuracyon() {
		return getLongValue("accuracyon");
	}

	public void setAccuracy(Long accuracy) {
		put("accuracy" , accuracy);
	}

	public Long getAccuracy() {
		return getLongValue("accuracy");
	}


	/**
	 * Parses the stored value's text as a Long, so both 42 and "42" give 42L. Returns null when
	 * the key is absent or holds JSON NULL.
	 */
	private Long getLongValue(String attributeName) {
		Object value = getValue(attributeName);
		if(value == null){
			return null;
		}
		return new Long(value.toString());
	}

	/**
	 * Treats a missing key and an explicit JSON NULL the same way, returning null for both.
	 */
	private Object getValue(String attributeName) {
		if(has(attributeName) && !get(attributeName).equals(NULL)) {
			return opt(attributeName);
		}
		else {
			return null;
		}
	}
}
