/*
 * Serves user-defined field definitions. A single fetch reads the ColumnAliases row by its id, and
 * the returned bean is then given the pick-list values stored in UDF_PickListValues for the same
 * table and column.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;

import org.json.JSONArray;

public class UDFHandler extends DefaultEntityHandler {
	
	public UDFHandler(Entity entity) {
		super(entity);
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), id, 0));
		return query;
	}

	@Override
	public EntityBeanObject get(Long id) throws Exception {
		// The base get runs the ColumnAliases query above. Its table_name and column_name then key
		// the pick-list lookup.
		EntityBeanObject entityBeanObject = super.get(id);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));

		Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), entityBeanObject.get("table_name"), 0);
		criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), entityBeanObject.get("column_name"), 0));
		selectQuery.setCriteria(criteria);

		// PickListID is selected, but only VALUE is copied into the result.
		selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
		selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));

		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		Iterator iterator = dataObject.getRows("UDF_PickListValues");
		JSONArray jsonArray = new JSONArray();
		// With no matching rows the bean still gets an empty values array, not a missing key.
		if(iterator.hasNext()){
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				jsonArray.put(row.get("VALUE"));
			}
		}
		entityBeanObject.put("values",jsonArray);
		return entityBeanObject;
	}


}
