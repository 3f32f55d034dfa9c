package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ReportUtil
{
	/**
	 * Chart types are cached as one set under a fixed key. One criteria term is added per id in
	 * removeChartIds, joined with AND; a null or empty array leaves the criteria null.
	 */
	public Iterator getChartTypes(Long[] removeChartIds) throws Exception {
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CHART_TYPES", new ArrayList(), true);
		if (dObj == null) {
			dObj = DataAccessUtil.getInstance().get("ReportChartTypes", (Criteria) null);
			CacheManager.getCacheRepository().addToCache("REPORT_CHART_TYPES", dObj, new ArrayList<Object>());
		}
		Criteria cri = null;
		if (removeChartIds != null) {
			for (Long chartId : removeChartIds) {
				if (cri != null) {
					cri = cri.and(Column.getColumn("ReportChartTypes", "CHART_ID"), chartId, 1);
				} else {
					cri = new Criteria(Column.getColumn("ReportChartTypes", "CHART_ID"), chartId, 1);
				}
			}
		}
		return dObj.getRows("ReportChartTypes", cri);
	}

	/**
	 * The result is cached per moduleID and tied to ReportColumnDetails and ColumnAliases. On a
	 * miss it collects the module's ancestors, then returns column details of their sub-modules
	 * and the module's own, sorted by ORDERID.
	 */
	public DataObject getAllReportColumnDetails(Long moduleID) throws Exception {
		List tableName = new ArrayList(2);
		tableName.add("ReportColumnDetails");
		tableName.add("ColumnAliases");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("ADV_REPORT_COLUMNS_" + moduleID, tableName, true);
		if (dObj == null) {
			// This runs only on a cache miss, before the column query.
			updateAdditionalFields();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
			sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
			sql.addSortColumn(new SortColumn("ReportColumnDetails", "ORDERID", true));
			DataObject dObject = getModuleNames();
			ArrayList parentIds = new ArrayList();
			if (dObject.containsTable("Report_Modules")) {
				// walk up the module hierarchy collecting every ancestor id
				Long tempModuleId = moduleID;
				Long parentId;
				// The walk stops when a module has no row in the cached module set or its
				// PARENT_ID is null. parentIds lists the nearest ancestor first and never holds
				// moduleID.
				while (tempModuleId != null) {
					Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), tempModuleId, 0);
					Iterator it = dObject.getRows("Report_Modules", cri);
					parentId = null;
					if (it.hasNext()) {
						Row userRow = (Row) it.next();
						parentId = (Long) userRow.get("PARENT_ID");
						if (parentId != null) {
							parentIds.add(parentId);
						}
					}
					tempModuleId = parentId == null ? null : parentId;
				}
			}
			// This goes through getSubModules' per-module cache, so if that entry was filled
			// without parents, ancestor sub-modules are missing here too.
			DataObject tmpObj = getSubModules(moduleID, parentIds);
			ArrayList subids = new ArrayList(tmpObj.size("ReportSubModules"));
			Iterator it = tmpObj.getRows("ReportSubModules");
			while (it.hasNext()) {
				subids.add(((Row) it.next()).get("SUBMODULE_ID"));
			}
			Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subids.toArray(), 8);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ADV_REPORT_COLUMNS_" + moduleID, dObj, tableName);
		}
		return dObj;
	}

	public Row getSubModule(Long moduleId, Long subModuleId) throws Exception {
		// No parent ids are passed, so on a cache miss only sub-modules of moduleId itself are
		// loaded, and they are cached under the key getSubModules shares.
		return getSubModules(moduleId, null).getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, 0));
	}

	public DataObject getSubModules(Long moduleId, ArrayList<Long> parentModuleIds) throws Exception {
		List tableName = new ArrayList(1);
		tableName.add("ReportSubModules");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_SUB_MODULES_" + moduleId, tableName, true);

		// The cache key holds only moduleId, so whichever call fills it first decides the set. A
		// call with null parentModuleIds caches only the module's own sub-modules, and a later
		// call with parents gets that same narrower result until the entry is dropped.
		if (dObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
			sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
			sql.addSortColumn(new SortColumn("ReportSubModules", "SUBMODULE_ID", true));
			Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0);

			if (parentModuleIds != null && parentModuleIds.size() > 0) {
				Criteria parentCrit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), parentModuleIds.toArray(), 8);
				// For the request metrics module, sub-modules inherited from parents are limited
				// to the listed table aliases; the module's own sub-modules are never filtered by
				// alias.
				if(moduleId.equals(getInstance().getModuleIdByName("request.metrics.report"))) {
					ArrayList<String> allowedAliases = getAllowedParentAliasesForRequestMetrics();
					parentCrit = parentCrit.and(new Criteria(Column.getColumn("ReportSubModules", "TABLE_ALIAS"), allowedAliases.toArray(), 8));
				}
				cri = cri.or(parentCrit);
			}
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("REPORT_SUB_MODULES_" + moduleId, dObj, tableName);
		}

		return dObj;
	}
	/**
	 * A new list is built on each call. Entries must match ReportSubModules.TABLE_ALIAS values
	 * exactly.
	 */
	private ArrayList<String> getAllowedParentAliasesForRequestMetrics() {
        ArrayList<String> allowedAliases = new ArrayList<String>();
	    allowedAliases.add("wo");
	    allowedAliases.add("wos");
	    allowedAliases.add("cd");
	    allowedAliases.add("scd");
	    allowedAliases.add("std");
	    allowedAliases.add("lvd");
	    allowedAliases.add("sdu");
	    allowedAliases.add("mdd");
	    allowedAliases.add("dpt");
	    allowedAliases.add("td");
	    allowedAliases.add("ti");
	    allowedAliases.add("slad");
	    allowedAliases.add("slade");
	    allowedAliases.add("woq");
	    allowedAliases.add("qd");
	    allowedAliases.add("siteDef");
	    allowedAliases.add("pd");
	    allowedAliases.add("aau");
	    allowedAliases.add("ci");
	    allowedAliases.add("urgdef");
	    allowedAliases.add("impdef");
	    allowedAliases.add("icd");
        return allowedAliases;
    }
	/**
	 * The module set is cached under one fixed key tied to three tables, and each module row is
	 * joined with its ReportSubModule_Mapping rows. getModuleName, getReportModuleIdByName and the
	 * parent walk only see modules that pass the MODULE_NAME filter.
	 */
	public DataObject getModuleNames() throws Exception {
		List tableName = new ArrayList(2);
		tableName.add("Report_Modules");
		tableName.add("CIType");
		tableName.add("ReportSubModule_Mapping");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("ADV_REPORT_MODULES", tableName, true);
		if (dObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
			sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));
			sql.addSortColumn(new SortColumn("Report_Modules", "MODULE_ID", true));
			sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 1));
			// The hidden CI type names are read only on a cache miss, so later changes to them
			// show up only after the entry is dropped.
			List hiddenCITypeNames = getHiddenCITypeNames();
			Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), hiddenCITypeNames.toArray(), 9);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ADV_REPORT_MODULES", dObj, tableName);
		}
		return dObj;
	}

	public String getModuleName(Long moduleId) throws Exception {
		DataObject dObj = getModuleNames();
		return (String) dObj.getValue("Report_Modules", "MODULE_NAME", new Criteria(new Column("Report_Modules", "MODULE_ID"), moduleId, 0));
	}
	
	public Long getReportModuleIdByName(String moduleName) throws Exception {
		DataObject dObj = getModuleNames();
		return (Long) dObj.getValue("Report_Modules", "MODULE_ID", new Criteria(new Column("Report_Modules", "MODULE_NAME"), moduleName, 0));
	}
	
	/**
	 * Returns [start, end] as epoch milliseconds in the current user's time zone, both inclusive,
	 * with the end at .999. A null period returns null, and an unrecognized period returns [0, 0].
	 * Period strings must match exactly, including "current_quater" and "last_quater".
	 */
	public ArrayList getFromToDate(String period) throws Exception {
		if (period == null) {
			return null;
		}
		ArrayList htab = new ArrayList(2);
		long date1_inLong = 0;
		long date2_inLong = 0;
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if (period.equals("today")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			// Calendar.set(y, m, d, h, min, s) leaves MILLISECOND unchanged, so it is cleared
			// first; otherwise the start would carry the current time's milliseconds.
			cal1.set(Calendar.MILLISECOND, 0);
			
			cal1.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
			date1_inLong = cal1.getTime().getTime();
			cal1.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE),23,59,59);
			cal1.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal1.getTime().getTime();
		}
		else if (period.equals("yesterday")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			// On the 1st this gives day 0. Lenient Calendar normalization turns that into the last
			// day of the previous month, e.g. March 1 gives February 28 or 29.
			int date = cal1.get(Calendar.DATE) - 1;
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal2.get(Calendar.YEAR),cal2.get(Calendar.MONTH),cal2.get(Calendar.DATE),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		else if (period.equals("this_week")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			// The value is parsed as an int and shifted by one to a Calendar day constant (SUNDAY
			// is 1), so 0 means Sunday. A non-numeric value throws NumberFormatException.
			int x = new Integer(weekStartDay);
			// The first day of the week is set before DAY_OF_WEEK so the start resolves inside the
			// current week as this user counts it. With x = 1 on Wednesday the 10th, start is
			// Monday the 8th 00:00 and end is Sunday the 14th 23:59:59.999.
			cal.setFirstDayOfWeek(x + 1);
			cal.set(Calendar.DAY_OF_WEEK, (x + 1));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			date1_inLong = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_WEEK, 6);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal.getTimeInMillis();
		}
		else if (period.equals("last_week")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			int x = new Integer(weekStartDay);
			cal.setFirstDayOfWeek(x + 1);
			cal.set(Calendar.DAY_OF_WEEK, (x + 1));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// This moves the computed week start back exactly seven days; the end is then six days
			// after that.
			cal.add(Calendar.WEEK_OF_MONTH, -1);
			date1_inLong = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_WEEK, 6);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal.getTimeInMillis();
		}
		else if (period.equals("next_week")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			int x = new Integer(weekStartDay);
			cal.setFirstDayOfWeek(x + 1);
			cal.set(Calendar.DAY_OF_WEEK, (x + 1));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// Same as last_week, but seven days forward.
			cal.add(Calendar.WEEK_OF_MONTH, 1);
			date1_inLong = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_WEEK, 6);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal.getTimeInMillis();
		}
		else if ((period.equals("this_month")) || (period.equals("current_month"))) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,month,1,0,0,0);
			date1_inLong = cal_firstDay.getTime().getTime();
			// The month length is read after moving to the month's first day, e.g. 29 for February
			// 2024.
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DATE),23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("last_month")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,month,1,0,0,0);
			// Stepping back from day 1 cannot overflow a shorter month, so the start stays on the
			// 1st.
			cal_firstDay.add(Calendar.MONTH, -1);
			date1_inLong = cal_firstDay.getTime().getTime();
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DATE),23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("next_month")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,month,1,0,0,0);
			cal_firstDay.add(Calendar.MONTH, 1);
			date1_inLong = cal_firstDay.getTime().getTime();
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DATE),23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("current_quater")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			// Zero-based months map to quarters 0..3. Month 7 (August) gives quarter 2, start
			// month 6 (July) and end month 8 (September), ending on the 30th.
			int quater = month / 3;
			int start_month = quater * 3;
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,start_month,1,0,0,0);
			date1_inLong = cal_firstDay.getTime().getTime();
			// Day 1 keeps the month from rolling over before getActualMaximum reads its length.
			cal_firstDay.set(year,(start_month+2),1,0,0,0);
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DATE),23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("last_quater")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal.get(Calendar.MONTH);
			int year = cal.get(Calendar.YEAR);
			int quater = month / 3;
			// In the first quarter, the previous quarter is October to December of last year:
			// quarter 3, start month 9.
			if (quater == 0) {
				year--;
				quater = 3;
			}
			else {
				quater--;
			}
			int start_month = quater * 3;
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,start_month,1,0,0,0);
			date1_inLong = cal_firstDay.getTime().getTime();
			cal_firstDay.set(year,(start_month+2),1,0,0,0);
			cal_firstDay.set(cal_firstDay.get(Calendar.YEAR),cal_firstDay.get(Calendar.MONTH),cal_firstDay.getActualMaximum(Calendar.DATE),23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("this_year")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = 0;
			int year = cal.get(Calendar.YEAR);
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,month,1,0,0,0);
			date1_inLong = cal_firstDay.getTime().getTime();
			month = 11;
			cal_firstDay.set(year,month,31,23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("last_year")) {
			Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = 0;
			int year = cal.get(Calendar.YEAR);
			year--;
			Calendar cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal_firstDay.set(Calendar.MILLISECOND, 0);
			
			cal_firstDay.set(year,month,1,0,0,0);
			date1_inLong = cal_firstDay.getTime().getTime();
			month = 11;
			cal_firstDay.set(year,month,31,23,59,59);
			
			cal_firstDay.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal_firstDay.getTime().getTime();
		}
		else if (period.equals("last_7_days")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			// This covers seven whole days ending yesterday, with today excluded. On the 10th it
			// runs from the 3rd 00:00 to the 9th 23:59:59.999. Days below 1 roll into the previous
			// month.
			int date = (cal1.get(Calendar.DATE) - 7);
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),(cal1.get(Calendar.DATE) - 1),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		else if (period.equals("last_15_days")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			int date = (cal1.get(Calendar.DATE) - 15);
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),(cal1.get(Calendar.DATE) - 1),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		else if (period.equals("last_30_days")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			int date = (cal1.get(Calendar.DATE) - 30);
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),(cal1.get(Calendar.DATE) - 1),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		else if (period.equals("next_7_days")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			// The range starts tomorrow and spans seven days. On the 10th it runs from the 11th
			// 00:00 to the 17th 23:59:59.999, rolling into the next month past its end.
			int date = (cal1.get(Calendar.DATE) + 1);
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),(cal1.get(Calendar.DATE) + 7),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		else if (period.equals("next_15_days")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			int date = (cal1.get(Calendar.DATE) + 1);
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),(cal1.get(Calendar.DATE) + 15),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		else if (period.equals("next_30_days")) {
			Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			int month = cal1.get(Calendar.MONTH);
			int year = cal1.get(Calendar.YEAR);
			int date = (cal1.get(Calendar.DATE) + 1);
			Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
			
			cal2.set(Calendar.MILLISECOND, 0);
			
			cal2.set(year, month, date, 0, 0, 0);
			date1_inLong = cal2.getTime().getTime();
			cal2.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),(cal1.get(Calendar.DATE) + 30),23,59,59);
			
			cal2.set(Calendar.MILLISECOND, 999);
			date2_inLong = cal2.getTime().getTime();
		}
		// Index 0 holds the start, index 1 the end.
		htab.add(0, new Long(date1_inLong));
		htab.add(1, new Long(date2_inLong));
		return htab;
	}
}
