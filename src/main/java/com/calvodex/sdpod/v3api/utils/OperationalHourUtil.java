package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operational hours: the working days of a site or group (operational_hour with its
 * operational_day entities), each with its hours of operation (start, end and break times,
 * held as ms from midnight in the day's *_internal fields) and the weeks of the month it is off.
 */
public class OperationalHourUtil {

	private static final Logger LOGGER = Logger.getLogger(OperationalHourUtil.class.getName());

	private static final String[] TIMES = {"start_time", "end_time", "break_start_time", "break_end_time"};
	private static final String[] WEEK_NAMES = {"first", "second", "third", "fourth", "last"};
	private static final String[] DAY_NAMES = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

	private static OperationalHourUtil instance;

	/**
	 * The operational hours in force for a site and group: for each day of the week (by name) its
	 * hours {start, end, break_start, break_end in ms from midnight}, or none on a day off; all
	 * days wholly when no hours are set (round the clock).
	 */
	public static class OHConf {

		private final Long siteId;
		private final Long groupId;
		private final JSONObject baseOperationalHours;

		public OHConf(Long siteId, Long groupId, JSONObject baseOperationalHours) {
			this.siteId = siteId;
			this.groupId = groupId;
			this.baseOperationalHours = baseOperationalHours;
		}

		public Long getSiteId() {
			return siteId;
		}

		public Long getGroupId() {
			return groupId;
		}

		public JSONObject getBaseOperationalHours() {
			return baseOperationalHours;
		}

		public boolean isRoundTheClock() {
			return baseOperationalHours.length() == 0;
		}
	}

	protected OperationalHourUtil() {
	}

	public static synchronized OperationalHourUtil getInstance() {
		if (instance == null) {
			instance = new OperationalHourUtil();
		}
		return instance;
	}

	/**
	 * The operational hours of a group's site (the organization's for none; this schema keeps no hours of a group's own):
	 * read through the API (operational_hours: its days of operation, each working or not, and its hours of operation).
	 */
	public static OHConf getAllOperationalHourData(Long siteId, Long groupId) {
		JSONObject week = new JSONObject();
		try {
			JSONObject hours = getHours(siteId);
			JSONArray days = hours == null ? null : hours.optJSONArray("days_of_operation");
			JSONObject time = hours == null ? new JSONObject() : hours.optJSONObject("hours_of_operation", new JSONObject());
			long start = (time.optLong("start_hours", 0) * 60 + time.optLong("start_minutes", 0)) * 60000;
			long end = (time.optLong("end_hours", 24) * 60 + time.optLong("end_minutes", 0)) * 60000;
			for (int i = 0; days != null && i < days.length(); i++) {
				JSONObject day = days.getJSONObject(i);
				if (day.optBoolean("isworking", true)) {
					JSONObject hoursOfDay = new JSONObject().put("start_time", start).put("end_time", end);
					for (int t = 2; t < TIMES.length; t++) {
						if (day.has(TIMES[t] + "_internal") && !day.isNull(TIMES[t] + "_internal")) {
							hoursOfDay.put(TIMES[t], day.getLong(TIMES[t] + "_internal"));
						}
					}
					week.put(day.getString("weekday").toLowerCase(), hoursOfDay);
				}
			}
			if (week.length() == DAY_NAMES.length && start == 0 && end == 24 * 3600 * 1000L) {
				week = new JSONObject();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Operational hours of site " + siteId + " and group " + groupId + " not read; round the clock assumed", e);
		}
		return new OHConf(siteId, groupId, week);
	}

	private static JSONObject getHours(Long siteId) throws Exception {
		JSONArray all = SDPAPIUtil.getJSONArrayForEntity("operational_hour", new JSONObject().put("row_count", 1000), null, Boolean.TRUE, Boolean.FALSE);
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject site = all.getJSONObject(i).optJSONObject("site");
			if (siteId == null ? site == null : site != null && siteId == site.optLong("id")) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Whether a time falls within the operational hours of the site and group (always, round the
	 * clock); with includeBreak, a break counts as outside.
	 */
	public boolean checkOperationalTime(Long time, Long siteId, Long groupId, boolean includeBreak) {
		if (time == null) {
			return true;
		}
		OHConf conf = getAllOperationalHourData(siteId, groupId == null ? -1L : groupId);
		if (conf.isRoundTheClock()) {
			return true;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		JSONObject hours = conf.getBaseOperationalHours().optJSONObject(DAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
		if (hours == null) {
			return false;
		}
		long ofDay = ((calendar.get(Calendar.HOUR_OF_DAY) * 60L + calendar.get(Calendar.MINUTE)) * 60 + calendar.get(Calendar.SECOND)) * 1000;
		boolean inHours = ofDay >= hours.optLong("start_time", 0) && ofDay < hours.optLong("end_time", 24 * 3600 * 1000L);
		if (inHours && includeBreak && hours.has("break_start_time") && hours.has("break_end_time")) {
			inHours = ofDay < hours.getLong("break_start_time") || ofDay >= hours.getLong("break_end_time");
		}
		return inHours;
	}

	/**
	 * A time of day as the API gives it ({"hours":"09","minutes":"30"}) as ms from midnight.
	 */
	public Long setColumnDetails(JSONObject time) {
		long hours = Long.parseLong(time.optString("hours", "0"));
		long minutes = Long.parseLong(time.optString("minutes", "0"));
		return (hours * 60 + minutes) * 60 * 1000;
	}

	/**
	 * Fills the day's internal times (ms from midnight) from its hours of operation.
	 */
	public void populateHoursOfOperationInfoInBean(EntityBeanObject day, JSONObject hoursOfOperation) {
		if (hoursOfOperation == null) {
			return;
		}
		for (String time : TIMES) {
			JSONObject value = hoursOfOperation.optJSONObject(time);
			if (value != null) {
				day.put(time, value);
				day.put(time + "_internal", setColumnDetails(value));
			}
		}
	}

	/**
	 * The hours of operation of a day (from its internal times), or of the operational hour's
	 * first working day: {"start_time":{"hours":"09","minutes":"00"}, ...}.
	 */
	public JSONObject getHoursOfOperation(EntityBeanObject entity) {
		JSONObject source = entity;
		JSONArray days = entity.optJSONArray("days_of_operation");
		if (days != null) {
			source = null;
			for (int i = 0; i < days.length() && source == null; i++) {
				JSONObject day = days.optJSONObject(i);
				if (day != null && day.optBoolean("is_working", true)) {
					source = day;
				}
			}
			if (source == null) {
				return new JSONObject();
			}
		}
		JSONObject hours = new JSONObject();
		for (String time : TIMES) {
			if (source.has(time + "_internal") && !source.isNull(time + "_internal")) {
				long minutes = source.getLong(time + "_internal") / 60000;
				hours.put(time, new JSONObject().put("hours", String.format("%02d", minutes / 60)).put("minutes", String.format("%02d", minutes % 60)));
			}
		}
		return hours;
	}

	/**
	 * The weeks of the month a day is off, from their numbers ("1,5"): [{"id":"1","name":"first"}, ...].
	 */
	public JSONArray populateIdNameForWorkingWeeks(String excludeWeeks) {
		JSONArray weeks = new JSONArray();
		if (excludeWeeks == null || excludeWeeks.trim().isEmpty()) {
			return weeks;
		}
		for (String week : excludeWeeks.split(",")) {
			String id = week.trim();
			if (id.isEmpty()) {
				continue;
			}
			int number = Integer.parseInt(id);
			weeks.put(new JSONObject().put("id", id).put("name", number >= 1 && number <= WEEK_NAMES.length ? WEEK_NAMES[number - 1] : id));
		}
		return weeks;
	}

	/**
	 * Puts in a group's (or site's) JSON the operational hours it follows (its own or its site's).
	 */
	public void getOHDataForAssociationBasedOnType(NavigationInfo navInfo, Long id, EntityBeanObject entityJSON) throws Exception {
		JSONObject site = entityJSON.optJSONObject("site");
		Long siteId = site == null || !site.has("id") ? null : Long.valueOf(site.get("id").toString());
		OHConf conf = getAllOperationalHourData(siteId, id);
		entityJSON.put("operational_hours", conf.isRoundTheClock() ? new JSONObject().put("type", "24x7") : new JSONObject().put("type", "selected_hours").put("hours", conf.getBaseOperationalHours()));
	}
}
