/*
 * Runs select queries after passing each one to the helpdesk-criteria update, then converts the
 * resulting data set into a count, a list of rows or a map of rows keyed by primary key. Callers
 * reach it through a lazily created shared instance.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DBUtilitiesOP extends DButilities {

	private static DBUtilitiesOP dbUtilities = null;
	private static Logger logger = Logger.getLogger(DButilities.class.getName());

	/**
	 * Created on first call; later calls return the same object.
	 */
	public static DBUtilitiesOP getInstance() {
		if (dbUtilities == null) {
			dbUtilities = new DBUtilitiesOP();
		}
		return dbUtilities;
	}

	/**
	 * Reads only the first row; 0 when there are no rows or the value is null. The value is parsed
	 * from its string form, so an Integer 42 gives 42L.
	 */
	@Override
	public long executeAndGetCountFromDB(SelectQuery sqImpl, int col) throws Exception {

		MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
		return SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<Long>() {

			@Override
			public Long transform(DataSet ds) throws SQLException {
				Long value = 0L;
				if (ds.next() && ds.getValue(col) != null) {
					value = Long.parseLong(ds.getValue(col) + "");
				}
				return value;
			}
		});
	}

	/**
	 * With withHeader, the first entry holds column names; each later entry is one row, copying
	 * 1-based columns into 0-based slots.
	 */
	@Override
	public List<Object[]> executeAndGetValueFromDB(SelectQuery sqImpl, final boolean withHeader) throws Exception {

		MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
		return SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<ArrayList<Object[]>>() {

			@Override
			public ArrayList<Object[]> transform(DataSet ds) throws SQLException {
				ArrayList<Object[]> list = new ArrayList<>();
				int colCount = ds.getColumnCount();
				if (withHeader) {
					Object[] row = new Object[colCount];
					for (int i = 0; i < colCount; i++) {
						row[i] = ds.getColumnName(i + 1);
					}
					list.add(row);
				}
				while (ds.next()) {
					Object[] row = new Object[colCount];
					for (int i = 0; i < colCount; i++) {
						row[i] = ds.getValue(i + 1);
					}
					list.add(row);
				}
				return list;
			}
		});
	}
	
	/**
	 * Key 0 holds column names; each row is keyed by its Long value in the named column, in query
	 * order. A repeated key replaces the earlier row but keeps its position.
	 */
	public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery sqImpl, final String pkColumnName) throws Exception {

		MDHSettings.getInstance().updateHelpdeskCriteria(sqImpl);
		return SDQueryExecutor.execQuery(sqImpl, new SDQueryExecutor.SDDataSetTransformer<LinkedHashMap<Long, Object[]>>() {

			@Override
			public LinkedHashMap<Long, Object[]> transform(DataSet ds) throws SQLException {
				
				LinkedHashMap<Long, Object[]> dataMap = new LinkedHashMap<Long, Object[]>();
				int pkColumnIndex = -1;
				int colCount = ds.getColumnCount();
				Object[] row = new Object[colCount];
				for (int i = 0; i < colCount; i++) {
					String colName = ds.getColumnName(i + 1);
					row[i] = colName;
					if (pkColumnName.equals(colName)) {
						pkColumnIndex = i;
					}
				}
				dataMap.put(0L, row);
				while (ds.next()) {
					row = new Object[colCount];
					for (int i = 0; i < ds.getColumnCount(); i++) {
						row[i] = ds.getValue(i + 1);
					}
					Long pkVal = (Long) row[pkColumnIndex];
					dataMap.put(pkVal, row);
				}
				return dataMap;
			}
		});
	}

}
