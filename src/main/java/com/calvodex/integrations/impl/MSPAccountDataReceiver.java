/*
 * Writes one account record into the account store. Callers set the operation with
 * initialize(operation), pass name/value pairs through setFields, then call send. setFields copies
 * the known names onto an AccountDefForm, holds the account id apart, and puts every other
 * non-null pair, with its name lowercased, into attributeProps for CI attributes. When the module
 * is "Account", send marks the thread as integration-driven, builds the CI data map with
 * reformatted dates, chooses between add and update, and calls AccountUtil. It returns the form's
 * fields plus the resulting id as a record.
 */
package com.calvodex.integrations.impl;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.setup.form.AccountDefForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.integrations.DataClass;
import com.calvodex.integrations.DataReceiver;
import com.calvodex.integrations.IntegrationContext;
import com.calvodex.integrations.Module;
import com.calvodex.integrations.Product;
import com.calvodex.integrations.Record;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPAccountDataReceiver implements DataReceiver {
	
	private static Logger logger = Logger.getLogger(MSPAccountDataReceiver.class.getName());
	private IntegrationContext context = null;
	private String product = null;
	private String module = null;
	private Properties props = null;
	/**
	 * Form, accountID and attributeProps hold the state of one operation; initialize(operation)
	 * replaces all three.
	 */
	private AccountDefForm accDefForm = null;
	private String accountID = null;
	private Properties attributeProps = new Properties();
	public MSPAccountDataReceiver(IntegrationContext context) {
		this.context = context;
		product = context.getProductName();
		module = context.getModuleName();
	}
	
	public Record record = null;
	private String operation = null;

	/**
	 * Unlike initialize(String), this keeps operation, accountID and attributeProps from the
	 * previous run.
	 */
	public void initialize() throws Exception {
		accDefForm = new AccountDefForm();
		
	}

	@Override
	public void setFields(String fieldName, String fieldvalue) throws Exception {
		// Names are matched exactly and case-sensitively. Names that match none of the branches
		// land in attributeProps in lowercase, so "Industry" is stored as "industry".
		if(fieldName.equals("Account Name")){
			accDefForm.setAccountName(fieldvalue);
		}else if(fieldName.equals("Description")){
			accDefForm.setDescription(fieldvalue);
		}else if(fieldName.equals("DoorNumber")){
			accDefForm.setDoorNumber(fieldvalue);
		}else if(fieldName.equals("Street")){
			accDefForm.setStreet(fieldvalue);
		}else if(fieldName.equals("City")){
			accDefForm.setCity(fieldvalue);
		}else if(fieldName.equals("Landmark")){
			accDefForm.setLandmark(fieldvalue);
		}else if(fieldName.equals("PostalCode")){
			accDefForm.setPostalCode(fieldvalue);
		}else if(fieldName.equals("State")){
			accDefForm.setState(fieldvalue);
		}else if(fieldName.equals("Country")){
			accDefForm.setCountry(fieldvalue);
		}else if(fieldName.equals("EmailId")){
			accDefForm.setOrganizationEmail(fieldvalue);
		}else if(fieldName.equals("Landline")){
			accDefForm.setOrganizationPhone(fieldvalue);
		}else if(fieldName.equals("Fax")){
			accDefForm.setOrganizationFax(fieldvalue);
		}else if(fieldName.equals("Site")){
			accDefForm.setSiteName(fieldvalue);
		}else if(fieldName.equals("WebUrl")){
			accDefForm.setOrganizationUrl(fieldvalue);
		}else if(fieldName.equals("LoginURL")){
			accDefForm.setLoginURL(fieldvalue);
		}else if(fieldName.equals("LoginWebURL")){
			accDefForm.setLoginWebURL(fieldvalue);
		}else if(fieldName.equals("SupportMailAddress")){
			accDefForm.setSupportMailAddress(fieldvalue);
		}else if(fieldName.equals("DefaultSiteName")){
			accDefForm.setDefaultSiteName(fieldvalue);
		}
		else if(fieldName.equals("Account Id")){
			// The id is not put on the form; it picks which existing account send updates.
			accountID = fieldvalue;
		}
		else if(fieldName != null && fieldvalue != null){
			attributeProps.put(fieldName.toLowerCase(), fieldvalue); 
			
		}
		
		
	}
   private void out (String msg){

	     logger.log(Level.INFO, msg);
	   
   }
	@Override
	public Record send() throws Exception {
		
		out("accountname::::;"+accDefForm.getAccountName());
	    out("Modulename::::;"+module);
	    
	    Long accountId = null;
	    try{
	    	 if("Account".equals(module)){
	    	// Flags the current thread's resources with FromInteg before any account call runs.
	    	setValueinMSPThreadLocal();
		     	
	    	 
	    	 if("update".equals(operation)){
	    		 
	    			// On update, the name from the incoming data is replaced with the stored name
	    			// for that id, so the name field cannot rename an account. A non-numeric or
	    			// null id throws NumberFormatException here.
	    			accDefForm.setAccountName(AccountUtil.getInstance().getAccountName(new Long(accountID)));
	    			logger.log(Level.FINE, "Setting existing account name in form"+accDefForm.getAccountName());
	    	 }
	    	 
	    	
	    	  MSPCMDBUtil cmdbUtil = MSPCMDBUtil.getInstance(); 
	    	  // The CI type id is kept as a string on the form and converted back to Long for the
	    	  // attribute map.
	    	  String ciTypeId = cmdbUtil.getCITypeId(cmdbUtil.getEditedCIType("Account")).toString();
	          accDefForm.setCiTypeId(ciTypeId);
	          
	          HashMap dataMap = (HashMap) MSPCMDBUtil.getInstance().getAttributeDataMap(attributeProps, new Long(ciTypeId));
	        logger.log(Level.INFO, "DataMap :"+dataMap);
	        // The CI name column always takes the account name, overriding any mapped value.
	        dataMap.put("CI_CI_CINAME",accDefForm.getAccountName());
	        
	        Iterator i = dataMap.keySet().iterator();
	        while(i.hasNext()) {
	        	String key = i.next().toString();
	        	boolean isDateField = false;
						// Putting a new value for an existing key does not change the map's
						// structure, so the keySet iterator stays valid during this loop.
						isDateField = MSPCMDBUtil.getInstance().isDateField(key,"AccountCI");
	        	logger.log(Level.INFO, "isDateField::::"+isDateField);
				if (isDateField) {
					// format the date as per the user given format and change the format
					String newValue = getFormattedDate(dataMap.get(key).toString());
					logger.log(Level.INFO, "newValue::::"+newValue);
					dataMap.put(key, newValue);
				}
	        }
	        
	        accDefForm.setAllCIDataHash(dataMap);
	        accDefForm.setCiName(accDefForm.getAccountName());
	        
	    	 // A description is filled in only when none was supplied.
	    	 if(accDefForm.getDescription() == null){
	    		 
	    		 accDefForm.setDescription("Account created through "+product+" Integration");
	    		 
	    	 }
	    	 
	    	// With no incoming id, the account is looked up by name. If that id is already mapped
	    	// for this product, the add is refused. If it exists but is unmapped, the operation
	    	// becomes an update: "add" for an existing unmapped account 7 turns into an update of
	    	// 7.
	    	if(accountID == null){
	    		
	    		accountId = AccountUtil.getInstance().getMSPAccountId(accDefForm.getAccountName());
	    		out("Getting accountID from account name::::;"+accountId);
	    		Map availableAccountsMapforIntegration = AccountUtil.getInstance().getAllAccounts_Integration(context.getProductName());
	    		
	    		if(availableAccountsMapforIntegration.containsKey(accountId)){
	    			// do not continue operation
	    			out("Trying to update while add operation. But AccountID already present in mapping, hence not proceeding further:;"+accountId);
	    			throw new Exception("Trying to update while add operation. But AccountID already present in mapping, hence not proceeding further : "+accountId);
	    		}
	    		
	    		if(accountId != null){
	    			
	    			operation = "update";
	    			accountID = accountId.toString();
	    		}
	    		  		
	    	}
	    	 
	       // An operation other than "update" or "add" saves nothing, and accountId keeps the
	       // lookup result or null.
	       if("update".equals(operation)){
	    	   // Keeps the stored login URL when the incoming data has none.
	    	   if(accDefForm.getLoginURL() == null){
	    		   String loginUrl = AccountUtil.getInstance().getLoginUrlForAccount(new Long(accountID));
	    		   accDefForm.setLoginURL(loginUrl);
	    	   }
	    	   accountId = AccountUtil.getInstance().accountCIUpdation(accDefForm, new Long(accountID));
	       }else if("add".equals(operation)){
	    	   
	    	   if(accDefForm.getLoginURL() == null){
	    		   // Strips every character that is not a letter or digit and lowercases the rest:
	    		   // "North Side Office #2" becomes "northsideoffice2".
	    		   String loginUrl = accDefForm.getAccountName().replaceAll("[^a-zA-Z0-9]","");
	    		   loginUrl = loginUrl.toLowerCase();
	    		   accDefForm.setLoginURL(loginUrl);
	    	   }
	    	   logger.log(Level.INFO, "Adding :"+accDefForm.getAccountName());
	    	   accountId = AccountUtil.getInstance().accountCIAddition(accDefForm);
	       }
	      
	    	}
	    }catch(Exception e){
	    
	    		e.printStackTrace();
	    		logger.log(Level.WARNING, operation+"## Record : Failed with the exception"+e.getMessage());
	    	    // Logged and rethrown, so the caller sees the failure and gets no record.
	    	    throw e;
	    		
	    		
	    	}

	    return convertAccFormToRecord(accountId);
	}

	/**
	 * Record keys differ from the setFields names in places ("AccountName", "emailid",
	 * "landline"). accountId must be non-null here, because toString on null throws.
	 */
	private Record convertAccFormToRecord(Long accountId) throws Exception{
		RecordImpl rec = new RecordImpl();


		rec.put("AccountName", accDefForm.getAccountName());
		rec.put("Description", accDefForm.getDescription());
		rec.put("DoorNumber", accDefForm.getDoorNumber());
		rec.put("Street", accDefForm.getStreet());
		rec.put("City",  accDefForm.getCity());
		rec.put("Landmark",  accDefForm.getLandmark());
		rec.put("PostalCode",  accDefForm.getPostalCode());
		rec.put("State",  accDefForm.getState());
		rec.put("Country", accDefForm.getCountry());
		rec.put("emailid",accDefForm.getOrganizationEmail());
		rec.put("landline", accDefForm.getOrganizationPhone());
		rec.put("Fax", accDefForm.getOrganizationFax());
		rec.put("WebUrl",accDefForm.getOrganizationUrl());
		rec.put("LoginURL",accDefForm.getLoginURL());
		rec.put("LoginWebURL",accDefForm.getLoginWebURL());
		rec.put("SupportMailAddress",accDefForm.getSupportMailAddress());
		rec.put("DefaultSiteName",accDefForm.getDefaultSiteName());
		logger.info("accountid from db ::"+accountId);
		rec.put("Account Id",accountId.toString());

		return rec;
	}
	private void setValueinMSPThreadLocal () {
        Map resources = MSPThreadLocal.get();
        resources.put("FromInteg", true);

    }//End ---setValueinMSPThreadLocal()---

	@Override
	public void setRecord(Record record) throws Exception {
		
		this.record = record;
	}

	@Override
	public void initialize(String operation) throws Exception {
		
		this.operation = operation;
		accDefForm = new AccountDefForm();
		this.accountID = null;
		this.attributeProps = new Properties();

	}
	/**
	 * Reads datetimeformat and dateformat from the default parameters of the integrated product's
	 * Account source, not from this receiver's context parameters. A missing key is passed to
	 * MSPCMDBUtil.getFormattedDate as an empty string.
	 */
	public String getFormattedDate(String date) throws Exception {
		String format1 = "";
		String format2 = "";
		
		Product integratedProd = context.getIntegratedProduct();
		Module module = integratedProd.getModule("Account");
		DataClass source = module.getSource();// DataSource - http or rest or webservice
        HashMap params = source.getParams();
        logger.log(Level.FINE, "params::::"+params);
        HashMap defaultParams = (HashMap) params.get("default");
        logger.log(Level.FINE, "defaultParams::::"+defaultParams);
		if(defaultParams.containsKey("datetimeformat")) {
			format1 = defaultParams.get("datetimeformat").toString();
		}
		if(defaultParams.containsKey("dateformat")) {
			format2 = defaultParams.get("dateformat").toString();
		}
		logger.log(Level.FINE, "format1::::"+format1);
		logger.log(Level.FINE, "format2::::"+format2);
		String formattedDate = MSPCMDBUtil.getInstance().getFormattedDate(format1, format2,date);
		return formattedDate;
    }// End ---getFormattedDate()---

}
