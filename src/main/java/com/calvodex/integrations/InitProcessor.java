/*
 * Links source records to existing destination accounts when an initial sync starts. `process`
 * loads a map of account ids to names through reflection. It then pulls batches from the data
 * source and passes each batch to `handleRecords`. Each record whose unique-key value equals an
 * account name, ignoring case, is recorded as a mapping through `UniqueResponseHandler`; every
 * other record goes to the initial-sync exclusion list. The callers must call `setDataSource` and
 * `setDataReceiver` before `initialize` and `process`, because both read those fields.
 */
package com.calvodex.integrations;

import com.calvodex.integrations.impl.RecordImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/***
 *  It is supposed to run when the initial sync is initiated.
 *  Create unique Mapping between records when a record exists in both source and destination.
 *  
 *  The first uniqueKeyID value of each source record is compared with the MSP account names.
 *  If the record matches, push adds to Unique Mapping with the account id as the Destination primary key for future updates.
 *  Records without a match are added to the initial sync exclusion list.
 */
public class InitProcessor implements Processor {

	private DataSource dataSource = null;
	private IntegrationContext srcContext = null;
	private DataReceiver dataReceiver = null;
	private IntegrationContext receiverContext = null;

	private static Logger logger = Logger.getLogger(InitProcessor.class.getName()); 

	private UniqueResponseHandler uniqueResponseHandler = null;

	@Override
	public void initialize(MetaDataInfo metaData) throws Exception {
		dataSource.initialize();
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
		process(null);
	}

	/**
	 * Holds the account map, keyed by Long id with String names as the casts below require. It is
	 * filled by `process` and read by `handleRecords`.
	 */
	private Map mspAccounts = null;

	@Override
	public void process(ResponseHandler responseHandler) throws Exception {

		// The account utility is reached only by class name and reflection, so a missing class or
		// method fails here with an exception before any batch is read.
		Class accountUtilClass = Class.forName("com.adventnet.mspdesk.util.AccountUtil");

		java.lang.reflect.Method getInstanceMethod = accountUtilClass.getMethod("getInstance", null);

		Object accountUtil = getInstanceMethod.invoke(null, null);

		java.lang.reflect.Method getAllAccountsMethod = accountUtilClass.getMethod("getAllAccounts_ReadOnly", null);

		mspAccounts = (Map) getAllAccountsMethod.invoke(accountUtil, null);

		uniqueResponseHandler = new UniqueResponseHandler(srcContext, receiverContext);
		RecordHolder allRecords = null;
		// This is a do-while, so at least one batch is requested even if `hasMoreRecords` would
		// already be false. For a null or empty batch, `continue` jumps straight to that
		// condition.
		do {

			allRecords = dataSource.getBatch();
			if(allRecords == null || allRecords.getSize() == 0) 
				continue;
			while(allRecords.hasNext()) {
				handleRecords(allRecords);
			}
			logger.log(Level.INFO,"recordholdersize" + allRecords.getSize());
		} while(dataSource.hasMoreRecords()); 

		logger.log(Level.INFO,"Total number of records added in Unique Mapping :" + uniqueMappingAdded );
		logger.log(Level.INFO,"Total number of records added in Excluded List :" + excludedListAdded);

		logger.log(Level.INFO, "Initial Sync Finsihed Successfully");
	}


	/**
	 * Drains the holder. The match field is the first comma-separated entry of the merged
	 * "uniqueKeyID" default param. For example, "name,code" gives "name", and a record name of
	 * "North" matches account 42 named "NORTH". That produces a destination record whose
	 * primaryKeyID field holds "42".
	 */
	private void handleRecords(RecordHolder allRecords) throws Exception {
		HashMap srcDefaultMap = null;
		HashSet<String> uniqueKeyList = new HashSet<>();
		while(allRecords.hasNext()) {

			Record srcRec = allRecords.next();
			boolean mappingAdded = false;

			try {
				srcDefaultMap = this.srcContext.getParams("default");
				logger.log(Level.FINE, "srcdefaultmap" + srcDefaultMap);
				logger.log(Level.FINE, "mspaccounts" +  mspAccounts);
				if(srcDefaultMap.containsKey("uniqueKeyID")) {
					String uniqueKeyIds = (String) srcDefaultMap.get("uniqueKeyID");
					String[] uniqueKeyIdArr = uniqueKeyIds.split(",");
					String uniqueKeyId = uniqueKeyIdArr[0];
					String value = srcRec.getValue(uniqueKeyId);

					Iterator itr = mspAccounts.keySet().iterator();
					Long mspAccountId = null;
					String mspAccountName = null;
					while(itr.hasNext()) {
						mspAccountId = (Long) itr.next();
						mspAccountName = (String) mspAccounts.get(mspAccountId);
						logger.log(Level.FINE, "mspaccountname " + mspAccountName + " value " + value);
						// The first account whose name matches ends the scan, so duplicate names
						// map to whichever account the key-set iterator yields first.
						if(mspAccountName.equalsIgnoreCase(value)) {
							//Get primary key Value of the Destination to insert along with Source id 
							RecordImpl dstRecord = new RecordImpl();
							HashMap receiverDefaultMap = this.receiverContext.getParams("default");
							if(receiverDefaultMap.containsKey("primaryKeyID")) {
								dstRecord.put((String) receiverDefaultMap.get("primaryKeyID"), mspAccountId.toString());
								uniqueResponseHandler.handleResponse(srcRec, dstRecord, "add");
								mappingAdded = true;
								uniqueMappingAdded = uniqueMappingAdded + 1;
							}
							// A match also ends the scan when the receiver has no "primaryKeyID".
							// In that case `mappingAdded` stays false and the record is excluded.
							break;
						}
					}
				}
			}
			catch (Exception e) {
				// If any step throws, including `handleResponse`, `mappingAdded` stays false, so
				// the failed record falls through to the exclusion below.
				logger.log(Level.WARNING, "Exception handling a record initial sync : " + e.getMessage());
				logger.log(Level.WARNING, "Exception record is : " + srcRec.toString());
			}
			if(mappingAdded == false) {
				//no matching account, exclude the record from initial sync
				uniqueResponseHandler.addInitialSyncExclusion(srcRec , "Initial exclusion");
				excludedListAdded = excludedListAdded + 1;
			}
		}

		// `excludedListAdded` counts across all batches and earlier `process` calls, since neither
		// counter is ever reset. `initIntialSyncExclusion` therefore runs only while no record has
		// been excluded so far.
		if(excludedListAdded > 0) {

		}
		else {
			uniqueResponseHandler.initIntialSyncExclusion();
		}
	}

	@Override
	public void addRecord(Record recordToAdd) throws Exception {

	}

	@Override
	public void updateRecord(Record recordsToUpdate, String uniqueId) throws Exception {

	}

	@Override
	public void deleteRecord(Record recordToDelete, String uniqueId) throws Exception {

	}

	/**
	 * Running totals that are logged at the end of `process`.
	 */
	private int uniqueMappingAdded = 0;
	private int excludedListAdded = 0;
}
