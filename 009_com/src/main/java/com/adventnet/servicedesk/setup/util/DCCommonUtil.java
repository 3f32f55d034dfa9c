package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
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
	 * The edition of the Desktop Central licence that the server last sent (DESKTOPCENTRAL /
	 * DC_LICENSE in the global settings, "TOOLSADDON" for one); "" when none was sent.
	 */
	public String getDCLicense() throws Exception
	{
		String license = GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_LICENSE", DCUtil.DESKTOPCENTRAL);
		return license == null ? "" : license;
	}
}
