package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The colors and periods that the project and task views (the Gantt chart among them) draw with.
 */
public class GanttUtil
{
	private static GanttUtil instance = null;

	/** Each colored entity's table, id, color and name columns. */
	private static final HashMap<String, String[]> COLOR_TABLES = new HashMap<String, String[]>();

	static
	{
		COLOR_TABLES.put("priority", new String[]{"PriorityDefinition", "PRIORITYID", "PRIORITYCOLOR", "PRIORITYNAME"});
		COLOR_TABLES.put("status", new String[]{"StatusDefinition", "STATUSID", "STATUSCOLOR", "STATUSNAME"});
		COLOR_TABLES.put("projectstatus", new String[]{"ProjectStatus", "STATUSID", "STATUSCOLOR", "STATUSNAME"});
		COLOR_TABLES.put("projecttypes", new String[]{"ProjectTypeDefinition", "PROJECTTYPEID", "PROJECTTYPECOLOR", "PROJECTTYPENAME"});
		COLOR_TABLES.put("tasktypes", new String[]{"TaskTypeDefinition", "TASKTYPEID", "TASKTYPECOLOR", "TASKTYPENAME"});
	}

	public static synchronized GanttUtil getInstance()
	{
		if (instance == null)
		{
			instance = new GanttUtil();
		}
		return instance;
	}

	/**
	 * Each id of the entity to the list of its color and name; the key "null" stands for no value
	 * (no color, no name). An entity that has no colors gives only that entry.
	 */
	public HashMap getIdColorMap(String entity) throws Exception
	{
		HashMap colorMap = new HashMap();
		ArrayList none = new ArrayList();
		none.add("");
		none.add("");
		colorMap.put("null", none);
		String[] table = COLOR_TABLES.get(entity);
		if (table == null)
		{
			return colorMap;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable(table[0]));
		query.addSelectColumn(Column.getColumn(table[0], table[1]));
		query.addSelectColumn(Column.getColumn(table[0], table[2]));
		query.addSelectColumn(Column.getColumn(table[0], table[3]));
		Iterator rows = DataAccess.get(query).getRows(table[0]);
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			ArrayList colorAndName = new ArrayList();
			colorAndName.add(row.get(table[2]));
			colorAndName.add(row.get(table[3]));
			colorMap.put(row.get(table[1]), colorAndName);
		}
		return colorMap;
	}

	/**
	 * Records the row's scheduled period (start and end times) under its id, when there is a map
	 * to record it in.
	 */
	public void setEntityToTimeForGantt(Row row, HashMap entityToTime, String idColumn) throws Exception
	{
		if (entityToTime == null)
		{
			return;
		}
		entityToTime.put(row.get(idColumn), new Long[]{(Long) row.get("SCHEDULEDSTARTTIME"), (Long) row.get("SCHEDULEDENDTIME")});
	}
}
