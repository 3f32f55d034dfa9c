package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;

/**
 * The edition's account, billing and MSP desk utilities. The MSP edition's own utilities are not part
 * of this program, so the help desk edition's are handed out.
 */
public class MSPFactory
{
	private static final AccountUtilStub ACCOUNT_UTIL = new AccountUtilStub();
	private static final MSPBillingUtilStub BILLING_UTIL = new MSPBillingUtilStub();
	private static final MSPDeskUtilStub DESK_UTIL = new MSPDeskUtilStub();

	public static AccountUtilStub getAccountUtil()
	{
		return ACCOUNT_UTIL;
	}

	public static MSPBillingUtilStub getMSPBillingUtil()
	{
		return BILLING_UTIL;
	}

	public static MSPDeskUtilStub getMSPDeskUtil()
	{
		return DESK_UTIL;
	}

	/** The projects' accounts of the MSP edition. */
	public static MSPProjectUtil getMSPProjectConfigUtil()
	{
		return MSPProjectUtil.getInstance();
	}
}
