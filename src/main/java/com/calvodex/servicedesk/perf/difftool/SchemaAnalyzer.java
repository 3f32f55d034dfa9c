package com.calvodex.servicedesk.perf.difftool;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.schema.analyze.SchemaComparatorObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compares the schema metadata with the database (RecreateMissingIndex): a foreign key of the metadata
 * whose first column leads no index of the database is a missing index, reported per table as
 * {difftype: "is_index_exists(missing_indexkey)", tablename, indexName, fkName}.
 */
public class SchemaAnalyzer {

	public Map<String, JSONArray> analyzeSchema(SchemaComparatorObject comparatorObj, Logger logger) throws Exception {
		Set<String> indexedColumns = new HashSet<>();
		try (Connection connection = comparatorObj.getSrcDataSource().getConnection(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT c.relname, a.attname FROM pg_index i JOIN pg_class c ON c.oid = i.indrelid JOIN pg_namespace n ON n.oid = c.relnamespace AND n.nspname = current_schema() JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum = i.indkey[0]")) {
			while (rs.next()) {
				indexedColumns.add(rs.getString(1).toLowerCase() + "." + rs.getString(2).toLowerCase());
			}
		}
		Map<String, JSONArray> diff = new LinkedHashMap<>();
		for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
			for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
				String column = fk.getForeignKeyColumns().get(0).getLocalColumnDefinition().getColumnName();
				if (!indexedColumns.contains(td.getTableName().toLowerCase() + "." + column.toLowerCase())) {
					diff.computeIfAbsent(td.getTableName(), t -> new JSONArray()).put(new JSONObject().put("difftype", "is_index_exists(missing_indexkey)")
							.put("tablename", td.getTableName()).put("indexName", fk.getName() + "_IDX").put("fkName", fk.getName()));
				}
			}
		}
		logger.log(Level.INFO, "Schema analysis: {0} tables with missing indexes", diff.size());
		return diff;
	}
}
