package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The solution topic groups (KB_TopicGroup) of the support center edition: each of an account, or of
 * none (account 0: the provider's own).
 */
public class SCPTopicUtil
{
	private static SCPTopicUtil topicUtil = null;

	public static synchronized SCPTopicUtil getInstance()
	{
		if (topicUtil == null) {
			topicUtil = new SCPTopicUtil();
		}
		return topicUtil;
	}

	public String getTopicGroupNameForId(Long topicGroupId) throws Exception
	{
		Row group = DataAccess.get("KB_TopicGroup", new Criteria(Column.getColumn("KB_TopicGroup", "TOPICGROUPID"), topicGroupId, QueryConstants.EQUAL)).getFirstRow("KB_TopicGroup");
		return group == null ? null : (String) group.get("GROUPNAME");
	}

	/** The account's topic groups by id: their names (account 0: those of no account). */
	public HashMap getTopicGroupsForAccount(Long accountId) throws Exception
	{
		Criteria crit = new Criteria(Column.getColumn("KB_TopicGroup", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
		if (accountId == null || accountId == 0L) {
			crit = crit.or(new Criteria(Column.getColumn("KB_TopicGroup", "ACCOUNTID"), null, QueryConstants.EQUAL));
		}
		HashMap groups = new LinkedHashMap();
		for (Iterator it = DataAccess.get("KB_TopicGroup", crit).getRows("KB_TopicGroup"); it.hasNext();) {
			Row group = (Row) it.next();
			groups.put(group.get("TOPICGROUPID"), group.get("GROUPNAME"));
		}
		return groups;
	}
}
