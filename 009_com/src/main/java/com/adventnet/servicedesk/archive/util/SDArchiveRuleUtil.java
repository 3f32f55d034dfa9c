package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The exception rules of the requests' archiving (Archive_Exceptions: a rule on a field of the
 * request, a condition and the values, comma separated) as criteria on the requests.
 */
public class SDArchiveRuleUtil
{
	private static SDArchiveRuleUtil instance = null;

	public static synchronized SDArchiveRuleUtil getInstance()
	{
		if (instance == null)
		{
			instance = new SDArchiveRuleUtil();
		}
		return instance;
	}

	/**
	 * The rule's criteria: SUBJECT the request's title, DESCRIPTION its description,
	 * REQUESTER_EMAIL its requester's mail address, TO_EMAIL and CC_EMAIL the addresses it was
	 * sent to, any other rule the request's additional field of that name. The table each needs
	 * joined is added to tablesToJoin.
	 */
	public Criteria getCriteria(String ruleCriteria, String matchCriteria, String selectData, Hashtable tablesToJoin) throws Exception
	{
		Column column;
		if ("SUBJECT".equals(ruleCriteria))
		{
			column = Column.getColumn("WorkOrder", "TITLE");
		}
		else if ("DESCRIPTION".equals(ruleCriteria))
		{
			column = Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION");
		}
		else if ("REQUESTER_EMAIL".equals(ruleCriteria))
		{
			column = Column.getColumn("AaaContactInfo", "EMAILID");
		}
		else if ("TO_EMAIL".equals(ruleCriteria) || "CC_EMAIL".equals(ruleCriteria))
		{
			column = Column.getColumn("WorkOrder_Recipients", "RECIPIENT_EMAIL");
		}
		else
		{
			column = Column.getColumn("WorkOrder_Fields", ruleCriteria);
		}
		tablesToJoin.put(column.getTableAlias(), column.getTableAlias());
		Criteria criteria = getStringCriteria(column, new StringUtil().makeVector(selectData, ","), matchCriteria, getComparator(matchCriteria));
		if ("TO_EMAIL".equals(ruleCriteria) || "CC_EMAIL".equals(ruleCriteria))
		{
			criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"), "TO_EMAIL".equals(ruleCriteria) ? "TO" : "CC", QueryConstants.EQUAL));
		}
		return criteria;
	}

	/**
	 * The column's criteria for the values: IS and IS_NOT match a value whole, CONTAIN and
	 * D_N_CONTAIN anywhere in the column, BEGINS at its start, ENDS at its end (case ignored). A
	 * positive condition holds for any of the values, a negative one for none of them.
	 */
	public Criteria getStringCriteria(Column column, Vector dataVector, String condition, int comparator) throws Exception
	{
		Criteria criteria = null;
		boolean negative = "IS_NOT".equals(condition) || "D_N_CONTAIN".equals(condition);
		for (Object data : dataVector)
		{
			String value = data.toString().trim();
			if ("CONTAIN".equals(condition) || "D_N_CONTAIN".equals(condition))
			{
				value = "*" + value + "*";
			}
			else if ("BEGINS".equals(condition))
			{
				value = value + "*";
			}
			else if ("ENDS".equals(condition))
			{
				value = "*" + value;
			}
			Criteria one = new Criteria(column, value, comparator, false);
			criteria = criteria == null ? one : (negative ? criteria.and(one) : criteria.or(one));
		}
		return criteria;
	}

	private int getComparator(String condition)
	{
		if ("CONTAIN".equals(condition) || "BEGINS".equals(condition) || "ENDS".equals(condition))
		{
			return QueryConstants.LIKE;
		}
		if ("D_N_CONTAIN".equals(condition))
		{
			return QueryConstants.NOT_LIKE;
		}
		return "IS_NOT".equals(condition) ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL;
	}
}
