package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tables the help desk creates at run time (a service's request tables, for one): made and
 * registered in DynamicTables through DynamicMetaDataUtil, each known by its DYNAMIC_TABLE_ID.
 */
public class DynaTableUtil
{
	private static Logger logger = Logger.getLogger(DynaTableUtil.class.getName());
	private static DynaTableUtil dynaTableUtil = null;

	public static synchronized DynaTableUtil getInstance()
	{
		if (dynaTableUtil == null)
		{
			dynaTableUtil = new DynaTableUtil();
		}
		return dynaTableUtil;
	}

	/**
	 * Creates the table with pkColumn, which refers to the same column of refTable (the table
	 * extends refTable's rows), and returns its dynamic table id. The four counts of columns to
	 * start with are not used: the columns are added as fields are defined. Throws when the table
	 * could not be made.
	 */
	public Long createTable(String tableName, String pkColumn, String refTable, int charColumns, int numberColumns, int dateColumns, int doubleColumns) throws Exception
	{
		DynamicMetaDataUtil.createDynamicTable(tableName, refTable, pkColumn, Boolean.FALSE, DynamicMetaDataUtil.SERVICEDESKPLUS);
		Criteria ofTable = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), tableName, QueryConstants.EQUAL);
		DataObject registry = DataAccessUtil.getInstance().get("DynamicTables", ofTable);
		if (!registry.containsTable("DynamicTables"))
		{
			throw new Exception("Table " + tableName + " could not be created");
		}
		Row row = registry.getFirstRow("DynamicTables");
		if (row.get("DYNAMIC_TABLE_ID") == null)
		{
			row.set("DYNAMIC_TABLE_ID", row.get("ID"));
			registry.updateRow(row);
			DataAccessUtil.getInstance().update(registry);
		}
		logger.log(Level.INFO, "Created the table {0}", tableName);
		return (Long) row.get("DYNAMIC_TABLE_ID");
	}

	/**
	 * Drops the table and its registration.
	 */
	public void dropTable(String tableName) throws Exception
	{
		DynamicMetaDataUtil.dropTable(tableName);
	}
}
