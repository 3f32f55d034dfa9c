package com.calvodex.servicedesk.sdpapi.util;

/**
 * A criteria of an XML API request: the column's display name, the comparison, its values and how
 * it joins the criteria before it (AND, OR).
 */
public class XmlCriteria
{
	public String fieldName = null;
	public String comparisionOperator = null;
	public Object[] values = null;
	public String relOperator = null;
}
