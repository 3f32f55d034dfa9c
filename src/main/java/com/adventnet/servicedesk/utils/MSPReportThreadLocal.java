package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The MSP edition's report values kept per thread, read by MSPCustomReportUtil ("IsScheduledReport"). No
 * line of any part sets a value, so a read finds none and a report is taken as run by its user.
 */
public class MSPReportThreadLocal
{
	private static final ThreadLocal<HashMap> values = ThreadLocal.withInitial(HashMap::new);

	public static Object get(String key)
	{
		return values.get().get(key);
	}
}
