/*
 * Reads and saves performance and stability settings over HTTP. The settings live as
 * CATEGORY/PARAMETER/PARAMVALUE rows in the StabilityGlobalConfig table. GET returns a JSON object
 * that getJSONForSettings builds, holding a GeneralPerformanceSettings object and a
 * reportsSettings object. POST and PUT parse an input_data JSON parameter and dispatch on its
 * operation: save the database-statistics schedule and thresholds, save the report limits, or
 * switch off one of two banners. After a recognised operation, the settings are read back from the
 * table, so the reply shows what is stored and not what was sent. Replies carry a status of
 * success or failed.
 */
package com.calvodex.servicedesk.perf.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.perf.PerformanceUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servlet with no instance state beyond two constants, so one instance can serve concurrent
 * requests; each request builds its own query and JSON objects.
 */
public class ConfigurePerformance extends HttpServlet
{

	private static final Logger LOGGER = Logger.getLogger(ConfigurePerformance.class.getName());
	/**
	 * Module name recorded in the admin audit entry when general settings change.
	 */
	private static final String ENTITY = "PerformanceSettings";



	/**
	 * Builds the reply through getJSONForSettings and then tags it as getSettings. doPost also
	 * calls this for any operation it does not recognise.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		JSONObject responseJson = new JSONObject();
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		try
		{
			// getJSONForSettings adds keys to responseJson and returns the same object, so
			// operation and status end up beside the settings.
			responseJson = getJSONForSettings(responseJson);
			responseJson.put("operation", "getSettings");
			responseJson.put("status", "success");
			out.print(responseJson);
		}
		catch (Exception e)
		{
			// On failure the reply keeps any keys that getJSONForSettings added before it threw,
			// then adds status failed.
			LOGGER.log(Level.SEVERE, "Exception while getting Performace settings" + e);
			try
			{
				responseJson.put("operation", "getSettings");
				responseJson.put("status", "failed");
				out.print(responseJson);
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE, "Exception while getting Performace settings" + ex);
				ex.printStackTrace();
			}
		}
	}


	/**
	 * PUT is handled exactly like POST, so both verbs accept the same operations and input_data
	 * format.
	 */
	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doPost(request, response);
	}



	/**
	 * Expects a form parameter input_data holding JSON with an operation string. Each recognised
	 * operation writes its change, then re-reads every setting into the reply. An unknown
	 * operation falls through to doGet, so it only reads.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");

		JSONObject responseJSON = new JSONObject();

		String operation = null;

		try
		{
			// A missing input_data parameter or malformed JSON throws JSONException here and is
			// reported as a parsing failure.
			JSONObject requestJSON = new JSONObject(request.getParameter("input_data"));
			operation = requestJSON.getString("operation");

			// The general settings update several rows and an audit entry, so it runs in an
			// SDTxHandler transaction. The report limits are saved without one.
			if (operation.equals("configure_GeneralPerformanceSettings"))
			{
				// requestJSON is effectively final, so the anonymous Transaction can capture it.
				SDTxHandler.runInTransaction(new SDTxHandler.Transaction()
				{
					@Override
					public void execute() throws Exception
					{
						configureGeneralPerformance(requestJSON.getJSONObject("GeneralPerformanceSettings"));
					}

				});
				responseJSON.put("operation", "configure_GeneralPerformanceSettings");
			}
			else if (operation.equals("configure_ReportsStabilitySettings"))
			{
				// Unlike the general branch, a missing reportsSettings key or limit key throws
				// JSONException directly from this branch and reaches the parsing handler.
				configureResportStabilitySettings(requestJSON.getJSONObject("reportsSettings"));
				responseJSON.put("operation", "configure_ReportsStabilitySettings");
			}
			else if (operation.equals("disable_UpdateDBStatisticsBanner"))
			{
				// The two banner branches set no operation key, so their success reply carries
				// only the settings and status.
				disableUpdateDBStatisticsBanner();
			}
			else if (operation.equals("disable_AntiVirusCustomizationBanner"))
			{
				disableAntiVirusCustomizationBanner();
			}
			else
			{
				// Returns at once so the success handling below does not print a second JSON
				// object to the same writer.
				doGet(request, response);
				return;
			}
			// Re-reading after the write lets the client refresh its form from stored values,
			// including any row the write left unchanged.
			responseJSON = getJSONForSettings(responseJSON);
			responseJSON.put("status", "success");
			out.print(responseJSON);
		}
		catch (JSONException ex)
		{
			// This handler comes before the generic one, so a JSONException thrown directly in the
			// try is reported as a parsing error and not as a save failure.
			LOGGER.log(Level.SEVERE, "Exception while parsing input data JSON" + ex);
			try
			{
				responseJSON.put("status", "failed");
				responseJSON.put("reason", "error while parsing input_data");
				out.print(responseJSON);
			}
			catch (Exception excep)
			{
				LOGGER.log(Level.SEVERE, "Exception while getting Performace settings" + excep);
				excep.printStackTrace();
			}
		}
		catch (Exception ex)
		{
			// Any other failure, from the database, the transaction or the settings read-back, is
			// reported with operation saveSettings, replacing the operation set by a successful
			// branch.
			LOGGER.log(Level.SEVERE, "Exception while saving Performace settings" + ex);
			ex.printStackTrace();
			try
			{
				responseJSON.put("status", "failed");
				responseJSON.put("operation", "saveSettings");
				out.print(responseJSON);
			}
			catch (Exception excep)
			{
				LOGGER.log(Level.SEVERE, "Exception while getting Performace settings" + excep);
				excep.printStackTrace();
			}
		}
	}

	/**
	 * Sets the ShowAntiVirusBanner parameter in the Banner category to false. The update is
	 * written straight through ResourcesUtil, without loading the row first.
	 */
	private void disableAntiVirusCustomizationBanner() throws Exception {
		UpdateQuery up = new UpdateQueryImpl("StabilityGlobalConfig");
		Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "Banner", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "ShowAntiVirusBanner", QueryConstants.EQUAL));
		up.setCriteria(criteria);
		up.setUpdateColumn("PARAMVALUE", "false");
		ResourcesUtil.getInstance().update(up);
	}

	/**
	 * Same pattern as the antivirus banner, targeting the ShowUpdateDBStatisticsBanner parameter.
	 */
	private void disableUpdateDBStatisticsBanner() throws Exception {
		UpdateQuery up = new UpdateQueryImpl("StabilityGlobalConfig");
		Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "Banner", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "ShowUpdateDBStatisticsBanner", QueryConstants.EQUAL));
		up.setCriteria(criteria);
		up.setUpdateColumn("PARAMVALUE", "false");
		ResourcesUtil.getInstance().update(up);
	}



	//reports stability settings
	public static void configureResportStabilitySettings(JSONObject settingsJSON) throws Exception
	{
		// The two description and UDF limits stay null on an asset build and are passed to
		// setConfiguration as null. Only non-asset builds require those keys.
		Integer descRowsLimit = null;
		Integer udfCharRowsLimit = null;
		if (!ServiceDeskUtil.getInstance().isAssetBuild())
		{
			descRowsLimit = settingsJSON.getInt("descRowsLimit");
			udfCharRowsLimit = settingsJSON.getInt("udfCharRowsLimit");
		}
		// getInt throws JSONException if a key is absent or not numeric, and every read comes
		// before setConfiguration, so a bad request saves nothing.
		Integer maxRowsLimit = settingsJSON.getInt("maxRowsLimit");
		Integer maxReportUsers = settingsJSON.getInt("maxReportUsers");
		Integer reportTimeOut = settingsJSON.getInt("reportTimeOut");
		Integer maxWorkstation = settingsJSON.getInt("maxWorkstation");

		// Persisting the six limits is left to ReportStabilityUtil. getJSONForSettings later reads
		// descRowsLimit back from the upperRowsLimit parameter.
		ReportStabilityUtil.getInstance().setConfiguration(descRowsLimit, udfCharRowsLimit, maxRowsLimit, maxReportUsers, reportTimeOut, maxWorkstation);

		LOGGER.log(Level.INFO, "Report Stability settings configured successfully");

	}


	/**
	 * Loads every UpdateDBStatistics row once, edits the engine switch and the schedule in memory,
	 * and writes them back only when something changed, adding an audit entry. It then always
	 * overwrites the disk-space threshold, and on MSSQL also the log-file threshold, each with its
	 * own query and without auditing. Expects enableType, plus schedule keys unless disabling, and
	 * the threshold keys.
	 */
	public void configureGeneralPerformance(JSONObject settingsJSON) throws Exception
	{

		String scheduleFormat = null;
		boolean rowModified = false;

		// -1 marks an unset value. dayOfWeek stays -1 for a daily schedule and is still passed to
		// the task scheduler.
		int hour = -1;
		int minutes = -1;
		int dayOfWeek = -1;

		// Module, operation and entity id for the audit entry. The list below collects one
		// FieldDiff per changed row, with its old and new value.
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		//for audit history
		ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();

		String value;

		// The active server name from ConnectionUtil is remapped to the capitalised form used as
		// the PARAMETER value of the engine's switch row.
		String DBServer = ConnectionUtil.getActiveDBServer();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
		sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", QueryConstants.EQUAL));
		DataObject dataObject = DataAccessUtil.getInstance().get(sq);

		if (DBServer.equals("postgres"))
		{
			DBServer = "Postgres";
		}
		else if (DBServer.equals("mssql"))
		{
			DBServer = "MSSQL";
		}

		// Disabling stores OFF for whichever engine is active. Enabling is handled only for
		// Postgres and MSSQL; for any other engine no switch row changes, but the schedule below
		// is still saved.
		if (settingsJSON.getString("enableType").equals("disable"))
		{
			Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), DBServer, QueryConstants.EQUAL);
			criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", QueryConstants.EQUAL));
			value = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
			if (!value.equalsIgnoreCase("OFF"))
			{
				Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
				row.set("PARAMVALUE", "OFF");
				dataObject.updateRow(row);
				rowModified = true;
				fieldDiffArrayList.add(new FieldDiff("UpdateDBStatistics_" + DBServer, value, "OFF"));
				// Disabling also suspends the scheduled task named UpdateDBStatisticsTemplate.
				AdminUtil.getInstance().suspendTask("UpdateDBStatisticsTemplate");
			}
		}
		else if (settingsJSON.getString("enableType").equals("enable") && DBServer.equals("Postgres"))
		{
			// On Postgres, enabled is stored as VA, the same value getJSONForSettings treats as
			// enabled.
			Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), DBServer, QueryConstants.EQUAL);
			criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", QueryConstants.EQUAL));
			value = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
			if (!value.equalsIgnoreCase("VA"))
			{
				Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
				row.set("PARAMVALUE", "VA");
				dataObject.updateRow(row);
				rowModified = true;
				fieldDiffArrayList.add(new FieldDiff("UpdateDBStatistics_" + DBServer, value, "VA"));
			}
		}

		else if (settingsJSON.getString("enableType").equals("enable") && DBServer.equals("MSSQL"))
		{
			// On MSSQL, enabled is stored as ON, matching the check in getJSONForSettings.
			Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), DBServer, QueryConstants.EQUAL);
			criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", QueryConstants.EQUAL));
			value = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
			if (!value.equalsIgnoreCase("ON"))
			{
				Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
				row.set("PARAMVALUE", "ON");
				dataObject.updateRow(row);
				rowModified = true;
				fieldDiffArrayList.add(new FieldDiff("UpdateDBStatistics_" + DBServer, value, "ON"));
			}
		}

		// schedule is stored as "frequency:minutesOfDay[:weekDay]"
		if (!settingsJSON.getString("enableType").equalsIgnoreCase("disable"))
		{
			// Hour and minutes are folded into minutes since midnight. For example, hour 2 and
			// minutes 30 give 150, so weekly on weekDay 3 is stored as weekly:150:3 and daily as
			// daily:150.
			hour = settingsJSON.getInt("scheduleHour");
			minutes = settingsJSON.getInt("scheduleMinutes");
			String timeOfDay = (hour*60)+minutes+"";
			String scheduleFrequency =  settingsJSON.getString("scheduleFrequency");
			if(scheduleFrequency.equalsIgnoreCase("weekly")) {
				dayOfWeek = settingsJSON.getInt("weekDay");
				scheduleFormat = scheduleFrequency+":"+timeOfDay+":"+dayOfWeek;
			}
			else if(scheduleFrequency.equalsIgnoreCase("daily")) {
				scheduleFormat = scheduleFrequency+":"+timeOfDay;
			}
			Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "Schedule", QueryConstants.EQUAL);
			criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "UpdateDBStatistics", QueryConstants.EQUAL));
			value = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
			// The schedule row is rewritten and audited only when the new string differs from the
			// stored one.
			if (!value.equals(scheduleFormat))
			{
				Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
				row.set("PARAMVALUE", scheduleFormat);
				dataObject.updateRow(row);
				rowModified = true;
				fieldDiffArrayList.add(new FieldDiff("UpdateDBStatistics_Schedule", value, scheduleFormat));
			}
			// The task is rescheduled on every enabled save, even when the stored schedule did not
			// change.
			PerformanceUtil.scheduleUpdateDBStatisticsTask(scheduleFrequency, Long.valueOf(timeOfDay), dayOfWeek);
		}


		// The audit entry and the write of the in-memory rows happen only when at least one row
		// changed.
		if (rowModified)
		{
			paramMap.put("module", ENTITY);
			paramMap.put("operation", "edit");
			paramMap.put("entityId", 1l);
			// Writes the edited UpdateDBStatistics rows before the audit entry is created. Inside
			// the servlet's transaction, an exception from the audit call rolls both back.
			ResourcesUtil.getInstance().update(dataObject);
			try
			{
				// The notification flag is set only around the audit call. The finally block
				// resets it to false even when the audit call throws, so later work on the same
				// thread does not see true.
				MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
			}
			catch (Exception ex)
			{
				throw ex;
			}
			finally
			{
				MDHThreadLocal.setAdditionalInfo("isCommonNotification", "false");
			}
			LOGGER.log(Level.INFO, "UpdateDBStatistics settings configured successfully");

		}
		// A fresh query is used for the threshold rows. sq is reused for the disk query, and
		// setCriteria there replaces the log-file criteria.
		sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
		sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
		// DBServer was remapped to MSSQL above, so this case-insensitive compare is what matches
		// it.
		if (DBServer.equalsIgnoreCase("mssql"))
		{
			Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "LogFileSizeThreshold", QueryConstants.EQUAL);
			criteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "LogFileSizeNotification", QueryConstants.EQUAL));
			sq.setCriteria(criteria);
			dataObject = DataAccessUtil.getInstance().get(sq);
			Row row = dataObject.getRow("StabilityGlobalConfig", criteria);
			row.set("PARAMVALUE", settingsJSON.getInt("databaseLogFileSizeThreshold"));
			dataObject.updateRow(row);
			DataAccessUtil.getInstance().update(dataObject);
		}

		// The disk-space threshold is written on every call, whatever the engine and whether or
		// not anything else changed.
		Criteria fileSizeCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), "DiskSpaceNotification", QueryConstants.EQUAL);
		fileSizeCriteria = fileSizeCriteria.and(new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "DiskSizeThreshold", QueryConstants.EQUAL));
		sq.setCriteria(fileSizeCriteria);
		dataObject = DataAccessUtil.getInstance().get(sq);
		Row row = dataObject.getRow("StabilityGlobalConfig", fileSizeCriteria);

		// The threshold is set as an int. getJSONForSettings casts PARAMVALUE to String when
		// reading it back.
		row.set("PARAMVALUE", settingsJSON.getInt("diskspaceThreshold"));
		dataObject.updateRow(row);
		DataAccessUtil.getInstance().update(dataObject);

	}

	/**
	 * Adds GeneralPerformanceSettings and reportsSettings to the given object and returns it. Both
	 * are filled from one query over the listed categories, with each row's PARAMETER mapped to a
	 * JSON key. Rows it does not recognise are skipped. Report values are passed through as the
	 * stored strings.
	 */
	private JSONObject getJSONForSettings(JSONObject settingsJSON) throws Exception
	{

		String DBServer = ConnectionUtil.getActiveDBServer();
		JSONObject generalSettingsJSON = new JSONObject();
		JSONObject reportsJSON = new JSONObject();

		int logFileSizeNotification = -1;
		int diskSpaceNotification = -1;
		int timeOfDay = -1;
		int weekday=-1;
		int hour=-1;
		int minutes=-1;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
		sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
		// One query covers every category the loop and the threshold lookups below need, so those
		// lookups work on the in-memory DataObject without another query.
		sq.setCriteria(new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), new String[] { "ReportUsers", "ReportRows", "ReportTime", "ReportRows", "AuditReport", "UpdateDBStatistics",
				"LogFileSizeNotification", "DiskSpaceNotification", }, QueryConstants.IN));

		DataObject dataObject = DataAccessUtil.getInstance().get(sq);
		Row rowObj = null;
		Iterator it = dataObject.getRows("StabilityGlobalConfig");
		String paramName;
		String paramValue;

		while (it.hasNext())
		{
			rowObj = (Row) it.next();
			paramName = (String) rowObj.get("PARAMETER");
			paramValue = (String) rowObj.get("PARAMVALUE");
			if (paramName.equalsIgnoreCase("maxReportUsers"))
			{
				reportsJSON.put("maxReportUsers", paramValue);
			}
			else if (paramName.equalsIgnoreCase("maxRowsLimit"))
			{
				reportsJSON.put("maxRowsLimit", paramValue);
			}
			else if (paramName.equalsIgnoreCase("reportTimeOut"))
			{
				reportsJSON.put("reportTimeOut", paramValue);
			}
			else if (paramName.equalsIgnoreCase("maxWorkstation"))
			{
				// A stored maxWorkstation of 0 is shown as a dash. Any other value is returned
				// unchanged.
				reportsJSON.put("maxWorkstation", "0".equals(paramValue) ? "-" : paramValue);
			}
			else if (paramName.equalsIgnoreCase("upperRowsLimit"))
			{
				// Stored as upperRowsLimit but exposed as descRowsLimit, the same key that
				// configureResportStabilitySettings reads on save.
				reportsJSON.put("descRowsLimit", paramValue);
			}
			else if (paramName.equalsIgnoreCase("udfCharRowsLimit"))
			{
				reportsJSON.put("udfCharRowsLimit", paramValue);
			}
			else if (paramName.equalsIgnoreCase("Postgres") && DBServer.equalsIgnoreCase("postgres"))
			{
				// Only the active engine's switch row sets enableType. For Postgres, VA means
				// enabled and any other value means disabled.
				if (paramValue.equalsIgnoreCase("VA"))
				{
					generalSettingsJSON.put("enableType", "enable");
				}
				else
				{
					generalSettingsJSON.put("enableType", "disable");
				}
			}
			else if (paramName.equalsIgnoreCase("MSSQL") && DBServer.equalsIgnoreCase("mssql"))
			{
				if (paramValue.equalsIgnoreCase("ON"))
				{
					generalSettingsJSON.put("enableType", "enable");
				}
				else
				{
					generalSettingsJSON.put("enableType", "disable");
				}
			}
			else if (paramName.equalsIgnoreCase("Schedule"))
			{

				// Decodes the format written by configureGeneralPerformance. weekly:150:3 gives
				// hour 2, minutes 30 and weekDay 3. daily:150 leaves weekDay at -1. A value with
				// fewer than two or more than three parts keeps all three at -1 and returns only
				// the first part as the frequency.
				String[] schedule = paramValue.split(":");
				if(schedule.length > 1 && schedule.length < 4) {
					timeOfDay =  Integer.parseInt(schedule[1]);
					hour = timeOfDay / 60;
					minutes = timeOfDay % 60;
					if(schedule[0].equalsIgnoreCase("weekly")) {
						weekday = Integer.parseInt(schedule[2]);
					}
				}
				generalSettingsJSON.put("scheduleFrequency",schedule[0] );
				generalSettingsJSON.put("scheduleHour", hour);
				generalSettingsJSON.put("scheduleMinutes", minutes);
				generalSettingsJSON.put("weekDay", weekday);
			}
		}

		// Here DBServer is the raw value from ConnectionUtil, not remapped, so this compares
		// against lowercase mssql.
		if (DBServer.equals("mssql"))
		{
			Criteria logFileSizeCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "LogFileSizeThreshold", QueryConstants.EQUAL);
			logFileSizeNotification = Integer.parseInt((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", logFileSizeCriteria));
			generalSettingsJSON.put("databaseLogFileSizeThreshold", logFileSizeNotification);

		}
		Criteria diskSpaceSizeCriteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "DiskSizeThreshold", QueryConstants.EQUAL);
		// DiskSizeThreshold is read on every call. A non-numeric stored value makes parseInt
		// throw, and the whole reply becomes a failure.
		diskSpaceNotification = Integer.parseInt((String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", diskSpaceSizeCriteria));
		generalSettingsJSON.put("diskspaceThreshold", diskSpaceNotification);

		// The caller's object is changed in place, which keeps the operation key that doPost set
		// before this call.
		settingsJSON.put("GeneralPerformanceSettings", generalSettingsJSON);

		settingsJSON.put("reportsSettings", reportsJSON);

		return settingsJSON;
	}

}
