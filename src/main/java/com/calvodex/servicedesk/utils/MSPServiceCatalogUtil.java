package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service catalog of the MSP edition (its SERVICECATALOG_UTIL): a service template's approval
 * settings and approvers, stage by stage, are kept for each account that uses it
 * (ServiceTemplateAccountConfig, ServiceTemplateAccountApprover); a template whose only settings are
 * those of account 0 follows one workflow for all accounts (the default workflow).
 */
public class MSPServiceCatalogUtil extends ServiceCatalogUtil
{
	private static MSPServiceCatalogUtil catalogUtil = null;

	public static synchronized MSPServiceCatalogUtil getInstance() throws Exception
	{
		ServiceCatalogUtil util = ServiceCatalogUtil.getInstance();
		if (util instanceof MSPServiceCatalogUtil) {
			return (MSPServiceCatalogUtil) util;
		}
		if (catalogUtil == null) {
			catalogUtil = new MSPServiceCatalogUtil();
		}
		return catalogUtil;
	}

	/** The templates configured for account 0 alone: those of the default workflow. */
	public List<Long> getTemplatesWithDefaultWorkflow() throws Exception
	{
		Map<Long, Boolean> onlyDefault = new HashMap<Long, Boolean>();
		for (Iterator it = DataAccess.get("ServiceTemplateAccountConfig", (Criteria) null).getRows("ServiceTemplateAccountConfig"); it.hasNext();) {
			Row row = (Row) it.next();
			Long templateId = (Long) row.get("TEMPLATEID");
			boolean isDefault = Long.valueOf(0L).equals(row.get("ACCOUNTID"));
			onlyDefault.put(templateId, isDefault && !Boolean.FALSE.equals(onlyDefault.get(templateId)));
		}
		List<Long> templates = new ArrayList<Long>();
		for (Map.Entry<Long, Boolean> entry : onlyDefault.entrySet()) {
			if (entry.getValue()) {
				templates.add(entry.getKey());
			}
		}
		return templates;
	}

	/** The account's approval settings of the template: who approves, notifications, technician assignment, its SLA. */
	public JSONObject getApprovalConfigurations(Long templateId, Long accountId) throws Exception
	{
		JSONObject config = new JSONObject();
		Row row = DataAccess.get("ServiceTemplateAccountConfig", getTemplateAccountCriteria("ServiceTemplateAccountConfig", templateId, accountId)).getFirstRow("ServiceTemplateAccountConfig");
		config.put("all_should_approve", row != null && Boolean.TRUE.equals(row.get("ALLSHOULDAPPROVE")));
		config.put("any_one_can_approve", row != null && Boolean.TRUE.equals(row.get("ANYCANAPPROVE")));
		config.put("approval_notification_on_create", row != null && Boolean.TRUE.equals(row.get("AUTOAPPROVALNOTIFICATION")));
		config.put("assign_tech_after_approve", row != null && Boolean.TRUE.equals(row.get("ASSIGNTECHAFTERAPPROVE")));
		config.put("sla", row == null || row.get("SLAID") == null ? JSONObject.NULL : new JSONObject().put("id", row.get("SLAID").toString()));
		return config;
	}

