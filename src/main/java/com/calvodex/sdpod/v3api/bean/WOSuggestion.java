package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Entity to suggest the Technician, Category and Template to the Work Order
 *
 */
public class WOSuggestion extends EntityBeanObject {
	private static final Logger LOGGER = Logger.getLogger(WOSuggestion.class.getName());

	/**
	 * Get the ID of the WOSuggestion record
	 *
	 * @return
	 */
	@Override
	public Long getId() {
		return getLongValue("id");
	}

	/**
	 * Set the ID of the WOSuggestion record
	 *
	 * @param id
	 */
	public void setId(Long id) {
		put("id", id);
	}

	/**
	 * Get the WORKORDER_ID of the WOSuggestion record
	 *
	 * @return
	 */
	public Long getWorkorder() {
		return getLongValue("workorder");
	}

	/**
	 * Set the WORKORDER_ID of the WOSuggestion record
	 *
	 * @param workorderId
	 */
	public void setWorkorder(Long workorderId) {
		put("workorder", workorderId);
	}

	/**
	 * Get the Suggestion Category record
	 *
	 * @return
	 */
	public Long getCategory() {
		return getNestedId("category");
	}

	/**
	 * Set the Suggestion Category record
	 *
	 * @param categoryId
	 */
	public void setCategory(Long categoryId) {
		// Category and technician are written as nested {"id": ...} objects, while workorder and
		// template are plain numbers. A null id leaves an empty object.
		JSONObject obj = new JSONObject();
		obj.put("id", categoryId);

		put("category", obj);
	}

	/**
	 * Get the Suggestion Technician record
	 *
	 * @return
	 */
	public Long getTechnician() {
		return getNestedId("technician");
	}

	/**
	 * Set the Suggestion Technician record
	 *
	 * @param technicianId
	 */
	public void setTechnician(Long technicianId) {
		JSONObject obj = new JSONObject();
		obj.put("id", technicianId);

		put("technician", obj);
	}

	/**
	 * Get the Suggestion Template record
	 *
	 * @return
	 */
	public Long getTemplate() {
		return getLongValue("template");
	}

	/**
	 * Set the Suggestion Template record
	 *
	 * @param templateId
	 */
	public void setTemplate(Long templateId) {
		put("template", templateId);
	}

	/**
	 * Parses the value's string form. A non-numeric value throws NumberFormatException.
	 */
	private Long getLongValue(String attributeName) {
		Object value = getValue(attributeName);
		if (value == null) {
			return null;
		}
		return new Long(value.toString());
	}

	/**
	 * Reads the id of a nested {"id": ...} object, or the plain value when it is not nested.
	 */
	private Long getNestedId(String attributeName) {
		EntityBeanObject value = getEntityBeanObject(attributeName);
		return value == null ? getLongValue(attributeName) : value.getId();
	}

	/**
	 * A missing key and an explicit JSON null both give null.
	 */
	private Object getValue(String attributeName) {
		if (has(attributeName) && !get(attributeName).equals(NULL)) {
			return opt(attributeName);
		}
		return null;
	}

	/**
	 * Get the ID of the other entity object(s) present in this WOSuggestion
	 *
	 * @param entity Entity name
	 * @return
	 */
	public Long getReferEntityID(String entity) {
		// An id of 0, also optLong's result for a missing id, is reported as null, so callers
		// never see 0.
		EntityBeanObject beanObject = getEntityBeanObject(entity);
		if (beanObject == null) {
			return null;
		}
		Long returnLong = beanObject.optLong("id");
		if (returnLong != null && new Long(0).equals(returnLong)) {
			returnLong = null;
		}
		return returnLong;
	}
}
