package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity of the registry that custom modules are made from (registry kind "template"): a
 * module's dynamic entity takes its fields and classes, under the parent the module names.
 */
public class TemplateEntity extends Entity {

	protected TemplateEntity(String name, JSONObject definition) {
		super(name, definition);
	}

	public void setParentEntityName(String parentEntityName) {
		this.parentEntityName = parentEntityName;
	}
}
