package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The edition's account, billing and MSP desk utilities: the classes that the edition's util classes
 * name (ACCOUNT_UTIL, MSPDESK_UTIL, MSPBILLING_UTIL: conf/util-classes-msp.properties under the MSP
 * or SCP licence), else the help desk edition's, which has no accounts or contracts.
 */
public class MSPFactory
{
	private static final Logger LOGGER = Logger.getLogger(MSPFactory.class.getName());

	private static final AccountUtilStub ACCOUNT_UTIL = new AccountUtilStub();
	private static final MSPBillingUtilStub BILLING_UTIL = new MSPBillingUtilStub();
	private static final MSPDeskUtilStub DESK_UTIL = new MSPDeskUtilStub();

	public static AccountUtilStub getAccountUtil()
	{
		return (AccountUtilStub) getEditionUtil("ACCOUNT_UTIL", ACCOUNT_UTIL);
	}

	public static MSPBillingUtilStub getMSPBillingUtil()
	{
		return (MSPBillingUtilStub) getEditionUtil("MSPBILLING_UTIL", BILLING_UTIL);
	}

	public static MSPDeskUtilStub getMSPDeskUtil()
	{
		return (MSPDeskUtilStub) getEditionUtil("MSPDESK_UTIL", DESK_UTIL);
	}

	/** The projects' accounts of the MSP edition. */
	public static MSPProjectUtil getMSPProjectConfigUtil()
	{
		return MSPProjectUtil.getInstance();
	}

	private static Object getEditionUtil(String key, Object helpDeskUtil)
	{
		try
		{
			Object util = ServiceDeskUtil.getUtilClassInstance(key, null);
			return util != null ? util : helpDeskUtil;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The edition's class for " + key + " could not be made", e);
			return helpDeskUtil;
		}
	}
}
