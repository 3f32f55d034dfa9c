/*
 * Excludes from migration any software type whose SOFTWARETYPE value exactly matches one of the
 * six odTypes names. Migrated records with a blank description get "-".
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;

import org.json.JSONObject;

public class SoftwareTypeMigrationHandler extends DefaultEntityMigrationHandler{
	/**
	 * Matched against SOFTWARETYPE with NOT_IN, so only types outside these six names are
	 * selected.
	 */
	String[] odTypes = {"Excluded","Freeware","Managed","Prohibited","Shareware","UnIdentified"};

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"),odTypes, QueryConstants.NOT_IN);
		sql.setCriteria(cri);
		return sql;
	}
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The record must be under "software_type". isNull runs first in the test below, so get is
		// not reached for an absent key; a non-empty or non-string description is kept.
		JSONObject entityJSON = (JSONObject) entityData.get("software_type");
		// An empty description is replaced by "-". A null or absent description is replaced too.
		if(entityJSON.isNull("description")||entityJSON.get("description").equals("")) {
			entityJSON.remove("description");
			entityJSON.put("description", "-");
		}
		return entityData;
	}
}
