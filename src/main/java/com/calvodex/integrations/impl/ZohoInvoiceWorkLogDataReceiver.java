/*
 * Builds the JSON request body for posting work logs from the receiver's field map. The body has a
 * customer_id and a line_items array. customer_id is found by looking up the AccountId field in
 * the reversed uniquemapping file, which is loaded lazily on first use and cached. line_items is
 * built by parsing the WorkLogDetails field as a JSON array, one item per work log.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.Record;
import com.calvodex.integrations.RestJsonReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZohoInvoiceWorkLogDataReceiver extends RestJsonReceiver{

	private static Logger logger = Logger.getLogger(ZohoInvoiceWorkLogDataReceiver.class.getName());
	private IntegrationContext context = null;
	private String operation = null;
	
	/**
	 * Resolved once when the class loads and shared by all instances.
	 */
	private static String pluginDir = IntegrationHandler.getPluginDir();
	
	public ZohoInvoiceWorkLogDataReceiver(IntegrationContext context) 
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
		// customer_id is resolved first. If that fails, the request fails and no body is returned.
		try {
			// A missing AccountId field causes a NullPointerException here, which is wrapped like
			// any other failure.
			outputJSON.put("customer_id" , getCustomerId(detailsMap.get("AccountId").toString()));
			outputJSON.put("line_items", getLineItems());
		} catch (Exception e1) {
			// getJSONString cannot throw checked exceptions, so failures are rethrown unchecked
			// rather than producing a partial body.
			throw new RuntimeException(e1);
		}
		logger.log(Level.INFO,"OUTPUTJSON################"+outputJSON.toString());
		return outputJSON.toString();
	}
	
	 private Properties customerIdMappingProps = null;

	 // The mapping file maps customer id to MSP account id; it is loaded once and reversed
	 private String getCustomerId(String accountId) throws Exception {
		 // The file is read only on the first call per instance. Later calls reuse the reversed
		 // table, even if the file has changed since.
		 if(customerIdMappingProps == null){
			 String filepath = pluginDir + File.separator + context.getProductName() + File.separator + "Account" + File.separator + "conf" + File.separator;
			 File uniquemappingfile = new File(filepath + "uniquemapping_" + context.getProductName() + "_MSP.properties");
			 customerIdMappingProps = new Properties();
			FileInputStream fis = null;
			if( uniquemappingfile.exists()){		
				try {		
					fis = new FileInputStream(uniquemappingfile);		
					customerIdMappingProps.load(fis);
				}
				finally{
					if( fis != null ){
							fis.close();
					}
				}
			}
			// Reversing turns a file line C1=M9 into M9→C1, so getCustomerId("M9") returns "C1".
			// An empty or missing file leaves the table empty, and every lookup then throws below.
			customerIdMappingProps = getReverse(customerIdMappingProps);
		 }

		 String customerId = null;
		 if(customerIdMappingProps.containsKey(accountId)){
			 customerId = customerIdMappingProps.get(accountId).toString();
		 }
		 logger.log(Level.INFO, "Customer ID####" + customerIdMappingProps);
	     logger.log(Level.INFO, "Customer ID####" + customerId + "accountid is" + accountId);
		 if(customerId == null ){
			 throw new Exception("Check if Account sync is done!, Customer id is not present for MSP-AccountID" + accountId);
		 }
		 return customerId;
	 }

	
private JSONArray getLineItems() throws JSONException {
		
		String worklogdetails = (String)detailsMap.get("WorkLogDetails");
        // WorkLogDetails must be JSON array text. Each element needs WorkLogType,
        // WorkLogDescription and Quantity, or getString throws JSONException.
        JSONArray workLogdetailsArray = new JSONArray(worklogdetails);
		JSONArray lineItemsArray = new JSONArray();
		JSONObject worklogDetail = null;
		for(int i=0; i< workLogdetailsArray.length(); i++)
		{
			worklogDetail = workLogdetailsArray.getJSONObject(i);
			String name = worklogDetail.getString("WorkLogType");
			String description = worklogDetail.getString("WorkLogDescription");
			String quantity = worklogDetail.getString("Quantity");
			JSONObject lineItemJSON = new JSONObject();
			lineItemJSON.put("name", name);
			lineItemJSON.put("quantity", quantity);
			lineItemJSON.put("description", description);
			if(worklogDetail.has("Price"))
			{
				// Price is optional and is copied with its JSON type. For example,
				// {"WorkLogType":"Labour","WorkLogDescription":"Fix","Quantity":"2","Price":50}
				// becomes {"name":"Labour","quantity":"2","description":"Fix","rate":50}.
				lineItemJSON.put("rate", worklogDetail.get("Price"));
			}
			lineItemsArray.put(lineItemJSON);
		}
		return lineItemsArray;
	}
	
	 private Properties getReverse(Properties prop) {
		 Properties revprops = new Properties();
		 Enumeration<String> pId = (Enumeration<String>) prop.propertyNames();
		 while (pId.hasMoreElements()) {
			 String key = pId.nextElement();
			 String value = prop.getProperty(key);
			 // If two keys share a value, whichever is enumerated last wins, and propertyNames
			 // gives no defined order.
			 revprops.put(value, key);
		 }
		 return revprops;
	 }

}
