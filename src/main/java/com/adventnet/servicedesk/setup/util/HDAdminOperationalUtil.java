/*
 * Carries out administrative clean-up when technicians are deleted or turned into requesters, then
 * clears every place those users are still referenced. Both entry points, deleteTechnicians and
 * moveTechniciansAsRequesters, follow the same sequence. First they drop SDAdmin users from the
 * list when the caller is only a site admin. Next they write an audit entry to the system log.
 * Last they run a chain of helpers that null owner or technician columns on open requests,
 * problems, changes and tasks, and hand scheduled reports to the acting user. The class is a
 * lazily created singleton with no instance state, and every helper builds its own criteria from
 * the same id array, passed as strings or converted by getAsLong. All persistence goes through
 * ResourcesUtil and DataAccessUtil.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.compliance.pii.PIIUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.profilepic.UserProfilePicUtil;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HDAdminOperationalUtil {

    private static Logger logger = Logger.getLogger(HDAdminOperationalUtil.class.getName());
    private static CacheRepository cacheRep = CacheManager.getCacheRepository();
    /**
     * The one shared instance, created on the first call to getInstance and returned unchanged
     * afterwards.
     */
    private static HDAdminOperationalUtil util = null;

    /**
     * Synchronized so that two threads making the first call cannot each build an instance.
     */
    public static synchronized HDAdminOperationalUtil getInstance() throws Exception{
        if(util == null) {
            util = new HDAdminOperationalUtil();
        }
        return util;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private HDAdminOperationalUtil() throws Exception{
    }

    
    /**
     * Deletes with no compliance type and no anonymised-name mapping, passing null for both to the
     * full overload.
     */
    public void deleteTechnicians(String[] techIdArray,Long userID) throws Exception {
        deleteTechnicians(techIdArray, userID, null, null);
    }
    /**
     * This method will be called by SDP to delete technician
     *
     * @param String[] techIdArray
     * <br> The AaaUserConstants.USER_ID values of the technicians that are to be deleted.
     * The "userID" is the user performing the operation.
     *
     */
    public void deleteTechnicians(String[] techIdArray,Long userID, String complianceType, JSONObject anonymousUserNameMappingJSON) throws Exception{

        logger.log(Level.INFO,"Inside deleteTechnicians for techs : {0}, performed by : {1}", new Object[]{Arrays.toString(techIdArray),userID});
        UserAdminUtil userUtil = UserAdminUtil.getInstance ();
	String userName = ServiceDeskUtil.getInstance().getLoginName();
	StringBuffer delBuf = new StringBuffer();
		
        // Looks up the targeted users only to build a readable name list for the audit message.
        // Ids with no AaaUser row add nothing to the list.
        Criteria c = new Criteria ( Column.getColumn("AaaUser","USER_ID"),techIdArray, QueryConstants.IN );
        DataObject dobj = DataAccessUtil.getInstance().get("AaaUser", c);
        Iterator itr = dobj.get("AaaUser","FIRST_NAME");
        String techName="";
        // Joins first names with ", " and no leading separator, for example "Ann" then "Bo" gives
        // "Ann, Bo".
        while (itr.hasNext())  {
            techName =  techName.isEmpty() ? itr.next().toString() : techName + ", " + itr.next().toString();

        }
        delBuf.append("User:"+userName+" trying to delete Technician -");
        delBuf.append("techIDs: "+Arrays.toString(techIdArray)+", Name : "+techName);
	 
        logger.log(Level.INFO,"Trying to delete Technician by "+userName+":::: "+ delBuf.toString());          
        // The attempt is logged before any filtering, so this entry lists every requested id,
        // including SDAdmin users that are refused below.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Technicians", delBuf.toString(), "",2,3);
		
        String errorMsg = null;
        // Ids of users holding the SDAdmin role, compared with each requested String id when the
        // caller is a site admin.
        ArrayList SDAdminList = userUtil.getUsersWithRole("SDAdmin");
        ArrayList techIdArrayTemp = new ArrayList();
		
        // Filtering happens only for a caller with SDSiteAdmin. For any other caller the list goes
        // through unchanged, because this method makes no further role check of its own.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))
		{
			if (SDAdminList != null)
				{
					for (int i = 0;i < techIdArray.length;i++)
					{
						// SDAdmin targets are held back and noted in errorMsg instead of being
						// copied into the kept list.
						if (!SDAdminList.contains(techIdArray[i]))
						{
							techIdArrayTemp.add(techIdArray[i]);
						}
						else
						{
							if (errorMsg == null)
							{
								errorMsg = techIdArray[i];
							}
							else
							{
								errorMsg = ","+techIdArray[i];							
							}
						}
					}
					// Rebuilds the array from the kept ids in their original order. If every
					// target was an SDAdmin, the array becomes empty and the whole deletion block
					// below is skipped.
					techIdArray = new String[techIdArrayTemp.size ()];
					for (int i= 0;i<techIdArrayTemp.size ();i++)
					{
						techIdArray[i] = (String)techIdArrayTemp.get (i);
					}
				}
        }
        
        // Nothing is touched when filtering left no ids.
        if (techIdArray != null && techIdArray.length > 0) {
            logger.log(Level.INFO, "Invoking PII compliance decider. Please refer to piihandling log files for actions involving PII.");
            // CI ids are looked up here, while the users still exist, before deleteUserDetails
            // runs. They are passed to the compliance handler with the caller's type and name
            // mapping, both of which are null when the short overload is used.
            PIIUtil.getInstance().handleComplianceIfApplicable(complianceType, 
                    userUtil.getUserCiidArray(techIdArray), anonymousUserNameMappingJSON);
                    
            // Removes the users' detail records under the "SDCrew" value, on behalf of userID.
            userUtil.deleteUserDetails (techIdArray,"SDCrew", userID);
            Long[] userIdArr = new Long[techIdArray.length];
            // Converts each id to Long and drops that user's profile picture. A non-numeric id
            // throws NumberFormatException here, after the user details are already gone.
            for ( int i=0; i< techIdArray.length; i++ ) {
                userIdArr[i] = Long.parseLong(techIdArray[i]);
                UserProfilePicUtil.getInstance().deleteProfilePic(userIdArr[i]);        //Delete profile pic of the user
            }
            // Roles of all converted ids are removed in one call.
            RoleUtils.getInstance().deleteUserRoles(userIdArr);
            // Reference clean-up starts here. The order is: pending request ownership, open
            // problems, open changes, open tasks, task templates, project membership, then
            // registered mobile devices.
            removeRequestOwnership(techIdArray , userID);
            updateProblemTech( techIdArray);
            updateChangeTech(techIdArray);
            updateTaskTech(techIdArray);
            updateTaskTemplateTech(techIdArray);
            updateProjectMembers(techIdArray);
            removeRegisteredDevices(techIdArray);
            // Reporting-to links, department-head assignments and approval mappings that point at
            // these users are cleared through UserAdminUtil.
            userUtil.updateReportingto(techIdArray);
            userUtil.updateDeptHead(techIdArray);
			userUtil.deleteUserApprovalMapping(techIdArray);   
			// Deletes the SLA escalation rows in EscalateToN that name any of the technicians as
			// the escalation target.
			Criteria slaCrit = new Criteria (Column.getColumn("EscalateToN","USERID"),techIdArray, QueryConstants.IN);
			ResourcesUtil.getInstance().delete(slaCrit); 
            // Scheduled reports owned by the deleted technicians are reassigned to userID, the
            // user doing the deletion.
            Long[] techIds = getAsLong(techIdArray);
            moveScheduledReportsOwnership(techIds, userID);
			logger.log(Level.INFO,"Technicians deleted successfully!!!");

        }

        // The exception is raised only after the allowed technicians have been fully deleted. A
        // mixed list therefore ends in a failure even though its non-SDAdmin users were removed.
        if(errorMsg != null)
        {
			throw new ServiceDeskException("SDSiteAdmin Not allowed to delete SDAdmin previllaged user");
        }
    }
    
    /**
     * <P>
     * This method will check the current logged user is a SDAdmin/SDSiteAdmin technician or not and allow the operation accordingly.
     * </p>
     * If the logged in user is a SDAdmin technician, he can perform the operation on any of the technicians even on some SDAdmin technicians.
     * <br>
     * Or else if logged in user is a SDSiteAdmin technician, he cannot perform operation on SDAdmin technicians. But can perform the same on other type of technicians.
     * @param String[] technician id list for the operation.
     * @param Long User id of the technician who is doing the operation.
     * 
     */
    
    public String[] getAllowedTechnicians (String[] techIdArray,Long userId) throws Exception
    {
		// A caller holding SDAdmin gets back the same array it passed in, unfiltered.
		logger.log(Level.INFO,"Going to verify the current logged user credential for technician operation.");
		String errorMsg = null;
		
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
        {
        		return techIdArray;
        }
        else if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))
        {

	        // For a site admin, SDAdmin ids are removed. For example, {"5","7","9"} with "7" an
	        // SDAdmin returns {"5","9"}. If the SDAdmin list is null, the input is returned
	        // unchanged.
	        ArrayList sdAdminList = UserAdminUtil.getInstance().getUsersWithRole("SDAdmin");
	        ArrayList techIdArrayTemp = new ArrayList();
			
			if (sdAdminList != null)
			{
				for (int i = 0;i < techIdArray.length;i++)
				{
					if (!sdAdminList.contains(techIdArray[i]))
					{
						techIdArrayTemp.add(techIdArray[i]);
					}
					else
					{
						if (errorMsg == null)
						{
							errorMsg = techIdArray[i];
						}
						else
						{
							errorMsg = errorMsg + ","+techIdArray[i];							
						}
					}
				}
				techIdArray = new String[techIdArrayTemp.size ()];
				for (int i= 0;i<techIdArrayTemp.size ();i++)
				{
					techIdArray[i] = (String)techIdArrayTemp.get (i);
				}						
			}
			// Unlike deleteTechnicians, rejected ids are only logged and written to the system
			// log. The reduced list is still returned and no exception is thrown.
			if (errorMsg != null) 
			{
	            String message = "Since currently logged in technician does not have SDAdmin role, cannot operate on the SDAdmin technician list : "+ errorMsg;
	            logger.log(Level.SEVERE,message);
	            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Technicians", message, "",2,2);
	        }        	
        }
        else
        {
            // A caller with neither SDAdmin nor SDSiteAdmin is refused before anything else runs.
            String message = "Technician does not have permission to operate on other technicians.  Only SDAdmin or SDSiteAdmin technician can operate on other technicians";
            logger.log(Level.SEVERE,message);
            throw new ServiceDeskException (message);
        }
        return techIdArray;
    }
    
    /**
     * This method will return the technician data object for the given technician ids for doing the operation.
     * @param Long[] tech ids.
     * @return DataObject technician data.
     */
    
    public DataObject getTechniciansData(Long[] techIdArray)  throws Exception {
    
        // Left joins keep users that have no login or no account. The AaaLogin and AaaAccount
        // tables in the result can therefore be missing or have fewer rows than AaaUser, which is
        // why callers check containsTable.
        SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
        sq.addSelectColumn (Column.getColumn("AaaUser", "*"));
        sq.addSelectColumn (Column.getColumn("AaaLogin", "*"));
        sq.addSelectColumn (Column.getColumn("AaaAccount", "*"));
        String[] user_id = {"USER_ID"};
        Join j1 = new Join("AaaUser","AaaLogin", user_id, user_id, Join.LEFT_JOIN);
        sq.addJoin(j1);
        String[] login_id = {"LOGIN_ID"};
        Join j2 = new Join("AaaLogin","AaaAccount", login_id, login_id, Join.LEFT_JOIN);
        sq.addJoin(j2);
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), techIdArray, QueryConstants.IN);
        sq.setCriteria(criteria);
        logger.log(Level.FINE,"SelectQuery is : {0}",sq);
        DataObject dobj = ResourcesUtil.getInstance().get(sq);
        return dobj;
    }
    
    /**
     * This method will remove the technician entry from the help desk crew table.
     * @param Long[] tech ids.
     */
	public void removeTechnicianEntry(Long[] techIds) throws Exception
	{
		// The criteria alone picks the table and rows: every HelpDeskCrew row whose TECHNICIANID
		// is in techIds is deleted.
		Criteria criteria = new Criteria(Column.getColumn("HelpDeskCrew", "TECHNICIANID"), techIds, QueryConstants.IN);
		ResourcesUtil.getInstance().delete(criteria);
	}
    
    /**
     * This method will get the role ids of Requester
     * @return ArrayList roleids.
     */    
    public ArrayList getRequesterRoles() throws Exception {
    	ArrayList al = new ArrayList();
        String roleName = "SDGuest";
        // Matches the AaaRole name with LIKE on the literal "SDGuest" and takes only the first
        // matching row. The returned list therefore holds at most one role id, and it is empty
        // when the role is missing.
        Criteria criteria = new Criteria ( Column.getColumn("AaaRole","NAME"),roleName, QueryConstants.LIKE,false );
        DataObject dobj = ResourcesUtil.getInstance().get("AaaRole", criteria);
        if(!dobj.isEmpty()) {
            Row roleRow = dobj.getRow("AaaRole");
            Long roleId = (Long)roleRow.get("ROLE_ID");
            al.add(roleId);
        }
        return al;
    }

    /**
     * Sets the role of technician to requester when their account IDs
     * are passed as method argument.
     * @param Long[] account ids.
     * @return void.
     */    

    public void setRequesterRole(Long[] accountIds) throws Exception {
        // With no SDGuest role found, the method throws instead of leaving the accounts without a
        // role.
        ArrayList al = getRequesterRoles();
        if(!al.isEmpty()) {
            DataObject authDO = ResourcesUtil.getInstance().constructDataObject();
            for(int j=0;j<al.size();j++) {
                Long roleId = (Long)al.get(j);
				// Existing authorised roles of these accounts are deleted before the new rows are
				// added, so each account ends up holding only the requester role.
				Criteria deleteCriteria = new Criteria(Column.getColumn("AaaAuthorizedRole","ACCOUNT_ID"),accountIds, QueryConstants.IN);
				ResourcesUtil.getInstance().delete(deleteCriteria);
				for(int i=0;i<accountIds.length;i++) {
					Row row = new Row("AaaAuthorizedRole");
					row.set("ROLE_ID"   ,roleId);
					row.set("ACCOUNT_ID",accountIds[i]);
		                    //Adding Row
					authDO.addRow(row);
				}
            }
			// All new AaaAuthorizedRole rows are saved in a single add.
			ResourcesUtil.getInstance().add(authDO);
        }
        else {
        	String message = "SDGuest role does not exist in the application.";
        	logger.log(Level.SEVERE,message);
		throw new ServiceDeskException(message);
	}
    }

    public void updateIncidentTemplateSetting(Long[] techIdArray)  throws Exception {
    
        logger.log(Level.INFO,"Going to update Incident template setting Technicianid as null.");
        // Clears the default technician on request template field rows that point at any of the
        // ids. The templates themselves stay.
        UpdateQuery updateQuery = new UpdateQueryImpl("RequestTemplate_Fields");
        updateQuery.setUpdateColumn("TECHNICIANID", (Long) null);
        Criteria techcrit = new Criteria(Column.getColumn("RequestTemplate_Fields", "TECHNICIANID"), techIdArray, QueryConstants.IN);
        updateQuery.setCriteria(techcrit);
        ResourcesUtil.getInstance().update(updateQuery);				
    
    }
	
	public void updatePMTemplateSetting(Long[] techIdArray) throws Exception
	{

		logger.log(Level.INFO,"Going to update Preventive maintenance template setting Technicianid as null.");
		// Preventive maintenance template states owned by these technicians lose their owner.
		UpdateQuery updateQuery = new UpdateQueryImpl("SWorkOrderStates");
		updateQuery.setUpdateColumn("OWNERID", (Long) null);
		Criteria techcrit = new Criteria(Column.getColumn("SWorkOrderStates", "OWNERID"), techIdArray, QueryConstants.IN);
		updateQuery.setCriteria(techcrit);
		ResourcesUtil.getInstance().update(updateQuery);				
	
	}
	
	public void updateBRValueSetting(Long[] techIdArray) throws Exception
	{
	
        logger.log(Level.INFO,"Going to update Business rule value section and to set Technicianid as null.");
        // Business rule actions that set one of these technicians have the technician value
        // emptied.
        UpdateQuery updateQuery = new UpdateQueryImpl("Rule_WOStates");
        updateQuery.setUpdateColumn("TECHNICIANID", (Long) null);
        Criteria techcrit = new Criteria(Column.getColumn("Rule_WOStates", "TECHNICIANID"), techIdArray, QueryConstants.IN);
        updateQuery.setCriteria(techcrit);
        ResourcesUtil.getInstance().update(updateQuery);
        
	}

    /**
     * Moves the given technicians to requesters and clears their technician assignments.
     */

    public void moveTechniciansAsRequesters(String[] techIdArray,Long userId) throws Exception {
        String userName =  ServiceDeskUtil.getInstance().getLoginName();
        logger.log(Level.INFO,"Move techs to requesters performed by : {0}", userName);
        StringBuffer sb = new StringBuffer();
        // Filtering happens first. A site admin's SDAdmin targets are skipped, and a caller
        // without either role gets an exception before anything changes.
        techIdArray = getAllowedTechnicians (techIdArray,userId);
		
        if(techIdArray==null || techIdArray.length == 0){
        	logger.log(Level.INFO,"Since the technician list is empty, going to return half way itself.");
        	return ;
        }
		// The Long form is needed by the template, rule and report helpers, while the String form
		// feeds the criteria that other helpers build.
		Long[] techIdArrayLong = getAsLong(techIdArray);
        DataObject dobj = getTechniciansData(techIdArrayLong);
        logger.log(Level.FINE,"Technicians to be updated as requesters : {0}",dobj);
        ArrayList userArray = new ArrayList();
        ArrayList accountArray = new ArrayList();
		ArrayList loginArray = new ArrayList();
		// Counts the login rows among the targets, so the cached technician-login count can be
		// reduced by that many later. It stays 0 when no AaaLogin rows came back, and then the
		// cache is left alone.
		int loginTechCount = 0;
        
        if(!dobj.containsTable("AaaLogin"))
        {
            loginTechCount = 0;
        }
        else
        {
            loginTechCount = dobj.size("AaaLogin");
        }
	        
        sb.append("Operation performed by :").append(userName).append(". ");
        sb.append("Technicians going to be moved as requesters are :");
        if(!dobj.isEmpty()) {
            Iterator iter = dobj.getRows("AaaUser");
			// i only decides whether a ", " separator is written before the next name.
			int i =0;
            while (iter.hasNext())  {
                Row row = (Row)iter.next();
                Long userIdTemp = (Long)row.get("USER_ID");
                userArray.add(userIdTemp);
                String name = (String)row.get("FIRST_NAME");	                
				if(i != 0)
				{
					sb.append(", ").append(name);
				}
				else
				{
					sb.append(name);					
				}

				i++;
            }
            
            // Each account row gives both the account id, used for the role change and session
            // invalidation, and the login id, used for removing API keys.
            iter = dobj.getRows("AaaAccount");
            
            while (iter.hasNext()) {
                Row row = (Row)iter.next();
                Long accountId =(Long)row.get("ACCOUNT_ID");
                accountArray.add(accountId);
				Long loginId =(Long)row.get("LOGIN_ID");
                loginArray.add(loginId);
            }
        }
        
        logger.log(Level.INFO,"Going to move Technicians as requesters by "+userName+":::: "+ sb.toString());
        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Technicians", sb.toString(), "",2,2);        
        if(techIdArray!=null && techIdArray.length >0){
            // When accounts exist, their roles become SDGuest and then every session of each
            // account is invalidated. Users with no account skip this step but still go through
            // the steps below.
            if(!accountArray.isEmpty()){
                Long[] accountIds = new Long[accountArray.size()];
                accountIds = (Long[])accountArray.toArray(accountIds);
				setRequesterRole(accountIds);
                for(int id=0; id< accountIds.length; id++) {
                    UserAdminUtil.getInstance().invalidateSessions(accountIds[id]);
                }
            }
            // Switches each user's CI to the requester CI type where a CI exists, and moves every
            // user to requester through UserAdminUtil.
            changeCiType(techIdArray, CMDBUtil.getInstance().getEditedCIType("Requester"));

            
            // Shares the request, problem, change and task clean-up with deletion. This path also
            // clears incident template, maintenance template and business rule assignments. It
            // leaves project membership, registered devices, reporting links and approval mappings
            // untouched.
            removeRequestOwnership (techIdArray , userId);
            updateProblemTech( techIdArray);
            updateChangeTech(techIdArray);
            updateTaskTech(techIdArray);
            updateTaskTemplateTech(techIdArray);
            updateIncidentTemplateSetting(techIdArrayLong);
            updatePMTemplateSetting(techIdArrayLong);
            updateBRValueSetting(techIdArrayLong);
			Criteria slaCrit = new Criteria (Column.getColumn("EscalateToN","USERID"),techIdArray, QueryConstants.IN);
			ResourcesUtil.getInstance().delete(slaCrit);
            moveScheduledReportsOwnership(techIdArrayLong, userId);
			removeTechnicianAPIKey(loginArray);
			removeTechnicianSmsId(userArray);
			
            if(loginTechCount != 0)
            {
                // If the count is not cached, it is recomputed with getTechnicianCount. Otherwise
                // the moved logins are subtracted, for example 40 cached minus 3 moved gives 37.
                // Either result is written back to the cache.
                int techCount = CacheUtil.getFromCache("TECHNICIAN_LOGIN_COUNT") == null ?
                    UserAdminUtil.getInstance ().getTechnicianCount() : (Integer)CacheUtil.getFromCache("TECHNICIAN_LOGIN_COUNT") - loginTechCount;
                CacheUtil.addToCache("TECHNICIAN_LOGIN_COUNT",techCount, null);
            }
            logger.log(Level.INFO,"Technicians successfully moved as requesters.");
        }
    }

	private void removeTechnicianSmsId(ArrayList userArray) throws Exception {
		// The update is skipped for a null or empty list, so no IN criteria with an empty value
		// set is issued.
		if(userArray != null && userArray.size() > 0)
		{
			// Clears the SMS mail id in SDUser for every moved user.
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("SDUser");	
			updateQuery.setUpdateColumn("SMSMAILID", (String) null);
			Criteria techcrit = new Criteria(Column.getColumn("SDUser", "USERID"), userArray.toArray(), QueryConstants.IN);
			updateQuery.setCriteria(techcrit);
			logger.log(Level.INFO,"SMS id update criteria : {0}", techcrit);
			ResourcesUtil.getInstance().update(updateQuery);
		}	
	}
	
	/**
	 * Deletes API keys in TechnicianKeyDefinition by login id. The list must be non-null, and an
	 * empty list causes no delete.
	 */
	private void removeTechnicianAPIKey(ArrayList loginArray) throws Exception {
		logger.log(Level.INFO,"Going to remove technician API keys");
		
		if(loginArray.size() > 0)
		{
			Criteria crit = new Criteria (Column.getColumn("TechnicianKeyDefinition","LOGIN_ID"), loginArray.toArray(), QueryConstants.IN);
			ResourcesUtil.getInstance().delete(crit);
		}

	}

    public void changeCiType(String[] technicianID, String ciType) throws Exception{
        DataObject ciDo = null;
        Long ciId = null;
        Long ciTypeId = CMDBUtil.getInstance().getCITypeId(ciType);
        Long techId = null;
        // Each id is parsed with new Long, so a non-numeric id throws before that user is handled.
        for(int i=0;i<technicianID.length;i++) {
            techId = new Long(technicianID[i]);
            ciId = CMDBUtil.getInstance().getCIIDForUser(techId);
            // The CI update runs only for users that have a CI. It loads the CI details, applies
            // the type change and saves the result.
            if(ciId != null){
                DataObject dObject = CMDBUtil.getInstance().getCIDetailsDo(ciId);
                ciDo = CMDBUtil.getInstance().handleCITypeChange(ciId, ciTypeId, dObject);
                ciDo = ResourcesUtil.getInstance().update(ciDo);
            }
            // Runs for every id, whether or not a CI was found.
            UserAdminUtil.getInstance().moveTechToRequester(techId);
        }
    }

    
    /**
     * Filters the status definition data object in memory to rows with ISPENDING true. It returns
     * their STATUSID values as an array for an IN criteria, which is empty when no status is
     * pending.
     */
    private Object[] getPendingStatusIDS() throws Exception{
        ArrayList stdid = new ArrayList();
        DataObject stDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),Boolean.TRUE,QueryConstants.EQUAL);
        Iterator itr = stDO.getRows("StatusDefinition",crit);
        while(itr.hasNext()){
                Row row =(Row) itr.next();
                stdid.add((Long)row.get("STATUSID"));
        }
        return stdid.toArray();
    }
    

    /**
     * This method removes the technician ownership from the pending requests
     * owned by the given technicians and records the change in the request history.
     * @param String[] technician ids (AaaUserConstants.USER_ID).
     * @return void.
     */    
    private void removeRequestOwnership(String[] techIdArray,Long userID) throws Exception{  
        // One timestamp is shared by every history row written in this call.
        long  createdTime = System.currentTimeMillis();                  
        
        HdServiceDeskUtil.getInstance().getStatusID("Closed");  
        Object[] statusIDS = getPendingStatusIDS();
        // Only requests in a pending status and owned by one of the technicians are selected.
        Criteria tec = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),statusIDS, QueryConstants.IN);
        Criteria techcrit = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),techIdArray, QueryConstants.IN);
		techcrit = techcrit.and(tec);
                        
        logger.log(Level.INFO,"techcrit = "+techcrit);
        logger.log(Level.INFO,"tec = "+tec);
                        
        DataObject wotech = DataAccessUtil.getInstance().get("WorkOrderStates",techcrit);
        Iterator it=wotech.getRows("WorkOrderStates");
        // A placeholder that is replaced by each fetched row.
        Row wos = new Row("WorkOrderStates");
        while(it.hasNext()){ 
            Row historyRow = new Row("WorkOrderHistory");   
             
            wos=(Row)it.next();
            // Setting the owner to null keeps the earlier value available through getOriginalValue
            // for the diff row below.
            wos.set("OWNERID",(Long)null);
            
            historyRow.set("WORKORDERID",wos.get("WORKORDERID"));
            // The history entry is attributed to user id 1, not to the userID passed in.
            historyRow.set("OPERATIONOWNERID",new Long(1));
            historyRow.set("OPERATION","DISSOCIATED");
            historyRow.set("OPERATIONTIME",new Long(createdTime));
            
                        
            Row historyRowDiff = new Row("WorkOrderHistoryDiff");
            // Ties the diff row to the history row through HISTORYID, read from the unsaved
            // history row. It records the previous owner as text and a null current value.
            historyRowDiff.set("HISTORYID", historyRow.get("HISTORYID"));
            historyRowDiff.set("COLUMNNAME","OWNERID");
            // getOriginalValue cannot be null here, because the criteria matched on a listed owner
            // id.
            historyRowDiff.set("PREV_VALUE", wos.getOriginalValue("OWNERID").toString());
            historyRowDiff.set("CURRENT_VALUE", null);      
            
            
            wotech.updateRow(wos);
            wotech.addRow(historyRow);
            wotech.addRow(historyRowDiff);
        }
        // One update saves the owner changes and all new history rows together. The returned
        // object is then passed to DataRecorder to record the modified requests, keyed by
        // WORKORDERID.
        wotech=ResourcesUtil.getInstance().update(wotech);             
        
        DataRecorder.getInstance().recordModifiedEntity(wotech, "Request", "WorkOrderStates", "WORKORDERID");
    }

    
    
    
        private void updateProblemTech(String[] techId) throws Exception{
        // Problems whose status is anything other than Closed lose their owner when the owner is
        // one of the targets.
        Long statusID =  HdServiceDeskUtil.getInstance().getStatusID("Closed");
        Criteria techcrit = new Criteria(Column.getColumn("Problem","OWNERID"),techId, QueryConstants.IN);
        Criteria tec = new Criteria(Column.getColumn("Problem","STATUSID"),statusID, QueryConstants.NOT_EQUAL);
        techcrit = techcrit.and(tec);
        DataObject probtech = DataAccessUtil.getInstance().get("Problem",techcrit); 
        Iterator it=probtech.getRows("Problem");
        Row probRow =new Row("Problem");
        while(it.hasNext()) {
            logger.log(Level.INFO,"hiiiiii");
            probRow=(Row)it.next();
            probRow.set("OWNERID",(Long)null);
            Long probId =(Long)probRow.get("PROBLEMID");
            // Each change adds an "Update" history row attributed to user id 1, plus a diff row
            // with the previous owner and an empty current value. All of this is saved in one
            // update at the end.
            Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow (probId , new Long(1),"Update", "Problem");
            Row historyDiffRow = ProblemAndChangeUtil.getInstance().createHistoryDiffRow( historyRow.get("HISTORYID"), "OWNERID", probRow.getOriginalValue("OWNERID").toString(), "", "Problem");
            probtech.updateRow(probRow);
            probtech.addRow(historyRow);
            probtech.addRow(historyDiffRow);
        }
        probtech=ResourcesUtil.getInstance().update(probtech);
    
    }
        private void updateChangeTech(String[] techId) throws Exception{

                // Changes in any stage except Completed and Rejected lose their technician.
                // History and diff rows are built the same way as for problems, using the "Change"
                // module.
                Long statusID =  SDUtil.getInstance().getStageID("Completed");
                Long rejID =    SDUtil.getInstance().getStageID("Rejected");
                Criteria techcrit = new Criteria(Column.getColumn("ChangeDetails","TECHNICIANID"),techId, QueryConstants.IN);
                Criteria completed = new Criteria(Column.getColumn("ChangeDetails","STAGEID"),statusID, QueryConstants.NOT_EQUAL);
                Criteria rejected = new Criteria(Column.getColumn("ChangeDetails","STAGEID"),rejID, QueryConstants.NOT_EQUAL);
                completed = completed.and(rejected);
                techcrit = techcrit.and(completed);
                DataObject probtech = DataAccessUtil.getInstance().get("ChangeDetails",techcrit);
                Iterator it=probtech.getRows("ChangeDetails");
                Row probRow =new Row("ChangeDetails");
                while(it.hasNext()) {
                probRow=(Row)it.next();
                probRow.set("TECHNICIANID",(Long)null);
                Long chanId =(Long)probRow.get("CHANGEID");
                Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow (chanId , new Long(1),"Update", "Change");
                Row HistoryDiffRow = ProblemAndChangeUtil.getInstance().createHistoryDiffRow( historyRow.get("HISTORYID"), "TECHNICIANID", probRow.getOriginalValue("TECHNICIANID").toString(), "", "Change");
                probtech.updateRow(probRow);
                probtech.addRow(historyRow);
                probtech.addRow(HistoryDiffRow);
                }
        probtech=ResourcesUtil.getInstance().update(probtech);

    }

    private void updateTaskTech(String[] techId) throws Exception{
        // Tasks not in Closed status lose their owner without any history rows. After that, their
        // marked technician is cleared as well.
        Long statusID =  HdServiceDeskUtil.getInstance().getStatusID("Closed");
        Criteria techcrit = new Criteria(Column.getColumn("TaskDetails","OWNERID"),techId, QueryConstants.IN);
        Criteria tec = new Criteria(Column.getColumn("TaskDetails","STATUSID"),statusID, QueryConstants.NOT_EQUAL);
        techcrit = techcrit.and(tec);
        DataObject probtech = DataAccessUtil.getInstance().get("TaskDetails",techcrit);
        Iterator it=probtech.getRows("TaskDetails");
        Row probRow =new Row("TaskDetails");
        while(it.hasNext()) {
            probRow=(Row)it.next();
            probRow.set("OWNERID",(Long)null);
            probtech.updateRow(probRow);
        }
        probtech=ResourcesUtil.getInstance().update(probtech);
        updateMarkedTaskTech(techId);
    }
	
	private void updateMarkedTaskTech(String[] techId) throws Exception{
        Long statusID =  HdServiceDeskUtil.getInstance().getStatusID("Closed");
		// Applies the same not-Closed condition as a single bulk update on MARKEDTECHNICIAN,
		// instead of fetching and saving rows one by one.
		Criteria updateMarkedTechCrit = new Criteria (Column.getColumn("TaskDetails","MARKEDTECHNICIAN"),techId, QueryConstants.IN);
		updateMarkedTechCrit = updateMarkedTechCrit.and(new Criteria (Column.getColumn("TaskDetails","STATUSID"),statusID, QueryConstants.NOT_EQUAL));
       	UpdateQuery updateMarkedTech = new UpdateQueryImpl("TaskDetails");
        updateMarkedTech.setUpdateColumn("MARKEDTECHNICIAN", (Long) null);
        updateMarkedTech.setCriteria(updateMarkedTechCrit);
        ResourcesUtil.getInstance().update(updateMarkedTech);	
	}
    
    private void updateTaskTemplateTech(String[] techId) throws Exception{
        // Task templates lose the owner regardless of any status, and the marked technician is
        // cleared in a second update.
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("TaskTemplateDetails");	
        updateQuery.setUpdateColumn("OWNERID", (Long) null);
        Criteria techcrit = new Criteria(Column.getColumn("TaskTemplateDetails", "OWNERID"),techId, QueryConstants.IN);
        updateQuery.setCriteria(techcrit);
        ResourcesUtil.getInstance().update(updateQuery);
		updateTaskTemplateMarkedTech(techId);
    }
	
	private void updateTaskTemplateMarkedTech(String[] techId) throws Exception{
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("TaskTemplateDetails");	
        updateQuery.setUpdateColumn("MARKEDTECHNICIAN", (Long) null);
        Criteria techcrit = new Criteria(Column.getColumn("TaskTemplateDetails", "MARKEDTECHNICIAN"),techId, QueryConstants.IN);
        updateQuery.setCriteria(techcrit);
        ResourcesUtil.getInstance().update(updateQuery);		
	}
    
    public void removeRegisteredDevices(String[] techIDs) throws Exception {
        // Deletes the mobile notification registrations of these users.
        Criteria crit = new Criteria(Column.getColumn("MobileNotifications","USERID"),techIDs, QueryConstants.IN);
        ResourcesUtil.getInstance().delete(crit);
    }
	
	private void updateProjectMembers (String[] techId) throws Exception {	
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("ProjectMembers");
		// Memberships are marked inactive rather than deleted, so project member rows stay in
		// place.
		updateQuery.setUpdateColumn("ISACTIVE", false);
        Criteria techcrit = new Criteria(Column.getColumn("ProjectMembers", "USERID"),techId, QueryConstants.IN);
        updateQuery.setCriteria(techcrit);
        ResourcesUtil.getInstance().update(updateQuery);
	}
		/**
		 * Converts the ids in order. An empty array gives an empty result, and a null or
		 * non-numeric element throws NumberFormatException.
		 */
		public Long[] getAsLong(String[] idstr) {
                Long[] longid = new Long[idstr.length];
                for(int i=0;i<idstr.length;i++ ){
                    Long l = new Long(idstr[i]);
                    longid[i]=l;
            }
            return longid;
    }

    public void moveScheduledReportsOwnership(Long[] techIdArray, Long userID) throws Exception {
        logger.log(Level.INFO,"Going to update the scheduled reports ownership (if any)");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
        sq.addSelectColumn(Column.getColumn("ReportScheduleTask","REPORTID"));
        sq.addSelectColumn(Column.getColumn("ReportScheduleTask","SUBJECT"));       
        sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));  
        // The inner join lists only reports whose owner has an AaaUser row, sorted by owner first
        // name for the log. The later update reuses only the owner criteria, without the join.
        Join j1 = new Join("ReportScheduleTask","AaaUser",new String[]{"OWNERID"},new String[]{"USER_ID"},Join.INNER_JOIN);
        sq.addJoin(j1); 
        SortColumn sc = new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true);
        sq.addSortColumn(sc);
        Criteria criteria = new Criteria ( Column.getColumn("ReportScheduleTask","OWNERID"),techIdArray,QueryConstants.IN);
        sq.setCriteria(criteria);
        
        Range range=new Range(1,0);
        sq.setRange(range);
        Object modelobj = HdSelectQueryUtil.getInstance().getTableModel(sq);
        CVTableModelImpl model=null;
        if(modelobj!=null) {
            model=(CVTableModelImpl)modelobj;
        }
        if(model!=null) {
            long count = model.getTotalRecordsCount();
            // The log text and the update are produced only when at least one report matched.
            if(count > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("The following scheduled report ownership will be changed : \n");
                // Reads report id, subject and owner name by column position, in the order the
                // select columns were added.
                for(int i=0;i<count;i++){
                    Long reportId = (Long)model.getValueAt(i, 0);
                    String subject = (String)model.getValueAt(i, 1);
                    String name = (String)model.getValueAt(i, 2);
                    sb.append("(+) ReportId : ").append(reportId).append(", Owner : ").append(name).append(", Title : ").append(subject).append("\n");
                }
                String logMessage = sb.toString();
                             
                
                logger.log(Level.INFO,logMessage);
                UpdateQuery uq = new UpdateQueryImpl("ReportScheduleTask");
                // Hands ownership of every matching scheduled report to userID, the acting user.
                uq.setUpdateColumn("OWNERID", userID);
                uq.setCriteria(criteria);                
                ResourcesUtil.getInstance().update(uq);
                // The list of reassigned reports is also written to the system log under
                // "Reports".
                ServiceDeskUtil.getInstance().populateSystemLog("Reports","", logMessage, "",2,2);
            }
        }
    }
}
