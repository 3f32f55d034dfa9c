package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Queries over tables joined by their foreign keys, as the table metadata defines them.
 */
public class SDPMetaDataUtil {

	private SDPMetaDataUtil() {
	}

	/**
	 * The tables, each after the first left-joined to one before it by foreign key, with no
	 * columns selected.
	 */
	public static SelectQuery getSelectQueryWithoutSelectColumns(List tableList) throws Exception {
		return removeSelectColumns(getSelectQueryWithSelectColumns(null, tableList, null));
	}

	/**
	 * As getSelectQueryWithoutSelectColumns(List); the personality is not used.
	 */
	public static SelectQuery getSelectQueryWithoutSelectColumns(String personalityName, List<String> tableList) throws Exception {
		return getSelectQueryWithoutSelectColumns(tableList);
	}

	/**
	 * The query of the entity's tables with no columns selected.
	 */
	public static SelectQuery getSelectQueryWithoutSelectColumns(Entity entity, String personalityName) throws Exception {
		return getSelectQueryWithoutSelectColumns(entity.getAllTables());
	}

	/**
	 * The tables joined as above, with all their columns selected, and the criteria.
	 */
	public static SelectQuery getSelectQueryWithSelectColumns(String personalityName, List tableList, com.adventnet.ds.query.Criteria criteria) throws Exception {
		List<String> tables = new ArrayList<>();
		for (Object table : tableList) {
			tables.add(table.toString());
		}
		boolean[] leftJoins = new boolean[Math.max(0, tables.size() - 1)];
		Arrays.fill(leftJoins, true);
		return QueryConstructor.get(tables, leftJoins, criteria);
	}

	public static SelectQuery removeSelectColumns(SelectQuery query) {
		for (Column column : new ArrayList<>(query.getSelectColumns())) {
			query.removeSelectColumn(column);
		}
		return query;
	}

	/**
	 * The column of the slave table that refers to the master table, by their foreign key.
	 */
	public static String getReferringColumnName(String masterTable, String slaveTable) throws Exception {
		ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(slaveTable, masterTable);
		List<?> columns = fk.getMasterTableName().equalsIgnoreCase(masterTable) ? fk.getFkColumns() : fk.getFkRefColumns();
		return (String) columns.get(0);
	}

	public static String getReferringColumnName(String masterTable, String slaveTable, Entity entity) throws Exception {
		return getReferringColumnName(masterTable, slaveTable);
	}

	/**
	 * The tables of the data object other than the given one.
	 */
	public static List<String> getChildTableNamesInDO(DataObject dobj, String tableName) throws Exception {
		List<String> tables = new ArrayList<>();
		for (String table : dobj.getTableNames()) {
			if (!table.equalsIgnoreCase(tableName)) {
				tables.add(table);
			}
		}
		return tables;
	}
}
