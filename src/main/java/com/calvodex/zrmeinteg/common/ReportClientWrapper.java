/*
 * Keeps one report client per help desk, keyed by the current help desk ID, and also builds
 * clients that are never cached. getReportClient fills the cache on first use for a help desk. It
 * chooses an access-key client when isZROP is true and an OAuth client from stored credentials
 * otherwise. Both initializeReportClient overloads apply proxy settings and server URLs, then
 * overwrite the cache entry. resetReportClient stores null so the next getReportClient call
 * rebuilds, while the logger and instant clients are created fresh on every call.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.HashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class ReportClientWrapper 
{
	/**
	 * Singleton plus static map; both are set only in getInstance, so getInstance must run before
	 * any other method.
	 */
	private static ReportClientWrapper reportClientWrapper = null;
	private static ZRMEFrameWorkHandler zrHandler = null;
	private static HashMap<Long,ReportClient> reportClient = null;
	public static synchronized ReportClientWrapper getInstance() throws Exception
	{
		if(reportClientWrapper == null)
		{
			zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			reportClientWrapper = new ReportClientWrapper();
			reportClient = new HashMap<Long,ReportClient>();
		}
		
		return reportClientWrapper;
	}
	/**
	 * Builds an access-key client. The handler's proxy host, port, user and password are applied
	 * only when details exist and useProxy is true. PORT must be a numeric string, or parseInt
	 * throws before anything is cached.
	 */
	public synchronized ReportClient initializeReportClient(String atKey, String serverURL,
			String accountsURL, boolean useProxy) throws Exception 
	{
		
		ZRLogger.log(Level.INFO, "initializing report client...INSIDE ReportClientWrapper ");
		ReportClient reportClientTemp = new ReportClient(atKey);
		
		HashMap zrProxyDetails = zrHandler.getProxyDetails();
		
		ZRLogger.log(Level.INFO, "initializing report client useProxy ..."+useProxy);
		if (zrProxyDetails != null && useProxy) 
		{
			reportClientTemp.setProxy(
					(String) zrProxyDetails.get("HOST"),
					Integer.parseInt((String) zrProxyDetails.get("PORT")),
					(String) zrProxyDetails.get("USERNAME"),
					(String) zrProxyDetails.get("PASSWORD"), "BOTH");
		}
		reportClientTemp.setReportServerURL(serverURL);
		reportClientTemp.setIamServerURL(accountsURL);
		ZRLogger.log(Level.INFO, "Advanced Analytics Integ :::: Server URL ==============================" + serverURL);
		ZRLogger.log(Level.INFO, "Advanced Analytics Integ :::: URL ==============================" + accountsURL);
		// Overwrites any client already cached for this help desk.
		reportClient.put(zrHandler.getCurrentHelpdeskID(), reportClientTemp);
		return reportClientTemp;
	}
	
	/**
	 * Same steps as the access-key overload, but the client is built from client ID, secret and
	 * refresh token.
	 */
	public synchronized ReportClient initializeReportClient(String clientID,String clientSecret,String refreshToken, String serverURL,
									String accountsURL, boolean useProxy) throws Exception
	{
		ZRLogger.log(Level.INFO, "initializing report client...INSIDE ReportClientWrapper ");
		ReportClient reportClientTemp = new ReportClient(clientID,clientSecret,refreshToken);
		HashMap zrProxyDetails = zrHandler.getProxyDetails();
		ZRLogger.log(Level.INFO, "initializing report client useProxy ..."+useProxy);
		if (zrProxyDetails != null && useProxy) 
		{
			reportClientTemp.setProxy(
					(String) zrProxyDetails.get("HOST"),
					Integer.parseInt((String) zrProxyDetails.get("PORT")),
					(String) zrProxyDetails.get("USERNAME"),
					(String) zrProxyDetails.get("PASSWORD"), "BOTH");
		}
		reportClientTemp.setReportServerURL(serverURL);
		reportClientTemp.setIamServerURL(accountsURL);
		ZRLogger.log(Level.INFO, "Advanced Analytics Integ :::: Server URL ==============================" + serverURL);
		ZRLogger.log(Level.INFO, "Advanced Analytics Integ :::: URL ==============================" + accountsURL);
		reportClient.put(zrHandler.getCurrentHelpdeskID(), reportClientTemp);
		return reportClientTemp;
	}
	
	/**
	 * A null entry, whether never set or cleared by resetReportClient, triggers a rebuild from the
	 * current configuration.
	 */
	public synchronized ReportClient getReportClient() throws Exception
	{
		if (reportClient.get(zrHandler.getCurrentHelpdeskID()) == null)
		{
			boolean useProxy = Boolean.parseBoolean(ConfigurationInterface.getConfigDetails("USEPROXY"));
			String serverURL = ZRConfigurator.getInstance().getServerURL();
			String iamServerUrl = ZRConfigurator.getInstance().getAccountsURL();
			boolean isZROP = ConfigurationInterface.getInstance().isZROP();
			if(isZROP){
				String userAtKey = ConfigurationInterface.getConfigDetails("ATKey");
				return this.initializeReportClient(userAtKey, serverURL, iamServerUrl, useProxy);
			}
			else{
				// The credentials JSON must hold clientid, clientsecret and refreshtoken, or
				// getString throws.
				JSONObject credMap = zrHandler.getZROauthCredentials(ConfigurationInterface.getConfigDetails("CredentialID"),true);
				return this.initializeReportClient(credMap.getString("clientid"), credMap.getString("clientsecret"), credMap.getString("refreshtoken"), serverURL, iamServerUrl, useProxy);
			}
		}		
		return reportClient.get(zrHandler.getCurrentHelpdeskID());
	}
	
	public synchronized void resetReportClient() throws Exception{
		reportClient.put(zrHandler.getCurrentHelpdeskID(), null);
	}
	
	/**
	 * Uses its own ZRLog_ATKey and is not cached. Unlike the other builders, it skips the proxy
	 * when the details map is empty, and it sets no server URLs.
	 */
	ReportClient getReportClientOfLoggerDB(boolean useProxy) throws Exception 
	{
		String logAtKey = ConfigurationInterface.getConfigDetails("ZRLog_ATKey");
		HashMap logproxyDetails = zrHandler.getProxyDetails();
		ReportClient errorLogRC = new ReportClient(logAtKey);
		if (logproxyDetails != null && !logproxyDetails.isEmpty() && useProxy)
		{
			ZRLogger.log(Level.FINE, "Inside saving the zoho reports configuration Data, the method is saveZRConfigDetails");
			errorLogRC.setProxy((String) logproxyDetails.get("HOST"), 
					            Integer.parseInt((String) logproxyDetails.get("PORT")),
								(String) logproxyDetails.get("USERNAME"),
								(String) logproxyDetails.get("PASSWORD"), "BOTH");
		}
		return errorLogRC;

	}
	
	/**
	 * Builds a one-off client for the given settings without touching the cache or taking the
	 * lock.
	 */
	public ReportClient getInstantReportClient(String atKey, String serverURL, String accountURL, boolean useProxy) throws Exception 
	{
		ReportClient rc1 = new ReportClient(atKey);
		rc1.setReportServerURL(serverURL);

		rc1.setIamServerURL(accountURL);

		HashMap zrProxyDetails = zrHandler.getProxyDetails();

		if (zrProxyDetails != null && useProxy) 
		{
			rc1.setProxy(
					(String) zrProxyDetails.get("HOST"),
					Integer.parseInt((String) zrProxyDetails.get("PORT")),
					(String) zrProxyDetails.get("USERNAME"),
					(String) zrProxyDetails.get("PASSWORD"), "BOTH");
		}

		return rc1;
	}
	/**
	 * OAuth counterpart of the access-key builder above, also uncached.
	 */
	public ReportClient getInstantReportClient(String clientID,String clientSecret,String refreshToken, String serverURL, String accountURL, boolean useProxy) throws Exception{
		ReportClient rc1 = new ReportClient(clientID,clientSecret,refreshToken);
		rc1.setReportServerURL(serverURL);
		rc1.setIamServerURL(accountURL);
		HashMap zrProxyDetails = zrHandler.getProxyDetails();

		if (zrProxyDetails != null && useProxy) 
		{
			rc1.setProxy(
					(String) zrProxyDetails.get("HOST"),
					Integer.parseInt((String) zrProxyDetails.get("PORT")),
					(String) zrProxyDetails.get("USERNAME"),
					(String) zrProxyDetails.get("PASSWORD"), "BOTH");
		}
		return rc1;
	}
}
