/*
 * Wraps a life cycle's JSON with typed readers and writers: private readers turn a missing key or
 * JSON null into Java null and convert stored values to String or Long, while writers put values
 * in directly or store JSON null. References to other entities are stored as objects built by
 * EntityBeanUtil.getTempObject from an entity name and an id, and are read back through
 * getEntityBeanObject, where an id of zero counts as no reference. Nested sections are JSON
 * objects that are created on the first non-empty write and stored under their own key. Nodes,
 * transitions and request-template associations are read as arrays, and the helpers at the end
 * walk them to collect ids.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.lifecycle.LifeCycleConstants;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeCycleBean extends DynamicEntityBean implements LifeCycleConstants {
	
	private static Logger logger = Logger.getLogger(LifeCycleBean.class.getName());

	/**
	 * Treats a missing key and a stored JSON null alike, so callers need only one null check; any
	 * other value, including an empty string, is returned as stored.
	 */
	private Object getValue(String attributeName) {

		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		}
		return null;
	}
	
	/**
	 * Converts with toString, so a stored number 42 comes back as "42".
	 */
	private String getStringValue(String attributeName) {
		
	    Object returnVal = getValue(attributeName);
	
	    return (returnVal != null ? returnVal.toString() : null);	
	}
	
	/**
	 * Parses the value's text, so both a number 42 and a string "42" give 42L; text that is not a
	 * whole number, such as "4.5" or "abc", throws NumberFormatException.
	 */
	private Long getLongValue(String attributeName) {
		
	    Object value = getValue(attributeName);

	    return value != null ? new Long(value.toString()) : null;	
	}
	
	/**
	 * Unlike the other readers this can't return null: optBoolean reads a missing or non-boolean
	 * value as false.
	 */
	private Boolean getBooleanValue(String attributeName) {
		
		return (this.optBoolean(attributeName));
		
	}
	
	/*
	 * Returns the id of the referenced entity, or null when it is absent or zero
	 */
	public Long getReferEntityID(String attributeName)
	 {
	 	EntityBeanObject beanObject = this.getEntityBeanObject(attributeName);
	 	if(beanObject == null) {
	 		return null;
	 	}
	 	Long returnLong = beanObject.optLong("id");
	 	if(returnLong != null && new Long(0).equals(returnLong)) {
	 		returnLong = null;
	 	}
	 	return (returnLong);
	 }

	//entity represent the entity to which the id belongs
	private void setReferEntityID(String attributeName, String entity,Long id) {
		// A null id clears the reference by storing JSON null instead of removing the key, so the
		// key stays present.
		if (id == null) {
			this.put(attributeName, NULL);
		}
		else {
			// If the reference object can't be built, the error is only logged and the attribute
			// keeps its previous value.
			try {
				this.put(attributeName, EntityBeanUtil.getTempObject(entity, id));
			} catch (Exception ex) {
				this.logger.log(Level.SEVERE,ex.getMessage());
			}
		}
	}
	
	/**
	 * Besides a missing key and JSON null, a value whose text is blank after trimming also reads
	 * as null, so "" and "  " both count as unset. The section itself must hold a JSON object, or
	 * the cast throws ClassCastException.
	 */
	private Object getSectionValue(String sectionName,String attrName) {
		
		JSONObject sectionObj = (JSONObject)this.getValue(sectionName);
		
		if(sectionObj == null) {
			return null;
		}
		
		if (sectionObj.has(attrName) && !sectionObj.get(attrName).equals(NULL) && !"".equals(sectionObj.optString(attrName).trim())) {
			 return sectionObj.opt(attrName);
		}
		return null;
	}
	
	
	public void setValue(String attributeName,Object value) {

		put(attributeName, value);
	}
	
	/**
	 * A section is created only when there is a value to write, so clearing an attribute of a
	 * missing section leaves the bean unchanged. Blank values are written as JSON null, which
	 * getSectionValue reads back as null. The section is put back under its key so that a newly
	 * created object becomes part of the bean.
	 */
	private void setSectionValue(String sectionName,String attributeName,Object value) {
		
		JSONObject sectionObj = (JSONObject)this.getValue(sectionName);
		
		if(sectionObj == null) {
			if(value == null)  {
				return;
			}else {
				sectionObj = new JSONObject();
			}
		}
		if (value != null && !"".equals(value.toString().trim())) {
			sectionObj.put(attributeName, value);
        }else {
			sectionObj.put(attributeName, NULL);
        }
		this.setValue(sectionName, sectionObj);
	}
	
	/**
	 * Expects the attribute to hold an EntityBeanObject, as written by setSectionReferEntityID;
	 * unlike getReferEntityID, an id of zero is returned as zero.
	 */
	private Long getSectionReferEntityID(String sectionName,String attributeName) {
		
		JSONObject sectionObj = (JSONObject)this.getValue(sectionName);
		
		if(sectionObj == null) {
			return null;
		}
		
		Object toRet = sectionObj.opt(attributeName);	
		if(toRet != null && (toRet != JSONObject.NULL)) {
			EntityBeanObject beanObject = (EntityBeanObject)toRet;
			return beanObject.optLong("id");
		}
		return null;
	}
	
	/**
	 * Mirrors setSectionValue for references: a missing section is created only for a non-null id,
	 * and a null id only writes JSON null into an existing section. If the reference object can't
	 * be built, the failure is logged and the section keeps its previous value.
	 */
	private void setSectionReferEntityID(String sectionName,String attributeName,String entity,Long id) {
		
		JSONObject sectionObj = (JSONObject)this.getValue(sectionName);
		
		if(sectionObj == null) {
			if(id != null)  {
				sectionObj = new JSONObject();
			}else {
				return;
			}
		}
		
		if(id == null) {
			sectionObj.put(attributeName, NULL);
		}else {
			try {
				sectionObj.put(attributeName, EntityBeanUtil.getTempObject(entity, id));
				this.put(sectionName, sectionObj);
	        }
			catch (Exception ex) {
				this.logger.log(Level.SEVERE,ex.getMessage());
			}
		}
	}
	
	/*
	 * Stores JSON null for the field when no value is given.
	 */
	@Override
	public void setDateTimeValue(String fieldName,Long val){
		
		if(val == null) {
			this.put(fieldName,JSONObject.NULL);
		}else {
			super.setDateTimeValue(fieldName, val);
		}
	}
	
