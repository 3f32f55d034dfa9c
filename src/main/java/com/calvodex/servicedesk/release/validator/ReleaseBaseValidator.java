/*
 * Base for the per-stage release validators. Subclasses implement validate, and the shared helpers
 * report which mandatory fields or closure-rule fields are empty for a named stage. The helpers
 * read the template maps LAYOUT_WISE_MANDATORY_FIELDS and LAYOUT_WISE_FIELDS, both keyed by stage
 * name, and the release entity's standard and UDF field definitions. Standard fields are read from
 * the bean's top level and UDFs from its "udf_fields" object. A value counts as empty when it is
 * null, JSONObject.NULL, an empty string or an empty JSONArray.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ReleaseBaseValidator {

    private static Logger logger=Logger.getLogger(ReleaseBaseValidator.class.getName());

    /**
     * Each stage validator applies its own field rules here and throws SDPAPIException to reject
     * the request.
     */
    public abstract void validate(Map<String, FieldDiff> diff,EntityBeanObject currentBean,APIRequest apiRequest,HashMap templateProperties ) throws Exception;

     /**
      * Returns the names of fields that are mandatory for the stage, appear in the stage's layout
      * and have no value in the bean or the template defaults. templateDefaultJSON must not be
      * null; pass an empty object to skip defaults.
      */
     public HashSet getMandatoryViolatedFields(String stagename,EntityBeanObject currentBean,APIRequest apiRequest,HashMap templateProperties, JSONObject templateDefaultJSON ) throws Exception {
				HashSet<String> mandatoryList = new HashSet<>();
				HashMap templateMandatoryObj=(HashMap) templateProperties.get("LAYOUT_WISE_MANDATORY_FIELDS");
				// Iterated without a null check, so the template must hold an entry for the stage.
				HashSet stagemandatoryFields = (HashSet) templateMandatoryObj.get(stagename);
				ArrayList stageWiseFieldList= (ArrayList) ((LinkedHashMap)templateProperties.get("LAYOUT_WISE_FIELDS")).get(stagename);
				Entity templatingEntity = Entity.getByName("release");
				Map<String, Field> entityFields = EntityFields.getFieldMap(templatingEntity);
   		        Map<String,  Field> udfFields = UDFValueHandler.getDynamicFields(entityFields.get("udf_fields"));
   		     	Object value=null;
      			Iterator mandatoryFieldsItr = stagemandatoryFields.iterator();
      			while(mandatoryFieldsItr.hasNext())
   		        {
   			        // either only standard or only udf
      				String fieldName = (String) mandatoryFieldsItr.next();
      				value = null;
      				// A field that is mandatory but not placed on this stage's layout is never
      				// reported.
      				if (!stageWiseFieldList.contains(fieldName)) {
  						continue;
      				}
     			    // When a name is both a standard field and a UDF, the standard field is the
     			    // one checked.
     			    if ((entityFields.containsKey(fieldName))) {
   			    	value = currentBean.has(fieldName) ? currentBean.opt(fieldName) : null;
       			    }
     			    else if ((udfFields.containsKey(fieldName))) {
   			    	value = currentBean.optJSONObject("udf_fields") != null ? currentBean.optJSONObject("udf_fields").opt(fieldName) : null;
     			    }
     			    // fall back to the template's default values
     			    if ((value == null) && (templateDefaultJSON.length() > 0)) {
   			    	// Defaults are used only when the bean has no value; UDF defaults are looked
   			    	// up under the default JSON's own "udf_fields".
   			    	if(entityFields.containsKey(fieldName) && templateDefaultJSON.has(fieldName) ) {
   			    		value = templateDefaultJSON.opt(fieldName);
     			    	}
       			    	else if ((udfFields.containsKey(fieldName) && templateDefaultJSON.optJSONObject("udf_fields") != null && templateDefaultJSON.optJSONObject("udf_fields").has(fieldName)) )
        			    {
       			    		value = templateDefaultJSON.optJSONObject("udf_fields").opt(fieldName);
       			    	}
     			    }
     			   // For example, "" or [] is reported, while 0 or false is not, because neither
     			   // is null, NULL, a string or an array.
     			   if ((value == null) || JSONObject.NULL.equals(value) || "".equals(value) || ((value instanceof JSONArray) && (((JSONArray) value).length() == 0))) {
     			    	mandatoryList.add(fieldName);
     			   }
       	}
      			  return  mandatoryList;
     	 }

      /**
       * Returns the closure-rule entries of the stage that are not met. Three kinds of rule are
       * handled: plain fields on the stage layout, the stage's descriptive fields, and the
       * "<stage>_tasks" entry. A stage with no rules, or a null rule list, gives an empty set.
       */
      public HashSet<String> checkForClosureRuleViolation(String stageName,EntityBeanObject currentBean, HashMap templateProperties, APIRequest apiRequest,HashMap stagewiseClosureFields) throws Exception {
		HashSet<String> violatedRulesFields = new HashSet<>();
		ArrayList closureRules =(ArrayList) stagewiseClosureFields.get(stageName);
		if ((closureRules != null) && (closureRules.size() > 0)) {
			ArrayList stageWiseList= (ArrayList) ((LinkedHashMap)templateProperties.get("LAYOUT_WISE_FIELDS")).get(stageName);
			Entity templatingEntity = Entity.getByName("release");
			Map<String, Field> entityFields = EntityFields.getFieldMap(templatingEntity);
		    Map<String,  Field> udfFields = UDFValueHandler.getDynamicFields(entityFields.get("udf_fields"));
   		    Object value;
			boolean violated;
			for(int i=0; i<closureRules.size(); i++) {
				String columnName = (String)closureRules.get(i);
				violated = false;
				value = null;
				// The name is lowercased to match the layout and the field maps, but the original
				// rule name is what gets recorded.
				String fieldName = columnName.toLowerCase();
				if(stageWiseList.contains(fieldName)) {
				if ((entityFields.containsKey(fieldName))) {
   			    	value = currentBean.has(fieldName) ? currentBean.opt(fieldName) : null;
     			}
   			    else if ((udfFields.containsKey(fieldName))) {
   			    	value = currentBean.optJSONObject("udf_fields") != null ? currentBean.optJSONObject("udf_fields").opt(fieldName) : null;
        		}
   			    // Unlike the mandatory check, template defaults are not consulted here.
   			    violated = (value == null) || JSONObject.NULL.equals(value) || "".equals(value) || ((value instanceof JSONArray) && (((JSONArray) value).length() == 0));
   			    if (violated) {
   			    	violatedRulesFields.add(columnName);
   			    }
			}
			}
			// The stage name must match a ReleaseStages constant ignoring case, or valueOf throws
			// IllegalArgumentException. The list is copied because retainAll below changes it.
			List<String> stagewise_descFields = new ArrayList<String>(ReleaseAdminUtil.ReleaseStages.valueOf(stageName.toUpperCase()).getDescriptiveFields());
			if (!Collections.disjoint(closureRules,stagewise_descFields)) {
				// Keeps only the descriptive fields that the stage's closure rules name.
				stagewise_descFields.retainAll(closureRules);
			    for (String descField : stagewise_descFields) {

					// A descriptive field that is missing from the bean, or whose description
					// isHTMLNull judges empty, fails unless the next line finds attachments on it.
					violated = currentBean.has(descField) ? ReleaseUtil.getInstance().isHTMLNull(currentBean.getEntityBeanObject(descField).optString("description")) : true;
			      	violated = violated && !(hasAttachmentPresentForDescriptiveFields(currentBean,descField));
			      	if (violated) {
			    		violatedRulesFields.add(descField);
					}
			    }
			}
			
			 if (closureRules.contains(stageName+"_tasks")) {
				    // A bean without an id has no stored tasks, so its tasks count as completed.
				    boolean isAllTasksCompleted = currentBean.has("id") ? ReleaseUtil.getInstance().isAllTaskCompleted(currentBean.getId(), stageName) : true;
				    violated = ! isAllTasksCompleted;
		      		if (violated) {
				    	violatedRulesFields.add(stageName+"_tasks");
					}
		     }

		}

		return violatedRulesFields;
   }

         /**
          * No checks by default; ReleaseCommonValidator overrides this for role deletion.
          */
         public void validateSubEntityDeletion(EntityBeanObject releaseBean, APIRequest apiRequest, AuthInfo info) throws Exception
        {

 }

      /**
       * Each listed sub-entity that is present as an object must carry an id, or error 4001 naming
       * it is thrown. Absent sub-entities pass.
       */
      protected void validateIDFieldExists(String[] nonCollectiveSubEntities, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
			for (String subentity : nonCollectiveSubEntities) {
		  		 JSONObject presentSubEntityBean = currentBean.optJSONObject(subentity);
		    	 if(presentSubEntityBean != null && !presentSubEntityBean.has("id")){
		    		 logger.log(Level.SEVERE, "ID is required for plan sub entity update");
		    		 throw new SDPAPIException(4001, subentity);
		    	 }
		     }
      }
      
	/**
	 * Lists the saved release's attachment fields matching both the stage internal name and the
	 * module internal name. It returns true if any of them reports has_attachments. A null or
	 * unsaved bean, or a call that does not succeed, gives false.
	 */
	protected static boolean hasAttachmentPresentForAttachmentFields(String stage_InternalName, EntityBeanObject currentBean, String attachmentModule) throws Exception  {
		boolean isAttachmentPresent = false;
		if (currentBean != null && currentBean.getId() != null) {
			JSONObject crit= RuleParser.combine(RuleParser.getCriteriaObject("stage.internal_name",stage_InternalName,0),RuleParser.getCriteriaObject("internal_name",attachmentModule,0), " AND " .trim());
			JSONObject list_info = new JSONObject().put("search_criteria" , crit);
			list_info.put("fields_required", new JSONArray().put("id").put("has_attachments"));
			String reqPath = "/releases/"+currentBean.getId()+"/"+"attachment_fields";
			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("release_attachment_field", list_info, reqPath,null, true, false);
			if(apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				JSONArray respArray = (apiRequest.er.getResultJSON(EntityOperation.GET)).getJSONArray("attachment_fields");
				for(int i =0; i<respArray.length();i++) {
					JSONObject respObj = respArray.getJSONObject(i);
					if(respObj.optBoolean("has_attachments")) {
						isAttachmentPresent = true;
						break;
					}
				}
			}
		}
		return isAttachmentPresent;
	}
    
	/**
	 * True only when the descriptive field's object holds a non-empty "attachments" array.
	 */
	private static boolean hasAttachmentPresentForDescriptiveFields(EntityBeanObject bean , String descFieldName) {

			JSONArray attachments = bean.has(descFieldName) ? bean.optJSONObject(descFieldName).optJSONArray("attachments") : null;
			if(attachments == null || attachments.length() <=0 ) 
				return false;
	  return true;
}

}
