/*
 * Reads a life cycle transition's JSON, which groups its settings into before, during and after
 * sections next to source and target node objects. Section attributes read blank text as unset,
 * and node ids come from the referenced node objects, with an id of zero mapped to null. Rules,
 * criteria and scope lists are returned as the arrays or beans already stored in the JSON, while
 * the mandatory and optional field lists are written into the during section as JSON text. Tracked
 * keys are normalised so that dotted section paths are recorded under their plain attribute names.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.servicedesk.lifecycle.LifeCycleConstants;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransitionBean extends DynamicEntityBean implements LifeCycleConstants{

	private static Logger logger = Logger.getLogger(TransitionBean.class.getName());

	/*
	 * Maps the transition keys that contain a . to their simple forms before tracking:
	 * before.before_rule -> before_rule
	 * during.during_rules -> during_rules
	 * after.after_rules -> after_rules
	 */
	@Override
	public void insertTrackedKey(String key) throws Exception {
		if(key.equals("before.before_rule")) {
			key = "before_rule";
		}else if(key.equals("after.after_rules")) {
			key = "after_rules";
		}else if(key.equals("during.during_rules")) {
			key = "during_rules";
		}
		// Keys other than the three listed pass through unchanged.
		super.insertTrackedKey(key);
	}

	private Object getValue(String attributeName) {

		if (has(attributeName) && !get(attributeName).equals(JSONObject.NULL)) {
			return opt(attributeName);
		}
		return null;
	}
	
	/**
	 * A missing key, JSON null, or text that is blank after trimming all read as null, and the
	 * section must hold a JSON object or the cast throws.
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
	
	/**
	 * A section is created only for a non-null value, and blank values are stored as JSON null;
	 * the section is put back so that a newly created one is attached.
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
		this.put(sectionName, sectionObj);
	}
	
	
	 public WFRuleBean getBeforeRule() {
		 // The stored rule must already be a WFRuleBean instance, since a plain JSONObject makes
		 // the cast throw ClassCastException.
		 return (WFRuleBean)this.getSectionValue("before", "before_rule");
	 }
	 
	 public JSONArray getDuringRules() {
		 return (JSONArray)this.getSectionValue("during", "during_rules");
	 }

	 public JSONArray getDuringMandatoryFields() {
		 return (JSONArray)this.getSectionValue("during", "mandatory_fields");
	 }
	 public JSONArray getDuringOptionalFields() {
		 return (JSONArray)this.getSectionValue("during", "optional_fields");
	 }
	 
	 public void setDuringMandatoryFieldsAsString(JSONArray value) {
		 // Stores the array's JSON text in the during section, so ["a"] is written as the string
		 // ["a"]; a null argument changes nothing.
		 if(value != null) {
			 if(!value.equals(JSONObject.NULL)) {
			     this.setSectionValue("during", "mandatory_fields",value.toString());
			 }
			 else {
				 this.setSectionValue("during", "mandatory_fields",value);
			 }
		}
	 }
	 
	 public void setDuringOptionalFieldsAsString(JSONArray value) {
		 
		 if(value != null) {
			 if(!value.equals(JSONObject.NULL)) {
			     this.setSectionValue("during", "optional_fields", value.toString());
			 } else {
				 this.setSectionValue("during", "optional_fields", value);
			 }
		}
	 }
	 
	 public JSONArray getAfterRules() {
		 return (JSONArray)this.getSectionValue("after", "after_rules");
	 }
	 
	 public JSONArray getBeforePlaceHolders() {
		 return(JSONArray)this.getSectionValue("before", "placeholders");
	 }
	 
	 /**
	  * The stored value must already be a NodeBean instance for the cast to succeed.
	  */
	 public NodeBean getSourceNode()
	 {
	 	return((NodeBean)this.getValue("source_node"));
	 }
	
	 public NodeBean getTargetNode()
	 {
	 	return((NodeBean)this.getValue("target_node"));
	 }
	 
	 public Long getSourceNodeID() {
		 // Goes through getReferEntityID, so a source node whose id is zero gives null.
		 return (this.getReferEntityID("source_node"));
	 }
		
	 public Long getTargetNodeID()
	 {
	 	return(this.getReferEntityID("target_node"));
	 }
	 
	 public String getSourceNodeKey() {
		 // Reads the key inside the node object; a blank key reads as null.
		 return((String)this.getSectionValue("source_node", "key"));
	 }
	 
	 public String getTargetNodeKey() {
		 return((String)this.getSectionValue("target_node", "key"));
	 }
	 
	 public String getKey()
	 {
		 return ((String)this.getValue("key"));		 
	 }
	
	 public Long getSourceNodeEntityID() {
		 // Accepts entity_id stored as a Long or as anything whose text is a whole number, so an
		 // Integer 5 and a string "5" both give 5L; a blank string gives null, and other text
		 // throws NumberFormatException.
		 Object entity_id = this.getSectionValue("source_node", "entity_id");
		 if (entity_id != null) {
			 return entity_id instanceof Long ? ((Long)entity_id) : new Long(entity_id.toString());
		 }
		 return null;
	 }
	 
	 public Long getTargetNodeEntityID() {
		 Object entity_id = this.getSectionValue("target_node", "entity_id");
		 if (entity_id != null) {
			 return entity_id instanceof Long ? ((Long)entity_id) : new Long(entity_id.toString());
		 }
		 return null;
	 }
	 
	 public String getName() {
		 return ((String)this.getValue("name"));		 
	 }
	 
	 public String getHelpText() {
		 return ((String)this.getValue("help_text"));		 
	 }
	
	 public JSONObject getUiAttributes() {
		 return (JSONObject)this.getValue("ui_attributes");
	 }
	 
	/*
	 * ui_attributes of transition is of type string but for the sake of representation for 
	 * the api it is of type json object
	 */
	 public void setUiAttributesAsString(JSONObject value)
	 {
		 // A null argument leaves ui_attributes untouched, JSON null is stored as it is, and any
		 // other object is stored as its JSON text.
		 if(value != null) {
			 if(!value.equals(JSONObject.NULL)) {
				this.put("ui_attributes",value.toString());
			 }
			 else {
				 this.put("ui_attributes", value);
			 }
		 }	 
	 }

	 /**
	  * The criteria a transition checks before it is taken; null when none.
	  */
	 public JSONArray getBeforeCriteria() {
		 return (JSONArray)this.getSectionValue("before", "criteria");
	 }

	 /**
	  * Who may take the transition: the groups' roles, the users' roles and the entity's fields
	  * that name users (each empty when the transition does not narrow by it).
	  */
	 public JSONArray getBeforeGroupRoleScope() {
		 return getScope("group_roles");
	 }

	 public JSONArray getBeforeUserRoleScope() {
		 return getScope("user_roles");
	 }

	 public JSONArray getBeforeUserReferFieldScope() {
		 return getScope("user_refer_fields");
	 }

	 private JSONArray getScope(String key) {
		 // A value stored as a JSON string instead of an array also gives an empty array; the
		 // fresh array is not written back, so changes to it don't reach the bean.
		 Object scope = this.getSectionValue("before", key);
		 return scope instanceof JSONArray ? (JSONArray) scope : new JSONArray();
	 }
}
