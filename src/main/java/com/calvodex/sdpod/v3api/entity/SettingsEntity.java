package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity that is one record of settings rather than a list of records ("kind": "settings"
 * in the registry): it is read and updated without an id.
 */
public class SettingsEntity extends Entity {

	public SettingsEntity(String name, JSONObject definition) {
		super(name, definition);
	}
}
