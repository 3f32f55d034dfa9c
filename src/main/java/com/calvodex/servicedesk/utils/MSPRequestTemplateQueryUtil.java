package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

/**
 * The request templates' queries of the MSP edition (its REQUESTTEMPLATEQUERY_UTIL): templates are of
 * the account that the thread works in (MSPThreadLocal "1"; "0": all accounts), and where the thread's
 * work asks for them (marked in MSPThreadLocal: isFromBR, isFromReorder, isFromPMTask,
 * isFromRequestCustomMenu) tells which of them.
 */
public class MSPRequestTemplateQueryUtil extends RequestTemplateQueryUtil
{
	private static MSPRequestTemplateQueryUtil queryUtil = null;

	public static synchronized MSPRequestTemplateQueryUtil getInstance() throws Exception
	{
		RequestTemplateQueryUtil util = RequestTemplateQueryUtil.getInstance();
		if (util instanceof MSPRequestTemplateQueryUtil) {
			return (MSPRequestTemplateQueryUtil) util;
		}
		if (queryUtil == null) {
			queryUtil = new MSPRequestTemplateQueryUtil();
		}
		return queryUtil;
	}

	/** The account of the thread's work, "0" when it names none. */
	public String getThreadLocalAccountID()
	{
		Object accountId = MSPThreadLocal.get().get("1");
		return accountId == null ? "0" : accountId.toString();
	}

	/** The templates are asked for by a business rule. */
	public static boolean isFromBR()
	{
		return isMarked("isFromBR");
	}

	/** The templates are asked for to be reordered. */
	public static boolean isFromReorder()
	{
		return isMarked("isFromReorder");
	}

	/** The templates are asked for by a preventive maintenance task. */
	public boolean isFromPMTask()
	{
		return isMarked("isFromPMTask");
	}

	/** The templates are asked for by a request's custom menu. */
	public boolean isFromRequestCustomMenu()
	{
		return isMarked("isFromRequestCustomMenu");
	}

	static boolean isMarked(String key)
	{
		return "true".equals(MSPThreadLocal.get().get(key));
	}
}
