package com.calvodex.servicedesk.customfilter.util;

/**
 * What a user asks to do with a custom list-view filter; each module's isUserPermitted decides it.
 */
public enum FilterOperation
{
	ADD_FILTER,
	CREATE_PUBLIC_FILTER,
	UPDATE_FILTER,
	DELETE_FILTER,
	VIEW_FILTER
}
