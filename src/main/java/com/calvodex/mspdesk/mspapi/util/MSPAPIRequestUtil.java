package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.common.form.MSPWorkLogForm;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.common.util.MSPWorkLogUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The requests' worklogs as the MSP edition's own calls change them (the time sheets' list): a
 * request's worklog updated by the user with the properties given.
 */
public class MSPAPIRequestUtil
{
	private static final Logger LOGGER = Logger.getLogger(MSPAPIRequestUtil.class.getName());

	private static final String SEPARATOR = "#----#";

	private static MSPAPIRequestUtil requestUtil = null;

	public static synchronized MSPAPIRequestUtil getInstance()
	{
		if (requestUtil == null) {
			requestUtil = new MSPAPIRequestUtil();
		}
		return requestUtil;
	}

	/**
	 * Updates the request's worklog: billable ("true"/"false"), the kinds of hours counted
	 * (enableoperationaltime, enablenonoperationaltime, enableweekendtime, enableholidaytime), its
	 * hours counted again from its times (autoPopulateTime), and its additional cost items when given
	 * (descriptions, quantities and prices, one list each).
	 */
	public void updateWorklog(Long requestId, Long worklogId, Long userId, Properties props, ArrayList[] additionalCostItems) throws Exception
	{
		MSPWorkLogUtil worklogUtil = MSPWorkLogUtil.getInstance();
		DataObject dob = worklogUtil.getWorkLogDO(worklogId);
		MSPWorkLogForm form = new MSPWorkLogForm();
		form.setChargeid(worklogId);
		worklogUtil.loadViewWorkLogForm(dob, form);
		if (!"request".equals(form.getAssociatedEntity()) || !requestId.equals(form.getAssociatedEntityID())) {
			throw new IllegalArgumentException("Worklog " + worklogId + " is not of request " + requestId);
		}
		if (props.getProperty("billable") != null) {
			form.setNonBillable(!Boolean.parseBoolean(props.getProperty("billable")));
		}
		if (props.getProperty("enableoperationaltime") != null) {
			form.setOperationalEnable(Boolean.valueOf(props.getProperty("enableoperationaltime")));
		}
		if (props.getProperty("enablenonoperationaltime") != null) {
			form.setNonOperationalEnable(Boolean.valueOf(props.getProperty("enablenonoperationaltime")));
		}
		if (props.getProperty("enableweekendtime") != null) {
			form.setWeekendEnable(Boolean.valueOf(props.getProperty("enableweekendtime")));
		}
		if (props.getProperty("enableholidaytime") != null) {
			form.setHolidayEnable(Boolean.valueOf(props.getProperty("enableholidaytime")));
		}
		if (Boolean.parseBoolean(props.getProperty("autoPopulateTime"))) {
			form.setOperationalMillis(0L);
			form.setNonOperationalMillis(0L);
			form.setWeekendMillis(0L);
			form.setHolidayMillis(0L);
		}
		if (additionalCostItems != null && additionalCostItems.length == 3 && additionalCostItems[0] != null) {
			form.setAdditionalCostDescription(join(additionalCostItems[0]));
			form.setAdditionalCostQuantity(join(additionalCostItems[1]));
			form.setAdditionalCostPrice(join(additionalCostItems[2]));
		}
		worklogUtil.updateWorkLogTODB(dob, (WorkLogForm) form);
		LOGGER.log(Level.FINE, "Worklog {0} of request {1} updated by {2}", new Object[] {worklogId, requestId, userId});
	}

	private static String join(ArrayList items)
	{
		StringBuilder joined = new StringBuilder();
		for (Object item : items == null ? new ArrayList() : items) {
			joined.append(item).append(SEPARATOR);
		}
		return joined.toString();
	}
}
