package com.calvodex.servicedesk.change.auth;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.CMApproval;
import com.calvodex.servicedesk.change.CMClose;
import com.calvodex.servicedesk.change.CMPlanningReview;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to provide secured access to change module.
 */

public class AccessTheChange {
	
	/**
	 * The single instance, created on first getInstance call; the helper fields below stay null
	 * until that first construction succeeds.
	 */
	private static AccessTheChange ac=null;
	private static ChangeManagementUtil cmUtil=null;
	private static CMSubmission cmSubmn=null;
	private static ChangeAdminUtil cmAdmin=null;
	private static ChangeTemplateUtil cmTpltUtil=null;
	private static CMApproval cmAppvl=null;
	private static CMPlanningReview cmPlngRvw=null;
	private static CMClose cmCls=null;
	
	private static Logger logger = Logger.getLogger(AccessTheChange.class.getName());
      /**
       * Public static helpers set by the constructor alongside the private ones; serviceDeskUtil
       * is the one most methods here use for system-role and module checks.
       */
      public static DataAccessUtil dataAccess=null;
	public static ServiceDeskUtil serviceDeskUtil=null;
	public static HdServiceDeskUtil hdUtil=null;
	public static HdCMDBUtil hdCmdbUtil=null;
	public static CMDBUtil cmdbUtil=null;
	private static ProblemAndChangeUtil pcUtil=null;
	
	/**
	 * Fetches each helper's own singleton in turn. If any of these calls throws, the exception
	 * leaves getInstance with no instance stored, so the next getInstance call runs the
	 * constructor again.
	 */
	private AccessTheChange() throws Exception{
		dataAccess = DataAccessUtil.getInstance();
		serviceDeskUtil = ServiceDeskUtil.getInstance();
		hdUtil = HdServiceDeskUtil.getInstance();
		hdCmdbUtil =HdCMDBUtil.getInstance();
		cmdbUtil = CMDBUtil.getInstance();
		cmUtil = ChangeManagementUtil.getInstance();
		cmSubmn = CMSubmission.getInstance();
		cmAppvl = CMApproval.getInstance();
		cmPlngRvw = CMPlanningReview.getInstance();
		cmAdmin = ChangeAdminUtil.getInstance();
		cmTpltUtil = ChangeTemplateUtil.getInstance();
		cmCls=CMClose.getInstance();
		pcUtil = ProblemAndChangeUtil.getInstance();
	}
	
	/**
	 * Lazily creates the instance on the first call and returns the same object on every later
	 * call; the helper fields are only valid after this has returned once.
	 */
	public static AccessTheChange getInstance() throws Exception{	
		logger.entering("ChangeManagementUtil", "getInstance()");	
		if(ac == null)
			ac= new AccessTheChange();	
		logger.exiting("ChangeManagementUtil", "getInstance()");
		return ac;
	}
	
	/**
	 * Whether the user may see the change's notifications: the administrator or a user who may view changes; a call
	 * with no user (the system user's) may.
	 */
	public boolean hasNotificationAuthorization(String operation, Long userId, String type, Long changeId) throws Exception{
		// A null userId returns true without any role lookup; operation, type and changeId take no
		// part in the result.
		return userId == null || ServiceDeskUtil.getInstance().isUserContainsRole(new String[] {"SDAdmin", "ViewChanges"}, userId, false);
	}

