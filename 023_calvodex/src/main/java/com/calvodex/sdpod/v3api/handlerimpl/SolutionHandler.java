/*
 * Adapts the generic entity handler to knowledge-base solutions. For requesters it narrows list
 * queries, and isAuthorized gates each request on role, approval state, owners, public visibility
 * and review and expiry dates. The convenience operations approve, reject, expire and active go
 * from handleOperation into edit. There updateDOForEdit turns them into a status id and stamps the
 * last-updated fields. fillHistoryRow records that status with a display label for the operation,
 * and getEntity raises a hit counter after each successful plain GET. Status names such as
 * Approved, UnApproved, Rejected and Expired are turned into ids through SolutionDetailsUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler implementation class for the solution entity.
 */
public class SolutionHandler extends DefaultEntityHandler
{
	private static Logger logger = Logger.getLogger(SolutionHandler.class.getName());

	public SolutionHandler(Entity entity)
	{
		super(entity);
		// Adds description to the inherited historyColumns map, keyed by the API field name with
		// the column name as value.
		this.historyColumns.put("description", "DESCRIPTION");
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
		try
		{
			// For users who fail the technician check, the query's existing criteria go to
			// SolutionUtil, which returns them combined with the requester restriction.
			if (!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))
			{
				Criteria criteria = query.getCriteria();
				criteria =SolutionUtil.getInstance().getCriteriaForRequester(criteria);
				query.setCriteria(criteria);
			}
		}
		catch (Exception e)
		{
			// Any failure here is only logged, so the query goes on without the requester
			// restriction, and the base scoping below still runs.
			logger.log(Level.INFO, "Exception while applying scope rules for select query: ", e);
		}
		super.applyScopingRulesForSelectQuery(query, apiRequest);
	}
	
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception
	{
		SelectQuery sql = null;
		// The user_group_mapping collection is read by joining SolutionInfo with
		// SolutionUGMapping, filtered on SOLUTIONID against the given id; other collection fields
		// use the base query.
		if ("user_group_mapping".equals(field.getName()))
		{
			List<String> tables = Arrays.asList(new String[] { "SolutionInfo", "SolutionUGMapping" });
			Criteria condition = new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0);
			sql = QueryConstructor.get(tables, condition);
		}
		else
		{
			sql = super.getSelectQueryForCollectionField(field, id);
		}
		return sql;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception
	{
		// The base check runs first, and every check below can only deny or throw, so nothing the
		// base refused is ever granted here.
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (!isAuthorized)
		{
			return false;
		}
		Long configId = eob != null ? eob.getId() : null;
		Long userID = apiRequest.userId;
		
		// Non-technicians are denied outright when SolutionUtil reports that requesters may not
		// access solutions.
		if(!ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && !SolutionUtil.getInstance().checkRequesterCanAccessSolution())
		{
			return false;
		}
	    
		EntityOperation operation = apiRequest.operation;
		if(apiRequest.operation == EntityOperation.UPDATE)
		{
			// On update, the stored approval status from oldBean drives the state checks. A plain
			// edit, with no convenience operation, of an Expired solution is refused.
			JSONObject approvalObj = (JSONObject) info.oldBean.get("approval_status");
		    String approvalStatus = (String) approvalObj.get("name");
		    if(apiRequest.convenienceOperationName == null && "Expired".equalsIgnoreCase(approvalStatus)){
		    	return false;
		    }
		    // Approve or reject is refused when the solution already has that status or is
		    // Expired. For example, approving an Approved solution returns false, but rejecting it
		    // goes on.
		    if(apiRequest.convenienceOperationName != null && (apiRequest.convenienceOperationName.equals("approve") || apiRequest.convenienceOperationName.equals("reject")))
		    {
		    	if("Approved".equalsIgnoreCase(approvalStatus) && apiRequest.convenienceOperationName.equals("approve")){
		    		return false;
		    	}
		    	else if("Rejected".equalsIgnoreCase(approvalStatus) && apiRequest.convenienceOperationName.equals("reject")){
		    		return false;
		    	}
		    	else if("Expired".equalsIgnoreCase(approvalStatus)){
		    		return false;
		    	}
		    	JSONObject userObj = (JSONObject) info.oldBean.get("created_by");
		    	Long createdUser = userObj.getLong("id");
		    	String state = "";
		    	// Unless the SOLUTIONSELFAPPROVE setting is "true", the creator may not approve or
		    	// reject their own solution; a null setting counts as off.
		    	state = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");
		    	if((state == null || !state.equalsIgnoreCase("true")) && userID.equals(createdUser))
		    	{
		    		return false;
		    	}
		    }
		    // expire is refused on a solution that is already Expired, and active is refused on
		    // any solution that is not Expired.
		    if(("expire".equals(apiRequest.convenienceOperationName) && "Expired".equals(approvalStatus)) || ("active".equals(apiRequest.convenienceOperationName) && !"Expired".equals(approvalStatus)))
		    {
		    	return false;
		    }
		}
	    // When a specific solution is addressed, the forward-permission check must pass whatever
	    // the operation.
	    if(configId != null &&  !SolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(configId))
	    {
			return false;
		}
	    // On add, approval_status may be given by name, or by a string id that is turned into a
	    // name. Any other shape, or a name other than Approved or UnApproved, is rejected with
	    // 4001.
	    if(apiRequest.operation == EntityOperation.ADD && eob != null && eob.has("approval_status"))
	    {
	    	JSONObject approvalObj = (JSONObject) eob.get("approval_status");
	    	String approvalStatus =null;
	    	if(approvalObj.has("name"))  
	    	{  
	    		 approvalStatus=(String)approvalObj.get("name"); 
	    		}
	    	else if(approvalObj.has("id"))
	        {
	        	Long approvlaId = Long.valueOf((String)approvalObj.get("id"));
	        	approvalStatus = SolutionDetailsUtil.getInstance().getSolutionStatusName(approvlaId);
	        }
	        else
	        	throw new SDPAPIException(4001);

	    	// A valid status still requires the SolutionsApprove role and getSolutionSelfApprove
	    	// to hold, so setting a status on add needs SOLUTIONSELFAPPROVE to be "true".
	    	if(!("Approved".equalsIgnoreCase(approvalStatus) || "UnApproved".equalsIgnoreCase(approvalStatus))){
	    		throw new SDPAPIException(4001);
	    	}
	    	
	        else if(!HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove",userID) || !getSolutionSelfApprove(userID))
	        {
	        	return false;
	        }
	    }
	    
	    // Each listed owner must hold the ModifySolutions role, and one failing owner denies the
	    // whole request. Owner ids are read as strings and parsed to Long.
	    if((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && eob != null && eob.has("owner") && !JSONObject.NULL.equals(eob.get("owner")))
	    {
	    	JSONArray ownerArr = (JSONArray) eob.get("owner");
	    	
	    	for(int i=0;i<ownerArr.length();i++){
	    		JSONObject ownerObj = (JSONObject) ownerArr.get(i);
	    		Long id = Long.valueOf((String)ownerObj.get("id"));
	    		if(!ServiceDeskUtil.getInstance().isUserContainsRole("ModifySolutions", id)){
	    			return false;
	    		}
	    	}
	    }
	    
	    // A non-empty user_group_mapping is accepted only for public solutions. On add, the
	    // payload itself must set is_public true. On update, it passes if the stored solution is
	    // already public or the payload makes it public.
	    if((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && eob != null && eob.has("user_group_mapping") && !eob.isNull("user_group_mapping") && eob.getJSONArray("user_group_mapping").length()>0)
	    {
	    	if(apiRequest.operation == EntityOperation.ADD && (!eob.has("is_public") || !eob.getBoolean("is_public")))
	    	{
				throw new SDPAPIException(4001, "Private solution hence user group association rejected. Use is_public as true to associate");
			}
	    	else if(apiRequest.operation == EntityOperation.UPDATE)
	    	{
	    		boolean isPublic = info.oldBean.getBoolean("is_public");
	    		if(isPublic == Boolean.FALSE && (!eob.has("is_public") || !eob.getBoolean("is_public")))
	    		{
	    			throw new SDPAPIException(4001, "Private solution hence user group association rejected. Use is_public as true to associate");
	    		}
	    	}
	    }
	    
	    // Expiry must not come before review. When both dates are sent, they are compared
	    // directly. When only one is sent for an existing solution, it is compared with the stored
	    // other date, skipped if that value is -1. Example: review 2000 with stored expiry 1500
	    // throws 4001, and stored expiry -1 passes.
	    if((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && eob != null && (eob.has("review_date") || eob.has("expiry_date")))
	    {
	    	if(eob.has("review_date") && eob.has("expiry_date")){
	    		Long reviewDate = ((JSONObject) eob.get("review_date")).getLong("value");
	    		Long expiryDate = ((JSONObject) eob.get("expiry_date")).getLong("value");
	    		if(expiryDate < reviewDate){
	    			throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
	    		}
	    	}
	    	else if(configId != null && eob.has("review_date")){
	    		Long reviewDate = ((JSONObject) eob.get("review_date")).getLong("value");
	    		if(info.oldBean.get("expiry_date")!=null){
	    			Long expiryDate = ((JSONObject) info.oldBean.get("expiry_date")).getLong("value");
	    			if(expiryDate!=-1 && expiryDate < reviewDate){
	    				throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
	    			}
	    			
	    		}
	    		
	    	}
	    	else if(configId != null && eob.has("expiry_date")){
	    		Long expiryDate = ((JSONObject) eob.get("expiry_date")).getLong("value");
	    		if(info.oldBean.get("review_date")!=null){
	    			Long reviewDate = ((JSONObject) info.oldBean.get("review_date")).getLong("value");
	    			if(reviewDate!=-1 && expiryDate < reviewDate){
	    				throw new SDPAPIException(4001, "Solution Expiry date should be greater than solution review date");
	    			}
	    		}
	    		
	    	}
	    }
	    
		// Lists that carry filter_by are limited to technicians. The user id here is read from the
		// request held in APIContext.
		if (info.isGetList)
		{
			InputData inputData= apiRequest.inputData;
			
			ListInfo listInfo = inputData.getListInfo();
			if (listInfo != null)
			{
				if (listInfo.getFilterBy() != null)
				{
					if (!ServiceDeskUtil.getInstance().isTechnicianCheck(APIContext.getAPIRequest().userId))
					{
						return false;
					}
				}	
			}
		}
		return true;
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// A Solution row without STATUSID defaults to the UnApproved id. HAS_USER_GROUP is set to
		// whether the DataObject holds the SolutionUGMapping table.
		DataObject entityDao = super.convertToDO(apiRequest);
		Long statusId = (Long)entityDao.getRow("Solution").get("STATUSID");
		if(statusId == null){
			statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
			entityDao.getRow("Solution").set("STATUSID",statusId);
		}
		if (entityDao.containsTable("SolutionUGMapping")) {
			entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP", Boolean.TRUE);
		} else {
			entityDao.getRow("SolutionInfo").set("HAS_USER_GROUP", Boolean.FALSE);
		}

		return entityDao;
	}
	/**
	 * True only when the SOLUTIONSELFAPPROVE setting equals "true", ignoring case, and the user
	 * holds the SolutionsApprove role.
	 */
	public Boolean getSolutionSelfApprove(Long userId) throws Exception
	{
		String paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");
		 if ( "true".equalsIgnoreCase(paramValue) && HdServiceDeskUtil.getInstance().isUserContainsRole("SolutionsApprove",userId))
		  {
			 return true;
		  }
		 else
		 {
			 return false;
		 }
	}	
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		InputData inputData = apiRequest.inputData;
		Long statusId = null;
		// approve, reject and expire change only the status and skip the base edit of the payload.
		// Any other edit, active included, applies the payload and resets the status to
		// UnApproved, so an edited Approved solution needs approval again.
		if(apiRequest.convenienceOperationName != null && (apiRequest.convenienceOperationName.equals("approve") || apiRequest.convenienceOperationName.equals("reject") || apiRequest.convenienceOperationName.equals("expire"))){
			if(apiRequest.convenienceOperationName.equals("approve")){
				statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
			}
			else if(apiRequest.convenienceOperationName.equals("expire")){
				statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
			}
			else{
				statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("Rejected");
			}
		}
		else{
		super.updateDOForEdit(apiRequest, dobj);
		statusId = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
		
		}
		// The status and the last-updated time and user are written on every path.
		dobj.set("Solution", "STATUSID", statusId);
		dobj.set("SolutionInfo", "LASTUPDATEDTIME", System.currentTimeMillis());
		dobj.set("SolutionInfo", "LASTUPDATEDBY", apiRequest.userId);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		
		InputData inputdata = apiRequest.inputData;
		String operationName = apiRequest.convenienceOperationName;
		// The four status operations on one or more ids are served through edit, with the result
		// built from apiRequest.er. Any other operation, or one with no ids, falls through to the
		// base handler.
		if (("approve".equals(operationName) || "reject".equals(operationName) || "expire".equals(operationName) || "active".equals(operationName)) && (inputdata.getEntityId() != null || inputdata.getEntityIDs() != null))
		{
			edit(apiRequest);
			return new APIResult(apiRequest.er);
		}
		return super.handleOperation(apiRequest);
	}
	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		// The history row takes STATUSID from the Solution row when that table is present,
		// otherwise the UnApproved id.
		if(currentOrChildEntityDO.containsTable("Solution"))
		{
			Long statusId = (Long)currentOrChildEntityDO.getRow("Solution").get("STATUSID");
			historyRow.set("STATUSID", statusId);
		}
		else{
			historyRow.set("STATUSID", SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved"));
		}
		// Operation names become display labels: add becomes Created, approve becomes Approved,
		// reject becomes Rejected, and edit, expire and active become Edited, the last two matched
		// ignoring case. Any other name is stored unchanged.
		if (operation.equals("add"))
		{
			operation = "Created";
		}
		else if (operation.equals("approve"))
		{
			operation = "Approved";
		}
		else if (operation.equals("reject"))
		{
			operation = "Rejected";
		}
		else if (operation.equals("edit") || operation.equalsIgnoreCase("Expire") || operation.equalsIgnoreCase("Active"))
		{
			operation = "Edited";
		}
		historyRow.set("OPERATION", operation);
	}
	
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException
	{
		Criteria filterCriteria = null;
		if (input != null)
		{
			if (input.getFilterBy() != null)
			{
				try
				{
					// filter_by is parsed as JSON, and its name is used as a default view name and
					// stored on the ListInfo. Parse or lookup failures become 4004, and a view
					// that yields null criteria becomes 4001 naming filter_by. Without filter_by
					// the method returns null.
					JSONObject filterJson = new JSONObject(input.getFilterBy());
					String viewName = filterJson.optString("name");
					input.setFilterName(viewName);
					filterCriteria = SolutionUtil.getInstance().getCriteriaForDefaultView(sq, viewName, APIContext.getAPIRequest().userId);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					throw new SDPAPIException(4004);
				}
				if (filterCriteria == null)
				{
					throw new SDPAPIException(4001, "filter_by");
				}
			}
		}
		logger.log(Level.INFO, "FilterCriteria : {0}", new Object[]{filterCriteria});
		return filterCriteria;
	}
	
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest)
	{
     	APIResult apiResult = super.getEntity(id, apiRequest);
		
		// After a successful fetch, a GET with no convenience operation reads NOOFHITS and writes
		// it back plus one through an update query. Any exception in this step is caught, so the
		// fetched result is still returned.
		if(SDPAPIUtil.isAPICallSuccessfull(apiRequest))
		{
		
			Boolean incrementHitCount = false;
			if (apiRequest.operation == EntityOperation.GET)
			{
				incrementHitCount = true;
			}
			
			if( apiRequest.convenienceOperationName == null  && (incrementHitCount) ){
				try{
					DataObject dobj = DataAccessUtil.getInstance().get("SolutionInfo", new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0));
					Long l = (Long) dobj.getFirstRow("SolutionInfo").get("NOOFHITS");
					l=l+1;		
					dobj.set("SolutionInfo", "NOOFHITS", l);
					UpdateQuery uq = new UpdateQueryImpl("SolutionInfo");
					uq.setUpdateColumn("NOOFHITS", l);
					uq.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), id, 0));
					ResourcesUtil.getInstance().update(uq);
				}catch(Exception e)
				{
				}
				
			}
				
		}
		
		return apiResult;
	}
	
	/**
	 * The history description is the payload's operation_comment, or an empty string when that
	 * field is absent.
	 */
	protected String getHistoryDescription(String operation, EntityBeanObject entityJson)
	{
		return entityJson.optString("operation_comment");
	}
}
