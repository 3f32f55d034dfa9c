/*
 * Carries a batch of API input records, held as a JSONArray of JSONObjects, together with a cursor
 * (inputInstance) that picks which record the attribute getters and setters use. It also collects
 * validation results: a failure flag, fields that failed their format check and unknown refer
 * entities. On the output side it keeps a list of outputs with its own cursor and a map of status
 * lists per entity ID. Callers move the input cursor before doing per-record work;
 * convertParameterNames walks every record and then puts the cursor back to 0.
 */
package com.calvodex.servicedesk.sdpapi.framework;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIInputOutputWrapper {
	
	/**
	 * Starts empty, so until setInputData supplies records, setInputAttribute throws because there
	 * is no record at index 0.
	 */
	private JSONArray inputData = new JSONArray();
	private int inputInstance = 0;
	
	public void setInputInstance(int inputInstance){
		this.inputInstance=inputInstance;
	}
	
	/**
	 * Throws if the cursor has no record or the entry is not a JSONObject. A null value is stored
	 * as JSONObject.NULL because org.json's put removes the key when given null.
	 */
	public void setInputAttribute(String key, Object value) throws Exception{
		((JSONObject) inputData.get(inputInstance)).put(key, value != null ? value : JSONObject.NULL);
	}
	
	public Object getInputAttribute(String attributeName) throws Exception{
		// Returns null both for an absent key and for a cursor past the end. A key that was set to
		// null returns JSONObject.NULL, not Java null.
		if(inputData.length() > inputInstance && ((JSONObject) inputData.get(inputInstance)).has(attributeName)){
			return ((JSONObject) inputData.get(inputInstance)).get(attributeName);
		}
		return null;
	}

	public void setInputData(JSONArray inputData){
		if(inputData!=null){
			this.inputData = inputData;
		}
	}
	
	public JSONArray getInputData(){
		return this.inputData;
	}
        public JSONObject getInputAsJson() throws Exception{
            try{
                // A cursor out of range, or an entry that is not an object, gives a new empty
                // JSONObject instead of an exception.
                return this.inputData.getJSONObject(inputInstance);
            }catch(Exception e){
                return new JSONObject();
            }
        }
        public Map getInputAsMap() throws Exception
        {
             // Copies the current record key by key, in the order the JSONObject iterator yields
             // them. Values stay JSON values, including JSONObject.NULL.
             Map returnMap=new LinkedHashMap();
             JSONObject inputJson=this.getInputAsJson();
             Iterator iter = inputJson.keys();
             while(iter.hasNext()){
                     String key = (String) iter.next();
                     returnMap.put(key, inputJson.get(key));
             }
             return returnMap;
        }
        public SDRequestWrapper getInputAsRequestWrapper() throws Exception
        {
            return new SDRequestWrapper(this.getInputAsMap());
        }
	/**
	 * Renames keys in every record using parametersMap (old name to new name) and keeps unmapped
	 * keys unchanged. For example, {"JobTitle":"x","id":1} with map {"JobTitle":"Job Title"}
	 * becomes {"Job Title":"x","id":1}. If two keys map to the same name, the one iterated last
	 * wins, and a mapped value that is not a String throws.
	 */
	public void convertParameterNames(Map parametersMap) throws Exception {
		try{
			for(int j=0; j<inputData.length();j++){
				inputInstance=j;
				JSONObject inputJson = (JSONObject) inputData.get(inputInstance);
				JSONObject convertInputData = new JSONObject();
				Iterator iter = inputJson.keys();
				while(iter.hasNext()){
					String key = (String) iter.next();
					convertInputData.put(parametersMap.containsKey(key) ? (String) parametersMap.get(key) : key, inputJson.get(key));
				}
				if(convertInputData.length() > 0 ){
					inputData.put(inputInstance, convertInputData);
				}
			}
		}catch(Exception e){
			// conversion stops at the first failing entry; the rest stays unconverted and the error is passed on
			inputInstance=0;
			throw e;
		}
		// The cursor is reset on both the success and the failure path, so any earlier position is
		// lost.
		inputInstance=0;
	}
	
	
	private JSONArray inputIDsList = new JSONArray();
	
	public void setInputIDs(JSONArray inputIDsList){
		if(inputIDsList == null){
			return;
		}
		this.inputIDsList = inputIDsList;
	}
	
	public JSONArray getInputIDs(){
		return inputIDsList;
	}
	
	
	/**
	 * Validators set this flag, and SDPAPIValidations reads it after checking every record.
	 * Nothing in this class clears it.
	 */
	private boolean isInputValidationFailed = false; 
	public boolean getIsInputValidationFailed(){
		return isInputValidationFailed;
	}
	public void setIsInputValidationFailed(boolean isInputValidationFailed){
		this.isInputValidationFailed = isInputValidationFailed;
	}
	
	
	/**
	 * Collects field names across all records; duplicates are kept.
	 */
	private List invalidFormatFields = new ArrayList();

	public void addFormatFailedField(String fieldName) throws Exception{
		invalidFormatFields.add(fieldName);
	}
	
	public List getFormatFailedFields(){
		return invalidFormatFields;
	}
	
	
	private List unknownReferEntitiesList = new ArrayList();
	
	public void addUnknownReferEntityField(String fieldName) throws Exception{
		unknownReferEntitiesList.add(fieldName);
	}

	public List getUnknownReferEntityFields(){
		return unknownReferEntitiesList;
	}
	
	
    /**
     * Independent of the input cursor, and used only by getOutPut.
     */
    private int outputInstance = 0;
	
    public void setOutPutInstance(int index){
		outputInstance = index;
	}
	
    private List outPutList = new LinkedList();
    
    public void addOutPut(Object output){
		outPutList.add(output);
	}
    
    public List getOutputList(){
        return outPutList;
    }
    
    public JSONObject getOutPut() throws Exception{
        // Throws IndexOutOfBoundsException when the cursor is past the list. A Map is converted to
        // a new JSONObject, and a JSONObject is returned as the same instance. An SDPBaseForm is
        // wrapped under its entity name. Any other type, null included, gives null.
        Object outputSource= this.outPutList.get(outputInstance);
        if(outputSource instanceof Map){
            return new JSONObject((Map)outputSource);
        } else if(outputSource instanceof JSONObject){
            return (JSONObject)outputSource;
        }else if(outputSource instanceof SDPBaseForm){
            JSONObject returnJson = new JSONObject();
            returnJson.put(((SDPBaseForm)outputSource).getEntity(), ((SDPBaseForm)outputSource).getFormAsJson(((SDPBaseForm)outputSource).getFieldsRequired()));
            return returnJson;
        }
        return null;
    }
    
    private Map operationalStatus = new LinkedHashMap();
    
    /**
     * A List argument is stored or appended as given, a StatusMessageForm is wrapped in a new
     * list, and anything else contributes an empty list. For example, adding formA and then
     * [formB, formC] under "5" gives "5" → [formA, formB, formC].
     */
    public void addOperationStatus(String entityID, Object statusMessage){
        List statusList = new LinkedList();
        if(statusMessage instanceof List){
            statusList=(List)statusMessage;
        }else if(statusMessage instanceof StatusMessageForm){
            statusList.add((StatusMessageForm)statusMessage);
        }
        if(operationalStatus.containsKey(entityID)){
            ((List)operationalStatus.get(entityID)).addAll(statusList);
        }else{
            operationalStatus.put(entityID,statusList);
        }
        
    }
    public Map getOperationalStatus(){
        return operationalStatus;
    }
}
