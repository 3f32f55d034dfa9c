package com.calvodex.servicedesk.usermerge;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Merging one user (the child) into another (the parent): which of the two users' attributes the
 * parent keeps.
 */
public class UserMergeUtil
{
	private static Logger logger = Logger.getLogger(UserMergeUtil.class.getName());
	private static UserMergeUtil userMergeUtil = null;

	/** The parent takes the child's value where it is the higher (true over false, the larger number). */
	public static final String COMPARE_AND_RETAIN_HIGHER_VALUE = "COMPARE_AND_RETAIN_HIGHER_VALUE";

	/** The parent takes the child's rows where it has none of its own. */
	public static final String COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE = "COPY_CHILD_TO_PARENT_IF_PARENT_HOLDS_NO_VALUE";

	public static synchronized UserMergeUtil getInstance()
	{
		if (userMergeUtil == null)
		{
			userMergeUtil = new UserMergeUtil();
		}
		return userMergeUtil;
	}

	/**
	 * The parent's attributes (parentDO, its rows in tableName keyed by keyColumn = parentId) after
	 * merging the child's (childDO) column as the mode says; the caller stores parentDO. A parent
	 * without a row of the table gets a copy of the child's.
	 */
	public DataObject updateRequesterAttribute(DataObject parentDO, DataObject childDO, String tableName, String columnName, String keyColumn, Long parentId, DataObject historyDO, String mode) throws Exception
	{
		if (childDO == null || !childDO.containsTable(tableName))
		{
			return parentDO;
		}
		Criteria ofParent = new Criteria(Column.getColumn(tableName, keyColumn), parentId, QueryConstants.EQUAL);
		Row parentRow = parentDO.containsTable(tableName) ? parentDO.getRow(tableName, ofParent) : null;
		if (parentRow == null)
		{
			List<Row> childRows = new ArrayList<Row>();
			Iterator rows = childDO.getRows(tableName);
			while (rows.hasNext())
			{
				childRows.add((Row) rows.next());
			}
			for (Row childRow : childRows)
			{
				Row copy = new Row(tableName);
				for (String column : childRow.getColumns())
				{
					copy.set(column, childRow.get(column));
				}
				copy.set(keyColumn, parentId);
				parentDO.addRow(copy);
			}
			logger.log(Level.FINE, "{0} of the merged user copied to {1}", new Object[] {tableName, parentId});
			return parentDO;
		}
		if (COMPARE_AND_RETAIN_HIGHER_VALUE.equals(mode))
		{
			Object childValue = childDO.getFirstValue(tableName, columnName);
			if (isHigher(childValue, parentRow.get(columnName)))
			{
				parentRow.set(columnName, childValue);
				parentDO.updateRow(parentRow);
			}
		}
		return parentDO;
	}

	private boolean isHigher(Object value, Object than)
	{
		if (value == null)
		{
			return false;
		}
		if (than == null)
		{
			return true;
		}
		if (value instanceof Boolean)
		{
			return (Boolean) value && !(Boolean) than;
		}
		if (value instanceof Number && than instanceof Number)
		{
			return ((Number) value).doubleValue() > ((Number) than).doubleValue();
		}
		return String.valueOf(value).compareTo(String.valueOf(than)) > 0;
	}
}
