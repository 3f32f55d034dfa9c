package com.adventnet.servicedesk.common;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders names alphabetically without regard to case; names that differ only in case are equal.
 */
public class AlphabeticSortImpl implements Comparator, Serializable
{
	public int compare(Object first, Object second)
	{
		return String.valueOf(first).compareToIgnoreCase(String.valueOf(second));
	}
}
