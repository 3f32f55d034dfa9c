package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.io.InputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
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
}
