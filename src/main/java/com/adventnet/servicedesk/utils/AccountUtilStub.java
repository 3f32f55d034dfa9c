package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The accounts of the help desk edition, which has none: no site, user, template or technician
 * belongs to an account, so every account look-up finds nothing. MSPFactory hands it out; the MSP
 * edition's own account utilities are not part of this program.
 */
public class AccountUtilStub
{
	private static final ThreadLocal<Long> THREAD_ACCOUNT = new ThreadLocal<Long>();

	public Long getMSPOrganization() throws Exception
	{
		return null;
	}

	public Long getAccountForSite(Long siteID) throws Exception
	{
		return null;
	}

	public Long getRequesterAccount(Long userID) throws Exception
	{
		return null;
	}

	public Long getMSPAccountId(String accountName) throws Exception
	{
		return null;
	}

	public String getAccountName(Long accountID) throws Exception
	{
		return null;
	}

	public Long getDefaultSiteForAccount(Long accountID) throws Exception
	{
		return null;
	}

	public Long getDefaultTemplateForAccount(Long accountID) throws Exception
	{
		return null;
	}

	public Map getAllAccounts() throws Exception
	{
		return new HashMap();
	}

	public ArrayList getUserAccounts(Long userID) throws Exception
	{
		return new ArrayList();
	}

	public Collection getUserSites(Long userID) throws Exception
	{
		return new ArrayList();
	}

	public Hashtable getAccManagersForAccount(Long accountID) throws Exception
	{
		return new Hashtable();
	}

	public HashMap getAccountTechs(Long accountID, Long userID) throws Exception
	{
		return new HashMap();
	}

	public HashMap getSitesForAccount(Long accountID) throws Exception
	{
		return new HashMap();
	}

	public HashMap getSitesForAccount(Long accountID, Long userID) throws Exception
	{
		return new HashMap();
	}

	public Map getSiteAccountList(Long[] accountIDs, boolean onlyActive, int limit, String siteName, boolean withSites) throws Exception
	{
		return new Hashtable();
	}

	/** No account exists, so none but the help desk's own ("0") can be the user's. */
	public boolean isUserAuthorizedForAccount(String accountID) throws Exception
	{
		return "0".equals(accountID);
	}

	/** The account that the current request works in, for the thread that serves it. */
	public Long getThreadLocalAccount()
	{
		return THREAD_ACCOUNT.get();
	}

	public void setThreadLocalAccount(Long accountID)
	{
		THREAD_ACCOUNT.set(accountID);
	}

	/** The map turned around: each value to its key. */
	public HashMap getValueKeyMap(HashMap keyValueMap)
	{
		HashMap valueKeyMap = new HashMap();
		for (Iterator it = keyValueMap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			valueKeyMap.put(entry.getValue(), entry.getKey());
		}
		return valueKeyMap;
	}
}
