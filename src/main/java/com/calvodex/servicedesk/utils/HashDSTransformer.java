package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.DataSet;
import com.calvodex.servicedesk.utils.SDQueryExecutor.SDDataSetTransformer;

import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * The rows of a query by their id (the column named "id", as the callers alias a table's key, else
 * the first column; a number), in the order read; each row maps its column names to their values,
 * read in any case (the callers name a column by its alias as written, "ReportType ID", the data set
 * gives it in capitals).
 */
public class HashDSTransformer implements SDDataSetTransformer<LinkedHashMap<Long, RowMap<String, Object>>> {

	private static final HashDSTransformer TRANSFORMER = new HashDSTransformer();

	private HashDSTransformer() {
	}

	public static HashDSTransformer getTransformer() {
		return TRANSFORMER;
	}

	@Override
	public LinkedHashMap<Long, RowMap<String, Object>> transform(DataSet ds) throws SQLException {
		LinkedHashMap<Long, RowMap<String, Object>> rows = new LinkedHashMap<Long, RowMap<String, Object>>();
		int columns = ds.getColumnCount();
		int idColumn = 1;
		for (int i = 1; i <= columns; i++) {
			if ("id".equalsIgnoreCase(ds.getColumnName(i))) {
				idColumn = i;
			}
		}
		while (ds.next()) {
			RowMap<String, Object> row = new ColumnRow();
			for (int i = 1; i <= columns; i++) {
				row.put(ds.getColumnName(i), ds.getValue(i));
			}
			Object id = ds.getValue(idColumn);
			rows.put(id == null ? null : ((Number) id).longValue(), row);
		}
		return rows;
	}

	private static class ColumnRow extends RowMap<String, Object> {

		@Override
		public Object get(Object key) {
			Object value = super.get(key);
			return value == null && key instanceof String ? super.get(((String) key).toUpperCase()) : value;
		}
	}
}
