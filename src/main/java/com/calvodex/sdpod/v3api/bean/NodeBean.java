/*
 * Gives typed access to the JSON of a single life cycle node, the element type that LifeCycleBean
 * casts its node array to. A private getValue maps a missing key and JSON null to null, and the
 * other readers build on it: numbers are parsed from their text, strings are cast as stored, and
 * booleans default to false. Writers put values in directly, except that UI attributes are stored
 * as JSON text.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.servicedesk.lifecycle.LifeCycleConstants;

import java.util.logging.Logger;

import org.json.JSONObject;

public class NodeBean extends DynamicEntityBean implements LifeCycleConstants{
	
	private static Logger logger = Logger.getLogger(LifeCycleBean.class.getName());
	
	private Object getValue(String attributeName) {

		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		}
		return null;
	}
	
    public void setValue(String attributeName,Object value) {

		put(attributeName, value);
	}
    
    private String getStringValue(String attributeName) {
		
	    Object returnVal = getValue(attributeName);
	
	    return (returnVal != null ? returnVal.toString() : null);	
	}
	
	private Long getLongValue(String attributeName) {
		
	    Object value = getValue(attributeName);

	    // Parses the text form, so 7 and "7" both give 7L; text that is not a whole number throws
	    // NumberFormatException.
	    return value != null ? new Long(value.toString()) : null;	
	}
	
	private Boolean getBooleanValue(String attributeName) {
		
		// Can't return null: a missing or non-boolean value reads as false.
		return (this.optBoolean(attributeName));
	}
	
	public Long getNodeID()
	{
		return(this.getLongValue("id"));
	 }
	
	 public Long getEntityID()
	 {
	 	return(this.getLongValue("entity_id"));
	 }
	 
	 public void setEntityID(Long entityID) {
		 this.setValue("entity_id", entityID);
	 }
	 
	 public JSONObject getUiAttributes() {
		 return (JSONObject)this.getValue("ui_attributes");
	 }
	 
	 public String getEntity() {
		 // Casts without converting, so a value stored as a non-string, such as a number, throws
		 // ClassCastException.
		 return (String)this.getValue("entity");
	 }
	 
	 public String getName() {
		 return (String)this.getValue("name");
	 }
	 
	 public void setName(String value) {
		 this.setValue("name",value);
	 }
	 
	 public String getKey() {
		 return (String)this.getValue("key");
	 }

	 public Boolean getIsDeletedNode() {
		 return(this.getBooleanValue("is_deleted_node"));
	 }
	 
	 public void setIsDeletedNode(Boolean value) {
		 this.setValue("is_deleted_node", value);
	 }
	/*
	 * ui_attributes of node is of type string but for the sake of representation for 
	 * the api it is of type json object
	 */
	 public void setUiAttributesAsString(JSONObject value)
	 {
		 // A null argument leaves the key untouched, JSON null is stored as it is, and any other
		 // object is stored as its JSON text.
		 if(value != null) {
			 if(!value.equals(JSONObject.NULL)) {
				 this.put("ui_attributes",value.toString());
			 }
			 else {
				 this.put("ui_attributes", value);
			 }
		 }	 
	 } 
	 


}
