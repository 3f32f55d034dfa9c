/*
 * Compares org.json objects and arrays, turns plain Java objects into JSON by reflection, and
 * writes JSON payload files for script execution. findDiffJSONObject, jsonObjectEquals and
 * jsonArrayEquals call one another recursively. Arrays of objects are matched element by element
 * through a comparison key, "id" by default. An optional Boolean queue, passed through every level
 * of a diff, decides per nested object whether equal-keyed objects are still compared field by
 * field. createJSONFile builds the payload with getCompleteJSONObject, then writes it under a
 * directory chosen by module and executor type, and returns the file's path.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	
	private static Logger logger = Logger.getLogger(JSONUtil.class.getName());
	/**
	 * Created lazily by getInstance and shared by every caller afterwards.
	 */
	private static JSONUtil jsonUtilInstance = null;
	
	private static final String ID = "id";
	/**
	 * OLD and NEW are the two keys of every diff produced by findDiffJSONObject.
	 */
	private static final String OLD = "old";
	private static final String NEW = "new";
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized JSONUtil getInstance() {
		if(jsonUtilInstance == null) {
			jsonUtilInstance = new JSONUtil();
		}
		return jsonUtilInstance;
	}

	/** Whether the text is a JSON object. */
	public static boolean isJSONObjectString(String value) {
		if (value == null) {
			return false;
		}
		// The parse attempt is the test: array text such as "[1]" or malformed text throws
		// JSONException and yields false.
		try {
			new JSONObject(value);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
	
	/**
	 * With no queue, every nested pair whose keys are equal is still compared field by field.
	 */
	public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON) throws JSONException {
		return findDiffJSONObject(oldJSON, newJSON, ID);
	}
	
	public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, Queue<Boolean> compareEvenIfCompKeyValAreEqual) throws JSONException {
		return findDiffJSONObject(oldJSON, newJSON, ID, compareEvenIfCompKeyValAreEqual);
	}
	
	public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, String comparisonKey) throws JSONException {
		return findDiffJSONObject(oldJSON, newJSON, comparisonKey, null);
	}

	/**
	 * Returns {} when nothing differs; otherwise it holds "old" and/or "new" objects with only the
	 * differing keys. Example: old {"id":1,"a":2}, new {"id":1,"a":3} gives
	 * {"old":{"a":2,"id":1},"new":{"a":3,"id":1}}.
	 */
	public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, String comparisonKey, 
			                                  Queue<Boolean> compareEvenIfCompKeyValAreEqual) throws JSONException {
		JSONObject diffJSON = new JSONObject();
		// A null side, or comparison keys whose string forms differ, means the objects are
		// different entities, so both are reported whole instead of field by field.
		if(oldJSON == null || newJSON == null 
				|| (oldJSON.has(comparisonKey) && newJSON.has(comparisonKey) // if comparison key is present in both the JSONObjects
                && !String.valueOf(oldJSON.opt(comparisonKey)).equals(String.valueOf(newJSON.opt(comparisonKey))))) { // but its values are not equal
			// org.json's put drops a key whose value is null, so a null side is simply absent from
			// the result.
			diffJSON.put(OLD, oldJSON);
			diffJSON.put(NEW, newJSON);
		}
		else { // comparison key is missing in either JSONObject, or its values in both the JSONObjects are equal
			// In this branch the keys are missing or equal. A field diff is done when there is no
			// queue, when either key is missing, or when the queue's next flag is true. A present
			// but false or empty flag gives {}. The poll runs first, so one flag is used up by
			// every call that reaches here with a queue, in depth-first key order.
			if(compareEvenIfCompKeyValAreEqual == null || (!compareEvenIfCompKeyValAreEqual.isEmpty() && compareEvenIfCompKeyValAreEqual.poll())
	                || !oldJSON.has(comparisonKey) || !newJSON.has(comparisonKey) // or if comparison key is not present in any of the JSONObjects
					|| !String.valueOf(oldJSON.opt(comparisonKey)).equals(String.valueOf(newJSON.opt(comparisonKey)))) {
		
		JSONObject oldDiffJSON = new JSONObject();
		JSONObject newDiffJSON = new JSONObject();
				//in old json
		HashSet oldJSONKeySet = new HashSet();
				Iterator oldJSONKeysIter = oldJSON.keys();
				while(oldJSONKeysIter.hasNext()) {
					String oldJSONKey = (String) oldJSONKeysIter.next();
					Object oldJSONValue = oldJSON.get(oldJSONKey);
					oldJSONKeySet.add(oldJSONKey);
					if(!newJSON.has(oldJSONKey)) {
				oldDiffJSON.put(oldJSONKey, oldJSONValue);
					}
					else {
						Object newJSONValue = newJSON.get(oldJSONKey);
						// Values of different types are compared by string form, so Integer 5 and
						// String "5" are not reported.
						if(!oldJSONValue.getClass().equals(newJSONValue.getClass())) { //if types of values for same key from both the JSONObjects are not matching
			if (!String.valueOf(oldJSONValue).equals(String.valueOf(newJSONValue))) { // values differ even when compared as strings
									oldDiffJSON.put(oldJSONKey, oldJSONValue);
									newDiffJSON.put(oldJSONKey, newJSONValue);
								}
				}
				else { // types of values for same key from both the JSONObjects are matching
					if(oldJSONValue instanceof JSONObject) {
						// A nested object contributes whatever its own diff reports: either just
						// its changed fields or, when its keys differ, the whole nested objects.
						JSONObject tempDiffJSON = findDiffJSONObject((JSONObject)oldJSONValue, (JSONObject)newJSONValue, comparisonKey,
								                                         compareEvenIfCompKeyValAreEqual);
										if(tempDiffJSON.length() > 0) {
											oldDiffJSON.put(oldJSONKey, tempDiffJSON.opt(OLD));
											newDiffJSON.put(oldJSONKey, tempDiffJSON.opt(NEW));
										}
				}
									else if(oldJSONValue instanceof JSONArray) {
										// Arrays are not diffed element by element; when they are
										// unequal, both whole arrays are reported.
										if(!jsonArrayEquals((JSONArray) oldJSONValue, (JSONArray) newJSONValue, comparisonKey,
			                                        compareEvenIfCompKeyValAreEqual)) {
											oldDiffJSON.put(oldJSONKey, oldJSONValue);
											newDiffJSON.put(oldJSONKey, newJSONValue);
										}
									}
									else if(!oldJSONValue.equals(newJSONValue)) {
										// value of same key from both the JSONObjects are not equal
										oldDiffJSON.put(oldJSONKey, oldJSONValue);
										newDiffJSON.put(oldJSONKey, newJSONValue);
									}
								}
							}
						}
				//if not in old json but in new json
				Iterator newJSONKeysIter = newJSON.keys();
				// Keys that exist only in the new object go to the "new" side only.
				while(newJSONKeysIter.hasNext()) {
					String newJSONKey = (String) newJSONKeysIter.next();
					if(!oldJSONKeySet.contains(newJSONKey)) {
						Object newJSONValue = newJSON.get(newJSONKey);
						newDiffJSON.put(newJSONKey, newJSONValue);
					}
				}
				if(oldDiffJSON.length() > 0) {
					// The comparison key is added back, whether or not it changed, so a consumer
					// can tell which entity each side belongs to.
					if(oldJSON.has(comparisonKey)) {
						oldDiffJSON.put(comparisonKey, oldJSON.get(comparisonKey));
					}
					diffJSON.put(OLD, oldDiffJSON);
				}
				if(newDiffJSON.length() > 0) {
					if(newJSON.has(comparisonKey)) {
						newDiffJSON.put(comparisonKey, newJSON.get(comparisonKey));
					}
					diffJSON.put(NEW, newDiffJSON);
				}
			}
		}
		return diffJSON;
	}

	/**
	 * By default, the comparison key is "id".
	 */
	public boolean jsonObjectEquals(JSONObject json1, JSONObject json2, Queue<Boolean> compareEvenIfCompKeyValAreEqual) throws JSONException {
		return jsonObjectEquals(json1, json2, ID, compareEvenIfCompKeyValAreEqual);
	}

	/**
	 * Compares two JSONObjects.
	 */
	public boolean jsonObjectEquals(JSONObject json1, JSONObject json2, String comparisonKey, 
			                            Queue<Boolean> compareEvenIfCompKeyValAreEqual) throws JSONException {
		// Two nulls are equal; one null is not.
		if(json1 == null && json2 == null) {
			return true;
		}
		if(json1 == null && json2 != null || json1 != null && json2 == null) {
			return false;
		}
		// Equal sizes plus every json1 key being present in json2 means the key sets are
		// identical.
		if(json1.length() != json2.length()) {
			return false;
		}
		Iterator json1KeysIter = json1.keys();
		while(json1KeysIter.hasNext()) {
			String json1Key = (String) json1KeysIter.next();
			if(!json2.has(json1Key)) {
				return false;
			}
			Object json1Value = json1.get(json1Key);
			Object json2Value = json2.get(json1Key);
			if(json1Value instanceof JSONObject) {
				if(!(json2Value instanceof JSONObject)) {
					return false;
				}
				// Skipping a value that is the object itself keeps a self-containing object from
				// recursing without end.
				if(json1 != json1Value && json2 !=json2Value && !jsonObjectEquals((JSONObject)json1Value, (JSONObject)json2Value, comparisonKey, compareEvenIfCompKeyValAreEqual)) {
					return false;
				}
			}
			else if(json1Value instanceof JSONArray) {
				if(!(json2Value instanceof JSONArray)) {
					return false;
				}
				if(!jsonArrayEquals((JSONArray)json1Value, (JSONArray)json2Value, comparisonKey, compareEvenIfCompKeyValAreEqual)) {
					return false;
				}
			}
			else {
				// Scalars compare by string form, so 1 and "1" count as equal.
				if(!String.valueOf(json1Value).equals(String.valueOf(json2Value))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * By default, the comparison key is "id".
	 */
	public boolean jsonArrayEquals(JSONArray jsonArr1, JSONArray jsonArr2) throws JSONException {
		return jsonArrayEquals(jsonArr1, jsonArr2, ID);
	}
	
	public boolean jsonArrayEquals(JSONArray jsonArr1, JSONArray jsonArr2, String comparisonKey) throws JSONException {
		return jsonArrayEquals(jsonArr1, jsonArr2, comparisonKey, null);
	}
	
	/**
	 * Compares two JSONArrays. First, both JSONArrays are checked for their size whether they are equal and then compared as each JSONObject for their values.
	 */
	public boolean jsonArrayEquals(JSONArray jsonArr1, JSONArray jsonArr2, String comparisonKey, 
			                            Queue<Boolean> compareEvenIfCompKeyValAreEqual) throws JSONException {
		// Null and size checks come before any element is read.
		if(jsonArr1 == null && jsonArr2 == null) {
			return true;
		}
		if(jsonArr1 == null && jsonArr2 != null || jsonArr1 != null && jsonArr2 == null) {
			return false;
		}
		if(jsonArr1.length() != jsonArr2.length()) {
			return false;
		}
		// Two empty arrays are equal; this also guards the get(0) below.
		if(jsonArr1.length() == 0) {
			return true;
		}
		// Only the first element of jsonArr1 decides whether the arrays are treated as arrays of
		// objects or of scalars.
		if(jsonArr1.get(0) instanceof JSONObject){
			boolean isJSONArrayEqual= compareJSONArrayOfJSON(jsonArr1, jsonArr2, comparisonKey, compareEvenIfCompKeyValAreEqual);
			if(!isJSONArrayEqual){
				// Fallback for arrays that fail the keyed match: text that is identical apart from
				// letter case still counts as equal. For example, two [{"a":1}] arrays without the
				// key are equal here.
				return jsonArr1.toString().equalsIgnoreCase(jsonArr2.toString());
			}
			return isJSONArrayEqual;
		}
		else{
			return compareJSONArrayForPrimitiveData(jsonArr1, jsonArr2);
		}
	}
	
	/**
	 * Order-insensitive match: every element of jsonArr1 must have a partner in jsonArr2 with the
	 * same key string, and the two must be equal by jsonObjectEquals.
	 */
	private boolean compareJSONArrayOfJSON(JSONArray jsonArr1, JSONArray jsonArr2, String comparisonKey, 
            Queue<Boolean> compareEvenIfCompKeyValAreEqual) throws JSONException{
		try{
			LinkedHashMap<Object, JSONObject> jsonArr2Map = new LinkedHashMap<Object, JSONObject>();
			HashSet<String> matchedKeys = new HashSet<String>();
			for(int i=0; i< jsonArr2.length(); i++) {
				Object arrJSON = jsonArr2.get(i);
				if(!((JSONObject) arrJSON).has(comparisonKey)) {
					return false;
				}
				// Keys are stored as strings so that 7 and "7" match; when jsonArr2 has duplicate
				// keys, the later element replaces the earlier one in the map.
				jsonArr2Map.put(((JSONObject) arrJSON).opt(comparisonKey).toString(), (JSONObject) arrJSON);
			}
			for (int i = 0; i < jsonArr1.length(); i++) {
				Object json1Value = jsonArr1.get(i);
				if(!((JSONObject) json1Value).has(comparisonKey)) {
					return false;
				}
				String compareIDVal1 = ((JSONObject) json1Value).opt(comparisonKey).toString();
				if(!(jsonArr2Map.containsKey(compareIDVal1))) {
					return false;
				}
				matchedKeys.add(compareIDVal1);
				Object json2Value = jsonArr2Map.get(compareIDVal1);
				if(!jsonObjectEquals((JSONObject)json1Value, (JSONObject)json2Value, 
						comparisonKey, compareEvenIfCompKeyValAreEqual)) {
					return false;
				}
			}
			// Every distinct key of jsonArr2 must have been matched, not just every element of
			// jsonArr1 found.
			return matchedKeys.size() == jsonArr2Map.size();
		}catch(ClassCastException cce){
			// A non-object element makes the cast fail, and the arrays then count as unequal here.
			return false;
		}
	}
	
	/**
	 * Compares the sets of string forms, so order and repeats are ignored: [1,1,2] and [2,1,2] are
	 * equal because both sets are {"1","2"}.
	 */
	private boolean compareJSONArrayForPrimitiveData(JSONArray jsonArr1, JSONArray jsonArr2) throws JSONException{
		HashSet arr1ValueSet = new HashSet();
		HashSet arr2ValueSet = new HashSet();
		
		for(int i=0; i< jsonArr1.length(); i++) {
			Object jsonArr1Value = jsonArr1.get(i);
			arr1ValueSet.add(String.valueOf(jsonArr1Value));
		}
		
		for(int i=0; i< jsonArr2.length(); i++) {
			Object jsonArr1Value = jsonArr2.get(i);
			arr2ValueSet.add(String.valueOf(jsonArr1Value));
		}
		Boolean equals =  arr1ValueSet.containsAll(arr2ValueSet) && arr2ValueSet.containsAll(arr1ValueSet);
		return equals;
	}
	
	/**
	 * Copies every key of fromJSON into toJSON, replacing existing values, and returns the changed
	 * toJSON. If either is null, it returns the other one, or null when both are null.
	 */
	public JSONObject overWriteJSONObject(JSONObject fromJSON, JSONObject toJSON) throws JSONException {
		if(fromJSON == null || toJSON == null) {
			return (fromJSON != null) ? fromJSON : toJSON;
		}
		Iterator fromJSONKeysIter = fromJSON.keys();
		while(fromJSONKeysIter.hasNext()) {
			String fromJSONKey = (String) fromJSONKeysIter.next();
			toJSON.put(fromJSONKey, fromJSON.get(fromJSONKey));
		}
		return toJSON;
	}
	
	public String createJSONFile(String entityID, JSONObject entityObj, JSONObject diffObj, HashMap additionalProps) throws Exception {
		return createJSONFile(entityID, entityObj, diffObj, null, additionalProps);
	} 
	
	public String createJSONFile(String entityID, JSONObject entityObj, JSONObject diffObj, JSONObject oldEntityObj, HashMap additionalProps) throws Exception {
		return createJSONFileForExternalIntegration(entityID, entityObj, diffObj, oldEntityObj, additionalProps, null, null, null, null, null);
	} 

	public String createJSONFileForExternalIntegration(String entityID, JSONObject entityObj, JSONObject diffObj, JSONObject oldEntityObj, HashMap additionalProps,
	                                                   JSONObject completeScriptFileObject, String moduleName, String operationType, Long scriptActionID,
	                                                   String filePrefix) throws Exception {
		// Default scripts location: integration/custom_scripts under the data manager's root
		// directory.
		String home_dir = SDDataManager.getInstance().getRootDir();
		String file_separator = File.separator;
		
		String base_path = home_dir + file_separator + "integration" + file_separator + "custom_scripts";
		return createJSONFile(entityID, entityObj, diffObj, oldEntityObj, additionalProps, completeScriptFileObject, moduleName, operationType, scriptActionID, filePrefix, base_path); 
	}
	
	/**
	 * Writes the payload and returns its absolute path, or "" if writing failed.
	 */
	public String createJSONFile(String entityID, JSONObject entityObj, JSONObject diffObj, JSONObject oldEntityObj, HashMap additionalProps,
	                                                   JSONObject completeJSONFileObject, String moduleName, String operationType, Long scriptActionID, String filePrefix, String base_path) throws Exception {
		String home_dir = SDDataManager.getInstance().getRootDir();
		String jsonFilePath = "";
		String jsonFileName = null;
		String file_separator = File.separator;
		
		// Java passes arguments by value, so operationType and moduleName changes made inside
		// getCompleteJSONObject do not reach the file name or directory below.
		completeJSONFileObject = getCompleteJSONObject(entityObj, diffObj, oldEntityObj, additionalProps, completeJSONFileObject, moduleName, operationType, scriptActionID);
		
		Long currentTime = new Long(System.currentTimeMillis());
		jsonFileName = entityID + "_" + currentTime.toString() + ".json";

		// A null entityID otherwise appears as the text "null" in the name.
		if(entityID == null && operationType != null && !"".equals(operationType)) {
			jsonFileName = operationType + "_" + currentTime.toString() + ".json";
		}

		if(scriptActionID != null) {
			// Math.round(Math.random() * 1000) is 0 to 1000. Example: action 7, draw 42, entity
			// "15", time T gives "7_42_15_T.json"; filePrefix "pre" later makes it
			// "pre_7_42_15_T.json".
			jsonFileName = scriptActionID.toString() + "_" + Math.round((Math.random() * 1000)) + "_" + jsonFileName;
		}
		else {
			jsonFileName  = Math.round((Math.random() * 1000)) + "_" + jsonFileName;
		}

		// With no module given, the EXECUTOR_MODULE property or "request" names the subdirectory.
		if(moduleName == null) {
			String module = "request";
			if(additionalProps != null && additionalProps.get("EXECUTOR_MODULE") != null) {
				module = (String) additionalProps.get("EXECUTOR_MODULE");
			}
			moduleName = module;
		}
		
		String fileDirectory = moduleName.toLowerCase();
		if(base_path == null) {
			base_path = home_dir + file_separator + "integration" + file_separator + "custom_scripts";
		}
		
		base_path = base_path + file_separator + fileDirectory;
		
		// The custom_function executor type replaces the whole path, including any base_path
		// passed in.
		if(additionalProps != null && "custom_function".equalsIgnoreCase((String)additionalProps.get("EXECUTORTYPE"))) {
			base_path = home_dir + file_separator + "integration" + file_separator + "custom_function" + file_separator + fileDirectory;
		}
		
		File dirFile = new File(base_path);
		
		if (!dirFile.exists()) {
			logger.log(Level.INFO,"directory is not present, so creating directory");
			// mkdir creates only the last directory level, so the parent must already exist.
			dirFile.mkdir();
		}
		
		if(filePrefix != null) {
			jsonFileName = filePrefix + "_" + jsonFileName;
		}
		
		base_path = base_path + file_separator + jsonFileName;
		
		try{
			File json_File = new File(base_path);
			json_File.createNewFile();
			FileWriter fw = new FileWriter(json_File.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			try {
				bw.write(completeJSONFileObject.toString());
			} finally {
				bw.close();
			}
			jsonFilePath = base_path;
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE,"exception while creating file"+jsonFileName);
		}

		// Still "" when the write threw, since jsonFilePath is set only after a successful write.
		return jsonFilePath;
	}
	
	/**
	 * When completeJSONFileObject is null, it builds a new payload from the entity, diff, old data
	 * and additionalProps. Otherwise it only merges ADDITIONAL_INFO_JSON into the given object,
	 * changing that object.
	 */
	public JSONObject getCompleteJSONObject(JSONObject entityObj, JSONObject diffObj, JSONObject oldEntityObj, HashMap additionalProps,
	                                                   JSONObject completeJSONFileObject, String moduleName, String operationType, Long scriptActionID){
		
		if(completeJSONFileObject == null) {
			completeJSONFileObject = new JSONObject();
			JSONObject completeObj = new JSONObject();
			String entityKey = "request";
			String diffKey = "diff";
			String module = "request";
			String loginName = "";
			JSONObject additionalInfoJSON = null;
			
			if(additionalProps != null) {
				if(additionalProps.get("EXECUTOR_MODULE") != null) {
					module = (String) additionalProps.get("EXECUTOR_MODULE");
				}
				
				if(additionalProps.containsKey("OPERATION_TYPE")) {
					operationType = (String) additionalProps.get("OPERATION_TYPE");
				}
				
				if(additionalProps.containsKey("ADDITIONAL_INFO_JSON")) {
					additionalInfoJSON = (JSONObject) additionalProps.get("ADDITIONAL_INFO_JSON");
				}
				
				if(additionalProps.containsKey("ACTION_INFO_MAP")) {
					HashMap actionObject = (HashMap) additionalProps.get("ACTION_INFO_MAP");
					if(actionObject != null && actionObject.size() > 0 && actionObject.containsKey("ACTION_ID")) {
						scriptActionID = (Long) actionObject.get("ACTION_ID");
					}
				}

				// LOGIN_NAME may be absent, leaving loginName null.
				loginName = (String) additionalProps.get("LOGIN_NAME");
			}
			
			moduleName = module;
			
			// Change, task and project payloads use entity_data and entity_diff_data and carry the
			// entity name, login and operation; other modules use "request" and "diff".
			if("change".equalsIgnoreCase(module) || "task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) {
				entityKey = "entity_data";
				diffKey = "entity_diff_data";
				completeObj.put("entity", module.toLowerCase());
				completeObj.put("login_name", loginName);
				if(additionalProps.containsKey("operation")) {
					completeObj.put("operation", (String) additionalProps.get("operation"));
				}
			}
			
			if(operationType != null && !"".equals(operationType)) {
				completeObj.put("OPERATION_TYPE", operationType);
			}
			
			// Additional info is merged before the entity, diff and old data are put, so those
			// three replace same-named keys from it.
			if(additionalInfoJSON != null) {
				overWriteJSONObject(additionalInfoJSON, completeObj); 
			}
			
			if(entityObj != null){
				completeObj.put(entityKey, entityObj);
			}
			
			if(diffObj != null && diffObj.length() > 0) {
				completeObj.put(diffKey, diffObj);
			}
			
			if(oldEntityObj != null && oldEntityObj.length() > 0) {
				completeObj.put("old_data", oldEntityObj);
			}
			
			// Change payloads are wrapped under "INPUT_DATA", task and project payloads under
			// "input_data", and all others are returned unwrapped.
			if("change".equalsIgnoreCase(module)) {
				completeJSONFileObject.put("INPUT_DATA", completeObj);
			}
			else if ("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module)) {
				completeJSONFileObject.put("input_data", completeObj);
			}
			else {
				completeJSONFileObject = completeObj;
			}
			
		}
		else {
			// Only additional info is merged here; entity, diff and module arguments are not used.
			if(additionalProps != null && additionalProps.containsKey("ADDITIONAL_INFO_JSON")) {
				JSONObject additionalInfoJSON = (JSONObject) additionalProps.get("ADDITIONAL_INFO_JSON");
				if(additionalInfoJSON != null) {
					overWriteJSONObject(additionalInfoJSON, completeJSONFileObject); 
				}
			}
		}
		
		return completeJSONFileObject;
	} 

	/**
	 * Converts the non-static fields declared in the object's class and its superclasses to JSON.
	 */
	public JSONObject toJSONObject(Object invokingObject) {
	    return toJSONObject(invokingObject, null);
	}
	
	/**
	 * Converts the fields declared in the object's class and its superclasses to JSON,
	 * using the given function for each field when it is not null.
	 */
	public JSONObject toJSONObject(Object invokingObject, ConvertFieldToJSONFunction convertFieldToJSONFunction) {
	    // Walks from the runtime class up through each superclass, stopping before Object, and
	    // converts each declared field.
	    JSONObject retJSON = new JSONObject();
	    try {
	        Class objectClass = invokingObject.getClass();
	        do {
	            Field[] fieldsArray = objectClass.getDeclaredFields();
	            for (Field field : fieldsArray) {
	                if (convertFieldToJSONFunction == null) {
	                	convertClassFieldToJSON(retJSON, objectClass, field, invokingObject);
	                }
	                else {
	                	// The custom function receives no instance, so it must get field values
	                	// some other way.
	                	convertFieldToJSONFunction.convertClassFieldToJSON(retJSON, objectClass, field);
	                }
	            }
	            objectClass = objectClass.getSuperclass();
	        }
	        while (!objectClass.equals(Object.class));
	    } catch (Exception e) {
	        // An exception stops the walk, and the fields converted so far are returned.
	        e.printStackTrace();
	    }
	    return retJSON;
	}
	
	@FunctionalInterface
	public interface ConvertFieldToJSONFunction {
	    public void convertClassFieldToJSON(JSONObject outputJSON, Class objectClass, Field field);
	}
	
	/**
	 * Skips static fields and writes one instance field into outputJSON under the field's name.
	 */
	public void convertClassFieldToJSON(JSONObject outputJSON, Class objectClass, Field field, Object invokingObject) {
	    try {
	        if (objectClass == null || field == null || Modifier.isStatic(field.getModifiers()))
	            return;

	        outputJSON = (outputJSON == null) ? new JSONObject() : outputJSON;
	        
	        Class fieldClass = field.getType();
	        field.setAccessible(true);
	        // setAccessible lets private fields be read.
	        Object fieldValue = field.get(invokingObject);

	        if (fieldValue != null) {
	        	putValueToJSON(outputJSON, field, fieldClass, fieldValue);
	        }
	        else {
	        	// A null field is written as JSONObject.NULL so that the key still appears.
	        	outputJSON.put(field.getName(), JSONObject.NULL);
	        }
	    } catch (NoSuchMethodException e) {
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Order of checks matters: declared JSON types are copied by re-parsing their text, enums and
	 * the listed scalar types are stored directly, and other values go through the later branches.
	 * Primitives other than boolean, such as int, reach the last branch and are stored as strings.
	 */
	private void putValueToJSON(JSONObject outputJSON, Field field, Class fieldClass, Object fieldValue) throws Exception {
		if (fieldValue.equals(JSONObject.NULL)) {
			outputJSON.put(field.getName(), JSONObject.NULL);
		} else if (fieldClass.equals(JSONArray.class)) {
			outputJSON.put(field.getName(), new JSONArray(fieldValue.toString()));
		}
		else if (fieldClass.equals(JSONObject.class)) {
			outputJSON.put(field.getName(), new JSONObject(fieldValue.toString()));
		} else if (fieldClass.isEnum()) {
			outputJSON.put(field.getName(), fieldValue.toString());
		} else if (fieldClass.equals(Boolean.class) || fieldClass.equals(String.class)
				|| fieldClass.equals(Long.class) || fieldClass.equals(Integer.class)
				|| (fieldClass.isPrimitive() && fieldClass.getName().equals("boolean"))) {
			outputJSON.put(field.getName(), fieldValue);
		}
		else if(fieldValue instanceof Map) {
			outputJSON.put(field.getName(), new JSONObject((Map)fieldValue));
		}
		else if (fieldValue instanceof Class) {
			// For a class, toString is "class com.x.Y"; removing the first six characters leaves
			// "com.x.Y".
			outputJSON.put(field.getName(), fieldValue.toString().substring(6));
		} else if (fieldValue instanceof Iterable) {
			// Each element uses its own public toJSONObject if it has one. Otherwise it is
			// converted by this method into a temporary object and read back under the field's
			// name.
			JSONArray arr = new JSONArray();
			for (Iterator iter = ((Iterable) fieldValue).iterator(); iter.hasNext();) {
				Object val = iter.next();
				try {
					// getMethod either returns a method or throws NoSuchMethodException, so the
					// catch is the real fallback path.
					if (val.getClass().getMethod("toJSONObject") != null) {
						val = val.getClass().getMethod("toJSONObject").invoke(val);
						arr.put(val);
					}
				} catch (NoSuchMethodException nsme) {
					JSONObject tempJSONObject = new JSONObject();
					putValueToJSON(tempJSONObject, field, val.getClass(), val);
					arr.put(tempJSONObject.get(field.getName()));
				}
			}
			outputJSON.put(field.getName(), arr);
		} else {
			// Any other value uses its toJSONObject method when it has one, and its toString
			// otherwise.
			try {
				JSONObject tempJSON = (JSONObject) fieldValue.getClass().getMethod("toJSONObject")
						.invoke(fieldValue);
				outputJSON.put(field.getName(), tempJSON);
			} catch (NoSuchMethodException nsme) {
				outputJSON.put(field.getName(), fieldValue.toString());
			}
		}
	}
	
	/**
	 * Elements of secondArray with no match in firstArray go to "added" and the matched ones go to
	 * "common". When getDeleted is true, elements of firstArray left unmatched go to "deleted". If
	 * any argument is null, the map is empty.
	 */
	public HashMap findDiffJSONArray(JSONArray firstArray, JSONArray secondArray, String comparisonKey, boolean getDeleted) throws JSONException {
		HashMap<String, JSONArray> diffObjects = new HashMap<String, JSONArray>();
		JSONArray jsonArray1 = secondArray;
		JSONArray jsonArray2 = firstArray; 
		if(jsonArray2 != null && jsonArray1 != null && comparisonKey != null) {
			// A copy is made so that removing matched elements leaves firstArray untouched.
			// Removal also means each firstArray element can match only once; without it, one
			// element can match several.
			if(getDeleted) {
				jsonArray2 = new JSONArray();
				for(int i = 0; i < firstArray.length(); i++){
					jsonArray2.put(firstArray.getJSONObject(i));
				}
			}

			JSONArray inFirst = new JSONArray();
			JSONArray common = new JSONArray();

			for(int i = 0; i < jsonArray1.length(); i++){
				JSONObject arr1Obj = jsonArray1.getJSONObject(i);

				boolean found = false;

				for(int j = 0; j < jsonArray2.length(); j++){
					JSONObject arr2Obj = jsonArray2.getJSONObject(j);

					Object obj1 = arr1Obj.opt(comparisonKey);
					Object obj2 = arr2Obj.opt(comparisonKey);

					// Two elements that both lack the key match here, because opt returns null for
					// both.
					if(obj1 == obj2) {
						found =  true;
					}
					else if(obj1 != null && obj2 != null) {
						String str1 =  obj1.toString();
						String str2 =  obj2.toString();
						found = str1.equals(str2);
					}
					
					if(!found) {
						// Elements whose keys differ can still match when their contents are fully
						// equal.
						found = jsonObjectEquals(arr1Obj, arr2Obj, comparisonKey, null);
					}

					if(found){
						found = true;

						if(getDeleted) {
							jsonArray2.remove(j);
						}

						break;
					}
				}

				if(!found){
					inFirst.put(arr1Obj);
				}
				else {
					common.put(arr1Obj);
				}

			}
			
			// Example with key "id": first [{"id":1},{"id":2}] and second [{"id":2},{"id":3}] give
			// added [{"id":3}], common [{"id":2}], and, with getDeleted, deleted [{"id":1}].
			diffObjects.put("added", inFirst);
			diffObjects.put("common", common);
			
			if(getDeleted) {
				diffObjects.put("deleted", jsonArray2);
			}
		}
		
		return diffObjects;
	}
	
}
