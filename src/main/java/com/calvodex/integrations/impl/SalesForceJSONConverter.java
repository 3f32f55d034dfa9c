/*
 * Converts Salesforce JSON through the template converter at the given xpath. For the Requester
 * module it also rewrites each record's AccountId from the CRM ID to the MSP account ID. The
 * lookup table is the Account module's uniquemapping file, read once in the constructor and used
 * without reversal; a missing file leaves it empty. Other modules get the parent's records
 * unchanged.
 */
package com.calvodex.integrations.impl;

import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.integrations.RecordHolder;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class SalesForceJSONConverter extends HttpJSONTemplateConverter {
	private Properties props = null;
	public SalesForceJSONConverter(IntegrationContext context, String xpath) throws Exception {
		this.context = context;
		relPathOfGet = xpath;
		String filePath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator
		+ "Account" + File.separator + "conf" + File.separator + "uniquemapping_" + context.getProductName() + "_MSP.properties";
		props = new Properties();
		File file  = new File(filePath);
		FileInputStream fis = null;
		if(file.exists()){
			try {
				fis = new FileInputStream(file);
				props.load(fis);
			}
			finally{
				if(fis != null){
					try {
						fis.close();
					} 
					catch (Exception ex) {
                                        ex.printStackTrace();
					}
				}
			}
		}
	}
	@Override
	public RecordHolder getRecords(String stringOutput) throws Exception {
		RecordHolder record = super.getRecords(stringOutput);
		if("Requester".equals(context.getModuleName())){
			handleRecordForcontacts(record);
		}
		return record;
	}

	/**
	 * Walks the holder to its end, editing records in place, then rewinds with moveToFirst so the
	 * caller reads from the first record.
	 */
	private void handleRecordForcontacts(RecordHolder record) {
		try {
			while(record.hasNext()){
				// The cast requires the parent to produce RecordImpl instances; any other Record
				// type throws ClassCastException, which is wrapped below.
				RecordImpl rec = (RecordImpl)record.next();
				String crmAccountId = rec.getValue("AccountId");
				// A CRM account ID that is absent or unmapped stores null as the AccountId.
				String mspAccountId = crmAccountId == null ? null : props.getProperty(crmAccountId);
				rec.put("AccountId", mspAccountId);
			}
			record.moveToFirst();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}
}
