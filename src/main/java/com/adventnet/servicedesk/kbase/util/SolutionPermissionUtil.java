/*
 * Decides whether the signed-in user may view, create, modify, delete or self-approve
 * knowledge-base solutions, combining role checks from ServiceDeskUtil and HdServiceDeskUtil with
 * solution details from SolutionUtil and status ids from SolutionDetailsUtil. getInstance caches
 * one shared instance and also fills the static messageUtil, which checkIfUserAuthorized uses to
 * build its errors, so getInstance must run before that check. isUserPermitted branches on user
 * type, and for requesters it falls through to checkSolutionAvailability4User, which matches the
 * user's groups against the solution's groups. getUserPermittedSolutions builds a group-filtered
 * subquery for callers to place in their own criteria.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

public class SolutionPermissionUtil
{
    private static Logger logger = Logger.getLogger(SolutionPermissionUtil.class.getName());

    private static SolutionPermissionUtil solutionPermissionUtil = null;
    /**
     * Assigned only inside getInstance, never by the constructor.
     */
    private static MessageUtil messageUtil = null;
    public static SolutionPermissionUtil getInstance() throws Exception
    {
        if (solutionPermissionUtil == null)
        {
            messageUtil = MessageUtil.getInstance();
            
            // Prefers a class registered under this key; the cast means any registered class must
            // extend this one, and a null result falls back to a plain instance.
            solutionPermissionUtil =  (SolutionPermissionUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("SOLUTION_PERMISSION_UTIL",null);
            if(solutionPermissionUtil == null){
            	solutionPermissionUtil = new SolutionPermissionUtil();
            }
        }
        return solutionPermissionUtil;
    }
    
    public void checkIfUserAuthorized(String action) throws Exception
    {
        checkIfUserAuthorized(action,null);
    }

    public void checkIfUserAuthorized(String action,Long solutionID) throws Exception
    {
        // Rebuilt on each call; actions missing from this map get no role check at all.
        Map actionToRoleMap = new HashMap();
        actionToRoleMap.put("AddSolution", "CreateSolutions");
        actionToRoleMap.put("UpdateSolution", "ModifySolutions");
        actionToRoleMap.put("DeleteSolution", "DeleteSolutions");
        
        SolutionForm sForm = null;
        // Without viewAllSolutions a user still sees his own solutions and other users' solutions
        // in any status except UnApproved and Approval Pending. Example: user 5 viewing user 9's
        // solution in Approval Pending is refused.
        if ("ViewSolution".equals(action))
        {
            sForm = SolutionUtil.getInstance().getSolutionDetails(solutionID);

            if(!ServiceDeskUtil.getInstance().isUserContainsRole("viewAllSolutions")){
                
                Long status = sForm.getApprovalStatusID();
                Long createdBy = sForm.getCreatedBy();

                Long unApprovedStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("UnApproved");
                Long approvalPendingStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approval Pending");

                if(!createdBy.equals(ServiceDeskUtil.getInstance().getUserId()))
                {
                    if(status.equals(unApprovedStatus) || status.equals(approvalPendingStatus))
                    {
                        throw messageUtil.constructSDException("sdp.common.operation.autherror");
                    }
                }
            }
        }
        
        // ViewSolution is not in the map, so after the check above it returns here.
        if(!actionToRoleMap.containsKey(action))
        {
            return ;
        }
        if(!ServiceDeskUtil.getInstance().isUserContainsRole((String)actionToRoleMap.get(action)))
        {
            throw messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        
    }

    public Boolean hasUserGroup() throws Exception
    {
        // Reads every UserGroups row with no criteria; the table is present only when at least one
        // row exists.
        DataObject userGroupsDO = DataAccessUtil.getInstance().get("UserGroups", (Criteria)null);
        return (userGroupsDO.containsTable("UserGroups")) ? true : false;
    }
	
    public Boolean isPublicSolution(String solutionID) throws Exception
    {
        // Matches only a row that is public, has the Approved status and has this id; new Long
        // throws NumberFormatException for a non-numeric id.
        SelectQuery solutionQuery = new SelectQueryImpl(Table.getTable("Solution"));
        Join solutionInfoJoin = new Join("Solution", "SolutionInfo", new String[] { "SOLUTIONID"}, new String[] { "SOLUTIONID"}, "Solution", "SolutionInfo", Join.INNER_JOIN);
        solutionQuery.addJoin(solutionInfoJoin);
        solutionQuery.addSelectColumn(Column.getColumn("Solution", "*"));
        solutionQuery.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
        Long approveStatus =  SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
        Criteria crit = new Criteria(Column.getColumn("SolutionInfo","ISPUBLIC"), true, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("Solution","STATUSID"), approveStatus, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("SolutionInfo","SOLUTIONID"), new Long(solutionID), QueryConstants.EQUAL));
        solutionQuery.setCriteria(crit);
        DataObject solutionDO = DataAccessUtil.getInstance().get(solutionQuery);
        // No SolutionInfo table means no row passed all three conditions.
        if (solutionDO.containsTable("SolutionInfo"))
        {
            return(Boolean)solutionDO.getFirstValue("SolutionInfo","ISPUBLIC");
        }

        return false;
    }
	
	public Boolean getSolutionSelfApprove (SDRequestWrapper request) throws Exception 
	{
		// True only when the SOLUTIONSELFAPPROVE setting is "true", in any case, and the user
		// holds SolutionsApprove.
		String paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");
		if(paramValue.equalsIgnoreCase("true") && request.isUserInRole("SolutionsApprove")){
			return Boolean.TRUE;
		}else{
			return Boolean.FALSE;
		}
	}

	public Boolean getSolutionSelfApprove (SDRequestWrapper request,Long solId) throws Exception
	{
		  SolutionForm solForm = SolutionUtil.getInstance().getSolutionDetails(solId);
		  return getSolutionSelfApprove(request  , solForm);
		
	}
	public Boolean getSolutionSelfApprove (SDRequestWrapper request,SolutionForm solForm) throws Exception 
	{
		 // The role flag is turned into a string so it can be compared with "true".
		 String state = request.isUserInRole("SolutionsApprove").toString();
	     String paramValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTIONSELFAPPROVE", "SOLUTIONS_APPROVAL");
		 Long userID = solForm.getLastModifiedBy();
		// Approvers always pass when self-approve is on. When it is off they pass only if another
		// user made the last change. Example: user 7 with the setting off gets TRUE if user 3 last
		// modified the solution and FALSE if user 7 did. Users without the role always get FALSE.
		if (state.equalsIgnoreCase("true") && paramValue.equalsIgnoreCase("true")){
			return Boolean.TRUE;
		} else if((state.equalsIgnoreCase("true") && !userID.equals(HdServiceDeskUtil.getInstance().getUserId()))){
			return Boolean.TRUE;
		} else{
			return Boolean.FALSE;
		}

	}
	
	/**
	 * Only the "ViewSolutions" action can return true, and a form with no solution id always
	 * returns false. With no user type, the solution must be public and have approval status 2.
	 * Requesters need the same, plus group membership when the solution has groups. Technicians
	 * need the ViewSolutions role. Any other type gets false.
	 */
	public Boolean isUserPermitted(String action,SolutionForm solForm) throws Exception{
		String utype  = HdServiceDeskUtil.getInstance().getUserType();
		Boolean returnValue = false;
		Boolean isPublic = false;
		Long solutionID = solForm.getSolutionID();
		if(solutionID!=null){
			isPublic= solForm.getIsPublic();
			if("ViewSolutions".equals(action)){
				if(utype ==null)
				{
					if(isPublic && solForm.getApprovalStatusID()== 2)
						returnValue = true;
				}else if(utype !=null && utype.equalsIgnoreCase("Requester")){	
					if(isPublic && solForm.getApprovalStatusID()== 2){
						// A solution with no user groups is open to every requester; otherwise the
						// requester must share a group with it.
						if(!solForm.getHasSolutionHaveUG()){
							returnValue = true;
						}else if(checkSolutionAvailability4User(solutionID)){
							returnValue = true;
						}
					}
						
				}else if (utype !=null && utype.equalsIgnoreCase("Technician")){
					returnValue = HdServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions");
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Whether the signed-in user may reach the solution (see it, forward it): a technician may;
	 * a requester, or a user with no type, only a solution he may view (public, approved and of his user groups).
	 */
	public boolean isUserPermittedForSolutionForward(Long solutionId) throws Exception {
		String utype = HdServiceDeskUtil.getInstance().getUserType();
		// Any non-null type other than Requester passes without loading the solution.
		if (utype != null && !"Requester".equalsIgnoreCase(utype)) {
			return true;
		}
		// A null form, meaning no details came back, denies access.
		SolutionForm solForm = SolutionUtil.getInstance().getSolutionDetails(solutionId, true);
		return solForm != null && isUserPermitted("ViewSolutions", solForm);
	}

	/**
	 * A solution is expired with a comment that says why: the input's operation_comment (4012
	 * without one).
	 */
	public void checkExpireCallHaveComments(com.calvodex.sdpod.v3api.APIRequest apiRequest) throws Exception {
		// A missing input, a missing "solution" object and a blank or whitespace-only comment all
		// lead to the same exception.
		org.json.JSONObject input = apiRequest.inputData.getInputJSON();
		org.json.JSONObject solution = input == null ? null : input.optJSONObject("solution");
		String comment = solution == null ? null : solution.optString("operation_comment", null);
		if (comment == null || comment.trim().isEmpty()) {
			throw new com.calvodex.sdpod.v3api.SDPAPIException(4012, "operation_comment");
		}
	}

	/**
	 * Selects the ids of solutions mapped to any of the given group ids and wraps the query as a
	 * DerivedColumn named "SolutionID", so callers can filter solutions by it.
	 */
	public DerivedColumn getUserPermittedSolutions(ArrayList usergps) throws Exception{

		SelectQuery solutionQuery = new SelectQueryImpl(Table.getTable("SolutionUGMapping"));
		solutionQuery.addSelectColumn(Column.getColumn("SolutionUGMapping","SOLUTIONID"));
		// 8 is the IN comparator
		Criteria userGroupCrit = new Criteria(Column.getColumn("SolutionUGMapping","USERGROUPID"),usergps.toArray() ,QueryConstants.IN); 
		solutionQuery.setCriteria(userGroupCrit);
		
		DerivedColumn dc = new DerivedColumn("SolutionID",solutionQuery);
		return dc ;
	}
	
	/**
	 * Under isMSPLicense the group lookup passes "edit" as a third argument. Without that license,
	 * a solution with no selected groups is open to everyone. With it, an empty selection skips
	 * the loop and returns false.
	 */
	private boolean checkSolutionAvailability4User(Long solID) throws Exception{
		
		boolean serAvl = Boolean.FALSE;
		ArrayList usergp  =UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
		TreeMap selectedUserGroupTeeeMap=null;
		if(ServiceDeskUtil.getInstance().isMSPLicense()){
			 selectedUserGroupTeeeMap = UserGroupUtil.getInstance().getSelectedUserGroupsList(solID,"Solution","edit");
		}else{
			 selectedUserGroupTeeeMap = UserGroupUtil.getInstance().getSelectedUserGroupsList(solID,"Solution");
		}
		if(selectedUserGroupTeeeMap.size()==0 && !ServiceDeskUtil.getInstance().isMSPLicense())
		{
			serAvl = Boolean.TRUE;
			return serAvl;
		}
		Set set = selectedUserGroupTeeeMap.entrySet(); 
		Iterator i = set.iterator(); 
	      while(i.hasNext()) { 
	         Map.Entry entry = (Map.Entry)i.next(); 
	         // Keys are strings, so each is converted to Long so it can match the logged-in user's
	         // group ids. Example: selected keys "4" and "6" with user groups [6] give true. The
	         // loop keeps going after a match, which does not change the result.
	         Long ugID = new Long((String)entry.getKey());
	         if(usergp.contains(ugID)){
	        	 serAvl = Boolean.TRUE;
	         }
	      }
		return serAvl;
	}
	
	
}
