/*
 * Limits software migration to rows whose SOFTWARETYPEID equals the ID that SoftwareRepository
 * returns for the type "Managed". It also reports "images" as the record's HTML field.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;

import java.util.ArrayList;

import org.json.JSONObject;

public class SoftwareMigrationHandler extends DefaultEntityMigrationHandler{
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		JSONObject entityJSON = (JSONObject) entityData.get("software");
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SoftwareList"));
			Criteria c = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),Long.valueOf(entityJSON.getLong("id")), QueryConstants.EQUAL);
			sql.setCriteria(c);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return entityData;
	}
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// The "Managed" type ID is looked up through a new SoftwareRepository on every call; rows
		// of any other type are not selected.
		Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"),new SoftwareRepository().getSoftwareTypeId("Managed"), QueryConstants.EQUAL);
		sql.setCriteria(cri);
		// Returns the same query object it was given, with this criteria set.
		return sql;
	}
	@Override
	public ArrayList<String> getHTMLFieldNames() {
        // A new list is built on each call, and "images" is its only entry.
        ArrayList<String> htmlFieldNames = new ArrayList<String>();
        htmlFieldNames.add("images");
		return htmlFieldNames;
	}
}
