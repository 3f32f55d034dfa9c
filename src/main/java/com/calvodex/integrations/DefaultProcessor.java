package com.calvodex.integrations;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *<p><b>DefaultProcessor</b></p>        DefaultProcessor implementation supports the below functionalities<br> 
 * 1. Accepts Records and processes each record from the  RecordHolder object <br>
 * 2. Creates and configures the responsehandler classes.<br>
 * 3.Takes responses from one product adds it to another product or does a update of the same record based on the unique response handlers .<br>
 * 4.Updates the meta data counts after every processed batch .<br>
 * <br>
 */
public class DefaultProcessor implements Processor {
	
	private static Logger logger = Logger.getLogger(DefaultProcessor.class.getName());
	private DataReceiver dataReceiver = null;
	private DataSource dataSource = null;
	private IntegrationContext srcContext = null;
	private IntegrationContext receiverContext = null;
	private UniqueResponseHandler responseHandler = null;
	private Properties defaultProps = null;
	public Properties mappingProps = null;
	private String pluginDir = IntegrationHandler.getPluginDir();
	private int totalRecords = 0;
	private int addSuccess = 0;
	private int addFailure = 0;
	private int updateSuccess = 0;
	private int updateFailure = 0;
	private int deleteSuccess = 0;
	private int deleteFailure = 0;
        private MetaDataInfo metaData = null;
	
	@Override
	public void initialize(MetaDataInfo metaData) throws Exception {
		dataSource.initialize();
                this.metaData = metaData;
		addSuccess = 0;
		addFailure = 0;
		updateSuccess = 0;
		updateFailure = 0;
		deleteSuccess = 0;
		deleteFailure = 0;
	}
	
	@Override
	public void setDataReceiver(DataReceiver dataReceiver, IntegrationContext receiverContext) {
		this.dataReceiver = dataReceiver;
		this.receiverContext = receiverContext;
	}
	@Override
	public void setDataSource(DataSource dataSource, IntegrationContext sourceContext) {
		this.dataSource = dataSource;
		this.srcContext = sourceContext;
	}
	
	@Override
	public void process() throws Exception {
    	// A null handler makes the overload build a UniqueResponseHandler over the source and
    	// receiver contexts.
    	process(null);

    }
	
	@Override
	public void process(ResponseHandler responseHandler) throws Exception {
		
		if(responseHandler == null){
			this.responseHandler = new UniqueResponseHandler(srcContext, receiverContext);
		}
		else{
			// Any handler passed in must be a UniqueResponseHandler, otherwise this cast throws
			// ClassCastException.
			this.responseHandler = (UniqueResponseHandler) responseHandler;
		}
		// addRecord and updateRecord read both property sets from these fields, so they are loaded
		// from the source context before any batch is fetched.
		defaultProps = srcContext.getDefaultProps();
		mappingProps = srcContext.getMappingProps();
		logger.log(Level.FINE, "receiver product :"+receiverContext.getProductName()+" , isdefault :"+receiverContext.isDefaultProduct());
		logger.log(Level.FINE, "src product :"+srcContext.getProductName()+", isdefault :"+srcContext.isDefaultProduct());
		RecordHolder allRecords = null;
		try {
		// The first batch is always fetched, even if hasMoreRecords() would report false from the
		// start.
		do {
			//get the next batch of records from the datasource
			allRecords = dataSource.getBatch();
			// Empty batches skip both handling and the metadata update. A null batch throws
			// NullPointerException here.
			if(allRecords.getSize()!=0)
			{
			handleRecords(allRecords);
			// The counters are cumulative since initialize(), so the metadata receives running
			// totals after each batch rather than per-batch increments.
			updateMeta();
			}
			logger.log(Level.INFO, "recordholdersize"+allRecords.getSize());

		} while (dataSource.hasMoreRecords());
	}
	catch(Exception e)
	{
		logger.log(Level.WARNING, "Exception handling request");
		// Rethrown after logging so the caller sees the failure. Totals already pushed to the
		// metadata stay as they were.
		throw e;
	}
	}
	
	
	private void handleRecords(RecordHolder allRecords) throws Exception {
		if(allRecords != null){
			while(allRecords.hasNext()){
				Record rec = allRecords.next();
				// Excluded records are neither added nor updated and change no counter.
				boolean isExcluded = responseHandler.isExcludedInIntialSync(rec);
				logger.log(Level.INFO, "isExcluded in Intial Mapping###############################"+isExcluded);
				if(!isExcluded){
					String mappedId = responseHandler.getMappedIdForRecord(rec);
					// No mapped id means the receiver has no counterpart yet, so the record is
					// added. Otherwise the existing counterpart is updated.
					if(mappedId == null){
						addRecord(rec);
					}
					else{
						updateRecord(rec, mappedId);
					}
				}
			}
		}				
	}
	
