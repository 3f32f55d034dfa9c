package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Util class for permission checks in the Solution module
 *
 */
public class SolutionPermissionUtil
{
    private static Logger logger = Logger.getLogger(SolutionPermissionUtil.class.getName());
    private static SolutionPermissionUtil solutionPermissionUtil = null;
    private static MessageUtil messageUtil = null;

    /**
     * <p>Return the instance of <code>SolutionPermissionUtil</code>.</p>
     *
     * @return SolutionPermissionUtil <code>SolutionPermissionUtil</code> instance value
     */
    public static SolutionPermissionUtil getInstance ( ) throws Exception
    {
        // The instance and messageUtil are created together on the first call, and later calls
        // reuse both.
        if (solutionPermissionUtil == null)
        {
            messageUtil   = MessageUtil.getInstance();
            solutionPermissionUtil     = new SolutionPermissionUtil();
        }
        return solutionPermissionUtil;
    }

    /**
     * <p>To Check for configured UserGroups.</p>
     *
     * @return Boolean <code>true</code> if exists,
     *                <code>false</code> otherwise
     * @throws Exception
     */
    public Boolean hasUserGroup() throws Exception
    {
        // The fetch has no criteria, so this is true whenever at least one user group exists.
        DataObject userGroupsDO = DataAccessUtil.getInstance().get("UserGroups", (Criteria) null);

        return userGroupsDO.containsTable("UserGroups");
    }
    
    /**
     * <p>To check whether a solution is public</p>
     * 
     * @param solutionID
     * @return Boolean <code> true </code> if public,
     *                 <code> false </code> if not public
     * @throws Exception
     */
    public Boolean isPublicSolution(String solutionID) throws Exception
    {
    	SelectQuery solutionQuery = new SelectQueryImpl(Table.getTable("Solution"));
    	Join solutionInfoJoin = new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, "Solution", "SolutionInfo", 2);
    	solutionQuery.addJoin(solutionInfoJoin);
    	solutionQuery.addSelectColumn(Column.getColumn("Solution", "*"));
    	solutionQuery.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
    	
    	Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
    	
