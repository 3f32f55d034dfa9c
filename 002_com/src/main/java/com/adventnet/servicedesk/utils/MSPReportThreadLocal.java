package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The MSP edition's report values kept per thread ("IsScheduledReport" while a scheduled report runs, so
 * that the report properties of concurrent runs stay apart).
 */
public class MSPReportThreadLocal
{
	private static final ThreadLocal<HashMap> values = ThreadLocal.withInitial(HashMap::new);

	public static Object get(String key)
	{
		return values.get().get(key);
	}
}
