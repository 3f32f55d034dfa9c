package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;

public class RegionEntityMigrationHandler extends DefaultEntityMigrationHandler 
{
	/**
	 * Getting name and description from ODSDPSafeStrFields
	 * 
	 * @return List of fields name
	 * @throws Exception
	 */
	public ArrayList<String> getODSDPSafeStrFields() throws Exception 
	{
		// Regions mark only name and description as ODSDPSafeStr fields.
		ArrayList<String> toReturn = new ArrayList<String>();

		toReturn.add("name");
		toReturn.add("description");
		return toReturn;
	}
}
