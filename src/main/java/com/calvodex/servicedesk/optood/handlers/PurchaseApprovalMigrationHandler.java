/*
 * Fetches purchase-order approval levels and their approvals and reshapes them for migration,
 * choosing behaviour by the inherited entityName. For "po_approval_level" it stores the parent's
 * primary key as the transient "PO_ID" on entityDetails, fetches the record as "approval_level"
 * and trims each approval's comments. For "po_approval" it reads "PO_ID" back from the parent
 * details to build a nested purchase_orders/approval_levels/approvals path, then calls the API
 * handler directly. entityName is swapped to the API entity name around getTransformedEntityData
 * so it reads the right JSON key, then restored. Other entity names use the inherited behaviour.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseApprovalMigrationHandler extends DefaultEntityMigrationHandler {
	private Long parentID;
	private static Logger logger = Logger.getLogger(PurchaseApprovalMigrationHandler.class.getName());

	public PurchaseApprovalMigrationHandler() {
		logger.log(Level.INFO, "PurchaseApprovalMigrationHandler instantiated");
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		logger.log(Level.INFO, "POApproval level  getData()  instantiated");
		
		if (entityName.equals("po_approval_level")) {
			Long parentID = parentEntityDetails.getPrimaryKeyValue();
			// Stored on this level's own details, so that approvals beneath it, whose parent
			// details are this object, can read the purchase order ID back at the "PO_ID" lookup
			// below.
			entityDetails.setTransientValue("PO_ID", parentID);
			
			// The record is requested as "approval_level" scoped by the parent's entity name and
			// ID, so the response JSON is keyed under "approval_level".
			JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON("approval_level", entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentID, null, null, entityDetails.getApiFramework());
			// getTransformedEntityData reads the key named by entityName and picks its branch by
			// it, so the name must be "approval_level" during the call and is restored afterwards
			// for getPluralName and later calls.
			entityName = "approval_level";
			JSONObject transformedJSON = getTransformedEntityData(entityData);
			entityName = "po_approval_level";
			return transformedJSON;
		}
			
		else if (entityName.equals("po_approval"))
		{
			entityName="approval";
			Entity entity = Entity.getByName(entityName);
			// Relies on the parent level's getData having stored "PO_ID"; without it the path
			// below would contain "null".
			Long poID = (Long) parentEntityDetails.getTransientValue("PO_ID" );
			Long entityId = entityDetails.getPrimaryKeyValue();
			JSONObject entityData = null;
			try{
			    InputData inputData = new InputData(null, entity, entityId, true);
			    // Example: poID 5, level key 7 and approval key 9 give
			    // "/purchase_orders/5/approval_levels/7/approvals/9".
			    NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/purchase_orders/" + poID + "/approval_levels/"+parentEntityDetails.getPrimaryKeyValue()+"/approvals/" + entityId);
			    APIRequest apiRequest = APIRequest.getInstance(inputData, navigationInfo, true, EntityOperation.GET);
			    APIHandler handler = apiRequest.getAPIHandler();
				handler.handleAPICall(apiRequest);
				APIResult result = new APIResult(apiRequest.er);
				if(apiRequest.result != null) {
				    // Internal fields are stripped from the request's result only when a result
				    // exists.
				    apiRequest.result.removeInternalFields(apiRequest.entity);
				}
			    entityData = result.getResultJSON(EntityOperation.GET);
			}catch(Exception ex){
				logger.log(Level.INFO, "Error occurred while getting response json via OD FW {0}", new Object[]{ex.getMessage()});
				// Any failure in the fetch is rethrown with a fixed message; the cause's message
				// appears only in the log.
				throw new Exception("Error occurred while getting response json via OD FW");
			}
			
			JSONObject transformedJSON = getTransformedEntityData(entityData);
			entityName="po_approval";
			return transformedJSON;
		}
		
		return super.getData(parentEntityDetails);
	}

	

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		
		// entityName must already be "approval_level" or "approval" here; get throws if the key is
		// missing.
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		if(entityName.equals("approval_level")){
			entityJSON.put("associated_entity", "purchase_order");
			
			// getJSONArray throws if "approvals" is absent or not an array.
			JSONArray approvals = entityJSON.getJSONArray("approvals");
			for (int i = 0; i < approvals.length(); i++)
			{
			    JSONObject approval = approvals.getJSONObject(i);
			    
			    // Absent or JSON-null comments are left as they are.
			    if(approval.has("comments") && !approval.isNull("comments")){
			    	String comments = approval.optString("comments");
			    	// Keeps at most 1000 characters: a 1500-character comment becomes its first
			    	// 1000, and a 40-character one is unchanged.
			    	comments = comments.substring(0, Math.min(comments.length(), 1000));
			    	approval.put("comments", comments);
			    }
			}
		}
		else if(entityName.equals("approval") && entityJSON.has("comments") && !entityJSON.isNull("comments")){
			String comments = entityJSON.optString("comments");
			comments = comments.substring(0, Math.min(comments.length(), 1000));
			entityJSON.put("comments", comments);
		}
		
		return entityData;
	}
	
	
	@Override
	public String getPluralName() throws Exception {
		// The plural follows the migration entity name, not the swapped API name, which is why
		// entityName is restored in getData.
		if (entityName.equals("po_approval_level")) {
			return "approval_levels";
		}
		else if (entityName.equals("po_approval"))
		{
			return "approvals";
		}
		
		return super.getPluralName();
	}

}