public Long getLifeCycleID()
{
	return(this.getLongValue("id"));
 }
 
 public void setLifeCycleID(Long lifeCycleID)
 {
	 this.put("id", lifeCycleID);
 }
 
 public Boolean getIsPublished()
 {
    return(this.getBooleanValue("is_published"));
 }
 
 public void setIsPublished(Boolean value)
 {
 	this.setValue("is_published", value);
 }
 
 public Boolean getIsEnabled()
 {
	return(this.getBooleanValue("is_enabled"));
 }
 
 public void setIsEnabled(Boolean value)
 {
 	this.setValue("is_enabled", value);
 }
 
 public String getLifeCycleName()
 {
 	return(this.getStringValue("name"));
 }
 
 public JSONArray getTransitions(){
	
	 // Returns null both when transitions are missing and when they are JSON null; the cast throws
	 // if the key holds anything other than an array.
	 return (JSONArray)this.getValue("transitions");
	 
 }
 
 public JSONArray getNodes(){
		
	 return (JSONArray)this.getValue("nodes");
	 
}

 public void setNodes(JSONArray nodes){
		
	  this.setValue("nodes", nodes);
 }
 
 public Boolean getHasDraft() {
	 
	 return(this.getBooleanValue("has_draft"));
 }
 
 public void setHasDraft(Boolean value)
 {
 	this.put("has_draft", value);
 }
 
 public void setTransitions(JSONArray transitions) {
	 
	 this.setValue("transitions", transitions);
 }
 
 public String getLifeCycleModule()
 {
 	return(this.getStringValue("module"));
 }
 
 public JSONObject getUiAttributes()
 {
	 return (JSONObject)this.getValue("ui_attributes");
 }
 
 /*
  * ui_attributes of life cycle module is of type string but for the sake of representation for 
  * the api it is of type json object
  */
 public void setUiAttributesAsString(JSONObject value)
 {
	 // A null argument leaves ui_attributes untouched, JSON null is stored as it is, and any other
	 // object is stored as its JSON text.
	 if(value != null) {
		 if(!value.equals(JSONObject.NULL)) {
		     this.setValue("ui_attributes",value.toString());
		 }
		 else {
			 this.setValue("ui_attributes", value);
		 }
	}
 }
 
 public void setTemplateAssociation(JSONArray templates) {
	 // Template associations apply only to the "request" module; for any other module, including a
	 // missing one, setting and removing do nothing and reading returns null.
	 if("request".equals(this.getLifeCycleModule())) {
		 this.setValue("request_templates", templates);
	 }	 
 }
 
 public JSONArray getTemplateAssociation() {
	 
	 if("request".equals(this.getLifeCycleModule())) {
		 return (JSONArray)this.getValue("request_templates");
	 }
	 return null;
	 
 }
 
 public void removeTemplateAssociation() {
	 if("request".equals(this.getLifeCycleModule())) {
		 super.remove("request_templates");
	 }
 }
 
 public Long getLastUpdatedTime() {
	 return super.getDateTimeValue("last_updated_time");
 }
 public void setLastUpdatedTime(Long val) {
	 this.setDateTimeValue("last_updated_time", val);
 }
//methods to extract inner Elements 
 
public ArrayList<Long> getNodeIds(){
	 // Each element of nodes must already be a NodeBean instance, since a plain JSONObject makes
	 // the cast throw; ids are added in array order, and missing nodes give an empty list.
	 JSONArray nodes = this.getNodes();
	 ArrayList<Long> nodeIds = new ArrayList<>();
	 if(nodes != null) {
		
		 for(int i=0;i<nodes.length();i++) {
			 NodeBean nBean = (NodeBean)nodes.getJSONObject(i);
			 nodeIds.add(nBean.getId());
		 }
	 }
	 
	 return nodeIds;
 }
 
 public ArrayList<Long> getNodeEntityIds(){
	 
	 
	 // Same walk as getNodeIds, but it collects entity_id, so a node without one contributes null.
	 JSONArray nodes = this.getNodes();
	 ArrayList<Long> nodeEntityIds = new ArrayList<>();
	 if(nodes != null) {
		
		 for(int i=0;i<nodes.length();i++) {
			 NodeBean nBean = (NodeBean)nodes.getJSONObject(i);
			 nodeEntityIds.add(nBean.getEntityID());
		 }
	 }
	 
	 return nodeEntityIds;
 }
 
 public ArrayList<Long> getTemplateIds(){
	
	 // Reads through getTemplateAssociation, so the list is empty for modules other than request;
	 // getLong throws JSONException when a template has no id.
	 JSONArray templates = this.getTemplateAssociation();
	 ArrayList<Long> templateIds = new ArrayList<>();
	 if(templates != null) {
		
		 for(int i=0;i<templates.length();i++) {
			 JSONObject template = templates.getJSONObject(i);
			 templateIds.add(template.getLong("id"));
		 }
	 }
	 
	 return templateIds;
 }
 
}
