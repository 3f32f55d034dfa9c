package com.calvodex.servicedesk.sdpapi.util;

/**
 * A sort column of an XML API request: the column's display name and its order (asc, desc).
 */
public class XmlSortColumn
{
	public String fieldName = null;
	public String sortOrder = null;
}
