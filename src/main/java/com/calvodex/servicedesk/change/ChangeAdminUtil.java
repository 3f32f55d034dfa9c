/*
 * Manages change-management configuration: CAB boards, stages, statuses and their notifications,
 * workflows, change roles with their per-stage permissions, risks, change types and closure rules.
 * A single instance is built lazily by getInstance, and its constructor fills static references to
 * the query, cross-query, resource, template and notification helpers that most methods reach, so
 * even the static methods depend on getInstance having run once. Most readers forward to
 * CMQueryUtil or CMCrossQueryUtil and turn an exception into a logged null. The status writers
 * wrap their row changes in a user transaction that is rolled back and rethrown on failure.
 * Statuses are addressed by "stage_status" keys into getAllStageVsStatusDetails, and closure rules
 * come from a cached DataObject that writers clone before changing it.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeAdminUtil {
	
	/**
	 * Holds the one instance handed out by getInstance; it stays null until a constructor call
	 * completes.
	 */
	private static ChangeAdminUtil caUtil=null;
	private static ChangeManagementUtil cmUtil = null;
	private static Logger logger=Logger.getLogger(ChangeAdminUtil.class.getName());
	public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal<HashMap>();
	/**
	 * Static helpers assigned only by the private constructor and shared by every instance and
	 * static method; each one is null until getInstance has built the object.
	 */
	public static CMQueryUtil cmQUtil=null;
	public static CMCrossQueryUtil cmCQUtil=null;
	public static ResourcesUtil rUtil=null;
	public static ChangeTemplateUtil chgTpltUtil=null;
	public static NotificationStringParser nParser = null;
	public static NotificationFactory notifFac = null;
	public static NotificationUtil nUtil = null;
	
	/**
	 * Internal names of the inbuilt change roles. editCommonListValues compares role names against
	 * the same literal strings to keep their user type fixed.
	 */
	public static final String CHANGEAPPROVER ="ChangeApprover";		
	public static final String CHANGEMANAGER ="ChangeManager";
	public static final String CHANGEOWNER ="ChangeOwner";
	public static final String CHANGEREQUESTER ="ChangeRequester";
	public static final String CAB = "CAB";

	/**
	 * Status ids under the Close stage, resolved once while the singleton is built. No method here
	 * recomputes them afterwards.
	 */
	public static Long completedID = null;
	public static Long canceledID = null; 
	
	/**
	 * Fills the static helpers before resolving completedID and canceledID, because getStageId and
	 * getStatusId read cmQUtil. The stage name "Close" is matched ignoring case and the status
	 * names exactly; either id stays null when not found.
	 */
	private ChangeAdminUtil() throws Exception
	{
		rUtil=ResourcesUtil.getInstance();
		cmQUtil=CMQueryUtil.getInstance();
		cmCQUtil=CMCrossQueryUtil.getInstance();
		chgTpltUtil=ChangeTemplateUtil.getInstance();
		notifFac = NotificationFactory.getInstance();
		nParser = NotificationStringParser.getInstance();
		nUtil = NotificationUtil.getInstance();
		// getStageId rethrows on failure, so an error while reading stages aborts construction.
		// getStatusId logs its own errors and returns null, so a missing status does not stop
		// construction.
		completedID = getStatusId(getStageId("Close"), "Completed");
		canceledID = getStatusId(getStageId("Close"), "Canceled");
	}

	/**
	 * The first call builds the instance and fills every static helper; later calls return the
	 * same instance. Static methods such as getAllChangeTypeDefinition read cmQUtil, which is null
	 * until this has run once.
	 */
	public static ChangeAdminUtil getInstance() throws Exception {
		logger.entering("ChangeAdminUtil", "getInstance()");
		if(caUtil==null)
			{	
				// If the constructor throws, caUtil stays null and the next call tries again,
				// while any static helpers already assigned keep their values.
				caUtil=new ChangeAdminUtil();
			}
		logger.exiting("ChangeAdminUtil", "getInstance()");
		return caUtil;
	}
	
	/*
	*	addCAB(HashMap keyVals)
	*	returns the datasobject after adding to DB
	*/
	public DataObject addCAB(HashMap keyVals) throws Exception
	{
		// Delegates wholly to the query helper and logs the resulting object at FINE. Unlike the
		// readers below, it lets any exception reach the caller.
		DataObject cabDO = cmQUtil.addCABInfo(keyVals);
		logger.log(Level.FINE,"DO in addCAB:"+cabDO);
		return cabDO;
	}
	
	/*
	*	updateCAB()
	*	returns the datasobject after updating in DB
	*/
	public DataObject updateCAB(HashMap keyVals) throws Exception
	{
		DataObject cabDO = cmQUtil.updateCABInfo(keyVals);	
		logger.log(Level.FINE,"DO in updateCAB:"+cabDO);
		return cabDO;
	}
	
	/*
	*	deleteCAB()
	*	cabIds:		array of CABIDs to be deleted
	*/
	public void deleteCAB(String[] cabIds) throws Exception
	{
		// cabIds goes to the query helper as given; an empty array is passed on unchanged and no
		// exception is caught here.
		cmQUtil.deleteCAB(cabIds);
	}
	
	/**
	 * Has no try/catch, so a failure in the query helper reaches the caller instead of becoming
	 * null.
	 */
	public HashMap<Long,LinkedHashMap> getAllCAB() throws Exception
	{		
		return cmQUtil.getAllCAB();
	}
	
	/*
	*	getAllCABMembers()
	*	returns:	HashMap of all cab members
	*/
	public HashMap<Long,String> getAllCABMembers() throws Exception
	{
		// Maps each CAB member's USERID to the FIRST_NAME of the matching AaaUser row in the same
		// object. A user in several CABs appears once, and the map is empty when there are no
		// members.
		HashMap<Long,String> cabMembers = new HashMap<Long,String>();
		Criteria cr = null;
		DataObject chgCABDO = cmQUtil.getAllCABDO();
		if(chgCABDO.containsTable("CABMembers"))
		{
			Iterator<Row> cabMembersItr = chgCABDO.getRows("CABMembers");
			while(cabMembersItr.hasNext())
			{
				Row cabMember = cabMembersItr.next();
				Long memberId = (Long)cabMember.get("USERID");
				cr = new Criteria(Column.getColumn("AaaUser","USER_ID"),memberId,QueryConstants.EQUAL);
				// The member's name is read from the same DataObject, so each CABMembers row needs
				// a matching AaaUser row in chgCABDO; without one getRow gives null and the get
				// call throws.
				String memberName = (String)chgCABDO.getRow("AaaUser",cr).get("FIRST_NAME");
				cabMembers.put(memberId,memberName);
			}
		}		
		return cabMembers;
	}
	
	/**
	 * Like most readers here, errors are logged and turned into null, so callers must handle a
	 * null result.
	 */
	public ReadOnlyMap<Long,String> getAllReasonForChangeDetails() throws Exception
	{
		try 
		{	
			return cmQUtil.getAllReasonForChangeDetails();
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting all reasonforchange details: ",e.getMessage());
		}
		return null;
	}	
        /**
         * Same null-on-error handling as getAllReasonForChangeDetails; reasonID is handed to the
         * query helper unchanged.
         */
        public ReadOnlyMap<Long,String> getActiveReasonForChangeDetails(Long reasonID) throws Exception
		{
			try 
			{	
				return cmQUtil.getActiveReasonForChangeDetails(reasonID);
			} 
			catch(Exception e)
			{
				logger.log(Level.SEVERE," Exception getting active reasonforchange details: ",e.getMessage());
			}
			return null;
		}
        /**
         * Passes null as the id argument to the helper. On error it prints the stack trace instead
         * of logging it and returns null.
         */
        public ReadOnlyMap<Long,String> getActiveRiskDetails() throws Exception
    	{
    		try
    		{
    			return cmQUtil.getActiveRiskDetails(null);
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    		return null;
    	}
    	
    	/**
    	 * Same pattern as getActiveRiskDetails: the stack trace is printed and null is returned on
    	 * error.
    	 */
    	public ReadOnlyMap<Long,String> getAllRiskDetails() throws Exception
    	{
    		try
    		{
    			return cmQUtil.getAllRiskDetails();
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    		return null;
    	}
	/**
	 * wfid, stageid and selectAll go to the query helper unchanged. The resulting map is logged at
	 * FINER, and null is returned on any error.
	 */
	public TreeMap getWorkflowConfigurationDetails(Long wfid,Long stageid,Boolean selectAll) throws Exception 
	{
		try 
		{
			TreeMap hash = cmQUtil.getWFConfigurationDetails(wfid,stageid,selectAll);
			logger.log(Level.FINER,"TreeMap in getWorkflowConfigurationDetails:",hash);
			return hash;
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting wf configuration details: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Keys are "stage_status" strings. Each value is a TreeMap that other methods here read for
	 * isprominent, notifyid, currentstagename and currentstatusname. Unlike most neighbours, it
	 * returns null from inside the catch.
	 */
	public TreeMap getAllStageVsStatusDetails() throws Exception
	{
		try 
		{
			TreeMap map = cmQUtil.getAllStageVsStatusDetails();
			return map;
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting all stagevs status details: ",e.getMessage());
			return null;
		}	
	}
	
	/**
	 * Copies the stage definitions into a new TreeMap, so the result is sorted by key and the
	 * caller can add or remove entries without touching the helper's map.
	 */
	public TreeMap getStageDetails() throws Exception
	{
		try 
		{
			TreeMap map = new TreeMap(cmQUtil.getAllStageDefinition());
			return map;
		}
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting stage details: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns the name of the workflow flagged as default, or null on error; getDefaultWFID feeds
	 * this name into getDefaultWorkFlowID.
	 */
	public String getDefaultWFName() throws Exception
	{
		try 
		{
			return cmQUtil.getDefaultWFName();
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting default wfname: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Resolves the default workflow in two steps, name and then id. A null name from a failed
	 * first step is still passed to the id lookup, and any exception becomes null here.
	 */
	public Long getDefaultWFID() throws Exception
	{
		try 
		{
			String defaultWF=getDefaultWFName();
			return getDefaultWorkFlowID(defaultWF);
		} 
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception getting default wfid: ",e.getMessage());
		}
		return null;
	}
	/**
	 * The name is passed to the query helper as given; a null name from getDefaultWFName reaches
	 * it unchanged.
	 */
	public Long getDefaultWorkFlowID(String wfname) throws Exception
	{
		try 
		{
			return cmQUtil.getDefaultWorkFlowID(wfname);
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting default workflow id: ",e.getMessage());
		}
		return null;
	}
	/**
	 * Takes the workflow id as a string; the helper's result or null on error is returned.
	 */
	public String getWorkFlowName(String wId) throws Exception {
		try 
		{
			return cmQUtil.getWorkflowName(wId);
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting workflow name: ",e.getMessage());
			return null;
		}
	}
	/**
	 * Convenience overload for the default workflow. If no default id can be resolved, the null id
	 * is passed on to the one-argument form.
	 */
	public HashMap getStageAndStatusDetails() throws Exception
	{
		Long wfid = getDefaultWFID();
		return getStageAndStatusDetails(wfid);
	}
	/**
	 * The map returned here is what getStageStatusBuffer renders: keys starting with "stage_"
	 * stand for stages and the other keys for statuses under them.
	 */
	public HashMap getStageAndStatusDetails(Long wfID) throws Exception
	{
		try 
		{
			return cmQUtil.getStageStatusDetailsforBuffer(wfID);
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting stageandstatusdetails: ",e.getMessage());
		}	
		return null;	
	}
	
	/**
	 * Every argument is a string as received. A failure yields null rather than false, so callers
	 * must check for null as well as for false.
	 */
	public Boolean saveWFStatusDetails(String wfid,String ctstatusid,String ntstageid,String ntstatusid,String notify_current,String notify_next) throws Exception
	{
		try
		{
			return cmQUtil.saveWFStatusDetails(wfid,ctstatusid,ntstageid,ntstatusid,notify_current,notify_next);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception while saving wf status details: ",e.getMessage());
		}
		return null;	
	}
	
	/**
	 * Null-on-error reader over all workflows; the map comes straight from the query helper.
	 */
	public ReadOnlyMap<Long,String> getAllWorkFlows() throws Exception
	{
		try 
		{
			return cmQUtil.getAllWorkflows();
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting all workflows: ",e.getMessage());
		}
		return null;			
	}
	
	/**
	 * Returns per-workflow detail maps keyed by workflow id, or null when the helper throws.
	 */
	public HashMap<Long,HashMap> getWorkFlowsFullInfo() throws Exception
	{
		try 
		{
			return cmQUtil.getWorkflowsFullInfo();
		}
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting all workflows default value: ",e.getMessage());
		}
		return null;	
	}
	//WorkFlow Auto Selection
  	public ReadOnlyMap<Long,String> getAllEmergencyWorkFlows() throws Exception
	{
		try 
		{
			return cmQUtil.getAllEmergencyWorkflows();
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting all emergency workflows: ",e.getMessage());
		}
		return null;			
	}
        
	/**
	 * wfId is handed to the query helper unchanged; a failure is logged and gives null like the
	 * other readers.
	 */
	public ReadOnlyMap<Long,String> getActiveWorkFlows(Long wfId) throws Exception
	{
		try
		{
			return cmQUtil.getActiveWorkflows(wfId);
		}
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception in getting active workflows: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Same as getActiveWorkFlows but asks the helper for emergency workflows; wfId is passed
	 * through.
	 */
	public ReadOnlyMap<Long,String> getActiveEmergencyWorkFlows(Long wfId) throws Exception
	{
		try
		{
			return cmQUtil.getActiveEmergencyWorkflows(wfId);
		}
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception in getting active emergency workflows: ",e.getMessage());
		}
		return null;
	}
        
	/**
	 * getStageStatusModel, getClosureRulesStageWise, addCommonListValues and editCommonListValues
	 * iterate this map, so a null from a failed read makes them throw.
	 */
	public ReadOnlyMap getAllStageDefinition() throws Exception
	{
		try 
		{
			return cmQUtil.getAllStageDefinition();
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting all stage definition: ",e.getMessage());
		}
		return null;	
	}
	//	Getting Active Stage Definitions
	public ReadOnlyMap getActiveStageDefinition(Long stageID) throws Exception
	{
		try 
		{
			return cmQUtil.getActiveStageDefinition(stageID);
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting active stage definition: ",e.getMessage());
		}
		return null;	
	}
	
	/**
	 * Its key set gives the status ids that getStageStatusModel places under key "0".
	 */
	public ReadOnlyMap getAllStatusDefinition() throws Exception
	{
		try 
		{
			return cmQUtil.getAllStatusDefinition();
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting all status definition: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Null-on-error reader mapping status ids to names.
	 */
	public ReadOnlyMap getAllStatusIdWithName() throws Exception
	{
		try 
		{
			return cmQUtil.getAllStatusIdWithName();
		} 
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception getting all statusid with name: ",e.getMessage());
		}
		return null;
	}
	//	Getting Active Status Definitions
	public ReadOnlyMap getActiveStatusDefinition(Long statusID) throws Exception
	{
		try 
		{
			return cmQUtil.getActiveStatusDefinition(statusID);
		} 
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception getting active status definition: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Builds stage id to status id arrays for the stage/status pickers. Key "0" holds every status
	 * id. Only the stage equal to curStageId gets curStatusID and curStageId passed to
	 * getStatusListForStage. Errors give null.
	 */
	public JSONObject getStageStatusModel(Boolean selectAll,Long curStageId,Long curStatusID) throws Exception
	{
		try 
		{
			logger.log(Level.FINER,"getstagestatusmodel() selectall::"+selectAll+" curstage::"+curStageId+" curstatus::"+curStatusID);
			DataObject stageStatDO = cmQUtil.getStageStatusModelforutil();
			JSONObject stageStatusJSON = new JSONObject();
			String defaultOption = "-- Select Stage --";
			Row stageRow = null;
			Long tKey=null,sKey=null;
			String sValue=null;
			//COMET STATUS DEFAULT SELECT
			ArrayList stArray1 = new ArrayList();
			Map statusMap = null;
			// The status ids are copied in the order the status map iterates. This runs before the
			// stage loop, so key "0" is present even when stageStatDO is null.
			Map allStatus =getAllStatusDefinition();
			Iterator allStIter=allStatus.keySet().iterator();
			while(allStIter.hasNext())
			{
				tKey=(Long)allStIter.next();
				stArray1.add(tKey);
			}
			stageStatusJSON.put("0",stArray1);
			if(stageStatDO != null)
			{
				Iterator sIter = stageStatDO.getRows("Change_StageDefinition");
				while(sIter.hasNext())
				{
					stageRow = (Row) sIter.next();
					sKey = (Long)stageRow.get("WFSTAGEID");
					sValue = (String)stageRow.get("DISPLAYNAME");
					//JSON ARRAY
					ArrayList stArray = new ArrayList();
					// A stage row without WFSTAGEID gets the single placeholder id -1 in place of
					// its status list.
					if(sKey != null)
					{
						if((curStageId !=null) && (sKey.equals(curStageId)))
						{
							statusMap = getStatusListForStage(sKey,selectAll,curStatusID,curStageId,null);
						}
						else
						{
							statusMap = getStatusListForStage(sKey,selectAll,null,null,null);
						}
                        logger.log(Level.FINER, "getstagestatusmodel() statusmap::"+statusMap);
						// statusMap is null when getStatusListForStage failed. Calling keySet then
						// throws, and the outer catch turns the whole model into null.
						Iterator statusIter = statusMap.keySet().iterator();
						while(statusIter.hasNext())
						{
							tKey=(Long)statusIter.next();
							stArray.add(tKey);
						}
					}
					else
					{
						stArray.add(new Long("-1"));
					}
					stageStatusJSON.put(sKey.toString(),stArray);
				}
			}
			logger.log(Level.FINER, "getstagestatusmodel() json::"+stageStatusJSON);
			return stageStatusJSON;
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting stagestatusmodel: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * The current status and stage ids and the permission string are handed to the helper so it
	 * can shape the list; any failure yields null.
	 */
	public LinkedHashMap getStatusListForStage(Long stageid,Boolean selectAll,Long curStatusID,Long curStageID,String permission) throws Exception
	{
		try 
		{
			return cmQUtil.getStatusListForStage(stageid,selectAll,curStatusID,curStageID,permission);
		}
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting statuslist for stage: ",e.getMessage());
		}
		return null;	
	}
	
	/**
	 * Overload with no current status and no selectAll value, both passed as null.
	 */
	public JSONObject getStatusID_NameModel() throws Exception
	{
		return getStatusID_NameModel(null,null);
	}
	
	/**
	 * Only curStId is handed to the query helper; the JSON comes back as built there, or null on
	 * error.
	 */
	public JSONObject getStatusID_NameModel(Long curStId,Boolean selectAll) throws Exception
	{
		try 
		{
			return cmQUtil.getStatusID_NameJSON(curStId);
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting statusid_name model: ",e.getMessage());
		}
		return null;	
	}
	
	/**
	 * Each status id maps to a two-element array: an empty JSON object followed by that status's
	 * role ids. Errors are rethrown rather than turned into null.
	 */
	public JSONObject getStatusToRolesModel() throws Exception
	{
		try
		{
			ReadOnlyMap hash = cmQUtil.getStatusToRolesModel();
			logger.log(Level.FINER,"hash in roles:::::",hash);
			JSONObject statusToRoleJson = new JSONObject();		
			Iterator itr = hash.keySet().iterator();
			while(itr.hasNext())
			{
				Object id = itr.next();
				Object roleids = hash.get(id);
				ArrayList arr = new ArrayList();				
				// For example, status key "12" maps to [{}, roleids], where roleids is whatever
				// the helper stored for 12.
				arr.add(new JSONObject());
				arr.add(roleids);				
				statusToRoleJson.put(id.toString(),arr);
			}
			logger.log(Level.FINER,"status to roles json::",statusToRoleJson);
			return statusToRoleJson;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The stack trace is printed, and the same exception is then rethrown so callers see
			// the failure.
			throw e;
		}
	}
	
	/**
	 * Gives role id strings mapped to display names; errors are logged and rethrown.
	 */
	public JSONObject getRoleID_NameModel(boolean selectAll) throws Exception
	{
		JSONObject roleJson = new JSONObject();
		try
		{
			// getAllChangeRoles returns null on failure. Iterating it then throws, and the catch
			// logs and rethrows that error.
			HashMap<Long,String> map = getAllChangeRoles(selectAll,null);
			Iterator itr = map.entrySet().iterator();
			while(itr.hasNext())
			{
				Map.Entry<Long,String> me = (Map.Entry)itr.next();
				Long roleid   = me.getKey();
				String name   = me.getValue();
				// Role ids become string keys because JSON object keys are strings; the display
				// name is stored as the value.
				roleJson.put(roleid.toString(),name);
			}
			logger.log(Level.FINER,"role id_name json::",roleJson);
			return roleJson;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception getting roleid_name Model ",e.getMessage());
			throw e;
		}
	}
	
	/**
	 * getRoleID scans this map, so a null here makes that scan throw.
	 */
	public ReadOnlyMap<Long,String> getRoleIdVsInternalName() throws Exception
	{
		try 
		{		
			return cmQUtil.getRoleIdVsInternalName();
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting roleid vs internal name: ",e.getMessage());
		}
		return null;
	}
	//Role Permissions
	public ReadOnlyMap<Long,String> getRoleIdVsDisplayName() throws Exception
	{
		try
		{
			return cmQUtil.getRoleIdVsDisplayName();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, " Exception getting roleid vs displayname: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * JSON form of role ids to internal names, built by the query helper; null on error.
	 */
	public JSONObject getRoleID_InternalNameModel() throws Exception
	{
		try 
		{
			return cmQUtil.getRoleID_InternalNameModel();
		}
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting roleid_internalname model: ",e.getMessage());
		}
		return null;
	}
	
    /**
     * Reads the whole id-to-internal-name map and looks up one id. An unknown roleId gives null,
     * the same value an error gives.
     */
    public String getRoleInternalName(Long roleId) throws Exception
	{
		try 
		{
			ReadOnlyMap<Long,String> idVsIName =  cmQUtil.getRoleIdVsInternalName();
			String name = idVsIName.get(roleId);
			logger.log(Level.FINER,"getroleinternalname() name::"+name);
			return name;
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting roleinternalname value: ",e.getMessage());
		}
		return null;
	}
	//Role Permissions
	public String getRoleDisplayName(Long roleId) throws Exception
	{
		try
		{
			ReadOnlyMap<Long,String> data = cmQUtil.getRoleIdVsDisplayName();
			String name = data.get(roleId);
			logger.log(Level.FINER,"getroledisplayname() name::"+name);
			return name;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception getting roleid displayname value: ",e.getMessage());
		}
		return null;
	}    	
	
	/*
		A method to get Role Display Name from Internal Name
	*/	
	public String getRoleDisplayName(String internalName) throws Exception
	{
		// An unknown internal name gives a null roleId, which is then passed to the id-based
		// lookup as is.
		Long roleId = getRoleID(internalName);
		return getRoleDisplayName(roleId);
	}
	
	/*
		A method to get roleId of a role from its Internal Name
	*/
	public Long getRoleID(String internalName)throws Exception{
		try{
			ReadOnlyMap<Long,String> idVsIName =  getRoleIdVsInternalName();
			String val = null;
			Long roleId = null;
			logger.log(Level.FINER,"internalname::",internalName);
			logger.log(Level.FINER,"idVsIName::",idVsIName);
			Iterator<Long> itr = idVsIName.keySet().iterator();
			while(itr.hasNext()){
				roleId = itr.next();
				val = idVsIName.get(roleId);
				if(val.equals(internalName))
					return roleId;
			}
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		return null;
	}
	
	/**
	 * Uses the cross-query helper rather than CMQueryUtil; it returns string pairs for the
	 * notification id, or null on error.
	 */
	public ReadOnlyMap<String,String> getNotificationTemplateInfo(Long notifyid) throws Exception
	{
		try 
		{
			return cmCQUtil.getNotifTempInfo(notifyid);
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting notificationtemp info: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Adds a status and its related rows in one user transaction. Any failure rolls everything
	 * back and rethrows. Returns the generated WFSTATUSID.
	 */
	public Long addStatusInfo(String stageid,String statusname,String actionname,String description,String subject,String message,String notify_to) throws Exception
	{
		logger.log(Level.FINER,"addstatusinfo() stageid::"+stageid+" statusname::"+statusname+" actionname::"+actionname+" desc::"+description+" subject::"+subject+" notifyto::"+notify_to);
		Long contentid = null;
		try
		{
			// The transaction begins before stageid is parsed, so even a malformed stageid takes
			// the rollback path in the catch.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			Long stageidL = new Long(stageid);
			// Notification content is stored only when subject or message is non-empty; otherwise
			// NOTIFICATIONCONTENTID stays null on the status.
			if((subject != null && !subject.equals("")) || (message != null && !message.equals("")))
			{
				DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
				Row tempRow = new Row("NotificationContent");
				tempRow.set("NOTIFICATIONTYPE","Change_Status");
				tempRow.set("SUBJECT",subject);
				tempRow.set("CONTENT",message);
				tempRow.set("ISENABLED",true);
				tempRow.set("MODULE","Change");			
				tempDO.addRow(tempRow);
				logger.log(Level.FINER,"addstatusinfo() temprow::"+tempRow);
				ResourcesUtil.getInstance().add(tempDO);
				// The generated key is read from the row after add, so this line must stay after
				// the add call.
				contentid = (Long)tempRow.get("NOTIFICATIONCONTENTID");
			}
			DataObject statusDO = ResourcesUtil.getInstance().constructDataObject();
			Row statusRow = new Row("Change_StatusDefinition");
			statusRow.set("STATUSNAME",statusname);
			statusRow.set("STATUSDISPLAYNAME",statusname);
			// actionname must be non-null here because equals is called on it; an empty string
			// leaves ACTIONNAME unset.
			if(!actionname.equals(""))
				statusRow.set("ACTIONNAME",actionname);
			statusRow.set("DESCRIPTION",description);
			statusRow.set("WFSTAGEID",stageidL);		
			statusRow.set("NOTIFICATIONCONTENTID",contentid);
			logger.log(Level.FINER,"addstatusinfo() statusrow::"+statusRow);
			statusDO.addRow(statusRow);
			// The status row is added before the action and notify rows because they need the
			// WFSTATUSID generated by this add.
			ResourcesUtil.getInstance().add(statusDO);			
			// A non-blank action name gives the new status one ChangeWF_Actions row per workflow
			// in ChangeWF_Definition, with only WFID and CURRENTSTATUSID set.
			if(actionname != null && !actionname.trim().equals("")){
				DataObject actionsDO = ResourcesUtil.getInstance().constructDataObject();
				// A null Criteria fetches every workflow definition row, so each existing workflow
				// gets an action row for the new status.
				DataObject wfDO = DataAccessUtil.getInstance().get("ChangeWF_Definition",(Criteria)null);
				Iterator itr = wfDO.getRows("ChangeWF_Definition");
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					Long wfid = (Long)row.get("ID");
					Long currentstatusid = (Long)statusRow.get("WFSTATUSID");
					Row actionsrow = new Row("ChangeWF_Actions"); 
					actionsrow.set("WFID",wfid);
					actionsrow.set("CURRENTSTATUSID",currentstatusid);
					actionsDO.addRow(actionsrow);
					logger.log(Level.FINER,"addstatusinfo() actionsrow::"+actionsrow);
				}
				ResourcesUtil.getInstance().add(actionsDO);
			}
			DataObject notifyDO = ResourcesUtil.getInstance().constructDataObject();
			// notify_to is a comma list of role ids where -1 entries are skipped, e.g. "3,-1,5"
			// gives rows for roles 3 and 5. A lone "7" gives one row, and blank or "-1" gives
			// none.
			if(!notify_to.trim().equals("") && (!notify_to.equals("-1"))){
				if((notify_to.indexOf(",")) != -1) {
					// split keeps empty middle parts, so "3,,5" yields an empty entry that new
					// Long rejects, and the whole add rolls back.
					String nid[] = notify_to.split(",");
					for(int i=0; i<nid.length; i++) {
						if(!nid[i].trim().equals("-1"))
						{
							Row notifyRow = new Row("RolesToNotify");
							notifyRow.set("STATUSID",statusRow.get("WFSTATUSID"));
							notifyRow.set("ROLEID",new Long(nid[i].trim()));
							notifyDO.addRow(notifyRow);
							logger.log(Level.FINER,"addstatusinfo() notifyrow::"+notifyRow);
						}
					}                	
				}
				else {
					Row notifyRow = new Row("RolesToNotify");
					notifyRow.set("STATUSID",statusRow.get("WFSTATUSID"));
					// In this branch notify_to is parsed without trimming, so it must be digits
					// only; " 7" throws and the transaction rolls back.
					notifyRow.set("ROLEID",new Long(notify_to));
					notifyDO.addRow(notifyRow);	
					logger.log(Level.FINER,"addstatusinfo() (else) notifyrow::"+notifyRow);
				}			
			}				
			// Added even when no role rows were built; an empty object adds nothing.
			ResourcesUtil.getInstance().add(notifyDO);
			logger.log(Level.FINER,"addstatusinfo() status::"+statusRow.get("WFSTATUSID"));
			ResourcesUtil.getInstance().getUserTransaction().commit();
			return (Long)statusRow.get("WFSTATUSID");
		}
		catch(Exception e)
		{
			// ServiceDeskUtil performs the rollback with a message, and the original exception is
			// then rethrown unchanged.
			ServiceDeskUtil.rollback("Exception while adding a change status");
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Method to update the CHANGE STATUS
	 * stageid,statusid,statusname,actionname,description,subject,message,notify_to,isdeleted
	 * @throws Exception
	 */
	public Long updateStatusInfo(String stageid,String statusid,String statusname,String actionname
		,String description,String subject,String message,String notify_to,Boolean isdeleted) throws Exception
	{
		try
		{
			// The transaction starts first, so a bad statusid number or a missing stage_status key
			// is rolled back and written to the system log by the catch.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			logger.log(Level.FINER," updatestatusinfo() stageid::"+stageid+"+ statusid::"+statusid+" statusname::"+statusname+" actionname::"+actionname+" desc::"+description+" subject::"+subject+" message::"+message+" notifyto::"+notify_to+" isdel::"+isdeleted);
			Long statusidL = new Long(statusid);
			// Key into getAllStageVsStatusDetails, stage and status joined by "_", e.g. stage 2
			// and status 14 give "2_14"; the status must be present in that map.
			String id = stageid+"_"+statusid;
			// Stays 0 when the status has no notification content, so the lookup and delete below
			// then match content id 0.
			long notifyId = new Long("0");
			ChangeAdminUtil adm = ChangeAdminUtil.getInstance();
			TreeMap detailsMap=adm.getAllStageVsStatusDetails();
			// statusdetails is null when the stage_status key is absent; the next line then throws
			// and control ends in the catch.
			TreeMap statusdetails =(TreeMap)detailsMap.get(id);
			String isprominent = statusdetails.get("isprominent").toString();
			// Marking a status deleted goes through the same prominence check as a hard delete and
			// throws 50004 for protected statuses.
			if(isdeleted != null && isdeleted)
			{
				checkProminentStatus(id);
			}
			if(statusdetails.get("notifyid") != null && statusdetails.get("notifyid") != "")
			{
				// notifyid is the id of the status's current NotificationContent row. Both the
				// update-in-place branch and the delete branch below look up content by it.
				notifyId =  new Long(statusdetails.get("notifyid").toString());
			}
			
			Long contentid = null;			
			// A message of exactly "<br />" with no subject counts as empty and removes the
			// content.
			if((subject != null && !subject.equals("")) || (message != null && !message.equals("") && !message.equals("<br />")))
			{		
				Criteria tempCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"),new Long(notifyId), QueryConstants.EQUAL);
				DataObject tempDO = DataAccessUtil.getInstance().get("NotificationContent", tempCri);
				// No existing content row means a new NotificationContent row is added. Otherwise
				// the existing row is rewritten in place and keeps its id.
				if(tempDO.isEmpty()){
					tempDO = ResourcesUtil.getInstance().constructDataObject();
					Row tempRow = new Row("NotificationContent");
					tempRow.set("NOTIFICATIONTYPE","Change_Status");
					tempRow.set("SUBJECT",subject);
					tempRow.set("CONTENT",message);
					tempRow.set("ISENABLED",true);
					tempRow.set("MODULE","Change");			
					tempDO.addRow(tempRow);
					logger.log(Level.FINER,
							" updatestatusinfo() temprow::"+tempRow);
					ResourcesUtil.getInstance().add(tempDO);
					contentid = (Long)tempRow.get("NOTIFICATIONCONTENTID");		
				}
				else{
					Row tempRow = tempDO.getRow("NotificationContent");
					tempRow.set("NOTIFICATIONTYPE","Change_Status");
					tempRow.set("SUBJECT",subject);
					tempRow.set("CONTENT",message);
					tempRow.set("ISENABLED",true);
					tempRow.set("MODULE","Change");
					tempDO.updateRow(tempRow);
					logger.log(Level.FINER," updatestatusinfo() (else) temprow::"+tempRow);
					ResourcesUtil.getInstance().update(tempDO);
					contentid = (Long)tempRow.get("NOTIFICATIONCONTENTID");	
				}	
				logger.log(Level.FINER," updatestatusinfo() contentid::"+contentid);
			}
			else
			{
				Criteria tempCri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"),new Long(notifyId), QueryConstants.EQUAL);
				logger.log(Level.FINER," updatestatusinfo() delcri::"+tempCri);
				// The content row is deleted inside the same transaction, so a later failure in
				// this method restores it on rollback.
				ResourcesUtil.getInstance().delete(tempCri);
			}
			
			//--------Roles to Notify------------------
			Criteria notify_criteria = new Criteria(Column.getColumn("RolesToNotify","STATUSID"), statusidL, QueryConstants.EQUAL);
			logger.log(Level.FINER," updatestatusinfo() notify cri::"+notify_criteria);
			// All roles to notify for this status are removed first, then rebuilt from notify_to,
			// so the stored set always equals the submitted list.
			ResourcesUtil.getInstance().delete(notify_criteria);
			DataObject notifyDO = ResourcesUtil.getInstance().constructDataObject();		
			// Unlike addStatusInfo, rows are added only inside this branch, after at least one
			// role row has been built.
			if(!notify_to.trim().equals("") && (!notify_to.equals("-1"))) {
				if((notify_to.indexOf(",")) != -1) {
					String nid[] = notify_to.split(",");    
					for(int i=0; i<nid.length; i++) {
						if(!nid[i].trim().equals("-1"))
						{
							Row notifyRow = new Row("RolesToNotify");
							notifyRow.set("STATUSID",statusidL);
							notifyRow.set("ROLEID",new Long(nid[i].trim()));
							notifyDO.addRow(notifyRow);
							logger.log(Level.FINER," updatestatusinfo() notifrow::"+notifyRow);
						}	
					}	
				}	
				else {
					Row notifyRow = new Row("RolesToNotify");
					notifyRow.set("STATUSID",statusidL);
					notifyRow.set("ROLEID",new Long(notify_to));
					notifyDO.addRow(notifyRow);	
					logger.log(Level.FINER," updatestatusinfo() (else) notifyrow::"+notifyRow);
				}
				ResourcesUtil.getInstance().add(notifyDO);
			}	
			//----------------------			
			Criteria st_criteria = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"),statusidL, QueryConstants.EQUAL);			
			DataObject statusDO = DataAccessUtil.getInstance().get("Change_StatusDefinition", st_criteria);
			Row statusRow = (Row)statusDO.getRow("Change_StatusDefinition");
			// STATUSNAME is left untouched and only the display name changes, so the internal name
			// set when the status was created is kept.
			statusRow.set("STATUSDISPLAYNAME",statusname);
			statusRow.set("ACTIONNAME",actionname);
			statusRow.set("DESCRIPTION",description);
			statusRow.set("NOTIFICATIONCONTENTID",contentid);
			statusRow.set("ISDELETED",isdeleted);
			logger.log(Level.FINER," updatestatusinfo() statusrow::"+statusRow);
			statusDO.updateRow(statusRow);
			ResourcesUtil.getInstance().update(statusDO);
			
			//---------------Actions table-------------------------- 
			if(actionname != null && !actionname.trim().equals("-")) {
				Criteria cri = new Criteria(Column.getColumn("ChangeWF_Actions","CURRENTSTATUSID"),statusRow.get("WFSTATUSID"),QueryConstants.EQUAL);
				DataObject actObj = DataAccessUtil.getInstance().get("ChangeWF_Actions",cri);
				// Existing rows are left as they are. Rows for every workflow are created only
				// when the status has none at all.
				if(actObj.isEmpty()){
					DataObject actionsDO = ResourcesUtil.getInstance().constructDataObject();
					DataObject wfDO = DataAccessUtil.getInstance().get("ChangeWF_Definition",(Criteria)null);
					Iterator itr = wfDO.getRows("ChangeWF_Definition");
					while(itr.hasNext()){
						Row row = (Row)itr.next();
						Long wfid = (Long)row.get("ID");
						Long currentstatusid = (Long)statusRow.get("WFSTATUSID");
						Row actionsrow = new Row("ChangeWF_Actions"); 
						actionsrow.set("WFID",wfid);
						actionsrow.set("CURRENTSTATUSID",currentstatusid);
						actionsDO.addRow(actionsrow);
						logger.log(Level.FINER," updatestatusinfo() actionrow::"+actionsrow);
					}
					ResourcesUtil.getInstance().add(actionsDO);
				}
			}
			else {					
			//delete from Action Table
			Criteria cri = new Criteria(Column.getColumn("ChangeWF_Actions","CURRENTSTATUSID"),statusRow.get("WFSTATUSID"),QueryConstants.EQUAL);
			logger.log(Level.FINER," updatestatusinfo() delcriteria::"+cri);
			ResourcesUtil.getInstance().delete(cri);
			}	
			//---------------------
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change Status", "Id: \""+statusid+"\" has updated.","",2,2);
			//-----------------
			ResourcesUtil.getInstance().getUserTransaction().commit();       
			// Returns the id of the notification content now linked to the status, or null when
			// the content was removed.
			return contentid;
		}
		catch(Exception e)
		{
			ServiceDeskUtil.rollback("Exception while updating a change status");
			e.printStackTrace();
                        // The failure is also written to the system log with the exception text
                        // after rollback, and then the exception is rethrown.
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Change Status", "Error while updating Change status id: "+statusid,e.toString(),1,2);
			throw e;
		}
	}
	
	/**
	 * Hard delete runs in one transaction: a status already marked deleted is refused, and
	 * checkProminentStatus blocks prominent and Submission/Requested statuses with code 50004.
	 * Otherwise every transition pointing to this status is unlinked, and then the status and its
	 * ChangeWF_Actions rows are removed.
	 */
	public boolean deleteStatus(String id) throws Exception
	{
		// The three criteria select the status row itself, the action rows that start from it, and
		// the action rows that lead to it.
		Criteria delCriteria = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), id, QueryConstants.EQUAL);	
		Criteria ctCriteria = new Criteria(Column.getColumn("ChangeWF_Actions", "CURRENTSTATUSID"), id, QueryConstants.EQUAL);
		Criteria ntCriteria = new Criteria(Column.getColumn("ChangeWF_Actions", "NEXTSTATUSID"), id, QueryConstants.EQUAL);	
		// Read before the transaction so the soft-delete path in the DataAccessException handler
		// still has the row.
		DataObject delDO = DataAccessUtil.getInstance().get("Change_StatusDefinition", delCriteria);
		try
		{	
			ResourcesUtil.getInstance().getUserTransaction().begin();
			// For an unknown id, getValue either throws or gives null; through either catch below,
			// the caller receives error code 50006.
			String displayName=delDO.getValue("Change_StatusDefinition", "STATUSDISPLAYNAME", delCriteria).toString();
			String wfStageId=delDO.getValue("Change_StatusDefinition", "WFSTAGEID", delCriteria).toString();
			String isprominent = delDO.getValue("Change_StatusDefinition", "ISPROMINENTACTION", delCriteria).toString();
			String isdeleted = delDO.getValue("Change_StatusDefinition", "ISDELETED", delCriteria).toString();
			String stagestatus_id =  wfStageId+"_"+id;
			// ISDELETED is read through toString, so "true" in any case refuses the delete. That
			// plain Exception lands in the last catch and is reported as 50006.
			if(isdeleted.equalsIgnoreCase("true")){
				throw new Exception("Can not Delete already deleted status");
			}
			// A ServiceDeskException raised here skips the DataAccessException handler and is
			// rethrown by the middle catch with its 50004 code intact.
			checkProminentStatus(stagestatus_id);
			//update action table
			DataObject actiondo = DataAccessUtil.getInstance().get("ChangeWF_Actions", ntCriteria);
			Iterator actionItr = actiondo.getRows("ChangeWF_Actions");
			while(actionItr.hasNext())
			{
				// Both NEXTSTATUSID and NEXTSTAGEID are cleared, so no transition is left pointing
				// at the removed status.
				Row actionrow = (Row)actionItr.next();
				actionrow.set("NEXTSTATUSID", null);
				actionrow.set("NEXTSTAGEID", null);
				actiondo.updateRow(actionrow);
			}
			// The update is skipped when no transition pointed at this status.
			if(!actiondo.isEmpty())
			{
				ResourcesUtil.getInstance().update(actiondo);
			}
			logger.log(Level.FINER,"deletecriteria delcrit::"+delCriteria);
			logger.log(Level.FINER,"deletecriteria ctcrit::"+ctCriteria);
			logger.log(Level.FINER,"deletecriteria ntcrit::"+ntCriteria);
			// The status row is removed before its own action rows. A DataAccessException anywhere
			// in this block sends control to the soft-delete handler.
			ResourcesUtil.getInstance().delete(delCriteria);
			ResourcesUtil.getInstance().delete(ctCriteria);
			ResourcesUtil.getInstance().getUserTransaction().commit();
			return true;
		}
		catch (DataAccessException dae)
		{
			// After the rollback, the row read before the transaction is marked ISDELETED and
			// written. The caller still gets an exception: 50005 when a row was marked, 50006 when
			// none was found.
			ServiceDeskUtil.rollback("Exception while deleting a change status");
			ServiceDeskException e = new ServiceDeskException();
			dae.printStackTrace();
			logger.log(Level.INFO, "DAE while deleting Status. Setting it to DELETED state");

			Row delRow = delDO.getRow("Change_StatusDefinition");
			if(delRow != null)
			{
				delRow.set("ISDELETED", true);
				delDO.updateRow(delRow);
				ResourcesUtil.getInstance().update(delDO);
				e.setErrorCode(50005);		
			}
			else{
				logger.log(Level.SEVERE, "No row found for :"+id+" \n Exception while deleting and setting ISDELETED status");
				e.setErrorCode(50006);		
			}
			throw e;
		}
		catch(ServiceDeskException e) {
			ServiceDeskUtil.rollback("Exception while deleting a change status");
			e.printStackTrace();
			throw e;
		}
		catch (Exception e)
		{
			ServiceDeskUtil.rollback("Exception while deleting a change status");
			e.printStackTrace();
			ServiceDeskException ex = new ServiceDeskException();
			ex.setErrorCode(50006);	
			throw ex;
		}
		
	}
	
	/**
	 * Reads default notification subject and content from the cross-query helper; null on error.
	 */
	public ReadOnlyMap<String,String> getDefaultTemplateContent() throws Exception
	{
		try 
		{
			return cmCQUtil.getDefaultTempContent();
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting default temp content: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Delegates the content update for the stage and status to the cross-query helper and returns
	 * its id, or null on error.
	 */
	public Long updateStatus_TemplateInfo(String stageid,String statusid,String subject,String message) throws Exception
	{
		try 
		{
			return cmCQUtil.updateStatus_TempInfo(stageid,statusid,subject,message);
		} 
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception while updating status temp info: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns the single row for id in the named table through the query helper, or null on error.
	 */
	public Row getInfoForCommonList(String id,String tablename) throws Exception
	{
		try 
		{
			return cmQUtil.getInfoForCommonList(id,tablename);
		} 
		catch(Exception e) 
		{
			 logger.log(Level.SEVERE," Exception getting commonlist info: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Falls back to defaultValue when no stage name is found for stageId.
	 */
	public String getStageName(Long stageId,String defaultValue) throws Exception{
		logger.log(Level.FINER,"getstagename() defaultvalue::"+defaultValue);
		String val= cmQUtil.getStageName(stageId);
		logger.log(Level.FINER,"getstagename() val::"+val);
		 if(val != null){
		 	return  val;
		 }
		 return defaultValue;
		 
		
	}
	
	/**
	 * roleid stays a string here; the permission JSON is built by the query helper, and null is
	 * returned on error.
	 */
	public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception{
		try 
		{
			return cmQUtil.getPermissionEnabledForRoles(roleid);
		} 
		catch(Exception e)
		{
			logger.log(Level.SEVERE," Exception getting permission enabled for roles: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Convenience form that passes null for activeIds.
	 */
	public HashMap<Long,String> getAllChangeRoles(boolean selectAll) throws Exception{
		return getAllChangeRoles(selectAll,null);
	}
	
	/**
	 * selectAll and activeIds go to the helper unchanged. getRoleID_NameModel relies on the null
	 * that a failure returns.
	 */
	public HashMap<Long,String> getAllChangeRoles(boolean selectAll,HashMap activeIds) throws Exception{
		try 
		{
			HashMap map = cmQUtil.getAllChangeRolesMap(selectAll,activeIds);
			return map;
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting all change roles: ",e.getMessage());
		}
		return null;			
	}
	
	/**
	 * Null-on-error reader; it logs the same message text as getAllChangeRoles.
	 */
	public ReadOnlyMap<Long,String> getAllChange_Roles() throws Exception{
		try 
		{
			return  cmQUtil.getAllChange_RolesMap();
		} catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting all change roles: ",e.getMessage());
		}
		return null;			
	}
	
	/**
	 * roleId is handed to the helper unchanged; null on error.
	 */
	public ReadOnlyMap<Long,String> getActiveChangeRoles(Long roleId) throws Exception {
		//Active Change Roles
		try{
			return cmQUtil.getActiveChange_RolesMap(roleId);
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting active change roles: ",e.getMessage());
		}
		return null;
	}
	

	/**
	 * Builds the stage/status HTML list. Keys starting with "stage_" become top-level links; other
	 * entries are nested under them with a running count starting at 1. Each value goes through
	 * the XSSEncoder call that fits its context: attribute, JavaScript or HTML body.
	 */
	public StringBuffer getStageStatusBuffer(Long wfid,HttpServletRequest request) throws Exception{
		try 
		{
			logger.log(Level.FINER,"getstagestatusbuffer() wfid::"+wfid);
			// An exception from this call, rethrown by getRoleID_NameModel, reaches the catch
			// below and makes the whole buffer null.
			getRoleID_NameModel(false);
			Iterator itr1 = null;
			SDResourceBundle bnd = new SDResourceBundle(request);
			Map.Entry me;
			StringBuffer sb = new StringBuffer("<ul>");
			// A null map from a failed getStageAndStatusDetails throws at entrySet, so the result
			// is null as well.
			HashMap stageandstatus = getStageAndStatusDetails(wfid);
			String emptyString = bnd.getString("sdp.admin.changewf.selectstagestatus");
			Set set1 = stageandstatus.entrySet();
			itr1 = set1.iterator();
			int count=1;
			// The first item always carries the id '0,0' and the localized select text from the
			// resource bundle.
			sb.append("<li id='0,0' name='lilist' onMouseMove=\"mouseMoveEvent()\"><a href=\"javascript:void(0)\" onClick=\"updateRoles(jsonStr,'0,0','-- Select Stage and Status --')\">"+ emptyString +"</a></li>");
			while(itr1.hasNext()){
				me = (Map.Entry)itr1.next();
				sb.append("<li id='"+ XSSEncoder.getInstance().encodeHTMLAttribute(String.valueOf(me.getKey())) +"' name='lilist' onMouseMove=\"mouseMoveEvent()\">");//No I18N				
				// Stage keys render a link that passes only the key to updateRoles. Status keys
				// also pass their display text, encoded for JavaScript.
				if(me.getKey().toString().startsWith("stage_")){
					sb.append("<a href=\"javascript:void(0)\" onClick=\"updateRoles(jsonStr,'"+ XSSEncoder.getInstance().encodeJS(String.valueOf(me.getKey())) +"')\">"+ XSSEncoder.getInstance().encodeHTML(String.valueOf(me.getValue())) +"</a></li>");  	
				}
				else{
					String val = me.getValue().toString();
					sb.append("<ul>");					
					// count runs across all stages rather than per stage; for example, the third
					// status in the map gets count=3 whichever stage it follows.
					sb.append("<li count="+count+" stagestatusid="+ XSSEncoder.getInstance().encodeHTMLAttribute(String.valueOf(me.getKey())) +"><a href=\"javascript:void(0)\" onClick=\"updateRoles(jsonStr,'"+ XSSEncoder.getInstance().encodeJS(String.valueOf(me.getKey())) +"','"+ XSSEncoder.getInstance().encodeJS(val) +"')\">"+ XSSEncoder.getInstance().encodeHTML(String.valueOf(me.getValue())) +"</a></li>");
					// Each status is wrapped in its own nested list and then closes the list item
					// opened for it above.
					sb.append("</ul>");
					sb.append("</li>");	
					count++;				
				}				
			}
			sb.append("</ul>");
			logger.log(Level.FINER,"stage status buffer::",sb);
			return sb;
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting stage status buffer: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns the approved status id for the stage from the query helper, or null on error.
	 */
	public Long getApprovedStatusId(Long stageId) throws Exception {
		try{
			return cmQUtil.getApprovedStatusId(stageId);
		}	
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting approved status id: ",e.getMessage());
		}					
		return null;
	}
	
	//Role Permissions
	public Long getRejectedStatusId(Long stageId) throws Exception {
		try{
			return cmQUtil.getRejectedStatusId(stageId);
		}	
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting approved status id: ",e.getMessage());
		}					
		return null;
	}
	
	/**
	 * Returns the helper's prominent statuses for the stage as a TreeMap, or null on error.
	 */
	public TreeMap getProminentStatusListForStage(Long stageid) throws Exception {
		try{
			return cmQUtil.getProminentStatusListForStage(stageid);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting prominent status list for stage: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Null-on-error reader over all closure codes.
	 */
	public ReadOnlyMap<Long,String> getChange_AllClosureCodeDef() throws Exception {
		try
		{
			return cmQUtil.getChange_AllClosureCodeDef();
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting all change closure code def: ",e.getMessage());
		}			
		return null;	
	}
	
	/**
	 * closeId goes to the helper unchanged; null on error.
	 */
	public ReadOnlyMap<Long,String> getChange_ActiveClosureCodeDef(Long closeId) throws Exception {
		try
		{
			return cmQUtil.getChange_ActiveClosureCodeDef(closeId);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting active change closure code def: ",e.getMessage());
		}			
		return null;	
	}
	
	/**
	 * getStageId scans this map; a null result from an error makes that scan throw.
	 */
	public ReadOnlyMap<Long,String> getAllStageIDWithName() throws Exception {
		try{
			return cmQUtil.getAllStageIDWithName();
		}	
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting all stageid with name: ",e.getMessage());
		}
		return null;
	}
	
	// Role Permissions
	public ReadOnlyMap<Long,String> getActiveStageIDWithName(Long stageID) throws Exception {
		try
		{
			return cmQUtil.getActiveStageIDWithName(stageID);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting active stageid with name: ",e.getMessage());
		}
		return null;
	}
		
	/**
	 * getStatusId scans this map by value, so a null return makes that method log the error and
	 * return null.
	 */
	public LinkedHashMap getStatusIDVsNameForGivenStage(Long stageId) throws Exception {
		try{
			LinkedHashMap map = cmQUtil.getStatusNameForStage(stageId);
			return map;
		}	
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting statusid name for given stage: ",e.getMessage());
		}		
		return null;
	}
	
	/**
	 * Stage names match ignoring case and the first hit wins; null when no stage has that name.
	 */
	public Long getStageId(String stageName) throws Exception{
	
		try {
			// A null map from a failed read throws at entrySet; that error is printed and rethrown
			// to the caller.
			ReadOnlyMap<Long,String> stageMap = getAllStageIDWithName();
			logger.log(Level.FINER,"stage map to get id::",stageMap);
			Long stageId = null;
			Iterator stItr = stageMap.entrySet().iterator();
			while(stItr.hasNext()){
				Map.Entry me = (Map.Entry)stItr.next();
				if(me.getValue().toString().equalsIgnoreCase(stageName)) {
					stageId = (Long)me.getKey();
					break;
				}
			}
			logger.log(Level.FINER,"getstageid() stageid::",stageId);
			return stageId;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Status names match exactly, case included, within the given stage; null when absent or on
	 * error.
	 */
	public Long getStatusId(Long stageId,String statusName) throws Exception {
		try {
			LinkedHashMap statusMap = getStatusIDVsNameForGivenStage(stageId);
			Iterator stItr = statusMap.entrySet().iterator();
			Long statusId = null;
			while(stItr.hasNext()) {
				Map.Entry me = (Map.Entry)stItr.next();
				if(me.getValue().toString().equals(statusName)) {
					statusId = (Long)me.getKey();
					break;
				}
			}
			logger.log(Level.FINE,"getstatusid() statusid ::",statusId);
			return statusId;
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting statusid: ",e);
		}
	    return null;
	}
	
	/**
	 * Returns a status id to Boolean map for the stage, or null on error.
	 */
	public ReadOnlyMap<Long,Boolean> getDeletedStatusListForStage(Long stageid) throws Exception {
		try{
			return cmQUtil.getDeletedStatusListForStage(stageid);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting deleted statuslist for stage: ",e.getMessage());
		}
		return null;
	}
        
    /**
     * The result is a Boolean rather than a boolean, so an error comes back as null instead of
     * false.
     */
    public Boolean isEmergencyWorkflow(Long wfId) throws Exception{
    	try
		{
			return cmQUtil.isEmergencyWorkflow(wfId);
		} catch(Exception e) {
			logger.log(Level.SEVERE," Exception in isemergency workflow: ",e.getMessage());
		}
		return null;
	}
    
    //Role Permissions
    public HashMap getActionStatusForStage(Long stageid,Boolean canAppr,Boolean canEdit) throws Exception{
		// stageid, canAppr and canEdit are passed to the helper unchanged; any failure gives null.
		try {
			return cmQUtil.getActionStatusForStage(stageid,canAppr,canEdit);
		} catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting all stageid with name: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * Failures are logged at INFO with the message and then rethrown, unlike the null-returning
	 * readers.
	 */
	public String duplicateWorkflow(String wfid,String wfname,String desc,Boolean isemergency) throws Exception 
	{
		try 
		{
			return cmQUtil.duplicateWorkflow(wfid,wfname,desc,isemergency);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, " Exception getting duplicate workflow: "+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Returns the change types with their color details keyed by string, or null on error.
	 */
	public HashMap<String,HashMap> getChangeTypeWithColorCode() throws Exception{
		try
		{
			return  cmQUtil.getChangeTypeWithColorCodeMap();
		}catch(Exception e){
			logger.log(Level.SEVERE," Exception getting all stageid with name: ",e.getMessage());
		}
		return null;
	}
	
	 //Role Permissions
	public String getStageDisplayName(Long stageId,boolean selectAll) throws Exception{
		// Looks up the id in the map fetched for that same id. A null map from a failed read makes
		// this throw rather than return null.
		ReadOnlyMap sgVals = getActiveStageDefinition(stageId);
		return (String)sgVals.get(stageId); 
	}
	
	/**
	 * Same pattern as getStageDisplayName: the map fetched for statusId is indexed by statusId,
	 * and a null map throws.
	 */
	public String getStatusDisplayName(Long statusId,boolean selectAll) throws Exception{
		ReadOnlyMap stVals = getActiveStatusDefinition(statusId);
		return (String)stVals.get(statusId); 
	}
	
	/**
	 * Although static, this reads cmQUtil. Before getInstance has run, that reference is null, the
	 * call throws inside the try, and null is returned.
	 */
	public static ReadOnlyMap getAllChangeTypeDefinition() throws Exception
    {
		try 
		{
			return cmQUtil.getAllChangeTypeDefinition();
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting all changetype def: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * changeId, selectAll and activeIds go to the helper as given; null on error.
	 */
	public HashMap getAllChangeRolesWithType(long changeId,boolean selectAll,HashMap<Long,ArrayList> activeIds) throws Exception {
		try{
			return cmQUtil.getAllChangeRolesWithType(changeId,selectAll,activeIds);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting all change roles with type: ",e.getMessage());
		}			
		return null;
	}
    
    //Role Permissions
     public static ReadOnlyMap getActiveChangeTypeDefinition(Long typeID) throws Exception
    {
		try 
		{
			// Static like getAllChangeTypeDefinition and with the same need for the singleton to
			// exist first.
			return cmQUtil.getActiveChangeTypeDefinition(typeID);
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting active change type def: ",e.getMessage());
		}
		return null;
	}
    
    /**
     * Change type names match exactly; null when the name is unknown or the lookup fails.
     */
    public static Long getChangeTypeID(String name) throws Exception
	{		
    	logger.log(Level.FINER,"getchangetypeid() name::"+name);
		try 
		{
			ReadOnlyMap changeDef = getAllChangeTypeDefinition();
			// containsValue is checked first, so when no type has that name the key scan is
			// skipped and null is returned.
			if(changeDef.containsValue(name))
			{
				Set changeIDs = changeDef.keySet();
				Iterator changeItr = changeIDs.iterator();
				while(changeItr.hasNext())
				{
					Long changeKey = (Long)changeItr.next();
					String changeName = (String)changeDef.get(changeKey);
					logger.log(Level.FINER,"getchangetypeid() changekey::"+changeKey);
					if(changeName.equals(name))
					{
						return changeKey;
					}
				}
			}
		} 
		catch(Exception e) 
		{
			logger.log(Level.SEVERE," Exception getting changetype id: ",e.getMessage());
		}
		return null;
	}
	
	/**
	 * This and the following migration helpers have no try/catch, so exceptions from the query
	 * helper reach the caller.
	 */
	public LinkedHashMap getOldStatusDetails() throws Exception{
		return cmQUtil.getOldStatusDetails();
	}
	
	public void saveMigrateStatus(LinkedHashMap map) throws Exception {
		cmQUtil.saveMigrateStatus(map);
	}
	
	public JSONObject getChangeMigDummyInfo() throws Exception
	{
		return cmQUtil.getChangeMigDummyInfo();
	}
	
	public boolean isChgStatusMigNotDone() throws Exception{
		return cmQUtil.isChgStatusMigNotDone();
	}
	
	/**
	 * Category id mapped to change manager id, both as strings. On error the part already built is
	 * returned instead of null.
	 */
	public JSONObject getCategoryCMModel() {
		JSONObject categoryCMJson = new JSONObject();
		try {
			DataObject dObj = getCategoryVsChangeManager();
			Iterator it = dObj.getRows("Category_ChangeManager");
			while(it.hasNext()){
				Row catRow = (Row)it.next();
				// Both columns are read through toString, so a null value ends the loop and the
				// catch returns the pairs read so far.
				String catid = catRow.get("CATEGORYID").toString();
				String cmid = catRow.get("CHANGEMANAGERID").toString();
				categoryCMJson.put(catid, cmid);
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE," Exception getting Category Vs CM Model "+ e.getMessage());
			return categoryCMJson;
		}
		logger.log(Level.FINER,"getcategorycmmodel() json::"+categoryCMJson);
		return categoryCMJson;
	}
	
	/**
	 * Returns the Category_ChangeManager rows that getCategoryCMModel turns into JSON; exceptions
	 * are not caught here.
	 */
	public DataObject getCategoryVsChangeManager() throws Exception {
		return cmQUtil.getCategoryVsChangeManager();
	}
	
	
	/**
	 * Never returns null: errors are logged with the exception, and the entries added up to that
	 * point are returned.
	 */
	public JSONObject getMappedTemplateWFModel(){
		JSONObject mTpltWFJson = new JSONObject();	
		try {
			ReadOnlyMap<Long, Long> mTpltWF = getMappedTemplateWF();	
			Set mappedIDs = mTpltWF.keySet();
			Iterator<Long> mappedItr = mappedIDs.iterator();
			while(mappedItr.hasNext()){
				Long tpltID = mappedItr.next();
				Long wfID = mTpltWF.get(tpltID);
				// Templates with no mapped workflow are left out of the JSON.
				if(wfID!=null){
					String tpltIDStr = tpltID.toString();//for JSON key
					// Only the key is turned into a string; the workflow id is stored as a Long
					// value.
					mTpltWFJson.put(tpltIDStr, wfID);
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception getting mapped template WF Model",e);
			return mTpltWFJson;
		}	
		logger.log(Level.FINER,"getmappedtemplatewfmodel() json::"+mTpltWFJson);
		return mTpltWFJson;
	}
	
	/**
	 * Template id to workflow id map, read by getMappedTemplateWFModel; exceptions reach the
	 * caller.
	 */
	public ReadOnlyMap getMappedTemplateWF() throws Exception {
		return cmQUtil.getMappedTemplateWF();
	}
	
	/**
	 * addCommonListValues calls this with a new workflow's id so that workflow gets its action
	 * rows.
	 */
	public void updateActionsTable(Long id) throws Exception {
		cmQUtil.updateActionsTable(id);
	}
	
	/**
	 * stageid stays a string; the role permission JSON is built by the query helper without a
	 * catch.
	 */
	public JSONObject getRoleVsStagePermissionModel(String stageid) throws Exception{
		return cmQUtil.getRoleVsStagePermissionModel(stageid);
	}
	/**
	 * Closure rules are cached under CHANGECLOSEMANDDO, tied to the ChangeClosureRules table. On a
	 * miss they are read sorted by STAGEID, then CLOSUREID, and returned through the cache again.
	 * Callers that change rows clone the result first, as the two update methods below do, so the
	 * cached object is not altered.
	 */
	public DataObject getClosureRulesDO() throws Exception
	{
		ArrayList tableNames = new ArrayList();
		tableNames.add("ChangeClosureRules");
		DataObject closeMandDO = (DataObject)CacheUtil.getFromCache("CHANGECLOSEMANDDO",tableNames,true); 
		if(closeMandDO == null)
		{
			SelectQueryImpl clsoeRuleSql = new SelectQueryImpl(Table.getTable("ChangeClosureRules"));
			clsoeRuleSql.addSelectColumn(Column.getColumn("ChangeClosureRules","*"));
			// Sorting by STAGEID and then CLOSUREID fixes the order in which each stage's fields
			// appear in getClosureRulesStageWise.
			clsoeRuleSql.addSortColumn(new SortColumn(Column.getColumn("ChangeClosureRules","STAGEID"),true));
			clsoeRuleSql.addSortColumn(new SortColumn(Column.getColumn("ChangeClosureRules","CLOSUREID"),true));
			closeMandDO = DataAccessUtil.getInstance().get(clsoeRuleSql);
			CacheUtil.addToCache("CHANGECLOSEMANDDO",closeMandDO,tableNames);
			closeMandDO = (DataObject)CacheUtil.getFromCache("CHANGECLOSEMANDDO",tableNames,true);
		}
		logger.log(Level.FINE, "getClosureRulesDO():: DO of Change closure rules: "+closeMandDO);
		return closeMandDO;
	}
	/**
	 * Lists closure rules per stage in the order of getAllStageDefinition; stages with no rules
	 * are left out.
	 */
	public JSONArray getClosureRulesStageWise() throws Exception
	{
		JSONArray closureRules = new JSONArray();
		JSONArray fieldsArray = null;
		Criteria stageCr = null;
		DataObject manDo = getClosureRulesDO();
		ReadOnlyMap idVsStageDispName = getAllStageDefinition();
		Iterator<Long> stageItr = idVsStageDispName.keySet().iterator();
		while(stageItr.hasNext())
		{
			Long stageid = stageItr.next();
			fieldsArray = new JSONArray();
			stageCr = new Criteria(Column.getColumn("ChangeClosureRules", "STAGEID"), stageid, QueryConstants.EQUAL);
			// Rows are filtered by stage from the object already read by getClosureRulesDO, so the
			// loop issues no new query per stage.
			Iterator<Row> closureFieldsItr = manDo.getRows("ChangeClosureRules", stageCr);
			while(closureFieldsItr.hasNext())
			{
				Row closureFieldsRow = closureFieldsItr.next();				
			
				String fieldname = (String)closureFieldsRow.get("COLUMNNAME");
				String displayName = (String)closureFieldsRow.get("DISPLAYNAME");
				Boolean ismandatory = (Boolean)closureFieldsRow.get("MANDATORY");
				
				JSONObject field = new JSONObject();
				field.put("fieldname", fieldname);
				field.put("displayname", displayName);
				field.put("ismandatory", ismandatory);				
				
				fieldsArray.put(field);		
			}
			if(fieldsArray.length() > 0)
			{
				String stageDisplayname = (String)idVsStageDispName.get(stageid);	
				
				JSONObject stagedetail = new JSONObject();
				// Each entry looks like
				// {"id":3,"stage_name":"Review","closure_fields":[{"fieldname":"REVIEW","displayname":"Review","ismandatory":true}]}.
				stagedetail.put("id", stageid);
				stagedetail.put("stage_name", stageDisplayname);
				stagedetail.put("closure_fields", fieldsArray);
				closureRules.put(stagedetail);
			}
		}
		logger.log(Level.FINE, "getClosureRulesStageWise():: Stage wise list of Change closure rules: "+closureRules);
		return closureRules;
	}
	
	/**
	 * For each alias in udfFieldsDO, an existing closure rule with that column gets the new
	 * display name; otherwise a non-mandatory rule is added under the Submission stage.
	 */
	public void updateUDFFieldsInChgClosureRules(DataObject udfFieldsDO) throws Exception 
	{
		logger.log(Level.FINE, "updateUDFFieldsInChgClosureRules():: DO of Change UDF Fields: "+udfFieldsDO);
		DataObject manDo = (DataObject)getClosureRulesDO().clone();
		Row closeRuleRow = null;
		ArrayList<String> udfFields = new ArrayList<String>();
		String columname=null, displayname=null;
		Iterator<Row> udfFieldsItr = udfFieldsDO.getRows("ColumnAliases");
		while(udfFieldsItr.hasNext())
		{
			Row udfField = udfFieldsItr.next();
			columname = (String) udfField.get("COLUMNNAME");
			displayname = (String) udfField.get("ALIASNAME");
			
			// The lookup is by COLUMNNAME across all stages, and the first matching rule is
			// renamed.
			closeRuleRow = manDo.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), columname, QueryConstants.EQUAL));
			if(closeRuleRow != null){
				closeRuleRow.set("DISPLAYNAME", displayname);
				manDo.updateRow(closeRuleRow);
			} 
			else {
				closeRuleRow = new Row("ChangeClosureRules");
				// getStageId runs once for each new field; if no stage is named Submission,
				// STAGEID is set to null.
				closeRuleRow.set("STAGEID", getStageId("Submission"));
				closeRuleRow.set("COLUMNNAME", columname);
				closeRuleRow.set("DISPLAYNAME", displayname);
				closeRuleRow.set("MANDATORY", false);
				manDo.addRow(closeRuleRow);
			}	
			udfFields.add(columname);
		}
		// UDF rules whose column is not in this batch are removed; with no rows, all UDF rules are.
		Criteria delCr = new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "UDF_*", QueryConstants.LIKE);
		if(udfFields.size() > 0)
		{
			delCr = delCr.and(new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), udfFields.toArray(new String[udfFields.size()]), QueryConstants.NOT_IN));
		}
		// deleteRows takes the matching rows out of the clone, and the single update below then
		// applies the renames, additions and removals together.
		manDo.deleteRows("ChangeClosureRules", delCr);
		logger.log(Level.INFO, "updateUDFFieldsInChgClosureRules():: DO of Change closure rules that is going to be updated into DB: "+manDo);
		ResourcesUtil.getInstance().update(manDo);
		
	}
	
	/**
	 * Each key is a COLUMNNAME of an existing closure rule and each value a Boolean for MANDATORY;
	 * the whole set is written in one update.
	 */
	public void updateCloseMandFields(JSONObject closureFields) throws Exception 
	{
		logger.log(Level.FINE, "updateCloseMandFields():: closureFields: "+closureFields);
		DataObject manDo = (DataObject)getClosureRulesDO().clone();
		
		String fieldname= null;
		Boolean isMandate = null;
		Row closureRuleRow = null;
		Iterator<String> closureFieldsKeys = closureFields.keys();
		while(closureFieldsKeys.hasNext())
		{
			fieldname = closureFieldsKeys.next();
			// Values must be JSON booleans; a string such as "true" fails the cast and nothing is
			// written.
			isMandate = (Boolean)closureFields.get(fieldname);
			
			closureRuleRow = manDo.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), fieldname, QueryConstants.EQUAL));
			// An unknown field name gives no row and throws here. Since the update runs only after
			// the loop, nothing is written in that case.
			closureRuleRow.set("MANDATORY", isMandate);
			manDo.updateRow(closureRuleRow);
		}
		logger.log(Level.FINE, "updateCloseMandFields():: When updating change closure rules from Admin -> DO is going to be updated into DB: "+manDo);
		ResourcesUtil.getInstance().update(manDo);	
	}
	/**
	 * Builds the closure fields that are mandatory and still unmet, keyed by stage id, e.g.
	 * {"3":{"stage_name":"Review","fields":{"REVIEW":"Review"}}}. With a changeId the template
	 * comes from the change itself. Without one it comes from templateID, or the default template
	 * when that is null too.
	 */
	public JSONObject getCloseMandFields(Long changeId,Long templateID,ArrayList mandStages) throws Exception 
	{
		logger.log(Level.FINE,"getCloseMandFields():: ChangeID: "+changeId+" TemplateID: "+templateID+" mandStages : "+mandStages);
		DataObject chgDO = null;
		if(changeId != null){
			chgDO = cmQUtil.getChangeDOWithSiteRule(changeId.toString());
			templateID = (Long)chgDO.getFirstValue("ChangeDetails","TEMPLATEID");
		} 
		else if(templateID == null){
			templateID = ChangeTemplateUtil.getInstance().getDefaultTemplateID();
		}

		// Only fields active in this template are checked, apart from the five special rules that
		// the filter below always keeps.
		ArrayList<String> templateFields = ChangeTemplateUtil.getInstance().getChangeTemplateActiveFields(templateID);
		Boolean ismandate = false;
		
		// getInstance returns this same singleton, so cu refers to the current object.
		ChangeAdminUtil cu = ChangeAdminUtil.getInstance();
		ReadOnlyMap idVsStageDispName = cu.getAllStageDefinition();
				
		DataObject manDo = getClosureRulesDO();
		
		String mandField, stage, displayname, fieldName;
		JSONObject clsMandStageMap = new JSONObject();
		
		JSONObject stageDetails = null;
		JSONObject mandFieldsMap = null;
	
		Criteria closeMandCr = new Criteria(Column.getColumn("ChangeClosureRules", "MANDATORY"), true, QueryConstants.EQUAL);
		// A null or empty mandStages means every stage; otherwise only rules whose STAGEID is in
		// the list are read.
		if(mandStages != null && mandStages.size() != 0) {
			closeMandCr = closeMandCr.and(new Criteria(Column.getColumn("ChangeClosureRules", "STAGEID"), mandStages.toArray(), QueryConstants.IN));
		}
		
		Iterator<Row> allVals = manDo.getRows("ChangeClosureRules", closeMandCr);
		Row item = null;
		while(allVals.hasNext())
		{
			// Reset for each rule so that an unmet field does not carry over to the next one.
			ismandate = false;
			item = allVals.next();
			mandField = (String)item.get("COLUMNNAME");
			stage = ((Long)item.get("STAGEID")).toString();
			displayname = (String)item.get("DISPLAYNAME");
			
			fieldName = mandField;
			// Non-UDF column names are cut before their first "ID" and lowercased to match
			// template field names, e.g. SERVICEID gives "service" and ASSETID gives "asset". UDF
			// columns keep their full name.
			if(fieldName.indexOf("UDF_") < 0 && fieldName.indexOf("ID") >= 0) {
				fieldName = fieldName.substring(0, fieldName.indexOf("ID")).toLowerCase();
			}
			/*
			 * If field is not part of change template then no need to validate that field
			 */
			if(!templateFields.contains(fieldName) && !"REVIEW".equals(mandField) && !"ROLLOUTPLAN".equals(mandField) && !"BACKOUTPLAN".equals(mandField) && !"TASKS".equals(mandField) && !"WORKLOG".equals(mandField)) {
				continue;
			}
			
			if(changeId != null)
			{
				// Review, rollout and backout plans count as unmet when their ChangeResolution
				// text is null or empty.
				if("REVIEW".equals(mandField) || "ROLLOUTPLAN".equals(mandField) || "BACKOUTPLAN".equals(mandField))
				{
					String val = (String)chgDO.getFirstValue("ChangeResolution", mandField);
					if(val == null || val.equals("")) {
						ismandate = true;
					}
				}
				else if("SERVICEID".equals(mandField))
				{
					// Service and asset count as unmet when the change has no linked rows at all.
					// Assets are checked this way only while the Assets module is enabled;
					// otherwise ASSETID falls through to the ChangeDetails null check at the end.
					if(!chgDO.containsTable("ChangeToService")) {
						ismandate = true;
					}
				}
				else if("ASSETID".equals(mandField) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))//checking No Asset Association On Closure
				{
					if(!chgDO.containsTable("ChangeToCI")) {
						ismandate = true;
					}
				}
				else if("TASKS".equals(mandField))//checking No Pending Tasks On Closure
				{
					String taskTableName = "ChangeToTaskDetails";  
					SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
					tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
					tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));
					// Inner join, so only tasks linked to this change through ChangeToTaskDetails
					// are read; any pending one makes TASKS unmet.
					Join jn = new Join("TaskDetails",taskTableName,new String [] {"TASKID"},new String []{"TASKID"}, Join.INNER_JOIN);
					tsql.addJoin(jn);
					Criteria crita = new Criteria(Column.getColumn(taskTableName,"CHANGEID"),changeId,QueryConstants.EQUAL);
					Criteria critb = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false,true);
					tsql.setCriteria(crita.and(critb));
					DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
					if(tasksDO.containsTable("TaskDetails")){
						ismandate = true;
					}
				}
				else if("WORKLOG".equals(mandField)) //checking "At least One New Worklog should be Added on Change Closure"
				{
					// The worklog rule asks WorkLogUtil whether a worklog exists for this change,
					// and the rule is unmet when none does.
					boolean isWorkLogAdded = WorkLogUtil.getInstance().isWorklogAddedForEntity("change", changeId);
					if(!isWorkLogAdded) {
						ismandate = true;
					}
					
				}  		
				else if(mandField.indexOf("UDF_") >= 0) {
					
					Object value = (Object)chgDO.getFirstValue("Change_Fields", mandField);
					// A UDF counts as unmet when it is null, when a UDF_CHAR value is blank after
					// trimming, or when a UDF_DATE value is zero or negative.
					if(value == null || (mandField.indexOf("UDF_CHAR")>=0 && (value.toString().trim()).equals("")) || (mandField.indexOf("UDF_DATE")>=0 && ((Long)value<=0l)) ) {
						ismandate = true;
					}
				}
				else 
				{
					// Any other column counts as unmet only when its ChangeDetails value is null;
					// an empty string counts as set.
					Object value = (Object)chgDO.getFirstValue("ChangeDetails", mandField);
					if(value == null){
						ismandate = true;
					}
				}
			}
			else
			{
				// Without a change there are no tasks to look at, so TASKS is never reported;
				// every other mandatory rule in scope counts as unmet.
				if("TASKS".equals(mandField))//checking No Pending Tasks On Closure
				{ 	
					continue;
				}
				ismandate = true;
			}
			
			if(ismandate)
			{
				// isNull is true while the stage key is absent, so each stage entry and its fields
				// object are created once and then filled.
				if(clsMandStageMap.isNull(stage))
				{
					stageDetails = new JSONObject();
					mandFieldsMap = new JSONObject();
				
					// The stage name is looked up by the Long form of the stage key in the
					// getAllStageDefinition map.
					stageDetails.put("stage_name", (String)idVsStageDispName.get(Long.parseLong(stage)));
					stageDetails.put("fields", mandFieldsMap);
					
					clsMandStageMap.put(stage, stageDetails);
				}
				// Later unmet fields of the same stage are added to the fields object already
				// stored under that stage.
				clsMandStageMap.getJSONObject(stage).getJSONObject("fields").put(mandField, displayname);
			}	
		}
				
		logger.log(Level.FINE, "getCloseMandFields():: Closure mandatory rules for the Change with ID "+changeId+" are: "+clsMandStageMap);
		return clsMandStageMap;
	}
	
	/**
	 * Returns the workflow name through the query helper; exceptions reach the caller.
	 */
	public String getWFName(Long wfId) throws Exception {
		return cmQUtil.getWFName(wfId);
	}
	
	/**
	 * Resolves the status notification through its "stage_status" key and fills the change
	 * placeholders and links into subject and content. It returns an empty table when the status
	 * has no notification and null on any error.
	 */
	public Hashtable getNotificationTemplateDetails(String stageID,String statusID,String changeID,String userID,String comments,Long actionTakenBy) throws Exception
	{
		logger.log(Level.FINER,"getnotificationtemplatedetails() stageid::"+stageID+" statusid::"+statusID+" changeid::"+changeID+" uid::"+userID+" comments::"+comments);
		boolean t=true;
		try {
			Hashtable tempDetails = new Hashtable();
			DataObject dObject = CMSubmission.getInstance().getChangeDO(changeID);
			String id = stageID+"_"+statusID;
			ChangeAdminUtil adm = ChangeAdminUtil.getInstance();
			TreeMap detailsMap=adm.getAllStageVsStatusDetails();
			// A stage_status key missing from the map throws on the next line, and the catch
			// returns null.
			TreeMap statusdetails =(TreeMap)detailsMap.get(id);
			Long notifyId = null;
			if(statusdetails.get("notifyid") != null && statusdetails.get("notifyid") != "")
			{
				notifyId =  new Long(statusdetails.get("notifyid").toString());
			}
			String subject = "";
			String content = "";
			if(notifyId != null){
				// Subject and content are fetched by content id, and their placeholders are filled
				// from the change with the comments and the actor. replaceLink then builds the
				// returned table from both.
				subject = nParser.getSubjectConfiguration(notifyId);
				content = nParser.getContentConfiguration(notifyId);
				subject = ChangeManagementUtil.getInstance().getReplacedString(subject,dObject,nUtil.getReplaceListForChange(),comments,actionTakenBy);
				content = ChangeManagementUtil.getInstance().getReplacedString(content,dObject,nUtil.getReplaceListForChange(),comments,actionTakenBy);
				// userID and changeID are parsed as numbers here, so non-numeric text ends in the
				// null return.
				tempDetails = ChangeManagementUtil.getInstance().replaceLink(subject, content,new Long(userID),new Long(changeID));
			}
			logger.log(Level.FINER,"getnotificationtemplatedetails() tempdetails::"+tempDetails);	
			return tempDetails;
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Hands the status mapping to the cross-query helper; exceptions reach the caller.
	 */
	public void migratetoNewStatus(LinkedHashMap newStatusMap) throws Exception {
		cmCQUtil.migratetoNewStatus(newStatusMap);
	}

	/**
	 * Adds one row to the table named in detailsMap. The module decides the extra columns and
	 * which generated key is returned: WFSTAGEID for changestage, RISKID for risk, ID otherwise.
	 */
	public Long addCommonListValues(HashMap detailsMap) throws Exception{
		try 
		{
			logger.log(Level.FINER, "addcommonlistvalues() detailsmap::"+detailsMap);
			String name = (String)detailsMap.get("name");
			String description =(String)detailsMap.get("description");
			String mode =(String)detailsMap.get("mode");
			Long id = null;
			String usertype = (String)detailsMap.get("usertype");
			String module = (String)detailsMap.get("module");
			Boolean isEmergency=false;
			Boolean isDefault=false;
			//---------------
			String tableName = (String)detailsMap.get("tablename");
			DataObject newDO = rUtil.constructDataObject();
			DataObject dobj=null;
			Row row = new Row(tableName);
			row.set("NAME",name);
			row.set("DESCRIPTION",description);
			if((module != null) && (module.equals("changeworkflow")))
			{
				// For workflows, isemergency and isdefault must both be present, because unboxing
				// a null isdefault throws.
				isEmergency = (Boolean)detailsMap.get("isemergency");
				isDefault=(Boolean)detailsMap.get("isdefault");
				row.set("ISEMERGENCY",isEmergency);
				// A new default workflow clears the previous default; that row is written only
				// after the new row has been added.
				if(isDefault)
				{
					Criteria newcr1 = new Criteria(Column.getColumn(tableName, "ISDEFAULT"), Boolean.TRUE ,QueryConstants.EQUAL);
					dobj = DataAccessUtil.getInstance().get(tableName,newcr1);
					Row row1 = dobj.getRow(tableName,newcr1);
					if(row1!= null)
					{
						row1.set("ISDEFAULT",false);
						dobj.updateRow(row1);
					}
					row.set("ISDEFAULT",isDefault);
				}
			}
			if((module != null) && (module.equals("changeroles") || module.equals("changestage")))
			{
				row.set("DISPLAYNAME",name);
				if(module.equals("changeroles")){
					row.set("USERTYPE",usertype);
				}
				// no need to set the display name in changewf and change category.
			}
			newDO.addRow(row);
			logger.log(Level.FINER, "addcommonlistvalues() newdo::"+newDO);
			// The new row is added first, so if that add throws, the old default is never cleared.
			rUtil.add(newDO);
			if(dobj != null) //updating value of default
			{
				rUtil.update(dobj);
			}
			// module must be non-null by this point, since equals is called on it without a check.
			if(module.equals("changestage"))
				id = (Long)row.get("WFSTAGEID");
			else if(module.equals("risk"))
				id = (Long)row.get("RISKID");
			else
				id = (Long)row.get("ID");
			// A new role gets one ChangeRolesVsStages row per stage. Each permission is true when
			// the stage id string appears in the matching view_id, edit_id or approve_id value.
			if((module != null) && (module.equals("changeroles")))
			{
				String viewid = (String)detailsMap.get("view_id");
				String editid = (String)detailsMap.get("edit_id");
				String approveid = (String)detailsMap.get("approve_id");
				
				DataObject rvsstageDO = rUtil.constructDataObject();
				Map map = getAllStageDefinition();		
				Iterator itr = map.entrySet().iterator();
				while(itr.hasNext()) {
					Row rvsstageRow = new Row("ChangeRolesVsStages");
					Map.Entry me = (Map.Entry)itr.next();
					Long stageid = (Long)me.getKey();
					String stageStr = me.getKey().toString();
					rvsstageRow.set("ROLEID",id);
					rvsstageRow.set("STAGEID",stageid);
					// containsStageId matches whole numbers only; for example, stage "1" is found
					// in "1,12" but not in "12,21".
					if(containsStageId(editid, stageStr))
					rvsstageRow.set("EDITPERMISSION",true);
					else
					rvsstageRow.set("EDITPERMISSION",false);
					if(containsStageId(viewid, stageStr))
					rvsstageRow.set("VIEWPERMISSION",true);
					else
					rvsstageRow.set("VIEWPERMISSION",false);
					if(containsStageId(approveid, stageStr))
					rvsstageRow.set("APPROVEPERMISSION",true);
					else
					rvsstageRow.set("APPROVEPERMISSION",false);
					rvsstageDO.addRow(rvsstageRow);
				}
				logger.log(Level.FINER, "addcommonlistvalues() rvsstagedo::"+rvsstageDO);
				rUtil.add(rvsstageDO);
			}
			// A new workflow first gets its actions rows, then its optional attachment, both keyed
			// by the new id.
			if((module != null) && (module.equals("changeworkflow")))
			{
			//populating values into actions table
				updateActionsTable(id);
				
				if(detailsMap.get("attname")!=null)
				{
					String attName = (String)detailsMap.get("attname");
					String attPath = (String)detailsMap.get("attpath");
					String attSize = (String)detailsMap.get("attsize");
					Long userId = HdServiceDeskUtil.getInstance().getUserId();			
					
					// The attachment is filed under the "ChangeWF" type against the new workflow
					// id, with the current user and time.
					AttachmentUtil.getInstance().addAttachments(attName, attSize+"", "ChangeWF", userId, new Long(id.longValue()), System.currentTimeMillis(), null);
				}
			}
			return id;
		}
		catch(Exception e) {
			e.printStackTrace();
			// The stack trace is printed, and the exception is rethrown; nothing here is
			// transactional, so rows already added stay.
			throw e;
		}
	}
	
	/**
	 * Edits one common-list row found by tablename, columnname and id. Returns a map holding
	 * "internalname", which stays "" for modules other than changeroles and changestage, and
	 * "isprominent".
	 */
	public HashMap editCommonListValues(HashMap detailsMap)throws Exception{
		try{
			logger.log(Level.FINER, "editcommonlistvalues() detailsmap::"+detailsMap);
		String tableName = (String)detailsMap.get("tablename");
		// id arrives as a string and is parsed first, so a non-numeric id throws before any read.
		Long id = new Long((String)detailsMap.get("id"));
		String columnname = (String)detailsMap.get("columnname");
		String module = (String)detailsMap.get("module");
		String name = (String)detailsMap.get("name");
		String description = (String)detailsMap.get("description");

		//Stage cannot be deleted once set; error code 50003 is thrown for it.
		Boolean isdeleted = (Boolean)detailsMap.get("isdeleted");
			if(isdeleted == null){
				isdeleted=false;
			}
		// Stages can never be marked deleted here; the request fails with 50003 before anything is
		// read.
		if((module != null) && (module.equals("changestage"))){
			if(isdeleted != null && isdeleted){
				ServiceDeskException sdException = new ServiceDeskException();
				sdException.setErrorCode(50003);
				throw(sdException);
			}
		}

		DataObject dobj=null;
		// columnname names the key column, so this reads the row whose key equals id.
		Criteria newcr = new Criteria(Column.getColumn(tableName, columnname), id ,QueryConstants.EQUAL);
		DataObject newDO = DataAccessUtil.getInstance().get(tableName,newcr);
		Row row = newDO.getRow(tableName,newcr);
		String existDispName=null;
		// The old display name is captured before it is overwritten, so the report-column rename
		// further down can still match it.
		if(tableName.equalsIgnoreCase("CHANGEROLES")){
			existDispName = (String)row.get("DISPLAYNAME");
		}
		String internalName="";
		// isprominent starts as false and is replaced from the row only for roles other than
		// ChangeManager, further down.
		Boolean isprominent=false;
		if(row != null)
		{
			// Roles and stages change only DISPLAYNAME and keep NAME as their internal name; other
			// modules rename NAME.
			if((module != null) &&((module.equals("changeroles"))||(module.equals("changestage")))){
				row.set("DISPLAYNAME",name);	
				internalName = row.get("NAME").toString();
			}else
			row.set("NAME",name);

			row.set("DESCRIPTION",description);
			// ISDELETED is written only when false, so an edit can restore a deleted row but never
			// delete one.
			if(!isdeleted){
			row.set("ISDELETED",isdeleted);
			}
			if((module != null) && (module.equals("changeworkflow")))
			{
				Boolean isEmergency = (Boolean)detailsMap.get("isemergency");
				Boolean isDefault=(Boolean)detailsMap.get("isdefault");
				row.set("ISEMERGENCY",isEmergency);
				// For workflows, isdefault must be present, because unboxing a null here throws.
				if(isDefault)
				{
					// The current default is cleared, excluding this row itself, so at most one
					// workflow stays default after the update.
					Criteria newcr1 = new Criteria(Column.getColumn(tableName, "ISDEFAULT"), Boolean.TRUE ,QueryConstants.EQUAL);
					newcr1 = newcr1.and(new Criteria(Column.getColumn(tableName, "ID"), id ,QueryConstants.NOT_EQUAL));
					dobj = DataAccessUtil.getInstance().get(tableName,newcr1);
					Row row1 = dobj.getRow(tableName,newcr1);
					if(row1!= null)
					{
						row1.set("ISDEFAULT",false);
						dobj.updateRow(row1);
					}
					logger.log(Level.FINER, "editcommonlistvalues() dobj::"+dobj);
					row.set("ISDEFAULT",isDefault);
				}
				
				//Calling Method for Storing Attachment
				if(detailsMap.get("attname")!=null)
				{
					String attName = (String)detailsMap.get("attname");
					String attSize = (String)detailsMap.get("attsize");
					Long userId = HdServiceDeskUtil.getInstance().getUserId();
					AttachmentUtil.getInstance().addAttachments(attName, attSize+"", "ChangeWF", userId, id, System.currentTimeMillis(), null);
				}
			}
			if((module != null) && (module.equals("changeroles")))
			{
				//User type is changed only for custom roles and not for inbuilt roles
				if(!internalName.equals("ChangeOwner") && !internalName.equalsIgnoreCase("ChangeManager") && !internalName.equals("ChangeRequester") && !internalName.equals("CAB")){
				 String usertype = (String)detailsMap.get("usertype");
				 	// User types SDCM and COTECH are never assigned through an edit; any other
				 	// value replaces USERTYPE.
				 	if(!usertype.equals("SDCM") && !usertype.equals("COTECH")){
						row.set("USERTYPE",usertype);
					}
				}
			}
		}
		HashMap map = new HashMap();
		map.put("internalname",internalName);
		map.put("isprominent",isprominent);
		// The edited row is written only after the result map is filled; for roles the map's
		// isprominent value is replaced below.
		newDO.updateRow(row);
		rUtil.update(newDO);
		if(dobj != null) //updating value of default
		{
			rUtil.update(dobj);
		}
		//to update values in ChangeRolesVsStages table
		if((module != null) && (module.equals("changeroles")) && (!internalName.equalsIgnoreCase("ChangeManager")) )
		{
			isprominent = Boolean.valueOf(row.get("ISPROMINENT").toString());
			map.put("isprominent",isprominent);
			String viewid = (String)detailsMap.get("view_id");
			String editid = (String)detailsMap.get("edit_id");
			String approveid = (String)detailsMap.get("approve_id");
			
			Criteria maincr = new Criteria(Column.getColumn("ChangeRolesVsStages", "ROLEID"), id ,QueryConstants.EQUAL);		
			Map stmap = getAllStageDefinition();		
			Iterator itr = stmap.entrySet().iterator();
			while(itr.hasNext())
			{
				Map.Entry me = (Map.Entry)itr.next();
				String stageid = me.getKey().toString();
				// crit narrows the read to this role and stage, so roleDO holds only that pair,
				// and looking it up with maincr finds the same row.
				Criteria crit = maincr.and(new Criteria(Column.getColumn("ChangeRolesVsStages", "STAGEID"), stageid ,QueryConstants.EQUAL));
				DataObject roleDO = DataAccessUtil.getInstance().get("ChangeRolesVsStages", crit);
				Row row1 = roleDO.getRow("ChangeRolesVsStages",maincr);											
				// Stages that have no row for this role are skipped rather than created.
				if(row1!= null)
				{		
					 if(containsStageId(editid, stageid))
						row1.set("EDITPERMISSION",true);
					else
						row1.set("EDITPERMISSION",false);
					if(containsStageId(viewid, stageid))
						row1.set("VIEWPERMISSION",true);
					else
						row1.set("VIEWPERMISSION",false);
					if(containsStageId(approveid, stageid))
						row1.set("APPROVEPERMISSION",true);
					else
						row1.set("APPROVEPERMISSION",false);
					roleDO.updateRow(row1);
					// Each stage row is written with its own update call.
					rUtil.update(roleDO);
					logger.log(Level.FINER, "editcommonlistvalues() rolesdo::"+roleDO);
				}
			}			
		
			String roleName = row.get("NAME").toString();
			// Renaming an inbuilt role also renames its report column. The match is on the old
			// display name or on that role's resource key; for ChangeManager it is further limited
			// to the FIRST_NAME column.
			if(!name.equals(existDispName) && (roleName.equals("ChangeManager") || roleName.equals("ChangeOwner") || roleName.equals("ChangeRequester"))){
				Criteria rpCri = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),existDispName,QueryConstants.EQUAL);
				if(roleName.equals("ChangeRequester")){
					rpCri = rpCri.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"sdp.change.rfc.changerequester",QueryConstants.EQUAL));			
				}else if(roleName.equals("ChangeOwner")){
					rpCri = rpCri.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"sdp.change.rfc.changeowner",QueryConstants.EQUAL));
				}else if (roleName.equals("ChangeManager")){
					rpCri = rpCri.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"),"sdp.admin.changemanager",QueryConstants.EQUAL));
					rpCri = rpCri.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"),"FIRST_NAME",QueryConstants.EQUAL));
				}
				DataObject reportObj = DataAccessUtil.getInstance().get("ReportColumnDetails",rpCri);
				// Only the first matching report column is renamed; the update call runs whether
				// or not a row matched.
				if(!reportObj.isEmpty()){
					Row reportRow = reportObj.getRow("ReportColumnDetails");
					reportRow.set("DISPLAY_NAME",name);
					reportObj.updateRow(reportRow);
				}
				logger.log(Level.FINER, "editcommonlistvalues() reportobj::"+reportObj);
				rUtil.update(reportObj);
			}	
		}
		return map;
	}
	catch(Exception e){
		e.printStackTrace();
		throw e;
	}
	}

	/**
	 * Deletes one common-list row chosen by tablename, col and id. Roles are limited to
	 * non-prominent rows and workflows to non-default rows, and an empty match for those two
	 * modules throws before anything is deleted.
	 */
	public void deleteCommonListValues(HashMap detailsMap) throws Exception{
		logger.log(Level.FINER,"deletecommonlistvalues() detailsmap::"+detailsMap);
		Boolean isChangeApprover = (Boolean)detailsMap.get("ischangeapprover");
		String tableName = (String)detailsMap.get("tablename");
		String col = (String)detailsMap.get("col");
		String id = (String)detailsMap.get("id");
		String module = (String)detailsMap.get("module");
		Criteria delCriteria = new Criteria(Column.getColumn(tableName, col), id, QueryConstants.EQUAL);
		if((module != null) && module.equalsIgnoreCase("changeroles")){
			delCriteria = delCriteria.and(new Criteria(Column.getColumn(tableName, "ISPROMINENT"), false, QueryConstants.EQUAL));
		}else if((module != null) && module.equalsIgnoreCase("changeworkflow")){
			delCriteria = delCriteria.and(new Criteria(Column.getColumn(tableName, "ISDEFAULT"), false, QueryConstants.EQUAL));
		}
		logger.log(Level.FINER, "deletecommonlistvalues() delcri::"+delCriteria);
		DataObject delDO = DataAccessUtil.getInstance().get(tableName, delCriteria);
		// For other modules an empty match is not an error, and the delete simply removes nothing.
		if(delDO.isEmpty())
		{
			if((module != null) && module.equalsIgnoreCase("changeroles")){
				throw new Exception("Invalid/Prominent roleID provided for delete");
			}
			else if((module != null) && module.equalsIgnoreCase("changeworkflow")){
				throw new Exception("Default workflow can not be deleted");
			}
		}
	
		try
		{ 
			// isChangeApprover must be non-null. For the approver role a DataAccessException is
			// thrown on purpose so it takes the soft-delete path below instead of being removed.
			if(isChangeApprover){
				throw new DataAccessException("Not able to delete change approver role");
			}
			ResourcesUtil.getInstance().delete(delCriteria);
		}
		catch(DataAccessException dae)
		{
			// Any DataAccessException from the delete, not only the approver case, leads to the
			// row being marked ISDELETED before the exception is rethrown.
			logger.log(Level.INFO, "DAE while deleting "+detailsMap.get("task")+". Setting it to DELETED state");

			Row delRow = delDO.getRow(tableName);
			if(delRow != null)
			{
				delRow.set("ISDELETED", true);
				logger.log(Level.FINER, "deletecommonlistvalues() row::"+delRow);
				delDO.updateRow(delRow);
				ResourcesUtil.getInstance().update(delDO);
				if((module != null) && module.equalsIgnoreCase("changeworkflow"))
					{
					// For a workflow, resetWFInTemplates is then called with its id.
					chgTpltUtil.resetWFInTemplates(id);
					}
			}
			// The caller still receives the exception even after the soft delete has been written.
			throw dae;			
		} 
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}		
	}
	
	/**
	 * Returns the id from the query helper; a failure prints the stack trace and is rethrown.
	 */
	public Long addAndConfigureWorkflow(HashMap detailsMap) throws Exception
	{
		try
		{
			Long id = cmQUtil.addAndConfigureWorkflow(detailsMap);
			return id;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * The details map goes to the query helper as given; errors are printed and rethrown.
	 */
	public void updateAndConfigureWorkflow(HashMap detailsMap) throws Exception
	{
		try 
		{
			cmQUtil.updateAndConfigureWorkflow(detailsMap);
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * The config type and ids go straight to the query helper; exceptions reach the caller.
	 */
	public String deleteColorCodeConfiguration(String configType,String [] configIds) throws Exception{
			return cmQUtil.deleteColorCodeConfiguration(configType,configIds);
	}
		

	/**
	 * Returns the DataObject the helper added for this config type; no catch here.
	 */
	public DataObject addColorCodeConfiguration(String configType,HashMap requestMap) throws Exception{
			return cmQUtil.addColorCodeConfiguration(configType,requestMap);
	}
	
	/**
	 * Returns the DataObject the helper updated; no catch here.
	 */
	public DataObject updateColorCodeConfiguration(String configType,HashMap requestMap) throws Exception{
			return cmQUtil.updateColorCodeConfiguration(configType,requestMap);
	}
	
	/**
	 * The key, user id and change id are passed through as strings; exceptions reach the caller.
	 */
	public Boolean checkKeyWithUserid(String authkey,String userid,String changeid) throws Exception{
			return cmQUtil.checkKeyWithUserid(authkey,userid,changeid);
	}
	
	/**
	 * Returns the helper's key for this user and change, with no catch.
	 */
	public String getUserKeyForGivenChange(Long userId,Long changeId) throws Exception{
			return cmQUtil.getUserKeyForGivenChange(userId,changeId);
	}
	
	/**
	 * Asks ServiceDeskUtil rather than the change query helper.
	 */
	public Boolean isPre9Setup() throws Exception{
		return ServiceDeskUtil.getInstance().isPre9Setup();
	}

	/**
	 * Pass-through to the query helper with no catch.
	 */
	public Boolean isMigrateStatusEnabled() throws Exception{
		return cmQUtil.isMigrateStatusEnabled();
	}

	/**
	 * Returns the helper's string result for the new stage and status name; exceptions reach the
	 * caller.
	 */
	public String saveNewStatusForOldStatus(String newStageId,String newStatusName) throws Exception{
		return cmQUtil.saveNewStatusForOldStatus(newStageId,newStatusName);
	}
	
	/**
	 * Hands the change id, id, modified time and field name to the helper unchanged.
	 */
	public void saveDTSpotEdit(Long changeId,Long dtId,Long modifiedDate,String field) throws Exception{
		cmQUtil.saveDTSpotEdit(changeId,dtId,modifiedDate,field);
	}

	/**
	 * attId stays a string and goes to the query helper.
	 */
	public void deleteChangeWFAttchment(String attId) throws Exception{
		cmQUtil.deleteChangeWFAttchment(attId);
	}

	/**
	 * Uses the cross-query helper; exceptions reach the caller.
	 */
	public ReadOnlyMap getChangeWFAttachmentMap() throws Exception{
		return cmCQUtil.getChangeWFAttachmentMap();
	}
	
	
	/**
	 * True when stageId occurs in ids as a whole number, not as part of a longer number.
	 */
	private static boolean containsStageId(String ids, String stageId)
	{
		// ids must be non-null. For example, with ids "12,1" and stageId "1", the hit at index 0
		// is followed by '2', so the search resumes and finds the "1" at index 3, which follows
		// ',' and ends the string.
		int from = ids.indexOf(stageId);
		while(from != -1)
		{
			int end = from + stageId.length();
			boolean startOk = from == 0 || !Character.isDigit(ids.charAt(from - 1));
			boolean endOk = end == ids.length() || !Character.isDigit(ids.charAt(end));
			if(startOk && endOk)
			{
				return true;
			}
			// Restarting one character after the last hit means no later occurrence is skipped.
			from = ids.indexOf(stageId, from + 1);
		}
		return false;
	}

	/**
	 * id is a "stage_status" key that must exist in getAllStageVsStatusDetails. Prominent statuses
	 * and the Submission/Requested status are protected, and both cases throw 50004.
	 */
	private void checkProminentStatus(String id) throws Exception
	{
		ChangeAdminUtil adm = ChangeAdminUtil.getInstance();
		TreeMap detailsMap=adm.getAllStageVsStatusDetails();
		TreeMap statusdetails =(TreeMap)detailsMap.get(id);
		// The prominence flag is compared as text, so only the exact string "true" blocks the
		// change.
		String isprominent = statusdetails.get("isprominent").toString();
		if(isprominent != null && isprominent != "" && isprominent.equals("true"))
		{
			ServiceDeskException sdException = new ServiceDeskException();
			sdException.setErrorCode(50004);
			throw(sdException);
		}
		String stageName = statusdetails.get("currentstagename").toString();
		String status_name = statusdetails.get("currentstatusname").toString();
		// Both names must match exactly, case included, for the Submission/Requested protection to
		// apply.
		if(stageName != null && stageName != "" && stageName.equals("Submission")&&
		 status_name != null && status_name != ""  && status_name.equals("Requested")) 
		{
			ServiceDeskException sdException = new ServiceDeskException();
			sdException.setErrorCode(50004);
			throw(sdException);
		}

	}
	
}
