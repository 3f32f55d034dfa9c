/*
 * Validates adds and updates of checklist items against the other items of the same checklist. The
 * checklist id comes from the navigation parent or from the input's checklist object, and that
 * checklist's items are loaded once, both to count them and to find duplicates. On update the
 * order must stay within the existing items, and the checklist and UDF can't change. On add the
 * UDF must be an unused checklist field, and the order may reach one past the current count.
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
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChecklistItemValidator extends DefaultEntityValidator  {
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ChecklistItemValidator.class.getName());
	
	public ChecklistItemValidator(Entity entity) 
	{
		super(entity);
	}
    @Override
    public boolean validate( Map<String, FieldDiff> diff, EntityBeanObject currentBean,APIRequest req) throws Exception {
        logger.log(Level.INFO, "Inside ChecklistItemValidator");
        boolean valid = super.validate(diff, currentBean,req);
        EntityBeanObject inputJSON = req.inputData.getCurrentBeanObject();
        // The operation comes from the request held by APIContext, not from req.
        Object operationName = APIContext.getAPIRequest().operation;
        Long checklistid = null;
       
        NavigationInfo navigationInfo = req.navigationInfo;
        // A nested request under a parent supplies the id; otherwise the input must hold
        // checklist.id, and getJSONObject throws if it is absent.
        if(navigationInfo != null && navigationInfo.getParentEntity() != null)         
        	checklistid =  navigationInfo.getParentId();            
        else
        {	
	        JSONObject checklistObj = inputJSON.getJSONObject("checklist");
	        checklistid = checklistObj.getLong("id");
        }  
        // Sub-requests skip all of these checks.
        if(checklistid != null && !req.isSubRequest())
        {
        		
            DataObject freeCLIDO2 = null;
            Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistid, QueryConstants.EQUAL);
            freeCLIDO2 = DataAccessUtil.getInstance().get("ChecklistItem", crit);
            int total_rowCount = freeCLIDO2.size("ChecklistItem") ;
           
            // A negative count such as -1 is raised to 0.
            if( total_rowCount < 0 )
            	total_rowCount++;
            if( diff != null && !diff.isEmpty() && operationName.equals(EntityOperation.UPDATE) )
            {
            	logger.log(Level.INFO, "ChecklistItem Validating in Update");
            	 if(diff.containsKey("order"))
                 {
             		// With 5 items, an update order must lie in 1..5, since moving an item adds no
             		// slot.
             		int checklist_itemorder = Integer.parseInt(inputJSON.optString("order"));
             		if(checklist_itemorder < 1 || checklist_itemorder > total_rowCount){
             			throw new SDPAPIException("sdp.checklist.checklistorder.constraint", 4001,"order");
             		}
                 }
            	 // Moving an item to another checklist or changing its UDF is refused.
            	 if(diff.containsKey("checklist") || diff.containsKey("udf_field"))
                 {
             		throw new SDPAPIException("sdp.checklist.udf.update",4001);
            	 }
            }
            else if(operationName.equals(EntityOperation.ADD))
            {
            	logger.log(Level.INFO, "ChecklistItem Validating in Add");
                JSONObject udfObj = inputJSON.getJSONObject("udf_field");
                Long udfid = udfObj.getLong("id");
                 Criteria crit2 = new Criteria(Column.getColumn("ChecklistItem", "COLUMNALIASESID"), udfid, QueryConstants.EQUAL);
                 // An existing item of this checklist bound to the same UDF id makes the add a
                 // duplicate, reported with code 4008.
                 Row row1 = freeCLIDO2.getRow("ChecklistItem", crit2);
                 if(row1 != null){
                	 throw new SDPAPIException("sdp.checklist.duplicate.udf", 4008,"udf_field");
                 }
                 DataObject caObj = null;
                 // The UDF must be a column alias of table Checklist_Fields.
                 Criteria crit3 = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Checklist_Fields", QueryConstants.EQUAL);
                 Criteria crit4 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfid, QueryConstants.EQUAL);
                 caObj = DataAccessUtil.getInstance().get("ColumnAliases", crit3);
                 row1 = caObj.getRow("ColumnAliases", crit4);
                 if(row1 == null)
                	 throw new SDPAPIException("sdp.checklist.not.checklistudf", 4001,"udf_field");
                 else
                 {
                	 int checklist_itemorder;
                	 try {
                		 checklist_itemorder = Integer.parseInt(inputJSON.optString("order"));
                	 } catch (NumberFormatException nfe) {
                		 throw new SDPAPIException("sdp.checklist.checklistorder.constraint",4001, "order");
                	 }
                	 // The new item adds a slot, so with 5 items an add order must lie in 1..6; a
                	 // non-numeric order fails with the same error.
                	 total_rowCount++;
                 	if(checklist_itemorder < 1 || checklist_itemorder > total_rowCount){
                 			throw new SDPAPIException("sdp.checklist.checklistorder.constraint",4001, "order");
                 	}	
                 }
            }
        }
        return valid;
    }

}
