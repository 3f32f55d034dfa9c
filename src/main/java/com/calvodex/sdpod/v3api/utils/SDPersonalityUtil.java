package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Helpers on the rows of an entity's data object.
 */
public class SDPersonalityUtil {

	private SDPersonalityUtil() {
	}

	/**
	 * Adds a row of a table that hangs on the entity's main row.
	 */
	public static void addChildRowIntoDO(DataObject dobj, Row row) throws Exception {
		dobj.addRow(row);
	}
}
