/*
 * Builds a QuickBooks Online invoice from one account's worklog details and records the outcome in
 * IntegrationsInvoiceMapping. The constructor loads four property sets from the plugin directory:
 * the reversed Account and WorkLogType unique mappings, item unit prices and module
 * configurations. A missing file leaves its set empty. getRequestBody assembles the JSON body from
 * line items and a customer reference. sendRequest calls the parent, reads the created invoice's
 * Id and DocNumber, and then either inserts a mapping row or updates the row named by the module's
 * mappingid param. Failures are recorded the same way and rethrown.
 */
package com.calvodex.integrations.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.IntegrationHandler;
import com.calvodex.servicedesk.common.util.WorkLogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QBOnlineInvoiceReceiver extends QBOnlineDataReceiver {
	/**
	 * Keyed by MSP account ID and giving the QuickBooks customer ID, as the reverse of the Account
	 * uniquemapping file; read by getCustomerId.
	 */
	private Properties accountIdMapping;
	/**
	 * Keyed by worklog type ID and giving the QuickBooks item ID, as the reverse of the
	 * WorkLogType uniquemapping file; read by getItemId.
	 */
	private Properties worklogTypeIdMapping;
	/**
	 * Only fillUnitPrice is read from this set, and Boolean.parseBoolean treats an absent key as
	 * false.
	 */
	private Properties config;
	/**
	 * Item ID to unit price, used when a worklog detail has no TotalCharge.
	 */
	private Properties unitPriceMapping;
	private static Logger logger = Logger.getLogger(QBOnlineInvoiceReceiver.class.getName());

	public QBOnlineInvoiceReceiver(IntegrationContext context) throws FileNotFoundException, IOException {
		super(context);
		// Mappings are read once per receiver, so edits to the property files only affect
		// receivers created afterwards.
		generateAccountIdMapping();
		generateWorkLogTypeIdMapping();
		loadUnitPriceMapping(context);
		loadConfigurations();
	}

	private void loadUnitPriceMapping(IntegrationContext context) throws FileNotFoundException, IOException {
		unitPriceMapping = new Properties();
		String unitPriceFilePath = IntegrationHandler.getPluginDir()+File.separator+context.getProductName()+File.separator+"WorkLogType"+File.separator+"conf"+File.separator+"ItemUnitPrice.properties";
		File file = new File(unitPriceFilePath);
		if(file.exists()){
			try (FileInputStream in = new FileInputStream(file)) {
				unitPriceMapping.load(in);
			}
		}
	}
	
	private void loadConfigurations() throws FileNotFoundException, IOException {
		String fileName = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + context.getModuleName() + File.separator+"conf" + File.separator + context.getModuleName() + "_configurations" + ".properties";
		File file = new File(fileName);
		config = new Properties();
		if(file.exists()){
			try (FileInputStream in = new FileInputStream(file)) {
				config.load(in);
			}
		}
		logger.info("config "+config);
	}

	public void initialize(String operation) throws Exception {
		super.initialize(operation);
	}

	public String sendRequest() throws Exception {
		String prodName  = context.getProductName();
		// AccountId is parsed before the try block so the failure path can still record it; a
		// missing or non-numeric value throws before any status is written.
		Long accId = new Long(getFieldMap().get("AccountId").toString());
		// The sync window stored with a new row runs from the last sync time to this sync's start.
		Long startTime = context.getModule().getLastSyncTime();
		Long endTime = context.getModule().getSyncStartTime();
		// When mappingid is present, a row for this export already exists and is updated instead
		// of a new row being inserted.
		Object mappingid = context.getModule().getParams().get("mappingid");
		try {
			String response = super.sendRequest();
			JSONObject resp = new JSONObject(response);
			// If "Invoice", "Id" or "DocNumber" is absent, the exception takes the failure path
			// below even though the request itself returned.
			JSONObject invoiceObj = (JSONObject)resp.get("Invoice");
			String invoiceid = invoiceObj.get("Id").toString();
			String invoicename = invoiceObj.get("DocNumber").toString();
			if(mappingid == null){
				setInvoiceDetailsinDB(prodName, accId, invoiceid, invoicename, startTime, endTime, System.currentTimeMillis(), "Success");
			}else{
				updateStatus(mappingid, invoiceid, invoicename, true);
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			if(mappingid == null){
				// The exception message follows "Failure : " and is cut to 500 characters by
				// setInvoiceDetailsinDB.
				setInvoiceDetailsinDB(prodName, accId,null, null, startTime, endTime, System.currentTimeMillis(), "Failure : "+e.getMessage());
			}else{
				updateStatus(mappingid, null, null, false);
			}
			// The original exception is rethrown after the status is written; if writing the
			// status throws, that exception propagates instead.
			throw e;
		}
	}

	private void updateStatus(Object mappingid, String invoiceid,
			String invoicename,  boolean success) throws RemoteException, DataAccessException, Exception {
		// Unlike the insert path, this stores the bare word "Failure" without the exception
		// message.
		String status = success ? "Success" : "Failure";
		logger.log(Level.INFO,"Updating invoice export info {0}", new String[] { status });
		UpdateQueryImpl uql = new UpdateQueryImpl("IntegrationsInvoiceMapping");
		// mappingid goes through toString, so a Long or a numeric String both work; any other text
		// throws NumberFormatException.
		Criteria cri = new Criteria(Column.getColumn("IntegrationsInvoiceMapping", "MAPPINGID"),Long.valueOf(mappingid.toString()),QueryConstants.EQUAL);
		uql.setCriteria(cri);
		uql.setUpdateColumn("SYNCSTATUS", status);
		uql.setUpdateColumn("SYNCTIME", System.currentTimeMillis());
		// Null IDs leave the stored invoice columns untouched, so a failed update keeps any
		// invoice ID already stored.
		if(invoiceid != null){
			uql.setUpdateColumn("INVOICEID", invoiceid);
		}
		if(invoicename != null){
			uql.setUpdateColumn("INVOICENAME", invoicename);
		}
		ResourcesUtil.getInstance().update(uql);
	}

	private void generateAccountIdMapping() throws FileNotFoundException, IOException {
		accountIdMapping = generateReverseMapping("Account");
	}

	private void generateWorkLogTypeIdMapping() throws FileNotFoundException, IOException {
		worklogTypeIdMapping =  generateReverseMapping("WorkLogType");
	}
	/**
	 * Both mapping files are named uniquemapping_<product>_MSP.properties and differ only by
	 * module folder; the loaded set is returned reversed.
	 */
	private Properties generateReverseMapping(String module) throws FileNotFoundException, IOException{
		String filepath = IntegrationHandler.getPluginDir() + File.separator + context.getProductName() + File.separator + module+ File.separator + "conf" + File.separator;
		File uniquemappingfile = new File(filepath + "uniquemapping_"+context.getProductName()+"_MSP.properties");
		Properties props = new Properties();
		if(uniquemappingfile.exists()){
			try (FileInputStream in = new FileInputStream(uniquemappingfile)) {
				props.load(in);
			}
		}
		return getReverse(props);
	}
	/**
	 * Line items are built before the customer reference, so an unmapped worklog type raises its
	 * notification and error before the customer lookup runs.
	 */
	protected byte[] getRequestBody() throws Exception {
		JSONObject invoice = new JSONObject();
		invoice.put("Line", getLineItems());
		invoice.put("CustomerRef", getCustomerRef());

		logger.info("RequestBody "+invoice.toString());

		return invoice.toString().getBytes("UTF-8");
	}

	private JSONObject getCurrencyRef() throws JSONException {
		JSONObject currencyRef = new JSONObject();
		currencyRef.put("value", "USD");
		return currencyRef;
	}

	/**
	 * Swaps keys and values. If two keys share a value, the key the iteration reaches last wins,
	 * so duplicates collapse to one entry.
	 */
	private Properties getReverse(Properties prop){
		Properties revprops = new Properties();
		for( Object key : prop.keySet()){
			revprops.put(prop.getProperty((String)key),(String)key);
		}
		return revprops;
	}
	/**
	 * A missing mapping stops the whole invoice before anything is sent.
	 */
	private String getCustomerId(String accountId) throws Exception {
		String customerId = accountIdMapping.getProperty(accountId);
		if(customerId == null){
			throw new Exception("Check if Account sync is done!, Customer id is not present for MSP-AccountID "+accountId);
		}
		return customerId;
	}
	private JSONObject getCustomerRef() throws JSONException, Exception {
		JSONObject customerRef = new JSONObject();
		customerRef.put("value", getCustomerId(getFieldMap().get("AccountId").toString()));
		return customerRef;
	}


	/**
	 * WorkLogDetails holds a JSON array as a string. Each element becomes one SalesItemLineDetail
	 * line, in array order, and any bad element aborts the whole array.
	 */
	private JSONArray getLineItems() throws Exception {
		JSONArray lineItemsArray = new JSONArray();
		try{
			String worklogdetails = (String) getFieldMap().get("WorkLogDetails");
			JSONArray workLogdetailsArray = new JSONArray(worklogdetails);
			for (int i = 0; i < workLogdetailsArray.length(); i++) {
				JSONObject worklogDetail = workLogdetailsArray.getJSONObject(i);
				// TotalCharge is optional. Without it, the amount is unit price × quantity: for
				// example, price 25 and Qty "2" give "50".
				String totalCharge = worklogDetail.has("TotalCharge") ? worklogDetail.getString("TotalCharge") : null;
				// The item is looked up first, so an unmapped worklog type aborts before any
				// amount is computed.
				String itemId = getItemId(worklogDetail.getString("WorkLogTypeId"));
				// Quantity stays the original string for Qty and is parsed only for arithmetic.
				String quantity = worklogDetail.getString("Quantity");

				JSONObject line = new JSONObject();
				// With no TotalCharge, the item must have an entry in ItemUnitPrice.properties,
				// since new BigDecimal(null) throws NullPointerException.
				String amount = (totalCharge == null) ? new BigDecimal(unitPriceMapping.getProperty(itemId).trim()).multiply(new BigDecimal(quantity.trim())).toPlainString() : totalCharge;
				// A TotalCharge that is present is passed through unchanged, with no check against
				// price times quantity.
				line.put("Amount", amount);
				line.put("DetailType", "SalesItemLineDetail");
				line.put("Description", worklogDetail.getString("WorkLogDescription"));

				JSONObject itemRef = new JSONObject();
				itemRef.put("value", itemId);
				JSONObject salesItemDetail = new JSONObject();
				salesItemDetail.put("ItemRef", itemRef);

				// UnitPrice is the mapped price, or TotalCharge divided by Quantity: TotalCharge
				// "90" and Quantity "4" give "22.5".
				if(Boolean.parseBoolean(config.getProperty("fillUnitPrice"))){
				String unitPrice = (totalCharge == null) ? unitPriceMapping.getProperty(itemId): String.valueOf((Float.parseFloat(totalCharge)/Float.parseFloat(quantity)));
				 salesItemDetail.put("UnitPrice",unitPrice);
				}
				 
				salesItemDetail.put("Qty", quantity);

				line.put("SalesItemLineDetail", salesItemDetail);
				lineItemsArray.put(line);
			}
			return lineItemsArray;

		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * A system error notification is posted before throwing, so the missing item shows up outside
	 * this export's log.
	 */
	private String getItemId(String workLogTypeId) throws Exception {
		String itemId = worklogTypeIdMapping.getProperty(workLogTypeId);
		if(itemId == null){
			String title = "SDPMSP to QuickBooksOnline WorkLog Export Failure!";
			String content = "Unable to export worklogs as Invoice. Please make sure that the Worklog Type "+ WorkLogUtil.getInstance().getAllWorkLogTypes().get(workLogTypeId)+"is available in QuickBooksOnline";
            WorkOrderUtil.getInstance().notifySystemError(title, content);
			throw new Exception("WorkLogType is unavailable in QuickBooksOnline Id - "+workLogTypeId+" Name - "+WorkLogUtil.getInstance().getAllWorkLogTypes().get(Long.valueOf(workLogTypeId))+"");
		}
		return itemId;
	}

	/**
	 * Because it is static, it needs no receiver instance; each call inserts a new row and never
	 * updates one.
	 */
	public static void setInvoiceDetailsinDB(String prodName, Long accId, String invoiceID, String invoiceName, Long startTime, Long endTime, Long syncTime, String statusString) throws Exception {
		logger.log(Level.INFO,"Adding invoice export info {0}", new String[] { statusString });
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row r = new Row("IntegrationsInvoiceMapping");
		r.set("PRODUCTNAME", prodName);
		r.set("ACCOUNTID", accId);
		r.set("INVOICEID", invoiceID);
		r.set("INVOICENAME", invoiceName);
		r.set("SYNCPERIODSTARTTIME", startTime);
		r.set("SYNCPERIODENDTIME", endTime);
		r.set("SYNCTIME", syncTime);
		// A 600-character status keeps its first 500 characters, and a shorter one is stored
		// whole.
		r.set("SYNCSTATUS", statusString.substring(0, Math.min(statusString.length(),500)));
		dObj.addRow(r);
		ResourcesUtil.getInstance().add(dObj);
	}
}
