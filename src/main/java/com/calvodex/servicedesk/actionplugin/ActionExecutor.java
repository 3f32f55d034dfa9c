/*
 * Runs a plugin action for one entity of a module and builds the change set it acts on. Subclasses
 * supply the entity's current JSON, the pre-change JSON and the hooks around execution.
 * performMenuAction resolves the class to invoke, builds old and new JSON, and diffs them with
 * getDiffJSONObject. It then either queues a one-time job carrying the entity and diff, or runs
 * the ActionInterface at once and passes its result to handleReturnOperation. The diff walks the
 * old JSON's keys, compares each value by its type, and lets ActionExecutionUtil write the
 * entries.
 */
package com.calvodex.servicedesk.actionplugin;

import com.adventnet.persistence.DataObject;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ActionExecutor
{
	protected HashMap<String,ArrayList<ActionData>> actionMap = new HashMap<String,ArrayList<ActionData>>();
	private static Logger logger =  Logger.getLogger(ActionExecutor.class.getName());
	
	protected String module = null;
	/**
	 * Shared helper the diff code uses to fill comparison maps and to write each diff entry into
	 * the result.
	 */
	private ActionExecutionUtil actionUtil = ActionExecutionUtil.getInstance();
	 
	protected ActionExecutor(String module)
	{
		this.module = module;
	}
	
	/**
	 * Called after direct execution: with the action's result when that result is non-null, and
	 * from the catch block with "result" set to "failure" and the exception message.
	 */
	public abstract void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData);
	
	/**
	 * The JSON returned here is the "new" side of the diff and is also the data handed to the
	 * action or the queued job.
	 */
	public abstract JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps); 
	
	/**
	 * The JSON built here from the pre-change DataObject is the "old" side of the diff; the entity
	 * id arrives as a string.
	 */
	protected abstract JSONObject fetchOldDataObjectAsJSON(DataObject dataObject,String entityId);
	
	/**
	 * getDiffJSONObject method iterates the old JSON and new JSON and 
	 * returns the diff values from the both  
	 * */
	protected JSONObject getDiffJSONObject(JSONObject oldJSON , JSONObject newJSON ) throws JSONException
	{
		JSONObject diffJSON = new JSONObject();
		// The copy is made by reparsing newJSON's string, and each old key is removed from it as
		// it is visited, so only new-only keys remain after the loop; newJSON itself stays intact
		// for constructDiffJSONForFields.
		JSONObject clonedJSON = new JSONObject( newJSON.toString() );
		
		// A null or empty old JSON yields an empty diff even when the new JSON has keys, so a
		// caller that supplies no old data gets {}.
		if( oldJSON != null && oldJSON.length() > 0 )
		{
			Iterator KeyIterator = oldJSON.keys();
			
			while(KeyIterator.hasNext()){
				String key = KeyIterator.next().toString();
				// When set, the key is written generically through constructDiffJSONForFields; the
				// custom_fields and roles branches never set it and instead put their own arrays
				// into diffJSON.
				Boolean keyValueChanged = false;  
				
				// Typed comparison runs only when the old value is non-null and the new JSON has
				// the key; every other combination is handled by the branch near the end of the
				// loop.
				if( oldJSON.get(key) != JSONObject.NULL && newJSON.has(key) )
					//condition check to proceed when the old value is not null
				{
					if((oldJSON.get(key) instanceof JSONObject) || (oldJSON.get(key) instanceof JSONArray) ) 
						//check if the return value is another JSON object
					{ 
						if( oldJSON.get(key) instanceof JSONObject ) //if its a JSONObject
						{
							JSONObject oldValue = (JSONObject)oldJSON.get(key);
							
							if(newJSON.get(key) == JSONObject.NULL){
								keyValueChanged = true;
							}
							else{
								JSONObject newValue = (JSONObject)newJSON.get(key);
								// Nested objects are compared on "value" when the new object has
								// that key, otherwise on "id"; the old object must carry the same
								// key, or get throws a JSONException that leaves this method.
								String idType = "id";  //check whether it is id or value
								
								if(newValue.has("value")){
									idType = "value";
								}
								
								if(key.equalsIgnoreCase("state")){
									
									// State is compared on the whole object's string form,
									// ignoring case, so a change in any of its fields counts as a
									// change.
									String previousState = oldValue.toString(); 
									String currentState = newValue.toString();
									
									if( !previousState.equalsIgnoreCase(currentState) ) //if the status changes
									{
										keyValueChanged = true;
									}
								}
								else if( !oldValue.get(idType).equals(newValue.get(idType)) )  // if the id values of the old json and new json objects are not equal
								{
									keyValueChanged = true;
								}
							}
						}
						else if( oldJSON.get(key) instanceof JSONArray ) //check , if it is array object
						{
							JSONArray oldJSONArray = new JSONArray();
							JSONArray newJSONArray = new JSONArray();
							
							// If the new value is not an array (for example JSON null),
							// newJSONArray stays empty and is treated as an array whose elements
							// were all removed.
							if(newJSON.has(key) && newJSON.get(key) instanceof JSONArray) {
								newJSONArray = (JSONArray)newJSON.get(key);
							}
							
							if(oldJSON.has(key)) {
								oldJSONArray = (JSONArray)oldJSON.get(key);
							}
							
							if(key.equalsIgnoreCase("custom_fields") || key.equalsIgnoreCase("roles") ) // if the key is custom fields or roles
							{
								if(key.equalsIgnoreCase("custom_fields"))
								{
									JSONArray udfArray = new JSONArray();
									
									// Custom fields are compared only when both arrays are
									// non-empty; when either side is empty, no custom_fields entry
									// is written.
									if(oldJSONArray.length() > 0 && newJSONArray.length() > 0) //if the array length are not empty
									{
										// Maps are keyed by each field's "name"; per the note
										// below, each list holds value then label, so index 0 is
										// the value compared.
										HashMap valueMap = new HashMap();
										HashMap secondValueMap = new HashMap();
										String[] subKeys={"value","label"};
										
										for(int k=0;k < oldJSONArray.length();k++) //for each loop to check all the custom field values
										{
											JSONObject firstElement = (JSONObject)oldJSONArray.get(k);
											actionUtil.populateMapFromGivenJSON(firstElement, "name",subKeys,valueMap);
										}
									
										for(int k=0;k < newJSONArray.length();k++)  //for each loop to check all the custom field values
										{
											JSONObject secondElement = (JSONObject)newJSONArray.get(k);
											actionUtil.populateMapFromGivenJSON(secondElement, "name",subKeys,secondValueMap);
										}
										
										Iterator keyIterator =  valueMap.keySet().iterator();
										
										while(keyIterator.hasNext())
										{
											String udfKey = (String)keyIterator.next();
											ArrayList vl1 = (ArrayList)valueMap.get(udfKey); 
											ArrayList vl2 = (ArrayList)secondValueMap.get(udfKey);
											//vl1,vl2 contains value & label of the a single udf object of old and new
												
											if(vl2 != null)
											{
												// Three cases produce an entry: a value that was
												// cleared, a value that changed, and a value that
												// was newly set. Both sides null produces none.
												// Example: old {name:"Cost",value:10} and new
												// {name:"Cost",value:null} matches the first case.
												if( !vl1.get(0).equals(JSONObject.NULL) && vl2.get(0).equals(JSONObject.NULL) )
												{
													actionUtil.constructDiffJSONForUDF(udfKey, vl1, vl2, udfArray);
												}
												else if( !vl1.get(0).equals(JSONObject.NULL) && !vl2.get(0).equals(JSONObject.NULL) )
												{
													if(!vl1.get(0).equals(vl2.get(0)))
													{
														actionUtil.constructDiffJSONForUDF(udfKey, vl1, vl2, udfArray);
													}
												}
												else if( vl1.get(0).equals(JSONObject.NULL) && !vl2.get(0).equals(JSONObject.NULL) )
												{
													actionUtil.constructDiffJSONForUDF(udfKey, vl1, vl2, udfArray);
												}
											}
											else
											{
												// A field present only in the old array is recorded
												// with a null new side.
												actionUtil.constructDiffJSONForUDF(udfKey, vl1, null, udfArray);
											}
											
											// Removing each matched name leaves secondValueMap
											// holding only fields that exist solely in the new
											// array.
											secondValueMap.remove(udfKey);
										}
										
										Iterator secondKeyIterator = secondValueMap.keySet().iterator();
										
										while(secondKeyIterator.hasNext())
										{
											String udfKey = (String)secondKeyIterator.next();
											ArrayList vl1 = (ArrayList)secondValueMap.get(udfKey);
											
											// Fields that exist only in the new array are recorded
											// only when their value is non-null.
											if(vl1.get(0) != null && !vl1.get(0).equals(JSONObject.NULL))
											{
												actionUtil.constructDiffJSONForUDF(udfKey, null, vl1, udfArray);
											}
										}
									}
									
									if(udfArray.length() > 0)
									{
										diffJSON.put(key, udfArray);
									}
								}
								else if(key.equalsIgnoreCase("roles"))
								{
									String userKey = "id";
									JSONArray oldroleObj = (JSONArray)oldJSON.get("roles");
									JSONArray newroleObj = (JSONArray)newJSON.get("roles");
									HashMap oldMap = new HashMap();
									HashMap newMap = new HashMap();
									
									// Old and new roles are walked in separate loops, and only
									// roles with a non-empty users array are added to the maps.
									for(int k =0; k< oldroleObj.length(); k++)
									{
										JSONObject oldrole = (JSONObject)oldroleObj.get(k);
										
										if(oldrole.get("users") instanceof JSONArray)
										{
											if(((JSONArray)oldrole.get("users")).length() > 0)
											{
												// Each map is keyed by role "id" and holds a list
												// whose first item is that role's users array.
												actionUtil.populateMapFromGivenJSON(oldrole,userKey,new String[]{"users","name"},oldMap);
											}
										}
										
									}
									
									for(int k =0; k< newroleObj.length(); k++)
									{
										JSONObject newrole = (JSONObject)newroleObj.get(k);
										
										if(newrole.get("users") instanceof JSONArray)
										{
											if(((JSONArray)newrole.get("users")).length() > 0)
											{
												actionUtil.populateMapFromGivenJSON(newrole,userKey,new String[]{"users","name"},newMap);
											}
										}
									}
									
									// When neither side has a role with users, no roles entry is
									// written.
									if(oldMap.keySet().isEmpty() && newMap.keySet().isEmpty())
									{
										if (!oldMap.keySet().isEmpty())
										{
											diffJSON.put("roles", oldJSON.get("roles"));
										}
										else if (!newMap.keySet().isEmpty())
										{
											diffJSON.put("roles", newJSON.get("roles"));
										}
									}
									else
									{
										Iterator oldIterator = oldMap.keySet().iterator();
										JSONArray diffArray = new JSONArray();
										
										while(oldIterator.hasNext())
										{
											// Role ids are cast to Long, so the helper must
											// produce Long keys here or a ClassCastException is
											// thrown.
											Long id = (Long)oldIterator.next();
											ArrayList newList = null;
											
											if(newMap.containsKey(id))
											{
												newList = (ArrayList)newMap.get(id);
											}
												
											ArrayList oldList = (ArrayList)oldMap.get(id);
											// Dropping the matched id leaves newMap holding only
											// roles that gained users but had none before.
											newMap.remove(id);
											
											Boolean differs = false;
											
											if(newList != null && oldList != null)
											{
												JSONArray newUserList = (JSONArray)newList.get(0);
												JSONArray oldUserList = (JSONArray)oldList.get(0);
												
												// Different user counts mean a change. With equal
												// counts, user id sets are compared: old [1,2]
												// against new [2,3] gives {2,3}, which lacks 1, so
												// the role differs.
												if(newUserList.length() != oldUserList.length())
												{
													differs = true;
												}
												else
												{
													Set newSet = actionUtil.getIDAsSet(newUserList, userKey);
													Set oldSet = actionUtil.getIDAsSet(oldUserList, userKey);
													
													if(!newSet.containsAll(oldSet))
													{
														differs = true;
													}
												}
											}
											else if(newList == null)
											{
												// The role had users before and now has none or is
												// absent.
												differs = true;
											}
											else if(oldList == null)
											{
												differs = true;
											}
													
											if(differs){
												// The helper returns the array it appended to, which
												// is reassigned so the next roles accumulate in it.
												diffArray = actionUtil.constructDiffJSONForRoles(id, newList, oldList, diffArray);
											}
										}
										
										if( !newMap.isEmpty())
										{
											Iterator newIterator = newMap.keySet().iterator();
											
											while(newIterator.hasNext())
											{
												Long id = (Long)newIterator.next();
												// Roles that have users only in the new JSON are
												// written with a null old side.
												diffArray = actionUtil.constructDiffJSONForRoles(id, (ArrayList)newMap.get(id), null, diffArray);
											}
										}
										
										if(diffArray.length() > 0)
										{
											diffJSON.put("roles", diffArray);
										}
									}
								}
							}
							else
							{
								// Other arrays differ when their lengths differ, or, at equal
								// length, when the new id set holds an id the old one lacks.
								// Example: [{id:1},{id:2}] against [{id:2},{id:3}] has 3 missing
								// from {1,2}, so it counts as changed.
								if(oldJSONArray.length() > 0 && newJSONArray.length() > 0) //if Both objects are having values
								{
									Set firstValueSet = new HashSet();
									Set secondValueSet = new HashSet();
									Boolean valueFound = false;
										
									if( oldJSONArray.length() != newJSONArray.length() ) //if the length differs, it has the diff values
									{
										keyValueChanged = true;
									}
									else
									{
										firstValueSet = actionUtil.getIDAsSet(oldJSONArray,"id");
										secondValueSet = actionUtil.getIDAsSet(newJSONArray,"id");
										
										keyValueChanged = !(firstValueSet.containsAll(secondValueSet));
									}
								}
								else if( oldJSONArray.length() > 0 && newJSONArray.length() == 0) //if old array is not empty & second is empty
								{
									// Going from a non-empty array to an empty one is a change;
									// the reverse case below is a change too.
									keyValueChanged = true;
								}
								else if( oldJSONArray.length() == 0  && newJSONArray.length() > 0) //if old array is empty and second is not empty
								{
									keyValueChanged = true;
								}
							}
						}
					}
					else  //the retrieved values are string,boolean or integer data types
						//already checked we have a old value at 1st line else if
					{
						// Scalars are compared as strings ignoring case, so "Open" and "open"
						// match, and so do 5 and "5".
						String oldValue = oldJSON.get(key).toString();
						String newValue = newJSON.get(key).toString();
						
						if(!oldValue.equalsIgnoreCase(newValue))
						{
							keyValueChanged = true;
						}
					}
				}
				else if( ( !newJSON.has(key) && oldJSON.get(key) != JSONObject.NULL ) || ( newJSON.has(key) && newJSON.get(key) != JSONObject.NULL ) )
				{
					keyValueChanged = true;
				}
				if( keyValueChanged )
				{
					actionUtil.constructDiffJSONForFields(key, oldJSON, newJSON, diffJSON);
				}
				
				// Every old key is removed from the copy, changed or not, so the pass that follows
				// sees only new-only keys.
				clonedJSON.remove(key);
			}
			
			if( clonedJSON.length() > 0 )
			{
				// Keys present only in the new JSON are written without any comparison, whatever
				// their value.
				Iterator newIterator = clonedJSON.keys();
				
				while(newIterator.hasNext())
				{
					Object key = newIterator.next();
					actionUtil.constructDiffJSONForFields(key, oldJSON, newJSON, diffJSON);
				}
			}
		}
		
		return diffJSON;
	}

	public abstract void handlePreInvokeAction( Long entityId, ExecutorData executorData);
	
	public abstract JSONObject getAllowedMenus(HashMap additionalProps);
	
	public JSONObject performMenuAction( Long entityId, HashMap additionalProps ) throws Exception
	{
		// For script executors the class is swapped for the fixed script executor, and the
		// configured executorClass name moves into "scriptName" for it to use.
		String invokeClass = (String)additionalProps.get("executorClass");
		String exeType = (String)additionalProps.get("EXECUTORTYPE");
		if("script".equalsIgnoreCase(exeType)){
			invokeClass = "com.calvodex.servicedesk.actionplugin.SDPScriptExecutor";
			additionalProps.put("scriptName", additionalProps.get("executorClass"));
		}

		// Left empty when no old data is supplied, which makes the diff empty.
		JSONObject oldDataObjectJSON = new JSONObject();
		if(additionalProps != null &&  additionalProps.containsKey("Old_Data_Object")) 
		{
			DataObject oldDataObject = (DataObject)additionalProps.get("Old_Data_Object");
			
			if(oldDataObject != null)
			{
				oldDataObjectJSON = fetchOldDataObjectAsJSON( oldDataObject, entityId.toString() ); 
			}	
		}
		
		// Checked after the DataObject branch, so an explicitly supplied old_JSON replaces any
		// JSON built from the DataObject.
		if( additionalProps != null && additionalProps.containsKey("old_JSON")) //old values already supplied as JSON
		{
			oldDataObjectJSON = (JSONObject) additionalProps.get("old_JSON");
		}
		
		JSONObject entityJSONObject = fetchEntityAsJSON(entityId,additionalProps);
		
		JSONObject diffJSONObject = this.getDiffJSONObject( oldDataObjectJSON , entityJSONObject );
		
		JSONObject returnJSON = new JSONObject();

		logger.log(Level.INFO, "invokeClass::::::::::::"+invokeClass+"; additionalProps.containsKey('isFromAutoIntegration'): "+additionalProps.containsKey("isFromAutoIntegration"));
		// The queued path returns the still-empty returnJSON, because the action runs later inside
		// the job and no return hook is called here.
		if( additionalProps != null && additionalProps.containsKey("isFromAutoIntegration") ) //queue the action as a one time job
		{
			JSONObject jobInputJson = new JSONObject();
			jobInputJson.put("ENTITY_ID", entityId);
			jobInputJson.put("invokeClass", invokeClass);
			jobInputJson.put("executorClass",  (String)additionalProps.get("executorClass"));
			jobInputJson.put("actionName", (String)additionalProps.get("actionName"));
			jobInputJson.put("EXECUTOR_MODULE", (String)additionalProps.get("EXECUTOR_MODULE"));
			jobInputJson.put("EXECUTORTYPE", (String)additionalProps.get("EXECUTORTYPE"));
			
			if(additionalProps.containsKey("is_empty_crit"))
			{
				jobInputJson.put("is_empty_crit", (Boolean)additionalProps.get("is_empty_crit"));
			}
			
			jobInputJson.put("LOGIN_NAME",  (String)additionalProps.get("LOGIN_NAME"));
			jobInputJson.put("LOGGEDIN_USER_NAME",  (String)additionalProps.get("LOGGEDIN_USER_NAME"));
			//large payloads are written to a file instead of being stored in the job input
			if(entityJSONObject.toString().length() + diffJSONObject.toString().length() > 4000){
				logger.log(Level.FINE, "Going to create json file for entityId: " + entityId);
				String jsonFilePath = ActionExecutionUtil.getInstance().createJSONFile(entityId+"", entityJSONObject, diffJSONObject, additionalProps);
				jobInputJson.put("COMPLETE_JSON_FILE_PATH", jsonFilePath);
			}else{
				jobInputJson.put("data", entityJSONObject);
				jobInputJson.put("diff", diffJSONObject);
			}
			JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
		}
		else    //execute the action directly
		{
			ExecutorData executorData = new ExecutorData(additionalProps, entityJSONObject, diffJSONObject, null );
			
			try{
				logger.log(Level.INFO, "invokeClass::::::::::::"+invokeClass);
				// The pre-invoke hook runs before the class lookup, so it still runs when the
				// lookup throws.
				handlePreInvokeAction( entityId, executorData ); //subclass hook before the action runs
				ActionInterface actionInfClass = ActionExecutionUtil.getInstance().getActionInterface(invokeClass); //get the class object
				// A null result skips the return hook, and null is returned to the caller.
				returnJSON = actionInfClass.execute(executorData);
				
				if( returnJSON != null )
				{
					handleReturnOperation( entityId, returnJSON, executorData );
				}
			}
			catch (Exception e) 
			{
				// If execute threw, returnJSON is still the empty object; if the return hook
				// threw, the failure keys are added to the action's result and the hook is called
				// a second time. An exception raised inside this call propagates out of the
				// method.
				returnJSON.put("result","failure");
				returnJSON.put("message",e.getMessage());
				handleReturnOperation(entityId, returnJSON, executorData);
			}
		}
		  
		return returnJSON;
	}
	
}
