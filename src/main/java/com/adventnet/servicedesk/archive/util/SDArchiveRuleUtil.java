package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The exception rules of the request archive (Archive_Exceptions): a rule names a request column
 * as Table.COLUMN, a condition (IS, IS_NOT, CONTAIN, D_N_CONTAIN, BEGINS, ENDS) and its values,
 * comma-separated; requests matching every rule stay out of the archive.
 */
public class SDArchiveRuleUtil
{
	private static Logger logger = Logger.getLogger(SDArchiveRuleUtil.class.getName());
	private static SDArchiveRuleUtil ruleUtil = null;

	public static synchronized SDArchiveRuleUtil getInstance()
	{
		if (ruleUtil == null)
		{
			ruleUtil = new SDArchiveRuleUtil();
		}
		return ruleUtil;
	}

	/**
	 * The rule's criteria; its table is added to tablesToJoin (table to table).
	 */
	public Criteria getCriteria(String ruleString, String condition, String values, Hashtable tablesToJoin) throws Exception
	{
		int dot = ruleString.indexOf('.');
		if (dot < 1)
		{
			throw new Exception("Not a request column: " + ruleString);
		}
		String table = ruleString.substring(0, dot);
		tablesToJoin.put(table, table);
		Vector dataVector = new StringUtil().makeVector(values == null ? "" : values, ",");
		return getStringCriteria(Column.getColumn(table, ruleString.substring(dot + 1)), dataVector, condition, -1);
	}

	/**
	 * The column against the values under the condition, any case: IS any of them, IS_NOT none,
	 * CONTAIN, BEGINS or ENDS with any of them, D_N_CONTAIN none of them; an unknown condition
	 * takes the comparator given.
	 */
	public Criteria getStringCriteria(Column column, Vector dataVector, String condition, int comparator)
	{
		Object[] values = dataVector.toArray();
		int cmp;
		if ("IS".equals(condition))
		{
			cmp = QueryConstants.IN;
		}
		else if ("IS_NOT".equals(condition))
		{
			cmp = QueryConstants.NOT_IN;
		}
		else if ("CONTAIN".equals(condition))
		{
			cmp = QueryConstants.CONTAINS;
		}
		else if ("D_N_CONTAIN".equals(condition))
		{
			cmp = QueryConstants.NOT_CONTAINS;
		}
		else if ("BEGINS".equals(condition))
		{
			cmp = QueryConstants.STARTS_WITH;
		}
		else if ("ENDS".equals(condition))
		{
			cmp = QueryConstants.ENDS_WITH;
		}
		else
		{
			cmp = comparator;
		}
		logger.log(Level.FINE, "{0} {1} {2}", new Object[] {column, condition, dataVector});
		return new Criteria(column, values, cmp, false);
	}

	/**
	 * The exception rules of the run named (REQUESTS_ARCHIVE: the archive's rules of Archive_Exceptions), each
	 * a map of its RULE_STRING, CONDITION_STRING and VALUE; no other run keeps exception rules.
	 */
	public ArrayList getExceptionsList(String exceptionType) throws Exception
	{
		ArrayList exceptions = new ArrayList();
		if (!"REQUESTS_ARCHIVE".equals(exceptionType))
		{
			return exceptions;
		}
		DataObject exceptionsDO = DataAccessUtil.getInstance().get("Archive_Exceptions", (Criteria) null);
		Iterator rows = exceptionsDO.getRows("Archive_Exceptions");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			HashMap exception = new HashMap();
			exception.put("RULE_STRING", row.get("RULE_STRING"));
			exception.put("CONDITION_STRING", row.get("CONDITION_STRING"));
			exception.put("VALUE", row.get("VALUE"));
			exceptions.add(exception);
		}
		return exceptions;
	}
}
