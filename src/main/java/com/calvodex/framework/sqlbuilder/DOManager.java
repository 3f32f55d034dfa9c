package com.calvodex.framework.sqlbuilder;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Runs the query of a query builder module (QueryGenerator) and hands back its rows.
 */
public class DOManager
{
	/**
	 * The rows of the module's tables that the generator's fields and conditions reach, each table
	 * under its alias in the module.
	 */
	public DataObject getDataObject(QueryGenerator queryObj) throws Exception
	{
		return DataAccess.get(queryObj.getSelectQuery());
	}
}