    	// All three conditions must hold: the solution is flagged public, has the Approved status,
    	// and has this ID.
    	Criteria crit = new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), true, 0);
    	crit = crit.and(new Criteria(Column.getColumn("Solution", "STATUSID"), approveStatus, 0));
    	// new Long throws NumberFormatException when solutionID is null or not a decimal number.
    	crit = crit.and(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"), new Long(solutionID), 0));
    	
    	solutionQuery.setCriteria(crit);
    	
    	DataObject solutionDO = DataAccessUtil.getInstance().get(solutionQuery);
    	
    	// No row means the solution is missing, not approved or not public, and each of these
    	// cases answers false.
    	if (solutionDO.containsTable("SolutionInfo"))
    	{
            return (Boolean)solutionDO.getFirstValue("SolutionInfo", "ISPUBLIC");
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * <p>To check whether the Solution should be approved by self.</p>
     *
     * @param SDRequestWrapper
     *
     * @return Boolean <code>true</code> user can approve,
     *                <code>false</code> otherwise
     * @throws Exception
     */
    public Boolean getSolutionSelfApprove(SDRequestWrapper request) throws Exception
    {
        // Self approval needs both the global setting, compared ignoring case, and the
        // SolutionsApprove role.
        String paramValue = GlobalConfigUtil.getInstance ( ).getGlobalConfigValue("SOLUTIONSELFAPPROVE","SOLUTIONS_APPROVAL");
        if (paramValue.equalsIgnoreCase("true") && request.isUserInRole("SolutionsApprove"))
        {
            return Boolean.TRUE;
        }
        else
        {
            return Boolean.FALSE;
        }
    }

    /**
     *  <p>To check whether the Solution should be approved by self.</p>
     *
     * @param SDRequestWrapper
     *
     * @return Boolean <code>true</code> user can approve,
     *                <code>false</code> otherwise
     * @throws Exception
     */
    public Boolean getSolutionSelfApprove(SDRequestWrapper request, Long solId ) throws Exception
    {
        // The role result is kept as a string and compared to "true" below.
        String state=request.isUserInRole("SolutionsApprove").toString();
        String paramValue = GlobalConfigUtil.getInstance ( ).getGlobalConfigValue("SOLUTIONSELFAPPROVE","SOLUTIONS_APPROVAL");
        SolutionForm solForm = SolutionUtil.getInstance ( ).getSolutionDetails(solId);
        Long userID = solForm.getLastModifiedBy();
        // With self approval enabled, a SolutionsApprove holder may approve any solution.
        if (state.equalsIgnoreCase("true") && paramValue.equalsIgnoreCase("true"))
        {
            return Boolean.TRUE;
        }
        else if(state.equalsIgnoreCase("true") && !userID.equals(HdServiceDeskUtil.getInstance ( ).getUserId()))
        {
            return Boolean.TRUE;
        }
        else
        {
            // Users without the SolutionsApprove role are always refused.
            return Boolean.FALSE;
        }
    }

    /**
     * <p>to check whether the user has access to perform certain action</p>
     *
     * @param action
     *            action to be performed
     * @param solutionID
     *            the solution Id for which the action is to be performed
     * @return boolean <code>true</code> if allowed,<code>false</code>
     *         otherwise
     * @throws Exception
     */
    public Boolean isUserPermitted(String action, Long solutionID) throws Exception
    {
        String utype = HdServiceDeskUtil.getInstance ( ).getUserType();
        Boolean returnValue = false;
        Boolean isPublic = false;
        SolutionForm solForm = SolutionUtil.getInstance ( ).getSolutionDetails(solutionID);
        if (solutionID != null)
        {
            isPublic = solForm.getIsPublic();
            // Only ViewSolutions is evaluated, so any other action, or a null solutionID, returns
            // false.
            if ("ViewSolutions".equals(action))
            {
                if (utype == null)
                {
                    // With no user type, only public solutions whose approval status ID is 2 are
                    // visible.
                    if(isPublic && solForm.getApprovalStatusID()==2)
                    {
                        returnValue = true;
                    }
                }
                else if (utype != null && utype.equalsIgnoreCase("Requester"))
                {
                    if (isPublic && solForm.getApprovalStatusID()==2)
                    {
                        // Requesters also need the solution to have no user groups, or a group
                        // they share.
                        if (!solForm.getHasSolutionHaveUG())
                        {
                            returnValue = true;
                        }
                        else
                        {
                            if(checkSolutionAvailability4User(solutionID))
                            {
                                returnValue = true;
                            }
                        }

                    }
                }
                else if (utype != null && utype.equalsIgnoreCase("Technician"))
                {
                    // Technicians may view every solution, whatever its public flag or approval
                    // status.
                    returnValue = true;
                }
            }
         }
        return returnValue;
    }

    /**
     * <p> to list the solutions permitted for the user(via his UserGroup)</p>
     *
     * @param ArrayList
     *            the user group ids of the logged in user
     * @return the Derived Column for filtering solutions based on UserGroup
     * @throws Exception
     */
    public  DerivedColumn getUserPermittedSolutions(ArrayList usergps) throws Exception
    {//using derivedcolumn to filter out
        SelectQuery solutionQuery = new SelectQueryImpl(Table.getTable("SolutionUGMapping"));
        solutionQuery.addSelectColumn(Column.getColumn("SolutionUGMapping", "SOLUTIONID"));
        // The criteria compares USERGROUPID against the caller's group IDs, and the matching
        // solution IDs become the derived column "SolutionID" for an outer query.
        Criteria userGroupCrit = new Criteria(Column.getColumn("SolutionUGMapping","USERGROUPID"), usergps.toArray(), 8);
        solutionQuery.setCriteria(userGroupCrit);
        DerivedColumn dc = new DerivedColumn("SolutionID", solutionQuery);
        return dc;
    }
    
    /**
     * <p> This method returns boolean true/false.</p><br>
     * true - When no UserGroups are configured for the solution, or they match the user's usergroup list.<br>
     * false - when usergroups configured for the solution do not match the user's usergroup list.<br>
     * eg: Solution1 not assigned with any usergoups so all users can access this.<br>
     * Solution2 configured with usergroups ug1 and ug2 only users mapped with either ug1/ug2 can access this solution.
     *
     * @param Long the solutionId
     * @boolean true/false
     * @throws Exception
     */
    private boolean checkSolutionAvailability4User(Long solID) throws Exception
    {
        boolean serAvl = Boolean.FALSE;
        ArrayList usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
        // Keys of this map are the user groups assigned to the solution.
        TreeMap selectedUserGroupTeeeMap = UserGroupUtil.getInstance().getSelectedUserGroupsList(solID, "Solution");
        //This is used when user does not configured any user groups for solution.
        if (selectedUserGroupTeeeMap.size() == 0)
        {
            serAvl = Boolean.TRUE;
        }
        else
        {
            Set set = selectedUserGroupTeeeMap.entrySet();
            Iterator i = set.iterator();
            while(i.hasNext())
            {
                Map.Entry entry = (Map.Entry)i.next();
                // Keys are group IDs held as strings and must parse as longs, because contains on
                // the user's Long list would never match a String.
                Long ugID = new Long((String)entry.getKey());
                // One shared group is enough to grant access, and later entries cannot turn the
                // result back to false.
                if (usergp.contains(ugID))
                {
                    serAvl = Boolean.TRUE;
                }
            }
        }
        return serAvl;
    }
}
