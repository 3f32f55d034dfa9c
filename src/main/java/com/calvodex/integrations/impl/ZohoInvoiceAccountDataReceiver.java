/*
 * Builds the JSON request body for a REST receiver from the field map supplied by
 * RestJsonReceiver. Plain keys become top-level members, and dotted keys become nested objects
 * through the recursive handleSubJSON.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RestJsonReceiver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ZohoInvoiceAccountDataReceiver extends RestJsonReceiver{

	private static Logger logger = Logger.getLogger(ZohoInvoiceAccountDataReceiver.class.getName());
	IntegrationContext context = null;
	private String operation = null;

	public ZohoInvoiceAccountDataReceiver(IntegrationContext context) 
	{
		super(context);
		this.context = context;
	}

	private HashMap detailsMap = null;
	private Record record = null;


	@Override
	public void initialize(String operation) throws Exception {
		this.operation = operation;
		super.initialize(operation);
		
	}

	@Override
	public String getJSONString() {
		detailsMap = getFieldMap();
		JSONObject outputJSON = new JSONObject();
		Iterator iter1 = detailsMap.keySet().iterator();
		while(iter1.hasNext())
		{
			String key = (String)iter1.next();
			String value = (String)detailsMap.get(key);
			logger.log(Level.INFO, "Thekey is :" +key);
			logger.log(Level.INFO, "Thevalue is :" +value);
			// Entries whose key or value is null or empty are left out of the body.
			if(key != null && value != null && !"".equals(key) && !"".equals(value)){
				try {
					if(key.contains(".")){
						outputJSON = handleSubJSON(outputJSON, key, value);
					}else{
						outputJSON.put(key, value);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		logger.log(Level.INFO,"The json string is :::::::::::::::::"+outputJSON.toString());
		return outputJSON.toString();
	}	
	
	// Dotted keys such as "a.b" are written as nested objects
	private JSONObject handleSubJSON(JSONObject outputJSON, String key, String value) throws JSONException
	{
		// Only the first dot splits the key, and the remainder recurses. For "a.b.c" with value
		// "v", index is 1, key1 is "a" and key2 is "b.c", which yields {"a":{"b":{"c":"v"}}}.
		int index = key.indexOf(".");
		// A key that begins with a dot (index 0) is stored literally, for example ".x".
		if(index > 0)
		{
			String key1 = key.substring(0, index);
			String key2 = key.substring(index+1);
			JSONObject subJSON = null;
			// An existing sub-object is reused, so "a.b" and "a.c" merge into one "a" object. If
			// "a" already holds a plain string, getJSONObject throws, and that entry is skipped by
			// the caller.
			if( outputJSON.has(key1) ){
				subJSON = outputJSON.getJSONObject(key1);
			}else{
				subJSON = new JSONObject();
			}
			outputJSON.put(key1, handleSubJSON(subJSON, key2, value));
		}else{
			outputJSON.put(key, value);
		}
		return outputJSON;
	}

}
