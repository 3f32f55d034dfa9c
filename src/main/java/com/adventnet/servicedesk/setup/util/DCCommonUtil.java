package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class DCCommonUtil
{
	private static DCCommonUtil instance = null;

	public static synchronized DCCommonUtil getInstance()
	{
		if (instance == null)
		{
			instance = new DCCommonUtil();
		}
		return instance;
	}

	/**
	 * Opens (without sending) a connection to the Desktop Central server with the given content type.
	 */
	public URLConnection createSDPURLConnection(URL url, String contentType, boolean doInput, boolean doOutput, boolean useCaches) throws IOException
	{
		URLConnection conn = url.openConnection();
		if (contentType != null)
		{
			conn.setRequestProperty("Content-Type", contentType);
		}
		conn.setDoInput(doInput);
		conn.setDoOutput(doOutput);
		conn.setUseCaches(useCaches);
		return conn;
	}

	/**
	 * The Desktop Central server's XML reply as a DOM; null when it can't be parsed.
	 */
	public Document createDocument(InputStream inputStream)
	{
		return DCUtil.getInstance().createDocument(inputStream);
	}

	/**
	 * True when Desktop Central is integrated and the help desk runs in its plugin mode.
	 */
	public boolean isDCSeverAndPluginEnabled() throws Exception
	{
		return "true".equalsIgnoreCase(DCUtil.getDCPluginOption()) && ApplicationsUtil.getInstance().isProductIntegrated(DCUtil.DC_SERVICE_NAME);
	}

	/**
	 * The oldest Desktop Central build this help desk works with.
	 */
	public int getDCCompatableBuildNumber()
	{
		return DCUtil.DC_COMPATABLE_BUILD_NUMBER;
	}

	/**
	 * Sends the request; true when the server answers 200.
	 */
	public boolean getResponseStatus(HttpClient httpClient, PostMethod method) throws Exception
	{
		return httpClient.executeMethod(method) == HttpStatus.SC_OK;
	}

	/**
	 * The edition of the integrated Desktop Central's licence as last stored (DESKTOPCENTRAL,
	 * DC_LICENSE), which shapes its menus here; empty when none is stored.
	 */
	public String getDCLicense() throws Exception
	{
		String license = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_LICENSE");
		return license == null ? "" : license;
	}

	/**
	 * The integrated Desktop Central server's servlet that the plugin's requests go to.
	 */
	public String getDCPluginServletURL() throws Exception
	{
		return ApplicationsUtil.getInstance().getServletURL(DCUtil.DC_SERVICE_NAME);
	}

	/**
	 * The URL with the parameter added (URL-encoded); as it is for a null or "null" value.
	 */
	public String addRequestParameter(String url, String paramName, String paramValue) throws Exception
	{
		return DCUtil.getInstance().addRequestParameter(url, paramName, paramValue);
	}

	/**
	 * The Desktop Central path for a request's computer: as given, and for a managed service
	 * provider with the request's account (customerName), whose computers Desktop Central keeps
	 * apart.
	 */
	public String getServletURL(String servletURL, long requestId) throws Exception
	{
		if (!ServiceDeskUtil.isMSPLicense())
		{
			return servletURL;
		}
		return addRequestParameter(servletURL, "customerName", getAccountName(String.valueOf(requestId)));
	}

	/** As getServletURL, for an asset's page: for a managed service provider with the workstation. */
	public String getServletURLForAsset(String url, long workstationId) throws Exception
	{
		if (!ServiceDeskUtil.isMSPLicense())
		{
			return url;
		}
		return addRequestParameter(url, "workstationId", String.valueOf(workstationId));
	}

	/** The computer's status in the help desk as Desktop Central reports it (Customer_ID_isnotassociated, for one). */
	public String getSDPStatus(String sdpStatus)
	{
		return sdpStatus == null ? "" : sdpStatus.trim();
	}

	/** The name of the account the request belongs to. */
	public String getAccountName(String requestId) throws Exception
	{
		Long accountId = MSPFactory.getMSPDeskUtil().getWOAccountId(Long.valueOf(requestId));
		return accountId == null ? null : MSPFactory.getAccountUtil().getAccountName(accountId);
	}

	/** The body of a computer operation (wake on LAN) for Desktop Central: the computer and the request. */
	public String setDCRequestBody(String requestId, String resourceId)
	{
		return new JSONObject().put("resource_ids", new JSONArray().put(resourceId)).put("sdp_ticket_id", requestId).toString();
	}

	/** The Desktop Central server's build number. */
	public int getDCBuildNumber() throws Exception
	{
		return DCUtil.getInstance().getDCBuildNumber();
	}

	/** The Desktop Central server's build is at least the given one. */
	public boolean checkDCBuildCompatability(int buildNumber) throws Exception
	{
		return getDCBuildNumber() >= buildNumber;
	}

	/** A computer of a request is checked against its account only for a managed service provider. */
	public Boolean needMspCheck(long requestId, Long workstationId)
	{
		return ServiceDeskUtil.isMSPLicense() && workstationId != null;
	}

	/** Whether Desktop Central takes the stored API key, for the page (isValidAPIKey: "true", "false" or null). */
	public void validateAPIKey(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		request.setAttribute("isValidAPIKey", DCUtil.getInstance().requestValidateAPIKey());
	}

	/** A setting of the Desktop Central integration (DESKTOPCENTRAL in the global settings; dc.servicepack, for one). */
	public String getValue(String key) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(key, DCUtil.DESKTOPCENTRAL);
	}

	private boolean postToDC(String action, Map<String, String> parameters) throws Exception
	{
		String url = ApplicationsUtil.getInstance().getServletURL(DCUtil.DC_SERVICE_NAME);
		PostMethod method = new PostMethod(url);
		method.addParameter("action", action);
		method.addParameter("apiKey", ApplicationsUtil.getInstance().getAppAPIKeyValue(DCUtil.DC_SERVICE_NAME));
		for (Map.Entry<String, String> parameter : parameters.entrySet())
		{
			DCUtil.getInstance().addRequestParameter(method, parameter.getKey(), parameter.getValue());
		}
		try
		{
			return getResponseStatus(new HttpClient(), method);
		}
		finally
		{
			method.releaseConnection();
		}
	}

	/** Sends Desktop Central the mail server settings given on the settings page; true when it took them. */
	public boolean updateMailServerSettings(HttpServletRequest request) throws Exception
	{
		Map<String, String> parameters = new java.util.LinkedHashMap<String, String>();
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			if (!name.startsWith("syncToDC") && !name.startsWith("syncDataToDC"))
			{
				parameters.put(name, request.getParameter(name));
			}
		}
		return postToDC("updateMailServerSettings", parameters);
	}

	/** Sends Desktop Central every site of the help desk (id and name); true when it took them. */
	public boolean syncronizeAllSitestoDC(HttpServletRequest request) throws Exception
	{
		JSONArray sites = new JSONArray();
		for (Iterator it = ServiceDeskUtil.getInstance().getAllSite().entrySet().iterator(); it.hasNext();)
		{
			Map.Entry site = (Map.Entry) it.next();
			sites.put(new JSONObject().put("id", site.getKey()).put("name", site.getValue()));
		}
		Map<String, String> parameters = new java.util.LinkedHashMap<String, String>();
		parameters.put("sites", sites.toString());
		return postToDC("syncSites", parameters);
	}
}
