package com.adventnet.servicedesk.change;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ChangeManagementUtil {

	/**
	 * These fields start as null and the methods below dereference them, so they must be set
	 * before any call.
	 */
	private static ChangeManagementUtil cmUtil = null;
	private static ChangeAdminUtil cmAdmin = null;
	private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
	private ResourcesUtil rUtil = null;
	public static CMQueryUtil cmQUtil=null;

	public LinkedHashMap updateChangeStatusDetails(String authKey, String changeID, String stageID, String userID, String operation, String statusID, String wfID,
			String comments)
					throws Exception {

		// The notification map lives in a thread-local, so the nested pre-approval call adds its
		// entries to the same map the outer call returns.
		LinkedHashMap notificationDetailsMap = getNotificationDetailsFromThreadLocal();
		String configParamValue =getChangeConfigParamValue("StatusUpdateNotification", "IsViewable");
		
		if (notificationDetailsMap == null) {
			notificationDetailsMap = new LinkedHashMap();
			setNotificationDetailsInThreadLocal(notificationDetailsMap);
		}
		logger.log(Level.FINER,"updatechangestatusdetails() changeid::"+changeID+" stageid::"+stageID+" userid::"+userID+" operation::"+operation+" statusid::"+statusID+" wfid::"+wfID+"comments::"+comments);
		String currentStageId = stageID;
		String currentStatusId = statusID;
		String nextStageId = "";
		String nextStatusId = "";
		LinkedHashMap sentMap=null;
		LinkedHashMap resultMap=null;
		
		try {
			Long appSgID=ChangeAdminUtil.getInstance().getStageId("Approval");
			Long appStID = ChangeAdminUtil.getInstance().getStatusId(appSgID,"Approved");
			DataObject chgDO = getChangeDetailsFromThreadLocal(Long.parseLong(changeID));
			Row changeRow = chgDO.getRow("ChangeDetails");
			
			Long changeTypeID = (Long) changeRow.get("CHANGETYPEID");
			Boolean preApprSt=isChangePreApproved(changeTypeID);
			
			logger.log(Level.INFO, "updateChangeStatusDetails(): To trigger auto approval ?: changeID"+changeID+"IsPreapproved: "+preApprSt+" changetypeid: "+changeTypeID+" > "+nextStageId+" apsg"+appSgID);
			
			Long userIDL=Long.parseLong(userID);
			// Non-null only while the nested pre-approval call is running.
			Object preAppProc=getPreAppFlagFromThreadLocal();
			Long systemUID= HdServiceDeskUtil.getInstance().getSystemUser();
			TreeMap detailsMap = new TreeMap();
			// Without a workflow id (null or the text "null") the map stays empty, so innerMap is
			// null and the plain update branch runs.
			if(wfID!=null && !wfID.equals("null")){
				detailsMap = cmAdmin.getWorkflowConfigurationDetails(new Long(wfID), new Long(stageID), true);
			}
			TreeMap innerMap = (TreeMap) detailsMap.get(new Long(statusID));
			if(innerMap != null && innerMap.get("nextstatusid") != null){
				if (innerMap != null && innerMap.get("nextstatusid") != null) {
					logger.log(Level.FINE, "updateChangeStatusDetails() :: Next stage-status configured in workflow : nextStageId -> "+nextStageId+", nextStatusId -> "+nextStatusId);
					nextStatusId = innerMap.get("nextstatusid").toString();
					nextStageId = innerMap.get("nextstageid").toString();

					updateChangeByWorkFlow(changeID,Long.parseLong(userID),stageID,statusID,nextStageId,nextStatusId);
					updateChangeStatusComments(changeID,stageID,statusID,userID,comments);

					// The automatic move to the next stage-status is recorded under the system
					// user with the "bywfrule" comment, apart from the user's own comment.
					updateChangeStatusComments(changeID,nextStageId,nextStatusId,systemUID.toString(),"bywfrule");
					
					Locale locale = ResourcesUtil.getInstance().getLocale(userIDL);
					SDResourceBundle bnd = new SDResourceBundle(locale);
					String nextComments=bnd.getString("sdp.changedetails.comment.byworkflow");
					
					// The notifications sent depend on the pass. The nested pre-approval pass
					// reports only the stage-status the workflow moved to. The outer pass of a
					// pre-approved change heading into Approval reports only the current one,
					// because the nested pass covers Approval. Every other case reports both.
					if(preAppProc!=null) {
						logger.log(Level.FINE, "updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(Long.parseLong(nextStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(nextStatusId), false));
						sentMap= updateChangeStatusNotification(changeID, nextStageId, nextStatusId, nextComments, systemUID);
							notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(nextStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(nextStatusId), false), sentMap);
					} else if(preAppProc==null && preApprSt && (nextStageId.equals(appSgID.toString())) ) { //for pre-approved - skipping pre_app from configured state
						logger.log(Level.FINE, "updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(Long.parseLong(currentStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(currentStatusId), false));
						sentMap= updateChangeStatusNotification(changeID, currentStageId, currentStatusId, comments, userIDL);
							notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(currentStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(currentStatusId), false), sentMap);
					} else {
						logger.log(Level.FINE, "updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(Long.parseLong(currentStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(currentStatusId), false));
						sentMap= updateChangeStatusNotification(changeID, currentStageId, currentStatusId, comments, userIDL);
							notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(currentStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(currentStatusId), false), sentMap);
						
						logger.log(Level.FINE, "updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(Long.parseLong(nextStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(nextStatusId), false));
						sentMap= updateChangeStatusNotification(changeID, nextStageId, nextStatusId, nextComments, systemUID);
							notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(nextStageId), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(nextStatusId), false), sentMap);
					}
				}
			} else {
				logger.log(Level.FINE, "updateChangeStatusDetails() :: Next stage-status not configured in workflow.");	
				// Argument order here is status before stage.
				updateChangeStageStatus(changeID,statusID,stageID,Long.parseLong(userID));
				updateChangeStatusComments(changeID,stageID,statusID,userID,comments);
				logger.log(Level.FINE, "updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(Long.parseLong(stageID), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(statusID), false));
				sentMap= updateChangeStatusNotification(changeID, stageID, statusID, comments, userIDL);
				notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(stageID), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(statusID), false), sentMap);
				
			}
			// For a pre-approved change type whose workflow leads into the Approval stage, the
			// change is pushed on to Approval:Approved by the system user. The thread-local flag
			// makes the nested call skip this block, so there is only one level of recursion. The
			// nested call's map becomes this call's result.
			if(nextStageId.equals(appSgID.toString()) && preApprSt && preAppProc==null){ //skipping pre_app from configured state

				setPreAppFlagInThreadLocal();
				resultMap=updateChangeStatusDetails(null, changeID, appSgID.toString(), systemUID.toString(), "edit", appStID.toString(), wfID, "preapp");
				resetPreAppFlagInThreadLocal();
			}else{
				resultMap=getStatusDataToClient(wfID, userID, changeID, currentStageId, currentStatusId, nextStageId, nextStatusId);
			}
			
			// Notification details are attached only by the outermost call, and only when the
			// StatusUpdateNotification config value is "true" (case ignored).
			if("true".equalsIgnoreCase(configParamValue) && preAppProc==null) {
				resultMap.put("notificationDetails", notificationDetailsMap );
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw (e);
		}
		return resultMap;
	}

	
	/**
	 * True only when the content contains one of the two link placeholders. Null content gives
	 * false.
	 */
	public Boolean verifyNonLoginLink(String subject, String content) {
		if (content != null && (content.contains("$NonLoginLink") || content.contains("$ApprovalLink"))) {
			return true;

		}
		return false;
	}
	

	
	/**
	 * Builds the map returned to the client. An empty next id gives an empty name. The current
	 * stage and status ids must be present in the admin maps, or toString() fails.
	 */
	private LinkedHashMap getStatusDataToClient(String wfID, String userID, String changeID, String currentStageId, String currentStatusId, String nextStageId,
			String nextStatusId) throws Exception {
		LinkedHashMap stMap = new LinkedHashMap();
		ReadOnlyMap<Long, String> stageMap=cmAdmin.getAllStageIDWithName(); 
		ReadOnlyMap statusMap = cmAdmin.getAllStatusDefinition();
		String currentStatusName =statusMap.get(new Long(currentStatusId)).toString();
		String newStatusName = "";
		if (!nextStatusId.trim().equals("")) {
			newStatusName = statusMap.get(new Long(nextStatusId)).toString();
		}
		String currentStageName = stageMap.get(new Long(currentStageId)).toString();
		String newStageName = "";
		if (!nextStageId.trim().equals("")) {
			newStageName = stageMap.get(new Long(nextStageId)).toString();
		}

		stMap.put("wfId", wfID);
		stMap.put("userId", userID);
		stMap.put("changeId", changeID);
		stMap.put("currentStageId", currentStageId);
		stMap.put("currentStatusId", currentStatusId);
		stMap.put("newStageId", nextStageId);
		stMap.put("newStatusId", nextStatusId);
		stMap.put("currentStatusName", currentStatusName);
		stMap.put("newStatusName", newStatusName);
		stMap.put("currentStageName", currentStageName);
		stMap.put("newStageName", newStageName);

		logger.log(Level.FINER,"updatechangestatusdetails() map::"+stMap);
		return stMap;
	}

	/**
	 * First notifies for the given stage-status. If the workflow configures a follow-on, it moves
	 * the change there as the system user and notifies again. The thread-local notification map is
	 * replaced, not merged. sgID and stID must be non-null, since they are parsed back to Long.
	 */
	public void notifyAndProcessWorkflow(Long chgID, Long sgID, Long stID, Long wfID, Long userID, String stComments) throws Exception {
		LinkedHashMap notificationDetailsMap = new LinkedHashMap();
		logger.log(Level.FINER, "notifyandprocessworkflow() chgid::" + chgID + " sgid::" + sgID + " stid:" + stID + " wfid::" + wfID + " uid::" + userID + "stcomm::" + stComments);
		String chgIDStr=null,sgIDStr=null,stIDStr=null,wfIDStr=null;
		if(chgID!=null) {
			chgIDStr=chgID.toString();
		}
		if(sgID!=null) {
			sgIDStr=sgID.toString();
		}
		if(stID!=null) {
			stIDStr=stID.toString();
		}
		if(wfID!=null) {
			wfIDStr=wfID.toString();
		}
		LinkedHashMap prevStatusNotifDetails = cmUtil.updateChangeStatusNotification(chgIDStr, sgIDStr, stIDStr, stComments, userID);
		LinkedHashMap currentStatusNotifDetails = null;
		TreeMap detailsMap = new TreeMap();
		// wfID is a Long here, so the "null" text check can never match. Only the null check
		// matters.
		if(wfID!=null && !wfID.equals("null")){
			detailsMap = cmAdmin.getWorkflowConfigurationDetails(new Long(wfIDStr), new Long(sgIDStr), true);
		}
		TreeMap innerMap = (TreeMap) detailsMap.get(new Long(stIDStr));
		String nextStatusID=null, nextStageID=null;
		
		if(innerMap != null && innerMap.get("nextstatusid") != null){
			nextStatusID=innerMap.get("nextstatusid").toString();
			nextStageID=innerMap.get("nextstageid").toString();
			Long systemUID= HdServiceDeskUtil.getInstance().getSystemUser();
			cmUtil.updateChangeStageStatus(chgIDStr, nextStatusID, nextStageID, systemUID);
			updateChangeStatusComments(chgIDStr,nextStageID,nextStatusID,systemUID.toString(),"bywfrule");
			
			currentStatusNotifDetails = cmUtil.updateChangeStatusNotification(chgIDStr, nextStageID, nextStatusID, null, userID);
		}
		
		// Entries are keyed "stage display name:status display name", the same key form as
		// updateChangeStatusDetails.
		if(prevStatusNotifDetails!=null) {
			notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(sgIDStr), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(stIDStr), false), prevStatusNotifDetails);
		}
		if(currentStatusNotifDetails!=null) {
			notificationDetailsMap.put(cmAdmin.getStageDisplayName(Long.parseLong(nextStageID), false)+":"+cmAdmin.getStatusDisplayName(Long.parseLong(nextStatusID), false), currentStatusNotifDetails);
		}
		setNotificationDetailsInThreadLocal(notificationDetailsMap);
	}

	/**
	 * Takes status before stage, unlike most methods in this class.
	 */
	private void updateChangeStageStatus(String changeID, String statusID, String stageID, Long userID) throws Exception {
		cmQUtil.updateStageStatusDetails(changeID, statusID, stageID, userID);
	}

	/**
	 * The change is first moved to prevStage/prevStatus and then to curStage/curStatus. Each move
	 * runs approval handling and writes history, so one workflow step records two transitions.
	 */
	public void updateChangeByWorkFlow(String changeID, Long userID, String prevStageID, String prevStatusID, String curStageID, String curStatusID) throws Exception {

		Long compStId = ChangeAdminUtil.completedID;
    	Long cancStId = ChangeAdminUtil.canceledID;
		try{
			//mandatory fields check
			Long changeIdL=null;
			Long prevStageIdL =null;
			Long curStatusIDL =null;
			Long curStageIDL =null;
			Long prevStatusIdL = null;
			if(changeID!=null) {
				changeIdL=Long.parseLong(changeID);
			}
			if(prevStageID!=null) {
				prevStageIdL= Long.parseLong(prevStageID);
			}
			if(prevStatusID!=null) {
				prevStatusIdL= Long.parseLong(prevStatusID);
			}
			if(curStatusID!=null) {
				curStatusIDL= Long.parseLong(curStatusID);
			}
			if(curStageID!=null) {
				curStageIDL= Long.parseLong(curStageID);
			}
			JSONObject list = getCloseMandFields(changeIdL,prevStageIdL,curStageIDL,curStatusIDL);
			
			
			// The close-mandatory check runs before the transaction begins. A non-empty result
			// aborts the whole update.
			if(list!=null && list.length()!=0 ){
				throw new ServiceDeskException("Close Mandatory fields need to be filled");
			}
			logger.log(Level.FINER, "updatechangebyworkflow() cid::" + changeID + " uid::" + userID + " prestage::" + prevStageID +" prevStatus::" + prevStatusID + " curstage::" + curStageID + " curstatus::" + curStatusID);

			ResourcesUtil.getInstance().getUserTransaction().begin();

			DataObject dobj = getChangeDetailsFromThreadLocal(changeIdL);
			Row detRow = dobj.getRow("ChangeDetails");
			
			//Previous Status and stage details
			Long prevToPrevStatusID=(Long)detRow.get("WFSTATUSID");
			Long prevToPrevStageID=(Long)detRow.get("WFSTAGEID");
			// The first history entry goes from the stored stage-status to the caller-supplied one
			// under the calling user. The second, after userID is replaced, records the automatic
			// step under the system user.
			cmUtil.updateChangeStageStatusHistory(changeIdL,userID,prevToPrevStageID,prevStageIdL,prevToPrevStatusID,prevStatusIdL,"UPDATE");
			Long curStageIdL = new Long(curStageID);			
				
			detRow.set("WFSTATUSID",prevStatusIdL);
		    detRow.set("WFSTAGEID",prevStageIdL);
		    updateApprovalDetails(dobj,detRow,false);
		    
		    //Change table with present stage and status details
		    detRow.set("WFSTATUSID",curStatusIDL);
		    detRow.set("WFSTAGEID",curStageIDL);
		    updateApprovalDetails(dobj,detRow,false);
		    logger.log(Level.FINER, "updatechangebyworkflow() row::"+detRow);
	        Object prevCompTime =  detRow.get("COMPLETEDTIME");  
	        Object curCompTime = null;
	        boolean isCompTimeUpdated = false;
		   //update completedtime 
	        if ( curStatusIDL.equals(compStId)  || curStatusIDL.equals(cancStId) ){
	        	curCompTime = System.currentTimeMillis();
	        	detRow.set("COMPLETEDTIME", curCompTime);
	        	isCompTimeUpdated=true;
	        } else if (prevToPrevStatusID.equals(compStId)  || prevToPrevStatusID.equals(cancStId) ){
	        	// Boxed as a Long so the equals check below can match a stored 0.
	        	curCompTime = (long)0;
	        	detRow.set("COMPLETEDTIME", curCompTime);
	        	isCompTimeUpdated=true;
	        }
			dobj.updateRow(detRow);
			ResourcesUtil.getInstance().update(dobj);
			userID=HdServiceDeskUtil.getInstance().getSystemUser();
			cmUtil.updateChangeStageStatusHistory(changeID,userID,prevStageID,curStageID,prevStatusID,curStatusID,"UPDATE");
			// A history diff is written only when COMPLETEDTIME really changed. For example, null
			// to 1700000000000 is logged as "" to that value.
			if(isCompTimeUpdated && (prevCompTime == null || !(prevCompTime.equals(curCompTime)))){
				DataObject stHistoryDO = rUtil.constructDataObject();
				Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(changeIdL, userID, "UPDATE",
						 "Change");
				Object hisId = historyRow.get("HISTORYID");
				stHistoryDO.addRow(historyRow);
				if ( prevCompTime == null && curCompTime != null)
				{
					stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "COMPLETEDTIME", "",curCompTime.toString(),  "Change" ));
				}
				else
				stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "COMPLETEDTIME", prevCompTime.toString(),curCompTime.toString(),  "Change" ));
				logger.log(Level.FINER, "updateStagestatusdetails() completedtimedo ::"+stHistoryDO);
				rUtil.add(stHistoryDO);
			}
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}catch (Exception e) {
			ServiceDeskUtil.rollback("Exception while updating change status by workflow.");
			e.printStackTrace();
			throw (e);
		}
	}
	
	/**
	 * String form of the history update. Null strings stay null. Non-numeric text throws
	 * NumberFormatException.
	 */
	public  void updateChangeStageStatusHistory(String changeid,Long userID,String prevStg,String curStg,String prevSts,String curSts,String operation) throws Exception {
		logger.log(Level.FINER, "updatechangestagestatusHistory() changeid::" + changeid + " uid::" + userID + " prevStg::" + prevStg + " curStg::" + curStg + " prevsts::" + prevSts+" cursts::"+curSts+" operation::"+operation);
		Long changeidL=null,prevStgL=null,curStgL=null,prevStsL=null,curStsL=null;
		if(changeid!=null) {
			changeidL=Long.parseLong(changeid);
		}
		if(prevStg!=null) {
			prevStgL=Long.parseLong(prevStg);
		}
		if(curStg!=null) {
			curStgL=Long.parseLong(curStg);
		}
		
		if(prevSts!=null) {
			prevStsL=Long.parseLong(prevSts);
		}
		if(curSts!=null) {
			curStsL=Long.parseLong(curSts);
		}
		updateChangeStageStatusHistory(changeidL, userID, prevStgL, curStgL, prevStsL, curStsL, operation);
	}

	public  void updateChangeStageStatusHistory(Long changeid,Long userID,Long prevStgId,Long curStgId,Long prevStsId,Long curStsId,String operation) throws Exception {
		cmQUtil.updateChangeStageStatusHistory( changeid, userID, prevStgId, curStgId, prevStsId, curStsId, operation);
	}
	
	/**
	 * Returns role id mapped to (user id mapped to e-mail address) for the roles configured to be
	 * notified at this stage-status. The stage-status pair must exist in the admin details, or the
	 * lookup fails.
	 */
	public LinkedHashMap getToAddress(String changeID,String stageID,String statusID) throws Exception {
		logger.log(Level.FINER, "gettoaddress() changeid::" + changeID + " stageid::" + stageID + " statusid::" + statusID);
		LinkedHashMap<Long, LinkedHashMap> roleToUserMap = new LinkedHashMap<Long, LinkedHashMap>();
		TreeMap stagestatusMap=cmAdmin.getAllStageVsStatusDetails();
		String stageandstatusid=stageID+"_"+statusID;
		TreeMap statusdetails =(TreeMap)stagestatusMap.get(stageandstatusid);
		String notifyto_forctstatus=null;
		if(statusdetails.get("notify_currentstatusid")!=null) {
			notifyto_forctstatus=statusdetails.get("notify_currentstatusid").toString();
		}
		
		// The setting is a comma-separated list of role ids. For example, "3, 7" yields [3, 7]. An
		// empty setting returns an empty map and skips addCUsers.
		if((notifyto_forctstatus!=null) && (!notifyto_forctstatus.trim().equals(""))) {
			String notifyto_ct[]=notifyto_forctstatus.split(",");
			ArrayList notifyRoles = new ArrayList();
			for (int i=0; i<notifyto_ct.length; i++){				
				notifyRoles.add(Long.parseLong(notifyto_ct[i].trim()));
			}
			Criteria notCri = new Criteria(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"), changeID, QueryConstants.EQUAL);
			notCri= notCri.and(new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), notifyRoles.toArray(), QueryConstants.IN));
			logger.log(Level.FINER,"gettoaddress() :: notcri : "+notCri);
			// One query loads the mappings for all roles, and each role's rows are then filtered
			// in memory.
			DataObject notDO = DataAccessUtil.getInstance().get("ChangeRoleUserMapping", notCri);
			for(int i=0;i<notifyRoles.size();i++){									
				LinkedHashMap userToAddressMap = new LinkedHashMap();
				Long roleId = (Long)notifyRoles.get(i);
				Iterator notItr = notDO.getRows("ChangeRoleUserMapping",new Criteria(Column.getColumn("ChangeRoleUserMapping", "ROLEID"), roleId, QueryConstants.EQUAL));
				while(notItr.hasNext()){	
					Row not = (Row) notItr.next();
					String toAddress = null;
					Long userId = (Long) not.get("USERID");
					toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, "E-Mail");				
					// Keyed by user id, so a user mapped twice under one role gets one entry.
					userToAddressMap.put(userId.toString(),toAddress);
				}
				// Every configured role gets an entry, in configured order, even with no users.
				roleToUserMap.put(roleId, userToAddressMap);
			}
			cmUtil.addCUsers(null,changeID,roleToUserMap,notifyRoles);
		}
		logger.log(Level.FINER, "gettoaddress() addresstable::"+roleToUserMap);
		return  roleToUserMap;
	}
}
