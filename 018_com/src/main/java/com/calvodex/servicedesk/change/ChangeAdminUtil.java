/*
 * Serves the change-management admin screens as a singleton facade over CMQueryUtil and
 * CMCrossQueryUtil. Most methods pass their arguments straight to one of those helpers and add a
 * logging policy: many log the failure and return null, and some print or log it and rethrow. The
 * private constructor fills the shared static helper fields and resolves the completed and
 * canceled status ids of the "Close" stage, so getInstance must run before any static or instance
 * method here uses those fields. A few methods do their own work: they build stage/status JSON
 * models and an HTML stage-status picker, manage change closure rules through a cached DataObject
 * written back with ResourcesUtil, fill notification templates, and fall back to a soft delete for
 * common list values.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.net.URLEncoder;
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
     * Created lazily on the first getInstance call and returned by every later call.
     */
    private static ChangeAdminUtil caUtil=null;
    
private static ChangeManagementUtil cmUtil = null;

    private static Logger logger = Logger.getLogger(ChangeAdminUtil.class.getName());
    public static ThreadLocal<HashMap> thLocalRef = new ThreadLocal<HashMap>();
    
    /**
     * These helper references are static but are only assigned by the private constructor, so they
     * stay null until getInstance has run once; static methods such as getAllChangeTypeDefinition
     * read cmQUtil directly and depend on that.
     */
    public static CMQueryUtil cmQUtil=null;
    public static CMCrossQueryUtil cmCQUtil=null;
    public static ChangeTemplateUtil chgTpltUtil=null;
    public static NotificationStringParser nParser=null;
    public static NotificationFactory notifFac=null;
    public static NotificationUtil nUtil=null;
    
    public static final String CHANGEAPPROVER = "ChangeApprover";
    public static final String CHANGEMANAGER = "ChangeManager";
    public static final String CHANGEOWNER = "ChangeOwner";
    public static final String CHANGEREQUESTER = "ChangeRequester";
    public static final String CAB="CAB";
    /**
     * Resolved once at construction by looking up the stage named "Close" and then its status by
     * exact name; each stays null if the stage or status is not found, because getStatusId returns
     * null both on no match and on failure.
     */
    public static Long completedID = null;
    public static Long canceledID = null;
    
    /**
     * The helper fields must be assigned before the two status lookups at the end, because
     * getStageId and getStatusId reach the database through cmQUtil; swapping the order would make
     * both lookups fail.
     */
    private ChangeAdminUtil() throws Exception
    	{
    	cmQUtil=CMQueryUtil.getInstance();
    	cmCQUtil=CMCrossQueryUtil.getInstance();
    	chgTpltUtil=ChangeTemplateUtil.getInstance();
    	notifFac=NotificationFactory.getInstance();
    	nParser=NotificationStringParser.getInstance();
    	nUtil=NotificationUtil.getInstance();
        completedID = getStatusId(getStageId("Close"), "Completed");
        canceledID = getStatusId(getStageId("Close"), "Canceled");
    	}
    
    /**
     * There is no locking around the null check, so the first call builds the instance and runs
     * the constructor's lookups; any exception from the constructor propagates and leaves caUtil
     * null, so the next call tries again.
     */
    public static ChangeAdminUtil getInstance() throws Exception
    	{
    	logger.entering("ChangeAdminUtil", "getInstance()");
    	if(caUtil==null){
    	caUtil=new ChangeAdminUtil();	
    	}
    	logger.exiting("ChangeAdminUtil", "getInstance()");
    	return caUtil;
    	}
    
   // Add CAB 
    public DataObject addCAB(HashMap keyVals) throws Exception
    	{
    	// Persistence is entirely inside CMQueryUtil; the resulting DataObject is logged at FINE
    	// and returned to the caller unchanged.
    	DataObject cabDO=cmQUtil.addCABInfo(keyVals);
    	logger.log(Level.FINE, "DO in addCAB:"+cabDO);
    	return cabDO;
    	}
    
   // Update CAB
    public DataObject updateCAB(HashMap keyVals) throws Exception
    	{
    	// Same flow as addCAB, but through updateCABInfo; exceptions propagate to the caller
    	// rather than being turned into null.
    	DataObject cabDO=cmQUtil.updateCABInfo(keyVals);
    	logger.log(Level.FINE, "DO in updateCAB:"+cabDO);
    	return cabDO;
    	}
    
    //Delete CAB 
    public void deleteCAB(String cabids[]) throws Exception
    	{
    	// The id array is handed over as is; no checks on empty or duplicate ids are made at this
    	// level.
    	cmQUtil.deleteCAB(cabids);
    	}
    
  //Get all CAB
    public HashMap<Long,LinkedHashMap> getAllCAB() throws Exception
    	{
    	// Unlike most readers in this class, no try/catch is used here, so query failures reach
    	// the caller.
    	return (cmQUtil.getAllCAB());
    	}
    
    // get all cab members 
    public HashMap<Long,String> getAllCABMembers() throws Exception
    	{
    	// Builds a member id to first-name map from one DataObject that carries both CABMembers
    	// and AaaUser rows; each member's name is taken from the AaaUser row in that same object
    	// whose USER_ID matches, so no extra query runs per member.
    	HashMap<Long,String> cabMembers = new HashMap<Long,String>();
    	DataObject chgCABDO = cmQUtil.getAllCABDO();
    	// When no CAB has members, the table is absent and the empty map is returned.
    	if(chgCABDO.containsTable("CABMembers")){
            Iterator<Row> cabMembersItr = chgCABDO.getRows("CABMembers");
            while(cabMembersItr.hasNext())
            	{
                Row cabMember = cabMembersItr.next();
                Long memberId = (Long)cabMember.get("USERID");
                Criteria cr = new Criteria(Column.getColumn("AaaUser", "USER_ID"), memberId, 0);
                String memberName = (String)chgCABDO.getRow("AaaUser", cr).get("FIRST_NAME");
                // A user who sits on several CABs appears once, because later puts with the same
                // id overwrite the earlier entry with the same name.
                cabMembers.put(memberId, memberName);
              	}
          	}
    	return cabMembers;
    	}
    
    //get all reason for change details
    public ReadOnlyMap<Long,String> getAllReasonForChangeDetails()throws Exception
    	{
    	// From here on most readers follow one policy: any failure is logged at SEVERE and null is
    	// returned, so callers must null-check even though the signature declares Exception.
    	try{
    		return cmQUtil.getAllReasonForChangeDetails();
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting all reasonforchange details: ", e.getMessage());
    		return null;
    		}
    	}
    
    public ReadOnlyMap<Long,String> getActiveReasonForChangeDetails(Long reasonID)throws Exception
	{
	try{
		return cmQUtil.getActiveReasonForChangeDetails(reasonID);
		}
	catch(Exception e){
		logger.log(Level.SEVERE, " Exception getting active reasonforchange details: ", e.getMessage());
		return null;
		}
	}
    
    /**
     * Asks the query helper for active risks without giving a current id; failures only print a
     * stack trace and yield null.
     */
    public ReadOnlyMap<Long,String> getActiveRiskDetails()throws Exception
		{
		try{
			return cmQUtil.getActiveRiskDetails(null);
			}
		catch(Exception e){
			e.printStackTrace();
			return null;
			}
    	}
    
    public ReadOnlyMap<Long,String> getAllRiskDetails()throws Exception
		{
		try{
			return cmQUtil.getAllRiskDetails();
			}
		catch(Exception e){
			e.printStackTrace();
			return null;
			}
		}
    
    //get Details from workflow configuration
    public TreeMap getWorkflowConfigurationDetails(Long wfid,Long stageid,Boolean selectAll)throws Exception
    	{
    	try{
    		// The selectAll flag and both ids are passed through; the TreeMap is returned as built
    		// by the helper.
    		TreeMap hash=cmQUtil.getWFConfigurationDetails(wfid, stageid, selectAll);
    		logger.log(Level.FINER, "TreeMap in getWorkflowConfigurationDetails:", hash);
    	   	return hash;
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting wf configuration details: ", e.getMessage());
    		return null;
    		}
    	}
    
  //get All StageVs status details
    public TreeMap getAllStageVsStatusDetails() throws Exception
    	{
    	try{
    		TreeMap map=cmQUtil.getAllStageVsStatusDetails();
           return map;	
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting all stagevs status details: ", e.getMessage());
    		return null;
    		
    		}
    	}
    
  //get stage details
    public TreeMap getStageDetails() throws Exception
    	{
    	try{
    		
    		// Copies the stage definitions into a TreeMap so callers get a mutable map ordered by
    		// key; if the helper returns null the copy constructor throws and the catch turns that
    		// into null.
    		TreeMap map=new TreeMap(cmQUtil.getAllStageDefinition());
    	
          return map;	
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting stage details: ", e.getMessage());
    		return null;
    		}
    	}
    
    
    //get defaultwfname
    public String getDefaultWFName()throws Exception
    	{
    	try{
    		return cmQUtil.getDefaultWFName();
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting default wfname: ", e.getMessage());
    		return null;
    		}
    	}
    
    /**
     * Chains two lookups: the default workflow's name, then the id for that name; each step
     * already swallows its own failure, so a null name from the first step is passed to the second
     * as it is.
     */
    public Long getDefaultWFID() throws Exception{
    	try{
    		String defaultWF=getDefaultWFName();
    		return getDefaultWorkFlowID(defaultWF);
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting default wfid: ", e.getMessage());
    		return null;
    		}
    	}
    
  //get workflow id from its name. 
    public Long getDefaultWorkFlowID(String wfname) throws Exception
		{
		try{
			return cmQUtil.getDefaultWorkFlowID(wfname);
			}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting default workflow id: ", e.getMessage());
			return null;
			}
		}
    
  //get workflowname from workflow id .
    public String getWorkFlowName (String wId) throws Exception{
        try{
            return cmQUtil.getWorkflowName(wId);
            }
        catch(Exception e){
            logger.log(Level.SEVERE, " Exception getting workflow name: ", e.getMessage());
            return null;
            }
        }
    
