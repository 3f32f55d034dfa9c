/*
 * Holds the lowercase entity name strings used for request fields and general entities, as String
 * constants of an interface so other code can refer to them by constant.
 */
package com.calvodex.sdpod.v3api.utils;

public interface EntityNameConstants {

	//REQUEST
	
	public static final String REQUEST = "request";
	public static final String REQUESTTEMPLATE = "requesttemplate";
	public static final String LEVEL = "level";
	public static final String MODE = "mode";
	public static final String CATEGORY = "category";
	/**
	 * QUEUE has the same value as GROUP, "group", so the two constants cannot be told apart by
	 * value.
	 */
	public static final String QUEUE = "group";
	public static final String SUBCATEGORY = "subcategory";
	public static final String ITEM = "item";
	public static final String IMPACT = "impact";
	public static final String URGENCY = "urgency";
	public static final String PRIORITY = "priority";
	public static final String STATUS = "status";
	public static final String REQUEST_TYPE = "requesttype";
	public static final String SITE = "site";
	public static final String SLA = "sla";
	
	//GENERAL

	public static final String USER = "user";
	public static final String DEPARTMENT = "department";
	public static final String TECHNICIAN = "technician";
	public static final String REQUESTER = "requester";
	public static final String RULE = "rule";
	public static final String SERVICE_CATEGORY = "servicecategory";
	public static final String GROUP = "group";
	
}
