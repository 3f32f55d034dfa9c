package com.calvodex.integrations;

/**
 * Moves records from a DataSource to a DataReceiver. Update and delete also take the operation
 * name.
 */
public interface Processor
{
	void initialize(MetaDataInfo mdInfo) throws Exception;
	
	void setDataReceiver(DataReceiver receiver, IntegrationContext context);
	
	void setDataSource(DataSource source, IntegrationContext context);
	
	void process() throws Exception;
	
	void process(ResponseHandler responseHandler) throws Exception;
	
	void addRecord(Record sourceRecord) throws Exception;

	void updateRecord(Record sourceRecord, String operation) throws Exception;

	void deleteRecord(Record sourceRecord, String operation) throws Exception;
}
