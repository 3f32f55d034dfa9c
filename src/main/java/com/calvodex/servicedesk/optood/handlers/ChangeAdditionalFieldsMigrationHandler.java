/*
 * Supplies the UDF settings for change additional fields: the column-alias table pattern
 * "Change_Fields*" and the module name CHANGE, leaving everything else to UDFMigrationHandler.
 */
package com.calvodex.servicedesk.optood.handlers;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeAdditionalFieldsMigrationHandler extends UDFMigrationHandler {
	private static Logger logger = Logger.getLogger(ChangeAdditionalFieldsMigrationHandler.class.getName());

	public ChangeAdditionalFieldsMigrationHandler() {
		logger.log(Level.INFO, "ChangeAdditionalFieldsMigrationHandler instantiated");
	}

	public Map getUdfModuleMap() throws Exception {
		Map udfModuleMap = new HashMap();
		udfModuleMap.put("tablename", "Change_Fields*");
		udfModuleMap.put("module", "CHANGE");
		return udfModuleMap;
	}
}
