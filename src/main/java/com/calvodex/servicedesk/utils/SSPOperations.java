/*
 * Names search and non-search operations for three request kinds, plus OTHERS.
 */
package com.calvodex.servicedesk.utils;

enum SSPOperations
{
	INCIDENT_SEARCH,
	SERVICEREQUEST_SEARCH,
	MERGEDREQUEST_SEARCH,

	INCIDENT,
	SERVICEREQUEST,
	MERGEDREQUEST,

	OTHERS
}
