/*
 * Supplies the base UDF handler with the technician module name and the UserAdditionalFields*
 * table pattern; unlike the map in the entity handler, this one has no entity_name key.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianUDFMigrationHandler extends UDFMigrationHandler {

	private static Logger logger = Logger.getLogger(TechnicianUDFMigrationHandler.class.getName());

	public TechnicianUDFMigrationHandler() {
		logger.log(Level.INFO, "TechnicianUDFMigrationHandler instantiated");
	}

	@Override
	public Map getUdfModuleMap() throws Exception {
		Map udfModuleMap = new HashMap();
		udfModuleMap.put("tablename", "UserAdditionalFields*");
		udfModuleMap.put("module", "TECHNICIAN");
		return udfModuleMap;
	}

}
