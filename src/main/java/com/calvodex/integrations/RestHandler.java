/*
 * Sends an HTTP request through its superclass and turns the response body into records. A
 * converter class named in the context's "converter" params does the conversion.
 * initialize(operation) must come before getMethod, because the stored operation chooses the HTTP
 * verb. send keeps the raw body for getResponseData and returns the first converted record, or
 * null if there is none.
 */
package com.calvodex.integrations;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RestHandler extends HttpRequestResponseHandler implements DataReceiver
{
	private String operation = null;
	private IntegrationContext context = null;
	private static Logger logger = Logger.getLogger(RestHandler.class.getName());
	private String responseData = null;
	
	Record record = null;
	public RestHandler(IntegrationContext context)
	{
		super(context);
		this.context = context;
	}
	
	public void initialize(String operation) throws Exception{
		this.operation = operation;
		super.initialize();
	}
	
	/**
	 * add maps to POST, update to PUT, delete to DELETE and get to GET; any other string returns
	 * null.
	 */
	public String getMethod(){
		String method = null;
		switch(operation)
		{
			case "add":
			{
				method = "POST";
				break;
			}
			case "update":
			{
				method = "PUT";
				break;
				
			}
			case "delete":
			{
				method = "DELETE";
				break;
				
			}
			case "get":
			{
				method = "GET";
				break;
				
			}
		}
		return method;
	}
	
	@Override
	public Record send() throws Exception{
		
        responseData = sendRequest();       
        RecordHolder recordHolder = getConverterRecords(responseData.toString());     
        logger.log(Level.INFO, "responserecordholder:"+recordHolder.toString());      
        Record dstRecord = null;
        // Records after the first are dropped.
        if(recordHolder.hasNext()) {
               dstRecord = recordHolder.next();
        }
        return dstRecord;
	}
	
	/**
	 * The converter params must hold "class" and "xpath"; a fresh converter is built on every
	 * call.
	 */
	public RecordHolder getConverterRecords(String stringOutput) throws Exception
	{
		HashMap converterMap = context.getParams("converter");
		String className = (String)converterMap.get("class");
		String xpath = (String)converterMap.get("xpath");
		Converter converter = (Converter)getNewInstance(className, xpath);
    	return converter.getRecords(stringOutput);
	}

	/**
	 * The named class must declare a constructor taking IntegrationContext and String. Any lookup
	 * or construction failure propagates to send.
	 */
	private Object getNewInstance(String className, String xpath) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException {
 		Class myClass = Class.forName(className);
		Class[] argTypes = { IntegrationContext.class, String.class };
		Constructor constructor = myClass.getDeclaredConstructor(argTypes);
		Object[] arguments = { context, xpath};
		Object instance = constructor.newInstance(arguments);
		   
		return instance;
	}
	
	public String getResponseData() {
		return responseData;
	}
}
