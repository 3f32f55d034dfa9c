package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Collection;

/**
 * The rows of one table, read by their ids.
 */
public class CommonDO
{
	/**
	 * The table read; none for a class that only builds queries.
	 */
	protected String getTableName()
	{
		return null;
	}

	/**
	 * The id column of the table.
	 */
	protected String getIDColumnName()
	{
		return null;
	}

	public Criteria getCriteria(Long id)
	{
		return new Criteria(Column.getColumn(getTableName(), getIDColumnName()), id, QueryConstants.EQUAL);
	}

	public Criteria getCriteria(Collection<Long> ids)
	{
		return new Criteria(Column.getColumn(getTableName(), getIDColumnName()), ids.toArray(), QueryConstants.IN);
	}

	/**
	 * The row of that id; an empty DataObject when there is none.
	 */
	public DataObject getDataObject(Long id) throws Exception
	{
		return DataAccessUtil.getInstance().get(getTableName(), getCriteria(id));
	}

	/**
	 * The column a counted or distinct column stands on: its table, name and alias are the ones
	 * of that column.
	 */
	public Column getBaseColumn(Column column)
	{
		return column;
	}
}
