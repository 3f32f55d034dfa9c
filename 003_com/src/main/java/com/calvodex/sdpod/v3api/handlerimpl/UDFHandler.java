/*
 * Builds the entity-get query as the ColumnAliases row whose COLUMNALIASESID is the given id,
 * joined on TABLENAME and COLUMNNAME to its UDF_PickListValues rows, and selects every column of
 * both tables so that the pick-list values come back with the field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.entity.Entity;

public class UDFHandler extends DefaultEntityHandler {

	public UDFHandler(Entity entity) {
		super(entity);
	}

	/**
	 * 	Adding UDFPickListValues for all the UDF Fields
	 */
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {

		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		Join join = new Join("ColumnAliases", "UDF_PickListValues", new String[]{"TABLENAME", "COLUMNNAME"}, new String[]{"TABLENAME", "COLUMNNAME"}, 1);
		query.addJoin(join);
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		query.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), id, 0));
		return query;
	}
}
