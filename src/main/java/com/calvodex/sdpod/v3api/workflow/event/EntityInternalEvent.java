package com.calvodex.sdpod.v3api.workflow.event;

import org.json.JSONObject;

public interface EntityInternalEvent {
	/**
	 * Method should return either a key from properties file or an I18N string for description of this operation
	 */
	public String getI18NKeyForOperationDescription();
	/**
	 * Method should return all the params as a string to be substituted in the operation description if the operation description contains place holders
	 */
	public String getParamsForOperationDescription();
	/**
	 * Method should return a string of unique format to uniquely identify this operation
	 */
	public String getEntityInternalEventAsString();
	/**
	 * Returns a fixed-value implementation. Its toJSONObject carries only the event string, not
	 * the description key or params.
	 */
	public static EntityInternalEvent getEntityInternalEventObject(String entityInternalEventString, String i18nStrForDescription, String paramsForDescription) {
		return new EntityInternalEvent() {

			@Override
			public String getI18NKeyForOperationDescription() {
				return i18nStrForDescription;
			}

			@Override
			public String getParamsForOperationDescription() {
				return paramsForDescription;
			}

			@Override
			public String getEntityInternalEventAsString() {
				return entityInternalEventString;
			}

			@Override
			public JSONObject toJSONObject() {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("entityInternalEventString", entityInternalEventString);
				return jsonObject;
			}
			
		};
	}

	public JSONObject toJSONObject();
	/**
	 * Log form defaults to the identifying string; WFLogger uses toString() instead when this is
	 * null or blank.
	 */
	public default String getEntityInternalEventForLog() {
		return getEntityInternalEventAsString();
	}

	/**
	 * The empty default means WFLogger writes no Internal Event Details line.
	 */
	public default String getTriggeringEntityDetailsForLog() {
		return "";
	}

}