	/** The account's approvers of the template, stage by stage: each {"approvers": {"org_roles": [...], "users": [...]}}. */
	public JSONArray getSelectedApproversForServiceTemplate(Long templateId, Long accountId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ServiceTemplateAccountApprover"));
		query.addSelectColumn(Column.getColumn("ServiceTemplateAccountApprover", "*"));
		query.setCriteria(getTemplateAccountCriteria("ServiceTemplateAccountApprover", templateId, accountId));
		query.addSortColumn(new SortColumn(Column.getColumn("ServiceTemplateAccountApprover", "STAGE"), true));
		TreeMap<Integer, JSONObject> stages = new TreeMap<Integer, JSONObject>();
		for (Iterator it = DataAccess.get(query).getRows("ServiceTemplateAccountApprover"); it.hasNext();) {
			Row row = (Row) it.next();
			JSONObject approvers = stages.get(row.get("STAGE"));
			if (approvers == null) {
				approvers = new JSONObject().put("org_roles", new JSONArray()).put("users", new JSONArray());
				stages.put((Integer) row.get("STAGE"), approvers);
			}
			String approver = (String) row.get("APPROVER");
			if (approver.endsWith("_orgRoleId")) {
				approvers.getJSONArray("org_roles").put(new JSONObject().put("id", approver.substring(0, approver.length() - "_orgRoleId".length())));
			} else {
				approvers.getJSONArray("users").put(new JSONObject().put("id", approver));
			}
		}
		JSONArray levels = new JSONArray();
		for (JSONObject approvers : stages.values()) {
			levels.put(new JSONObject().put("approvers", approvers));
		}
		return levels;
	}

	/**
	 * Keeps the account's approval settings of the template and its approvers (approversMap:
	 * "Stage<n>Approval" to the stage's approvers, a user's id or an organization role's id with
	 * "_orgRoleId").
	 */
	public void updateConfigForServiceTemplate(String accountId, String templateId, Long slaId, Boolean autoApprovalNotification, Boolean allShouldApprove, Boolean anyCanApprove, Boolean assignTechAfterApprove, HashMap approversMap) throws Exception
	{
		Long template = Long.valueOf(templateId);
		Long account = Long.valueOf(accountId);
		DataAccess.delete(getTemplateAccountCriteria("ServiceTemplateAccountConfig", template, account));
		DataAccess.delete(getTemplateAccountCriteria("ServiceTemplateAccountApprover", template, account));
		DataObject dob = DataAccess.constructDataObject();
		Row config = new Row("ServiceTemplateAccountConfig");
		config.set("TEMPLATEID", template);
		config.set("ACCOUNTID", account);
		config.set("SLAID", slaId);
		config.set("AUTOAPPROVALNOTIFICATION", autoApprovalNotification);
		config.set("ALLSHOULDAPPROVE", allShouldApprove);
		config.set("ANYCANAPPROVE", anyCanApprove);
		config.set("ASSIGNTECHAFTERAPPROVE", assignTechAfterApprove);
		dob.addRow(config);
		for (Object key : approversMap.keySet()) {
			Integer stage = Integer.valueOf(key.toString().replace("Stage", "").replace("Approval", ""));
			for (String approver : (String[]) approversMap.get(key)) {
				Row row = new Row("ServiceTemplateAccountApprover");
				row.set("TEMPLATEID", template);
				row.set("ACCOUNTID", account);
				row.set("STAGE", stage);
				row.set("APPROVER", approver);
				dob.addRow(row);
			}
		}
		DataAccess.add(dob);
	}

	/** The user groups of the template's accounts (those the input's approval_accountid names, else the template's). */
	public JSONArray getAccountsUserGroups(Object templateID, JSONObject inputJson) throws Exception
	{
		List accounts = new ArrayList();
		if (inputJson != null && inputJson.has("approval_accountid")) {
			accounts.add(inputJson.getLong("approval_accountid"));
		} else if (templateID != null) {
			accounts.addAll(MSPDeskUtil.getInstance().getAccountsForTemplate(Long.valueOf(templateID.toString())));
		}
		return AccountUtil.getInstance().getUserGroupsForAccount((Long[]) accounts.toArray(new Long[0]));
	}

	/** The templates are asked for by a request's custom menu. */
	public boolean isFromRequestCustomMenu()
	{
		return MSPRequestTemplateQueryUtil.isMarked("isFromRequestCustomMenu");
	}

	private static Criteria getTemplateAccountCriteria(String table, Long templateId, Long accountId)
	{
		return new Criteria(Column.getColumn(table, "TEMPLATEID"), templateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(table, "ACCOUNTID"), accountId, QueryConstants.EQUAL));
	}
}
