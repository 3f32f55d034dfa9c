package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The ComponentType row of an asset module with the names of its asset category
 * (ResourceCategory) and asset type (ResourceType).
 */
public class AssetComponentTypeDO extends ComponentTypeDO
{
	private static AssetComponentTypeDO util = null;

	public static AssetComponentTypeDO getInstance()
	{
		if(util == null) {
			util = new AssetComponentTypeDO();
		}
		return util;
	}

	@Override
	public DataObject getDataObject(Long id) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
		query.addSelectColumn(Column.getColumn(TABLE, "*"));
		query.addJoin(new Join(TABLE, "ResourceCategory", new String[]{"RESOURCECATEGORYID"}, new String[]{"RESOURCECATEGORYID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
		query.addJoin(new Join(TABLE, "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ResourceType", "*"));
		query.setCriteria(getCriteria(id));
		return DataAccessUtil.getInstance().get(query);
	}
}
