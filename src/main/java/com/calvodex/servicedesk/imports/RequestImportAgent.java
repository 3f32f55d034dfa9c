/*
 * Adjusts request imports in two stages. As each cell is mapped, text fields become cleaned HTML
 * and a Cancelled status becomes Open. After the inherited row-to-JSON step, the description is
 * processed again, a short description is derived from it, and the completed and resolved times
 * are recomputed from the status and kept in line with the created time. Field filtering and the
 * technician lookup, which runs with a temporary AI agent flag on the thread, are changed as well.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class RequestImportAgent extends DefaultImportAgent {

	protected Logger logger = Logger.getLogger(ProcessMappedFields.class.getName());
    
	public RequestImportAgent(String module) {
        super(module);
    }

    @Override
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
        String fieldName = field.getName();
        Boolean isRetrospect = true;
    	if(cellValue != null) 
    	{
    		if(!"".equals(cellValue)) 
    		{
    			if(fieldName != null) 
    			{
    				if (fieldName.equalsIgnoreCase("description") || fieldName.equalsIgnoreCase("content")) 
    				{    	
    					cellValue = RegExUtils.replaceAll(cellValue, "\n", "<br>");
    					cellValue = RegExUtils.replaceAll(cellValue, "\r", " ");
    					cellValue = StringUtil.getInstance().getCleanHTML(cellValue);
    				}
    				if(fieldName.equalsIgnoreCase("status"))
    				{
    					// The status text is matched without regard to case, so cancelled or
    					// CANCELLED are also imported as Open.
    					if(cellValue.equalsIgnoreCase("Cancelled"))
    					{
    						cellValue = "Open";
    					}
    				} 
    			}
    		}
    	}
        super.constructInputJsonFromMappings(inputJSON, cellValue, field, reqPath);
    }
 
    @Override
	public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
    	JSONObject input_data = super.getInputData(parentEntityName, parentEntityId, entity, mappings, headers, rowData, reqPath);
        // Each time is read from the nested value key, and a missing object or value reads as 0,
        // which the later code treats as not given.
        Long resolvedDateFromInput = input_data.optJSONObject("resolved_time", new JSONObject()).optLong("value");
        Long completedDateFromInput = input_data.optJSONObject("completed_time", new JSONObject()).optLong("value");
        Long createdDateFromInput = input_data.optJSONObject("created_time", new JSONObject()).optLong("value");
        Long resolvedDate = 0L, completedDate = 0L;
        
        String description = input_data.optString("description", "");
        description = StringUtil.getInstance().removeMSHtmlComment(description);
        description = ProblemAndChangeUtil.getInstance().getModifiedDescription(description);
        input_data.put("description", description);
        // The short description comes from the processed description, not the raw cell, with 500
        // passed to getUnHTMLTrimmedString.
        String  short_description = StringUtil.getInstance().getUnHTMLTrimmedString(description,500);
        input_data.put("short_description", short_description);
        
        if (input_data.has("status")) {
			// Closed and other non-pending statuses take the resolved time if given, plus the
			// completed time if given; without a resolved time, both fall back to the completed
			// time. Resolved keeps only the resolved time, so completed stays 0. Pending statuses
			// and rows without a status leave both at 0.
			Long statusID = input_data.optJSONObject("status", new JSONObject()).optLong("id");
			if (statusID > 0L && statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
				if (resolvedDateFromInput > 0) {
					resolvedDate = resolvedDateFromInput;
					if (completedDateFromInput > 0) {
						completedDate = completedDateFromInput;
					}
				} else {
					resolvedDate = completedDateFromInput;
					completedDate = completedDateFromInput;
				}
			} 
			else if (statusID > 0L && statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved"))) {
				resolvedDate = resolvedDateFromInput;
			} 
			else if (statusID > 0L && ! HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
				if (resolvedDateFromInput > 0) {
					resolvedDate = resolvedDateFromInput;
					if (completedDateFromInput > 0) {
						completedDate = completedDateFromInput;
					}
				} else {
					resolvedDate = completedDateFromInput;
					completedDate = completedDateFromInput;
				}
      }
    }
    
    // The completed time is raised to the created time when it is earlier.
    if (createdDateFromInput > 0 && completedDate > 0) { 
    	if (createdDateFromInput > completedDate) { //to change completed_time 
    		completedDate = createdDateFromInput;
    	}
    }
    // The resolved time is capped at the completed time, or else raised to the created time.
    // Example: created 100, resolved 50 and completed 80 under Closed give completed 100 and then
    // resolved 100.
    if (createdDateFromInput > 0 && resolvedDate > 0) {
    	if (completedDate > 0 && resolvedDate > completedDate) { //to change resolved_time
    		resolvedDate = completedDate;
	    }
	    else if (createdDateFromInput > resolvedDate) {
			resolvedDate = createdDateFromInput;
		}
    }
    else if (completedDate > 0 && resolvedDate > 0 && (resolvedDate > completedDate)) {
		resolvedDate = completedDate;
    }
    // Both times are written back even when 0, replacing what the row held, and responded_time is
    // always set to 0.
    input_data.put("completed_time", new JSONObject().put("value", completedDate));
    input_data.put("resolved_time", new JSONObject().put("value", resolvedDate));
    input_data.put("responded_time", new JSONObject().put("value", (new Long(0L))));
    return input_data;
	}
    
    @Override
    protected boolean removeInvalidRefEntityVal(Field field){
    	// Requester values skip the inherited decision and are always answered with false.
    	if(field.getName().equals("requester")){
    		return false;
    	}
    	return super.removeInvalidRefEntityVal(field);
    }
 
    @Override
	public Predicate<Field> getFieldPredicate(String entityName) {
 		List<String> genericFields = new ArrayList<String>();
    	genericFields.add("requester");
    	genericFields.add("created_time");
    	genericFields.add("completed_time");
    	genericFields.add("resolved_time");
    	genericFields.add("content");
    	JSONObject templateFieldsJSON = new JSONObject();
    	ArrayList<String> templateFields = new ArrayList<String>();
    	try
    	{
			// If the default template fields can't be read, the error is logged, and only generic
			// fields and UDF field holders pass the template test.
			templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(WOTemplateUtil.getInstance().getDefaultTemplateID(),"view","Technician");
			Iterator<String> keysIterator = templateFieldsJSON.keys();
			keysIterator.forEachRemaining(templateFields::add);
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred on fetching default template specific fields for import", e);
			e.printStackTrace();
		}
    	// A field passes the request check if it is a UDF field holder, a generic field or a
    	// default template field, and is either not dynamic, not selectable, or refers to
    	// request_option.
    	Predicate<Field> defaultTemplateField = f -> f.isUDFFieldHolder() || genericFields.contains(f.getName()) || templateFields.contains(f.getName());
    	Predicate<Field> nonReferAdditionalField = f -> (!f.isDynamicField() || !f.isSelectable() || f.getRefEntityName().equals("request_option"));
    	Predicate<Field> requestModuleCheck =  defaultTemplateField.and(nonReferAdditionalField);
        // The returned predicate accepts every field the inherited predicate accepts, and also
        // every field that fails the request check.
        return super.getFieldPredicate(entityName).or(requestModuleCheck.negate());
    }
    
	public Boolean isRetrospectiveImport()
	{
    	return true;
	}

	@Override
	public Long getRefEntityId(Entity referEntity, Field field, String reqPath, JSONObject referEntityJSON) throws Exception {
		Long refEntityID = null;
		// The thread's current AI agent flag is saved so that the finally block can restore it
		// however the lookup ends.
		boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
		try {
			if("technician".equals(field.getName())) {
				// Only technician lookups run with the flag taken from AIUtil, and other fields
				// keep the thread's current value.
				MDHThreadLocal.setAIAgentEnabled(AIUtil.isZiaAgentEnabled());
			}
			refEntityID = super.getRefEntityId(referEntity, field, reqPath, referEntityJSON);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
		}
		
		return refEntityID;
	}
}
