/*
 * Stores and reads the SMS sending choice, by mail or through a gateway service action.
 * updateSmsConfigDetails replaces the SmsConfig rows in a user transaction and caches the stored
 * data under "SMS_CONFIGURATION"; checkSmsConfigDetails reads that cache, loading the table on a
 * miss, and flattens the first row into a map; isSMSGatewayConfigured interprets that map.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.transaction.Status;

public class SmsConfigUtil {
   private static SmsConfigUtil smsConfigUtil = null;
	private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());

	/**
	 * Creates the shared instance on first call and returns it afterwards.
	 */
	public static SmsConfigUtil getInstance() {
		if (smsConfigUtil == null) {
			smsConfigUtil = new SmsConfigUtil();
		}
		return smsConfigUtil;
	}


	public void updateSmsConfigDetails(Boolean smsMail, Long actionId, String unicode_type) throws Exception{
        // This delete runs before the insert, in its transaction. checkSmsConfigDetails reads only
        // the first SmsConfig row.
        Criteria crit=new Criteria(Column.getColumn("SmsConfig","SMSCONFIGID"),null,QueryConstants.NOT_EQUAL);
        DataObject serviceListDO = ResourcesUtil.getInstance().constructDataObject();
		Row sms_config_row = new Row("SmsConfig");
		sms_config_row.set("SMSMAIL", smsMail);
		sms_config_row.set("SERVICEACTIONID", actionId);
		sms_config_row.set("UNICODE_TYPE", unicode_type);
		serviceListDO.addRow(sms_config_row);
		try{
             ResourcesUtil.getInstance().getUserTransaction().begin();
             ResourcesUtil.getInstance().delete(crit);
             serviceListDO = ResourcesUtil.getInstance().add(serviceListDO);
             ResourcesUtil.getInstance().getUserTransaction().commit();
             }
        catch(Exception e )
         {
                // The rollback runs only when a transaction is active, since the failure may come
                // from begin itself; the exception is rethrown, so no log entry or cache update
                // happens.
                if(ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION){
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
                throw e;
          }
		   if(smsMail){
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin","SMS Settings","Send SMS is configured through Mobile Service Provider","",2,2);
		   }
        	else{
        			ServiceDeskUtil.getInstance().populateSystemLog("Admin","SMS Settings","Send SMS is configured through SMS Gateway Provider","",2,2);
        	}
        // The DataObject returned by add replaces the cached entry, so checkSmsConfigDetails sees
        // the new row without querying.
        List tableNames = new ArrayList();
		tableNames.add("SmsConfig");
        SDCacheUtil.addToCache("SMS_CONFIGURATION", serviceListDO, tableNames);
    }


    /**
     * Returns an empty map when there is no SmsConfig row. Otherwise actionId is null when smsMail
     * is true; when false it is SERVICEACTIONID, with unicode_type added only if that is set. A
     * row with SMSMAIL false and SERVICEACTIONID 5 gives {smsMail=false, actionId=5,
     * unicode_type=null}.
     */
    public HashMap checkSmsConfigDetails() throws Exception {
		DataObject serviceListDO = (DataObject)SDCacheUtil.getFromCache("SMS_CONFIGURATION");
			// An empty result is cached too.
			if(serviceListDO==null){
				SelectQueryImpl sq1 = new SelectQueryImpl(new Table("SmsConfig"));
				sq1.addSelectColumn(Column.getColumn("SmsConfig", "*"));
				serviceListDO = DataAccessUtil.getInstance().get(sq1);
				List tableNames = new ArrayList();
				tableNames.add("SmsConfig");
				SDCacheUtil.addToCache("SMS_CONFIGURATION", serviceListDO, tableNames);
				
			}
			Row sms_config_row=null;
			Boolean smsMail;
			String unicode_type = null;
			HashMap hmp = new HashMap();
			if (serviceListDO.containsTable("SmsConfig")) {
				sms_config_row = serviceListDO.getFirstRow("SmsConfig");
				smsMail = (Boolean) sms_config_row.get("SMSMAIL");
				if(sms_config_row.get("UNICODE_TYPE") != null) {
					unicode_type = (String) sms_config_row.get("UNICODE_TYPE");
				}

				if (smsMail==true) {
					hmp.put("smsMail", smsMail);
					hmp.put("actionId", null);
				} else {
					hmp.put("smsMail", smsMail);
					if (sms_config_row.get("SERVICEACTIONID") != null) {
						hmp.put("actionId", (Long) sms_config_row.get("SERVICEACTIONID"));
						hmp.put("unicode_type", unicode_type);
					} else {
						hmp.put("actionId", null);
					}
			   }
	    	}
			return hmp;
		}
		
		public Boolean isSMSGatewayConfigured() throws Exception{
			HashMap hmp = checkSmsConfigDetails();
			Boolean flag = false;
			// no SmsConfig row means nothing is configured
			if ((String.valueOf(hmp.get("smsMail")).equals("false"))&&(hmp.get("actionId")!=null))
			{
				flag = true;
			}
			else
			{
				flag = false;
			}
			return flag;
		}
		
	}
