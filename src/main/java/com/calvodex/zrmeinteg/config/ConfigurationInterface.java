/*
 * Provides one shared access point to the Zoho Reports integration's configuration, and passes
 * every call on to ZRConfigurator. getInstance creates the single instance and stores the shared
 * ZRConfigurator in a static field. The instance methods read that field, so getInstance must have
 * returned before any of them is called. getConfiguredValues, getConfigDetails and getZRDataBaseID
 * call static ZRConfigurator methods and do not use that field. The methods return
 * ZRConfigurator's results and exceptions unchanged.
 */
package com.calvodex.zrmeinteg.config;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import java.util.HashMap;

import org.json.JSONArray;
import org.w3c.dom.NodeList;

public class ConfigurationInterface {
	
	/**
	 * Set only inside getInstance; until then it is null, and every instance method that
	 * dereferences it would throw a NullPointerException.
	 */
	private static ZRConfigurator zrConfigurator=null;
	private static ConfigurationInterface configInterface=null;
	
  /**
   * Synchronized so that concurrent first calls build only one instance. If
   * ZRConfigurator.getInstance throws, neither field is set, and the next call tries again.
   */
  public static synchronized ConfigurationInterface getInstance() throws Exception
  {
	  if(configInterface==null)
	  {
		  // The delegate is assigned before the instance is published, so an instance returned
		  // here always has a non-null zrConfigurator.
		  zrConfigurator=ZRConfigurator.getInstance();
		  configInterface=new ConfigurationInterface();
	  }
	  
	  return configInterface;
  }
	
  public void saveConfigDetails(ZRConfigurationDefForm zrConfigForm) throws Exception
  {
	  zrConfigurator.saveConfigDetails(zrConfigForm);
  }

  public void saveConfigDetailsCache(String key,OauthTokens oauthTokens) throws Exception
  {
	  zrConfigurator.saveConfigDetailsCache(key,oauthTokens);
  }
  
  /**
   * Static lookup on ZRConfigurator; it works even if the shared zrConfigurator field is null.
   */
  public HashMap getConfiguredValues() throws Exception
  {
	  return ZRConfigurator.getZRConfiguredValues();
  }

  public String getZRDatabaseName() throws Exception 
  {
    return zrConfigurator.getZRDatabaseName();  
  }

  public String getAADBName(){
    return zrConfigurator.getAADBName();
  }

  public void resetZRDatabasename()
  {
	  zrConfigurator.resetZRDatabaseName();
  }
  
  public NodeList getWorkspaceMetadata(ReportClient client) throws Exception
  {
	  return zrConfigurator.getWorkspaceMetadata(client);
  }
  
  public void updateProxyInUploadTool(HashMap zrSDProxyConfig) throws Exception
  {
	  zrConfigurator.updateProxyInUploadTool(zrSDProxyConfig);
  }
  
  public HashMap getZRUsersDetails() throws Exception
  {
	  return zrConfigurator.getZRSharedUsers();
	  
  }  
  
  public boolean isZRDatabaseExists(String emailID,String atKey,String isOP,String zRURL,String dcURL,String databaseID) {
	  
	  return zrConfigurator.isDatabaseExists(emailID, atKey, isOP, zRURL, dcURL,databaseID) ;
  }
  
  public void updateTimeZoneCodeInUploadTool() throws Exception{
	  
	  zrConfigurator.updateTimeZoneCodeInZRUploadTool();
  }
  

  public static String getConfigDetails(String configDetails) throws Exception
  {
	  return ZRConfigurator.getZReportsConfigDetails(configDetails);
  }
  
  public void refreshUsersInfoAndLicenseDetails() throws Exception
  {
	  zrConfigurator.refreshUsersInfoAndLicenseDetails();
  }
  
  public boolean isZROP() throws Exception
  {
	  return zrConfigurator.isZROP();
  }
  
  public boolean getZRIntegrationStatus() throws Exception
  {
	  return zrConfigurator.getZRIntegrationStatus();
	  
  }

  /**
   * Same result as getConfigDetails("DBID"); the key is passed to ZRConfigurator's static config
   * lookup.
   */
  public String getZRDataBaseID() throws Exception{
	  
	  return ZRConfigurator.getZReportsConfigDetails("DBID");
  }

  public void scheduleTheRetentionPolicy(String dayOfMonth) throws Exception{
	  
	  zrConfigurator.saveZRRetentionSchedule(dayOfMonth);
  }

  public void saveSchedule(String metaData,String metaData1) throws Exception{
	  
	  zrConfigurator.saveSchedule(metaData, metaData1);
  }
  
  public void removeConfigurationDetails() throws Exception
  {
	  zrConfigurator.removeConfigurationDetails();
  }
  
  public String getPropertyValue(String propertyName)
	{
		return zrConfigurator.getPropertyValue(propertyName);
	}

  /**
   * The no-argument form passes false for isTimeExeed.
   */
  public JSONArray getClientGrids()
  {
		return zrConfigurator.getClientGrids(false);
  }

  public JSONArray getClientGrids(boolean isTimeExeed)
  {
		return zrConfigurator.getClientGrids(isTimeExeed);
  }  

  public String getZohoAnalyticsClientURL(String request)
  {
		return zrConfigurator.getZohoAnalyticsClientURL(request);
  }
  
    public void repopulateZReportsandSync() throws Exception
    {
        zrConfigurator.repopulateZReportsandSync();
    }

	public String getZROPIntegratedURL()
    {
        return zrConfigurator.getZROPIntegratedURL();
    }

	/**
	 * Passes true to getIntegHelpDesksCount.
	 */
	public int getOPIntegHelpDesksCount()
    {
        return zrConfigurator.getIntegHelpDesksCount(true);
    }

	/**
	 * Returns the same value as getPropertyValue for the same name.
	 */
	public String getToolParamsProperty(String name){
		return zrConfigurator.getPropertyValue(name);
	}

	
}
