/*
 * Fetches contact persons for every contact id listed in the mapping file and returns them as one
 * batch. getContactRecords loops over the mapping keys, requests <baseUrl>/<id>/contactpersons for
 * each key, and converts each response with getRecords. Each record is tagged with the mapped
 * account id. initialize must run first so that pluginDir is set. getBatch drives the whole run.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.Converter;
import com.calvodex.integrations.DataSource;
import com.calvodex.integrations.HttpRequestResponseHandler;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.RecordHolder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoInvoiceContactDataSource extends HttpRequestResponseHandler implements DataSource{
	
	private String rawData = null;
	private IntegrationContext context = null;
	private static Logger logger = Logger.getLogger(ZohoInvoiceContactDataSource.class.getName());
	private Converter converter = null;
	private Converter detailedRecordsConverter = null;
	private String pluginDir = null;
	private Long batchStart = -1L;
	private Long batchEnd = -1L;
	private Long batchSize = -1L;
	private boolean hasMoreRecords = false;

	public ZohoInvoiceContactDataSource(IntegrationContext context)
	{
		super(context);
		this.context = context;
	}
	
	@Override
	public void initialize() throws Exception {		
		super.initialize();
		// The plugin.dir system property wins. Otherwise the path falls back to
		// <user.dir>/../plugin.
		pluginDir = System.getProperty("plugin.dir");
		if(pluginDir == null)
		{
			pluginDir = System.getProperty("user.dir")+File.separator+".."+File.separator+"plugin";
		}
	}


	@Override
	public String sendRequest() throws Exception {
		// The most recent response is cached in rawData, and each call overwrites it.
		rawData = super.sendRequest();
		return rawData;
	}


	@Override
	public String getRawDataAsString() throws Exception {
		// Returns null, as process does; records are produced only through getBatch.
		return null;
	}


	@Override
	public RecordHolder process(String data) throws Exception {
		return null;
	}


	public RecordHolder getContactRecords() throws Exception
	{
		RecordHolder detailedRecordHolder = new RecordHolder();
		// The base URL is captured so that each detailed URL is built from it, not from the
		// previous detailed URL.
		String url = getUrl();
		logger.log(Level.INFO, "URL:::::" + url);
		String filePath = pluginDir + File.separator + context.getProductName() + File.separator + "Account" + File.separator + "conf" + File.separator + "uniquemapping_" + context.getProductName() + "_MSP.properties";
		logger.log(Level.INFO, "FilePath:::::" + filePath);
		Properties props = new Properties();
		File file = new File(filePath);
		FileInputStream fis = null;
		try{
			// A missing mapping file leaves props empty, so no requests are sent and an empty
			// holder is returned.
			if( file.exists()){		
				fis = new FileInputStream(file);		
				props.load(fis);
			}
		}
		finally{
			if( fis != null ){
					fis.close();
			}
		}
		logger.log(Level.INFO, "Properties:::::" + props);
		Iterator itr = props.keySet().iterator();
		try{
		while(itr.hasNext())
		{
			String contactId = itr.next().toString();
			// With base BASE and key 123, the request goes to BASE/123/contactpersons.
			String detailedUrl = url + "/" + contactId + "/" + "contactpersons";
			setUrl(detailedUrl);
			logger.log(Level.INFO, "DetailedURL:::::" + detailedUrl);
			String data = sendRequest();
			logger.log(Level.INFO, "Data:::::" + data);
			// The mapped value for the key, not the key itself, becomes each record's contact_id.
			RecordHolder rh = getRecords(data, props.getProperty(contactId));
			logger.log(Level.INFO, "RecordHolder is ::" + rh.toString());
			detailedRecordHolder.add(rh);
		}
		}
		finally{
			// The base URL is restored even when a request or a parse throws, so the handler is
			// left pointing at the original endpoint.
			this.setUrl(url);
		}
		logger.log(Level.INFO, "detailedRecordHolder is ::" + detailedRecordHolder.toString());
		return detailedRecordHolder;
	}
	
	/**
	 * Each element of contact_persons becomes one record. Every member's value is stored via
	 * toString, so nested objects are stored as JSON text. A response without contact_persons
	 * throws JSONException.
	 */
	public RecordHolder getRecords(String response, String accountId) throws Exception {

		JSONObject resp = new JSONObject(response.trim());
		JSONArray contactPersonArray = resp.getJSONArray("contact_persons");
		
		RecordHolder rholder = new RecordHolder();
		for(int i=0; i<contactPersonArray.length(); i++){
			RecordImpl rec = new RecordImpl();
			rec.put("contact_id", accountId);
			JSONObject contactPerson = (JSONObject) contactPersonArray.get(i);
			Iterator itr = contactPerson.keys();
			while(itr.hasNext()){
				String key = itr.next().toString();
				rec.put(key, contactPerson.get(key).toString());
			}
			rholder.add(rec);
		}
		return rholder;
	}


	@Override
	public void cleanUp() throws Exception {
	}


	@Override
	public boolean hasMoreRecords() {
		// Always false, so the single result of getBatch is the whole data set.
		return false;
	}


	@Override
	public RecordHolder getBatch() throws Exception {
		RecordHolder contactsPersonRecordHolder = new RecordHolder();
		contactsPersonRecordHolder = getContactRecords();
		return contactsPersonRecordHolder;
	}

}
