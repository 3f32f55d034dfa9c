package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How many values a collection field may hold: {"min": n, "limit": m} in a field's
 * "tuple_properties" (an object, or an array of them).
 */
public class TupleProperty {

	private final Long minimumLimit;
	private final Long maximumLimit;

	public TupleProperty(Long minimumLimit, Long maximumLimit) {
		this.minimumLimit = minimumLimit;
		this.maximumLimit = maximumLimit;
	}

	public Long getMinimumLimit() {
		return minimumLimit == null ? 0L : minimumLimit;
	}

	public Long getMaximumLimit() {
		return maximumLimit;
	}

	public static List<TupleProperty> parse(Object tupleProperties) {
		List<TupleProperty> list = new ArrayList<>();
		if (tupleProperties instanceof JSONArray) {
			JSONArray array = (JSONArray) tupleProperties;
			for (int i = 0; i < array.length(); i++) {
				list.add(parseOne(array.getJSONObject(i)));
			}
		} else if (tupleProperties instanceof JSONObject) {
			list.add(parseOne((JSONObject) tupleProperties));
		}
		return list;
	}

	private static TupleProperty parseOne(JSONObject json) {
		Long min = json.has("min") && !json.isNull("min") ? json.getLong("min") : null;
		Object max = json.has("limit") ? json.opt("limit") : json.opt("max");
		return new TupleProperty(min, max == null || max == JSONObject.NULL ? null : Long.valueOf(max.toString()));
	}
}
