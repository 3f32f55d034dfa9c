/*
 * Builds the JSON response texts for the service-desk API and reads JSON request input. Many
 * response builders start from getResultElement, which makes {"result":{"status","message"}}. They
 * then add entries under "Details" through one of the convertToElements overloads, wrap the result
 * with wrapOperationObject as {"operation":{...}}, and return its text. If any step throws, they
 * print the stack trace and return null. On the input side, getJsonFromInput parses the text and
 * returns the value under a primary or secondary key, which getJsonArrayFromInput and
 * getEntityIDsFromInput narrow to arrays. One shared instance comes from getInstance.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;

public class SDPAPIJSONUtil {
	/**
	 * Shared instance, filled on the first getInstance call and returned unchanged afterwards.
	 */
	private static SDPAPIJSONUtil jsonUtil = null;
	
	private static final Logger LOGGER = Logger.getLogger(SDPAPIJSONUtil.class.getName());

	/**
	 * On the first call, asks ServiceDeskUtil for the class registered under "API_JSON_UTIL", so a
	 * configured subclass can take over every method here. If that lookup throws or yields null, a
	 * plain SDPAPIJSONUtil is used instead.
	 */
	public static SDPAPIJSONUtil getInstance() {
		if (jsonUtil == null) {
			try {
				// Called before the lookup; its return value is not used.
				ServiceDeskUtil.getInstance();
				jsonUtil = (SDPAPIJSONUtil) ServiceDeskUtil.getUtilClassInstance(
						"API_JSON_UTIL", null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (jsonUtil == null) {
				jsonUtil = new SDPAPIJSONUtil();
			}
		}
		return jsonUtil;
	}

	/**
	 * Walks the map in insertion order. All scalar values share one object, resultObj, and each
	 * HashMap value becomes its own object. Example {"A":"1","M":{"x":1},"B":"2"}: A makes
	 * resultObj Details; M turns Details into [resultObj,{"x":"1"}]; B lands in the same
	 * resultObj, which is already inside the array.
	 */
	public void convertToElements(LinkedHashMap data,JSONObject resultElement)throws JSONException{
		JSONObject resultObj = new JSONObject();
		for( Iterator i=data.keySet().iterator(); i.hasNext(); ){
			Object key = i.next();
			Object value = data.get(key);
			try{
				// True only when the value's class is HashMap or one of its supertypes, so a
				// LinkedHashMap value is treated as a scalar. A null value throws here and goes to
				// the catch below.
				if(value.getClass().isInstance(new HashMap())){
					JSONObject detailObj = new JSONObject();
					dumpValuesInObject((HashMap)value,detailObj);
					// The scalars' object, put before, becomes the array's first element.
					if(resultElement.opt("Details") instanceof JSONObject){
						resultElement.put("Details",new JSONArray().put(resultObj));
					}
					resultElement.append("Details",detailObj);
					continue;
				}
				// For these three keys, HTML entities are decoded through replaceChar.
				if(String.valueOf(key).equals("SHORTDESCRIPTION") || String.valueOf(key).equals("SUBJECT")|| String.valueOf(key).equals("DESCRIPTION")){
					resultObj.put(String.valueOf(key), replaceChar(String.valueOf(value)));
				}
				else if(String.valueOf(key).equals("STATUS") && String.valueOf(value) != null && String.valueOf(value).equals("Onhold")){
					resultObj.put(String.valueOf(key), "On Hold");
				}else{
					resultObj.put(String.valueOf(key), String.valueOf(value));
				}
				// The scalars' object goes into "Details" at its first key: alone, or added to
				// the array of the objects before it. Later keys fill the same object.
				if(resultObj.length() == 1){
					resultElement.accumulate("Details",resultObj);
				}
			}catch(Exception ee)
				{
				   // Any failure, including a null value, stores the key with an empty string. The
				   // key still gets placed under Details if it is the first one.
				   resultObj.put(String.valueOf(key), "");
				   if(resultObj.length() == 1){
					   resultElement.accumulate("Details",resultObj);
				   }
				}
		}
		
	}
	/**
	 * For Replacing Special Characters.
	 * @param replaceStr
	 * @return String 
	 * @throws Exception
	 */
	public String replaceChar(String replaceStr) throws Exception{
		// Null and empty input are returned unchanged. "&amp;" is decoded first, so "&amp;lt;"
		// ends up as "<".
		if(replaceStr != null && !"".equals(replaceStr)){
			replaceStr = replaceStr.replaceAll("&amp;", "&");
			replaceStr = replaceStr.replaceAll("&lt;", "<");
			replaceStr = replaceStr.replaceAll("&gt;", ">");
			replaceStr = replaceStr.replaceAll("&quot;", "\""); 
			replaceStr = replaceStr.replaceAll("&#39;", "'");
		}
		return replaceStr;
	}

	/**
	 * Success response whose Details come from the insertion-ordered converter above. Returns null
	 * if anything throws.
	 */
	public String getJSONResponseString(LinkedHashMap data,String message)
	{
		String response = null;
		try{
			JSONObject resultElement = getResultElement("Success",message);
			convertToElements(data,resultElement);
			return wrapOperationObject(resultElement).toString();
		}catch(Exception ee)
			{
			   ee.printStackTrace();
			   return response;
			}
	}

	/**
	 * Same shape as the LinkedHashMap version, but Details come from the note converter below.
	 */
	public String getJSONResponseString(TreeMap data,String message)
	{
		String response = null;
		try{
			JSONObject resultElement = getResultElement("Success",message);
			convertToElements(data,resultElement);
			return wrapOperationObject(resultElement).toString();
		}catch(Exception ee)
			{
			   ee.printStackTrace();
			   return response;
			}
	}

	/**
	 * Each key must be a Long and each value a Properties. Otherwise a ClassCastException is
	 * thrown, which the TreeMap getJSONResponseString turns into a null response. Every entry
	 * becomes one object holding "notesid" plus its properties as strings, in ascending key order.
	 * Because append is used, Details is an array even for a single entry.
	 */
	public void convertToElements(TreeMap data,JSONObject resultElement)throws JSONException
	{
		  JSONObject resultObj;
		  Iterator itr = data.entrySet().iterator();
		  while(itr.hasNext()) 
		  {
			 Map.Entry entry = (Map.Entry)itr.next();
			 Long noteID = (Long)entry.getKey(); 
			 Properties noteProp = (Properties)entry.getValue();
			 resultObj = new JSONObject();
			 resultObj.put("notesid", noteID);
			 dumpValuesInObject(noteProp,resultObj);
			 resultElement.append("Details",resultObj);
			
		  }
		
	}

	/**
	 * Keys must be Strings. Each entry becomes {"VIEWID":key,"VIEWNAME":value}, with the value put
	 * as it is, in the TreeMap's sorted key order.
	 */
	public String getFilterJSONResponseString(TreeMap data,String message){
		String response = null;
		try{
			  JSONObject resultElement = getResultElement("Success",message);
				  Iterator itr = data.entrySet().iterator();
				  while(itr.hasNext()) 
				  {
				     Map.Entry entry = (Map.Entry)itr.next();
				     String filterID = (String)entry.getKey(); 
				     JSONObject resultObj = new JSONObject();
				     resultObj.put("VIEWID", filterID);
				     resultObj.put("VIEWNAME", entry.getValue());
				     resultElement.append("Details",resultObj);
				  }
				  return wrapOperationObject(resultElement).toString();
			  
		}catch(Exception ee)
		{
		   ee.printStackTrace();
		   return response;
		}
	}

	/**
	 * For ("Success","Done") returns {"result":{"status":"Success","message":"Done"}}. Callers add
	 * more keys next to "result" or inside it.
	 */
	public JSONObject getResultElement(String status, String message) throws JSONException{
		JSONObject resultObj = new JSONObject();
		resultObj.put("status", status);
		resultObj.put("message", message); 
		
		JSONObject result = new JSONObject();
		result.put("result", resultObj);
		return result;
	}

	/**
	 * Copies every entry as a string, turning null values into "". Keys must be Strings. On an
	 * exception the copy stops midway: the entries already put stay, and the error is only
	 * printed.
	 */
	private void dumpValuesInObject(HashMap hashMap,JSONObject resultObj)
	{
		try
		{
			for( Iterator i=hashMap.keySet().iterator(); i.hasNext(); )
			{
				String key = (String)i.next();
				Object value = hashMap.get(key);
				String valueStr = "";
				if(value != null)
				{
					valueStr = String.valueOf(value);
				}
				resultObj.put(key,valueStr);
			}
		  }catch(Exception ee)
		{
		   ee.printStackTrace();
		}
		
	}

	/**
	 * Returns null when the key is missing, the text does not parse, or the value is not a
	 * JSONArray, because every exception is caught here.
	 */
	public JSONArray getEntityIDsFromInput(String input, String jsonKey) throws JSONException, Exception
	{
		try {
			Object inputData = getJsonFromInput(input, jsonKey);
			if(inputData == null) return null;
			return (JSONArray) inputData;
		} catch(Exception e) {
			return null;
		}
		
	}

	/**
	 * Empty or null input gives an empty array. A single object is wrapped into a one-element
	 * array, and any other value type also gives an empty array. The module name is the primary
	 * key and the executor's singular name the secondary one.
	 */
	public JSONArray getJsonArrayFromInput(SDPAPIForm apiForm) throws JSONException, ServiceDeskException, Exception
	{
		String input = apiForm.getApiInputString();
		JSONArray returnArray = new JSONArray();
		if(input == null || "".equals(input)) {
			return returnArray;
		}
		try {
			LOGGER.log(Level.INFO, "retriving json from input ---> "+input+" for module ---> "+apiForm.getApiModule());
			Object inputData = getJsonFromInput(input, apiForm.getApiModule(), apiForm.getModuleExecutor().getSingularModuleName());
			if(inputData instanceof JSONArray) {
				returnArray = (JSONArray) inputData;
			} else if(inputData instanceof JSONObject) {
				returnArray.put((JSONObject)inputData);
			}
		} catch(ServiceDeskException e) {
			LOGGER.log(Level.INFO, "Input not found for module ---> "+apiForm.getApiModule());
			// Logged and rethrown so the caller still sees the missing-input error. Other
			// exceptions propagate without logging.
			throw e;
		}
		return returnArray;
	}

	/**
	 * An empty secondary key means only jsonKey is looked up.
	 */
	public Object getJsonFromInput(String input, String jsonKey) throws JSONException, ServiceDeskException, Exception {
		return getJsonFromInput(input, jsonKey, "");
	}
	/**
	 * 
	 * Note : input JSON {"fin_challan" : {}} and  jsonKey = fin_challan
	 * input JSON {"fin_challans" : []} and  jsonKey = fin_challans, secondaryJsonKey = fin_challan
	 * @param input
	 * @return Object
	 * @throws JSONException
	 * @throws ServiceDeskException
	 */
	public Object getJsonFromInput(String input, String jsonKey, String secondaryJsonKey) throws JSONException,ServiceDeskException, Exception {
		JSONObject inputJson = null;
		try {
			inputJson = new JSONObject(input.trim());
		} catch(JSONException ex) {
			// A syntax error is reported as a plain Exception with a fixed message, so the
			// JSONException detail is lost.
			throw new Exception ("Input json data has incorrect syntax");
		}
		// Throws only when neither key is present. An empty secondary key is never looked up.
		if(!inputJson.has(jsonKey) && (("".equals(secondaryJsonKey)) || !inputJson.has(secondaryJsonKey))) throw new ServiceDeskException("Json input not found for the requested module "+jsonKey); 
		// The primary key wins when both are present. Example {"item":{...}} with jsonKey "items"
		// and secondary "item" returns the inner object.
		return (inputJson.has(jsonKey)) ? inputJson.get(jsonKey) : inputJson.get(secondaryJsonKey);
	}

	/**
	 * Flattens the object that getObject selects into Properties with lower-cased keys. An array
	 * value becomes the ArrayList text form, e.g. ["a","b"] gives "[a, b]". Keys that differ only
	 * in case overwrite one another.
	 */
	public Properties getElementAsProperties(String input, String element) throws JSONException {
		Properties elementProps = new Properties();
		JSONObject obj = new JSONObject(input.trim());
		JSONObject detailsObj = getObject(obj, element);
		Iterator itr = detailsObj.keys();
		while(itr.hasNext()){
			String key =  (String)itr.next();
			if(detailsObj.get(key) instanceof JSONArray){
				JSONArray jsonArr = (JSONArray)detailsObj.get(key);
				ArrayList values = new ArrayList();
				for(int i = 0; i < jsonArr.length(); i++){
					values.add(jsonArr.get(i));
				}
				key = key.toLowerCase();
				elementProps.put(key, values.toString());
			}else{
				String value = detailsObj.getString(key);
				key = key.toLowerCase();
				elementProps.put(key,value);
				}
			
		}
		return elementProps;
	}

	public String getJSONResponseString(Properties data,String message)
	{
		String response = null;
		try{
			JSONObject resultElement = getResultElement("Success",message);
			// A null or empty Properties gives a success response with no Details key.
			if(data != null && data.size() > 0){
				convertToElements(data,resultElement);
			}
			return wrapOperationObject(resultElement).toString();
		}catch(Exception ee)
			{
			   ee.printStackTrace();
			   return response;
			}
	}

	/**
	 * All properties go into one object, appended so that Details is a one-element array.
	 */
	public void convertToElements(Properties data,JSONObject resultElement)throws JSONException
	{
			 JSONObject resultObj = new JSONObject();
			 dumpValuesInObject(data,resultObj);
			 resultElement.append("Details",resultObj);			
		
	}

	public String getJSONResponseForUpdate(Boolean isUpdated,String requestID)throws JSONException{
		JSONObject resultElement = null;
		
		// Unboxed here, so a null isUpdated throws a NullPointerException. The branch chooses only
		// the message; the status is "Success" either way.
		if(isUpdated){
			resultElement = getResultElement("Success","Request "+requestID+" successfully edited");
			}else{
			resultElement = getResultElement("Success","Failed to edit request "+requestID);
			}
		return wrapOperationObject(resultElement).toString();
	}

	public JSONObject wrapOperationObject(JSONObject resultElement)throws JSONException{
		JSONObject operationObj = new JSONObject();
		operationObj.put("operation", resultElement);
		return operationObj;
		
	}

	/**
	 * Fixed success message naming the request; nothing is checked.
	 */
	public String getJSONResponseForDelete(String requestID)throws JSONException{
		        JSONObject resultElement = null;
			resultElement = getResultElement("Success","Request "+requestID+" successfully deleted");
			
		return wrapOperationObject(resultElement).toString();
	}

	/**
	 * Builds the AUTH operation directly, without getResultElement, with result, permissions and
	 * technician key. Values in technicianDetails are cast to String, or Long for the id, so a
	 * different type throws a ClassCastException to the caller.
	 */
	public String populateUserAuthRoles(List userRoles, HashMap technicianDetails,int roleCode) throws JSONException{
		JSONObject operObject = new JSONObject();
		JSONObject resultObject = new JSONObject();
		resultObject.put("status","Success");
		resultObject.put("message","Authenticated succesfully.");
		resultObject.put("rolecode",String.valueOf(roleCode));
		
		JSONObject techRolesObject = new JSONObject();
		techRolesObject.put("technicianemail",(String)technicianDetails.get("technicianEmail"));
                techRolesObject.put("techniciandept",(String)technicianDetails.get("technicianDept"));
                techRolesObject.put("technicianname",(String)technicianDetails.get("technicianName"));
                techRolesObject.put("technicianid",(Long)technicianDetails.get("technicianId"));
                techRolesObject.put("techniciantype",(String)technicianDetails.get("technicianType"));
                
                JSONObject reqRolesObject = new JSONObject();
        	// Each role name becomes a key with "true", so duplicate names collapse into one
        	// entry.
        	for (int i = 0; i < userRoles.size(); i++) {
        		String roleName =  (String) userRoles.get(i);
        		reqRolesObject.put(roleName,"true");
        	}
		 JSONObject rolesObject = new JSONObject();
                 rolesObject.put("requests",reqRolesObject);
                 rolesObject.put("technician",techRolesObject);
                 
                 JSONObject detailsObject = new JSONObject();
                 detailsObject.put("techniciankey",(String)technicianDetails.get("technicianKey"));
                 detailsObject.put("permissions",rolesObject);
                 detailsObject.put("buildnumber",SDDataManager.getInstance().getBuildNumber());
           
                 operObject.put("name","AUTH"); 
                 operObject.put("result",resultObject);
                 operObject.put("details",detailsObject);
                 return new JSONObject().put("operation",operObject).toString() ;             
		}

	/**
	 * The message adds "ed" to the action: element "Note", action "add", request 42 gives "Note
	 * added successfully for request 42".
	 */
	public String getJSONResponse(String requestID,String action,String element)throws JSONException{
		JSONObject resultElement = getResultElement("Success",element+" "+action+"ed successfully for request "+requestID);
		return wrapOperationObject(resultElement).toString();
	}

	/**
	 * Expects {"operation":{"details":...}}; getJSONObject throws a JSONException when a level is
	 * missing. The element name is matched without regard to case. Null or any other name returns
	 * the whole details object.
	 */
	public JSONObject getObject(JSONObject obj, String element) throws JSONException{
		JSONObject operationObj = obj.getJSONObject("operation");
                JSONObject detailsObj = operationObj.getJSONObject("details");
                if(element != null && element.equalsIgnoreCase("note")){
                	return (detailsObj.getJSONObject("notes")).getJSONObject("note");
                }else if(element != null && element.equalsIgnoreCase("worklog")){
                	return (detailsObj.getJSONObject("worklogs")).getJSONObject("worklog");
                }else if(element != null && element.equalsIgnoreCase("resolution")){
                	return detailsObj.getJSONObject("resolution");
                }
                return detailsObj;
	}

	/**
	 * Properties counterpart of the HashMap copier above, with the same rules: null values become
	 * "", and a failure stops the copy and is only printed.
	 */
	private void dumpValuesInObject(Properties hashMap,JSONObject resultObj)
	{
		try
		{
			for( Iterator i=hashMap.keySet().iterator(); i.hasNext(); )
			{
				String key = (String)i.next();
				Object value = hashMap.get(key);
				String valueStr = "";
				if(value != null)
				{
					valueStr = String.valueOf(value);
				}
				resultObj.put(key,valueStr);
			}
		  }catch(Exception ee)
		{
		   ee.printStackTrace();
		}
		
	}

	/**
	 * The filter list is stored as the given string under a lower-case "details" key, not parsed
	 * into JSON.
	 */
	public String getFilterResponse(String filterList) throws JSONException{
		
		JSONObject resultElement = getResultElement("Success","Request filters listed successfuly");
		JSONObject resultObj = new JSONObject();
		resultObj.put("filters",filterList);
		resultElement.put("details",resultObj);
		return wrapOperationObject(resultElement).toString();
	}

	/**
	 * techList must hold an Integer under "totalRows". It is removed from the caller's table
	 * before conversion so that it is not turned into an entry. If it is missing, the
	 * NullPointerException leads to a null response.
	 */
	public String getJSONResponseForTechnicians(Hashtable techList, String message, String action)
	{
		String response = null;
		try{
			JSONObject resultElement = getResultElement("Success",message);
			
			resultElement.put("totalRows",((Integer)techList.get("totalRows")).intValue());
			techList.remove("totalRows");
			
			convertToElements(techList,resultElement, action);
			return wrapOperationObject(resultElement).toString();
		}catch(Exception ee)
			{
			   ee.printStackTrace();
			   return response;
			}
	}

	/**
	 * Hashtable order is not defined, so the order of the Details entries is not fixed. For
	 * "Requester", each value must be a Hashtable with username, dept and site. An unrecognised or
	 * null action still appends an empty object for each entry.
	 */
	public void convertToElements(Hashtable data,JSONObject resultElement, String action)throws JSONException{
		for( Iterator i=data.keySet().iterator(); i.hasNext(); ){
		Object key = i.next();
		Object value = data.get(key);
		JSONObject resultObj = new JSONObject();
		if(action != null && action.equalsIgnoreCase("Technician"))
		{
			resultObj.put("technicianid", String.valueOf(key));
			resultObj.put("technicianname", String.valueOf(value));
		}
		else if(action != null && action.equalsIgnoreCase("Requester"))
		{
			resultObj.put("requesterid", String.valueOf(key));
			Hashtable userD = (Hashtable)value;
			resultObj.put("requestername", (String)userD.get("username"));
			resultObj.put("requesterdept", (String)userD.get("dept"));
			resultObj.put("requestersite", (String)userD.get("site"));
		}
		else if(action != null && action.equalsIgnoreCase("Groups"))
		{
			resultObj.put("groupid", String.valueOf(key));
			resultObj.put("groupname", String.valueOf(value));
		}
		else if(action != null && action.equalsIgnoreCase("Site"))
		{
			resultObj.put("siteid", String.valueOf(key));
			resultObj.put("sitename", String.valueOf(value));
		}
		resultElement.append("Details",resultObj);
	}
	
}
	/**
	 * Reads status, message and totalRows from the map, then removes bookkeeping keys through
	 * SDPAPIUtil. Each remaining entry must map a Long to a LinkedHashMap. Its inner keys are
	 * translated through the technician's locale bundle, and each entry is appended as one object
	 * under "details".
	 */
	public String getDetailsJSONResponse(LinkedHashMap outputDataHash,String sectionName,String operationName,String requestURL,Long technicianID)throws Exception{
		JSONObject response= new JSONObject();
		String operationStatus = (String)outputDataHash.get("OPERATIONSTATUS");
		String operationMessage = (String)outputDataHash.get("MESSAGE");
		String totalRows=null;
		if(outputDataHash.containsKey("totalRows")){
			totalRows = String.valueOf(outputDataHash.get("totalRows"));
		}
		SDPAPIUtil.getInstance().removeOperationStatus(outputDataHash);
		SDResourceBundle bnd = null;
        try{
            // A null technicianID or any lookup failure is only printed, leaving bnd null. Each
            // bnd.getString call below then throws, and the untranslated key is kept.
            Locale locale=ResourcesUtil.getInstance().getLocale(Long.valueOf(technicianID.longValue()));
            bnd = new SDResourceBundle(locale);
        }
        catch(Exception ex){
        	ex.printStackTrace();
        }
		JSONObject detailsElement=new JSONObject();
		detailsElement.put("name", operationName);
		detailsElement.put("module", sectionName);
		if(totalRows!=null){
			detailsElement.put("TotalRows", totalRows);
			outputDataHash.remove("totalRows");
		}
		JSONArray resourceInfo=new JSONArray();
		// The resource array is only taken out for GET_REQUEST_FIELDS; an empty array is used
		// otherwise.
		if(outputDataHash.containsKey("resource") && operationName.equals("GET_REQUEST_FIELDS")){
			resourceInfo =(JSONArray) outputDataHash.get("resource");
			outputDataHash.remove("resource");
		}
		JSONObject sspSettings=new JSONObject();
		// SSP settings are taken out only for these two operations; an empty object is used
		// otherwise.
		if(outputDataHash.containsKey("SSP_SETTINGS") && (operationName.equals("GET_REQUEST_FIELDS") || operationName.equals("GET_REQUESTS"))){
			sspSettings =(JSONObject) outputDataHash.get("SSP_SETTINGS");
			outputDataHash.remove("SSP_SETTINGS");
		}
		// Builds the result element only to reuse its inner status and message object.
		detailsElement.put("result", SDPAPIJSONUtil.getInstance().getResultElement(operationStatus, operationMessage).getJSONObject("result"));
		for(Iterator itr = outputDataHash.entrySet().iterator();itr.hasNext();){
			Map.Entry entry = (Map.Entry)itr.next();
			Long id = (Long)entry.getKey(); 
			LinkedHashMap data = (LinkedHashMap)entry.getValue();
			Iterator itrL2 = data.entrySet().iterator();
			JSONObject elementsKey = new JSONObject();
			while(itrL2.hasNext())
			{
				Map.Entry entryL2 = (Map.Entry)itrL2.next();
				String key = (String)entryL2.getKey(); 
				try{
					// A key with no bundle entry keeps its own name.
					key=bnd.getString(key);
				}
				catch(MissingResourceException mrex){
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
				Object value = entryL2.getValue();
				elementsKey.put(key, value);
			}
			// append makes "details" an array, even for one entry.
			detailsElement.append("details",elementsKey);	
		}
		// Both keys are always present, even when empty.
		detailsElement.put("resources", resourceInfo);
		detailsElement.put("SSP_SETTINGS", sspSettings);
		response.put("operation",detailsElement);
		return  response.toString() ;
	}
	/**
	 * Serialises the DOM to text through SDPAPIXMLUtil and converts that XML with org.json. Any
	 * failure is printed and null is returned.
	 */
	public JSONObject getDocumentAsString(Document document) throws Exception {
		JSONObject json = null;
		try {
		new XML();
		json = XML.toJSONObject(SDPAPIXMLUtil.getInstance().getDocumentAsString(document));
		} catch (Exception e) {
		e.printStackTrace();
		}
		return json;
	}

	/**
	 * The values of the array (mail addresses) as one comma separated text.
	 */
	public String jsonArrayToString(JSONArray array) throws Exception {
		// Each element is converted to text and trimmed, with commas only between elements: [" a
		// ","b"] gives "a,b", and an empty array gives "".
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			text.append(i > 0 ? "," : "").append(array.get(i).toString().trim());
		}
		return text.toString();
	}
}
