package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestAdminEntityMigrationHandler extends DefaultEntityMigrationHandler
{
	private static Logger logger = Logger.getLogger(RequestAdminEntityMigrationHandler.class.getName());
	/**
	 * Instantiates a new request admin entity migration handler.
	 */
	public RequestAdminEntityMigrationHandler()
	{
		logger.log(Level.INFO,"RequestAdminEntityMigrationHandler instantiated");
	}
	
	/**
	 * Getting name and description from ODSDPSafeStrFields
	 * 
	 * @return List of fields name
	 * @throws Exception
	 */
	public ArrayList<String> getODSDPSafeStrFields() throws Exception 
	{
		// Request admin entities mark name and description as ODSDPSafeStr fields, the same pair
		// regions use.
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		list.add("description");
		return list; 
	}
}