	/**
	 * <p>addRecord() is used for adding a record.addRecord() method does the following things:</p>
	 * <li>Checks whether the add operation is allowed for the receiver.</li>
	 * <li>Initializes dataReceiver.</li>
	 * <ul><p>looks into the mapping and default properties</p>
	 * <li>if value is not found in the record using getValue(), the default value is used.</li>
	 * <li>the key and value are passed to the dataReceiver using setFields().</li></ul>
	 * <li>Calls the send() method in dataReceiver to take the response(dstrecord) and passes it to the responseHandler.</li>
	 * <li>It takes care of the exceptions and adds into failureCount and prints in log file,if exception occurs.</li>
	 * @param recordToAdd-the record to add
	 * @throws Exception
	 */

	@Override
	public void addRecord(Record recordToAdd)throws Exception  {
		 try
		 {
			logger.info("####################################-Add Record");
			boolean proceed = false;
			// When the receiver is the default product, permission comes from the source context's
			// canDSTAdd(). Otherwise it comes from the receiver's own canAdd(). A refused add
			// returns without changing any counter.
			if(receiverContext.isDefaultProduct()){
				if(srcContext.canDSTAdd()){
					proceed = true;
				}
			}
			else{
				if(receiverContext.canAdd()){
					proceed = true;
				}
			}
			if(!proceed){
				logger.log(Level.INFO, "Recevier configured to not allow add operation");
				return;
			}
			// The union of both key sets, so a key present only in the defaults is still sent.
			// Mapping entries map a receiver field name to a record key.
			Properties iteratorProps = new Properties();
			iteratorProps.putAll(mappingProps);
			iteratorProps.putAll(defaultProps);
			Iterator mappingPropsIterator = iteratorProps.keySet().iterator();
			// The receiver is initialized once per record with the operation name, before any
			// field is set.
			dataReceiver.initialize("add");
			while(mappingPropsIterator.hasNext()){
				String key = (String) mappingPropsIterator.next();
				String recordKey = mappingProps.getProperty(key);
				String value = null;
				// Example: with mapping "subject=title" and default "subject=none", the record's
				// title is sent, or "none" if the record has no title. A mapped key with no record
				// value and no default is sent as null.
				if(recordKey != null){
					value = recordToAdd.getValue(recordKey);
				}
				if(value == null){
					value = defaultProps.getProperty(key);
				}					
				dataReceiver.setFields(key, value);
				logger.info("Set Fields : key :"+key+", value :"+value);
			}
			dataReceiver.setRecord(recordToAdd);
			Record dstRecord = dataReceiver.send();
			responseHandler.handleResponse(recordToAdd, dstRecord, "add");
			
			// Counted only after send() and handleResponse() both return without throwing.
			addSuccess++;
			logger.info("####################################");
		}
		catch(Exception e){
			logger.log(Level.WARNING, "ADD## Record :"+recordToAdd+" Failed with exception"+ e.getMessage());
			e.printStackTrace();
			addFailure++;
			responseHandler.addException(recordToAdd,e.getMessage());
		}	
	}
	
	/**
	 * <p>updateRecord() is used for updating a record.updateRecord() method does the following things:</p>
	 * <li>Checks whether the update operation is allowed for the receiver.</li>
	 * <li>Initializes dataReceiver.</li>
	 * <ul><p>looks into the mapping and default properties</p>
	 * <li>if value is not found in the record using getValue(), the default value is used.</li>
	 * <li>the key and value are passed to the dataReceiver using setFields().</li></ul>
	 * <p>setFields() is also called with the receiver's primary key and the mapped id.</p>
	 * <li>Calls the send() method in dataReceiver to take the response(dstrecord) and passes it to the responseHandler.</li>
	 * <li>It takes care of the exceptions and adds into failureCount and prints in log file,if exception occurs.</li>
	 * @param
	 * @throws Exception
	 */
	
