/*
 * Builds the query for asset state rows, keeping only rows whose STATEDESC is outside the five
 * fixed names, and lists name and description as the fields it adds to getODSDPSafeStrFields.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;

public class AssetStateMigrationHandler extends DefaultEntityMigrationHandler {
	
	/**
	 * These fixed state names form the STATEDESC filter in getEntitySelectQuery, so only these
	 * states are selected.
	 */
	String[] states = {"In Store", "In Use", "In Repair", "Expired", "Disposed"};
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		list.add("description");
		return list;
	}
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// NOT_IN drops the listed names, so a row with "In Use" is skipped while a state with any
		// other name is kept.
		sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "STATEDESC"), states, QueryConstants.NOT_IN));
		return sql;
	}
}
