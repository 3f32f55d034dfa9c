package com.calvodex.sdpod.v3api.entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An additional field (UDF) of an entity, defined in the product's tables rather than the
 * registry. It belongs to the entity's UDF holder field ("udf_fields") and is read and written
 * under it: {"udf_fields": {"udf_sline_301": "..."}}.
 */
public class DynamicField extends Field {

	private final Field udfHolder;
	private final JSONArray allowedValues;
	private final Long id;
	private final String udfType;

	public DynamicField(Field udfHolder, JSONObject fieldJson, Long id) {
		this(udfHolder, fieldJson, null, id, fieldJson.optString("udf_type", null));
	}

	/**
	 * udfType is the product's name of the field's type ("Single Line", "Pick List", ...).
	 */
	public DynamicField(Field udfHolder, JSONObject fieldJson, JSONArray allowedValues, Long id, String udfType) {
		super(udfHolder == null ? null : udfHolder.getEntity(), fieldJson);
		this.udfHolder = udfHolder;
		this.allowedValues = allowedValues;
		this.id = id;
		this.udfType = udfType;
	}

	public Field getUdfHolder() {
		return udfHolder;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public boolean isDynamicField() {
		return true;
	}

	public String getUdf_type() {
		return udfType;
	}

	/**
	 * The product's type name of the field, as getUdf_type.
	 */
	@Override
	public String getDisplayType() {
		return udfType != null ? udfType : super.getDisplayType();
	}

	public JSONArray getAllowedValues() {
		return allowedValues;
	}

	public JSONObject getAdditionalInfo() {
		JSONObject info = definition.optJSONObject("additional_info");
		return info == null ? new JSONObject() : info;
	}

	public Long getReferFieldId() {
		return definition.has("refer_field_id") ? definition.optLong("refer_field_id") : null;
	}

	/**
	 * The field's state in its module ("published" or "draft"); published when not given.
	 */
	public String getStatus() {
		return definition.optString("status", "published");
	}
}
