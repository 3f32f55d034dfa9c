package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.util.HashMap;
import java.util.Properties;

/**
 * The Desktop Central plugin's view of the integration: the integrated server's details and the
 * domain of the help desk user it signs in.
 */
public class DCPluginUtil
{
	private static DCPluginUtil instance = null;

	public static synchronized DCPluginUtil getInstance()
	{
		if (instance == null)
		{
			instance = new DCPluginUtil();
		}
		return instance;
	}

	/**
	 * The integrated Desktop Central server's details (APPURL, APIKEY, ...); empty when it is not integrated.
	 */
	public Properties getDCProductDetails()
	{
		HashMap map = ApplicationsUtil.getInstance().getProductDetails();
		Properties props = map == null ? null : (Properties) map.get(DCUtil.DC_SERVICE_NAME);
		return props == null ? new Properties() : props;
	}

	/**
	 * The domain of the help desk login, as the plugin signs the user in.
	 */
	public String getLoginUserDomainName(Long loginID) throws Exception
	{
		return ServiceDeskUtil.getInstance().getDomainNameForUserId(loginID);
	}
}
