/*
 * Adds account scoping to the base notification flow when isSCPLicense() is false. A lazily
 * created shared instance narrows notification-rule queries to the request's account. Before IM
 * notifications are delegated, it appends the matching account definition to a copy of the
 * workorder. It also turns recipient rows into a display string, resolving each address to a user
 * name or to a name from MailAPI.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;

import java.util.Iterator;

public class MSPNotificationUtil extends NotificationUtil{
	private static MSPNotificationUtil mspNotificationUtil=null;
	
	/**
	 * Synchronized, so threads racing on the first call still share one instance.
	 */
	public static synchronized MSPNotificationUtil getInstance() throws Exception {
		if (mspNotificationUtil==null) {
			mspNotificationUtil = new MSPNotificationUtil();
		}
		return mspNotificationUtil;
	}
	@Override
	protected SelectQueryImpl getModuleQuery(String module, Long requestID, String notificationType) throws Exception {
		SelectQueryImpl sql = super.getModuleQuery(module, requestID, notificationType);
		// Narrowing applies only under the non-SCP license, with a known request, and for rules
		// other than the technician update rule, which keeps the base query as is.
		if(!ServiceDeskUtil.getInstance().isSCPLicense() && requestID!=null && !"Auto_IM_RequestUpdated_Technician".equals(notificationType)){
			Criteria criteria = sql.getCriteria();
			sql.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "*"));
			// The inner join drops rules with no account mapping row, so only rules mapped to an
			// account can match from here on.
			sql.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] { "NOTIFICATIONCONTENTID" },new String[] { "NOTIFICATIONID" },Join.INNER_JOIN));
			// The request's own account is the filter, so a rule mapped to accounts A and B
			// matches a request of account B but not one of account C.
			criteria = criteria.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), MSPDeskUtil.getInstance().getWOAccountId(requestID), QueryConstants.EQUAL));
			sql.setCriteria(criteria);
		}
		return sql;
	}
	
	@Override
	public Long sendIMNotification(DataObject workorderDo, Long editorId, String  notificationType) throws Exception {
		// The copy takes the appended account rows, leaving the caller's workorder object as it
		// was.
		DataObject woDO = (DataObject) workorderDo.clone();
		if(!ServiceDeskUtil.getInstance().isSCPLicense()){
			Long accountID=null;
			AccountUtil accUtil=AccountUtil.getInstance();
			// Rule types in NOTIFYLIST take the account of the request's site, and every other
			// type takes the editor's requester account; without a WorkOrder table accountID stays
			// null and is passed on as is.
			if(MSPDefaultConfigAction.NOTIFYLIST.contains(notificationType)){ //account of the request's site for these notify rules.
				if(woDO.containsTable("WorkOrder")){
					Long siteID=(Long) woDO.getFirstValue("WorkOrder","SITEID");
					accountID=accUtil.getAccountForSite(siteID);
				}
			}else{
				accountID=accUtil.getRequesterAccount(editorId);
			}
			DataObject accountDO= accUtil.getAccountDefinitionDO(accountID);
			woDO.append(accountDO);
		}
		return super.sendIMNotification(woDO, editorId, notificationType);
	}
	
	/**
	 * Builds a comma-separated list of escaped "name&lt;email&gt;" entries for rows matching id
	 * and field, e.g. "A&lt;a@x&gt;,B&lt;b@x&gt;". Returns an empty string when no row matches.
	 */
	public String getRecipientsAddress(String tableName, String field,
			String columnName, Long id) throws Exception {

		Criteria criteria = new Criteria(Column.getColumn(tableName, columnName),
				id, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "TO_CC_BCC"),
				field, QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(tableName, criteria);
		Iterator itr = dob.getRows(tableName);
		StringBuffer emailAddrss = new StringBuffer();
		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			if (emailAddrss.length() > 0) {
				emailAddrss.append(",");
			}
			String email = row.getString("RECIPIENT_EMAIL");
			String emailAddresswithName = getSenderNameForEmailAddress(email);
			emailAddresswithName = emailAddresswithName + "&lt;"+ email + "&gt;";
			emailAddrss.append(emailAddresswithName);
		}
		return emailAddrss.toString();
	}
	/**
	 * getRecipientsAddress calls this for each recipient to get the text placed before the
	 * bracketed address.
	 */
	private String getSenderNameForEmailAddress(String emailAddress)throws Exception{
		String name = "";
		Long userid = UserAdminUtil.getInstance().getUserId(emailAddress);
		name = ServiceDeskUtil.getInstance().getUserName(userid);
		// Only addresses with no user name fall back to MailAPI, which is given "Not Provided" as
		// its second argument.
		if (name == null) {
		name = MailAPI.getInstance().getSendersName(emailAddress,	"Not Provided");
		}
		return name;
	}
}
