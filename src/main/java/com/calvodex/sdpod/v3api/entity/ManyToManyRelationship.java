package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A relationship between two entities held in a mapping table ("kind": "relationship" in the
 * registry), served like an entity under either side's path.
 */
public class ManyToManyRelationship extends Entity {

	public ManyToManyRelationship(String name, JSONObject definition) {
		super(name, definition);
	}

	@Override
	public boolean isRelationEntity() {
		return true;
	}

	/**
	 * The mapping table that holds the relationship.
	 */
	public String getMappingTable() {
		return definition.optString("mapping_table", getIdentifierField() == null ? null : getIdentifierField().getTableName());
	}
}
