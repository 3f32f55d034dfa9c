package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A timer of a module's workflows: its criteria, its stages (each run after its duration, with
 * its actions) and the templates whose entities it runs on (associated_templates: for all
 * templates, or the templates named).
 */
public class TimerBean extends DynamicEntityBean {

	/**
	 * Whether the timer is a simple timer (one tied to templates) rather than a rule's.
	 */
	public boolean isSimpleTimer() {
		return optBoolean("is_simple_timer");
	}

	/**
	 * A key inside a section (such as associated_templates) counts as given when the section
	 * was given with it.
	 */
	@Override
	public boolean isUserGivenField(String fieldName) {
		if (super.isUserGivenField(fieldName)) {
			return true;
		}
		JSONObject section = optJSONObject("associated_templates");
		return super.isUserGivenField("associated_templates") && section != null && section.has(fieldName);
	}

	/**
	 * A value of a section; null when the section, or the value, is missing or null.
	 */
	public Object getSectionValue(String sectionName, String attributeName) {
		JSONObject section = optJSONObject(sectionName);
		if (section == null || !section.has(attributeName) || section.isNull(attributeName)) {
			return null;
		}
		return section.get(attributeName);
	}

	/**
	 * Puts a value into a section, made when missing.
	 */
	public void setSectionValue(String sectionName, String attributeName, Object value) {
		JSONObject section = optJSONObject(sectionName);
		if (section == null) {
			section = new JSONObject();
			put(sectionName, section);
		}
		section.put(attributeName, value == null ? JSONObject.NULL : value);
	}
}
