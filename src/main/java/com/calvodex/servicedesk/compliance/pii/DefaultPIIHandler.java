package com.calvodex.servicedesk.compliance.pii;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A module's deletion of a user's personal data: the fields of the module that hold it, and the
 * user's mail addresses; true when the module removed it.
 */
public interface DefaultPIIHandler
{
	boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds);
}