/**
 * Resolves the default workflow first and then reuses the id-based overload, so a failed default
 * lookup reaches the helper as a null workflow id.
 */
public HashMap getStageAndStatusDetails()throws Exception{

Long wfid = getDefaultWFID();
	return getStageAndStatusDetails(wfid);

}


    public HashMap getStageAndStatusDetails(Long wfID) throws Exception
		{
		try{
			return (cmQUtil.getStageStatusDetailsforBuffer(wfID));
			}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting stageandstatusdetails: ", e.getMessage());
			return null;
			}
		}
    
  //save wf status configy details
    public Boolean saveWFStatusDetails(String wfid,String ctstatusid,String ntstageid,String ntstatusid,String notify_current,String notify_next)throws Exception
    	{
    	try{
    		// All six values arrive as strings straight from the admin form and are converted, if
    		// at all, inside CMQueryUtil; a failure yields null rather than false.
    		return cmQUtil.saveWFStatusDetails(wfid,ctstatusid,ntstageid,ntstatusid,notify_current,notify_next);
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception while saving wf status details: ", e.getMessage());
    		return null;
    		}
    	
    	
    	}
  //get All the workflows
    public ReadOnlyMap<Long,String> getAllWorkFlows() throws Exception
    	{
    	try{
    		return cmQUtil.getAllWorkflows();
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting all workflows: ", e.getMessage());
    		return null;
    		}
    	
    	}
    
  //get All the workflows with their full info
    public HashMap<Long,HashMap> getWorkFlowsFullInfo() throws Exception
    	{
    	try{
    		return cmQUtil.getWorkflowsFullInfo();
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting all workflows default value: ", e.getMessage());
    		return null;
    		}
    	
    	}
    
  //get All the emergency workflows
    public ReadOnlyMap<Long,String> getAllEmergencyWorkFlows() throws Exception
    	{
    	try{
    		return cmQUtil.getAllEmergencyWorkflows();
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting all emergency workflows: ", e.getMessage());
    		return null;
    		}
    	
    	}
    
  //get active workflows
    public ReadOnlyMap<Long,String> getActiveWorkFlows(Long wfId) throws Exception
    	{
    	try{
    		return cmQUtil.getActiveWorkflows(wfId);
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception in getting active workflows: ", e.getMessage());
    		return null;
    		}
    	
    	}
    
  //get active emergency workflows
    public ReadOnlyMap<Long,String> getActiveEmergencyWorkFlows(Long wfId) throws Exception
    	{
    	try{
    		return cmQUtil.getActiveEmergencyWorkflows(wfId);
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception in getting active emergency workflows: ", e.getMessage());
    		return null;
    		}
    	
    	}
    
  //get all stage definition
    public ReadOnlyMap getAllStageDefinition() throws Exception
		{
		try{
			return cmQUtil.getAllStageDefinition();
			}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all stage definition: ", e.getMessage());
			return null;
			}
		
		}
    
  //get active stage definition
    public ReadOnlyMap getActiveStageDefinition(Long stageID) throws Exception
    	{
    	try{
    		return cmQUtil.getActiveStageDefinition(stageID);
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting active stage definition: ", e.getMessage());
    		return null;
    		}
	
    	}
    
  //getallstatusdef
    public ReadOnlyMap getAllStatusDefinition() throws Exception
    	{
    	try{
    		return cmQUtil.getAllStatusDefinition();
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting all status definition: ", e.getMessage());
    		return null;
    		}
	
    	}
    
   //getallstatusidwithname 
    public ReadOnlyMap getAllStatusIdWithName()throws Exception
		{
		try{
			return cmQUtil.getAllStatusIdWithName();
			}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all statusid with name: ", e.getMessage());
			return null;
			}
		
		}
    
  //get active status definition
    public ReadOnlyMap getActiveStatusDefinition(Long statusID) throws Exception
    	{
    	try{
    		return cmQUtil.getActiveStatusDefinition(statusID);
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting active status definition: ", e.getMessage());
    		return null;
    		}
	
    	}
    
    //get stage status model
    public JSONObject getStageStatusModel(Boolean selectAll,Long curStageId,Long curStatusID)throws Exception
    	{
       // Builds a JSON model keyed by stage id whose values are arrays of allowed status ids, plus
       // key "0" holding every status id; only the stage equal to curStageId passes the current
       // stage and status to getStatusListForStage, so its list can depend on where the change
       // currently is. For example, with stages 1 and 2 and curStageId 2, stage 1 is queried with
       // nulls and stage 2 with the current ids.
       try{
                logger.log(Level.FINER, "getstagestatusmodel() selectall::"+selectAll+" curstage::"+curStageId+" curstatus::"+curStatusID);
   		DataObject stageStatDO=cmQUtil.getStageStatusModelforutil();
       		JSONObject stageStatusJSON=new JSONObject();
   		String defaultOption="-- Select Stage --";
   		
        ArrayList stArray1=new ArrayList();
    	// Goes through the wrapper, so a failed status query gives null and the following keySet
    	// call throws into the catch below, making the whole model null.
    	Map allStatus=getAllStatusDefinition();
    	Iterator allStIter=allStatus.keySet().iterator();
    	       	
    		while(allStIter.hasNext())
    			{
    			Long tKey=(Long)allStIter.next();
    			stArray1.add(tKey);
    			}
    		
    		stageStatusJSON.put("0", stArray1);
    		
    		
        // With no stage DataObject the model holds only the "0" entry.
        if(stageStatDO !=null)
        	{
        	Iterator sIter=stageStatDO.getRows("Change_StageDefinition");
        	
        	while(sIter.hasNext())
           		{
        		Row stageRow=(Row)sIter.next();
           		Long sKey=(Long)stageRow.get("WFSTAGEID");
                String sValue=(String)stageRow.get("DISPLAYNAME");
               
                ArrayList stArray=new ArrayList();
                if(sKey !=null)
                	{
                	Map statusMap=null;
                	if(curStageId !=null && sKey.equals(curStageId))
                		{
                   		
                      	statusMap=getStatusListForStage(sKey,selectAll, curStatusID, curStageId,null);	
                		}
                	else
                		{
                		// Every other stage is queried without a current stage or status, and with
                		// no permission value.
                		statusMap=getStatusListForStage(sKey,selectAll,null,null,null);	
                		}
                	
                logger.log(Level.FINER, "getstagestatusmodel() statusmap::"+statusMap);
                Iterator statusIter=statusMap.keySet().iterator();
                
                while(statusIter.hasNext())
               		{
                	Long tKey=(Long)statusIter.next();
                	
                	stArray.add(tKey);
                	}
                	}
                else
                	{
                	stArray.add(new Long("-1"));	
                	}
                
                // org.json wraps the ArrayList into a JSONArray, and a later stage with the same
                // id would replace the earlier entry.
                stageStatusJSON.put(sKey.toString(), stArray);
                
               }
            
      }
                    logger.log(Level.FINER, "getstagestatusmodel() json::"+stageStatusJSON);
       				return stageStatusJSON;	
       			}
       	catch(Exception e){
       		logger.log(Level.SEVERE, " Exception getting stagestatusmodel: ", e.getMessage());
       		return null;
       		
       		} 		
    		
    	}
    
   //get status list for a given stage 
    public LinkedHashMap getStatusListForStage(Long stageid,Boolean selectAll,Long curStatusID ,Long curStageID,String permission) throws Exception
    	{
    	try{
    		
    		// The permission string is forwarded unchanged; the three-argument callers in this
    		// class always pass null for it.
    		return cmQUtil.getStatusListForStage(stageid, selectAll, curStatusID, curStageID,permission);
    		
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting statuslist for stage: ", e.getMessage());
    		return null;
    		}
	
    	}
    
    /**
     * Convenience form that asks for the model with no current status id.
     */
    public JSONObject getStatusID_NameModel() throws Exception{
    	
    	return getStatusID_NameModel(null,null);
    	}
    
  //getStatusID_NameModel
    public JSONObject getStatusID_NameModel(Long curStId,Boolean selectAll ) throws Exception
    	{
    	try{
    		return cmQUtil.getStatusID_NameJSON(curStId);
    		
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting statusid_name model: ", e.getMessage());
    		return null;
    		}
	
    	}
    
    //getstatus to roles model
    public JSONObject getStatusToRolesModel() throws Exception
    	{
    	try{
    		// Turns the status-to-roles map into JSON where each status id maps to a two-element
    		// array: an empty JSON object first and the helper's role value second; the empty
    		// object keeps that fixed position in every entry.
    		ReadOnlyMap<Long,String> hash=cmQUtil.getStatusToRolesModel();
    		logger.log(Level.FINER, "hash in roles:::::", hash);
    		JSONObject statusToRoleJson=new JSONObject();
    		Iterator itr=hash.keySet().iterator();
        	while(itr.hasNext())
            	{
            	Object id=itr.next();
            	Object roleids=hash.get(id);
                ArrayList arr=new ArrayList();
                arr.add(new JSONObject());
                arr.add(roleids);
            	statusToRoleJson.put(id.toString(),arr);
            	}
        	logger.log(Level.FINER, "status to roles json::", statusToRoleJson);
    		return statusToRoleJson;
    		
    		}
    	catch(Exception e){
            // Unlike the plain readers, failures here are printed and rethrown, so callers never
            // get a null model.
            e.printStackTrace();
    		throw e;
    		}
	
    	}
    
  //role id name model
    public JSONObject getRoleID_NameModel(boolean selectAll) throws Exception
    	{
    	JSONObject roleJson=new JSONObject();
    	try{
    		// getAllChangeRoles returns null on failure, in which case the entrySet call throws,
    		// and the catch logs and rethrows it.
    		HashMap map=getAllChangeRoles(selectAll);
    		Iterator itr=map.entrySet().iterator();
        	while(itr.hasNext())
        		{
        		Map.Entry<Long,String> me=(Map.Entry<Long, String>)itr.next();
        		Long roleid=me.getKey();
        		String name=me.getValue();
        		// Role ids become string keys because JSON object keys are strings; a null role id
        		// in the map would throw here.
        		roleJson.put(roleid.toString(),name);
        		}	
        	logger.log(Level.FINER, "role id_name json::", roleJson);
    		return roleJson;	
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting roleid_name Model ", e.getMessage());
    		throw e;
    		}
	
    	}
    
    
    //role id_internalname
    public ReadOnlyMap<Long,String> getRoleIdVsInternalName()throws Exception
    	{
    	try{
    		return cmQUtil.getRoleIdVsInternalName();
    		
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting roleid vs internal name: ", e.getMessage());
    		return null;
    		}
	
    	}
    
  //role id_displayname
    public ReadOnlyMap<Long,String> getRoleIdVsDisplayName()throws Exception
		{
		try{
			return cmQUtil.getRoleIdVsDisplayName();
			
			}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting roleid vs displayname: ", e.getMessage());
    		return null;
			}
	
		}
    
  //getroleID InternalNameModel
    public JSONObject getRoleID_InternalNameModel()throws Exception
    	{
    	try{
    		return cmQUtil.getRoleID_InternalNameModel();
    		
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting roleid_internalname model: ", e.getMessage());
    		return null;
    		}
	
    	}
    
  //get role internal name
    public String getRoleInternalName(Long roleId) throws Exception
		{
		try{
			// Fetches the full id-to-internal-name map on each call and returns the entry for
			// roleId, or null when the id is unknown.
			ReadOnlyMap<Long,String> idVsIName=cmQUtil.getRoleIdVsInternalName();
			String name=(String)idVsIName.get(roleId);
			logger.log(Level.FINER, "getroleinternalname() name::"+name);
			return name;
			}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting roleinternalname value: ", e.getMessage());
    		return null;
			}
		
		}
    
  //get role display name
    public String getRoleDisplayName(Long roleId) throws Exception
		{
		try{
			// Same approach as getRoleInternalName, but over the display-name map.
			ReadOnlyMap<Long,String> data=cmQUtil.getRoleIdVsDisplayName();
			String name=(String)data.get(roleId);
			logger.log(Level.FINER, "getroledisplayname() name::"+name);
			return name;
			}
		catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting roleid displayname value: ", e.getMessage());
			return null;
			}
		
		}
    
    // get role id 
    public Long getRoleID(String internalName) throws Exception
    	{
    	try{
    		// Reverse lookup by linear scan: the first id whose internal name equals the argument
    		// exactly (case-sensitive) wins, and null means no match. A null map from the wrapper
    		// or a null value in it throws, which is printed and rethrown.
    		ReadOnlyMap<Long,String> idVsIName=getRoleIdVsInternalName();
    		logger.log(Level.FINER, "internalname::", internalName);
    		logger.log(Level.FINER, "idVsIName::", idVsIName);
    		Long roleId=null;
    		Iterator<Long> itr=idVsIName.keySet().iterator();
    		while(itr.hasNext())
    			{
    			roleId=itr.next();
    			String val=(String)idVsIName.get(roleId);
    			if(val.equals(internalName))
    				{
    				return roleId;
    				}
    			}
    		return null;
    		
    		}
    	catch(Exception e)
    		{
            e.printStackTrace();
    		throw e;
    		}
    	
    	}
    
  //get notification template info
    public ReadOnlyMap<String,String> getNotificationTemplateInfo(Long notifyid)throws Exception
		{
		try{
					// The notify id is passed through unchanged; the returned map is keyed by
					// strings as declared.
					return cmCQUtil.getNotifTempInfo(notifyid);
		
			}
		catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting notificationtemp info: ", e.getMessage());
			return null;
			}
		
		}
    
    //add status infor to stage status definition
    public Long addStatusInfo(String stageid,String statusname,String actionname,String description,String subject,String message,String notify_to)throws Exception
		{
		try{
					// Adds a status under the given stage along with its notification subject,
					// message and recipients in one helper call; unlike the update form below,
					// failures are rethrown so the admin screen can report them.
					return cmCQUtil.addStatusInfo(stageid,statusname,actionname,description,subject,message,notify_to);
					}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception while adding statusinfo: ", e.getMessage());
			throw e;
			}
		
		}
    //update status info to stage status definition
    public Long updateStatusInfo(String stageid,String statusid,String statusname,String actionname,String description,String subject,String message,String notify_to,Boolean isdeleted)throws Exception
		{
		try{
					// A failed update is logged and returns null instead of an id, so callers must
					// tell null apart from a real id.
					return cmCQUtil.updateStatusInfo(stageid,statusid,statusname,actionname,description,subject,message,notify_to,isdeleted);	
					}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception while updating statusinfo: ", e.getMessage());
			return null;
			}
		
		}
    
    // getDefaultTemplate content
    public ReadOnlyMap<String,String> getDefaultTemplateContent()throws Exception
		{
		try{
					return cmCQUtil.getDefaultTempContent();
			
			}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting default temp content: ", e.getMessage());
			return null;
			}
		
		}
    
    //update status template info
    public Long updateStatus_TemplateInfo(String stageid,String statusid,String subject,String message) throws Exception
    	{
    	try{
    		return cmCQUtil.updateStatus_TempInfo(stageid,statusid,subject,message);	
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception while updating status temp info: ", e.getMessage());
    		return null;
    		}
	
    	}
    
    //get info for common list
    public Row getInfoForCommonList(String id,String tablename)throws Exception
		{
		try{
					// The table name selects which list is read; the row is returned as the helper
					// finds it.
					return cmQUtil.getInfoForCommonList(id, tablename);
		
			}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting commonlist info: ", e.getMessage());
			return null;
			}
		
		}
    /**
     * Returns the stored name, or defaultValue when the helper gives null; this method has no
     * catch, so query failures propagate.
     */
    public String getStageName(Long stageId,String defaultValue) throws Exception
    	{
    	logger.log(Level.FINER, "getstagename() defaultvalue::"+defaultValue);
    	String val=cmQUtil.getStageName(stageId);
    	logger.log(Level.FINER, "getstagename() val::"+val);
    	if(val !=null)
    		{
    		return val;
    		}
    	else
    		{
    		return defaultValue;
    		}
    	}
    
    public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception
    	{
    	try{
    		return cmQUtil.getPermissionEnabledForRoles(roleid);
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting permission enabled for roles: ", e.getMessage());
    		return null;
    		}
	
    	}
    
    //all change roles
    public HashMap<Long,String> getAllChangeRoles(boolean selectAll) throws Exception
		{
		// Two-argument form with no active-id map.
		return getAllChangeRoles( selectAll,null);
    	}

    public HashMap<Long,String> getAllChangeRoles(boolean selectAll,HashMap activeIds) throws Exception
		{
    	try{
    		// The activeIds map is forwarded as is; a failure returns null, which
    		// getRoleID_NameModel turns into a rethrown exception.
    		HashMap map=cmQUtil.getAllChangeRolesMap(selectAll,activeIds);
        	return map;	
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting all change roles: ", e.getMessage());
    		return null;
    		}
		
		}
    
    public ReadOnlyMap<Long,String> getAllChange_Roles() throws Exception
		{
		try{
	        	return cmQUtil.getAllChange_RolesMap();	
				}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all change roles: ", e.getMessage());
	        return null;
			}
	    }
    
    public ReadOnlyMap<Long,String> getActiveChangeRoles(Long roleId) throws Exception
		{
		try{
	        	return cmQUtil.getActiveChange_RolesMap(roleId);	
				}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting active change roles: ", e.getMessage());
	        return null;
			}
	    }
    
    //Buffer string content to select stageandstatus for a workflow
    public StringBuffer getStageStatusBuffer(Long wfid,HttpServletRequest request) throws Exception
    	{
    	// Builds the HTML list for choosing a stage and status in a workflow: a fixed first entry
    	// with id '0,0' and localized placeholder text, then one li per entry of the
    	// stage-and-status map. Keys that start with "stage_" become single stage links, and every
    	// other key becomes its own li that wraps a one-item nested list for that status.
    	try{
    		logger.log(Level.FINER, "getstagestatusbuffer() wfid::"+wfid);
    		// The returned model is not kept, but a failure in it throws into this method's catch,
    		// so the whole buffer becomes null.
    		getRoleID_NameModel(false);
    		SDResourceBundle bnd = new SDResourceBundle(request);
    		StringBuffer sb = new StringBuffer("<ul>");
    		HashMap stageandstatus=getStageAndStatusDetails(wfid);
    		String emptyString = bnd.getString("sdp.admin.changewf.selectstagestatus");
    		Set set1 = stageandstatus.entrySet();
    		Iterator itr1 = set1.iterator();
    		// Counts only status entries, starting at 1, and is written into each status li as its
    		// count attribute.
    		int count = 1;
    		    sb.append("<li id='0,0' name='lilist' onMouseMove=\"mouseMoveEvent()\"><a href=\"javascript:void(0)\" onClick=\"updateRoles(jsonStr,'0,0','-- Select Stage and Status --')\">");
    			sb.append(emptyString);
    			sb.append("</a></li>");
    		while(itr1.hasNext()){
    			Map.Entry me1 = (Map.Entry)itr1.next();
    			sb.append("<li id='"+me1.getKey()+"' name='lilist' onMouseMove=\"mouseMoveEvent()\">");
    			if(me1.getKey().toString().startsWith("stage_")){
    				// Only the visible text is HTML-encoded; the key is written raw into the id
    				// attribute and the onClick argument.
    				sb.append("<a href=\"javascript:void(0)\" onClick=\"updateRoles(jsonStr,'"+me1.getKey()+"')\">"+IAMEncoder.encodeHTML(me1.getValue().toString())+"</a></li>");
    			}else{
                            // The status name is URL-encoded for the onClick argument, and every
                            // "+" is then turned into "%20" so spaces read as %20; for example "In
                            // Progress" becomes "In+Progress" and then "In%20Progress".
                            String val=URLEncoder.encode(me1.getValue().toString(), "UTF-8");
                            val=StringUtil.getInstance().replaceSomeString(val, "+", "%20");
    				sb.append("<ul>");
    				sb.append("<li count="+count+" stagestatusid="+me1.getKey()+"><a href=\"javascript:void(0)\" onClick=\"updateRoles(jsonStr,'"+me1.getKey()+"','"+val+"')\">"+IAMEncoder.encodeHTML(me1.getValue().toString())+"</a></li>");
    				sb.append("</ul>");
    				sb.append("</li>");
    				count++;
    			}
    		}
    		sb.append("</ul>");
    		logger.log(Level.FINER, "stage status buffer::", sb);
    		return sb;
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting stage status buffer: ", e.getMessage());
    		return null;
    		}
	
    	}
    
    public Long getApprovedStatusId(Long stageId) throws Exception{
    	try{
   		// Looks up the approved status for the given stage; null signals either no such status or
   		// a failed query.
   		return cmQUtil.getApprovedStatusId(stageId);
   		}
   	catch(Exception e){
   		logger.log(Level.SEVERE, " Exception getting approved status id: ", e.getMessage());
   		return null;
   		}
    	}
    
    public Long getRejectedStatusId(Long stageId) throws Exception{
    	try{
   		// Counterpart of getApprovedStatusId for the rejected status; on failure it logs the same
   		// message text as the approved lookup.
   		return cmQUtil.getRejectedStatusId(stageId);
   		}
   	catch(Exception e){
   		logger.log(Level.SEVERE, " Exception getting approved status id: ", e.getMessage());
   		return null;
   		}
    	}
    
    //get prominent status list for stage
    public TreeMap getProminentStatusListForStage(Long stageid)throws Exception
		{
		try{
			// The TreeMap is returned as built by the helper; a failure gives null.
			return (cmQUtil.getProminentStatusListForStage(stageid));
    		}
		catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting prominent status list for stage: ", e.getMessage());
			return null;
    		}
		
		}
    
  //get all ChangeClosure Code Def
    public ReadOnlyMap<Long,String> getChange_AllClosureCodeDef()throws Exception
		{
		try{
			return cmQUtil.getChange_AllClosureCodeDef();
			
	    		}
		catch(Exception e){
            logger.log(Level.SEVERE, " Exception getting all change closure code def: ", e.getMessage());
			return null;
			}
    	}
    
  //get Active ChangeClosure Code Def
    public ReadOnlyMap<Long,String> getChange_ActiveClosureCodeDef(Long closeId)throws Exception
    	{
    	try{
    		return cmQUtil.getChange_ActiveClosureCodeDef(closeId);
    		
    		}
    	catch(Exception e){
            logger.log(Level.SEVERE, " Exception getting active change closure code def: ", e.getMessage());
    		return null;
    		}
    	}
    
  //getallstageidwithname
    public ReadOnlyMap<Long,String> getAllStageIDWithName() throws Exception
    	{
    	 try{
       		return cmQUtil.getAllStageIDWithName();
       		}
       	catch(Exception e){
       		logger.log(Level.SEVERE, " Exception getting all stageid with name: ", e.getMessage());
       		return null;
       		}
	
    	}
    
    public ReadOnlyMap<Long, String> getActiveStageIDWithName(Long stageID) throws Exception
    	{
    	try{
    		return cmQUtil.getActiveStageIDWithName(stageID);
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting active stageid with name: ", e.getMessage());
    		return null;
    		}
	
    	}
    
  //getstatusidvsNameForgivenStage
    public LinkedHashMap getStatusIDVsNameForGivenStage(Long stageId) throws Exception{
    	try{
    		// The LinkedHashMap keeps the helper's order, which getStatusId scans when matching by
    		// name.
    		LinkedHashMap map=cmQUtil.getStatusNameForStage(stageId);
    		return map;
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting statusid name for given stage: ", e.getMessage());
    		return null;
    		}
    	}
    
    /**
     * Resolves a stage id from its name by scanning the id-to-name map for the first exact,
     * case-sensitive match, and returns null when none matches; the constructor uses it with
     * "Close" and the closure-rule sync uses it with "Submission". A failure, including a null map
     * from the wrapper, is printed and rethrown.
     */
    public Long getStageId(String stageName) throws Exception
    	{
    	try{
    	ReadOnlyMap<Long, String> stageMap=getAllStageIDWithName();
    	logger.log(Level.FINER, "stage map to get id::", stageMap);
    	Iterator stItr=stageMap.entrySet().iterator();
    	Long stageId=null;
    	while(stItr.hasNext())
        	{
    		Map.Entry me=(Map.Entry) stItr.next();
    		if(me.getValue().toString().equals(stageName))
    			{
    			stageId=(Long)me.getKey();
    			break;
    			}
        	}
    	logger.log(Level.FINER, "getstageid() stageid::", stageId);
    	return stageId;	
    	
    	}
    	catch(Exception e)
    		{
            e.printStackTrace();
    		throw e;
    		}
    	}
    
    /**
     * Finds a status id by exact name within one stage; for example
     * getStatusId(getStageId("Close"), "Completed") scans the Close stage's statuses until the
     * value equals "Completed". Any failure, including a null stage id or map, is logged with the
     * full exception and returns null.
     */
    public Long getStatusId(Long stageId,String statusName) throws Exception
    	{
    	try{
	    	LinkedHashMap statusMap=getStatusIDVsNameForGivenStage(stageId);
	    	Iterator stItr=statusMap.entrySet().iterator();
	    	Long statusId=null;
	    	while(stItr.hasNext())
	    		{
	    		Map.Entry me=(Map.Entry)stItr.next();	
	    		if(me.getValue().toString().equals(statusName))
	    			{
	    			statusId=(Long)me.getKey();
	    			break;
	    			}
	    		}
	    	logger.log(Level.FINE, "getstatusid() statusid ::", statusId);
	    	return statusId;
    	}
    	catch(Exception e)
    		{
    		logger.log(Level.SEVERE, " Exception getting statusid: ", e);
    		return null;
    		}
    	}
    
  //getdeleted status list for given stage
    public ReadOnlyMap<Long,Boolean> getDeletedStatusListForStage(Long stageid)throws Exception
    	{
    	try{
    		// The map is keyed by status id and declared with Boolean values.
    		return cmQUtil.getDeletedStatusListForStage(stageid);
    	
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting deleted statuslist for stage: ", e.getMessage());
    		return null;
    		}
	
    	}
    /**
     * Returns a Boolean that is null when the lookup fails, so callers that unbox it to boolean
     * must check for null first.
     */
    public Boolean isEmergencyWorkflow (Long wfId) throws Exception{
    try{
  	  return cmQUtil.isEmergencyWorkflow(wfId);
  	  }
    catch(Exception e){
  	  logger.log(Level.SEVERE, " Exception in isemergency workflow: ", e.getMessage());
  	  return null;
  	  }
    }
    
  //getActionStatusForStage
    public HashMap getActionStatusForStage(Long stageid,Boolean canAppr,Boolean canEdit) throws Exception
		{
		try{
			// Both flags are passed as Boolean objects, so null is forwarded as it is.
			return cmQUtil.getActionStatusForStage(stageid, canAppr, canEdit);
    		}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all stageid with name: ", e.getMessage());
			return null;
			}
		
		}
    
    //duplicate workflow
    public String duplicateWorkflow(String wfid,String wfname,String desc,Boolean isemergency)throws Exception{
    	// The admin form's strings are passed unchanged; failures are logged at INFO and rethrown
    	// so the caller can report why duplication failed.
    	try{
    		return cmQUtil.duplicateWorkflow(wfid, wfname,desc, isemergency);
    		}
    	catch(Exception e){
    		logger.log(Level.INFO, " Exception getting duplicate workflow: "+e.getMessage());
    		throw e;
    		}
    	}
    
  //getChangetypewithcolorcode
    public HashMap<String,HashMap> getChangeTypeWithColorCode() throws Exception
		{
		try{
		// The helper builds the nested map; a failure is logged with an unrelated message text and
		// yields null.
		return cmQUtil.getChangeTypeWithColorCodeMap();
		}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all stageid with name: ", e.getMessage());
			return null;
			}
		
		}
    
    /**
     * Reads the active stage definition for this id and returns its entry; there is no catch here,
     * so a null map from the wrapper makes the get call throw to the caller.
     */
    public String getStageDisplayName(Long stageId,boolean selectAll) throws Exception
    	{
    	ReadOnlyMap sgVals=getActiveStageDefinition(stageId);
    	return (String)sgVals.get(stageId);
    	}
    
    public String getStatusDisplayName(Long statusId,boolean selectAll) throws Exception
		{
		// Same pattern as getStageDisplayName, for status definitions.
		ReadOnlyMap stVals = getActiveStatusDefinition(statusId);
		return (String)stVals.get(statusId);
		}
    
    //getAllChangeTypeDefinition
    public static ReadOnlyMap getAllChangeTypeDefinition() throws Exception{
    
    	try{
    		return cmQUtil.getAllChangeTypeDefinition();	
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting all changetype def: ", e.getMessage());
    		return null;
    		}
    	}
    
    // get all change roles with its change type
    public HashMap getAllChangeRolesWithType(boolean selectAll,HashMap<Long,ArrayList> activeIds) throws Exception
		{
		try{
			// The activeIds map is keyed by Long with list values and is forwarded unchanged.
			return (cmQUtil.getAllChangeRolesWithType(selectAll,activeIds));	
			}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting all change roles with type: ", e.getMessage());
			return null;
			}
		
		}
    
    public static ReadOnlyMap getActiveChangeTypeDefinition(Long typeID) throws Exception{
    
    	try{
    	return cmQUtil.getActiveChangeTypeDefinition(typeID);	
    	}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting active change type def: ", e.getMessage());
    		return null;
    		}
    		
    }
    
    /**
     * Resolves a change type id from its exact name: containsValue skips the scan when the name is
     * absent, otherwise keys are scanned until their value equals the name. A null definition map
     * or any other failure is logged and gives null.
     */
    public static Long getChangeTypeID(String name) throws Exception{
		logger.log(Level.FINER, "getchangetypeid() name::"+name);
		try{
		ReadOnlyMap changeDef=getAllChangeTypeDefinition();
		if(changeDef.containsValue(name)){
		Set changeIDs=changeDef.keySet();
		Iterator changeItr=changeIDs.iterator();
		while(changeItr.hasNext())
			{
			
			Long changeKey=(Long)changeItr.next();
			String changeName=(String)changeDef.get(changeKey);
			logger.log(Level.FINER, "getchangetypeid() changekey::"+changeKey);
			if((changeName).equals(name))
				{
				return changeKey;
				}
			}
		}
		return null;
		}
		catch(Exception e){
			logger.log(Level.SEVERE, " Exception getting changetype id: ", e.getMessage());
			return null;
			}
	}
    
    /**
     * The status migration methods from here on delegate without a catch, so any failure reaches
     * the caller.
     */
    public LinkedHashMap getOldStatusDetails() throws Exception  {
        return cmQUtil.getOldStatusDetails();
    }
    
    public void saveMigrateStatus(LinkedHashMap detailsMap) throws Exception{
        cmQUtil.saveMigrateStatus(detailsMap);
    }
    
    public JSONObject getChangeMigDummyInfo() throws Exception{
        return cmQUtil.getChangeMigDummyInfo();
    }
    
    public boolean isChgStatusMigNotDone() throws Exception{
        return cmQUtil.isChgStatusMigNotDone();
    }
    
  //getcategoryCMModel
    public JSONObject getCategoryCMModel()
    	{
    	// Builds category id to change manager id pairs as strings from Category_ChangeManager
    	// rows; on failure it logs and returns whatever pairs were added before the error, never
    	// null.
    	JSONObject categoryCMJson=new JSONObject();
    	try{
    		
    	DataObject dObj=getCategoryVsChangeManager();
    	Iterator it=dObj.getRows("Category_ChangeManager");
    	while(it.hasNext())
    		{
    		Row catRow=(Row)it.next();
    		// Both ids are converted with toString, so a null column value throws and the partial
    		// model is returned.
    		String catid=catRow.get("CATEGORYID").toString();
    		String cmid=catRow.get("CHANGEMANAGERID").toString();
    		
    		categoryCMJson.put(catid,cmid);
    		}
    		}
    	catch(Exception e){
    		logger.log(Level.SEVERE, " Exception getting Category Vs CM Model "+e.getMessage());
    		return categoryCMJson;
    		}
    	logger.log(Level.FINER, "getcategorycmmodel() json::"+categoryCMJson);
    	return categoryCMJson;	
    	}
    
  //getCategoryVsChangeManager
    public DataObject getCategoryVsChangeManager() throws Exception
    	{
    	return cmQUtil.getCategoryVsChangeManager();
    	}
    
  //getMappedtemplateWFModel
    public JSONObject getMappedTemplateWFModel()
    	{
    	// Maps template id strings to workflow ids, skipping templates with no workflow; like
    	// getCategoryCMModel, it returns a partial or empty JSON object on failure instead of
    	// throwing.
    	JSONObject mTpltWFJson=new JSONObject();
    	try{
	    	ReadOnlyMap<Long,Long> mTpltWF=getMappedTemplateWF();
	    	Set mappedIDs=mTpltWF.keySet();
	    	Iterator<Long> mappedItr=mappedIDs.iterator();
	    	while(mappedItr.hasNext())
	    		{
	    		Long tpltID=(Long)mappedItr.next();
	    		Long wfID=(Long)mTpltWF.get(tpltID);
	    		if(wfID !=null)
	    			{
	    			String tpltIDStr=tpltID.toString();
	    			mTpltWFJson.put(tpltIDStr, wfID);	
	    			}
	    		}
    	}
    	catch(Exception e)
    		{
    		logger.log(Level.SEVERE, "Exception getting mapped template WF Model", e);
    		return mTpltWFJson;
    			
    		}
    	logger.log(Level.FINER, "getmappedtemplatewfmodel() json::"+mTpltWFJson);
    	return mTpltWFJson;
    	}
    
  //   getMappedTemplateWF
    public ReadOnlyMap getMappedTemplateWF() throws Exception
    	{
    	return cmQUtil.getMappedTemplateWF();
    	}
    
  //updateActionTable
    public void updateActionsTable(Long id)throws Exception
    	{
    	// The id is passed on as is; what the actions table update does is left to CMQueryUtil.
    	cmQUtil.updateActionsTable(id);
    	}
    
    public JSONObject getRoleVsStagePermissionModel(String stageid)throws Exception
    	{
    	return cmQUtil.getRoleVsStagePermissionModel(stageid);
    	}
    
    /**
     * Returns all closure rule rows, cached under one key tied to the ChangeClosureRules table. On
     * a miss it queries every column sorted by STAGEID and then CLOSUREID ascending, stores the
     * result, and reads it back through the same getFromCache call the hit path uses, so both
     * paths return what the cache hands out. The three methods that follow edit this object and
     * persist it.
     */
    public DataObject getClosureRulesDO() throws Exception {
        DataObject closeMandDO = null;
        ArrayList tableNames = new ArrayList();
        tableNames.add("ChangeClosureRules");
        closeMandDO = (DataObject) CacheUtil.getFromCache("CHANGECLOSEMANDDO", tableNames, true);
        if (closeMandDO == null) {
            SelectQueryImpl clsoeRuleSql = new SelectQueryImpl(Table.getTable("ChangeClosureRules"));
            clsoeRuleSql.addSelectColumn(Column.getColumn("ChangeClosureRules", "*"));
            
            clsoeRuleSql.addSortColumn(new SortColumn(Column.getColumn("ChangeClosureRules", "STAGEID"), true));
            clsoeRuleSql.addSortColumn(new SortColumn(Column.getColumn("ChangeClosureRules", "CLOSUREID"), true));
            closeMandDO = DataAccessUtil.getInstance().get(clsoeRuleSql);
            CacheUtil.addToCache("CHANGECLOSEMANDDO", closeMandDO, tableNames);
            closeMandDO = (DataObject) CacheUtil.getFromCache("CHANGECLOSEMANDDO", tableNames, true);
        }
        logger.log(java.util.logging.Level.FINE, "getClosureRulesDO():: DO of Change closure rules: " + closeMandDO);
        return closeMandDO;
    }
    
    /**
     * Produces a JSON array with one object per stage that has closure rules, each holding id,
     * stage_name and closure_fields entries with fieldname, displayname and ismandatory; stages
     * without rules are left out. Stage order follows the key order of the stage definition map.
     */
    public JSONArray getClosureRulesStageWise() throws Exception {
        
        JSONArray closureRules = new JSONArray();
        DataObject manDo = getClosureRulesDO();
        ReadOnlyMap idVsStageDispName = getAllStageDefinition();
        Iterator<Long> stageItr = idVsStageDispName.keySet().iterator();
        while (stageItr.hasNext()) {
            Long stageid = stageItr.next();
            JSONArray fieldsArray = new JSONArray();
            Criteria stageCr = new Criteria(Column.getColumn("ChangeClosureRules", "STAGEID"), stageid, 0);
            // Filters the cached rows in memory by stage, so no query runs per stage.
            Iterator<Row> closureFieldsItr = manDo.getRows("ChangeClosureRules", stageCr);
            while (closureFieldsItr.hasNext()) {
                Row closureFieldsRow = closureFieldsItr.next();
                String fieldname = (String) closureFieldsRow.get("COLUMNNAME");
                String displayName = (String) closureFieldsRow.get("DISPLAYNAME");
                Boolean ismandatory = (Boolean) closureFieldsRow.get("MANDATORY");
                JSONObject field = new JSONObject();
                field.put("fieldname", fieldname);
                field.put("displayname", displayName);
                field.put("ismandatory", ismandatory);
                fieldsArray.put(field);
            } //End of Closure Mandatory fields as per stage while loop
            if(fieldsArray.length() > 0){ //If we receive any closure fields as mandatory then construct JSON for view 
        	String stageDisplayname = (String) idVsStageDispName.get(stageid);
                JSONObject stagedetail = new JSONObject();
                stagedetail.put("id", stageid);
                stagedetail.put("stage_name", stageDisplayname);
                stagedetail.put("closure_fields",fieldsArray);
                closureRules.put(stagedetail);
            }
        } //End of all stages while Loop
        logger.log(java.util.logging.Level.FINE, "getClosureRulesStageWise():: Stage wise list of Change closure rules: " + closureRules);
        return closureRules;
    }
    
    /**
     * Brings closure rules in line with the UDF columns in ColumnAliases: a rule with a matching
     * COLUMNNAME gets its display name updated, an unknown column gets a new non-mandatory rule
     * under the "Submission" stage, and rules whose column no longer appears are then deleted. All
     * adds, updates and deletes go to the database in the one update call at the end, so a failure
     * before it persists nothing.
     */
    public void updateUDFFieldsInChgClosureRules(DataObject udfFieldsDO) throws Exception {
        logger.log(java.util.logging.Level.FINE, "updateUDFFieldsInChgClosureRules():: DO of Change UDF Fields: " + udfFieldsDO);
        DataObject manDo = getClosureRulesDO();
        ArrayList<String> udfFields = new ArrayList<String>();
        Iterator<Row> udfFieldsItr = udfFieldsDO.getRows("ColumnAliases");
        while (udfFieldsItr.hasNext()) {
            Row udfField = udfFieldsItr.next();
            String columname = (String) udfField.get("COLUMNNAME");
            String displayname = (String) udfField.get("ALIASNAME");
            Row closeRuleRow = manDo.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), columname, 0));
            if (closeRuleRow != null) {
                closeRuleRow.set("DISPLAYNAME", displayname);
                manDo.updateRow(closeRuleRow);
            } else {
                closeRuleRow = new Row("ChangeClosureRules");
                // The Submission stage is looked up once per new column; if no stage has that name
                // the row gets a null STAGEID.
                closeRuleRow.set("STAGEID", getStageId("Submission"));
                closeRuleRow.set("COLUMNNAME", columname);
                closeRuleRow.set("DISPLAYNAME", displayname);
                closeRuleRow.set("MANDATORY", Boolean.FALSE);
                manDo.addRow(closeRuleRow);
            }
            udfFields.add(columname);
        }
        // remove UDF closure rules whose fields no longer exist
        Criteria delCr = new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "UDF_*", 2);
        // With no UDF rows passed in, the delete criterion stays the bare pattern, so every rule
        // matching it is removed.
        if (udfFields.size() > 0) {
            delCr = delCr.and(new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), udfFields.toArray(new String[udfFields.size()]), 9));
        }
        manDo.deleteRows("ChangeClosureRules", delCr);
        logger.log(java.util.logging.Level.INFO, "updateUDFFieldsInChgClosureRules():: DO of Change closure rules that is going to be updated into DB: " + manDo);
        ResourcesUtil.getInstance().update(manDo);
    }

    /**
     * Sets the MANDATORY flag of each named closure rule from a JSON object mapping column name to
     * Boolean. Each key must match an existing rule's COLUMNNAME and each value must be a Boolean;
     * otherwise the lookup or cast throws before the update call, and nothing is saved.
     */
    public void updateCloseMandFields(JSONObject closureFields) throws Exception {
        logger.log(java.util.logging.Level.FINE, "updateCloseMandFields():: closureFields: " + closureFields);
        DataObject manDo = getClosureRulesDO();

        Iterator<String> closureFieldsKeys = closureFields.keys();
        while (closureFieldsKeys.hasNext()) {
            String fieldname = (String) closureFieldsKeys.next();
            Boolean isMandate = (Boolean) closureFields.get(fieldname);
            Row closureRuleRow = manDo.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), fieldname, 0));
            closureRuleRow.set("MANDATORY", isMandate);
            manDo.updateRow(closureRuleRow);
        }
        logger.log(java.util.logging.Level.FINE, "updateCloseMandFields():: When updating change closure rules from Admin -> DO is going to be updated into DB: " + manDo);
        ResourcesUtil.getInstance().update(manDo);
    }

    /**
     * Finds which mandatory closure fields still need values and groups them by stage id as
     * {stage_name, fields: {column: display name}}. When editing (changeId given), the change is
     * loaded and its own template overrides templateID, and each field's value is checked on the
     * change. When creating, every mandatory field the template has is listed except TASKS.
     * mandStages, when non-empty, limits the rules to those stages.
     */
    public JSONObject getCloseMandFields(Long changeId, Long templateID, ArrayList mandStages) throws Exception {
        logger.log(java.util.logging.Level.FINE, "getCloseMandFields():: ChangeID: " + changeId+" TemplateID: "+templateID+" mandStages : "+mandStages);
        DataObject chgDO = null;//To get Change DO in case of editing the change
        if (changeId != null) {
            chgDO = cmQUtil.getChangeDOWithSiteRule(changeId.toString());
            templateID = (Long) chgDO.getFirstValue("ChangeDetails", "TEMPLATEID");
        } else {
            if (templateID == null) { //In some cases we may use default template also
                // Used only when creating a change with no template chosen.
                templateID = ChangeTemplateUtil.getInstance().getDefaultTemplateID();
            }
        }
        ArrayList<String> templateFields = ChangeTemplateUtil.getInstance().getChangeTemplateActiveFields(templateID);
        ReadOnlyMap idVsStageDispName = getAllStageDefinition();
        DataObject manDo = getClosureRulesDO();
        JSONObject clsMandStageMap = new JSONObject();

        Criteria closeMandCr = new Criteria(Column.getColumn("ChangeClosureRules", "MANDATORY"), Boolean.valueOf(true), 0);
        if(mandStages != null && mandStages.size() != 0){
            // Only applied when the list is non-empty, so null or an empty list means rules from
            // every stage are considered.
            closeMandCr = closeMandCr.and(new Criteria(Column.getColumn("ChangeClosureRules", "STAGEID"), mandStages.toArray(), 8));
        }
        Iterator<Row> allVals = manDo.getRows("ChangeClosureRules", closeMandCr);
        while (allVals.hasNext()) {
            boolean ismandate = false;
            Row item = (Row) allVals.next();
            String mandField = (String) item.get("COLUMNNAME");
            String stage = ((Long) item.get("STAGEID")).toString();
            String displayname = (String) item.get("DISPLAYNAME");
            String fieldName = mandField;
            // A non-UDF column containing "ID" is cut at its first "ID" and lower-cased to match
            // the template's field names; for example "PRIORITYID" becomes "priority" and
            // "SERVICEID" becomes "service". Columns without "ID" are compared unchanged.
            if (!(fieldName.indexOf("UDF_") >= 0) && fieldName.indexOf("ID") >= 0) {//checking those fields which are going to be part of TemplateFields fields in case of recorded fields
                fieldName = fieldName.substring(0, fieldName.indexOf("ID")).toLowerCase();
            }
            // Rules for fields the template does not use are skipped, except for the five
            // non-template checks named here.
            if (templateFields.contains(fieldName) || "REVIEW".equals(mandField) || "ROLLOUTPLAN".equals(mandField) || "BACKOUTPLAN".equals(mandField) || "TASKS".equals(mandField) || "WORKLOG".equals(mandField)) { //Checking Mandatory fields from the template alone
                if (changeId != null) { //When editing the change
                    if ("REVIEW".equals(mandField) || "ROLLOUTPLAN".equals(mandField) || "BACKOUTPLAN".equals(mandField)) { //check for Mandatory resolution fields
                        String val = (String) chgDO.getFirstValue("ChangeResolution", mandField);
                        // A resolution text counts as missing when it is null or exactly empty.
                        if (val == null || val.equals("")) {
                            ismandate = true;
                        }
                    } else if ("SERVICEID".equals(mandField)) {//For service check where service table exists only if the service is selected
                        // The change DataObject includes the service mapping table only when a
                        // service is linked, so the table's absence means none is selected.
                        if (!chgDO.containsTable("ChangeToService")) {
                            ismandate = true;
                        }
                    } else if ("ASSETID".equals(mandField) && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) { //For Assets, check the asset table only if the Assets module is enabled
                        if (!chgDO.containsTable("ChangeToAsset")) {
                            ismandate = true;
                        }
                    } else if ("TASKS".equals(mandField)){ //Task Details Check
                        String taskTableName = "ChangeToTaskDetails";
                        SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
                        tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
                        tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));
                        Join jn = new Join("TaskDetails", taskTableName, new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
                        tsql.addJoin(jn);
                        Criteria crita = new Criteria(Column.getColumn(taskTableName, "CHANGEID"), changeId, 0);
                        Criteria critb = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
                        tsql.setCriteria(crita.and(critb));
                        DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
                        if(tasksDO.containsTable("TaskDetails")){
                            ismandate = true;
                        }
                    } else if("WORKLOG".equals(mandField)){
                        boolean isWorkLogAdded = WorkLogUtil.getInstance().isWorklogAddedForEntity("change", changeId);
                        if(!isWorkLogAdded){
                            ismandate = true;
                        }
                    }else if (mandField.indexOf("UDF_") >= 0) {
                        Object value = chgDO.getFirstValue("Change_Fields", mandField);
                        // A UDF counts as unset when it is null, when a UDF_CHAR value is blank
                        // after trimming, or when a UDF_DATE value is zero or negative; for
                        // example a stored date of 0 or -1 is reported as missing.
                        if (value == null || (mandField.indexOf("UDF_CHAR") >= 0 && value.toString().trim().equals("")) || (mandField.indexOf("UDF_DATE") >= 0 && (Long) value <= 0)) {
                            ismandate = true;
                        }
                    } else if (chgDO.getFirstValue("ChangeDetails", mandField) == null) {
                        ismandate = true;
                    }
                } else {//When creating the change - every field except the task details is marked mandatory
                    if(!"TASKS".equals(mandField)){
                        ismandate = true;
                    }
                }
                if (ismandate) {
                    // The stage entry is created the first time one of its fields is flagged, so
                    // stages with nothing missing never appear in the result.
                    if (clsMandStageMap.isNull(stage)) { //Adding Stage wise JSONObjects with fields and Stage details
                        JSONObject stageDetails = new JSONObject();
                        JSONObject mandFieldsMap = new JSONObject();
                        stageDetails.put("stage_name", (String) idVsStageDispName.get(Long.parseLong(stage)));
                        stageDetails.put("fields", mandFieldsMap);
                        clsMandStageMap.put(stage, stageDetails);
                    }
                    clsMandStageMap.getJSONObject(stage).getJSONObject("fields").put(mandField, displayname);
                }
            }
        }
        logger.log(java.util.logging.Level.FINE, "getCloseMandFields():: Closure mandatory rules for the Change with ID "+changeId+" are: " + clsMandStageMap);
        return clsMandStageMap;
    }
    
    public String getWFName(Long wfId) throws Exception
		{
	   return cmQUtil.getWFName(wfId);
		}
    
  //get NotificationTemplateDetails
    public Hashtable getNotificationTemplateDetails(String stageID,String statusID,String changeID,String userID,String comments)throws Exception
		{
		logger.log(Level.FINER, "getnotificationtemplatedetails() stageid::"+stageID+" statusid::"+statusID+" changeid::"+changeID+" uid::"+userID+ " comments::"+comments);
		boolean t=true;
		
				try{
					Hashtable tempDetails= new Hashtable();
			
					  DataObject dObject=CMSubmission.getInstance().getChangeDO(changeID);

					String id=stageID+"_"+statusID;
					TreeMap detailsMap=getAllStageVsStatusDetails();
					TreeMap statusdetails=(TreeMap)detailsMap.get(id);
	
					Long notifyId=null;
					// An unknown stage/status key makes statusdetails null, so this check throws
					// and the method returns null.
					if(statusdetails.get("notifyid")!= null && !"".equals(statusdetails.get("notifyid")))
					{
						notifyId=new Long(statusdetails.get("notifyid").toString());
					}
			
					String subject ="";
					String content="";
					if(notifyId!=null)
					{
						subject=nParser.getSubjectConfiguration(notifyId);
						content=nParser.getContentConfiguration(notifyId);
						subject = ChangeManagementUtil.getInstance().getReplacedString(subject,dObject,nUtil.getReplaceListForChange(),comments);
						content = ChangeManagementUtil.getInstance().getReplacedString(content,dObject,nUtil.getReplaceListForChange(),comments);	
		
						// userID and changeID must be numeric strings, because they are parsed
						// here; a non-numeric value throws and the method returns null.
						tempDetails=ChangeManagementUtil.getInstance().replaceLink(subject,content,new Long(userID),new Long(changeID));
					}
					logger.log(Level.FINER, "getnotificationtemplatedetails() tempdetails::"+tempDetails);
	                return tempDetails;
                }catch(Exception e)
                {
                e.printStackTrace();
                return null;
                }
	
		
    	}
    
    public void migratetoNewStatus(LinkedHashMap newStatusMap) throws Exception{
        cmCQUtil.migratetoNewStatus(newStatusMap);
    }

	public Long addCommonListValues(HashMap detailsMap) throws Exception
		{
		try{
			// Returns the new row id from the helper; failures are printed and rethrown.
			Long id=cmQUtil.addCommonListValues(detailsMap);
			return id;
			}
		catch(Exception e)
			{
            e.printStackTrace();
			throw e;
			}
		}
	
	public HashMap editCommonListValues(HashMap detailsMap) throws Exception
		{
		try{
			HashMap map=cmQUtil.editCommonListValues(detailsMap);
			return map;
			}
		catch(Exception e)
			{
            e.printStackTrace();
			throw e;
			}
		}
	
	
