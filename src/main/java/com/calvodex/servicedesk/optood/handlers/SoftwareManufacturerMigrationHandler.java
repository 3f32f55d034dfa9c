/*
 * Excludes from migration any software manufacturer whose NAME exactly matches one of the four
 * odManufacturers strings. Migrated records with a blank description get "-".
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;

import org.json.JSONObject;

public class SoftwareManufacturerMigrationHandler extends DefaultEntityMigrationHandler{
	/**
	 * Matched with NOT_IN against the NAME column, so only manufacturers whose name differs from
	 * all four strings are selected.
	 */
	String[] odManufacturers = {"Adobe Systems, Inc.","Microsoft Corporation","Others","Symantec Corporation"};
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SoftwareManufacturer", "NAME"),odManufacturers, QueryConstants.NOT_IN);
		sql.setCriteria(cri);
		return sql;
	}
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The record must be under "software_manufacturer". isNull is tested first in the
		// condition below, so get never runs on a missing key; a non-empty or non-string
		// description is kept.
		JSONObject entityJSON = (JSONObject) entityData.get("software_manufacturer");
		// An empty description is replaced by "-". A null or absent description is replaced too.
		if(entityJSON.isNull("description")||entityJSON.get("description").equals("")) {
			entityJSON.remove("description");
			entityJSON.put("description", "-");
		}
		return entityData;
	}
}
