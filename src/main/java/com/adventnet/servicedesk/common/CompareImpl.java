package com.adventnet.servicedesk.common;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the keys of the sorted maps the pages list (ids, view names, labels): numbers and
 * numeric text by value, any other text by its characters.
 */
public class CompareImpl implements Comparator, Serializable
{
	public int compare(Object first, Object second)
	{
		Long firstNumber = asNumber(first);
		Long secondNumber = asNumber(second);
		if (firstNumber != null && secondNumber != null)
		{
			return firstNumber.compareTo(secondNumber);
		}
		return String.valueOf(first).compareTo(String.valueOf(second));
	}

	private static Long asNumber(Object value)
	{
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		try
		{
			return Long.valueOf(String.valueOf(value).trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
