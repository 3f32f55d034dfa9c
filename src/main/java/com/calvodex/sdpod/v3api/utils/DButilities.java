package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs select queries for their values. getInstance gives the product's own (ApiInterface's
 * getDBUtilitiesInstance), which may add its criteria to each query.
 */
public class DButilities {

	private static final DButilities DEFAULT = new DButilities();

	protected DButilities() {
	}

	public static DButilities getInstance() {
		ApiInterface api = ApiInterfaceUtil.getApiInterfaceImplIfPresent();
		DButilities instance = api == null ? null : api.getDBUtilitiesInstance();
		return instance != null ? instance : DEFAULT;
	}

	/**
	 * The value of the column (from 1) of the query's first row as a number; 0 when there is
	 * none.
	 */
	public long executeAndGetCountFromDB(SelectQuery query, int col) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, connection)) {
			if (ds.next() && ds.getValue(col) != null) {
				return Long.parseLong(ds.getValue(col).toString());
			}
			return 0L;
		}
	}

	public long executeAndGetCountFromDB(SelectQuery query) throws Exception {
		return executeAndGetCountFromDB(query, 1);
	}

	/**
	 * The rows of the query, each as its values in column order; with withHeader, the column
	 * names first.
	 */
	public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean withHeader) throws Exception {
		List<Object[]> rows = new ArrayList<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); DataSet ds = RelationalAPI.getInstance().executeQuery(query, connection)) {
			int columns = ds.getColumnCount();
			if (withHeader) {
				Object[] header = new Object[columns];
				for (int i = 0; i < columns; i++) {
					header[i] = ds.getColumnName(i + 1);
				}
				rows.add(header);
			}
			while (ds.next()) {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++) {
					row[i] = ds.getValue(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
