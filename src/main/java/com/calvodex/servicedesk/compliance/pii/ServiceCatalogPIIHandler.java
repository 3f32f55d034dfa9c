package com.calvodex.servicedesk.compliance.pii;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * PII Handler for ServiceCatalog
 */
public class ServiceCatalogPIIHandler implements DefaultPIIHandler {
	
	private static Logger logger = Logger.getLogger(ServiceCatalogPIIHandler.class.getName());
	
	/**
	 * Method to handle PII fields for ServiceCatalog
	 * @param userId User Id of the user whose PII fields are to be deleted
	 * @param piiFields JSONObject of fields that need to have PII deleted
	 * @param userEmailIds ArrayList of userEmailIds to be deleted
	 * @return boolean value indicating success of operation
	 */
	public boolean handlePIIDeletion(Long userId, JSONObject piiFields, ArrayList userEmailIds) {
		logger.log(Level.INFO, "ServiceCatalogPIIHandler.handlePIIDeletion invoked.");
		logger.log(Level.FINE, "piiFields JSON : {0}", piiFields);
		// No fields counts as nothing to do and reports success, as in RequestPIIHandler.
		if(piiFields == null){
			logger.log(Level.INFO, "ServiceCatalogPIIHandler: No PII fields available for processing.");
			return true;
		}		
		// Reuses the Request deletion path. Passing true restricts masking to work orders whose
		// IS_CATALOG_TEMPLATE is true, and history ids go to the shared static set.
		boolean isDeleted = RequestPIIHandler.getInstance().deletePIIFields(userId,piiFields,true);
		logger.log(Level.INFO, "Service Catalog PII Handler return status for userId : {0} as {1}", new Object[]{userId, isDeleted});
		return isDeleted;
	}
}
