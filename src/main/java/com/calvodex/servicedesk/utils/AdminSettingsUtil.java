package com.calvodex.servicedesk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The entries of the admin home page: each setting is a config (its name, the URL that opens it and
 * its id), and configs are grouped under a named group.
 */
public class AdminSettingsUtil {

	// A config entry: its shown name, the URL that opens it and its id
	protected JSONObject constructConfig(String configName, String configUrl, String id) throws Exception{
		JSONObject config = new JSONObject();
		config.put("name", configName);//No I18N
		config.put("url", configUrl);//No I18N
		config.put("id", id);//No I18N
		return config;
	}

	// A group of config entries under its shown name and id
	protected JSONObject constructConfigGroup(String groupName, JSONArray configList, String id) throws Exception{
		JSONObject group = new JSONObject();
		group.put("name", groupName);//No I18N
		group.put("configs", configList);//No I18N
		group.put("id", id);//No I18N
		return group;
	}
}