/**
 * Deletes the common list rows where col equals id, or soft-deletes them if a hard delete is
 * refused. The rows are loaded before the delete is tried so that the fallback still has one to
 * mark. detailsMap must hold "ischangeapprover" as a Boolean; if it is missing, unboxing throws
 * and no delete is attempted.
 */
public void	deleteCommonListValues(HashMap detailsMap) throws Exception
		{
		logger.log(Level.FINER, "deletecommonlistvalues() detailsmap::"+detailsMap);
		Boolean isChangeApprover =(Boolean) detailsMap.get("ischangeapprover");
		String tableName= (String)detailsMap.get("tablename");
		String col=(String) detailsMap.get("col");
		String id=(String)detailsMap.get("id");
		String module=(String)detailsMap.get("module");
		Criteria delCriteria = new Criteria(Column.getColumn(tableName, col), id, 0 );
		logger.log(Level.FINER, "deletecommonlistvalues() delcri::"+delCriteria);
		DataObject delDO=DataAccessUtil.getInstance().get(tableName, delCriteria);
		try{
			// Approver roles deliberately take the DataAccessException path, so they are only ever
			// marked deleted and never removed.
			if(isChangeApprover)
				{
				throw new DataAccessException("Not able to delete change approver role");
				}
			
			ResourcesUtil.getInstance().getPersistenceRemote().delete(delCriteria);
			}
		catch(DataAccessException dae)
			{
			// rows that cannot be deleted are marked as deleted instead
			logger.log(java.util.logging.Level.INFO, "DAE while deleting "+detailsMap.get("task")+". Setting it to DELETED state" );
			// Only the first loaded row is marked ISDELETED and saved; for the changeworkflow
			// module, templates that use the workflow are then reset through ChangeTemplateUtil.
			Row delRow=delDO.getRow(tableName);
			if(delRow !=null)
				{
				delRow.set("ISDELETED", new Boolean(true));
				logger.log(Level.FINER, "deletecommonlistvalues() row::"+delRow);
				delDO.updateRow(delRow);
				ResourcesUtil.getInstance().update(delDO);
				if(module != null && module.equalsIgnoreCase("changeworkflow")){
				chgTpltUtil.resetWFInTemplates(id);
				}
				}
			// The exception is rethrown even after a successful soft delete, so callers always see
			// a failure for rows that could not be hard-deleted; a sibling catch does not handle
			// an exception thrown from inside a catch block.
			throw dae;
			}
		catch(Exception e)
			{
			// Other failures, such as a missing map key, are printed and rethrown without any soft
			// delete.
			e.printStackTrace();
			throw e;
			}
		}

