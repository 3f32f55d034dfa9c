package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.project.form.GanttForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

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

	/** The Gantt chart's choices, each kept as the user preference "Gantt_PREFERENCE_" + its name, and its default. */
	private static final String[][] GANTT_CHOICES = {{"gantt_projectstatus", "0"}, {"gantt_projectid", "0"}, {"gantt_milestoneid", "0"}, {"gantt_bar", "all_milestone"}, {"gantt_rowtype", "milestone"}};

	/**
	 * Fills the form with the user's saved Gantt choices (the defaults where none is saved).
	 */
	public void loadUserPrefGanttForm(GanttForm ganttForm, HttpServletRequest request) throws Exception
	{
		for (String[] choice : GANTT_CHOICES)
		{
			String value = ServiceDeskUtil.getInstance().getUserPreference(request, "Gantt_PREFERENCE_" + choice[0]);
			setGanttChoice(ganttForm, choice[0], value == null || "null".equals(value) ? choice[1] : value);
		}
	}

	/**
	 * Takes the choices the request sends (saving each as the user's preference), then the projects
	 * of the chosen status and the milestones of the chosen project, keyed by their ids as text.
	 */
	public void updateGanttForm(GanttForm ganttForm, HttpServletRequest request) throws Exception
	{
		for (String[] choice : GANTT_CHOICES)
		{
			String value = request.getParameter(choice[0]);
			if (value != null && value.length() > 0)
			{
				setGanttChoice(ganttForm, choice[0], value);
				ServiceDeskUtil.getInstance().setUserPreference(request, "Gantt_PREFERENCE_" + choice[0], value);
			}
		}
		ganttForm.setProjectID_TitleMap(keysAsText(ProjectUtil.getInstance().getProjectID_TitleMap(ganttForm.getGantt_projectstatus(), null, null, null)));
		LinkedHashMap milestones = new LinkedHashMap();
		if (!"0".equals(ganttForm.getGantt_projectid()))
		{
			milestones = keysAsText(MileStoneUtil.getInstance().getMilestoneID_TitleMap(new Object[]{ganttForm.getGantt_projectid()}));
		}
		ganttForm.setMilestoneID_TitleMap(milestones);
	}

	/**
	 * The chart's rows as JSON: the milestones of the chosen project (only the chosen milestone when
	 * there is one), else the projects of the chosen status; each with its id, title and scheduled
	 * start and end.
	 */
	public String getJsonForGantt(GanttForm ganttForm) throws Exception
	{
		HashMap entityToTime = new HashMap();
		Map titles;
		String entity;
		if ("0".equals(ganttForm.getGantt_projectid()))
		{
			entity = "project";
			titles = ProjectUtil.getInstance().getProjectID_TitleMap(ganttForm.getGantt_projectstatus(), entityToTime, null, null);
		}
		else
		{
			entity = "milestone";
			titles = MileStoneUtil.getInstance().getMilestoneID_TitleMap(new Object[]{ganttForm.getGantt_projectid()}, null, entityToTime);
		}
		JSONArray rows = new JSONArray();
		for (Object id : titles.keySet())
		{
			if ("milestone".equals(entity) && !"0".equals(ganttForm.getGantt_milestoneid()) && !ganttForm.getGantt_milestoneid().equals(String.valueOf(id)))
			{
				continue;
			}
			Long[] period = (Long[]) entityToTime.get(id);
			JSONObject row = new JSONObject();
			row.put("entity", entity);
			row.put("id", String.valueOf(id));
			row.put("title", titles.get(id));
			row.put("start", period != null && period[0] != null ? period[0] : JSONObject.NULL);
			row.put("end", period != null && period[1] != null ? period[1] : JSONObject.NULL);
			rows.put(row);
		}
		JSONObject gantt = new JSONObject();
		gantt.put("bar", ganttForm.getGantt_bar());
		gantt.put("rowtype", ganttForm.getGantt_rowtype());
		gantt.put("rows", rows);
		return gantt.toString();
	}

	private void setGanttChoice(GanttForm ganttForm, String name, String value)
	{
		if ("gantt_projectstatus".equals(name))
		{
			ganttForm.setGantt_projectstatus(Long.valueOf(value));
		}
		else if ("gantt_projectid".equals(name))
		{
			ganttForm.setGantt_projectid(value);
		}
		else if ("gantt_milestoneid".equals(name))
		{
			ganttForm.setGantt_milestoneid(value);
		}
		else if ("gantt_bar".equals(name))
		{
			ganttForm.setGantt_bar(value);
		}
		else
		{
			ganttForm.setGantt_rowtype(value);
		}
	}

	private LinkedHashMap keysAsText(Map map)
	{
		LinkedHashMap textKeys = new LinkedHashMap();
		for (Object key : map.keySet())
		{
			textKeys.put(String.valueOf(key), map.get(key));
		}
		return textKeys;
	}
}
