package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

import org.json.JSONObject;

/**
 * A link of a many-to-many relationship as the rows that hold it: the input's sides (their ids) in
 * the relationship's mapping table.
 */
public class MtoNJSONDOConverter {

	private MtoNJSONDOConverter() {
	}

	/**
	 * The mapping row of the request's current link: each side's id, and each other value given, in
	 * its column.
	 */
	public static DataObject getRelationshipDO(APIRequest apiRequest) throws Exception {
		ManyToManyRelationship relationship = (ManyToManyRelationship) apiRequest.entity;
		EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
		String table = relationship.getMappingTable();
		Row row = new Row(table);
		for (Field field : EntityFields.getFields(relationship)) {
			if (field.getColumnName() == null || !table.equals(field.getTableName()) || !bean.has(field.getName()) || bean.isNull(field.getName())) {
				continue;
			}
			Object value = bean.get(field.getName());
			if (value instanceof JSONObject) {
				value = ((JSONObject) value).opt("id");
			}
			if (value != null && value != JSONObject.NULL) {
				row.set(field.getColumnName(), value);
			}
		}
		DataObject dobj = DataAccess.constructDataObject();
		dobj.addRow(row);
		return dobj;
	}
}