public Long addAndConfigureWorkflow(HashMap detailsMap) throws Exception
	{
	try{
		// Creates the workflow and its configuration in one helper call and returns its id;
		// failures are printed and rethrown.
		Long id=cmQUtil.addAndConfigureWorkflow(detailsMap);
		return id;
		}
	catch(Exception e)
		{
		e.printStackTrace();
		throw e;
		}
	}

public void updateAndConfigureWorkflow(HashMap detailsMap) throws Exception
	{
	try{
	 cmQUtil.updateAndConfigureWorkflow(detailsMap);
		}
	catch(Exception e)
		{
		e.printStackTrace();
		throw e;
		}
	}

//delete Color Codeconfiguration
public String deleteColorCodeConfiguration(String configType,String[] configIds) throws Exception {
// Color-code settings for the given configType are removed, added or updated entirely inside
// CMQueryUtil, with no catch here.
return cmQUtil.deleteColorCodeConfiguration(configType, configIds);
}

//add Color Code configuration
public DataObject addColorCodeConfiguration(String configType,HashMap requestMap) throws Exception {
return cmQUtil.addColorCodeConfiguration(configType, requestMap);
}

//update Colourcode configuration
public DataObject updateColorCodeConfiguration(String configType,HashMap requestMap) throws Exception {
return cmQUtil.updateColorCodeConfiguration(configType, requestMap);
}

