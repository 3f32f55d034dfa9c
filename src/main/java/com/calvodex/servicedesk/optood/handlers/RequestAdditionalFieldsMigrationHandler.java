package com.calvodex.servicedesk.optood.handlers;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestAdditionalFieldsMigrationHandler extends UDFMigrationHandler
{
	private static Logger logger = Logger.getLogger(RequestAdditionalFieldsMigrationHandler.class.getName());

	/**
	 * Instantiates a new request additional fields migration handler.
	 */
	public RequestAdditionalFieldsMigrationHandler()
	{
		logger.log(Level.INFO, "RequestAdditionalFieldsMigrationHandler instantiated");
	}

	/**
	 * Gets the UDF module map.
	 * 
	 * @return the UDF module map
	 * @throws Exception
	 *             the exception
	 */
	public Map getUdfModuleMap() throws Exception
	{
		Map udfModuleMap = new HashMap();
		// incident_udf_field reads WorkOrder* tables. Every other entity name falls to Service*.
		// The module is REQUEST either way.
		if (entityName.equals("incident_udf_field"))
		{
			udfModuleMap.put("tablename", "WorkOrder*");
		}
		else
		{
			udfModuleMap.put("tablename", "Service*");
		}
		udfModuleMap.put("module", "REQUEST");
		return udfModuleMap;
	}
}
