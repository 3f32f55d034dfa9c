/*
 * Validates a checklist's items on add, and on an update whose diff names checklist_items, after
 * the parent validation has run. Each item's udf_field id is looked up in the ColumnAliases rows
 * whose table is Checklist_Fields, and the ids and orders seen so far are collected so that a
 * repeat throws. Rule breaks are signalled by throwing SDPAPIException rather than by returning
 * false: 4012 for a missing key, 4001 for an invalid value and 4008 for a repeat.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each checklist item needs a Checklist_Fields udf_field and an order. No udf may repeat, and the
 * orders must be distinct values from 1 to n, so 3 items need exactly 1, 2 and 3.
 */
public class ChecklistValidator extends DefaultEntityValidator {
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ChecklistValidator.class.getName());
	public ChecklistValidator(Entity entity) 
	{
		super(entity);
	}
    @Override
    public boolean validate( Map<String, FieldDiff> diff, EntityBeanObject currentBean,APIRequest req) throws Exception {
        logger.log(Level.INFO, "Inside ChecklistValidator");
        // The parent's result is kept and returned unchanged, because every item check below
        // either passes or throws.
        boolean valid = super.validate(diff, currentBean,req);
        // These lists span the whole request, so a repeat is caught across items, not just within
        // one.
        ArrayList<Integer> checklist_itemorderList = new ArrayList<Integer>();
        ArrayList<Long> udfidList = new ArrayList<Long>();
        DataObject caObj = null;
         // Loaded once for any operation and reused for each item's alias lookup.
         Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Checklist_Fields", QueryConstants.EQUAL);
         caObj = DataAccessUtil.getInstance().get("ColumnAliases", crit);
         if(caObj == null){
        	 throw new SDPAPIException("sdp.checklist.not.checklistudf", 4001,"udf_field");
         }
        // The operation is read from the APIContext's current request, not from req, so the
        // branches follow whatever operation that context holds.
        if(APIContext.getAPIRequest().operation.equals(EntityOperation.ADD))
        {
        	logger.log(Level.INFO, "ChecklistBean Validating in Checklist Add");
        	 EntityBeanObject inputJSON = req.inputData.getCurrentBeanObject();
        	 // On add, checklist_items is required; getJSONArray throws when it is absent.
        	 JSONArray jsonData = inputJSON.getJSONArray("checklist_items");
            
            for(int i=0;i<jsonData.length();i++)
            {
            	 JSONObject jObj = jsonData.getJSONObject(i);
	        	 
	     		if(!jObj.has("udf_field")){
	     			throw new SDPAPIException("sdp.checklist.udf.present", 4012,"udf_field");
	        	}else{
	                JSONObject udfObj = jObj.getJSONObject("udf_field");
	                // getLong throws a JSONException, not an SDPAPIException, when udf_field has
	                // no usable numeric id.
	                Long udfid = udfObj.getLong("id");
	                Criteria crit2 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfid, QueryConstants.EQUAL);
	                // The lookup runs against the rows already loaded into caObj, so an id that
	                // exists only under another table name is not found and is rejected as not a
	                // checklist udf.
	                Row row1 = caObj.getRow("ColumnAliases", crit2);
	                if(row1 == null){
	               	 throw new SDPAPIException("sdp.checklist.not.checklistudf", 4001, "udf_field");
	                }
	                if(udfidList.contains(udfid)){
	                	throw new SDPAPIException("sdp.checklist.duplicate.udf", 4008, "udf_field");
	                }else{
	                	udfidList.add(udfid);
	                }
	        	} 	
	        	 //Validating Order
	        	if(!jObj.has("order")){
	     			throw new SDPAPIException("sdp.checklist.checklistorder.present", 4012,"order");
	        	}else{
	        		// The order may come as a number or a string, because it is parsed from its
	        		// text form.
	        		int checklist_itemorder = Integer.parseInt(jObj.get("order").toString());
	        		// The upper bound is the number of items sent in this request, not the number
	        		// stored. With 3 items, order 4 fails here with 4001.
	        		if(checklist_itemorder < 1 || checklist_itemorder > jsonData.length()){
	            		throw new SDPAPIException("sdp.checklist.checklistorder.inconsistent", 4001,"order");
	            	}else if(checklist_itemorderList.contains(checklist_itemorder)){
	            		throw new SDPAPIException("sdp.checklist.duplicate.checklistorder", 4008, "order");
	            	}else{
	            		checklist_itemorderList.add(checklist_itemorder);
	            	}
	        	}
	        	
            }
            
        }else if(APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE) && diff.containsKey("checklist_items"))
        {
        	logger.log(Level.INFO, "ChecklistBean Validating in Checklist Update");
        	EntityBeanObject inputJSON = req.inputData.getCurrentBeanObject();
        	 // An update whose diff names checklist_items but whose input lacks that key skips all
        	 // item checks.
        	 if(inputJSON.has("checklist_items")){
	        	 JSONArray jsonData = inputJSON.getJSONArray("checklist_items");
		            // The update branch applies the same rules as the add branch, with the range
		            // bounded by the length of the submitted array.
		            for(int i=0;i<jsonData.length();i++)
		            {
	           		 JSONObject jObj = jsonData.getJSONObject(i);
		        	 //Validating Column Alias
		        	if(!jObj.has("udf_field")){
		     			throw new SDPAPIException("sdp.checklist.udf.present", 4012,"udf_field");
		        	}else{
		            		JSONObject udfObj = jObj.getJSONObject("udf_field");
			                Long udfid = udfObj.getLong("id");
			                Criteria crit2 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfid, QueryConstants.EQUAL);
			                Row row1 = caObj.getRow("ColumnAliases", crit2);
			                if(row1 == null){
			               	 throw new SDPAPIException("sdp.checklist.not.checklistudf", 4001, "udf_field");
			                }
			                if(udfidList.contains(udfid)){
			                	throw new SDPAPIException("sdp.checklist.duplicate.udf", 4008, "udf_field");
			                }else{
			                	udfidList.add(udfid);
			                }
		            	} 	
		            	 //Validating Order
		            	if(!jObj.has("order")){
		         			throw new SDPAPIException("sdp.checklist.checklistorder.present", 4012,"order");
		            	}else{
		            		// A non-integer order such as "2.5" makes parseInt throw
		            		// NumberFormatException, which is not converted into an
		            		// SDPAPIException.
		            		int checklist_itemorder = Integer.parseInt(jObj.get("order").toString());
		            		if(checklist_itemorder < 1 || checklist_itemorder > jsonData.length()){
		                		throw new SDPAPIException("sdp.checklist.checklistorder.inconsistent", 4001,"order");
		                	}else if(checklist_itemorderList.contains(checklist_itemorder)){
		                		throw new SDPAPIException("sdp.checklist.duplicate.checklistorder", 4008, "order");
		                	}else{
		                		checklist_itemorderList.add(checklist_itemorder);
		                	}
		            	}
		            }
        	 }
           
        }
        // Reaching this line means that no item rule threw, whichever branch ran.
        return valid;
    }

}