public Boolean checkKeyWithUserid(String authkey, String userid, String changeid) throws Exception{
	// Checks whether authkey belongs to userid for changeid; all three arrive as strings and the
	// result comes from CMQueryUtil.
	return cmQUtil.checkKeyWithUserid(authkey, userid, changeid);
}
public String getUserKeyForGivenChange(Long userId, Long changeId) throws Exception{
    return cmQUtil.getUserKeyForGivenChange(userId, changeId);
}

public Boolean isPre9Setup() throws Exception  {
	// Answered by ServiceDeskUtil rather than the change query helper.
	return ServiceDeskUtil.getInstance().isPre9Setup();
}

public Boolean isMigrateStatusEnabled() throws Exception {
    return cmQUtil.isMigrateStatusEnabled();
}

public String saveNewStatusForOldStatus(String newStageId, String newStatusName) throws Exception {
	return cmQUtil.saveNewStatusForOldStatus(newStageId, newStatusName);
}
public void saveDTSpotEdit(Long changeId, Long dtId, Long modifiedDate, String field) throws Exception {
// The change id, date-time field id, new time value and field name are handed to the helper
// unchanged.
cmQUtil.saveDTSpotEdit(changeId, dtId, modifiedDate, field);
}

public void deleteChangeWFAttchment(String attId) throws Exception {
    cmQUtil.deleteChangeWFAttchment(attId);
}

public ReadOnlyMap getChangeWFAttachmentMap() throws Exception{
    return cmCQUtil.getChangeWFAttachmentMap();
}

}
