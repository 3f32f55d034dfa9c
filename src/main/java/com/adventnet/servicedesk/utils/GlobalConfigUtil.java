/*
 * Reads and writes GlobalConfig rows identified by category and parameter. Reads search a
 * DataObject of the whole table held in CacheUtil under "GLOBALCONFIG". That object is loaded on
 * first use with a double-checked lock and registered against the GlobalConfig table name. Writes
 * go to the database through ResourcesUtil: an update query or a new row, chosen by whether the
 * cached copy already has a matching row. Creating the singleton also runs DIDUtil.loadDID once.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.did.DIDUtil;

import java.util.ArrayList;
import java.util.logging.Level;

public class GlobalConfigUtil 
{
	 private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(GlobalConfigUtil.class.getName());
	 private static GlobalConfigUtil globalConfigUtil = null;
	
	 public static synchronized GlobalConfigUtil getInstance(){    
    	
		if(globalConfigUtil == null){
		    globalConfigUtil = new GlobalConfigUtil();
		    // Runs only when the singleton is first created, not on later getInstance calls.
		    DIDUtil.loadDID();    
		}
		return globalConfigUtil;    	
	  }
	
	  /**
	   * Get the value of the global configs available in the table GlobalConfig.
	   */
	  public String getGlobalConfigValue(String parameter,String category) throws Exception
	  {
		  String returnValue = null;
		  // getGlobalConfigRow takes category first, unlike the public getters, so the arguments
		  // are swapped here on purpose.
		  Row globalConfigRow =  getGlobalConfigRow(category,parameter) ;			
		  if(globalConfigRow != null)
		  {
			  returnValue = (String)globalConfigRow.get("PARAMVALUE");
		  }
		  return returnValue;
	   }

    /**
     * The value of the global config as a number (a NumberFormatException when it is missing).
     */
    public int getGlobalConfigValueAsInt(String parameter, String category) throws Exception {
        return Integer.parseInt(getGlobalConfigValue(parameter, category));
    }

    /**
     * Get row of the global configs available in the table GlobalConfig.
     */
    public Row getGlobalConfigRow(String category,String parameter) throws Exception{
		
		DataObject globalConfigDO=getGlobalConfigCache();
		// Searches the cached copy only; no database query runs once the cache is filled.
		return globalConfigDO.getRow("GlobalConfig",getGlobalConfigCriteria(parameter, category));
	}

    /**
     * Get the value of the global configs available in the table GlobalConfig.
     * Return the default value	if the value is not available in the DB
     */
    public String getGlobalConfigValue(String parameter,String category,String defaultValue) throws Exception{

        String returnValue = getGlobalConfigValue(parameter,category);
        // Only null triggers the default; an empty stored string is returned as it is.
        if(returnValue==null)
        	{
        		return defaultValue;
        	}
        return returnValue;
    }
		 
	/**
	 * Updates the Global config value
	 */	
	public void updateGlobalConfigValue(String parameter, String category, String value) throws Exception
	{
		UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig");
        updateQuery.setCriteria(getGlobalConfigCriteria( parameter, category));
        updateQuery.setUpdateColumn("PARAMVALUE",value);
        // The criteria do not include HELPDESKID, so every row with this category and parameter is
        // updated.
        ResourcesUtil.getInstance().update(updateQuery);
        logger.log(Level.FINE, "Updated for Parameter:{0} and Category: {1} with value {2}",new Object[]{parameter,category,value});
    }

	/*
	 * Inserts or updates GlobalConfig depending on if the row already exists
	 */
	public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception
	{
		addOrUpdateGlobalConfig(parameter,category,value,null);
	}

	/*
	 * Inserts or updates GlobalConfig depending on if the row already exists
	 */
	public void addOrUpdateGlobalConfig(String parameter, String category, String value,String description) throws Exception
	{
		DataObject dataObject=getGlobalConfigCache();
		// The existence check uses the cached table, so whether a row counts as present depends on
		// the cached data.
		Row requiredRow =  dataObject.getRow("GlobalConfig",getGlobalConfigCriteria(parameter, category));
		if(requiredRow==null){
			DataObject globalDO = DataAccessUtil.getInstance().constructDataObject();
			Row globalRow = new Row("GlobalConfig");
			globalRow.set("CATEGORY",category);
			globalRow.set("PARAMETER",parameter);
			globalRow.set("PARAMVALUE",value);
			if(description!=null){
				globalRow.set("DESCRIPTION",description);
			}
			globalDO.addRow(globalRow);
			ResourcesUtil.getInstance().add(globalDO);
			logger.log(Level.FINE, "Added for Parameter:{0} and Category: {1} with value {2}",new Object[]{parameter,category,value});
		}
		else{
			String rowValue = (String)requiredRow.get("PARAMVALUE");
			// Updates only when the value really changes, ignoring case: stored "Yes" with new
			// "yes" writes nothing, stored null with new null writes nothing, and stored null with
			// new "x" updates.
			if(rowValue == null ? value != null : !rowValue.equalsIgnoreCase(value)){
				updateGlobalConfigValue(parameter,category,value);
			}
		}
	}

	/*
	 * Inserts or updates the help desk's GlobalConfig row (its HELPDESKID) depending on if the row already exists
	 */
	public void addOrUpdateGlobalConfig(String parameter, String category, String value, String description, Long helpdeskId) throws Exception
	{
		// Adds HELPDESKID to the match, so rows of other help desks with the same category and
		// parameter are left alone.
		Criteria criteria = getGlobalConfigCriteria(parameter, category).and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
		Row requiredRow = getGlobalConfigCache().getRow("GlobalConfig", criteria);
		if (requiredRow == null) {
			DataObject globalDO = DataAccessUtil.getInstance().constructDataObject();
			Row globalRow = new Row("GlobalConfig");
			globalRow.set("CATEGORY", category);
			globalRow.set("PARAMETER", parameter);
			globalRow.set("PARAMVALUE", value);
			globalRow.set("DESCRIPTION", description);
			globalRow.set("HELPDESKID", helpdeskId);
			globalDO.addRow(globalRow);
			ResourcesUtil.getInstance().add(globalDO);
		} else if (!value.equalsIgnoreCase((String) requiredRow.get("PARAMVALUE"))) {
			UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig");
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("PARAMVALUE", value);
			ResourcesUtil.getInstance().update(updateQuery);
		}
	}
  
	 private DataObject getGlobalConfigCache() throws Exception{
		  DataObject globalConfigDO=(DataObject)CacheUtil.getFromCache("GLOBALCONFIG");
		  // An empty cached object counts as a miss, so an empty table is reloaded on every call.
		  if (globalConfigDO==null || globalConfigDO.isEmpty()){
			 synchronized(this){
				 // Checked again inside the lock so that only the first waiting thread loads the
				 // table.
				 globalConfigDO=(DataObject)CacheUtil.getFromCache("GLOBALCONFIG");
				 if (globalConfigDO==null || globalConfigDO.isEmpty()){
					 // A null criteria loads every GlobalConfig row.
					 globalConfigDO=DataAccessUtil.getInstance().get("GlobalConfig",(Criteria)null);
					 ArrayList cacheTableNames = new ArrayList(1);
					 cacheTableNames.add("GlobalConfig");
					 CacheUtil.addToCache("GLOBALCONFIG",globalConfigDO,cacheTableNames);
				 }
			 }
		  }
	      return globalConfigDO;
	 }

	public Criteria getGlobalConfigCriteria(String parameter, String category)throws Exception{
		Criteria returnCriteria = null;
		// A null argument drops that condition; if both are null, the method returns null.
		if (category != null){
			returnCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category,
				                               QueryConstants.EQUAL,false);
			
		}
		if (parameter != null){
			if (returnCriteria !=null ){
				returnCriteria = returnCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
						                        parameter, QueryConstants.EQUAL,false));
			}else{
				returnCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
                		                         parameter, QueryConstants.EQUAL,false);
			}
		}
		return returnCriteria;
	}

	public void deleteGlobalconfigRow(String parameter, String category) {
		try {
			// Failures are logged and not thrown, so callers cannot tell whether the row was
			// removed.
			ResourcesUtil.getInstance().delete(getGlobalConfigCriteria(parameter, category));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception is geting while deleting a GlobalConfig table row {0}", ex);
		}
	}
}
