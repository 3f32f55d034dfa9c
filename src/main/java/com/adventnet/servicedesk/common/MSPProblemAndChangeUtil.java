package com.adventnet.servicedesk.common;

import com.adventnet.mspdesk.util.AccountUtil;

/**
 * Problems and changes in the managed service providers' edition: who may approve a change of an
 * account.
 */
public class MSPProblemAndChangeUtil
{
	private static MSPProblemAndChangeUtil mspProblemAndChangeUtil = null;

	public static MSPProblemAndChangeUtil getInstance()
	{
		if (mspProblemAndChangeUtil == null) {
			mspProblemAndChangeUtil = new MSPProblemAndChangeUtil();
		}
		return mspProblemAndChangeUtil;
	}

	/**
	 * Whether the user may sit on the approval board of a change of the account: a user of that
	 * account or of the provider's own organization; any user for a change of no account.
	 */
	public boolean isEligibleUserForAccountCAB(Long userID, Long accountID) throws Exception
	{
		if (accountID == null) {
			return true;
		}
		AccountUtil accountUtil = AccountUtil.getInstance();
		java.util.ArrayList<Long> userAccounts = accountUtil.getUserAccounts(userID);
		return userAccounts.contains(accountID) || userAccounts.contains(accountUtil.getMSPOrganization());
	}
}
