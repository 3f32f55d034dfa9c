package com.calvodex.framework.sqlbuilder;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the select query of a query builder module (AQBManager) from field names: the module's
 * base table (or the table named in the constructor) joined, down the module's parent tables,
 * with every table whose fields are asked for or compared. "*" asks for all the fields.
 */
public class QueryGenerator
{
	private final ModuleDetails module;
	private final TableDetails base;
	private final List<String> fields = new ArrayList<String>();
	private Compare compare = null;

	public QueryGenerator(String moduleName) throws Exception
	{
		this(moduleName, null);
	}

	/**
	 * baseTable (a table's alias or name in the module) is the table the query starts from; null
	 * takes the module's base table.
	 */
	public QueryGenerator(String moduleName, String baseTable) throws Exception
	{
		module = AQBManager.getInstance().getModuleDetails(moduleName);
		if (module == null)
		{
			throw new IllegalArgumentException("No query builder module " + moduleName);
		}
		base = getTable(baseTable == null ? module.baseTable : baseTable);
	}

	private TableDetails getTable(String aliasOrName)
	{
		for (TableDetails table : module.tableDetails.values())
		{
			if (aliasOrName.equals(table.alias) || aliasOrName.equals(table.name))
			{
				return table;
			}
		}
		throw new IllegalArgumentException("No table " + aliasOrName + " in the module " + module.name);
	}

	private static String aliasOf(TableDetails table)
	{
		return table.alias == null ? table.name : table.alias;
	}

	public void addFields(String[] fieldNames)
	{
		for (String field : fieldNames)
		{
			fields.add(field);
		}
	}

	/**
	 * Conditions given one after another must all hold.
	 */
	public void addCriteria(Compare condition)
	{
		compare = compare == null ? condition : compare.and(condition);
	}

	/**
	 * The table of the module under the base that has the field.
	 */
	private TableDetails getTableForField(String field)
	{
		for (TableDetails table : getTablesUnderBase())
		{
			if (table.columns != null && table.columns.containsKey(field))
			{
				return table;
			}
		}
		throw new IllegalArgumentException("No field " + field + " in the module " + module.name);
	}

	Column getColumnForField(String field)
	{
		TableDetails table = getTableForField(field);
		return Column.getColumn(aliasOf(table), table.columns.get(field).name);
	}

	/**
	 * The base and the tables whose parent tables lead to it.
	 */
	private List<TableDetails> getTablesUnderBase()
	{
		List<TableDetails> tables = new ArrayList<TableDetails>();
		for (TableDetails table : module.tableDetails.values())
		{
			if (getPathFromBase(table) != null)
			{
				tables.add(table);
			}
		}
		return tables;
	}

	/**
	 * The tables from the base down to the table, or null when the table is not under the base.
	 */
	private List<TableDetails> getPathFromBase(TableDetails table)
	{
		List<TableDetails> path = new ArrayList<TableDetails>();
		TableDetails current = table;
		while (current != null)
		{
			path.add(0, current);
			if (current == base)
			{
				return path;
			}
			current = current.parenttable == null ? null : module.tableDetails.get(current.parenttable);
		}
		return null;
	}

	public SelectQuery getSelectQuery() throws Exception
	{
		Map<String, TableDetails> needed = new LinkedHashMap<String, TableDetails>();
		needed.put(aliasOf(base), base);
		Set<Column> columns = new LinkedHashSet<Column>();
		List<String> allFields = new ArrayList<String>(fields);
		if (compare != null)
		{
			for (String field : compare.getFields())
			{
				addPath(needed, getTableForField(field));
			}
		}
		for (String field : allFields)
		{
			if ("*".equals(field))
			{
				for (TableDetails table : getTablesUnderBase())
				{
					addPath(needed, table);
					columns.add(Column.getColumn(aliasOf(table), "*"));
				}
				continue;
			}
			TableDetails table = getTableForField(field);
			addPath(needed, table);
			columns.add(getColumnForField(field));
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(base.name, aliasOf(base)));
		for (TableDetails table : needed.values())
		{
			if (table != base)
			{
				TableDetails parent = module.tableDetails.get(table.parenttable);
				String[] relation = AQBManager.getInstance().getRelationshipColumns(module.tableDetails, table);
				int joinType = "inner".equalsIgnoreCase(table.join) ? Join.INNER_JOIN : Join.LEFT_JOIN;
				query.addJoin(new Join(Table.getTable(parent.name, aliasOf(parent)), Table.getTable(table.name, aliasOf(table)), new String[]{relation[0]}, new String[]{relation[1]}, joinType));
			}
			for (Object pk : MetaDataUtil.getTableDefinitionByName(table.name).getPrimaryKey().getColumnList())
			{
				columns.add(Column.getColumn(aliasOf(table), (String) pk));
			}
		}
		for (Column column : columns)
		{
			query.addSelectColumn(column);
		}
		if (compare != null)
		{
			query.setCriteria(compare.toCriteria(this));
		}
		return query;
	}

	private void addPath(Map<String, TableDetails> needed, TableDetails table)
	{
		for (TableDetails step : getPathFromBase(table))
		{
			needed.put(aliasOf(step), step);
		}
	}
}
