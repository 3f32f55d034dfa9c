package com.adventnet.servicedesk.common;

import java.math.BigDecimal;
import java.text.NumberFormat;

/**
 * Numbers as the server's locale writes them.
 */
public class LocaleUtil
{
	private static LocaleUtil localeUtil = null;

	public static synchronized LocaleUtil getInstance()
	{
		if (localeUtil == null)
		{
			localeUtil = new LocaleUtil();
		}
		return localeUtil;
	}

	/**
	 * The number (as stored: 1234.5) in the locale's form without grouping, as a form field shows it
	 * (1234,5 in a locale that writes a decimal comma).
	 */
	public String getValueString(String value)
	{
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setGroupingUsed(false);
		format.setMaximumFractionDigits(Integer.MAX_VALUE);
		return format.format(new BigDecimal(value.trim()));
	}
}
