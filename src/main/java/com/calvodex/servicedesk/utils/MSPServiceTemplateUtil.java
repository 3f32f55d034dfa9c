package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service templates of the MSP edition (its SERVICETEMPLATE_UTIL): the approvers an account's
 * approvals may name, and the SLAs of a template that a request of an account may take (an SLA
 * association mapped to accounts, SC_TemplateSLAAssociationAcc_Mapping, is only theirs).
 */
public class MSPServiceTemplateUtil extends ServiceTemplateUtil
{
	private static MSPServiceTemplateUtil templateUtil = null;

	public static synchronized MSPServiceTemplateUtil getInstance() throws Exception
	{
		ServiceTemplateUtil util = ServiceTemplateUtil.getInstance();
		if (util instanceof MSPServiceTemplateUtil) {
			return (MSPServiceTemplateUtil) util;
		}
		if (templateUtil == null) {
			templateUtil = new MSPServiceTemplateUtil();
		}
		return templateUtil;
	}

	/** The technicians of the account (of every account for account 0), as id and name objects. */
	public JSONArray getAccountApprovers(Long accountId) throws Exception
	{
		Long[] accounts = accountId == null || accountId == 0L ? AccountUtil.getInstance().getAllAccounts().keySet().toArray(new Long[0]) : new Long[] {accountId};
		JSONArray approvers = new JSONArray();
		for (Map.Entry<Long, String> tech : AccountUtil.getInstance().getAccountTechs(accounts, null).entrySet()) {
			approvers.put(new JSONObject().put("id", tech.getKey().toString()).put("name", tech.getValue()));
		}
		return approvers;
	}

	/**
	 * Whether the SLA association is of the template and open to the request's account (that of its
	 * site, else of its requester): one mapped to no account is open to all.
	 */
	public boolean validateRequestSLAAssociation(Long associationId, Long templateId, Long requesterId, Long siteId) throws Exception
	{
		Row association = DataAccess.get("SC_TemplateSLAAssociation", new Criteria(Column.getColumn("SC_TemplateSLAAssociation", "ID"), associationId, QueryConstants.EQUAL)).getFirstRow("SC_TemplateSLAAssociation");
		if (association == null || (templateId != null && !templateId.equals(association.get("TEMPLATEID")))) {
			return false;
		}
		DataObject mappings = DataAccess.get("SC_TemplateSLAAssociationAcc_Mapping", new Criteria(Column.getColumn("SC_TemplateSLAAssociationAcc_Mapping", "ASSOCIATIONID"), associationId, QueryConstants.EQUAL));
		if (mappings.isEmpty()) {
			return true;
		}
		Long accountId = siteId != null ? AccountUtil.getInstance().getAccountForSite(siteId) : AccountUtil.getInstance().getRequesterAccount(requesterId);
		for (Iterator it = mappings.getRows("SC_TemplateSLAAssociationAcc_Mapping"); it.hasNext();) {
			if (((Row) it.next()).get("ACCOUNTID").equals(accountId)) {
				return true;
			}
		}
		return false;
	}
}
