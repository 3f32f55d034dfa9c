package com.calvodex.servicedesk.optood.handlers;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestClosureCodeMigrationHandler extends DefaultEntityMigrationHandler
{
	
	private static Logger logger=Logger.getLogger(RequestClosureCodeMigrationHandler.class.getName());
	/**
	 * Instantiates a new request closure code migration handler.
	 */
	public RequestClosureCodeMigrationHandler()
	{
		logger.log(Level.INFO,"RequestClosureCodeMigrationHandler instantiated");
	}

	/**
	 * Gets the entity json name.
	 * 
	 * @return the entity json name
	 * @throws Exception
	 *             the exception
	 */
	public String getEntityJsonName() throws Exception 
	{
		return "closure_code";
	}

	/**
	 * Gets the transformed entity data.
	 * 
	 * @param entityData
	 *            the entity data
	 * @return the transformed entity data
	 * @throws Exception
	 *             the exception
	 */
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception 
	{
		// The superclass transform is not applied here. The JSON is reshaped directly.
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		// getBoolean throws if "deleted" is missing or not boolean. Its value is kept, renamed to
		// "inactive".
		entityJSON.put("inactive", entityJSON.getBoolean("deleted"));
		entityJSON.remove("deleted");
		JSONObject moduleJSON = new JSONObject();
		moduleJSON.put("name", "request");
		// Every closure code is tied to the request module.
		entityJSON.put("module", moduleJSON);
		// The entity is moved under "closure_code", the name getEntityJsonName returns. Removing
		// before putting keeps this right even if entityName is already "closure_code".
		entityData.remove(entityName);
		entityData.put("closure_code", entityJSON);
		return entityData;
	} 
	
	/**
	 * Getting name and description from ODSDPSafeStrFields
	 * 
	 * @return List of fields name
	 * @throws Exception
	 */
	public ArrayList<String> getODSDPSafeStrFields() throws Exception 
	{
		ArrayList<String> list = new ArrayList<String>();
		list.add("name");
		list.add("description");
		return list; 
	}
}
