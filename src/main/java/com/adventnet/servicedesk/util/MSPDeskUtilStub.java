package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * The MSP desk utilities of the help desk edition, where no request, user, site or purchase order
 * belongs to an account: account look-ups find nothing, account scoping adds no criteria and
 * per-account settings defer to the help desk's. MSPFactory hands it out; the MSP edition's own
 * utilities are not part of this program.
 */
public class MSPDeskUtilStub
{
	public Long getWOAccountId(Long workOrderID) throws Exception
	{
		return null;
	}

	public Long getPOAccountId(Long purchaseOrderID) throws Exception
	{
		return null;
	}

	public Long getAccountIdForEmailAddresses(String addresses) throws Exception
	{
		return null;
	}

	public Long getAccountIdForRequester(String address) throws Exception
	{
		return null;
	}

	public Long getAccountIdForLoginName(String loginName, String domain) throws Exception
	{
		return null;
	}

	public String getAccountURLForLoginName(String loginName, String domain) throws Exception
	{
		return "";
	}

	public Long getAccountManagersRoleId() throws Exception
	{
		return null;
	}

	/** No account-specific sender: the mail goes from the help desk's address. */
	public HashMap getMSPSenderInfo(Long userID) throws Exception
	{
		return null;
	}

	public HashMap getMSPSenderInfo(String toAddress, String ccAddress) throws Exception
	{
		return null;
	}

	/** No account-specific notification text: the help desk's template applies. */
	public String getNotificationContent(String notificationType, com.adventnet.ds.query.Column column, Long accountID) throws Exception
	{
		return null;
	}

	public Criteria getAccessibleProjectsCriteria(Long userID, String tableName) throws Exception
	{
		return null;
	}

	public Criteria getAllowedProjectMembersCriteria(Long projectID) throws Exception
	{
		return null;
	}

	public Criteria getAllowedProjectTemplateMembersCriteria(Long projectTemplateID) throws Exception
	{
		return null;
	}

	public Map getQueuesForSite(Long siteID) throws Exception
	{
		return new HashMap();
	}

	public Map getUserSites(Long userID) throws Exception
	{
		return new HashMap();
	}

	public List<Long> getTechReferSites(Long userID, int referType) throws Exception
	{
		return new ArrayList<Long>();
	}

	public List<Long> getTechAccountReferSites(Long userID, int referType) throws Exception
	{
		return new ArrayList<Long>();
	}

	/** The requesters to notify: all of them, as no account narrows them. */
	public ArrayList getMSPUsers(Long announcementID, EntityBeanObject announcement, ArrayList requesters, ArrayList usersToNotify) throws Exception
	{
		return requesters;
	}

	/** The same user: no account keeps a user of the same name per site. */
	public Long getUserIdForUserNameSite(Long userID, String userName, Long siteID) throws Exception
	{
		return userID;
	}

	public long getUnassignedDepartmentForSite(long siteID) throws Exception
	{
		return -1L;
	}

	public boolean isNotificationEnabled(String notificationType, Long accountID) throws Exception
	{
		return false;
	}

	public boolean isSurveyLoginInvalid(long userID, HttpServletRequest request) throws Exception
	{
		return false;
	}

	public boolean isTFA_ApplicableforUser(Long userID) throws Exception
	{
		return true;
	}

	public boolean validateChangeAccountAndCAB(Long changeAccountID, Long cabID) throws Exception
	{
		return true;
	}

	public void handleConfigurationImport(Properties configuration) throws Exception
	{
	}

	/** No survey rule field is an account's: no column. */
	public com.adventnet.ds.query.Column getSurveyRuleCrit(int prop) throws Exception
	{
		return null;
	}

	/** No account scoping of the survey's tickets. */
	public void createSelectQueryForSCP(com.adventnet.ds.query.SelectQueryImpl query) throws Exception
	{
	}
}