	/**
	 * These getters return the change data straight from CMSubmission with no permission check of
	 * their own; callers that need one go through the permission methods below.
	 */
	public DataObject getChangeDO(String changeId) throws Exception{
		return cmSubmn.getChangeDO(changeId);
	}
	public DataObject getChangeDO(Long changeId) throws Exception{
		return cmSubmn.getChangeDO(changeId);
	}
    public DataObject getChangeDetailsTable(Long changeId)throws Exception{
    	return cmSubmn.getChangeDetailsTable(changeId);
    }
    public DataObject fetchChangeDetailsTable(Long changeId)throws Exception{
    	return cmSubmn.fetchChangeDetailsTable(changeId);
    }    
	/**
	 * Update path for callers without a loaded change object. The caller must be a super user or
	 * hold Submission-stage edit. The status check runs only when WFSTATUSID is present, no
	 * status-comment rule is applied here, and CMSubmission receives null as the change object.
	 */
	public DataObject updateBasicChangeDetails(String changeId, HashMap bfKeyVals, String realPath) throws Exception{
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		logger.log(Level.FINE, "updateBasicChangeDetails:: changeId"+changeId+" userId "+userId);
		// getUIPermissionsForChange throws when the change module is off or the site restriction
		// excludes the change, so those cases end the call before the edit flag is read.
		Hashtable submPerm = getUIPermissionsForChange(null, null, changeId, cmAdmin.getStageId("Submission"), userId).get("MAIN");
		// isSuperUser is tested first; only when it is false does the Submission stage's edit flag
		// decide, and it must be true to go on.
		if(!isSuperUser(userId.toString(),changeId)&&!(Boolean) submPerm.get("edit"))
		{
			logger.log(Level.SEVERE, "ECODE-002:EditChange:User does not have sufficient permission");
			throw new Exception("ECODE-002:EditChange:User does not have sufficient permission");
		}
		// statusCheck needs both WFSTAGEID and WFSTATUSID; it compares them with the stage and
		// status of the change loaded under its site rule.
		if(bfKeyVals.get("WFSTATUSID") != null)
			statusCheck(cmUtil.getChangeDOWithSiteRule(changeId),bfKeyVals,"update");
		// verifyCMCOCR returns null when the named manager, owner and requester are all
		// acceptable, otherwise a map of role display name to user name that is sent back in the
		// exception's result object with code 50008.
		HashMap<String, String> roleVerification = verifyCMCOCR(bfKeyVals);
		if(roleVerification !=null)
		{
			logger.log(Level.SEVERE,"The following role(s) could not be assigned to the user(s) -"+roleVerification);
            ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s) -"+roleVerification);
            ResultObject resultObj = new ResultObject();
            resultObj.setAttribute("roleVsUsers", ""+roleVerification);
            sde.setResultObj(resultObj);
            sde.setErrorCode(50008);
            throw sde;
		}
		return cmSubmn.updateBasicChangeDetails(changeId, null, bfKeyVals, realPath);
	}
	
	/**
	 * Same permission rule as the overload above, but the change is reloaded under its site rule
	 * and that object is used for the status check, the change test and the save. Here statusCheck
	 * always runs, so WFSTAGEID and WFSTATUSID must be in bfKeyVals.
	 */
	public DataObject updateBasicChangeDetails(String changeId, DataObject dataObject, HashMap bfKeyVals, String realPath) throws Exception{
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		logger.log(Level.FINE, "updateBasicChangeDetails:: changeId"+changeId+" userId "+userId);
		Hashtable submPerm = getUIPermissionsForChange(null, null, changeId, cmAdmin.getStageId("Submission"), userId).get("MAIN");
		if(!isSuperUser(userId.toString(),changeId)&&!(Boolean) submPerm.get("edit"))
		{
			logger.log(Level.SEVERE, "ECODE-002:EditChange:User does not have sufficient permission");
			throw new Exception("ECODE-002:EditChange:User does not have sufficient permission");
		}
		
		DataObject chgObject=cmUtil.getChangeDOWithSiteRule(changeId);
		statusCheck(chgObject,bfKeyVals,"update");
		boolean hasStatusChanged = hasStatusChanged(chgObject,bfKeyVals);
		// TEMPLATEID must be a numeric string in bfKeyVals or parseLong throws;
		// isStatusCommentsMandatory itself falls back to true if the template lookup fails.
		Boolean statusCommentsMandatory = isStatusCommentsMandatory(Long.parseLong((String)bfKeyVals.get("TEMPLATEID")));
		Object comments = bfKeyVals.get("STATUSCOMMENTS");
		if(hasStatusChanged)
		{
		//We check for the status comments in cases where the status has changed and exception is thrown only if the status comments is mandatory
		comments = checkStatusCommentsAndThrowExceptionIfNeeded(changeId, statusCommentsMandatory, comments);
		}
		HashMap<String, String> roleVerification = verifyCMCOCR(bfKeyVals);
		if(roleVerification !=null)
		{
			logger.log(Level.SEVERE,"The following role(s) could not be assigned to the user(s) -"+roleVerification);
            ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s) -"+roleVerification);
            ResultObject resultObj = new ResultObject();
            resultObj.setAttribute("roleVsUsers", ""+roleVerification);
            sde.setResultObj(resultObj);
            sde.setErrorCode(50008);
            throw sde;
		}
		return cmSubmn.updateBasicChangeDetails(changeId, chgObject, bfKeyVals, realPath);
	}
	
	/**
	 * Null or whitespace-only comments count as missing. Missing comments throw code 50001 only
	 * when the template makes them mandatory and are otherwise returned as null; non-empty text
	 * comes back untrimmed. The cast expects a String in comments.
	 */
	private String checkStatusCommentsAndThrowExceptionIfNeeded(String changeId, boolean statusCommentsMandatory, Object comments) throws ServiceDeskException {
		if((comments == null) || ((String)comments).trim().equals(""))
		{
			if(statusCommentsMandatory)
			{
				ServiceDeskException sde  = new ServiceDeskException("Status comments is mandatory but has not been entered. Change id : "+changeId+":: Status comments mandatory : "+statusCommentsMandatory);
				sde.setErrorCode(50001);
				throw sde;
			}
			comments = null;
		}
		return (String)comments;
	}
	
	/**
	 * Creating a change needs the CreateChanges system role; no change role can apply because the
	 * change does not exist yet. The checks then run in a fixed order (status rule in add mode,
	 * mandatory status comments, role holders), and the first one that fails decides the
	 * exception.
	 */
	public DataObject addChange(HashMap bfKeyVals,String realPath) throws Exception{
		if(!serviceDeskUtil.isUserContainsRole("CreateChanges"))
		{
			logger.log(Level.SEVERE, "ECODE-001:Not authorized to create change");
			throw new Exception("ECODE-001:Not authorized to create change");
		}
		
		statusCheck(null, bfKeyVals, "add");	
		Object comments = bfKeyVals.get("STATUSCOMMENTS");
		String templateId = (String)bfKeyVals.get("TEMPLATEID");
		// new Long throws NumberFormatException when TEMPLATEID is absent or not numeric, before
		// any comment rule is looked at.
		Boolean statusCommentsMandatory = isStatusCommentsMandatory(new Long(templateId));
		
		// No change id exists yet, so null is passed; it only shows up in the exception text.
		comments = checkStatusCommentsAndThrowExceptionIfNeeded(null, statusCommentsMandatory, comments);
		HashMap<String, String> roleVerification = verifyCMCOCR(bfKeyVals);
		if(roleVerification !=null)
		{
			logger.log(Level.SEVERE,"The following role(s) could not be assigned to the user(s) -"+roleVerification);
			ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s) -"+roleVerification);
			ResultObject resultObj = new ResultObject();
			resultObj.setAttribute("roleVsUsers", ""+roleVerification);
			sde.setResultObj(resultObj);
			sde.setErrorCode(50008);
			throw sde;
		}		
		// All checks have passed at this point, so CMSubmission creates the change from the same
		// key/value map.
		return cmSubmn.addChange(bfKeyVals,realPath);

	}    
	
	/**
	 * Returns false only when both the requested stage and status strings equal the stored ids'
	 * decimal text. Example: stored stage 2 and status 5, request "2" and "7", gives true. The
	 * stored row must carry both ids.
	 */
	private boolean hasStatusChanged(DataObject changeObj,HashMap bfKeyVals) throws DataAccessException
 {
	 	String wfstageId=(String)bfKeyVals.get("WFSTAGEID");
		String wfStatusId=(String)bfKeyVals.get("WFSTATUSID");
		Row changeRow=changeObj.getRow("ChangeDetails");
		Long wfstage=(Long)changeRow.get("WFSTAGEID");
		Long wfStatus=(Long)changeRow.get("WFSTATUSID");
		if(wfStatus.toString().equals(wfStatusId)&& wfstage.toString().equals(wfstageId))
			return false;
		else
			return true;
 	
 }
	/**
	 * Guards moves into the statuses that the approved/rejected map reserves for approvers.
	 * SDChangeManager holders skip the whole check, and an empty or null bfKeyVals skips it too.
	 * Update mode compares with the stored change and add mode compares with the template's
	 * default status.
	 */
	private void statusCheck(DataObject changeObj,HashMap bfKeyVals,String ope) throws Exception
	{
		
		Boolean isSDChgManager=ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
		if(isSDChgManager)
			return;
		
		Long userID=ServiceDeskUtil.getInstance().getUserId();
		ResourcesUtil resUtil = ResourcesUtil.getInstance();
		Locale locale = resUtil.getLocale(userID);
		ResourceBundle bnd = resUtil.getResourceBundle(locale);
		
		
		// Keyed by stage id as a Long; each value is a map whose values are that stage's reserved
		// status ids.
		HashMap promStsMap=CMQueryUtil.getInstance().getApprovedRejectedId();
		
		if(!(bfKeyVals == null || bfKeyVals.isEmpty())){
			String wfstageId=(String)bfKeyVals.get("WFSTAGEID");
			// WFSTAGEID and WFSTATUSID must both be numeric strings here; Long.valueOf throws on
			// anything else.
			HashMap stMap=(HashMap)promStsMap.get(Long.valueOf(wfstageId));
			
			String wfStatusId=(String)bfKeyVals.get("WFSTATUSID");
			
			// The display names are fetched up front only to fill the localized error messages
			// below.
			String statusName=cmAdmin.getStatusDisplayName(Long.valueOf(wfStatusId),true);
			String stageName=cmAdmin.getStageDisplayName(Long.valueOf(wfstageId),true);
			
			if (ope.equals("update"))
			{
				Row changeRow=changeObj.getRow("ChangeDetails");
				
				Object changeID = changeRow.get("CHANGEID");
				Object wfstage=changeRow.get("WFSTAGEID");
				Object wfStatus=changeRow.get("WFSTATUSID");
			
				String stageId=String.valueOf(wfstage);
				String statusId=String.valueOf(wfStatus);
			
				// An unchanged stage and status needs no guard, whatever the status is.
				if((wfstageId.equals(stageId)&& wfStatusId.equals(statusId)))
					return ;
				else
				{
					
					// Moving into a reserved status needs approve in the target stage. Example:
					// stored stage 3 status 10, request stage 3 status 12 with 12 reserved. A user
					// with no approve there gets the ECODE-010 exception.
					if(stMap.containsValue(Long.valueOf(wfStatusId)))
					{
					 	// getUIPermissionsWithoutStage is used so approve is not forced off when
					 	// the target stage comes before the change's current one, as
					 	// getUIPermissionsForChange would do.
					 	HashMap perm=(HashMap)getUIPermissionsWithoutStage(null, null,String.valueOf(changeID), Long.valueOf(wfstageId), userID);
					    Hashtable actionPerm = (Hashtable) perm.get("MAIN");
					    Boolean isApprovePerm = (Boolean) actionPerm.get("approve");
					    if(!isApprovePerm)
					    {
							throw new Exception("ECODE-010"+resUtil.getString(bnd,"sdp.change.updateerror.post",new Object[]{stageName,statusName}));
					    }
					}
					
				}
				
			}else if(ope.equals("add"))
			{
				//ECODE - 009
				Object tempID=bfKeyVals.get("TEMPLATEID");

				//get field details
				Object statusIDTpl=null;
				// Scans the template's field details for WFSTATUSID (case-insensitive) to find the
				// status a new change from this template gets by default.
				ArrayList tpltFields= cmTpltUtil.getTemplateFieldDetails(tempID, (DataObject) null, userID, (String) null);
				Iterator<FieldDetail> iter=tpltFields.iterator();  
				while(iter.hasNext()){  
					FieldDetail fd=iter.next();
					String dispName=fd.getName();
					if(dispName.equalsIgnoreCase("WFSTATUSID"))
					{
						statusIDTpl=fd.getValue();
						break;
					}
				} 
				// Managers returned at the top, so the role term is always true here. A reserved
				// status is accepted in add mode only when it equals the template default.
				// Example: default 4, request 6 with 6 reserved gives ECODE-009, while a request
				// for 4 passes even if 4 is reserved.
				if (!isSDChgManager && stMap.containsValue(Long.valueOf(wfStatusId)) && !(statusIDTpl.toString().equals(wfStatusId)))
				{
					throw new Exception("ECODE-009"+resUtil.getString(bnd,"sdp.change.adderror.post",new Object[]{stageName,statusName}));
				}
				
				return ;
				
			}
			
		}
	}
	
	/**
	 * Bulk delete needs both the change module enabled and the DeleteChanges system role;
	 * per-change roles are not consulted.
	 */
	public void deleteChanges(String[] changeIds,String cancelAssocProject) throws Exception{
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("DeleteChanges"))
		cmUtil.deleteChanges(changeIds,cancelAssocProject);
		else throw new Exception("Unauthorised access to change module operations");
	}
	
	/**
	 * Single delete and the getters below pass through with no permission check of their own.
	 */
	public boolean deleteChange(Long changeId) throws Exception{
		return cmUtil.deleteChange(changeId);
	}
	
	public ArrayList getChangeHistory(String changeId, Long userID) throws Exception{
		return cmUtil.getChangeHistory(changeId, userID);
	}
	
	public DataObject getResolutionDetails(Long changeId) throws Exception{
		return cmUtil.getResolutionDetails(changeId);
	}
	
	/**
	 * Needs edit in the Planning stage. The String overload with a null key means the login rules
	 * apply: site restriction, then change-role permission or the ModifyChanges system role.
	 * userId must be non-null since toString is called on it.
	 */
	public void associateProblemsToChange(String changeId,String[] problems, Object userId) throws Exception{
		if(!isUserHasSpecificPermission(null,changeId,getStageId("Planning").toString(),userId.toString(),"edit"))
		{
			logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
			throw new Exception("User does not have sufficient permission to add/edit change planning info");
		}
		cmPlngRvw.associateProblemsToChange(changeId, problems, userId);
	}
	
	/**
	 * Same Planning-edit rule as association, applied before problems are removed from the change.
	 */
	public void dissociateProblemsFromChange(String changeId,String[] problems, Object userId) throws Exception{
		if(!isUserHasSpecificPermission(null,changeId,getStageId("Planning").toString(),userId.toString(),"edit"))
		{
			logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
			throw new Exception("User does not have sufficient permission to add/edit change planning info");
		}
		cmPlngRvw.dissociateProblemsFromChange(changeId, problems, userId);
	}
	
	/**
	 * Field list for a new change prefilled from another module's record; no permission check is
	 * made here.
	 */
	public ArrayList getFieldsForNewChangeFromModule(Long tpltId,Long id,String module, Long userId) throws Exception{
			return cmSubmn.getFieldsForNewChangeFromModule(tpltId, id, module, userId);
	}
				
	/**
	 * A failure while reading permissions is printed and leaves view false, so the caller gets the
	 * privilege exception below instead of the original error.
	 */
	public ArrayList getChangeCAB(Long changeId) throws Exception{
		Boolean approvalViewPerm = Boolean.valueOf(false);
		try
		{
			Hashtable approvalPerm = getUIPermissionsForChange(null, null, changeId.toString(), getStageId("Approval"), HdServiceDeskUtil.getInstance().getUserId()).get("MAIN");
			approvalViewPerm = (Boolean) approvalPerm.get("view");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(!approvalViewPerm)
		{
			throw new Exception("you dont have sufficient previlige to view/edit this page");
		}
		return cmAppvl.getChangeCAB(changeId);
	}
	
	/**
	 * Permission comes from the session user while loginUserID is passed to CMApproval unchanged;
	 * only the Approval stage's edit flag counts, with no super-user bypass.
	 */
	public ArrayList updateChangeCAB(Long changeId,ArrayList list, String users[],Long loginUserID) throws Exception{
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		logger.log(Level.FINE, "updateChangeCAB() changeId:"+changeId+" userid:"+userId);
		Hashtable submPerm = getUIPermissionsForChange(null, null, changeId.toString(), cmAdmin.getStageId("Approval"), userId).get("MAIN");
		if(!(Boolean) submPerm.get("edit"))
		{
			logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change approval info");
			throw new Exception("User does not have sufficient permission to add/edit change approval info");
		}
		return cmAppvl.updateChangeCAB(changeId,list,users,loginUserID);
	}
	
	/**
	 * Returns -1 instead of a count when the problem module is disabled, so callers can tell off
	 * from zero.
	 */
	public Integer getProblemsCount(Long changeId) throws Exception {
		if(serviceDeskUtil.isModuleEnabled("ProblemModule"))
			return cmPlngRvw.getProblemsCount(changeId);   
    	else
    		return -1;
	}
	
	/**
	 * The three-argument forms pass a null module to the four-argument versions, which hold the
	 * Planning-edit check.
	 */
	public void associateIncidentsToChange(String changeId,String[] incidents, Object userId) throws Exception{
		associateIncidentsToChange(changeId,incidents,userId,null);
	}
	
	public void associateIncidentsToChange(String changeId,String[] incidents, Object userId,String module) throws Exception{
		if(!isUserHasSpecificPermission(null,changeId,getStageId("Planning").toString(),userId.toString(),"edit"))
		{
			logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
			throw new Exception("User does not have sufficient permission to add/edit change planning info");
		}
		cmPlngRvw.associateIncidentsToChange(changeId, incidents, userId,module);
	}
	
	public void dissociateIncidentsFromChange(String changeId,String[] incidents, Object userId) throws Exception{
	
		dissociateIncidentsFromChange( changeId, incidents, userId, null);
	}
	
	public void dissociateIncidentsFromChange(String changeId,String[] incidents, Object userId,String module) throws Exception{
		if(!isUserHasSpecificPermission(null,changeId,getStageId("Planning").toString(),userId.toString(),"edit"))
		{
			logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
			throw new Exception("User does not have sufficient permission to add/edit change planning info");
		}
		cmPlngRvw.dissociateIncidentsFromChange(changeId, incidents, userId, module);
	}
	 
	public Long getMyOpenChangesCount(Long userId) throws Exception{
		return cmUtil.getMyOpenChangesCount(userId);
	}
	
	/**
	 * Template and common-field lookups for the new-change form; they pass straight to
	 * CMSubmission.
	 */
	public ArrayList getFieldsForNewChange(Object changeTemplate,Long userId){
		return cmSubmn.getFieldsForNewChange(changeTemplate, userId);
	}
	
	public HashMap getCommonFieldsForNewChange(String templateVal){
		return cmSubmn.getCommonFieldsForNewChange(templateVal, null);
	}
	public HashMap getCommonFieldsForNewChange(String templateVal,String wfVal){
		return cmSubmn.getCommonFieldsForNewChange(templateVal, wfVal);
	}
	
	public HashMap getCommonFieldsForNewChangeFromModule(String templateVal){
		return cmSubmn.getCommonFieldsForNewChangeFromModule(templateVal);
	}

	public HashMap getBasicChangeDetails(String changeId, Long userId) throws Exception{
		return cmSubmn.getBasicChangeDetails(changeId, userId);
	}
	
	public HashMap<Long, ArrayList> getChangeRoles(Long changeId) throws Exception{
		return cmSubmn.getChangeRoles(changeId);
	}
	
	public ArrayList<ArrayList> getCmCoCrValues(Long changeId) throws Exception{
		return cmSubmn.getCmCoCrValues(changeId);
	}
	
	public HashMap<Long, ArrayList> getCmCoCrValuesInHM(Long changeId) throws Exception{
		return cmSubmn.getCmCoCrValuesInHM(changeId);
	}
	
	/**
	 * Passes a null bean so manager and owner are read from the change row.
	 */
	public boolean toAllowGlobalEdit(Long userId,Long changeId,DataObject dObj) throws Exception
	{
		return toAllowGlobalEdit(userId, changeId, dObj, null);
	}

	/** As above, the change's manager and owner read from its v3 bean when one is given. */
	public boolean toAllowGlobalEdit(Long userId,Long changeId,DataObject dObj,JSONObject changeBean) throws Exception
	{
		// Manager and owner ids come from the bean's change_manager and change_owner objects when
		// a bean is given; optLong gives 0 for a missing id, which matches no user. Otherwise they
		// come from ChangeDetails, loaded from the thread-local cache when dObj is null. With
		// neither bean nor changeId both stay null.
		Long cmId = null;
		Long techId = null;
		if(changeBean != null)
		{
			cmId = changeBean.optJSONObject("change_manager") != null ? (Long) changeBean.getJSONObject("change_manager").optLong("id") : null;
			techId = changeBean.optJSONObject("change_owner") != null ? (Long) changeBean.getJSONObject("change_owner").optLong("id") : null;
		}
		else if(changeId != null)
		{
			if(dObj == null)
			{
				dObj = cmUtil.getChangeDetailsFromThreadLocal(changeId);
			}
			Row data = dObj.getRow("ChangeDetails");
			cmId = (Long)data.get("CHANGEMANAGERID");
			techId = (Long)data.get("TECHNICIANID");
			logger.log(Level.FINE, "toAllowGlobalEdit() userId:"+userId+" cmId:"+cmId+" techId:"+techId);
		}
		// Only the exact string "true" in this change config lets the change owner take global
		// edit.
		String isCoAllowed = cmUtil.getChangeConfigParamValue("GlobaEditOnAllStages", "IsCOAllowed");//change config table
		
		// A change with neither manager nor owner lets any SDChangeManager holder edit globally.
		if(cmId == null && techId == null && serviceDeskUtil.isUserContainsRole("SDChangeManager", userId))
		{
			return true;
		}
		if(userId != null)
		{
			// The manager always qualifies; the owner also needs the config flag and
			// Submission-stage edit. Example: user 7 owns the change, config "true", but no
			// Submission edit, so the result is false. changeId is dereferenced on the owner path.
			if(userId.equals(cmId) || (userId.equals(techId) && "true".equals(isCoAllowed) && isUserHasSpecificPermission(null,changeId.toString(),cmAdmin.getStageId("Submission").toString(),userId.toString(),"edit",dObj)))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks the caller (super user or Submission edit), then validates every user of every role
	 * before saving. The first invalid user throws with a one-entry role-to-user map, and nothing
	 * is saved in that case.
	 */
	public void saveChangeRoles(HashMap roleidVsUsers,Long changeId,Long userId) throws Exception{
		
		///permission check added : start
		Hashtable submPerm = getUIPermissionsForChange(null, null, changeId.toString(), cmAdmin.getStageId("Submission"), userId).get("MAIN");
		if(!isSuperUser(userId.toString(),changeId.toString())&&!(Boolean) submPerm.get("edit"))
		{
			logger.log(Level.SEVERE, "ECODE-003:EditChangeRoles:User does not have sufficient permission");
			throw new Exception("ECODE-003:EditChangeRoles:User does not have sufficient permission");
		}
		//permission check : end
		Hashtable allUsers = ServiceDeskUtil.getInstance().getAllUser();
		// Each role id maps to a list whose entry 0 is the role name used in messages and entry 1
		// its user type: TECH, COTECH or anything else.
		HashMap<Long, ArrayList> rolesWithType = getAllChangeRolesWithType(changeId, false, roleidVsUsers);
		Iterator roleIterator = roleidVsUsers.entrySet().iterator();
		 // Entries 0 and 1 are the change's site and group ids as strings, either possibly null,
		 // which then leaves that restriction unset in the technician checks.
		 ArrayList siteAndGroup =ProblemAndChangeUtil.getInstance().getSiteAndGroupDetails(changeId.toString(), "ChangeDetails");
		 Long SiteId = null;
		 Long GroupId = null;
		 if(siteAndGroup.get(0)!=null){
			 SiteId=new Long((String)siteAndGroup.get(0));
		 }
		 if(siteAndGroup.get(1)!=null){
			 GroupId=new Long((String)siteAndGroup.get(1));
		 }
		 
		while(roleIterator.hasNext())
		{
			Map.Entry entry = (Map.Entry) roleIterator.next(); 
			
			// Roles whose value is null or the text "null" are skipped; any other value must be a
			// String array of numeric user ids.
			if(entry.getValue()!=null && !(entry.getValue().equals("null")))
			{
				Long roleId = (Long) entry.getKey();
				String[] techs = (String[])entry.getValue();
				String type = (String)rolesWithType.get(roleId).get(1);
				boolean check = true;
				
				for(String technician : techs)
				{
					Long techid = new Long(technician);
					// TECH roles need a technician valid for the change's site, COTECH roles one
					// valid for its site and group, and other types any user in the full user
					// table.
					if(type.equals("TECH"))
					{
						 Long techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(new JSONObject().put("id", techid),SiteId, null, null);
						 if(techCheck == null)
						 {
							 	check=false;
						 }
						
					}
					else if(type.equals("COTECH"))
					{
						Long cotechCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(new JSONObject().put("id", techid),SiteId, GroupId, null);
						if(cotechCheck == null)
							check=false;
						
					}
					else{
						if(!allUsers.containsKey(techid))
                        {
                               	check=false;
                        }
					}
					
					
					// check starts true for each role, and the first failing user throws at once,
					// so later users are not examined.
					if(!check)
					{
						 String role = (String)rolesWithType.get(roleId).get(0);
						 String user = ServiceDeskUtil.getInstance().getUserName(new Long(technician));
						 logger.log(Level.SEVERE,"User-id "+technician+" does not have sufficient privileges to be set to the role id "+roleId);
			                ServiceDeskException sde = new ServiceDeskException("User-id "+technician+" does not have sufficient privileges to be set to the role id "+roleId);
			                ResultObject resultObj = new ResultObject();
			                resultObj.setAttribute("roleVsUsers", "{"+role+"="+user+"}");
			                sde.setResultObj(resultObj);
			                sde.setErrorCode(50008);
			                throw sde;
					}
				}
				
			}
		}
	    cmSubmn.saveChangeRoles(roleidVsUsers, changeId, userId);
	}
	
	/**
	 * cmCoCrVals is read by index: 0 manager, 1 owner, 2 requester, so it needs at least three
	 * entries, with null meaning unset. The edit flag is tested before the super-user check here,
	 * but the combined rule is the same as in the other update methods.
	 */
	public void saveCmCoCrValues(Long[] cmCoCrVals,Long changeId, Long[] oldCmCoCrVals) throws Exception{
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		
		///permission check added:start
		Hashtable submPerm = getUIPermissionsForChange(null, null, changeId.toString(), cmAdmin.getStageId("Submission"), userId).get("MAIN");
		if(! (Boolean) submPerm.get("edit") && !isSuperUser(userId.toString(),changeId.toString()))
		{
			logger.log(Level.SEVERE, "ECODE-003:EditChangeRoles:User does not have sufficient permission");
			throw new Exception("ECODE-003:EditChangeRoles:User does not have sufficient permission");
		}
		//permission check:end
		
		 ArrayList siteAndGroup =ProblemAndChangeUtil.getInstance().getSiteAndGroupDetails(changeId.toString(), "ChangeDetails");

		String user="";
		String role="";
		HashMap<String, String> changeDetails=new HashMap<String, String>();
		// verifyCMCOCR reads these ids as strings, so each Long is turned into text; unset entries
		// are left out and count as none.
		if(cmCoCrVals[2]!=null) changeDetails.put("INITIATORID", cmCoCrVals[2]+"");
		if(cmCoCrVals[1]!=null) changeDetails.put("TECHNICIANID", cmCoCrVals[1]+"");
		if(cmCoCrVals[0]!=null) changeDetails.put("CHANGEMANAGERID", cmCoCrVals[0]+"");
		// Site and group come from the stored change so the owner is checked against where the
		// change actually lives.
		changeDetails.put("SITEID", (String)siteAndGroup.get(0));
		changeDetails.put("GROUPID", (String)siteAndGroup.get(1));
		HashMap<String, String> roleVerification = verifyCMCOCR(changeDetails);
		if(roleVerification !=null)
		{
			logger.log(Level.SEVERE,"The following role(s) could not be assigned to the user(s) -"+roleVerification);
            ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s) -"+roleVerification);
            ResultObject resultObj = new ResultObject();
            resultObj.setAttribute("roleVsUsers", ""+roleVerification);
            sde.setResultObj(resultObj);
            sde.setErrorCode(50008);
            throw sde;
		}
		cmSubmn.saveCmCoCrValues(cmCoCrVals, changeId, oldCmCoCrVals,userId);
	}
	
	/**
	 * Writes manager/owner/requester, the other roles and the CAB in that order through
	 * CMSubmission and CMApproval. It does not run verifyCMCOCR or per-user checks itself.
	 */
	public void updateChangeRoles(Long[] cmCoCrVals, Long[] oldCmCoCrVals, ArrayList<String> cabUsersList, HashMap roleidVsUsers,
			Long changeId,Long userId) throws Exception
	{
		Hashtable submPerm = getUIPermissionsForChange(null, null, changeId.toString(), cmAdmin.getStageId("Submission"), userId).get("MAIN");
		Boolean isEditPermitted = (Boolean) submPerm.get("edit");
		
		// The user-name test is reached only when the edit flag and the super-user check both
		// fail; a user named System (any case) then also passes.
		if( !isEditPermitted && !isSuperUser(userId.toString(),changeId.toString()) && (!(ServiceDeskUtil.getInstance().getUserName(userId).equalsIgnoreCase("System"))))
		{
			logger.log(Level.SEVERE, "User doesn't have previlage to update the Change Roles");
			throw new ServiceDeskException("sdp.api.change.get.nopermission");
		}
		cmSubmn.saveCmCoCrValues(cmCoCrVals, changeId, oldCmCoCrVals,userId);

		cmSubmn.saveChangeRoles(roleidVsUsers, changeId, userId);
		
		// cabUsersList must be non-null; its ids replace the CAB through updateChangeCAB with no
		// CAB list passed.
		String  cabUsers[]= cabUsersList.toArray(new String[cabUsersList.size()]); 
		cmAppvl.updateChangeCAB(changeId, null, cabUsers, userId);

	}
	
	public void deleteNonLoginKeys(Long changeId, ArrayList delList) throws Exception{
		cmUtil.deleteNonLoginKeys(changeId, delList);
	}
	
	/**
	 * Notification, text-substitution and attachment helpers below pass straight to
	 * ChangeManagementUtil with no permission check here.
	 */
	public void notifyRoles(HashMap<Long, ArrayList> roles,Long changeId){
		cmUtil.notifyRoles(roles,changeId);
	}
	
	public void notifyCABAction(Long changeId,DataObject apprDO) {
		cmUtil.notifyCABAction(changeId,apprDO);
	}
	
	public String replaceRolesVariables(String text,Long changeId) throws Exception{
		return cmUtil.replaceRolesVariables(text, changeId);
	}
	
	public String getReplacedString(String text,DataObject chgDO,ArrayList colNames,String comments) throws Exception{
		return cmUtil.getReplacedString(text, chgDO, colNames, comments);
	}

	public ArrayList getAttachments(DataObject chgDO) throws Exception{
		return cmUtil.getAttachments(chgDO);
	}
	
	/**
	 * Field and common-field builders for an existing change; they pass through to CMSubmission.
	 */
	public ArrayList getFieldsForGivenChange(String changeId,String templateIdStr,DataObject chgDO,String overwrite,boolean getMeAsSuch,Long userId){
		return cmSubmn.getFieldsForGivenChange(changeId,templateIdStr,chgDO,overwrite,getMeAsSuch,userId);
	}
	
	public HashMap getCommonFieldsForGivenChange(String changeId,String templateIdStr,String wfIDStr,DataObject chgDO,String overwrite,boolean getMeAsSuch){
		return cmSubmn.getCommonFieldsForGivenChange(changeId,templateIdStr,wfIDStr, chgDO,overwrite,getMeAsSuch);
	}
	
	public boolean disableTemplateField(DataObject daObj) throws Exception{
		return cmSubmn.disableTemplateField(daObj);
	}
	
	public Hashtable replaceLink(String subject, String content, Long userid, Long changeId) throws Exception {
		return cmUtil.replaceLink( subject,  content, userid, changeId);
	}
	
	public static Boolean isLoginUser(String userid) throws Exception {
		return ChangeManagementUtil.isLoginUser(userid);
	}
	
	public HashMap<String, HashMap> getChangeDetails(String changeId, Long userId) throws Exception {
		return cmSubmn.getChangeDetails(changeId, userId);
	}
	
	//use for planning review, implementation info tabs
	public DataObject addChangeAnalysisValue (Long changeId, String type, String desc, String[] images, String mode,String path,Long reviewDate) throws Exception {
		// type REVIEW (any case) needs edit in the Review stage; every other type is checked
		// against Planning-stage edit. The user is always the session user, which is also recorded
		// on the saved value.
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		
		if(type.equalsIgnoreCase("REVIEW"))
		{
			Hashtable submPerm = getUIPermissionsForChange(null, null, changeId.toString(), cmAdmin.getStageId("Review"), userId).get("MAIN");
		    Boolean isEditPermitted = (Boolean) submPerm.get("edit");
		    if(!isEditPermitted)
		    {
		    	logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change review info");
				 throw new Exception("User does not have sufficient permission to add/edit change review info");
		    }
		}
		else
		{
			Hashtable submPerm = getUIPermissionsForChange(null, null, changeId.toString(), cmAdmin.getStageId("Planning"), userId).get("MAIN");
		    Boolean isEditPermitted = (Boolean) submPerm.get("edit");
		    if(!isEditPermitted)
		    {
		    	logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
				 throw new Exception("User does not have sufficient permission to add/edit change planning info");
		    }
		}
		return cmPlngRvw.addChangeAnalysisValue(changeId, type, desc, images,mode,path,reviewDate, userId);
	}
	
	/**
	 * stage is a stage name turned into an id by getStageId, and nonLoginKey lets a key-holding
	 * user without a login reach the view check. Only view in that stage is required.
	 */
	public HashMap getChangeAnalysisMap(Long changeid,Long userID,String nonLoginKey,String stage) throws Exception {	
		//permission check added:Start
		HashMap<String,Hashtable> plPermTable = getUIPermissionsForChange(null, nonLoginKey, changeid.toString(), cmAdmin.getStageId(stage), userID);
		Hashtable<String,Boolean> plMainVals = plPermTable.get("MAIN");
		boolean viewPlanningTab=plMainVals.get("view");
		if(!viewPlanningTab)
		{
			logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning/Implementation info");
			throw new Exception("Access Denied");
		}
		//permission check added :end
		return cmPlngRvw.getChangeAnalysisMap(changeid, userID, stage);
	}
	
	/**
	 * Same view rule on the named stage; the planning helper is then called with a null final
	 * argument.
	 */
	public LinkedHashMap getChangeAnalysis_attachmentDetails(String module,Long changeid,HttpServletRequest request,String stage,String nonLoginKey,Long userID) throws Exception {
		HashMap<String,Hashtable> permTable = getUIPermissionsForChange(null, nonLoginKey, changeid.toString(), cmAdmin.getStageId(stage), userID);
		Hashtable<String,Boolean> mainVals = permTable.get("MAIN");
		boolean viewTab=mainVals.get("view");
		if(!viewTab)
		{
			logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning/Implementation info");
			throw new Exception("Access Denied");
		}
		return cmPlngRvw.getChangeAnalysis_attachmentDetails(module, changeid, request, null);
	}

	public LinkedHashMap getChangeAnalysis_attachmentDetails(String module,Long changeid,HttpServletRequest request,Long userID) throws Exception {
		// Chooses the Review stage when the request's operation is Change_Review or module is
		// Review (any case), otherwise Planning; the non-login key comes from the KEY parameter.
		String operation=request.getParameter("operation");
		String stage="Planning";
		if("Change_Review".equalsIgnoreCase(operation)||"Review".equalsIgnoreCase(module)){
			stage="Review";
		}
		return getChangeAnalysis_attachmentDetails( module, changeid, request, stage, request.getParameter("KEY"), userID);
	}
	
	/**
	 * Down-time writes, reads of single entries and deletions all need Planning-stage edit for the
	 * session user.
	 */
	public JSONObject saveDownTime(LinkedHashMap map,String changeId) throws Exception{
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		Hashtable permTable = getUIPermissionsForChange(null, null, changeId, cmAdmin.getStageId("Planning"), userId).get("MAIN");
	    Boolean isEditPermitted = (Boolean) permTable.get("edit");
	    if(!isEditPermitted)
	    {
	    	logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
			 throw new Exception("User does not have sufficient permission to add/edit change planning info");
	    }
		return cmPlngRvw.saveDownTime(map,changeId);
	}
	
	/**
	 * Down-time lists need only view, in a stage named by the caller, and accept a non-login key.
	 */
	public LinkedHashMap getDownTimeDetails(Long changeId,Long userID,String nonLoginKey,String stage) throws Exception {
		HashMap<String,Hashtable> permTable = getUIPermissionsForChange(null, nonLoginKey, changeId.toString(), cmAdmin.getStageId(stage), userID);
		Hashtable<String,Boolean> mainVals = permTable.get("MAIN");
		boolean viewTab=mainVals.get("view");
		if(!viewTab)
		{
			logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change review info");
			throw new Exception("Access Denied");
		}
		return cmPlngRvw.getDownTimeDetails(changeId, userID);
	}
	
	public void deleteDownTime(String changeId,String dtid) throws Exception{
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		Hashtable permTable = getUIPermissionsForChange(null, null, changeId, cmAdmin.getStageId("Planning"), userId).get("MAIN");
	    Boolean isEditPermitted = (Boolean) permTable.get("edit");
	    if(!isEditPermitted)
	    {
	    	logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
			throw new Exception("Access Denied");
	    }
		cmPlngRvw.deleteDownTime(changeId,dtid);
	}
	
	/**
	 * Even this read of one down-time entry demands Planning edit, not view.
	 */
	public Hashtable getSingleDownTimeInfo(String changeid, String dtid) throws Exception {
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		Hashtable permTable = getUIPermissionsForChange(null, null, changeid, cmAdmin.getStageId("Planning"), userId).get("MAIN");
	    Boolean isEditPermitted = (Boolean) permTable.get("edit");
	    if(!isEditPermitted)
	    {
	    	logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
			throw new Exception("Access Denied");
	    }
		return cmPlngRvw.getSingleDownTimeInfo(changeid, dtid);
	}
	
	public void updateSingleDownTimeInfo(String changeId, String dtid, String desc, String start, String end) throws Exception {
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		Hashtable permTable = getUIPermissionsForChange(null, null, changeId, cmAdmin.getStageId("Planning"), userID).get("MAIN");
	    Boolean isEditPermitted = (Boolean) permTable.get("edit");
	    if(!isEditPermitted)
	    {
	    	logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
			throw new Exception("User does not have sufficient permission to add/edit change planning info");
	    }
	    cmPlngRvw.updateSingleDownTimeInfo(changeId, dtid, desc, start, end);
	}
	
	/**
	 * stage is a stage name, and attid and changeId must be numeric strings; the attachment is
	 * removed with history under module Change for the session user.
	 */
	public void deleteAnalysisAttachment(String attid, String changeId, String subModule, String attName,String stage) throws Exception {
		//added for operation permission
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		Hashtable permTable = getUIPermissionsForChange(null, null, changeId, cmAdmin.getStageId(stage), userId).get("MAIN");
	    Boolean isEditPermitted = (Boolean) permTable.get("edit");
	    if(!isEditPermitted)
	    {
	    	logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
			throw new Exception("User does not have sufficient permission to add/edit change planning info");
	    }
		AttachmentUtil.getInstance().deleteAttachmentWithHistory(new Long(attid), attName, new Long(changeId), "Change", subModule, userId);
	} 
	
	public Long getApprovedStatusId(Long stageId) throws Exception{
		return cmAdmin.getApprovedStatusId(stageId);
	}
	
	public Long getRejectedStatusId(Long stageId) throws Exception{
		return cmAdmin.getRejectedStatusId(stageId);
	}
	
	public HashMap getChangeDetailsForActionSet(String changeId) throws Exception{
		return cmUtil.getChangeDetailsForActionSet(changeId);
	}
	
	/**
	 * Removing an approver needs Approval-stage edit for the given userId rather than the session
	 * user.
	 */
	public boolean deleteApproverInfo(Long changeId, Long apprvrID, Long userId) throws Exception {
		Hashtable permTable = getUIPermissionsForChange(null, null, changeId.toString(), cmAdmin.getStageId("Approval"), userId).get("MAIN");
	    Boolean isEditPermitted = (Boolean) permTable.get("edit");
	    if(!isEditPermitted)
	    {
	    	logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change approval info");
			throw new Exception("User does not have sufficient permission to add/edit change approval info");
	    }
		return cmAppvl.deleteApproverInfo(changeId,apprvrID,userId);
	}
	
	/**
	 * Either edit or approve in the Close stage is enough. Through setPermissionsForNonLoginUsers,
	 * a non-login caller with authKey keeps edit in this stage.
	 */
	public DataObject saveChangeClosureDtls( Long changeId,Long closeId,String comments,Long userID, String authKey,String[] images, String mode,String path) throws Exception {
		Long closeStgId=cmAdmin.getStageId("Close");
		Hashtable permTable = getUIPermissionsForChange(null, authKey, changeId.toString(), closeStgId, userID).get("MAIN");
	    Boolean isEditPermitted = (Boolean) permTable.get("edit");
	    Boolean isApprPermitted = (Boolean) permTable.get("approve");
	    if(!isEditPermitted&&!isApprPermitted)
	    {
	    	logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change-close info");
	    	throw new Exception("User does not have sufficient permission to add/edit change-close info");		
	    } 
		return cmCls.saveChangeClosureDtls(changeId,closeId,comments,userID,authKey,images,mode,path);
	}
	
	/**
	 * Closure details need view in the Close stage and accept a non-login key.
	 */
	public HashMap getChangeClosureDtls(Long changeid,Long userID,String nonLoginKey) throws Exception {
		HashMap<String,Hashtable> closePermTable = getUIPermissionsForChange(null, nonLoginKey, changeid.toString(), cmAdmin.getStageId("Close"), userID);
		Hashtable<String,Boolean> clsMainVals = closePermTable.get("MAIN");
		boolean viewClsTab=clsMainVals.get("view");
		if(!viewClsTab)
		{
			logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change-close info");
	    	throw new Exception("Access Denied");
		}
		return cmCls.getChangeClosureDtls(changeid,userID);
	}
	
	public HashMap getAttClasses() throws Exception {
		return cmUtil.getAttClasses();
	}
	
	public ReadOnlyMap<Long, Boolean> getDeletedStatusListForStage(Long stageid) throws Exception{
		return cmAdmin.getDeletedStatusListForStage(stageid);
	}
	
	/**
	 * Falls back to the session user when userID is null or empty. Permission is computed first
	 * but enforced only after the mandatory-comment rule, so missing mandatory comments throw
	 * 50001 even for a caller without permission. The template id comes from the thread-local
	 * change cache.
	 */
	public HashMap updateChangeStatusDetails(String authKey,String changeID,String stageID,String userID,String operation,String statusID,String wfID, String comments) throws Exception {
		String currentStageId = stageID;
		String nextStageId="";
		
		String currentStatusId = statusID;
		String nextStatusId="";
		
		if(userID == null || userID.equals("")){
			userID = HdServiceDeskUtil.getInstance().getUserId().toString();
		}
		Boolean isUserHasPermission = isUserHasSpecificPermission(authKey, changeID, stageID, userID, operation);
		DataObject dObj= ChangeManagementUtil.getInstance().getChangeDetailsFromThreadLocal(new Long(changeID));
		Long templateId=(Long)dObj.getRow("ChangeDetails").get("TEMPLATEID");
		Boolean statusCommentsMandatory = isStatusCommentsMandatory(templateId);
		comments = checkStatusCommentsAndThrowExceptionIfNeeded(changeID, statusCommentsMandatory, comments);
		if(isUserHasPermission){
			return cmUtil.updateChangeStatusDetails(authKey,changeID,stageID,userID,operation,statusID,wfID, comments);
		}else{
			logger.log(Level.SEVERE, "User does not have sufficient permission to update the status of the change"+changeID+" ::: Stage/Status attempt to udpate: Stage:"+stageID+" Status:"+statusID);
			throw new Exception("User does not have sufficient permission to update the status of the change"+changeID+" ::: Stage/Status attempt to udpate: Stage:"+stageID+" Status:"+statusID);
		}
	}
	
	/**
	 * Reads the statuscomments field settings of the template. Any failure, including a missing
	 * settings map or a missing mandatory entry (unboxing null inside the try), is logged and
	 * answered with true, so comments are then required.
	 */
	public boolean isStatusCommentsMandatory(Long changeTemplateid) {
		try{
			HashMap fieldChars = ChangeTemplateUtil.getInstance().getChangeTemplateFieldChar(changeTemplateid, "statuscomments");
			return (Boolean)fieldChars.get("mandatory");
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while fetching change template field details. isStatusCommentsMandatory() returns true by default.");
			return true;
		}			
	}
	
	public void notifyAndProcessWorkflow(Long chgID, Long sgID, Long stID, Long wfID,Long userID, String stComments) throws Exception {
		// The session user replaces the passed userID before the workflow is processed.
		userID =HdServiceDeskUtil.getInstance().getUserId();
		cmUtil.notifyAndProcessWorkflow(chgID, sgID, stID, wfID,userID, stComments);
	}
	
	public void updateChangeByWorkFlow(String changeID,Long userID,String prevStageID,String prevStatusID,String curStageID,String curStatusID) throws Exception {
		// Permission is checked for the passed userID in curStageID; afterwards the session user
		// is the one recorded on the update.
		if(!isUserHasSpecificPermission(null,changeID.toString(),curStageID,userID.toString(),"edit"))
		{
			logger.log(Level.SEVERE, "User does not have sufficient permission to update the status of the change"+changeID+" ::: Stage/Status attempt to udpate: Stage:"+curStageID+" Status:"+curStatusID);
			throw new Exception("User does not have sufficient permission to update the status of the change"+changeID+" ::: Stage/Status attempt to udpate: Stage:"+curStageID+" Status:"+curStatusID);
		}		
		
		userID =HdServiceDeskUtil.getInstance().getUserId();
		cmUtil.updateChangeByWorkFlow(changeID, userID, prevStageID, prevStatusID, curStageID, curStatusID);
	}
	
	public void updateChangeStageStatusHistory(String changeid, Long userID, String prevStg, String curStg, String prevSts, String curSts, String operation) throws Exception {
		// Both history overloads record the session user in place of the userID argument.
		userID =HdServiceDeskUtil.getInstance().getUserId();
		cmUtil.updateChangeStageStatusHistory(changeid, userID, prevStg, curStg, prevSts, curSts, operation);
	}
	
	public void updateChangeStageStatusHistory(Long changeid, Long userID, Long prevStgId, Long curStgId, Long prevStsId, Long curStsId, String operation) throws Exception {
		userID =HdServiceDeskUtil.getInstance().getUserId();
		cmUtil.updateChangeStageStatusHistory(changeid, userID, prevStgId, curStgId, prevStsId, curStsId,operation);
	}
	
	public void updateNonLoginKeyDetails(Long changeID,Long userID,String authkey) throws Exception {
		cmUtil.updateNonLoginKeyDetails(changeID, userID, authkey);
	}
	
	public SelectQueryImpl getApprovedUnApprovedCntSQL(Long userID, String identifier) throws Exception {
		return cmUtil.getApprovedUnApprovedCntSQL(userID, identifier);
	}
	
	public Boolean isEmergencyWorkflow(Long wfId) throws Exception {
		return cmAdmin.isEmergencyWorkflow(wfId);
	}
	
	public HashMap getActionStatusForStage(Long stageid,Boolean canAppr,Boolean canEdit) throws Exception {
		return cmAdmin.getActionStatusForStage(stageid,canAppr,canEdit);
	}
	
	public LinkedHashMap getStatusCommentsForStage(String changeID, String stageID, Long userID, String nKey) throws Exception {
		// Without a stage, association with the change (and a matching key, if one is given) is
		// enough. With a stage, view in that stage is needed through the Long overload, which
		// returns false for any null argument.
		if(stageID == null && !isUserAssociatedToChange(new Long(changeID), userID, nKey))
		{
			throw new Exception("Access Denied");
		}
		if(stageID != null && !isUserHasSpecificPermission(nKey,new Long(changeID),new Long(stageID),userID, "view")) {
			throw new Exception("Access Denied"); 
		}
		return cmUtil.getStatusCommentsForStage(changeID, stageID, userID);
	}
	
	public void updateChangeStatusComments(String changeID,String stageID,String statusID,String userID,String comments) throws Exception {
		cmUtil.updateChangeStatusComments(changeID, stageID, statusID, userID, comments);
	}
	
	public HashMap <String,String> getCalendarChangeDetails(Long changeId,Long userId) throws Exception{
		// Callers get an empty map instead of an exception when the module is off or the user is
		// not associated with the change.
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || !isUserAssociatedToChange(changeId, userId))
			return new HashMap();
		else
			return cmUtil.getCalendarChangeDetails(changeId, userId);	
	}
	
	public void deleteChangeAttachment(Long attId) throws Exception{
		cmUtil.deleteChangeAttachment(attId);
	}
	
	/**
	 * Only this chart builder checks the license; the change-type chart below does not.
	 */
	public CVTableModelImpl getCVModelForChart(String mod,String type,Criteria critTime,String siteId) throws Exception
	{
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
			throw new Exception("License Error : Change module is not enabled");
		
		return cmUtil.getCVModelForChart(mod, type, critTime,siteId);
	}
	
	public CVTableModelImpl getCVModelForChangeTypeChart(Criteria critTime, String siteId) throws Exception{
		return cmUtil.getCVModelForChangeTypeChart(critTime, siteId);
	}
	
	public HashMap getMailList(Long changeId) throws Exception
	{
		return cmAppvl.getMailList(changeId);
	}
	
	/**
	 * Submission for approval needs Approval-stage edit for the session user.
	 */
	public void submitChangeForApproval(HashMap<String,String> params, Long changeId) throws Exception{
		Long uId = HdServiceDeskUtil.getInstance().getUserId();
		Hashtable permTable = getUIPermissionsForChange(null, null, changeId.toString(), getStageId("Approval"), uId).get("MAIN");
	    Boolean isEditPermitted = (Boolean) permTable.get("edit");
	    if(!isEditPermitted)
	    {
	    	logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change approval info");
			throw new Exception("User does not have sufficient permission to add/edit change approval info");
	    }
	    else
	    {
	    	cmAppvl.submitChangeForApproval(params, changeId);
	    }
	}
	
	public HashMap getApprovalSentDetails(Long changeId,ArrayList list,Long userID,SDResourceBundle bnd) throws Exception{
		return cmAppvl.getApprovalSentDetails(changeId, list, userID, bnd, null);
	}

	public ArrayList getSubmittedUserList(Long changeId,String notifyto) throws Exception{
		Long uId = HdServiceDeskUtil.getInstance().getUserId();
		// A missing Approval edit is reported as a ServiceDeskException with code 50010 rather
		// than a plain Exception.
		if(!isUserHasSpecificPermission(null,changeId.toString(),cmAdmin.getStageId("Approval").toString(),uId.toString(),"edit"))
		{
			ServiceDeskException sde = new ServiceDeskException("you do not have permission to do this operation");
            sde.setErrorCode(50010);
			throw sde;
		}
		return cmAppvl.getSubmittedUserList(changeId,notifyto);
	}
	
	public HashMap getUnapprovedChangesforGV(Criteria crit,Long siteId) throws Exception
	{
		return cmUtil.getUnapprovedChangesforGV(crit,siteId);
	}
	
	/**
	 * Unlike the unapproved list above, this list first requires the change module to be enabled.
	 */
	public HashMap<Long, HashMap> getApprovedChangesForGV(Criteria crit,Long siteId) throws Exception
	{
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
			throw new Exception("License error : Change module is not enabled");
		return cmUtil.getApprovedChangesForGV(crit,siteId);
	}
		
	public static boolean isChangePreApproved(Long ctID)throws Exception
	{
	    return ChangeManagementUtil.isChangePreApproved(ctID);
	}
	
	/**
	 * Static, yet it reads cmUtil, which only the constructor sets, so getInstance must have run
	 * before this is called.
	 */
	public static boolean isGivenChangePreApproved(Long changeID) throws Exception {
		return cmUtil.isGivenChangePreApproved(changeID);
	}
	
	 public ArrayList<Long> getFieldValuesAsList(String fieldName, DataObject  dataObject) throws Exception{
		return cmSubmn.getFieldValuesAsList(fieldName, dataObject) ;
	 }
	

	 public void updateCMDB(Long currentStatus,Long newStatus,HashMap servicesMap,HashMap assetsMap,Boolean isEmergencyChange)throws Exception{
	   	cmSubmn.updateCMDB(currentStatus, newStatus, servicesMap, assetsMap,isEmergencyChange);
	 }
	public void removeApprForRemovedCABMember(Long changeId,Long userId) throws Exception{
		cmAppvl.removeApprForRemovedCABMember(changeId, userId);
	}
	public DataObject getChangeDOforWOID(String workorderId,String module) throws Exception{
		return cmPlngRvw.getChangeDOforWOID( workorderId, module);
	}


	public Long getIncidentsCount(Long changeId) throws Exception {
		return cmPlngRvw.getIncidentsCount(changeId);
	}


	public Long getIncidentsCount(Long changeId, String module) throws Exception {
		return cmPlngRvw.getIncidentsCount(changeId, module);
	}


	public Long getArcIncidentsCount(Long changeId) throws Exception {
		return cmPlngRvw.getArcIncidentsCount(changeId);
	}


	public Long getArcIncidentsCount(Long changeId, String module) throws Exception {
		return cmPlngRvw.getArcIncidentsCount(changeId, module);
	}
	
	public void getServicesAssetsList(Long changId,ArrayList serList,ArrayList assList) throws Exception {
		cmSubmn.getServicesAssetsList(changId, serList, assList);
	}
	
	public ArrayList getCABRecommendationHistory(Long changeId) throws Exception {
		return cmAppvl.getCABRecommendationHistory(changeId);
	}
	
	//ChangeStatus Migrate
	public LinkedHashMap getOldStatusDetails() throws Exception {
		// Reading old status details needs no role, while saving the migration below needs
		// SDAdmin.
		return cmAdmin.getOldStatusDetails();
	}

	public void saveMigrateStatus(LinkedHashMap map) throws Exception {
		if(!serviceDeskUtil.isUserContainsRole("SDAdmin"))
		{
			logger.log(Level.FINE, "Migrate old status to new status: User does not have sufficient permission");
			throw new Exception("AuthError");
		}
		cmAdmin.saveMigrateStatus(map);
	}

	public JSONObject getChangeMigDummyInfo() throws Exception {
		return cmAdmin.getChangeMigDummyInfo();
	}

	public boolean isChgStatusMigNotDone() throws Exception {
		return cmAdmin.isChgStatusMigNotDone();
	}

	public String getStageDisplayName(Long stageId, boolean selectAll) throws Exception
	{
		return cmAdmin.getStageDisplayName(stageId, selectAll);
	}
	public String getStatusDisplayName(Long statusId, boolean selectAll) throws Exception
	{
		return cmAdmin.getStatusDisplayName(statusId, selectAll);
	}
	
	public String getStageName(Long stageId, String defaultValue) throws Exception
	{
		return cmAdmin.getStageName(stageId, defaultValue);
	}

	public LinkedHashMap getStatusIDVsNameForGivenStage(Long stageId) throws Exception {
		return cmAdmin.getStatusIDVsNameForGivenStage(stageId);
	}

	public Long getStatusId(Long stageId,String statusName) throws Exception {
		return cmAdmin.getStatusId(stageId, statusName);
	}
	
	/**
	 * CAB, reason, workflow and definition getters and setters from here down pass to
	 * ChangeAdminUtil without role checks, apart from the admin-only methods marked by their own
	 * SDAdmin test.
	 */
	public DataObject addCAB(HashMap keyVals) throws Exception{
		return cmAdmin.addCAB(keyVals);
	}
	
	public DataObject updateCAB(HashMap keyVals) throws Exception{
		return cmAdmin.updateCAB(keyVals);
	}
	
	public HashMap<Long, LinkedHashMap> getAllCAB() throws Exception{
		return cmAdmin.getAllCAB();
	}
	
	public HashMap<Long, String> getAllCABMembers() throws Exception{
		return cmAdmin.getAllCABMembers();
	}
	
	public ReadOnlyMap<Long,String> getAllReasonForChangeDetails()throws Exception
	{
		return cmAdmin.getAllReasonForChangeDetails();
	 }
	
	public ReadOnlyMap<Long, String> getActiveReasonForChangeDetails(Long reasonID)throws Exception
	{
		return cmAdmin.getActiveReasonForChangeDetails(reasonID);
	}
	
	public TreeMap getWorkflowConfigurationDetailsForChange(Long wfid,Long changeID,Long userId,String nonLoginKey,Long stageid,Boolean selectAll) throws Exception {
		// A failed SDAdmin lookup is read as a non-login caller, which shuts the admin route.
		// Access is then granted by admin (with login), by CreateChanges when no change is named,
		// or by association with the change under the given key. Example: an admin with a login
		// and any change id is always granted.
		boolean isAdmin = false, nonLogin = false;
		try{
			isAdmin=ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		}catch(Exception e){
			logger.log(Level.INFO, "Assuming Non login view"+  e.getMessage());
			nonLogin = true; 
		}
		
		if(isAdmin && !nonLogin || (changeID == null && serviceDeskUtil.isUserContainsRole("CreateChanges")) || ((changeID != null ) && isUserAssociatedToChange(changeID, userId, nonLoginKey)))
		{
			return cmAdmin.getWorkflowConfigurationDetails(wfid,stageid,selectAll);
		}
		else{
			logger.log(Level.INFO, "User does not have sufficient previlige to view workflow");
			throw new Exception("Access Denied");
		}
	}
	
	public TreeMap getWorkflowConfigurationDetails(Long wfID, Long changeID) throws Exception{
		// Uses the session user, no key and no stage limit, and asks for all entries.
		return getWorkflowConfigurationDetailsForChange( wfID,   changeID, serviceDeskUtil.getUserId(), null, null, true);
	}
	
	public TreeMap getWorkflowConfigurationDetails(Long wfid,Long stageid,Boolean selectAll) throws Exception {
		return getWorkflowConfigurationDetailsForChange(wfid,null,serviceDeskUtil.getUserId(), null,stageid,selectAll);
	}
	
	/**
	 * Stage-vs-status details are admin-only; other users get a code 50008 exception with no
	 * message.
	 */
	public TreeMap getAllStageVsStatusDetails() throws Exception {
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) 
		{
			 logger.log(Level.INFO, "User does not have sufficient privilege.");
        	 ServiceDeskException sde = new ServiceDeskException();
             sde.setErrorCode(50008);
             throw sde;
		}
		return cmAdmin.getAllStageVsStatusDetails();
	}
	public TreeMap getStageDetails() throws Exception {
		return cmAdmin.getStageDetails();
	}
	public String getDefaultWFName() throws Exception{
		return cmAdmin.getDefaultWFName();
	}
	
	public Long getDefaultWFID() throws Exception
	{
		return cmAdmin.getDefaultWFID();
	}
	
	public Long getDefaultWorkFlowID(String wfname)throws Exception {
		return cmAdmin.getDefaultWorkFlowID(wfname);
	}

	public String getWorkFlowName(String wId) throws Exception{
		return cmAdmin.getWorkFlowName(wId);
	}

	public HashMap getStageAndStatusDetails() throws Exception {
		return cmAdmin.getStageAndStatusDetails();
	}
	
	public HashMap getStageAndStatusDetails(Long wfID) throws Exception {
		return cmAdmin.getStageAndStatusDetails(wfID);
	}
		
	public Boolean saveWFStatusDetails(String wfid, String ctstatusid, String ntstageid, String ntstatusid, String notify_current, String notify_next) throws Exception
	{
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) 
		{
			 logger.log(Level.INFO, "User does not have sufficient privilege.");
        	 ServiceDeskException sde = new ServiceDeskException();
             sde.setErrorCode(50008);
             throw sde;
		}
		return cmAdmin.saveWFStatusDetails(wfid, ctstatusid, ntstageid, ntstatusid, notify_current, notify_next);
	}

	public JSONObject getCategoryCMModel() {
		return cmAdmin.getCategoryCMModel();
	}

	public JSONObject getTemplateWFModel(String tId, String wId){
		return cmTpltUtil.getTemplateWFModel(tId,wId);
	}
	
	public JSONObject getTemplateWFModel(){
		return getTemplateWFModel(null,null);
	}
	
	public JSONObject getMappedTemplateWFModel(){
		return cmAdmin.getMappedTemplateWFModel();
	}
	public ReadOnlyMap<Long, String> getAllWorkFlows() throws Exception {
		return cmAdmin.getAllWorkFlows();
	}
	
	public ReadOnlyMap<Long, String> getActiveWorkFlows(Long wfId) throws Exception {
		return cmAdmin.getActiveWorkFlows(wfId);
	}
	
	public HashMap <Long, HashMap> getWorkFlowsFullInfo() throws Exception {
		return cmAdmin.getWorkFlowsFullInfo();
	}
	
	public ReadOnlyMap<Long, String> getAllEmergencyWorkFlows() throws Exception{
		return cmAdmin.getAllEmergencyWorkFlows();
	}
	
	public ReadOnlyMap<Long, String> getActiveEmergencyWorkFlows(Long wfId) throws Exception{
		return cmAdmin.getActiveEmergencyWorkFlows(wfId);
	}
	
	public ReadOnlyMap<Long,String> getAllTemplates() throws Exception{
		return cmTpltUtil.getAllTemplates();
	}
	
	public ReadOnlyMap<Long,String> getAllRiskDetails() throws Exception{
		return cmAdmin.getAllRiskDetails();
	}
	
	public DataObject getCategoryVsChangeManager() throws Exception{
		return cmAdmin.getCategoryVsChangeManager();
	}

	public ReadOnlyMap getMappedTemplateWF() throws Exception{
		return cmAdmin.getMappedTemplateWF();
	}
	public void updateActionsTable(Long id) throws Exception{
		cmAdmin.updateActionsTable(id);
	}
	public ReadOnlyMap getAllStageDefinition() throws Exception{
		return cmAdmin.getAllStageDefinition();
	}
	public ReadOnlyMap getActiveStageDefinition(Long stageID) throws Exception{
		return cmAdmin.getActiveStageDefinition(stageID);
	}	
	public ReadOnlyMap<Long,String> getAllStageIDWithName() throws Exception
	{
		try{
			// The exception is logged with its stack and rethrown unchanged to the caller.
			return cmAdmin.getAllStageIDWithName();
		}catch(Exception e)
		{
			logger.log(Level.SEVERE, " Exception getting all stageid with name: ",e);
			throw e;
		}
	
	}
	
	public ReadOnlyMap<Long,String> getActiveStageIDWithName(Long stageID) throws Exception
	{
		try{
			return cmAdmin.getActiveStageIDWithName(stageID);
		}catch(Exception e)
		{
			logger.log(Level.SEVERE, " Exception getting active stageid with name: ",e);
			throw e;
		}
	}
	public ReadOnlyMap getAllStatusDefinition() throws Exception{
		return cmAdmin.getAllStatusDefinition();
	}
	
	public ReadOnlyMap getActiveStatusDefinition(Long statusID) throws Exception
	{	
		return cmAdmin.getActiveStatusDefinition(statusID);
	}
	
	public JSONObject getStageStatusModel(Boolean selectAll,Long curStageId,Long curStatusID,Long changeID,String submodule) throws Exception{

			// Starts from the admin model, which maps a stage id string to a JSON array of status
			// ids. A SDChangeManager holder, or a call from the template editor, gets it
			// unfiltered. Other users lose, in each stage, the reserved statuses, unless they have
			// approve there or the status is the current one.
			Boolean isSDChgManager= ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
			Boolean isApprovePerm=false, isEditPerm=false;
			JSONObject stModel = cmAdmin.getStageStatusModel(selectAll,curStageId,curStatusID);

			if((submodule != null && submodule.equalsIgnoreCase("template")) || isSDChgManager){
				return stModel;
			}else{
				Long userID=ServiceDeskUtil.getInstance().getUserId();

				HashMap promStsMap=CMQueryUtil.getInstance().getApprovedRejectedId();			
				Iterator stageIterator=promStsMap.keySet().iterator();
				while(stageIterator.hasNext())
				{
					Long stageId=(Long)stageIterator.next();	
					String stageIdStr=String.valueOf(stageId);
					JSONArray newStatusList=new JSONArray();
					HashMap promStatus=(HashMap)promStsMap.get(stageId);
					// With no change id the approve flag is never set and stays false, so every
					// reserved status except the current one is dropped.
					if (changeID != null)
					{
						HashMap perm=(HashMap)getUIPermissionsWithoutStage(null, null,String.valueOf(changeID), stageId, userID);
					    Hashtable actionPerm = (Hashtable) perm.get("MAIN");
					    isApprovePerm = (Boolean) actionPerm.get("approve");
					}	
					// stModel must hold an entry for each stage in the reserved map, or get throws
					// a JSONException.
					JSONArray statusList=(JSONArray)stModel.get(stageIdStr);
					Collection promStatusIds=promStatus.values();
					for(int j=0;j<statusList.length();j++)
					{
						// Example: stage 2 lists 5, 6 and 7; 6 and 7 are reserved; current status
						// is 7; no approve. The result is 5 and 7.
						if(!promStatusIds.contains(statusList.get(j)))
						{
							newStatusList.put(statusList.get(j));
						}
						else if(isApprovePerm||(curStatusID!=null&&curStatusID.equals(statusList.get(j))))
						{
							newStatusList.put(statusList.get(j));	
						}	
					}	
					stModel.put(stageIdStr, newStatusList);
				}	
			}  
			return  stModel;
	}
	public LinkedHashMap getStatusListForStage(Long stageid,Boolean selectAll,Long curStatusID,Long curStageID,String permission) throws Exception{
		try{ 
			return cmAdmin.getStatusListForStage(stageid,selectAll,curStatusID,curStageID,permission);
		}catch(Exception e)
		{
			logger.log(Level.SEVERE, " Exception getting statuslist for stage: ",e);
			throw e;
		}
	}
	public JSONObject getStatusID_NameModel() throws Exception{
		return cmAdmin.getStatusID_NameModel(null,null);
	}
	
	public JSONObject getStatusID_NameModel(Long curStId,Boolean selectAll) throws Exception{
		return cmAdmin.getStatusID_NameModel(curStId,selectAll);
	}
	/**
	 * Status-to-roles mapping is admin-only and fails with code 50008 for anyone else.
	 */
	public JSONObject getStatusToRolesModel() throws Exception{
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) 
		{
			 logger.log(Level.INFO, "User does not have sufficient privilege.");
        	 ServiceDeskException sde = new ServiceDeskException();
             sde.setErrorCode(50008);
             throw sde;
		}
		return cmAdmin.getStatusToRolesModel();
	}
	public JSONObject getRoleID_NameModel(boolean selectAll) throws Exception{
		return cmAdmin.getRoleID_NameModel(selectAll);
	}
	
	public ReadOnlyMap<Long,String> getRoleIdVsInternalName() throws Exception{
		return cmAdmin.getRoleIdVsInternalName();
	}
	
	public ReadOnlyMap<Long,String> getRoleIdVsDisplayName() throws Exception{
		return cmAdmin.getRoleIdVsDisplayName();
	}
	
	public JSONObject getRoleID_InternalNameModel() throws Exception{
		return cmAdmin.getRoleID_InternalNameModel();
	}
	public String getRoleInternalName(Long roleId) throws Exception{
		return cmAdmin.getRoleInternalName(roleId);
	}
	
	public String getRoleDisplayName(Long roleId) throws Exception{
		return cmAdmin.getRoleDisplayName(roleId);
	}
	
	public Long getRoleID(String internalName)throws Exception{
		return cmAdmin.getRoleID( internalName);
	}
	
	public ReadOnlyMap<String,String> getNotificationTemplateInfo(Long notifyid) throws Exception{
		return cmAdmin.getNotificationTemplateInfo(notifyid);
	}
	
	public Long addStatusInfo(String stageid, String statusname, String actionname, String description, String subject, String message, String notify_to )throws Exception{
		return cmAdmin.addStatusInfo(stageid, statusname,  actionname, description,  subject,  message,  notify_to);
	}
	
	public boolean deleteStatus(String id)throws Exception{
		return cmAdmin.deleteStatus(id);
	}
	
	public Long updateStatusInfo(String stageid,String statusid,String statusname,String actionname,String description,String subject,String message,String notify_to,Boolean isdeleted)throws Exception{
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) 
		{
			 logger.log(Level.INFO, "User does not have sufficient privilege.");
        	 ServiceDeskException sde = new ServiceDeskException();
             sde.setErrorCode(50008);
             throw sde;
		}
		return cmAdmin.updateStatusInfo(stageid, statusid, statusname, actionname, description, subject, message, notify_to,isdeleted);
	}
	
	public HashMap editCommonListValues(HashMap detailsMap) throws Exception{
		// For module changeroles, Approval-stage approve (the stage id found inside approve_id) is
		// allowed only for the ChangeApprover and ChangeManager roles. The user type must be ALL
		// or TECH unless the role is ChangeManager. Other modules pass through unchecked.
		String module = (String)detailsMap.get("module");
		boolean isAllowed = true;
		boolean isValid = true;
		
		if(module!= null && module.equals("changeroles"))
		{
			String approveid = (String)detailsMap.get("approve_id");
			String approvalStageId = getStageId("Approval").toString();
			
			Long roleId = new Long((String)detailsMap.get("id"));
			String internalRoleName = ChangeAdminUtil.getInstance().getRoleInternalName(roleId);
			// usertype must be present for changeroles; toString on a missing value throws.
			String userType = detailsMap.get("usertype").toString();
			// Example: Approval stage id 3 and approve_id "1,3" contains "3", so a role other than
			// ChangeApprover or ChangeManager is refused.
			if((approveid!= null && approveid.indexOf(approvalStageId) != -1) && !((internalRoleName.equals("ChangeApprover"))||(internalRoleName.equals("ChangeManager"))))
			{
				isAllowed = false;
			}
			if(!("ALL".equals(userType) || "TECH".equals(userType) || internalRoleName.equals("ChangeManager")))
			{
				isValid = false;
			}
		}
		
		
		if(!isAllowed)
		{
			 ServiceDeskException sde = new ServiceDeskException("Approval permission couldn't be added to the role. Error Code-50011");
			 sde.setErrorCode(50011);
             throw sde;
		}
		if(!isValid)
		{
			ServiceDeskException sde = new ServiceDeskException("Invalid Change role specifications provided,hence the role couldn't be saved. Error Code-50011");
			 sde.setErrorCode(50011);
             throw sde;
		}
		return ChangeAdminUtil.getInstance().editCommonListValues(detailsMap);
	}
	
	public String addCommonListValues(HashMap detailsMap) throws Exception{
		// New change roles may never carry Approval-stage approve, and SDCM or COTECH user types
		// are refused outright. Only ALL or TECH are valid, and an isAllowed failure is reported
		// before an isValid one.
		String module = (String)detailsMap.get("module");
		boolean isAllowed = true;
		boolean isValid = true;
		
		if(module!= null && module.equals("changeroles"))
		{
			String userType = (String)detailsMap.get("usertype");
			String approveid = (String)detailsMap.get("approve_id");
			String approvalStageId = getStageId("Approval").toString();
			if((approveid!= null && approveid.indexOf(approvalStageId) != -1))
			{
				isAllowed = false;
			}
			if("SDCM".equals(userType) || "COTECH".equals(userType))
			{
				isAllowed = false;
			}
			if(!("ALL".equals(userType) || "TECH".equals(userType) ))
			{
				isValid = false;
			}
		}
		
		if(!isAllowed)
		{
			 ServiceDeskException sde = new ServiceDeskException("Role cannot be created with specified privileges. Error Code-50011");
			 sde.setErrorCode(50011);
             throw sde;
		}
		if(!isValid)
		{
			ServiceDeskException sde = new ServiceDeskException("Invalid Change role specifications provided,hence the role couldn't be saved. Error Code-50011");
			 sde.setErrorCode(50011);
             throw sde;
		}
		// The id returned by the admin helper is returned as text.
		return ChangeAdminUtil.getInstance().addCommonListValues(detailsMap).toString();
	}
	
	public ReadOnlyMap<String,String> getDefaultTemplateContent() throws Exception{
		// Default template content is admin-only, with code 50008 on refusal.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			logger.log(Level.INFO,"User not permitted to perform this");
			ServiceDeskException sde=new ServiceDeskException();
			sde.setErrorCode(50008);
            throw sde;
		}
		return cmAdmin.getDefaultTemplateContent();
	}
	
	public Long updateStatus_TemplateInfo(String stageid,String statusid ,String subject,String message) throws Exception{
		return cmAdmin.updateStatus_TemplateInfo(stageid, statusid , subject, message);
	}
	
	public Row getInfoForCommonList(String id,String tablename) throws Exception
	{	
		// Common-list row lookups and the migration and workflow-duplication writes below throw
		// the plain "AuthError" for non-admins.
		if(!serviceDeskUtil.isUserContainsRole("SDAdmin"))
		{
			logger.log(Level.FINE, "Common List edit: User does not have sufficient permission");
			throw new Exception("AuthError");
		}
		return cmAdmin.getInfoForCommonList(id, tablename);
	}
	
	/**
	 * Stage names such as Submission, Planning, Approval, Review and Close are resolved to ids
	 * here for every stage-based check in this class.
	 */
	public Long getStageId(String stageName) throws Exception {
		return cmAdmin.getStageId(stageName);
	}
	
	public JSONObject getPermissionEnabledForRoles(String roleid) throws Exception {
		return cmAdmin.getPermissionEnabledForRoles(roleid);
	}

	public TreeMap getProminentStatusListForStage(Long stageid) throws Exception {
		return cmAdmin.getProminentStatusListForStage(stageid);
	}
	
	public HashMap<Long, String> getAllChangeRoles(boolean selectAll) throws Exception {
		return getAllChangeRoles(selectAll,null);
	}
	
	public HashMap<Long, String> getAllChangeRoles(boolean selectAll,HashMap activeIds)
			throws Exception {
		HashMap map =  cmAdmin.getAllChangeRoles(selectAll,activeIds);
		return map;
	}
	
	public HashMap<Long, ArrayList> getAllChangeRolesWithType(long changeId,boolean selectAll,HashMap<Long, ArrayList> activeIds)
			throws Exception {
		return cmAdmin.getAllChangeRolesWithType(changeId,selectAll,activeIds);
	}
	
	public StringBuffer getStageStatusBuffer(Long wfid, HttpServletRequest request) throws Exception {
		return cmAdmin.getStageStatusBuffer( wfid , request);
	}
	
	public ReadOnlyMap<Long,String> getChange_AllClosureCodeDef() throws Exception{
	
		return cmAdmin.getChange_AllClosureCodeDef();
	}
	
	public ReadOnlyMap<Long,String> getChange_ActiveClosureCodeDef(Long closeId) throws Exception{
		return cmAdmin.getChange_ActiveClosureCodeDef(closeId);
	}
	
	public JSONObject getRoleVsStagePermissionModel(String stageid) throws Exception
	{
		return cmAdmin.getRoleVsStagePermissionModel(stageid);
	}
	
	public String duplicateWorkflow(String wfid, String wfname, String desc, Boolean isemergency) throws Exception {
		if(!serviceDeskUtil.isUserContainsRole("SDAdmin"))
		{
			logger.log(Level.FINE, "Save Change Template Details: User does not have sufficient permission");
			throw new Exception("AuthError");
		}
		return cmAdmin.duplicateWorkflow(wfid,wfname,desc,isemergency);
	}
	
	public HashMap<String,HashMap> getChangeTypeWithColorCode() throws Exception{
		return cmAdmin.getChangeTypeWithColorCode();
	}
	/**
	 * Closure mandatory-field rules can be read by anyone, while updates need SDAdmin.
	 */
	public JSONObject getCloseMandFields(Long changeId,Long currentStage,Long nextStage,Long nextStatus) throws Exception{
		return cmUtil.getCloseMandFields(changeId, currentStage, nextStage, nextStatus);
	}
	public JSONObject getAllCloseMandFields(Long changeId,Long templateID) throws Exception{
		return cmAdmin.getCloseMandFields(changeId, templateID, null);
	}
	public JSONArray getClosureRulesStageWise() throws Exception{
		return cmAdmin.getClosureRulesStageWise();
	}
	public void updateCloseMandFields(JSONObject closureFields) throws Exception{
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
		{
			logger.log(Level.INFO, "Change closure mandatory rules can be updated only by SDAdmin");
        	throw new Exception("Auth error");
		}
		cmAdmin.updateCloseMandFields(closureFields);
	}
	
	public void updateUDFFieldsInChgClosureRules(DataObject udfFieldsDO) throws Exception{
		cmAdmin.updateUDFFieldsInChgClosureRules(udfFieldsDO);
	}
	public void deleteCAB(String[] cabIds) throws Exception{
		cmAdmin.deleteCAB(cabIds);
	}

	
	public String deleteColorCodeConfiguration(String configType, String configIds[])throws Exception
	{
		return cmAdmin.deleteColorCodeConfiguration(configType, configIds);
	}
	
	public DataObject addColorCodeConfiguration(String configType, HashMap requestMap)throws Exception
	{
		return cmAdmin.addColorCodeConfiguration(configType, requestMap);
	}
	
	
	public DataObject updateColorCodeConfiguration(String configType, HashMap requestMap)throws Exception
	{
		return cmAdmin.updateColorCodeConfiguration(configType, requestMap);
	}
	
	public static ReadOnlyMap getAllChangeTypeDefinition() throws Exception
	{
		return ChangeAdminUtil.getAllChangeTypeDefinition();
	}
	public static ReadOnlyMap getActiveChangeTypeDefinition(Long typeID) throws Exception
	{
		return ChangeAdminUtil.getActiveChangeTypeDefinition(typeID);
	}
	
	/**
	 * A null in any argument returns false instead of throwing; otherwise the ids become strings
	 * and no preloaded change object is passed.
	 */
	public Boolean isUserHasSpecificPermission(String authkey,Long changeid, Long stageid, Long userid, String operation) throws Exception {
		if(changeid == null || stageid == null || userid == null || operation == null)
		{
			return false;
		}
		return isUserHasSpecificPermission(authkey, changeid.toString(), stageid.toString(), userid.toString(), operation, null);
	}
		
	public Boolean isUserHasSpecificPermission(String authkey,String changeid, String stageid, String userid, String operation) throws Exception {		
		return isUserHasSpecificPermission(authkey, changeid, stageid, userid, operation, null);
	}
	
	/**
	 * Two routes. With no login credential and a real key (not null or the text "null"), the user
	 * must hold a change role and the key must match this user and change; the roles' stage
	 * permission then decides. Otherwise the change must pass this user's site restriction (code
	 * 50009), and either the stage permission or the matching system role grants.
	 */
	public Boolean isUserHasSpecificPermission(String authkey,String changeid, String stageid, String userid, String operation, DataObject singleDO) throws Exception {
		try
		{
			Boolean operationPermitted=false,sysRolePermitted=false;
			Long useridL=0L;
			if(userid != null){
				useridL = new Long(userid);
			}
			// Change roles the user holds on this change. The key route needs at least one; the
			// login route refuses only a null list, so an empty one can still pass through the
			// system role.
			ArrayList roleID=getChangeRoleIDsOfUser(userid,changeid);
			logger.log( Level.FINE,"isUserHasSpecificPermission(): userid:"+userid+" changeid:"+changeid+" authkey:"+(authkey!=null?"****":null)+"stageid:"+stageid+" operation:"+operation+"roleId:"+roleID);
			if(AuthUtil.getUserCredential()==null && (authkey!=null && !authkey.equals("null"))) {
				if(roleID!=null &&roleID.size()>0)
				{
					Boolean keywithuserid=checkKeyWithUserid(authkey, userid, changeid);
					logger.log( Level.FINE,"isUserHasSpecificPermission():NonLoginmode: keywithuserid"+keywithuserid);
					if(keywithuserid)
					{ 
						operationPermitted=checkOperationForUser(roleID,stageid,operation);
						logger.log( Level.FINE,"isUserHasSpecificPermission():NonLoginmode: operationPermitted"+operationPermitted);
						if(operationPermitted) return true;
						else return false;	
					}
					else
					{
						throw new RuntimeException("Key not matched with userid");
					}
				}
				else
				{
					throw new RuntimeException("You don't have permission in this change");
				}
			}
			else{	
				// userid must be non-null on this route, since new Long is applied to it.
				Boolean siteRestriction=ProblemAndChangeUtil.getInstance().checkSiteRestriction("ChangeDetails",Long.valueOf(Long.parseLong(changeid)),new Long(userid),singleDO);
				logger.log(Level.FINE,"isUserHasSpecificPermission(): siteRestriction"+siteRestriction);
				if(!siteRestriction)
				{
					 ServiceDeskException sde = new ServiceDeskException("you do not have permission to view this site's change");
	                 sde.setErrorCode(50009);
					throw  sde;
				}
				if(roleID==null)
				{
					throw new RuntimeException("you do not have permission in this change");
				}
				else
				{ 
					operationPermitted=checkOperationForUser(roleID,stageid,operation);
					// view maps to ViewChanges, edit to ModifyChanges and approve to
					// SDChangeManager, checked for the session user; either grant is enough.
					sysRolePermitted=applySystemRole(useridL,operation); 
					logger.log( Level.FINE,"isUserHasSpecificPermission(): operationPermitted"+operationPermitted+" sysRolePermitted: "+sysRolePermitted);
					if(sysRolePermitted|| operationPermitted) return true; else return false;
				}
			}
		}
		catch(Exception e)
		{
			// Errors are printed and rethrown unchanged so callers see the original exception
			// type.
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Returns two tables, MAIN and ACTION, each with view, edit and approve. stagePosId is
	 * compared with the change's current WFSTAGEID. Example: current stage 3 and edit granted.
	 * Asking for 2 gives view only in both; asking for 4 gives full MAIN with ACTION view only;
	 * asking for 3 gives everything.
	 */
	public HashMap<String,Hashtable> getUIPermissionsForChange(DataObject dObj,String authkey,String changeid,Long stagePosId,Long userid) throws Exception {
		
		Long id=new Long(changeid);
		HashMap<String,Hashtable> uiSetPerms = null;
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
			throw new Exception("License Error : Change module is not enabled");
		// The ChangeDetails row is needed for WFID and WFSTAGEID, so it is loaded when no object
		// is given.
		if(dObj == null){
			dObj = getChangeDetailsTable(id);
		}
		
		logger.log(Level.FINE,"getUIPermissionsForChange(): authKey:"+(authkey!=null?"****":null)+" changeid:"+changeid+" stagePosId:"+stagePosId+" userid:"+userid);
		String userIdStr = null;
		if(userid != null){
			userIdStr = userid.toString();
		}
		// stagePosId must be non-null since its text is passed on.
		Hashtable<String,Boolean> uiPerms = getPermissionsForChange(dObj,authkey,changeid.toString(),stagePosId.toString(),userIdStr);
		logger.log(Level.FINE, "getUIPermissionsForChange():"+uiPerms);
		
		Row row = dObj.getRow("ChangeDetails");
	
		uiSetPerms = new HashMap<String,Hashtable>(2);
		Long wfID=(Long)row.get("WFID");
		
		// A change with no workflow has no stage position, so the raw flags go into both tables
		// unchanged.
		if(wfID==null)
		{
			Hashtable<String,Boolean> mainVals = new Hashtable<String,Boolean>();
			mainVals.put("view",uiPerms.get("view"));
			mainVals.put("edit",uiPerms.get("edit"));
			mainVals.put("approve",uiPerms.get("approve"));
			uiSetPerms.put("MAIN",mainVals);
			
			Hashtable<String,Boolean> actionVals = new Hashtable<String,Boolean>();
			actionVals.put("view",uiPerms.get("view"));
			actionVals.put("edit",uiPerms.get("edit"));
			actionVals.put("approve",uiPerms.get("approve"));
			uiSetPerms.put("ACTION",actionVals);
			
			// Narrowing for non-login callers applies only with no credential, a user id and a
			// key; it can only clear MAIN edit.
			if(AuthUtil.getUserCredential()==null && (userid != null && authkey!=null)){
				setPermissionsForNonLoginUsers(uiSetPerms,stagePosId);
			}
			logger.log(Level.FINE,"getUIPermissionsForChange(): NO Workflow: permissions set:"+uiSetPerms);
			return uiSetPerms;
		}
		
		Long curStgPosId = (Long)row.get("WFSTAGEID");
		logger.log(Level.FINE,"getUIPermissionsForChange(): stagePosId:"+stagePosId+" curStgPosId:"+curStgPosId);
		
		// compareTo needs the change row to carry WFSTAGEID.
		if(new Long(stagePosId).compareTo(curStgPosId) < 0)
		{
			Hashtable<String,Boolean> mainVals = new Hashtable<String,Boolean>();;
			mainVals.put("view",uiPerms.get("view"));
			mainVals.put("edit",false);
			mainVals.put("approve",false);
			uiSetPerms.put("MAIN",mainVals);
			
			Hashtable<String,Boolean> actionVals = new Hashtable<String,Boolean>();;
			actionVals.put("view",uiPerms.get("view"));
			actionVals.put("edit",false);
			actionVals.put("approve",false);
			uiSetPerms.put("ACTION",actionVals);
			
		}
		else if(new Long(stagePosId).compareTo(curStgPosId) > 0)
		{
			Hashtable<String,Boolean> mainVals = new Hashtable<String,Boolean>();;
			mainVals.put("view",uiPerms.get("view"));
			mainVals.put("edit",uiPerms.get("edit"));
			mainVals.put("approve",uiPerms.get("approve"));
			uiSetPerms.put("MAIN",mainVals);
			
			Hashtable<String,Boolean> actionVals = new Hashtable<String,Boolean>();;
			actionVals.put("view",uiPerms.get("view"));
			actionVals.put("edit",false);
			actionVals.put("approve",false);
			uiSetPerms.put("ACTION",actionVals);
		}
		else if(new Long(stagePosId).compareTo(curStgPosId) == 0)
		{
			
			Hashtable<String,Boolean> mainVals = new Hashtable<String,Boolean>();;
			mainVals.put("view",uiPerms.get("view"));
			mainVals.put("edit",uiPerms.get("edit"));
			mainVals.put("approve",uiPerms.get("approve"));
			uiSetPerms.put("MAIN",mainVals);
			
			Hashtable<String,Boolean> actionVals = new Hashtable<String,Boolean>();;
			actionVals.put("view",uiPerms.get("view"));
			actionVals.put("edit",uiPerms.get("edit"));
			actionVals.put("approve",uiPerms.get("approve"));
			uiSetPerms.put("ACTION",actionVals);
		}
		if(AuthUtil.getUserCredential()==null && (userid != null && authkey!=null)){
			setPermissionsForNonLoginUsers(uiSetPerms,stagePosId);
		}
		logger.log(Level.FINE,"getUIPermissionsForChange(): Permissions set:"+uiSetPerms);
		return uiSetPerms;	

	}
		
	/**
	 * The same flags as getPermissionsForChange, copied unchanged into MAIN and ACTION with no
	 * stage-position narrowing. The change is always loaded afresh here, and userid must be
	 * non-null.
	 */
	public HashMap<String,Hashtable> getUIPermissionsWithoutStage(DataObject dObj,String authkey,String changeid,Long stagePosId,Long userid) throws Exception {
		Long id=new Long(changeid);
		dObj = getChangeDetailsTable(id);
		logger.log(Level.FINE, " getUIPermissionsWithoutStage(): changeid:"+changeid+" authKey:"+(authkey!=null?"****":null)+" stagePosId:"+stagePosId+" userid:"+userid);
		Hashtable<String,Boolean> uiPerms = getPermissionsForChange(dObj,authkey,changeid.toString(),stagePosId.toString(),userid.toString());	
		HashMap<String,Hashtable> uiSetPerms = new HashMap<String,Hashtable>(2);
		
		Hashtable<String,Boolean> mainVals = new Hashtable<String,Boolean>();
		mainVals.put("view",uiPerms.get("view"));
		mainVals.put("edit",uiPerms.get("edit"));
		mainVals.put("approve",uiPerms.get("approve"));
		uiSetPerms.put("MAIN",mainVals);
		
		Hashtable<String,Boolean> actionVals = new Hashtable<String,Boolean>();
		actionVals.put("view",uiPerms.get("view"));
		actionVals.put("edit",uiPerms.get("edit"));
		actionVals.put("approve",uiPerms.get("approve"));
		uiSetPerms.put("ACTION",actionVals);		
		if(AuthUtil.getUserCredential()==null && (userid != null && authkey!=null)){
			setPermissionsForNonLoginUsers(uiSetPerms,stagePosId);
		}
		logger.log(Level.FINE, " getUIPermissionsWithoutStage(): Permissions returning: "+uiSetPerms);
		return uiSetPerms;	
	}
	/**
	 * ORs the roles' permission for one operation: each branch runs only while the result is still
	 * false, so the first role that grants it settles the answer. Roles missing from the stage
	 * model are skipped, and an unknown operation name returns false.
	 */
	private Boolean checkOperationForUser(ArrayList roleArr,String stageid,String operation) throws Exception {
		logger.log(Level.FINE, " checkOperationForUser(): roleArr:"+roleArr+" stageid:"+stageid+" operation:"+operation);
		Boolean operationVal=false;
		String roleid;
		// The model maps a role id string to an object holding viewPermission, editPermission and
		// approvePermission Booleans for this stage.
		JSONObject roleModel=getRoleVsStagePermissionModel(stageid);
		logger.log(Level.FINE, " checkOperationForUser(): rolemodel"+roleModel);
		for(int i=0;i<roleArr.size();i++)
		{
		   roleid=roleArr.get(i).toString();
		   if(roleModel.has(roleid))
		   {
			   JSONObject model=(JSONObject)roleModel.get(roleid);
			   if(operation.equals("view") && operationVal ==false)
		       {
		    	   operationVal=(Boolean)model.get("viewPermission");
		       }
		       else if(operation.equals("edit") &&operationVal ==false)
		       {
		    	   operationVal= (Boolean)model.get("editPermission");
		       }
		       else if(operation.equals("approve") && operationVal ==false)
		       {
		    	   operationVal= (Boolean)model.get("approvePermission");
		       }
		   }
		}
		logger.log(Level.FINE, " checkOperationForUser(): returning operationval:"+operationVal);
		return operationVal;
	}
	/**
	 * Checks the session user's system role for the operation: ViewChanges, ModifyChanges or
	 * SDChangeManager; any other operation gets false.
	 */
	private Boolean applySystemRole(Long userid, String operation) throws Exception {
		Boolean granted=false;
		if(operation.equals("view"))
		{
			 granted=ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges");
			 return granted;
		}
		else if(operation.equals("edit"))
		{
			granted=ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges");
			return granted;
		}
		else if(operation.equals("approve"))
		{
			granted=ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
			return granted;
		}
		return granted;
	}
    private void setPermissionsForNonLoginUsers(HashMap<String,Hashtable> uiSetPerms, Long curStgPosId) throws Exception {
       logger.log( Level.INFO,"setPermissionsForNonLoginUsers (): Passed Permisions"+uiSetPerms+"Stage"+curStgPosId);	   
		//Non login users may edit only in the approval and close stages
    	 if(!(getStageId("Approval").equals(curStgPosId)) && !(getStageId("Close").equals(curStgPosId))){
	    	// Only MAIN edit is cleared; view, approve and the whole ACTION table stay as built.
	    	// The stage argument is the requested stage position, not necessarily the current one.
	    	Hashtable<String,Boolean> mainVals = uiSetPerms.get("MAIN");
	        mainVals.put("edit",false);
    	 }
      logger.log( Level.INFO,"setPermissionsForNonLoginUsers ():Altered  Permisions"+uiSetPerms+"Stage"+curStgPosId);
    }

	/**
	 * Same two routes as isUserHasSpecificPermission, but returns all three flags. On the login
	 * route each flag is the roles' stage flag ORed with its system role. Afterwards the Close
	 * stage at status Completed overrides edit: only super users keep it.
	 */
	private Hashtable<String,Boolean> getPermissionsForChange(DataObject dObj,String authkey,String changeid,String stageid,String userid) throws Exception 
	{
		try{
			logger.log( Level.FINE,"getPermissionsForChange(): changeid"+changeid+" stageid:"+stageid+" userid:"+userid+" authkey:"+(authkey!=null?"****":null));
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
				throw new Exception("License Error : Change module is not enabled");
			Hashtable<String,Boolean> ht=new Hashtable<String,Boolean>();
			Boolean permitToView=Boolean.FALSE, permitToEdit=Boolean.FALSE, permitToApprove=Boolean.FALSE;
			Long useridL=null;
			if(userid != null){
				useridL =  new Long(userid);
			}
			ArrayList roleID=getChangeRoleIDsOfUser(userid,changeid);
			logger.log( Level.FINE,"getPermissionsForChange(): userid"+userid+" RoleIds of user"+roleID);
			// The text "null" counts as no key, the same as a real null.
			if(AuthUtil.getUserCredential()==null && (authkey!=null) && !authkey.equals("null")) {
				if(roleID!=null && roleID.size()>0)
				{
					Boolean keywithuserid=checkKeyWithUserid(authkey,userid,changeid);
					logger.log( Level.FINE,"getPermissionsForChange(): userid "+userid+" keywithuserid:"+keywithuserid);
					if(keywithuserid)
					{ 
						Hashtable chRole=checkChangePermissions(roleID,stageid);
						logger.log( Level.FINE,"getPermissionsForChange():NonLoginMode:: userid"+userid+" permissions chRole"+chRole);
					    permitToView=(Boolean) chRole.get("view");
						permitToEdit=(Boolean) chRole.get("edit");
						permitToApprove=(Boolean) chRole.get("approve");
					}
					else
					{
						throw new RuntimeException("Key not matched with userid");
					}
				}
				else
				{
					throw new RuntimeException("You don't have permission in this change");
				}
			}
			else{	
				// The site check here is given no user and the caller's change object, and a
				// failure throws a plain RuntimeException rather than code 50009.
				Boolean siteRestriction=ProblemAndChangeUtil.getInstance().checkSiteRestriction("ChangeDetails",Long.valueOf(Long.parseLong(changeid)),null,dObj);
				logger.log( Level.FINE," getPermissionsforchange(): siteRestriction"+siteRestriction);
				if(!siteRestriction)
				{
					throw new RuntimeException("you do not have permission to view this site's change");
				}
				if(roleID==null)
				{
					throw new RuntimeException("you do not have permission in this change");
				}
				else{ 
					Hashtable chRole=checkChangePermissions(roleID,stageid);
					logger.log( Level.FINE," getPermissionsforchange(): userid "+userid+" permissions:"+chRole);
					permitToView=(Boolean) chRole.get("view");
					permitToEdit=(Boolean) chRole.get("edit");
					permitToApprove=(Boolean) chRole.get("approve");
					Boolean viewChange=ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges");
					Boolean editChange=ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges");
					Boolean approveChange=ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
					logger.log( Level.FINE," getPermissionsforchange(): userid "+userid+"overall viewchange:"+viewChange+" overall editchange:"+editChange);	
					// Each flag ends up true when either the system role or the stage role grants
					// it, and false only when both deny it.
					if(!viewChange && !permitToView) permitToView=Boolean.FALSE;
					else permitToView=Boolean.TRUE;
					if(!editChange && !permitToEdit) permitToEdit=Boolean.FALSE;
					else permitToEdit=Boolean.TRUE;
					if(!approveChange && !permitToApprove) permitToApprove=Boolean.FALSE;
					else permitToApprove=Boolean.TRUE;
				}
			}
			ht.put("view", permitToView);
		    // super user can edit the close stage if the status is completed.
			Row changeRow = dObj.getRow("ChangeDetails");
			// dObj must hold the ChangeDetails row; its status is compared with the Completed
			// status id of the Close stage.
			Long statusId=(Long)changeRow.get("WFSTATUSID");
			Long closeStgId=getStageId("Close");
			Long clsComID=getStatusId(closeStgId,"Completed");
			// Example: Close stage 6, status Completed id 21, change at status 21, caller not a
			// super user. Edit becomes false even if a role granted it.
			if((stageid.equalsIgnoreCase(closeStgId.toString()))&&(statusId.equals(clsComID)))
			{		    	
				if(isSuperUser(userid,changeid)){
					ht.put("edit", Boolean.TRUE);
				}
				else
				{
					ht.put("edit", Boolean.FALSE);
				}
			}
			else
			{
				ht.put("edit",permitToEdit);
			}			
			ht.put("approve", permitToApprove);
			logger.log( Level.FINE," getPermissionsforchange(): userid:"+userid+" Final permissions set:"+ht);
			return ht;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
 	public Boolean checkKeyWithUserid(String authkey,String userid,String changeid) throws Exception
 	{
 		
 		return cmAdmin.checkKeyWithUserid(authkey,userid,changeid);
 		
 	}
	
 	public String getUserKeyForGivenChange(Long userId, Long changeId) throws Exception {
 		return cmAdmin.getUserKeyForGivenChange(userId, changeId);
 	}
 	 /**
 	  * Static pass-through to CMSubmission; the role ids it returns drive every stage-permission
 	  * check in this class.
 	  */
 	 public static ArrayList getChangeRoleIDsOfUser(String userid,String changeid)throws Exception{
 	    return CMSubmission.getChangeRoleIDsOfUser(userid,changeid);
 	}
 	
	/**
	 * ORs each flag across the user's roles: once a flag is true it is no longer read. Example:
	 * role A grants view only and role B grants edit, so view and edit are true and approve false.
	 * Every model entry must carry all three keys as Booleans.
	 */
	private Hashtable checkChangePermissions(ArrayList roleArr,String stageid) throws Exception {
		Boolean view=false;
		Boolean edit=false;
		Boolean approve=false;
		Hashtable ht=new Hashtable<String,Boolean>();
		String roleid;
		JSONObject roleModel=getRoleVsStagePermissionModel(stageid);
		logger.log( Level.FINE,"  checkChangePermissions(): roleModel "+roleModel);
		for(int i=0;i<roleArr.size();i++)
		{
		   roleid=roleArr.get(i).toString();
		 
		   if(roleModel.has(roleid))
		   {
			   JSONObject model=(JSONObject)roleModel.get(roleid);
			   if(view!=true)
		       {
				   view=(Boolean)model.get("viewPermission");
		       }
		       if(edit!=true)
		       {
		    	   edit=(Boolean)model.get("editPermission");
		       }
		       if(approve!=true)
		       {
		    	   approve=(Boolean)model.get("approvePermission");
		       }
		       
		   }
		}
		ht.put("view", view);
		ht.put("edit", edit);
		ht.put("approve", approve);
		logger.log( Level.FINE,"  checkChangePermissions(): permissions set:"+ht);
		return ht;
	}
	
	public String getWFName(Long wfId) throws Exception {
		return cmAdmin.getWFName(wfId);
	}
	
	public void addAttachments(String fileName,String size,String moduleName,Long userID,Long modId,long time,String description,String operation,String subModule) throws Exception{
		// The thread-local change resolution details are reset before the attachment is added with
		// history.
		cmUtil.resetChangeResolutionDetailsInThreadLocal();
	 AttachmentUtil.getInstance().addAttachmentsWithHistory(fileName, size, moduleName, userID, modId, time, description, operation,subModule);
	}
	
	public void updateAssetDetails(DataObject dataObject,String[] values, Long changeId,List<Long> currentAssetList,List<Long> newAssetList) throws Exception  {
		 cmSubmn.updateAssetDetails(dataObject, values, changeId, currentAssetList, newAssetList);
		 
	}
	public boolean updateServiceDetails(DataObject dataObject, String[] values, Long changeId,List<Long> currentSerList,List<Long> newSerList) throws Exception  
	{
		return cmSubmn.updateServiceDetails(dataObject, values, changeId, currentSerList, newSerList);
		
	}
	
	public boolean isPreApprovalReset(String prevId,String ctID)throws Exception
	{
		return cmSubmn.isPreApprovalReset(prevId, ctID);
	}
	public ReadOnlyMap getAllStatusIdWithName() throws Exception
	{
		return cmAdmin.getAllStatusIdWithName();
	}
	
	public HashMap<String, String> composeGeneralNotificationMail(String module,String notificationType, Long chgIdNotif, Long userId) throws Exception {
		return pcUtil.composeNotificationMail(module,notificationType, chgIdNotif,userId);
	}
	
	public void inlineUpdateOnBasicFields(Long itemId,String module,String field, HashMap<String, Object> fieldValue) throws Exception {
		pcUtil.inlineUpdateOnBasicFields(itemId, module, field, fieldValue);
	}

	/**
	 * Returns an empty map instead of counts when the change module is off.
	 */
	public HashMap getChangeCountForTech(Long techId,long startTime, long endTime) throws Exception {
		if(serviceDeskUtil.isModuleEnabled("ChangeModule"))
			return cmUtil.getChangeCountForTech(techId, startTime,  endTime);
		else
			return new HashMap();
	}
	
	//Change Status migrate
	public Boolean isPre9Setup() throws Exception {
		return cmAdmin.isPre9Setup();		
	}

	public Boolean isMigrateStatusEnabled() throws Exception {
		return cmAdmin.isMigrateStatusEnabled();
	}

	public String saveNewStatusForOldStatus(String newStageId, String newStatusName) throws Exception {
		// Creating a new status for an old one during migration is admin-only.
		if(!serviceDeskUtil.isUserContainsRole("SDAdmin"))
		{
			logger.log(Level.FINE, "New status for old change status: User does not have sufficient permission");
			throw new Exception("AuthError");
		}
		return cmAdmin.saveNewStatusForOldStatus(newStageId, newStatusName);
	}

	public void saveDTSpotEdit(Long changeId, Long dtId, Long modifiedDate, String field, String stage) throws Exception {
		Long userId = HdServiceDeskUtil.getInstance().getUserId();
		// stage is a stage name; a spot edit of down time needs edit in that stage for the session
		// user.
		Hashtable permTable = getUIPermissionsForChange(null, null, changeId.toString(), cmAdmin.getStageId(stage), userId).get("MAIN");
	    Boolean isEditPermitted = (Boolean) permTable.get("edit");
	    if(!isEditPermitted)
	    {
	    	logger.log(Level.SEVERE, "User does not have sufficient permission to add/edit change planning info");
			throw new Exception("User does not have sufficient permission to add/edit change planning info");
	    }
		cmAdmin.saveDTSpotEdit(changeId, dtId,modifiedDate,field);		
	}

	//Change Attachment Config Use
	
	public ReadOnlyMap getChangeWFAttachmentMap() throws Exception{
		return ChangeAdminUtil.getInstance().getChangeWFAttachmentMap();
	}
	
	public void deleteChangeWFAttchment(String attId) throws Exception {
		// Deleting a workflow attachment needs SDAdmin; reading the attachment map above does not.
		if(!serviceDeskUtil.isUserContainsRole("SDAdmin"))
		{
			logger.log(Level.FINE, "Delete change workflow attachment: User does not have sufficient permission");
			throw new Exception("AuthError");
		}
		cmAdmin.deleteChangeWFAttchment(attId);
	}
	 public LinkedHashMap getLatestApprovalDecisionMap(String changeId,Long userID,String nonLoginKey) throws Exception{
		 // Association with the change under the key, not a stage permission, is what gates the
		 // approval decisions.
		 if(!isUserAssociatedToChange(new Long(changeId), userID,nonLoginKey))
		 {
			 throw new Exception("Access Denied");
		 }
		 return cmUtil.getLatestApprovalDecisionMap(changeId);
	 }


	public HashMap getTrimmedChangeDetails(Long changeid) throws Exception {
		return cmUtil.getTrimmedChangeDetails(changeid);
	}

	/**
	 * Bulk assign is allowed when either Submission-stage edit or global edit (manager, or owner
	 * under the config flag) holds.
	 */
	public Boolean toAllowBulkAssign(Long changeId, Long userId) throws Exception{
		Long submnStageId=getStageId("Submission");
		Hashtable<String,Boolean> subPermVals = (Hashtable<String,Boolean>)getUIPermissionsForChange(null, null,changeId.toString(), submnStageId, userId).get("MAIN");
		boolean editSubmnTab=subPermVals.get("edit");
		boolean cmcoEdit=toAllowGlobalEdit(userId,new Long(changeId),null);
		if(!editSubmnTab&&!cmcoEdit) return false;
		return true;
	}

	/**
	 * Unlike global edit, the owner needs no config flag here. Both manager and owner need approve
	 * in the Close stage, through a change role or SDChangeManager. A change with neither assigned
	 * goes to any SDChangeManager holder.
	 */
	public boolean toAllowDirectClose(Long userId, Long changeId,DataObject dObj) throws Exception{
		if(dObj == null)
		{
			dObj = cmUtil.getChangeDetailsFromThreadLocal(changeId);
		}
		
			Row data = dObj.getRow("ChangeDetails");
			Long cmId = (Long)data.get("CHANGEMANAGERID");
			Long techId = (Long)data.get("TECHNICIANID");
			logger.log(Level.FINE, "toAllowGlobalEdit() userId:"+userId+" cmId:"+cmId+" techId:"+techId);
		
			if(cmId == null && techId == null && serviceDeskUtil.isUserContainsRole("SDChangeManager", userId))
			{
				return true;
			}
			
			if(userId != null)
			{
				if((userId.equals(cmId) || userId.equals(techId)) && isUserHasSpecificPermission(null,changeId.toString(),cmAdmin.getStageId("Close").toString(),userId.toString(),"approve",dObj))
				{
					return true;
				}
			
			}
			return false;
	}

	public HashMap copyChange(Long changeId, Long userId) throws Exception{
		// Copying needs only CreateChanges, the same role as creating a change.
		if(!serviceDeskUtil.isUserContainsRole("CreateChanges"))
		{
			logger.log(Level.FINE, "Copy change : User does not have sufficient permission");
			throw new Exception("AuthError");
		}
		return cmUtil.copyChange(changeId, userId);
	}
	
	public Long addChangeTemplate(String templateName,String comment,Boolean isEmergency,Boolean isDefault,Boolean isRetrospective,Long createdByID, ArrayList fieldList,String wfid, String[] imageList, String filePath) throws Exception
	{
		// Creating a change template is admin-only.
		if(!serviceDeskUtil.isUserContainsRole("SDAdmin"))
		{
			logger.log(Level.FINE, "Save Change Template Details: User does not have sufficient permission");
			throw new Exception("AuthError");
		}
		return cmTpltUtil.addChangeTemplate(templateName, comment, isEmergency, isDefault, isRetrospective, createdByID, fieldList, wfid,imageList,filePath);
	}
	
	public Boolean updateChangeTemplate(String templateID,String templateName,String comment,Boolean isEmergency,Boolean isDefault,
							 Boolean isRetrospective, ArrayList fieldList ,Boolean forRequester,Boolean isDeleted,String wfid) throws Exception
	{
		// Admin-only. It then gathers manager, owner, requester, site and group from the
		// template's field list as strings (null when a field has no value) and runs verifyCMCOCR
		// before the template is saved.
		if(!serviceDeskUtil.isUserContainsRole("SDAdmin"))
		{
			logger.log(Level.FINE, "Save Change Template Details: User does not have sufficient permission");
			throw new Exception("AuthError");
		}
		Hashtable allUsers = ServiceDeskUtil.getInstance().getAllUser();
		
		String changeManagerId = null;
		String changeOwnerId = null;
		String changeRequesterId = null;
        String siteId = null;
        String groupId = null;
		HashMap<String,String> changeDetails = new HashMap<String, String>();
		for(int index = 0; index < fieldList.size() ; index++)
		{
			FieldDetail field = (FieldDetail) fieldList.get(index);
			if("CHANGEMANAGERID".equals(field.getName()))
			{
				if(field.getValue() != null)
				{
					changeManagerId = field.getValue().toString();
				}
				changeDetails.put("CHANGEMANAGERID",changeManagerId);
			}
			else if("TECHNICIANID".equals(field.getName()))
			{
				if(field.getValue()!= null)
				{
					changeOwnerId = field.getValue().toString();
				}
				changeDetails.put("TECHNICIANID",changeOwnerId);
			}
			else if("INITIATORID".equals(field.getName()))
			{
				if(field.getValue() != null)
				{
					changeRequesterId = field.getValue().toString();
				}
				changeDetails.put("INITIATORID",changeRequesterId);
			}
			else if("SITEID".equals(field.getName()))
			{
				if(field.getValue()!=null)
				{
					siteId = field.getValue().toString();
				}
				changeDetails.put("SITEID", siteId);
			}
			else if("GROUPID".equals(field.getName()))
			{
				if(field.getValue()!=null)
				{
					groupId = field.getValue().toString();
				}
				changeDetails.put("GROUPID", groupId);
			}
		
		}
		// A failed role-holder check raises code 50008 with the role-to-user map in the result
		// object, and the template is left unchanged.
		HashMap check = verifyCMCOCR(changeDetails);
		if(check != null)
		{
			logger.log(Level.SEVERE,"The following role(s) could not be assigned to the user(s): "+check);
			ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s): "+check);
			ResultObject resultObj = new ResultObject();
	         resultObj.setAttribute("roleVsUsers",check.toString());
	         sde.setResultObj(resultObj);
	         sde.setErrorCode(50008);
	         throw sde;
		}
		return cmTpltUtil.updateChangeTemplate(templateID,templateName,comment,isEmergency,isDefault,
				 								isRetrospective, fieldList ,forRequester,isDeleted,wfid);
	}
	
	/**
	 * Validates only roles that appear in both roles_old and roles. Roles marked techonly need
	 * technicians valid for the template's site; others need any known user. Failures are gathered
	 * per role name and reported together, unlike saveChangeRoles, which stops at the first.
	 */
	public void updateTemplateRoles(Long tempId, JSONObject roles, JSONObject roles_old) throws Exception
	{
		if(!serviceDeskUtil.isUserContainsRole("SDAdmin"))
		{
			logger.log(Level.FINE, "Save Change Template Roles: User does not have sufficient permission");
			throw new Exception("AuthError");
		}
		boolean check = true;
		String user = "";
		String role="";
		// siteId stays 0 when the template has no SITEID field.
		Long siteId = 0L;
		
		ArrayList fields = cmTpltUtil.getTemplateFieldDetails(tempId,null, serviceDeskUtil.getUserId(),null);
		
		for(int fieldsIndex=0;fieldsIndex<fields.size();fieldsIndex++)
		{
			FieldDetail currentField = (FieldDetail)fields.get(fieldsIndex);
			if(currentField.getName().equals("SITEID"))
			{
				// The SITEID field's value must be non-null and numeric text.
				siteId = Long.parseLong(currentField.getValue().toString());
				break;
			}
		}
		Iterator roleIterator= roles_old.keys();
		Hashtable allUsers = serviceDeskUtil.getAllUser();
		HashMap <String, ArrayList<String>> roleVsUsers= new HashMap<String, ArrayList<String>>();
				
		while(roleIterator.hasNext())
		{
			ArrayList<String> userList=new ArrayList<String>();
			String roleId= (String)roleIterator.next();
			JSONObject roleJson = roles_old.optJSONObject(roleId);
            if(roleJson != null)
            {
                   JSONObject updatedRoleJson = roles.optJSONObject(roleId);
                   if(updatedRoleJson != null)
                   {
                   // users holds a JSON array as text, such as ["5","8"]; each entry is parsed as
                   // a Long user id.
                   JSONArray users = new JSONArray(updatedRoleJson.getString("users"));
                   // techonly is compared as the text "true", so a missing or other value takes
                   // the any-user branch.
                   if("true".equals(roleJson.getString("techonly")))
                   {
                    for(int index = 0; index < users.length();index++)
                    {
                           Long userId = new Long(users.getString(index));
                           
                           Long techCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(new JSONObject().put("id", userId),siteId, null, null);
                           if(techCheck == null)
                           {
                               check=false;
                               userList.add(serviceDeskUtil.getUserName(userId));
                           }
                    }
                   }
                   else
                   {
                    for(int index = 0; index < users.length();index++)
                    {
                           Long userId = new Long(users.getString(index));
                           if(!allUsers.containsKey(userId))
                        {
                               	check=false;
                               	userList.add(serviceDeskUtil.getUserName(userId));
                        }
                    }
                   }
            
                   // Only roles with at least one rejected user are named, keyed by the role's
                   // name from roles_old.
                   if(userList.size()>0)
                   {
                       role=roleJson.getString("name");
                       roleVsUsers.put(role, userList);
                   }
            	}
            }

		}
		
		if(!check)
		{
			logger.log(Level.SEVERE,"The following role(s) could not be assigned to the user(s) "+roleVsUsers);
            ServiceDeskException sde = new ServiceDeskException("The following role(s) could not be assigned to the user(s) "+roleVsUsers);
            ResultObject resultObj = new ResultObject();
            resultObj.setAttribute("roleVsUsers", roleVsUsers.toString());
            sde.setResultObj(resultObj);
            sde.setErrorCode(50008);
            throw sde;
		}
		cmTpltUtil.updateTemplateRoles(tempId,roles,roles_old);
	}
	
	
	public JSONObject getChangeTemplateRolesJSON(Long tempId) throws Exception
	{
		if(!serviceDeskUtil.isUserContainsRole("SDAdmin"))
		{
			logger.log(Level.FINE, "Save Change Template Roles: User does not have sufficient permission");
			throw new Exception("AuthError");
		}
		return cmTpltUtil.getChangeTemplateRolesJSON(tempId);
	}
	
	//for api
		public String getChangeAssets(Long changeIdL,Long userId) throws Exception {
			// Asset ids are returned only when the Assets module is on and the session user holds
			// CreateInventoryWS; otherwise the call throws.
			String assetId = null;
			ChangeAdminUtil cmAdmin = ChangeAdminUtil.getInstance();
			if(ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS")){
				assetId = ProblemAndChangeUtil.getInstance().getChangeAssets(changeIdL);
				return assetId;
			}
			throw new Exception("No permission to get asset details ");
		}	
		
		/** The user governs the change (isSuperUser: a change manager, or its owner or manager). */
		public boolean isChangeGovernor(Long userId, Long changeId, DataObject changeDO, JSONObject changeBean) throws Exception
		{
			// Passes the bean through; with no bean the change's roles are looked up by ids.
			return isSuperUser(userId.toString(), changeId.toString(), changeBean);
		}

		/** As below, the change's owner and manager read from its v3 bean when one is given. */
		public boolean isSuperUser(String userId,String changeId,JSONObject changeBean) throws Exception
		{
			// With a bean, the owner and manager ids are compared as text; a missing id becomes
			// "null" and matches no numeric userId. The two-argument form reads change roles
			// instead.
			if(changeBean == null)
			{
				return isSuperUser(userId, changeId);
			}
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager", Long.valueOf(userId)))
			{
				return true;
			}
			for(String role : new String[]{"change_owner", "change_manager"})
			{
				JSONObject user = changeBean.optJSONObject(role);
				if(user != null && userId.equals(String.valueOf(user.opt("id"))))
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Whether the logged-in user may view, edit or approve in the change's stage (the stage
		 * permissions of the user's change roles, as isUserHasSpecificPermission); withoutStage,
		 * in any stage of the change (for its records that belong to no stage). A non-login
		 * request carries its key under "authKey".
		 */
		public boolean authorizeUserOperation(JSONObject stageJSON, JSONObject changeJSON, String operation, boolean withoutStage) throws Exception
		{
			// Passes no non-login map, so the key is null and the login rules apply.
			return authorizeUserOperation(stageJSON, changeJSON, operation, null, withoutStage);
		}

		public boolean authorizeUserOperation(JSONObject stageJSON, JSONObject changeJSON, String operation, HashMap nonLogin, boolean withoutStage) throws Exception
		{
			// The user comes from the API context, and String.valueOf turns a missing id into
			// "null", which new Long rejects inside the permission check.
			String userId = String.valueOf(APIContext.getLoggedInUserId());
			String changeId = String.valueOf(changeJSON.get("id"));
			String authKey = nonLogin != null ? (String) nonLogin.get("authKey") : null;
			if(!withoutStage)
			{
				return isUserHasSpecificPermission(authKey, changeId, String.valueOf(stageJSON.get("id")), userId, operation);
			}
			// Tries every stage and returns at the first that grants; an empty stage list gives
			// false, and an exception from one stage's check ends the loop.
			JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
			for(int i = 0; i < stages.length(); i++)
			{
				if(isUserHasSpecificPermission(authKey, changeId, String.valueOf(stages.getJSONObject(i).get("id")), userId, operation))
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * True for a SDChangeManager holder (checked for the given user id) or for a user who
		 * holds the ChangeOwner or ChangeManager change role on this change.
		 */
		public boolean isSuperUser(String userId,String changeId) throws Exception
		{			
			Boolean SDCMPerm=ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager", Long.valueOf(Long.parseLong(userId)));
			if(!SDCMPerm && !isCMCO(userId,changeId))
			{
				return false;
			}
			return true;			
		}
		
		public boolean isCMCO(String userId,String changeId) throws Exception
		{
			Long chgOwnerId=cmAdmin.getRoleID("ChangeOwner");
			Long chgMgrId=cmAdmin.getRoleID("ChangeManager");
			// The role-id list must be non-null here, since contains is called on it directly.
			ArrayList roleID=getChangeRoleIDsOfUser(userId,changeId);
			if(roleID.contains(chgOwnerId) || roleID.contains(chgMgrId))
			{
				return true;
			}
			return false;
		}
		
		public Boolean isChangeAttachmentEditable(String userID,String nonLoginKey ,String attachID) throws Exception
		{
			// An empty result means the attachment is not tied to a change, either a workflow
			// attachment or an unknown id, and such an attachment is never editable here.
			HashMap changeInfo=CMQueryUtil.getInstance().getChangeInfoForAttachment(attachID);
			Hashtable<String,Boolean> subPermVals = new Hashtable<String,Boolean>();
			if(changeInfo.isEmpty())
			{
				logger.log(Level.INFO,"Access Denied : Attachment associated with workflow cannot be deleted from change details page/Invalid Attachment id mentioned");
				return false;
			}
			else
			{
				try{
					// A tied attachment takes the MAIN edit flag of its own stage; any permission
					// error is printed and answered with false.
					subPermVals = (Hashtable<String,Boolean>)getUIPermissionsForChange(null, nonLoginKey,(String)changeInfo.get("CHANGEID"), (Long)changeInfo.get("STAGEID"), new Long(userID)).get("MAIN");
				}catch(Exception e)
				{
					e.printStackTrace();
					return false;
				}
			}
			return subPermVals.get("edit");
		}
		
		public Boolean isChangeAttachmentViewable(String userID,String nonLoginKey,String attachID) throws Exception
		{
			HashMap changeInfo=CMQueryUtil.getInstance().getChangeInfoForAttachment(attachID);
			Hashtable<String,Boolean> subPermVals = new Hashtable<String,Boolean>();
			if(changeInfo.isEmpty())
			{
				// Attachments not tied to a change are visible to SDAdmin, SDChangeManager or any
				// user associated with at least one change, since change id 0 means any.
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", new Long(userID))&&!ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager", new Long(userID)) && !isUserAssociatedToChange(new Long(0),new Long(userID))){
					logger.log(Level.INFO,"Unauthorised access to the attachment");
					return false;
				}else{
					return true;
				}	
			}
			else
			{
				try{
					subPermVals = (Hashtable<String,Boolean>)getUIPermissionsForChange(null, nonLoginKey, (String)changeInfo.get("CHANGEID"), (Long)changeInfo.get("STAGEID"), new Long(userID)).get("MAIN");
				}catch(Exception e)
				{
					e.printStackTrace();
					return false;
				}
			}
			return subPermVals.get("view");
		}
		
		private Boolean isUserAssociatedToAnyChange()throws Exception{
			// Change id 0 asks whether the session user can see any change at all.
			return isUserAssociatedToChange(0L,ServiceDeskUtil.getInstance().getUserId());
		}
		
		public Boolean isUserAssociatedToChange(Long changeID,Long userID, String key) throws Exception{	
			// A usable key (not empty or "null", any case) must match this user and change, else
			// Access Denied; with no key the restriction query alone decides. userID and changeID
			// must be non-null when a key is given.
			if(key != null && !"".equalsIgnoreCase(key) && !"null".equalsIgnoreCase(key) && !checkKeyWithUserid(key,userID.toString(),changeID.toString()))
			{
				throw new Exception("Access Denied");
			}
			else{
				return isUserAssociatedToChange(changeID, userID);
			}
		}
		
		
		public Boolean isUserAssociatedToChange(Long changeID,Long userID) throws Exception {	
			ArrayList changeIDList = new ArrayList();
			
			// null or 0 means any change: the list stays empty and the answer comes back under key
			// 0. Example: changeID 0 gives an empty list, and get(0L) then reads that entry.
			if(!(changeID==null || changeID==0)){
				changeIDList.add(changeID);
			}
			HashMap<Long, Boolean> changeObject=isUserAssociatedToChange(changeIDList,userID);
			if(changeID==null)
				return changeObject.get(0L);
			else if(changeID!=null)
				return changeObject.get(changeID);
			else
				return false;
		}

		/**
		 * Requesters see changes tied to them unless the MSP license is on and they hold
		 * SDAccountManager; everyone else gets the site and group restriction criteria. The
		 * requested ids are then added as an IN filter.
		 */
		public HashMap isUserAssociatedToChange(ArrayList changeIDList, Long userID) throws Exception {
			DataObject changeObject=null;
			HashMap<Long,Boolean> changePermMap=new HashMap<Long, Boolean>();
			try{
				Criteria changeCrit; //to add change restriction
				String userType = ServiceDeskUtil.getInstance().getUserType();
				if("Requester".equalsIgnoreCase(userType)){
					if(!ServiceDeskUtil.isMSPLicense() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager",userID)){
						changeCrit = CMQueryUtil.getInstance().getCritieriaForChangeIdsAssociatedWithUser(null, null,userID);
					}else{
						changeCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
					}
				}else{
					changeCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
				}
				if(changeIDList != null && !changeIDList.isEmpty() )
				{
					if(changeCrit !=null)
						changeCrit = changeCrit.and(new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),changeIDList.toArray(),QueryConstants.IN));
					else
						changeCrit = new Criteria(Column.getColumn("ChangeDetails","CHANGEID"),changeIDList.toArray(),QueryConstants.IN);
				}
				SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeDetails"));
				sqi.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
				// At most as many rows as ids are read, or one row when only the existence of any
				// visible change matters.
				int rangeSize =changeIDList.size() != 0?changeIDList.size():1;
				Range range = new Range(0, rangeSize);
				sqi.setRange(range);
				sqi.setCriteria(changeCrit);
				changeObject = DataAccessUtil.getInstance().get(sqi);		
				// With no ids the map holds one entry under 0, true when any visible change was
				// found.
				if(changeIDList.isEmpty())
				{
					if(!changeObject.isEmpty())
					{
						changePermMap.put(0L,true);
						return changePermMap;					
					}	
					else
					{
						changePermMap.put(0L,false);
						return changePermMap;					
					}
				}
				else if(!changeIDList.isEmpty())
				{
					Iterator changeIDItr=changeIDList.iterator();
					while(changeIDItr.hasNext())
					{
						Long chgID=(Long)changeIDItr.next();
						// Each requested id is looked up among the fetched rows; an id filtered
						// out by the restriction maps to false.
						Row changeRow = changeObject.getRow("ChangeDetails",new Criteria(Column.getColumn("ChangeDetails","CHANGEID"), chgID, QueryConstants.EQUAL));
						if(changeRow != null)
						{
							changePermMap.put(chgID, true);
						}
						else
						{
							changePermMap.put(chgID, false);
						}
					}

				}
			}catch(Exception e)
			{
				logger.log(Level.INFO,"Exception while getting change details "+e.getMessage());
				throw e;
			}
			return changePermMap;
		}
		public int getMaxCIforChange() throws Exception{
			return WorkOrderToCIUtil.getInstance().getMaxNumberOfCIsPerRequest() ;
		}  
		
	
		/**
		 * An operation of the v3 API on a change: the user reaches the change module, and a change
		 * that stands already is within his sites ("ViewAssociatedSiteData") and his groups
		 * ("ViewQueueReq") when his roles restrict him to them.
		 */
		public boolean isAuthorizedForAPIOperation(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception
		{
			if(!toAccessChangeModule()){
				return false;
			}
			// Only a change entity with a bean carries an id; other entities, or a change not yet
			// created, pass once module access is confirmed.
			Long changeId = (eob != null && "change".equals(apiRequest.entity.getName())) ? eob.getId() : null;
			if(changeId == null){
				return true;
			}
			ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
			if(sdu.isUserContainsRole("ViewAssociatedSiteData") && !changeAndUserSiteCheck(changeId, apiRequest.userId, null)){
				return false;
			}
			// Same as requiring that the user lacks ViewQueueReq or that the change passes the
			// group check.
			return !(sdu.isUserContainsRole("ViewQueueReq") && !changeAndUserGroupCheck(changeId, apiRequest.userId, null));
		}

		/** The change's site (read from changeDO, else from the database) is none or one of the user's sites. */
		public boolean changeAndUserSiteCheck(Long changeId, Long userId, DataObject changeDO) throws Exception
		{
			// A change with no site passes. Site ids may be Long or String in the user's list, so
			// both forms are tried. Example: site 4 with a list holding "4" gives true.
			Object siteId = getChangeDetailsValue(changeId, changeDO, "SITEID");
			if(siteId == null){
				return true;
			}
			Vector sites = ServiceDeskUtil.getInstance().getSites(userId);
			return sites.contains(siteId) || sites.contains(siteId.toString());
		}

		/** The change has no group, is his own (owner or requester), or its group is one of the user's groups. */
		public boolean changeAndUserGroupCheck(Long changeId, Long userId, DataObject changeDO) throws Exception
		{
			// No group, or the user being the change's owner or requester, passes at once. With
			// changeDO null each column lookup reads the row again.
			Object groupId = getChangeDetailsValue(changeId, changeDO, "GROUPID");
			if(groupId == null || userId.equals(getChangeDetailsValue(changeId, changeDO, "TECHNICIANID")) || userId.equals(getChangeDetailsValue(changeId, changeDO, "INITIATORID"))){
				return true;
			}
			List<Long> groups = TechQueueMappingUtil.getInstance().getGroupsForTechnician(userId);
			// A technician with no group list is refused when the change has a group.
			return groups != null && groups.contains(Long.valueOf(groupId.toString()));
		}

		/** The change is in the trash (its DELETEDTIME set). */
		public boolean isTrashedChange(Long changeId) throws Exception
		{
			return getChangeDetailsValue(changeId, null, "DELETEDTIME") != null;
		}

		/**
		 * The given object is reused only when it holds ChangeDetails; otherwise the row is read
		 * by id. An unknown change gives null for every column, so the site and group checks pass
		 * and isTrashedChange is false.
		 */
		private Object getChangeDetailsValue(Long changeId, DataObject changeDO, String column) throws Exception
		{
			if(changeDO == null || !changeDO.containsTable("ChangeDetails")){
				changeDO = DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
			}
			return changeDO.isEmpty() ? null : changeDO.getFirstValue("ChangeDetails", column);
		}

		public boolean toAccessChangeModule() throws Exception
		{
			boolean toAccess=true;
			// ViewChanges alone opens the module; failing that, association with any change does.
			if(isCommonOperationsAllowed()||isUserAssociatedToAnyChange())return  toAccess;
			toAccess=false;
			return toAccess;
		}
		public boolean isCommonOperationsAllowed() throws Exception{
			boolean sysRole=false;
			try
			{
			 // A failure reading the credential is logged and treated as not having the role.
			 sysRole=serviceDeskUtil.isUserContainsRole("ViewChanges");
			}
			catch(Exception ie)
			{
				logger.log(Level.INFO, "Exception while processing credential object");
			}
			return sysRole;
		}

		public Map getTechForAssignOwner(Long changeId,Long id,Boolean param,String restriction) throws Exception {
			Boolean isPermitted=false;			
			Map resultMap = null;
			try{
				// The ACTION table is used, so edit holds only when Submission is the change's
				// current stage or the change has no workflow.
				Hashtable perm = getUIPermissionsForChange(null, null,changeId.toString() , getStageId("Submission"), ServiceDeskUtil.getInstance().getUserId()).get("ACTION");
				isPermitted = (Boolean)perm.get("edit");
				
			}catch(Exception e){
				e.printStackTrace();
				isPermitted = false;
			}
			if(isPermitted){
				// restriction "site" (any case) returns the site's technician tree for id; any
				// other value returns the queue's technicians for id.
				if("site".equalsIgnoreCase(restriction)) 
					resultMap = HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree(id, param);
				else 
					resultMap = HdServiceDeskUtil.getInstance().getQueueTechnicians(id.toString());
				
				return resultMap;
			}else{
				throw new Exception("You dont have sufficient previligeg to view/edit this page");
			}			
		}

		public Long sendNotification(Long changeId, String toAddress, String subject, String desc,	Long userID, String nKey, 		String ccAddress, String notType, String module) throws Exception {
			Boolean viewPerm=false;
			try{
				// Association errors, including a key mismatch, are printed and treated as no
				// permission, so the caller sees Access Denied.
				viewPerm = isUserAssociatedToChange(changeId,userID,nKey);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			if(!viewPerm)
			{
				throw new Exception("Access Denied");
			}
			return ProblemAndChangeUtil.getInstance().sendNotification(new Long(changeId), toAddress, subject, desc, userID,ccAddress,notType,"Change");
		}

		public List getNotificationDetails(Long changeId,Long userID) throws Exception {
			// Reading notifications and notes, and composing mail, need only association with the
			// change under the session login rules.
			if(!isUserAssociatedToChange(changeId, userID))
			{
				throw new Exception("Access Denied");

			}
			return ProblemAndChangeUtil.getInstance().getNotificationDetails(changeId,"Change",userID);
		}

		public ArrayList getNoteData(Long noteID,Long changeId, Long userID) throws Exception{		
			if(!isUserAssociatedToChange(changeId,userID))
			{
				throw new Exception("Access Denied");
			}
			return ProblemAndChangeUtil.getInstance().getNoteData(noteID);
		}	
		public List getNotesFor(Long changeID, Long userID) throws Exception{
			if(!isUserAssociatedToChange(changeID,userID))
			{
				throw new Exception("Access Denied");
			}
			return ProblemAndChangeUtil.getInstance().getNotesFor(changeID,"change");
		}


		public Long addNote(Long changeID, HttpServletRequest request) throws Exception {
			String userID=null;
			String nonLoginKey = null;
			try{
				// If no session user can be read (getUserId throwing, or returning null so
				// toString throws), the call switches to non-login mode: USERID and KEY come from
				// the request, and a usable key is then required. Association under that key
				// decides.
				userID=ServiceDeskUtil.getInstance().getUserId().toString();
			}catch(Exception e)
			{
				userID=request.getParameter("USERID");
				nonLoginKey = request.getParameter("KEY");
				requireNonLoginKey(nonLoginKey);
			}
			if(!isUserAssociatedToChange(changeID,new Long(userID),nonLoginKey))
			{
				throw new Exception("Access Denied");
			}
			return ProblemAndChangeUtil.getInstance().addNote(changeID,request,"change",new Long(userID));
		}

		public void updateNote(Long changeID, Long noteID, HttpServletRequest request) throws Exception {
			// Same login-or-key resolution as addNote, applied before a note is updated.
			String userID=null;
			String nonLoginKey = null;
			try{
				userID=ServiceDeskUtil.getInstance().getUserId().toString();
			}catch(Exception e)
			{
				userID=request.getParameter("USERID");
				nonLoginKey = request.getParameter("KEY");
				requireNonLoginKey(nonLoginKey);
			}
			if(!isUserAssociatedToChange(changeID,new Long(userID),nonLoginKey))
			{
				throw new Exception("Access Denied");
			}
			ProblemAndChangeUtil.getInstance().updateNote(noteID,request,"change",changeID,new Long(userID));
		}

		public void deleteNote(Long notesId,Long changeID, HttpServletRequest request) throws Exception {
			// Same login-or-key resolution, applied before a note is deleted.
			String userID=null;
			String key = null;
			try
			{
				userID=ServiceDeskUtil.getInstance().getUserId().toString();
			}
			catch(Exception e)
			{
				userID=request.getParameter("USERID");
				key = request.getParameter("KEY");
				requireNonLoginKey(key);
			}
			if(!isUserAssociatedToChange(changeID,new Long(userID),key))
			{
				throw new Exception("Access Denied");
			}
			ProblemAndChangeUtil.getInstance().deleteNote(notesId,changeID,request,"change",new Long(userID));
		}

		/**
		 * Rejects a missing, empty or "null" (any case) key so a bare USERID parameter never
		 * passes without one.
		 */
		private void requireNonLoginKey(String key) throws Exception {
			if(key == null || "".equals(key) || "null".equalsIgnoreCase(key))
			{
				throw new Exception("Access Denied");
			}
		}

		public HashMap<String, String> composeNotificationMail(String module,String notType, Long itemIdNotif, Long userID) throws Exception {
			if(!isUserAssociatedToChange(itemIdNotif, userID))
			{
				throw new Exception("Access Denied");

			}
			return ProblemAndChangeUtil.getInstance().composeNotificationMail("Change","Notify_Change", itemIdNotif, userID);
		}	

         /**
          * Reads INITIATORID, TECHNICIANID, CHANGEMANAGERID, SITEID and GROUPID as Strings, so the
          * map must not hold Longs there. Missing or empty ids count as 0 (unset), and site or
          * group "0", empty or missing count as none. Returns null when all pass, else role
          * display name to user name for each failing role.
          */
         public HashMap<String, String> verifyCMCOCR(HashMap changeDetails) throws Exception {
		 Hashtable allUsers=ServiceDeskUtil.getInstance().getAllUser();
		HashMap<String, String> result = new HashMap<String, String>();

		Long changeRequester=0L;
		Long changeOwner=0L;
		Long changeManager=0L;
		if(! "".equals((String)changeDetails.get("INITIATORID")) && changeDetails.get("INITIATORID")!=null) changeRequester=new Long((String)changeDetails.get("INITIATORID"));
		if(!"".equals((String)changeDetails.get("TECHNICIANID")) && changeDetails.get("TECHNICIANID")!=null) changeOwner=new Long((String)changeDetails.get("TECHNICIANID"));
		if(!"".equals((String)changeDetails.get("CHANGEMANAGERID")) && changeDetails.get("CHANGEMANAGERID")!=null) changeManager=new Long((String)changeDetails.get("CHANGEMANAGERID"));
		
		String user="";
		String role="";
		Long SiteId=null;
		Long GroupId=null;
		if(!"0".equals((String)changeDetails.get("GROUPID")) && changeDetails.get("GROUPID")!=null && !"".equals((String)changeDetails.get("GROUPID"))) GroupId=new Long((String)changeDetails.get("GROUPID"));
		if(!"0".equals((String)changeDetails.get("SITEID")) && changeDetails.get("SITEID")!= null && !"".equals((String)changeDetails.get("SITEID"))){
			SiteId=new Long((String)changeDetails.get("SITEID"));
		}
		boolean check=true;
		
		// The manager must hold SDChangeManager. Example: manager 12 without that role adds the
		// manager's display name mapped to user 12's name.
		if(!changeManager.equals(0l) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager", changeManager))
		{
			check=false;
			role=cmAdmin.getRoleDisplayName("ChangeManager");
			user=ServiceDeskUtil.getInstance().getUserName(changeManager);
			result.put(role, user);
		}
		if(!changeOwner.equals(0l)){
			// The owner must be a technician valid for the given site and group; either may be
			// null, which leaves that limit unset.
			Long cotechCheck = HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(new JSONObject().put("id", changeOwner),SiteId, GroupId, null);
			if(cotechCheck == null){
				check=false;
				role=cmAdmin.getRoleDisplayName("ChangeOwner");
			    user=ServiceDeskUtil.getInstance().getUserName(changeOwner);
				result.put(role, user);
			}
		}
		if(!changeRequester.equals(0l))
		{
		
			// The requester only needs to exist in the full user table.
			if(!allUsers.containsKey(changeRequester))
            {
                 check=false;
                 role=cmAdmin.getRoleDisplayName("ChangeRequester");
                  user=ServiceDeskUtil.getInstance().getUserName(changeRequester);
                 result.put(role, user);
            }
		}
		if(!check)
		{
			return result;
		}
		return null;
	}


	public void updateCIsForChange(Long changeID, Long userID, String values) throws Exception {
		// CI and service updates need Submission-stage edit; refusal is a ServiceDeskException
		// with code 50008 and no message.
		Hashtable<String,Boolean> subPermVals = (Hashtable<String,Boolean>)getUIPermissionsForChange(null, null,changeID.toString(), getStageId("Submission"), userID).get("MAIN");
		if(!subPermVals.get("edit")){
			ServiceDeskException sde = new ServiceDeskException();
			sde.setErrorCode(50008);
			throw sde;
		}
		cmSubmn.updateCIsForChange(changeID, userID, values);
	}

	public void  updateServicesForChange(Long changeID, Long userID, String values) throws Exception {
		Hashtable<String,Boolean> subPermVals = (Hashtable<String,Boolean>)getUIPermissionsForChange(null, null,changeID.toString(), getStageId("Submission"), userID).get("MAIN");
		if(!subPermVals.get("edit")){
			ServiceDeskException sde = new ServiceDeskException();
			sde.setErrorCode(50008);
			throw sde;
		}
		cmSubmn.updateServicesForChange(changeID, userID, values);
	}

	public ArrayList getAssetsForChange(Long changeId) throws Exception {
		return cmSubmn.getAssetsForChange(changeId);
	}
	
	public ArrayList getServicesForChange(Long changeId) throws Exception {
		return cmSubmn.getServicesForChange(changeId);
	}

	public boolean isAssetConfigurableForUser() throws Exception
	{
		String userType = ServiceDeskUtil.getInstance().getUserType();
		if(("Technician".equalsIgnoreCase(userType) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) || ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager")){
			return true;
		}
		return false;
	}

	/**
	 * The change's attachments by name (then id), each as a map of its Name, Path, Size (bytes)
	 * and ReadableSize ("12 KB").
	 */
	public TreeMap<String, HashMap> getAllAttachments(Long changeId) throws Exception
	{
		TreeMap<String, HashMap> attachments = new TreeMap<String, HashMap>();
		Hashtable details = AttachmentUtil.getInstance().getAttachments("Change", changeId);
		for (Object value : details.values())
		{
			ArrayList attachment = (ArrayList) value;
			// Each attachment list holds the name at 0, the size in bytes as a Long at 1, the path
			// at 2 and the id at 3.
			Long size = (Long) attachment.get(1);
			HashMap map = new HashMap();
			map.put("Name", attachment.get(0));
			map.put("Size", size);
			// Integer division rounds down. Example: 1536 bytes gives "1 KB" and 5000000 gives "4
			// MB"; below 1024 the bytes are shown as they are.
			map.put("ReadableSize", size < 1024 ? size + " B" : size < 1024 * 1024 ? (size / 1024) + " KB" : (size / (1024 * 1024)) + " MB");
			map.put("Path", attachment.get(2));
			// The key joins name and id so same-named attachments do not overwrite each other
			// while still sorting by name.
			attachments.put(attachment.get(0) + "_" + attachment.get(3), map);
		}
		return attachments;
	}

	/**
	 * The ids of the change's stages that the user may edit: those whose UI permissions
	 * (ChangeODAPIUtil.getUIPermissionsForAllStages) allow edit.
	 */
	public List<Long> getEditPermittedStageIds(Long changeId, Long userId) throws Exception
	{
		List<Long> stageIds = new ArrayList<Long>();
		// Each key is a stage id string mapped to that stage's permission object; keys must be
		// numeric for Long.valueOf.
		JSONObject permissions = com.calvodex.servicedesk.changes.util.ChangeODAPIUtil.getInstance().getUIPermissionsForAllStages(changeId, userId);
		for (String stageId : permissions.keySet())
		{
			// optBoolean gives false when edit is missing, so such a stage is left out.
			if (permissions.getJSONObject(stageId).optBoolean("edit"))
			{
				stageIds.add(Long.valueOf(stageId));
			}
		}
		return stageIds;
	}
}
