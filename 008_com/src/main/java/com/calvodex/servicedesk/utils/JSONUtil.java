/*
 * Compares org.json objects and arrays and builds the differences between them. findDiffJSONObject
 * walks the old object's keys and then the new object's keys. It returns {"old":…, "new":…}
 * holding only the members that changed, recursing into nested objects and passing arrays to
 * jsonArrayEquals. jsonObjectEquals and jsonArrayEquals call each other. Arrays of objects are
 * matched by the value of a comparison key, which defaults to "id", rather than by position.
 * Arrays of scalars are compared as sets of their string forms.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	
	private static Logger logger = Logger.getLogger(JSONUtil.class.getName());
	
	/**
	 * Created on the first getInstance call; that method is synchronized, so concurrent first
	 * callers all receive the same object.
	 */
	private static JSONUtil jsonUtilInstance =  null;
	
	private static final String ID = "id";
	private static final String OLD = "old";
	private static final String NEW = "new";
	
	
	public static synchronized JSONUtil getInstance(){
		
		if(jsonUtilInstance == null){
			jsonUtilInstance = new JSONUtil();
		}
		return jsonUtilInstance;
	}
	
	public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON) throws JSONException{
		
		return findDiffJSONObject(oldJSON, newJSON,ID);
	}
	
	public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, String comparisonKey) throws JSONException{
		
		
			JSONObject diffJSON = new JSONObject();
			
			//Comparing ID value in both JSONObject if they are different then returning old and new JSON as received from the params
			if(oldJSON == null || newJSON == null || 
					(oldJSON.has(comparisonKey) && newJSON.has(comparisonKey) && !String.valueOf(oldJSON.opt(comparisonKey)).equals(String.valueOf(newJSON.opt(comparisonKey)))))
			{
				// Reached when either side is null or both carry the comparison key with different
				// string forms. Values are compared as strings, so {"id":1} and {"id":"1"} count
				// as the same record and fall through to the per-key diff.
				diffJSON.put(OLD, oldJSON);
				diffJSON.put(NEW, newJSON);
				return diffJSON;
			}
			
			JSONObject oldDiffJSON = new JSONObject();
			JSONObject newDiffJSON = new JSONObject();
			
			HashSet<String> oldJSONKeySet = new HashSet<String>();
			
			// Each old key is recorded so the second loop can pick out keys that exist only in the
			// new object.
			Iterator oldJSONKeysIter = oldJSON.keys();
			while(oldJSONKeysIter.hasNext())
			{
				String oldJSONKey = (String) oldJSONKeysIter.next();
				
				Object oldJSONValue = oldJSON.get(oldJSONKey);
				
				oldJSONKeySet.add(oldJSONKey);
				
				if(!newJSON.has(oldJSONKey))
				{
					oldDiffJSON.put(oldJSONKey, oldJSONValue);
					continue;
				}
				
				Object newJSONValue = newJSON.get(oldJSONKey);
				
				// Values of different classes are compared by their string forms, so Integer 5
				// against Long 5, or against the string "5", is not reported as a change.
				if(!oldJSONValue.getClass().equals(newJSONValue.getClass()))
				{
					if(!String.valueOf(oldJSONValue).equals(String.valueOf(newJSONValue)))
					{
						oldDiffJSON.put(oldJSONKey, oldJSONValue);
						newDiffJSON.put(oldJSONKey, newJSONValue);
					}
					continue;
				}

				if(oldJSONValue instanceof JSONObject)
				{
					// A nested result may hold only "old" or only "new". The opt call then yields
					// null, and org.json's put with a null value removes the key, so that side
					// simply omits the member.
					JSONObject tempDiffJSON = findDiffJSONObject((JSONObject) oldJSONValue, (JSONObject) newJSONValue,comparisonKey);
					
					if(tempDiffJSON.length() > 0)
					{
						oldDiffJSON.put(oldJSONKey, tempDiffJSON.opt(OLD));
						newDiffJSON.put(oldJSONKey, tempDiffJSON.opt(NEW));
					}
				}
				else if(oldJSONValue instanceof JSONArray)
				{
					// A differing array is reported whole on both sides, not element by element.
					if(!jsonArrayEquals((JSONArray) oldJSONValue,(JSONArray) newJSONValue,comparisonKey))
					{
						oldDiffJSON.put(oldJSONKey, oldJSONValue);
						newDiffJSON.put(oldJSONKey, newJSONValue);
					}
				}
				else if(!oldJSONValue.equals(newJSONValue))
				{
					oldDiffJSON.put(oldJSONKey, oldJSONValue);
					newDiffJSON.put(oldJSONKey, newJSONValue);
				}
			}
			
			// Keys missing from oldJSONKeySet exist only in the new object and go only to the new
			// side.
			Iterator newJSONKeysIter = newJSON.keys();
			while(newJSONKeysIter.hasNext())
			{
				String newJSONKey = (String) newJSONKeysIter.next();
				
				if(!oldJSONKeySet.contains(newJSONKey))
				{
					Object newJSONValue = newJSON.get(newJSONKey);
					newDiffJSON.put(newJSONKey, newJSONValue);
				}
			}
			
			// The comparison key is copied back into each non-empty side so the diff still
			// identifies its record. For old {"id":7,"a":1} and new {"id":7,"a":2}, the result is
			// {"old":{"a":1,"id":7},"new":{"a":2,"id":7}}. When nothing differs, the result is an
			// empty object, which the recursive caller tests with length().
			if(oldDiffJSON.length() > 0){
				
				if(oldJSON.has(comparisonKey)){
					
					oldDiffJSON.put(comparisonKey, oldJSON.get(comparisonKey));
				}
				diffJSON.put(OLD, oldDiffJSON);
			}
			
			if(newDiffJSON.length() > 0){
				
				if(newJSON.has(comparisonKey)){
					
					newDiffJSON.put(comparisonKey, newJSON.get(comparisonKey));
				}
				diffJSON.put(NEW, newDiffJSON);
			}
			
			return diffJSON;
		
		
	}
	public boolean jsonObjectEquals(JSONObject json1, JSONObject json2) throws JSONException
	{
		return jsonObjectEquals(json1, json2,ID);
	}
	public boolean jsonObjectEquals(JSONObject json1, JSONObject json2, String comparisonKey) throws JSONException
	{
		if(json1 == null && json2 == null)
		{
			return true;
		}
		
		if((json1 == null && json2 != null) || (json1 != null && json2 == null))
		{
			return false;
		}
		
		// Equal key counts, plus every json1 key found in json2, imply the same key set, so the
		// loop below needs no reverse check.
		if(json1.length() != json2.length())
		{
			return false;
		}
		
		Iterator json1KeysIter = json1.keys();
		
		while(json1KeysIter.hasNext())
		{
			String json1Key = (String) json1KeysIter.next();
			
			if(!json2.has(json1Key))
			{
				return false;
			}
			
			Object json1Value = json1.get(json1Key);
			Object json2Value = json2.get(json1Key);
			
			if(json1Value instanceof JSONObject)
			{
				if(!(json2Value instanceof JSONObject))
				{
					return false;
				}
				
				// skip self references to avoid endless recursion
				if(json1 != json1Value && json2 != json2Value && !jsonObjectEquals((JSONObject) json1Value, (JSONObject) json2Value,comparisonKey))
				{
					return false;
				}
			}
			else if(json1Value instanceof JSONArray)
			{
				if(!(json2Value instanceof JSONArray))
				{
					return false;
				}
				
				if(!jsonArrayEquals((JSONArray) json1Value, (JSONArray) json2Value,comparisonKey))
				{
					return false;
				}
			}
			else
			{
				// Scalars match by string form, so 1 and "1" are equal here.
				if(!String.valueOf(json1Value).equals(String.valueOf(json2Value)))
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	public boolean jsonArrayEquals(JSONArray jsonArr1, JSONArray jsonArr2) throws JSONException{
		return jsonArrayEquals(jsonArr1,jsonArr2,ID);
	}
	
	/**
     * @return true if both are equal else false
     * @throws JSONException
     *
     */
     public boolean jsonArrayEquals(JSONArray jsonArr1, JSONArray jsonArr2, String comparisonKey) throws JSONException {
          if (jsonArr1 == null && jsonArr2 == null) {
               return true;
          }
          if ((jsonArr1 == null && jsonArr2 != null) || (jsonArr1 != null && jsonArr2 == null)) {
               return false;
          }

          // Arrays of different lengths are never equal, so the helper methods below can assume
          // equal lengths.
          if (jsonArr1.length() != jsonArr2.length()) {
               return false;
          }

          if (jsonArr1.length() == 0) {
               return true;
          }
          boolean isJSONArrayEqual = true;
          // Only the first element decides whether the array is treated as objects or as scalars.
          if (jsonArr1.get(0) instanceof JSONObject) {
               isJSONArrayEqual = compareJSONArrayOfJSON((JSONArray) jsonArr1, (JSONArray) jsonArr2,comparisonKey);                             //Compare JSON Array of JSON Object
               if (!isJSONArrayEqual){
                    // When key-based matching fails, as it does when elements lack the key, the
                    // arrays still count as equal if their JSON text matches ignoring case.
                    return jsonArr1.toString().equalsIgnoreCase( jsonArr2.toString());
               }
               else {
                    return isJSONArrayEqual;
               }
          }else {
        	  return compareJSONArrayForPrimitiveData(jsonArr1,jsonArr2);                            //Compared JSON Array of Primitive Data
          }
          
     }
     
     private boolean compareJSONArrayOfJSON(JSONArray jsonArr1, JSONArray jsonArr2,String comparisonKey)throws JSONException{
    	 try{
    		 
    	 
    	 
	    	 // Keyed by the string form of the comparison key. When two elements share a key, the
	    	 // later one replaces the earlier, so the map can be smaller than the array.
	    	 LinkedHashMap<String, JSONObject> jsonArr2Map = new LinkedHashMap<String, JSONObject>();
	    	 HashSet<String> matchedKeys = new HashSet<String>();
	         for (int i=0;i<jsonArr2.length();i++){
	        	 Object arrJSON = jsonArr2.get(i);
	             if(!((JSONObject)arrJSON).has(comparisonKey)) {                       // each JSON is expected to contain the comparison key
	                  return false;
	             }
	              jsonArr2Map.put(((JSONObject)arrJSON).opt(comparisonKey).toString(), (JSONObject) arrJSON);
	         }
	                 
	         for (int i=0;i<jsonArr1.length();i++){
	        	 Object json1Value = jsonArr1.get(i);
	             if(!((JSONObject)json1Value).has(comparisonKey)) {
	                  return false;
	             }
	             String compareIDVal1 = ((JSONObject)json1Value).opt(comparisonKey).toString();
	                  if(!jsonArr2Map.containsKey(compareIDVal1)){
	                       return false;
	                  }
	             matchedKeys.add(compareIDVal1);
	             Object json2Value = jsonArr2Map.get(compareIDVal1);
	             if(!jsonObjectEquals((JSONObject) json1Value, (JSONObject) json2Value,comparisonKey)){
	                  return false;
	            }
	         }
	         // With equal lengths, this size check fails when jsonArr1 repeats a key, because some
	         // key of jsonArr2 is then left unmatched.
	         if(matchedKeys.size() != jsonArr2Map.size()){
	              return false;
	         }
    	 }catch(ClassCastException cce){
    		 // Reached when an element is not a JSONObject, for example a mixed array whose first
    		 // element is an object.
    		 return false;
    	 }

         return true;
}
     
     private boolean compareJSONArrayForPrimitiveData(JSONArray jsonArr1, JSONArray jsonArr2) throws JSONException {
         HashSet<String> arr1ValueSet = new HashSet<String>();
         HashSet<String> arr2ValueSet = new HashSet<String>();
         for (int i=0;i<jsonArr1.length();i++) {
              Object jsonArr1Value = jsonArr1.get(i);
              arr1ValueSet.add(String.valueOf(jsonArr1Value));
         }
         for (int i=0;i<jsonArr2.length();i++) {
              Object jsonArr1Value = jsonArr2.get(i);
              arr2ValueSet.add(String.valueOf(jsonArr1Value));
         }
         // Order and duplicates are ignored. With the lengths already equal, [1,1,2] and [2,1,2]
         // both give the set {1,2} and count as equal.
         Boolean equals = (arr1ValueSet.containsAll(arr2ValueSet) && arr2ValueSet.containsAll(arr1ValueSet));
         return equals;
    }          
	/**
	 * Copies every member of fromJSON into toJSON, replacing members with the same key, and
	 * returns toJSON itself, which is changed in place. If either argument is null, the other one
	 * is returned.
	 */
	public JSONObject overWriteJSONObject(JSONObject fromJSON, JSONObject toJSON) throws JSONException
	{
		if(fromJSON == null || toJSON == null)
		{
			return fromJSON != null ? fromJSON : toJSON;
		}
		
		Iterator fromJSONKeysIter = fromJSON.keys();
		
		while(fromJSONKeysIter.hasNext())
		{
			String fromJSONKey = (String) fromJSONKeysIter.next();
			
			toJSON.put(fromJSONKey, fromJSON.get(fromJSONKey));
		}
		
		return toJSON;
	}
	
	
	/**
	 * For each object in secondArray, searches firstArray for a match, first by the string form of
	 * the comparison key and then by full jsonObjectEquals. Unmatched objects go under "added" and
	 * matched ones under "common". With getDeleted set, the objects of firstArray left unmatched
	 * go under "deleted". If any argument is null, the returned map is empty.
	 */
	public HashMap findDiffJSONArray(JSONArray firstArray, JSONArray secondArray,String comparisonKey,boolean getDeleted)throws JSONException{
		
		HashMap<String,JSONArray> diffObjects = new HashMap<String,JSONArray>();
		if(firstArray !=null && secondArray !=null && comparisonKey!=null){
			JSONArray arrayObjects = secondArray;
			JSONArray arrayObjects2 = firstArray;
			if(getDeleted) {
				// Matches are removed from this copy, so the caller's firstArray is left
				// unchanged. getJSONObject throws a JSONException if an element is not an object.
				arrayObjects2 = new JSONArray();
				for(int i=0;i<firstArray.length();i++) {
					arrayObjects2.put(firstArray.getJSONObject(i));
				}
			}
			JSONArray inFirst = new JSONArray(); // new objects
			JSONArray common = new JSONArray();
			for(int i = 0; i<arrayObjects.length();i++) {
				boolean found=false;
				JSONObject arrObj1 =arrayObjects.getJSONObject(i);
				for (int j= 0 ; j<arrayObjects2.length();j++) {
					
					JSONObject arrObj2 =arrayObjects2.getJSONObject(j);
					Object obj1 = arrObj1.opt(comparisonKey);
					Object obj2 = arrObj2.opt(comparisonKey);
					if(obj1 == obj2) {
						found = true;
					}
					else if(obj1 != null && obj2 != null) {
						String str1 = obj1.toString();
						String str2 = obj2.toString();
						found = str1.equals(str2);
					}
					if(!found) {
						// Objects whose keys differ, or that lack the key, can still match when
						// all their members are equal.
						found = this.jsonObjectEquals(arrObj1, arrObj2, comparisonKey);
					}
					if(found) {
						found = true;
						if(getDeleted) {
							// Removing the matched entry lets each first-array object match at
							// most one second-array object, and leaves only the unmatched ones for
							// "deleted". Without getDeleted, several objects can match the same
							// entry.
							arrayObjects2.remove(j);
						}
						break;
					}
				}
				if(!found) { // current object did not match in second array
					inFirst.put(arrObj1);
				}else {
					common.put(arrObj1);
				}
			}
			diffObjects.put("added", inFirst);
			diffObjects.put("common", common);
			if(getDeleted) {
				diffObjects.put("deleted", arrayObjects2); // array 2 will contain only deleted objects here
			}
	
		}
		return diffObjects;
	}
}
