package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * The depreciation methods of assets and products (DepreciationType): the cloud migration sends a
 * depreciation's type by its name.
 */
public class DepreciationUtil
{
	/**
	 * The name of the depreciation type with this id; null when no type has it.
	 */
	public String getDepreciationType(long depreciationTypeId) throws Exception
	{
		DataObject type = DataAccess.get("DepreciationType", new Criteria(Column.getColumn("DepreciationType", "DEPRECIATIONTYPEID"), depreciationTypeId, QueryConstants.EQUAL));
		return type.containsTable("DepreciationType") ? (String) type.getFirstRow("DepreciationType").get("NAME") : null;
	}
}
