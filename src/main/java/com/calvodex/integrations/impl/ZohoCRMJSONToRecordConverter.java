/*
 * Turns a CRM JSON response into records, one record per row, with each field entry's "val" as the
 * key and its "content" as the value. The constructor loads a properties mapping from the plugin
 * directory. getRecords walks response → result → Contacts or Accounts → row → FL. When the
 * context's module is "Requester", each record's ACCOUNTID is swapped through that mapping before
 * the record is added.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.Converter;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.RecordHolder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoCRMJSONToRecordConverter implements Converter{

	private static Logger logger = Logger.getLogger(ZohoCRMJSONToRecordConverter.class.getName()); 
	private IntegrationContext context = null;	 
	private Properties props  = null;
	public ZohoCRMJSONToRecordConverter(IntegrationContext context, String xpath) throws Exception
	{
		this.context = context;
		// For a product named P, this resolves to
		// <pluginDir>/P/Account/conf/uniquemapping_P_MSP.properties.
		String filePath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + "Account" + File.separator + "conf" + File.separator + "uniquemapping_" + context.getProductName() + "_MSP.properties";
		props = new Properties();
		File file = new File(filePath);
		FileInputStream fis = null;
		// If the file is absent, props stays empty, so every later ACCOUNTID lookup returns null.
		if( file.exists()){		
			try {		
				fis = new FileInputStream(file);		
				props.load(fis);
			}
			finally{
				if( fis != null ){
					try{
						fis.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public RecordHolder getRecords(String responseString) throws Exception {

		JSONObject json = new JSONObject(responseString.trim());
		RecordHolder recordHolder = new RecordHolder();
		if( json.has("response") ){
			JSONObject response = json.getJSONObject("response");
			logger.log(Level.INFO,"The response is: "+response);
			// Without "result", a "nodata" marker gives an empty holder and an "error" marker
			// throws. Any other response falls through, and getJSONObject("result") below throws
			// JSONException.
			if( ! response.has("result") ){
				if(response.has("nodata")){
					logger.log(Level.WARNING,"Response has no data");
					return recordHolder;
				}else if(response.has("error")){
					throw new Exception("Response received with error");
				}
			}
			JSONObject result = response.getJSONObject("result");			
			logger.log(Level.INFO,"The result is: "+result);
			logger.log(Level.INFO,"has no contacts:"+result.has("Contacts"));
			JSONObject moduleJson = null;
			// Contacts is read in preference to Accounts. If neither is present, getJSONObject
			// throws.
			if(result.has("Contacts")){
				moduleJson = result.getJSONObject("Contacts");
			}else{
				moduleJson = result.getJSONObject("Accounts");
			}
			logger.log(Level.INFO,"The contacts is: "+moduleJson);
			if( moduleJson.has("row") ){
				Object rowObject = moduleJson.get("row");
				JSONArray rowArray = new JSONArray();
				// A row value that is a single object is wrapped in a one-element array, so the
				// loop below handles one row and many rows the same way.
				if( rowObject instanceof JSONArray ){
					rowArray = (JSONArray) rowObject;
				}else{
					JSONObject jsonObject = (JSONObject) rowObject;
					rowArray.put(jsonObject);
				}
				logger.log(Level.INFO,"The rowArray is: "+rowArray);
				for(int i=0; i< rowArray.length(); i++){
					JSONObject row = rowArray.getJSONObject(i);
					RecordImpl record = new RecordImpl();
					// The row's "no" attribute is stored as RowID before the field entries are
					// copied in.
					record.put("RowID", row.getString("no"));
					JSONArray FL = row.getJSONArray("FL");					
					for(int j=0; j<FL.length(); j++){
						JSONObject fieldObject = FL.getJSONObject(j);
						logger.log(Level.INFO,"=================================================================");
							// getString throws JSONException if an entry lacks "val" or "content",
							// which aborts the whole conversion.
							String key = fieldObject.getString("val");
							String value = fieldObject.getString("content");
							
							logger.log(Level.INFO,"key:::"+key+"value:::::::"+ value);
							record.put(key, value);
						logger.log(Level.INFO,"=================================================================");
					}
					// The account id remapping runs only when the module name is exactly
					// "Requester".
					if("Requester".equals(context.getModuleName())){
						handleRecordForcontacts(record);
					}
					recordHolder.add(record);
				}
			}else{
				logger.log(Level.INFO,"has no contacts:"+result.has("Contacts"));
			}
		}
		return recordHolder;

	}
	
	private void handleRecordForcontacts(RecordImpl record) 
	{
		// Replaces the CRM account id with the mapped MSP account id
		try{
			String crmAccountId = record.getValue("ACCOUNTID");
			// getProperty returns null for a CRM id with no mapping line, and that null is what
			// gets put.
			String mspAccountId = props.getProperty(crmAccountId);
			record.put("ACCOUNTID", mspAccountId);			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
