package com.calvodex.servicedesk.compliance.pii;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * PII Handler for Request Worklogs
 */
public class RequestWorklogPIIHandler implements DefaultPIIHandler {
	
	/**
	 * Static logger shared by every instance; only the entry message below is written.
	 */
	private static Logger logger = Logger.getLogger(RequestWorklogPIIHandler.class.getName());
	
	/**
	 * Method to handle PII fields for Request Worklogs
	 * @param userId User Id of the user whose PII fields are to be deleted
	 * @param piiFields JSONObject of fields that need to have PII deleted
	 * @param userEmailIds ArrayList of userEmailIds to be deleted
	 * @return boolean value indicating success of operation
	 */
	public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds) {
		// Always returns false without reading userId, piiFields or userEmailIds, so callers see
		// worklog deletion as not done.
		logger.log(Level.INFO, "RequestWorklogPIIHandler.handlePIIDeletion invoked.");
		//No deletion handled for request worklogs yet
		return false;
	}
}
