/*
 * Salesforce helpers built on IntegrationUtil's parameter store under the "SalesForceCRM" key.
 * accessTokenGeneratorSalesForce gets a token by the password grant. It saves the token as the
 * Authorization param and the instance query URL as the data source URL. getSalesForceOrgName
 * sends both in a query for the organization name. constructQuery builds a select statement from
 * property values and stores it as a module's "q" param. getInstance exposes a single shared
 * instance, though the methods are static.
 */
package com.calvodex.integrations;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class SalesForceIntegrationUtil extends IntegrationUtil
{

	private static SalesForceIntegrationUtil integUtil = new SalesForceIntegrationUtil();

	private static Logger	logger		=	Logger.getLogger(SalesForceIntegrationUtil.class.getName());
	
	public static SalesForceIntegrationUtil getInstance()
	{
		return integUtil;
	}
	
	@SuppressWarnings("deprecation")
	public static String getSalesForceOrgName()
	{
		// Returns null on any failure; the exception is printed, not thrown.
		String orgName = null; 
		logger.fine("Retreiving SalesForce orgname");
		try
		{
			String url = getDataSourceParam("SalesForceCRM", "Account","URL");
			url = url+"?q=SELECT+Name+FROM+Organization";
			GetMethod urlConnection = new GetMethod(url);
			urlConnection.setRequestHeader("Authorization",getParam("SalesForceCRM", "Authorization"));
			urlConnection.setRequestHeader("Accept","application/json");
			HttpClient client = new HttpClient();
			client.executeMethod(urlConnection);
			String response = urlConnection.getResponseBodyAsString();
			JSONObject respJSON = new JSONObject(response);
			JSONArray orgInfo = (JSONArray)respJSON.get("records");
			// An empty records array throws here, so the method returns null.
			JSONObject org = (JSONObject)orgInfo.get(0);
			orgName = org.getString("Name");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return orgName;
	}
	
	public static void accessTokenGeneratorSalesForce() throws Exception
	{
		logger.info("inside to generate Authorization for is SalesForce.");
		String username = getParam("SalesForceCRM", "usernameSF");
		String password = getParam("SalesForceCRM", "passwordSF");
		String clientId = getParam("SalesForceCRM", "consumer_key");
		String clientSecret = getParam("SalesForceCRM", "consumer_secret");
		String userSecret = getParam("SalesForceCRM", "accesstokenSF");
		
		String environment = "https://login.salesforce.com";
		String tokenUrl = environment + "/services/oauth2/token";
		JSONObject authResponse = null;
		
		String content = "grant_type=password&client_id="+URLEncoder.encode(clientId, "UTF-8")+"&client_secret="+URLEncoder.encode(clientSecret, "UTF-8")+"&username="
				+URLEncoder.encode(username, "UTF-8")+"&password="+URLEncoder.encode(password+userSecret, "UTF-8");
		// The credentials travel in the query string of the POST, not in a request body.
		tokenUrl = tokenUrl + "?" + content;
		HttpURLConnection urlConnection = getHttpURLConnection("POST", tokenUrl, "application/json");
		urlConnection.connect();
		String response = getResponseBodyAsString(urlConnection);
		// Any response lacking the text access_token raises the config error, so the caller sees
		// the failure.
		if(response.indexOf("access_token") != -1)
		{
			authResponse = new JSONObject(response);
		}
		else
		{
			throw new Exception ("Do check the SalesForce Integeration config, Failed to generate accessToken ");
		}
		
		String accessToken = authResponse.getString("access_token");
		// The "OAuth " prefix lets the stored value go straight into an Authorization header, as
		// getSalesForceOrgName uses it.
		accessToken = "OAuth " + accessToken;
		String instanceUrl = authResponse.getString("instance_url");
		instanceUrl = instanceUrl + "/services/data/v42.0/query";
		saveParam("SalesForceCRM", "Authorization", accessToken);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("URL", instanceUrl);
		updateDataSourceParam("SalesForceCRM", null, param);
		logger.info("Authorization for is SalesForce success.");
	}
	
	public static void constructQuery(Properties properties, String module) throws Exception {
		
		String queryContent = "";
		// Property values are joined with commas in the Set's iteration order. Example: with
		// "Name,Email" built, a further "Email" matches ",Email" and is not added again.
		for (String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key);
			if(queryContent.indexOf(" "+value+",") == -1 && queryContent.indexOf(","+value+",") == -1 && queryContent.indexOf(","+value+"") == -1 ) 
			{
				if(queryContent.isEmpty())
				{
					queryContent=value;
				}
				else{
					queryContent=queryContent+","+value;
				}
			}
		}
		String query=generateQuery(queryContent,module);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("q", query);
		updateDataSourceParam("SalesForceCRM", module, param);
		
	}

	/**
	 * "Account" selects accounts whose parent name is null, sorted by name and Id; any other
	 * module selects contacts. Id is always appended, and $lastSyncTime stays in the text as
	 * written.
	 */
	private static String  generateQuery(String queryContent, String module) {
		
		String query=null;
		
		if("Account".equals(module))
		{
			query="Select "+queryContent+" , Id FROM Account WHERE Parent.Name = null and LastModifiedDate > $lastSyncTime ORDER BY Name ASC NULLS FIRST, Id ASC NULLS FIRST";
		}
		
		else{
				query="Select "+queryContent+" , Id FROM Contact WHERE LastModifiedDate > $lastSyncTime " ;
		}
		
		return query ;
	}
}
