/*
 * Adjusts product migration: it narrows the selected products through left joins to the component
 * type tables and a filter on the internal type name. It also marks resource_images as an HTML
 * field, lists the safe string fields, and flags laptops after the base transformation.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductMigrationHandler extends DefaultEntityMigrationHandler {

	@Override
	public ArrayList<String> getHTMLFieldNames() {
		ArrayList<String> htmlFieldNames = new ArrayList<String>();
		htmlFieldNames.add("resource_images");
		return htmlFieldNames;
	}

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		list.add("part_no");
		list.add("manufacturer");
		return list;
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// Left joins keep products that have no matching type row. Their type name is then null,
		// and the second criterion keeps them.
		sql.addJoin(new Join(entityTableName, "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("ComponentType", "InternalComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN));
		// exclude software products
		Criteria cri = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), "Software", QueryConstants.NOT_EQUAL);
		cri = cri.or(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), null, QueryConstants.EQUAL));
		sql.setCriteria(cri);
		return sql;
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		entityData = super.getTransformedEntityData(entityData);
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		// is_laptop is set only when computer_group is a non-null object whose name equals Laptop,
		// ignoring case, and is otherwise left unset. getString throws if the name is missing.
		if(entityJSON.has("computer_group") && entityJSON.get("computer_group") != JSONObject.NULL && entityJSON.getJSONObject("computer_group").getString("name").equalsIgnoreCase("Laptop")) {
			entityJSON.put("is_laptop",true);
		}
		return entityData;
	}
}
