package com.calvodex.sdpod.v3api.utils.customschedule;

import com.adventnet.servicedesk.reports.utils.CustomReportUtil;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The custom schedules' limits and the reports that a schedule hands its script or function as arguments
 * (CustomScheduleValidator).
 */
public class CustomScheduleUtil {

	/** The custom schedules the help desk may hold. */
	public static final int MAXIMUM_SCHEDULES = 10;

	/** The reports a schedule may name in its arguments. */
	public static final int MAXIMUM_REPORT_ARGUMENTS = 5;

	public int getMaximumAllowedSchedules() {
		return MAXIMUM_SCHEDULES;
	}

	/**
	 * The arguments' report ids (a list, "[1,2]", or "1,2") checked: report_count_error when there are more than
	 * MAXIMUM_REPORT_ARGUMENTS, invalid_reportIds_list with the ids of no report, and duplicate_report_ids_found.
	 */
	public JSONObject reportValidation(String reportArguments) throws Exception {
		JSONObject result = new JSONObject();
		String list = reportArguments.replaceAll("[\\[\\]\"\\s]", "");
		String[] ids = list.isEmpty() ? new String[0] : list.split(",");
		if (ids.length > MAXIMUM_REPORT_ARGUMENTS) {
			result.put("report_count_error", true);
		}
		Map<Long, ?> reports = CustomReportUtil.getInstance().getReports();
		Set<String> seen = new LinkedHashSet<>();
		JSONArray invalid = new JSONArray();
		boolean duplicates = false;
		for (String id : ids) {
			duplicates |= !seen.add(id);
			Long reportId = null;
			try {
				reportId = Long.valueOf(id);
			} catch (NumberFormatException e) {
				// not a report id
			}
			if (reportId == null || !reports.containsKey(reportId)) {
				invalid.put(id);
			}
		}
		if (invalid.length() > 0) {
			result.put("invalid_reportIds_list", invalid);
		}
		result.put("duplicate_report_ids_found", duplicates);
		return result;
	}
}
