/*
 * Exposes every account of the local account store as records in a single batch. getBatch flags
 * the thread as integration-driven, fetches each account's details as a map, and copies each
 * non-null entry into a record as a string. hasMoreRecords is always false, so a caller stops
 * after the first getBatch; the HTTP-style members return null.
 */
package com.calvodex.integrations.impl;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.integrations.DataSource;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.RecordHolder;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAccountDataSource implements DataSource {

	private IntegrationContext context = null;
	private static Logger logger = Logger.getLogger(MSPAccountDataSource.class.getName());
	public MSPAccountDataSource(IntegrationContext context) {
		this.context=context;
	}

	@Override
	public void initialize() throws Exception {

	}

	@Override
	public void cleanUp() throws Exception {

	}

	/**
	 * getBatch ignores these paging fields and returns the full list on each call.
	 */
	private Long batchStart = -1L;
 	private Long batchEnd = -1L;
 	private Long batchSize = -1L;
    private boolean hasMoreRecords = false;
	@Override
	public RecordHolder getBatch() throws Exception {
		
		setValueinMSPThreadLocal();
		Vector<HashMap> allrecords =  MSPAPIAdminUtil.getInstance().getAccountDetailsInVector(true);
		RecordHolder recordHolder = new RecordHolder();
		Iterator accItr = allrecords.iterator();
		while(accItr.hasNext()) {
			RecordImpl rec = new RecordImpl();
			HashMap accountMap = (HashMap) accItr.next();
			Iterator accInfoItr = accountMap.keySet().iterator();
			while(accInfoItr.hasNext()) {
				String key = accInfoItr.next().toString();
				Object value = accountMap.get(key);
				// Null values are left out, so a record has no key for an empty account attribute
				// rather than the text "null".
				if(value != null) {
					rec.put(key, value.toString());
				}
				
			}
			recordHolder.add(rec);
		}
		logger.log(Level.INFO, "RecordHolder::::::"+recordHolder);
		return recordHolder;
		
	}
	
	
	private void setValueinMSPThreadLocal () {

        Map resources = MSPThreadLocal.get();
        // Marks the current thread's resources with FromInteg before the account details are read.
        resources.put("FromInteg", true);

    } 

	@Override
	public boolean hasMoreRecords() {
		 return this.hasMoreRecords;
	}
	
	public String getRawDataAsString() throws Exception{
		return null;		
	}

	@Override
	public RecordHolder process(String data) throws Exception {
		return null;
	}

	@Override
	public String sendRequest() throws Exception {
		
		return null;
	}


}
