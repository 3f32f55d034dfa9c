/*
 * Excludes from migration any software category whose SOFTWARECATEGORY value exactly matches one
 * of the odCategories names. Migrated records with a blank description get "-".
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;

import org.json.JSONObject;

public class SoftwareCategoryMigrationHandler extends DefaultEntityMigrationHandler{
	/**
	 * Matched against the SOFTWARECATEGORY column with NOT_IN, so only categories outside these
	 * nine names are selected.
	 */
	String[] odCategories = {"Accounting","Database","Development","Game","Graphics","Internet","Multimedia","Operating System","Others"};
	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		Criteria cri = new Criteria(Column.getColumn("SoftwareCategory", "SOFTWARECATEGORY"),odCategories, QueryConstants.NOT_IN);
		sql.setCriteria(cri);
		// The same query object passed in is returned, with this criteria set on it.
		return sql;
	}
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The record must be under "software_category". In the test below isNull runs first, so
		// get is not reached for an absent key, where it would throw; a non-empty or non-string
		// description is kept.
		JSONObject entityJSON = (JSONObject) entityData.get("software_category");
		// An empty description is replaced by "-". A null or absent description is replaced too.
		if(entityJSON.isNull("description")||entityJSON.get("description").equals("")) {
			entityJSON.remove("description");
			entityJSON.put("description", "-");
		}
		return entityData;
	}
}
