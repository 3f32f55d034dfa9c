package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Map;

/**
 * A change of one field (or column, for history): its old and new value.
 */
public class FieldDiff {

	private final String fieldOrColName;
	private final Object oldValue;
	private final Object newValue;

	public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
		this.fieldOrColName = fieldOrColName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getFieldOrColName() {
		return fieldOrColName;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	/**
	 * The fields whose values differ between the two beans, by field name.
	 */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		return EntityBeanUtil.getDiff(oldBean, newBean);
	}

	@Override
	public String toString() {
		return fieldOrColName + ": " + oldValue + " -> " + newValue;
	}
}
