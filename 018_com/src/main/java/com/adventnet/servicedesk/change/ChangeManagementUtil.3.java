package com.adventnet.servicedesk.change;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMCrossQueryUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ChangeManagementUtil{
	
    private static ChangeManagementUtil cmUtil = null;
    private static ChangeAdminUtil cmAdmin=null;
    private static Logger logger=Logger.getLogger(ChangeManagementUtil.class.getName());
    private ProblemAndChangeUtil pcUtil = null;
    public static NotificationUtil nUtil = null;
    public static HdServiceDeskUtil hdUtil = null;
    public static CMQueryUtil cmQUtil = null;
    public static CMCrossQueryUtil cmCQUtil = null;
	
    public String replaceStatusComments(String retText,String comments)throws Exception{
    	logger.log(Level.FINER,"replacestatuscomments() text::"+retText+" comments::"+comments);
    	if(comments == null)
    		comments = "-";
    	else //to avoid parsing for $
    		comments = comments.replaceAll("\\$", "##_##");
    	retText = retText.replaceAll("\\$StatusComments", comments );
    	// Every "##_##" in the result turns into "$", including any that were already in the
    	// template text.
    	retText = retText.replaceAll("##_##", "\\$");
    	logger.log(Level.FINER,"replacestatuscomments() rettext::"+retText);
    	return retText;
    }

	public String getReplacedString(String text , DataObject chgDO , ArrayList colNames,String comments) throws Exception {
		logger.log(Level.FINER,"getreplacedstring() text::"+text+" chgdo::"+chgDO+" colnames::"+colNames+" comments::"+comments);
		String retText = nUtil.getReplacedString(text, chgDO, colNames);
		Row chRow = chgDO.getRow("ChangeDetails");
		Long changeId = (Long) chRow.get("CHANGEID");
		retText = replaceRolesVariables(retText, changeId);
		retText = replaceSingleRolesVariables(retText, changeId);
		// Status comments go in last so that variable names typed into the comments are not
		// expanded by the role and notification passes above.
		retText = replaceStatusComments(retText,comments);
		logger.log(Level.FINER,"getreplacedstring() rettext::"+retText);
		return retText; 
	}

    public ArrayList getAttachments(DataObject chgDO) throws Exception{
        return cmCQUtil.getAttachments(chgDO);
    }
	
    public Hashtable replaceLink(String subject , String content , Long userid, Long changeId) throws Exception{
        logger.log(Level.INFO,"replacelink() subject::"+subject+" content::"+content+" userid::"+userid+" changeid::"+changeId);
        Hashtable ht = new Hashtable();
        Boolean entryAvailable=false;
        // An existing key for this user and change is reused, so earlier non-login links stay
        // valid. A fresh UUID is stored only after the texts are built.
        String key = AccessTheChange.getInstance().getUserKeyForGivenChange(userid,changeId);
        if(key != null){
            entryAvailable=true;
        }
        else{
            key =  UUID.randomUUID().toString();
            entryAvailable=false;
        }
        String url = HdServiceDeskUtil.getInstance().getScheme()+"://" + hdUtil.getSDWebUrl() + "/ChangeDetails.do?CHANGEID=";
        String toReplace = "ChangeLink";
        url = url + changeId;
        subject = subject.replaceAll("\\$"+toReplace,url);
        content = content.replaceAll("\\$"+toReplace,url);
        String urlSd = HdServiceDeskUtil.getInstance().getScheme()+"://" + hdUtil.getSDWebUrl() + "/" + hdUtil.getNonLoginContextName() + "/ChangeDetails.sd?CHANGEID=";
        String toReplaceNL = "NonLoginLink";
        urlSd = urlSd + changeId + "&USERID=" + userid + "&KEY=" + key;
        subject = subject.replaceAll("\\$"+toReplaceNL,urlSd);
        content = content.replaceAll("\\$"+toReplaceNL,urlSd);
        ht.put("subject",subject);
        ht.put("content",content);
        // A new key is stored even when neither text contains $NonLoginLink.
        if(!entryAvailable){
            updateNonLoginKeyDetails(changeId, userid, key);
        }
        // the replaced texts carry the non-login key, so only the map's keys are logged
        logger.log(Level.INFO,"replacelink() ht keys::"+ht.keySet());
		return ht;
	}
    public static Boolean isLoginUser(String userid) throws Exception{
        logger.log(Level.FINER,"isloginuser() userid::"+userid);
        return CMCrossQueryUtil.isLoginUser(userid);
    }

    
    public HashMap getChangeDetails(String changeId,HttpServletRequest request) throws Exception{
    	logger.log(Level.FINER,"getchangedetails() changeid::"+changeId);
    	return getChangeDetails(cmQUtil.getChangeDOWithSiteRule(changeId),request);
	}
    
	/**
	 * The DataObject must hold ChangeDetails, ChangeResolution and ChangeToDescription rows.
	 * Service and asset rows are optional.
	 */
	public HashMap getChangeDetails(DataObject dataObject,HttpServletRequest request) throws Exception{
		logger.log(Level.FINER,"getchangedetails() do::"+dataObject);
		logger.entering("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});
		long start = System.currentTimeMillis();

		Row problemRow = dataObject.getRow("ChangeDetails");
		Row resolutionRow = dataObject.getRow("ChangeResolution");
		Row descRow = dataObject.getRow("ChangeToDescription");
		SDResourceBundle bnd1 = new SDResourceBundle(request);


		String notAssigned = bnd1.getString("sdp.common.notassigned");
		bnd1.getString("sdp.itil.common.notanalysed");
		bnd1.getString("sdp.admin.requesterDef.none");
		String noSite = bnd1.getString("sdp.admin.org.technician.organizationdefault");
		Long changeId =(Long)problemRow.get("CHANGEID");
		
		HashMap details =new HashMap();
		
		Hashtable urgencies = SDUtil.urgencyDefinition(null, true);
		
		ReadOnlyMap changeTypes= ChangeAdminUtil.getAllChangeTypeDefinition();
		
		details.put("CHANGEID",changeId);
		details.put("TITLE",problemRow.get("TITLE"));
		details.put("FULL_DESCRIPTION",descRow.get("FULL_DESCRIPTION"));
		details.put("SCHEDULEDENDTIME",problemRow.get("SCHEDULEDENDTIME"));
		details.put("SCHEDULEDSTARTTIME",problemRow.get("SCHEDULEDSTARTTIME"));
		details.put("CREATEDTIME",problemRow.get("CREATEDTIME"));
		details.put("COMPLETEDTIME",problemRow.get("COMPLETEDTIME"));
		pcUtil.checkAndAddDetail(dataObject, details, "AaaUser", "INITIATORID", problemRow.get("INITIATORID"), "FIRST_NAME", "INITIATOR", "UnKnown");
		pcUtil.checkAndAddDetail(dataObject, details, "ChangeOwner", "TECHNICIANID", problemRow.get("TECHNICIANID"), "FIRST_NAME", "TECHNICIAN", notAssigned);
		pcUtil.checkAndAddBooleanDetail(dataObject, details, "SDUser", "INITIATORID", problemRow.get("INITIATORID"), "ISVIPUSER", "ISVIPUSER", Boolean.FALSE);

		details.put("CATEGORYID",problemRow.get("CATEGORYID"));
		details.put("SUBCATEGORYID",problemRow.get("SUBCATEGORYID"));
		details.put("ITEMID",problemRow.get("ITEMID"));
		details.put("PRIORITYID",problemRow.get("PRIORITYID"));
		details.put("STAGEID",problemRow.get("STAGEID"));
		details.put("URGENCYID",problemRow.get("URGENCYID"));
		details.put("CHANGETYPEID",problemRow.get("CHANGETYPEID"));
		details.put("APPR_STATUSID",problemRow.get("APPR_STATUSID"));
		details.put("IMPACTID",problemRow.get("IMPACTID"));
		if(ServiceDeskUtil.getInstance().isSiteEnabled()){
			// An empty-string SITEID is stored as null in details, but the request attribute gets
			// the raw row value.
			if(problemRow.get("SITEID") != null && !problemRow.get("SITEID").equals("")){
				details.put("SITEID",problemRow.get("SITEID"));
			}
			else{
				details.put("SITEID",null);
			}
			request.setAttribute("SITEID",problemRow.get("SITEID"));
		}
		
		String unassigned=bnd1.getString("sdp.common.notassigned");
		String notanalyzed=bnd1.getString("sdp.itil.common.notanalysed");
		String na=bnd1.getString("sdp.common.na");
		
		String urgency = notanalyzed;
		// Not-analysed is used only when URGENCYID is null. An id that is missing from the
		// definitions gives null.
		if(problemRow.get("URGENCYID") != null){
			urgency = (String)urgencies.get(problemRow.get("URGENCYID"));
		}
		String changeType = notanalyzed;
		if(problemRow.get("CHANGETYPEID") != null){
			changeType = (String)changeTypes.get(problemRow.get("CHANGETYPEID"));
		}
		
		
		
		details.put("CATEGORY",SDUtil.getCategoryName((Long)problemRow.get("CATEGORYID"),unassigned));
		details.put("SUBCATEGORY",SDUtil.getSubCategoryName((Long)problemRow.get("SUBCATEGORYID"),unassigned));
		details.put("ITEM",SDUtil.getItemName((Long)problemRow.get("ITEMID"),unassigned));
		details.put("PRIORITY",SDUtil.getPriorityName((Long)problemRow.get("PRIORITYID"),unassigned));
		details.put("STAGE",cmAdmin.getStageName((Long)problemRow.get("STAGEID"),unassigned));
		details.put("APPRSTATUS",ApprovalUtil.getApprStatusName((Long)problemRow.get("APPR_STATUSID"),na));
		
		details.put("URGENCY",urgency);
		details.put("CHANGETYPE",changeType);
		if(ServiceDeskUtil.getInstance().isSiteEnabled()){
			details.put("SITE",SDUtil.getSiteName((Long)problemRow.get("SITEID"),noSite));
		}

		details.put("IMPACT",SDUtil.getImpactName((Long)problemRow.get("IMPACTID"),notanalyzed));
		
		if(resolutionRow.get("IMPACTDESC") != null){
			details.put("IMPACTDESC",resolutionRow.get("IMPACTDESC"));
		}
		else {
			// The text is a single space rather than empty when the change has no impact
			// description.
			details.put("IMPACTDESC"," ");	
		}
		
		
		// Services keep their row order. A service id absent from the definitions maps to null.
		LinkedHashMap serviceMap=new LinkedHashMap();
		if(dataObject.containsTable("ChangeToService")) {
			Iterator iter = dataObject.getRows("ChangeToService");

			Hashtable serMap=SDUtil.serviceDefinition(null, true);
			while(iter.hasNext()){
				Row serRow = (Row)iter.next();
				serviceMap.put(serRow.get("SERVICEID"),serMap.get(serRow.get("SERVICEID")));
			}
		}
		
		details.put("SERVICEID",serviceMap);
		
        HashMap assetMap = new HashMap();
        if(dataObject.containsTable("ChangeToAsset")) {
			Iterator iter = dataObject.getRows("ChangeToAsset");
			while(iter.hasNext()){
				Row assetRow = (Row)iter.next();
				String assetName = AssetUtil.getInstance().getAssetName(new Long(assetRow.get("ASSETID").toString()));
				// Assets whose name lookup returns null are left out of the map.
				if(assetName != null)
					assetMap.put(assetRow.get("ASSETID"),assetName);
			}
		}
		details.put("ASSETID",assetMap);

		long end= System.currentTimeMillis();
		logger.log(Level.FINEST, "Time Taken : getChangeDetails : $0 ms", new Object[]{Long.valueOf(end - start)});
		logger.exiting("ChangeManagementUtil", "getChangeDetails", new Object[]{dataObject});

		logger.log(Level.FINER,"getchangedetails() details::"+details);
		return details;

	}
	/**
	 * Each key's toString becomes the form id and each value's toString its name, in the map's
	 * iteration order. A null value throws NullPointerException.
	 */
	public static ArrayList getAsArrayList(Map mapOrHash) throws Exception{
		logger.log(Level.FINER,"getasarraylist() map::"+mapOrHash);

		ArrayList list=new ArrayList(mapOrHash.size());

		Iterator iter = mapOrHash.keySet().iterator();

		while(iter.hasNext()){
			Object key = iter.next();
			CommonListForm form=new CommonListForm();
			form.setName(mapOrHash.get(key).toString());
			form.setId(key.toString());
			list.add(form);
		}
		logger.log(Level.FINER,"getasarraylist() list::"+list);
		return list;
	}
    public HashMap getChangeDetailsForActionSet(String changeId) throws Exception {
    	logger.log(Level.FINER,"getchangedetailsforactionset() changeid::"+changeId);
    	try{
    		HashMap map = new LinkedHashMap();
    		Long cId = new Long(changeId);
    		DataObject obj = getInstance().getChangeDetailsFromThreadLocal(cId);
    		Iterator itr = obj.getRows("ChangeDetails");
    		// Each row overwrites the same keys, so the last ChangeDetails row wins. No rows gives
    		// an empty map without "dObj".
    		while(itr.hasNext()){
    			Row row = (Row) itr.next();
    			logger.log(Level.FINER,"getchangedetailsforactionset() row::"+row);
    			Long statusId = (Long) row.get("WFSTATUSID");
    			Long stageId = (Long) row.get("WFSTAGEID");
    			Long wfId = (Long) row.get("WFID");
    			map.put("dObj",obj);
    			map.put("statusId",statusId);
    			map.put("stageId",stageId);
    			map.put("wfId",wfId);
    		}
    		logger.log(Level.FINER,"getchangedetailsforactionset() map::"+map);
    		return map;
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Keys are lower-case extensions and lookups are case-sensitive. "jpeg" shares the jpg icon
     * class.
     */
    public HashMap getAttClasses() throws Exception{
    	HashMap classMap = new HashMap();
    	classMap.put("pdf","attachicon-pdf");
    	classMap.put("bmp","attachicon-bmp");
    	classMap.put("doc","attachicon-doc");
    	classMap.put("gif","attachicon-gif");
    	classMap.put("jpg","attachicon-jpg");
    	classMap.put("jpeg","attachicon-jpg");
    	classMap.put("png","attachicon-png");
    	classMap.put("txt","attachicon-txt");
    	logger.log(Level.FINER,"getattclasses() map::"+classMap);
    	return classMap;
    }
    
    public LinkedHashMap updateChangeStatusDetails(String authKey, String changeID,String stageID,String userID,String operation,String statusID,String wfID,String comments) throws Exception {
        
        // The map is created once per thread and reused, so nested calls on the same thread add to
        // the same map. Keys are "stage:status" display names, and a repeated pair replaces the
        // earlier entry.
        LinkedHashMap notificationDetailsMap= getNotificationDetailsFromThreadLocal();
        if(notificationDetailsMap == null )
        {
            notificationDetailsMap = new LinkedHashMap();
            setNotificationDetailsInThreadLocal(notificationDetailsMap);
        }
        logger.log(Level.FINER,"updatechangestatusdetails() changeid::"+changeID+" stageid::"+stageID+" userid::"+userID+" operation::"+operation+" statusid::"+statusID+" wfid::"+wfID+"comments::"+comments);
        
        String currentStageId = stageID;
        String currentStatusId = statusID;
        String nextStageId = "";
        String nextStatusId = "";
        LinkedHashMap sentMap =null;
        LinkedHashMap resultMap = null;
        try {
            Long appSgID = ChangeAdminUtil.getInstance().getStageId("Approval");
            Long appStID = ChangeAdminUtil.getInstance().getStatusId(appSgID,"Approved");
            DataObject chgDO = getChangeDetailsFromThreadLocal(new Long(changeID));
            Row changeRow = chgDO.getRow("ChangeDetails");
            
            Long changeTypeID= (Long) changeRow.get("CHANGETYPEID");
            // Pre-approval depends on the change type. Together with the thread-local flag, it
            // decides both the notification branch and the auto-approval step below.
            Boolean preApprSt = isChangePreApproved(changeTypeID);
            logger.log(Level.INFO,"updateChangeStatusDetails(): To trigger auto approval ?: changeID"+changeID+"IsPreapproved: "+preApprSt+ " changetypeid: "+changeTypeID+" > "+nextStageId+" apsg"+appSgID);
            
            Object preAppProc = getPreAppFlagFromThreadLocal();
            
            Long systemUID = HdServiceDeskUtil.getInstance().getSystemUser();
            TreeMap detailsMap = new TreeMap();
            // wfID may arrive as the literal text "null". With no workflow, detailsMap stays empty
            // and innerMap is null, so the direct stage/status update below is used.
            if(wfID != null && ! wfID.equals("null")){
                detailsMap = cmAdmin.getWorkflowConfigurationDetails(new Long(wfID), new Long(stageID), true);
            }
            // statusID must be numeric, because new Long throws NumberFormatException otherwise.
            TreeMap innerMap = (TreeMap) detailsMap.get(new Long(statusID)); 
            
                if ( innerMap != null && innerMap.get("nextstatusid") != null)
                {
                    if ( innerMap != null && innerMap.get("nextstatusid") != null)
                    {
                        logger.log(Level.FINE,"updateChangeStatusDetails() :: Next stage-status configured in workflow : nextStageId -> "+nextStageId+", nextStatusId -> "+nextStatusId);
                        nextStatusId = innerMap.get("nextstatusid").toString();
                        nextStageId = innerMap.get("nextstageid").toString();
                        // The move happens through the workflow. The user's comment is recorded on
                        // the current status, and the system user's "bywfrule" comment on the
                        // status it moves to.
                        updateChangeByWorkFlow(changeID, new Long(userID), stageID, statusID, nextStageId, nextStatusId);
                        updateChangeStatusComments(changeID, stageID, statusID, userID, comments);
                        updateChangeStatusComments(changeID, nextStageId, nextStatusId, systemUID.toString() , "bywfrule");
                        // Inside the nested auto-approval call, only the notification for the
                        // status the workflow moves to is sent.
                        if( preAppProc != null )
                        {
                            logger.log(Level.FINE,"updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(new Long(nextStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(nextStatusId),false));
                            sentMap = updateChangeStatusNotification(changeID, nextStageId, nextStatusId, comments);
                            notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(nextStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(nextStatusId),false), sentMap);
                        }
                        else if( preAppProc == null && preApprSt && nextStageId.equals(appSgID.toString()))
                        {
                            logger.log(Level.FINE,"updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(new Long(currentStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(currentStatusId),false));
                            sentMap = updateChangeStatusNotification(changeID, currentStageId, currentStatusId, comments);
                            notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(currentStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(currentStatusId),false), sentMap);
                        }
                        else
                        {
                            logger.log(Level.FINE,"updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(new Long(currentStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(currentStatusId),false));
                            sentMap = updateChangeStatusNotification(changeID, currentStageId, currentStatusId, comments);
                            notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(currentStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(currentStatusId),false), sentMap);
                            logger.log(Level.FINE,"updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(new Long(nextStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(nextStatusId),false));
                            sentMap = updateChangeStatusNotification(changeID, nextStageId, nextStatusId, comments);
                            notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(nextStageId),false)+":"+cmAdmin.getStatusDisplayName(new Long(nextStatusId),false), sentMap);
                        }
                    }
                }
                else
                {
                    logger.log(Level.FINE,"updateChangeStatusDetails() :: Next stage-status not configured in workflow.");
                    // Without a next step in the workflow, the requested stage and status are
                    // applied directly and notified once.
                    updateChangeStageStatus(changeID, statusID, stageID, new Long(userID));
                    updateChangeStatusComments(changeID, stageID, statusID, userID, comments);
                    logger.log(Level.FINE,"updateChangeStatusDetails() :: Sending notification for stage-status : "+cmAdmin.getStageDisplayName(new Long(stageID),false)+":"+cmAdmin.getStatusDisplayName(new Long(statusID),false));
                    sentMap = updateChangeStatusNotification(changeID, stageID, statusID, comments);
                    notificationDetailsMap.put(cmAdmin.getStageDisplayName(new Long(stageID),false)+":"+cmAdmin.getStatusDisplayName(new Long(statusID),false), sentMap);
                }
            
            // pre-approved change entering approval: approve it automatically as the system user
            if(nextStageId.equals(appSgID.toString()) && preApprSt && preAppProc == null ){
                setPreAppFlagInThreadLocal();
                // The nested call reads the same thread-local notification map, so its
                // notifications are added to this call's map.
                resultMap = updateChangeStatusDetails(null, changeID, appSgID.toString(), systemUID.toString(), "edit", appStID.toString(), wfID, "preapp");
                resetPreAppFlagInThreadLocal();
            }
            else{
            	resultMap = getStatusDataToClient(wfID, userID, changeID, currentStageId, currentStatusId, nextStageId, nextStatusId);
            }
            
            
            // Only the outermost call has a null flag, so the collected notifications are attached
            // only once, to the map returned to the caller.
            if(preAppProc == null)
            {
                resultMap.put("notificationDetails", notificationDetailsMap);
            }
                          
            return resultMap;
            
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