	@Override
	public void updateRecord(Record recordToUpdate, String mappedId) throws Exception {
		try{
			logger.info("#################################### update record"+mappedId +", record to update : "+recordToUpdate);
			boolean proceed = false;
			if(receiverContext.isDefaultProduct()){
				// Same permission rule as addRecord, using canDSTUpdate() or canUpdate().
				if(srcContext.canDSTUpdate()){
					proceed = true;
					logger.log(Level.INFO, "srccontextdstupdate is true" );
				}
			}
			else{
				if(receiverContext.canUpdate()){
					proceed = true;
					logger.log(Level.INFO, "reccontextdstupdate is true");
				}
			}
			if(!proceed){
				logger.log(Level.INFO, "Recevier configured to not allow update operation");
				return;
			}
			 Properties iteratorProps = new Properties();
			iteratorProps.putAll(mappingProps);
			iteratorProps.putAll(defaultProps);
			Iterator mappingPropsIterator = iteratorProps.keySet().iterator();
			dataReceiver.initialize("update");
			while(mappingPropsIterator.hasNext()){
				String key = (String) mappingPropsIterator.next();
				String recordKey = mappingProps.getProperty(key);
				String value = null;
				if(recordKey != null){
					value = recordToUpdate.getValue(recordKey);
				}
				if(value == null){
					value = defaultProps.getProperty(key);
				}					
				dataReceiver.setFields(key, value);
				logger.info("Set Fields : key :"+key+", value :"+value);
			}
			logger.info("uniqueid from receiver context "+receiverContext.getParams("default").get("primaryKeyID"));
			// Identifies which receiver record to update. The mapped id goes into the field named
			// by primaryKeyID in the receiver context's "default" params, after all mapped fields
			// are set.
			dataReceiver.setFields((String)receiverContext.getParams("default").get("primaryKeyID"), mappedId);
			dataReceiver.setRecord(recordToUpdate);
			Record dstRecord = dataReceiver.send();
			responseHandler.handleResponse(recordToUpdate, dstRecord, "update");
			logger.info("####################################");
			updateSuccess++;
		}
		catch(Exception e){
			logger.log(Level.WARNING, "UPDATE## Record :"+recordToUpdate+" Failed with exception"+e.getMessage());
			e.printStackTrace();
			updateFailure++;
			responseHandler.addException(recordToUpdate,e.getMessage());
		}		
	}

	@Override
	public void deleteRecord(Record recordToDelete, String mappedId) throws Exception {
		try{
			boolean proceed = false;
                        
			if(receiverContext.isDefaultProduct()){
				if(srcContext.canDSTDelete()){
					proceed = true;
				}
			}
			else{
				if(receiverContext.canDelete()){
					proceed = true;
				}
			}
			if(!proceed){
				logger.log(Level.INFO, "Recevier configured to not allow Delete operation");
				return;
			}
			deleteSuccess++;
		}
		catch(Exception e){
			deleteFailure++;
		}		
	}
        private void updateMeta()
         {
            // Totals go to the default product's metadata when the receiver is the default
            // product, otherwise to the integrated product's.
            if(receiverContext.isDefaultProduct())
                                {
                                        metaData.getDefaultProductMeta().setAddSuccess(addSuccess);
                                        metaData.getDefaultProductMeta().setAddFailure(addFailure);
                                        metaData.getDefaultProductMeta().setUpdateSuccess(updateSuccess);
                                        metaData.getDefaultProductMeta().setUpdateFailure(updateFailure);
                                        metaData.getDefaultProductMeta().setDeleteSuccess(deleteSuccess);
                                        metaData.getDefaultProductMeta().setDeleteFailure(deleteFailure);
                                }
                                else
                                {
                                        metaData.getIntegratedProductMeta().setAddSuccess(addSuccess);
                                        metaData.getIntegratedProductMeta().setAddFailure(addFailure);
                                        metaData.getIntegratedProductMeta().setUpdateSuccess(updateSuccess);
                                        metaData.getIntegratedProductMeta().setUpdateFailure(updateFailure);
                                        metaData.getIntegratedProductMeta().setDeleteSuccess(deleteSuccess);
                                        metaData.getIntegratedProductMeta().setDeleteFailure(deleteFailure);
                                }
           
      }

}
