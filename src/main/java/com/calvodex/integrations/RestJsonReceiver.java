/*
 * REST receiver that builds a JSON request body from fields given through setFields. It writes
 * them into the "data" template from the default params, under the converter's xpath. send places
 * that JSON under the parameter named by dataParamName before delegating to RestHandler. For
 * update and delete, getUrl appends the primary-key field's value. initialize resets the collected
 * fields, so it must run before each record's setFields calls.
 */
package com.calvodex.integrations;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.WriteContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RestJsonReceiver extends RestHandler
{
	private static Logger logger = Logger.getLogger(RestJsonReceiver.class.getName());

	protected IntegrationContext context = null;
	private String operation = null;
	HashMap detailsMap=null;
	
	Record record = null;
	
	public RestJsonReceiver(IntegrationContext context)
	{
		super(context);
		this.context=context;
	}

	/**
	 * The operation is stored here for getUrl and passed up so RestHandler can pick the HTTP
	 * method from it.
	 */
	public void initialize(String operation) throws Exception
	{
		this.operation = operation;		
		detailsMap=new HashMap();
		super.initialize(operation);
		
		
	}
	
	@Override
	public String getUrl() {
		String url = super.getUrl();
		// Example: a base path ending in /contacts, primaryKeyID "id" and a field id set to "42"
		// gives a URL ending in /contacts/42.
		if("update".equals(this.operation) || "delete".equals(this.operation)){
			String uniqueField=(String) context.getParams("default").get("primaryKeyID");
			logger.log(Level.INFO, "Unique Field is : "+ uniqueField);
			logger.log(Level.INFO, "Details Map is "+ detailsMap);
			url = url + "/"+ detailsMap.get(uniqueField);
		}
		return url;
	}
	
	@Override
	public void setFields(String fieldName,String fieldvalue) throws Exception
	{
		detailsMap.put(fieldName, fieldvalue);
	}
	
	protected HashMap getFieldMap(){
		return detailsMap;			
	}
	
	/**
	 * Nothing is taken from the record; values arrive only through setFields.
	 */
	@Override
	public void setRecord(Record record) throws Exception
	{	}
	
		
	/**
	 * Example: with the xpath "$.data" plus a dot, and fields name to "Ann", the call sets
	 * "$.data.name" to "Ann" in the template. Entries with a null or empty key or value are
	 * skipped, so the template's own value stays.
	 */
	public String applyDataOverTemplate(String parseString,String relPathOfSet)
	{
		HashMap detailsMap = getFieldMap();
		
		logger.log(Level.INFO, "The details Map is :" + detailsMap);
		
		JSONObject obj = new JSONObject();
		
		//Using JsonPath library to parse the data
		DocumentContext parsedData = JsonPath.parse(parseString);
		
		Iterator iter1 = detailsMap.keySet().iterator();
		
		while(iter1.hasNext())
		{
			String key = (String) iter1.next();
			String value = (String) detailsMap.get(key);
			logger.log(Level.INFO, "Thekey is :" + key);
			logger.log(Level.INFO, "Thevalue is :" + value);
			
			if(key==null || value==null || "".equals(key) || "".equals(value))
			{
				continue;
			}

			logger.log(Level.INFO, "The relpathiss :" + relPathOfSet + key);
			((WriteContext) parsedData).set(relPathOfSet+key,value);
		}
		logger.log(Level.INFO, "Thehsonstringis :" + ((WriteContext) parsedData).jsonString());
		return ((WriteContext) parsedData).jsonString();

	}
	
	public String getJSONString() {
		String jsonDataString = context.getParams("default").get("data").toString();
		
		String relPathOfSet = context.getParams("converter").get("xpath").toString();
		// The dot lets each field name be appended directly to form a child path.
		relPathOfSet=relPathOfSet+".";
		
		jsonDataString = applyDataOverTemplate(context.getParams("default").get("data").toString(),relPathOfSet);
		return jsonDataString;
	}
	
	@Override
	public Record send() throws Exception {
		// The data parameter must be in place before the superclass builds and sends the request.
		setDataParameter();
		return super.send();
	}
	
	private void setDataParameter() {
		Map<String, String> params = getParameters();
		// No parameter is added when dataParamName is absent from the default params.
		if((context.getParams("default").get("dataParamName")) != null) {
			String jsonDataString = getJSONString();
			params.put(context.getParams("default").get("dataParamName").toString(), jsonDataString);
		}
	}
}
