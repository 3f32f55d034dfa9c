/*
 * Builds, once per run, a map from table name to the columns and join criteria that table needs.
 * It does this by walking the entity identification file and every config file it names, then
 * turns one table entry into a SELECT sent through SolarwindsConnectorUtil.
 * processIdentificationFile must run first, because it fills query; constructQueryAndPopulateData
 * reads query together with the ID list stored in keyValues under the static condition key. The
 * three constructQuery overloads recurse into each other: a file name is read into JSON, an object
 * is scanned for bodies, groups, sub-tags, tables and entity fields, and an array is handed
 * element by element to the other two. Responses are kept in resultSet by table name.
 */
package com.calvodex.servicedesk.asset.solarwinds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolarwindsQueryConstructor
{
	private static SolarwindsQueryConstructor queryConstructor = null;
	/**
	 * Maps table name to an object with columns (list of names), criteria (the foreign-key column
	 * used in WHERE ... IN) and optional additional_criteria appended as-is.
	 */
	JSONObject query = null;
	/**
	 * Latest API response per table; a later call for the same table replaces it, while a null
	 * response leaves the previous one.
	 */
	HashMap<String, JSONObject> resultSet = null;
	JSONObject identificationJson = null;

	/**
	 * Key into keyValues selecting the ID list for constructQueryAndPopulateData; this class never
	 * changes it.
	 */
	public static int condition = 0;

	private SolarwindsQueryConstructor()
	{
		query = new JSONObject();
		resultSet = new HashMap<String, JSONObject>();
		keyValues = new HashMap<Integer, ArrayList<String>>();
	}

	/**
	 * synchronized keeps concurrent first calls from creating two instances.
	 */
	public static synchronized SolarwindsQueryConstructor getInstance()
	{
		if (queryConstructor == null)
		{
			queryConstructor = new SolarwindsQueryConstructor();
		}
		return queryConstructor;
	}

	/**
	 * Only read in this class, through keyValues.get(condition).
	 */
	HashMap<Integer, ArrayList<String>> keyValues = null;

	private void constructQuery(String fileName) throws Exception
	{
		SolarwindsConnector.logger.log(Level.INFO, "Processing " + fileName + "for query construction");
		JSONObject configFile = SolarwindsConnectorUtil.getInstance().readSrcFile(fileName);
		constructQuery(configFile);
	}

	/**
	 * Config file names already expanded by processIdentificationFile, so a name listed under
	 * several conditions is processed once; entity names reached through nested recursion are not
	 * recorded here.
	 */
	ArrayList<String> configFiles = new ArrayList<String>();

	private void constructQuery(JSONObject obj) throws Exception
	{
		
		SolarwindsConnector.logger.log(Level.INFO, "JSONObject being processed for query construction "+obj.toString());
		JSONObject tableJson = new JSONObject();
		List<String> columns = new ArrayList<String>();
		String tableName = "";

		// send_data_to.body and groups are expanded first and do not stop the handling below, so
		// one object can contribute through all of them.
		if (obj.has("send_data_to"))
		{
			JSONObject sendDataTo = obj.getJSONObject("send_data_to");
			SolarwindsConnector.logger.log(Level.INFO, "QueryConstructor:68 Has send data to field");
			if (sendDataTo.has("body"))
			{
				JSONArray body = obj.getJSONObject("send_data_to").getJSONArray("body");
				SolarwindsConnector.logger.log(Level.INFO, "QueryConstructor:71 Has body field");
				constructQuery(body);
			}
		}
		
		if (obj.has("groups"))
		{
			SolarwindsConnector.logger.log(Level.INFO,"Has groups");
			JSONArray groups = obj.getJSONArray("groups");
			constructQuery(groups);
		}

		// With sub-tags, fields holds nested objects, and the table and field_mapping handling
		// below is skipped for this object.
		if (obj.has("is_sub_tag_available") && obj.getBoolean("is_sub_tag_available"))
		{
			SolarwindsConnector.logger.log(Level.INFO, "is_sub_tag_available field is set to true");
			JSONArray fields = obj.getJSONArray("fields");
			constructQuery(fields);
		}
		else
		{
			SolarwindsConnector.logger.log(Level.INFO, "is_sub_tag_available field is set to false");

			if (obj.has("table"))
			{
				tableName = obj.getString("table");
				SolarwindsConnector.logger.log(Level.INFO, "Table : " + tableName);
				
				// Reusing the stored entry lets several config files add columns to one table; the
				// contains checks below drop duplicates.
				if (query.has(tableName))
				{
					tableJson = query.getJSONObject(tableName);
					SolarwindsConnector.logger.log(Level.INFO, "query already exists " + tableJson);
				}
				
				if(obj.has("criteria"))
				{
					SolarwindsConnector.logger.log(Level.INFO, "Has additional criteria");
					tableJson.put("additional_criteria",obj.getString("criteria"));
				}
				
				if (tableJson.has("columns"))
				{
					columns = SolarwindsConnectorUtil.getInstance().jsonArrayToArrayList(tableJson.getJSONArray("columns"));
				}

				// A foreign_key of "-" means none; otherwise it becomes the WHERE column,
				// replacing any earlier one, and is also selected as a column.
				if (obj.has("foreign_key"))
				{
					String foreignKey = obj.getString("foreign_key");
					
					if (foreignKey != null && !foreignKey.equals("-"))
					{
						tableJson.put("criteria", foreignKey);
						if (!columns.contains(foreignKey))
						{
							columns.add(foreignKey);
						}
					}
				}
				
				// Returning here skips the final put, so for a table not yet in query nothing from
				// this object is recorded.
				if (!obj.has("fields"))
				{
					return;
				}

				JSONArray fields = obj.getJSONArray("fields");
				
				for (int i = 0; i < fields.length(); i++)
				{
					
					JSONObject field = fields.getJSONObject(i);
					SolarwindsConnector.logger.log(Level.INFO,"Field : " + field);
					
					// A field with a group key is not mapped to a column even when it has
					// field_mapping; it is only followed if it names an entity.
					if (field.has("field_mapping") && !field.has("group"))
					{
						
						String fieldMapping = field.getString("field_mapping");
						
						if (!fieldMapping.equalsIgnoreCase("-"))
						{
							// Each comma-separated part is added, e.g. "IP,-,MAC" adds IP and MAC
							// and skips the "-" placeholder.
							if (fieldMapping.contains(","))
							{
								SolarwindsConnector.logger.log(Level.INFO, "Multi field found");
								
								String[] fieldMappingArray = fieldMapping.split(",");
								
								for (int j = 0; j < fieldMappingArray.length; j++)
								{
									String fieldMappingArrayValue = fieldMappingArray[j];
									
									if (!fieldMappingArrayValue.equalsIgnoreCase("-") )
									{
										if(!columns.contains(fieldMappingArrayValue))
											columns.add(fieldMappingArrayValue);
									}
								}
							}
							else
							{
									if (!columns.contains(fieldMapping))
									columns.add(fieldMapping);
							}
						}
					}
					else if (field.has("entity"))
					{
						constructQuery(field.getString("entity"));
					}
				}
	
				// Stored as a JSON array, which constructQueryAndPopulateData turns back into a
				// list.
				tableJson.put("columns", columns);
				query.put(tableName, tableJson);
			}
			else
			{
				// Without a table, the object only links to other entities, so only entity fields
				// are followed.
				SolarwindsConnector.logger.log(Level.INFO,"TableLess Entity");
				if (!obj.has("fields"))
				{
					return;
				}
				JSONArray fields = obj.getJSONArray("fields");
				for (int i = 0; i < fields.length(); i++)
				{

					JSONObject field = fields.getJSONObject(i);
					SolarwindsConnector.logger.log(Level.INFO,"Field : " + field);
					if (field.has("entity"))
					{
						constructQuery(field.getString("entity"));
					}

				}
			}

		}

	}

	private void constructQuery(JSONArray array) throws Exception
	{
		SolarwindsConnector.logger.log(Level.INFO, "Entity is a Array of fields");
		
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject obj = array.getJSONObject(i);
			SolarwindsConnector.logger.log(Level.INFO, "Object in array : " + obj);
			
			// A bare entity name is loaded from its source file; any other object is scanned in
			// place.
			if (obj.has("entity"))
			{
				constructQuery(obj.getString("entity"));
			}
			else
			{
				constructQuery(obj);
			}
			
		}
		
	}

	public void processIdentificationFile(String fileName) throws Exception
	{
		
		SolarwindsConnector.logger.log(Level.INFO, "Processing entity identification file for query construction");
		JSONObject file = SolarwindsConnectorUtil.getInstance().readSrcFile(fileName);
		JSONArray entities = file.getJSONArray("entities");
		
		for (int i = 0; i < entities.length(); i++)
		{
			JSONObject entity = entities.getJSONObject(i);
			SolarwindsConnector.logger.log(Level.INFO, "Entity : " + entity.toString());
			
			if (entity.has("condition"))
			{
				JSONArray conditions = entity.getJSONArray("condition");
				
				for (int j = 0; j < conditions.length(); j++)
				{
					JSONObject condition = conditions.getJSONObject(j);
					SolarwindsConnector.logger.log(Level.INFO, "Condition : " + condition.toString());
					
					String configFileName = condition.getString("config_file");
					// config_file may name several files separated by commas, e.g. "a,b" expands
					// a, then b.
					String[] configFileNames = configFileName.split(",");
					
					for (int k = 0; k < configFileNames.length; k++) {
						configFileName = configFileNames[k];
						
						if (!configFiles.contains(configFileName)) {
							configFiles.add(configFileName);
							constructQuery(configFileName);
						}
						
					}
			
				}
			}
		}		
	}
	
	public void constructQueryAndPopulateData(String tableName) throws Exception
	{
		// Needs a query entry with criteria for tableName, or org.json throws JSONException; e.g.
		// columns [NodeID, Caption], criteria NodeID and IDs [1, 2] give SELECT NodeID,Caption
		// FROM Nodes WHERE NodeID IN (1,2).
		ArrayList<String> foreignnodeIds = keyValues.get(condition);
		JSONObject tableValues = query.getJSONObject(tableName);
		
		String queryString = "SELECT ";
		List<String> columns = SolarwindsConnectorUtil.getInstance().jsonArrayToArrayList(tableValues.getJSONArray("columns"));
		queryString+=String.join(",", columns);
		// IDs are joined as they are, and additional_criteria follows after a single space, so it
		// has to read as a continuation of the WHERE clause.
		queryString +=" FROM "+tableName+" WHERE "+tableValues.getString("criteria")+" IN ("+String.join(",", foreignnodeIds)+")";
		if(tableValues.has("additional_criteria"))
			queryString+=" "+tableValues.getString("additional_criteria");
		
		JSONObject response = SolarwindsConnectorUtil.getInstance().solarwindsApiCall(queryString);
		if(response != null)
		{
			resultSet.put(tableName,response);
		}
		
	}
}
